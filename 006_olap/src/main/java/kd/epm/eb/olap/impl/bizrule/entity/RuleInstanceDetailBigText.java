/*
 * Plain holder for the long text parts of one rule instance detail: predecessor and successor
 * rules, related template, execution scope, collected data scope, result example and run log,
 * several of which are stored as XML text. Every field starts null, and the accessors store and
 * return the strings without parsing or checking them.
 */
package kd.epm.eb.olap.impl.bizrule.entity;

/**
 * No equals, hashCode or toString is defined, so instances compare by reference.
 */
public class RuleInstanceDetailBigText {
    /**
     * 前置规则
     */
    private String predecessors;
    /**
     * 后置规则
     */
    private String successors;


    /**
     * 关联模板xml
     */
    private String reltemplate;

    /**
     * 执行范围xml
     */
    private String exescope;

    private String resultexample;

    /**
     * 收集的数据范围xml
     */
    private String datascope;

    /**
     * 运行日志
     */
    private String executelog;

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
