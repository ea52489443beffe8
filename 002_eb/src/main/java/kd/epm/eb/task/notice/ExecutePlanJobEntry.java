/*
 * A plain holder for the job id, plan id and plan type strings of one execution plan job record,
 * with getters and setters and no checks.
 */
package kd.epm.eb.task.notice;

/**
 * 执行计划的一条作业记录（job_entry 分录）：调度作业、调度计划及其类型
 * （0 公告，1 目标方案任务，3 更新模型状态，4 关闭体系）
 */
public class ExecutePlanJobEntry {
    private String jobId;
    private String planId;
    private String planType;

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public String getPlanId() {
        return planId;
    }

    public void setPlanId(String planId) {
        this.planId = planId;
    }

    public String getPlanType() {
        return planType;
    }

    public void setPlanType(String planType) {
        this.planType = planType;
    }
}
