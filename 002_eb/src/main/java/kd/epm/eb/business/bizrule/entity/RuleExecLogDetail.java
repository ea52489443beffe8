package kd.epm.eb.business.bizrule.entity;

import java.util.Date;

/**
 * 规则执行日志明细：one executed rule of a run, saved as a row of eb_rule_instance_detail; the
 * long texts go into its compressed executelog field.
 */
public class RuleExecLogDetail {

    private Long logId;

    private Long ruleId;

    private Date createtime;

    /** "1" sync pass, "2" async pass. */
    private String issyn;

    private int sequence;

    private long sum;

    private int affectrow;

    private String pushstatus;

    private String predecessors;

    private String successors;

    private String reltemplate;

    private String exescope;

    private String resultexample;

    private String datascope;

    private String executelog;

    public Long getLogId() {
        return logId;
    }

    public void setLogId(Long logId) {
        this.logId = logId;
    }

    public Long getRuleId() {
        return ruleId;
    }

    public void setRuleId(Long ruleId) {
        this.ruleId = ruleId;
    }

    public Date getCreatetime() {
        return createtime;
    }

    public void setCreatetime(Date createtime) {
        this.createtime = createtime;
    }

    public String getIssyn() {
        return issyn;
    }

    public void setIssyn(String issyn) {
        this.issyn = issyn;
    }

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public long getSum() {
        return sum;
    }

    public void setSum(long sum) {
        this.sum = sum;
    }

    public int getAffectrow() {
        return affectrow;
    }

    public void setAffectrow(int affectrow) {
        this.affectrow = affectrow;
    }

    public String getPushstatus() {
        return pushstatus;
    }

    public void setPushstatus(String pushstatus) {
        this.pushstatus = pushstatus;
    }

    public String getPredecessors() {
        return predecessors;
    }

    public void setPredecessors(String predecessors) {
        this.predecessors = predecessors;
    }

    public String getSuccessors() {
        return successors;
    }

    public void setSuccessors(String successors) {
        this.successors = successors;
    }

    public String getReltemplate() {
        return reltemplate;
    }

    public void setReltemplate(String reltemplate) {
        this.reltemplate = reltemplate;
    }

    public String getExescope() {
        return exescope;
    }

    public void setExescope(String exescope) {
        this.exescope = exescope;
    }

    public String getResultexample() {
        return resultexample;
    }

    public void setResultexample(String resultexample) {
        this.resultexample = resultexample;
    }

    public String getDatascope() {
        return datascope;
    }

    public void setDatascope(String datascope) {
        this.datascope = datascope;
    }

    public String getExecutelog() {
        return executelog;
    }

    public void setExecutelog(String executelog) {
        this.executelog = executelog;
    }
}
