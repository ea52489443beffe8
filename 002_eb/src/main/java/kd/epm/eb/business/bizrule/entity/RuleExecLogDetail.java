/*
 * Mutable, setter-filled holder for one rule's entry in an execution log. It adds log and rule
 * ids, a creation time, a pass marker, an order and some counts and a push status to the long-text
 * fields it inherits from RuleInstanceDetailBigText.
 */
package kd.epm.eb.business.bizrule.entity;

import java.util.Date;

import kd.epm.eb.olap.impl.bizrule.entity.RuleInstanceDetailBigText;

/**
 * 规则执行日志明细：one executed rule of a run, saved as a row of eb_rule_instance_detail; the
 * long texts go into its compressed executelog field.
 */
public class RuleExecLogDetail extends RuleInstanceDetailBigText {

    /**
     * Boxed ids and the creation time stay null until their setters run; nothing here checks them.
     */
    private Long logId;

    private Long ruleId;

    private Date createtime;

    /** "1" sync pass, "2" async pass. */
    private String issyn;

    /**
     * This is a primitive, so it reads 0 until set, as sum and affectrow do, and an unset value
     * can't be told from a real 0.
     */
    private int sequence;

    /**
     * This is a long rather than an int, so it can hold totals past Integer.MAX_VALUE.
     */
    private long sum;

    private int affectrow;

    private String pushstatus;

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
}
