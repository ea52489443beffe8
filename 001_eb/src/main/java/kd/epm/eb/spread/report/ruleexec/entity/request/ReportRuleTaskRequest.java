/*
 * Bundles a model ID, a task log ID that is fixed at construction, and the rule execution requests
 * to run, as one serializable task request.
 */
package kd.epm.eb.spread.report.ruleexec.entity.request;

import java.io.Serializable;
import java.util.List;

/**
 * 任务形式规则请求参数
 *
 */
public class ReportRuleTaskRequest implements Serializable {
	private Long modelId;                                   //模型ID
	private final Long taskLogId;                           //TaskLogID
	private List<ReportRuleExecRequest> reportRuleExecRequests;  //执行任务形式规则参数集合
    /**
     * Holds 1800, which is 1800000 divided by 1000; the field is public and not final, so callers
     * can change it.
     */
    public int exportTimeout  = 1800000/1000;
	public ReportRuleTaskRequest(Long modelId, Long taskLogId,
								 List<ReportRuleExecRequest> reportRuleExecRequests) {
		this.modelId = modelId;
		this.taskLogId = taskLogId;
		this.reportRuleExecRequests = reportRuleExecRequests;
	}

	public Long getModelId() {
		return modelId;
	}

	public Long getTaskLogId() {
		return taskLogId;
	}

	public List<ReportRuleExecRequest> getReportRuleExecRequests() {
		return reportRuleExecRequests;
	}

	public int getExportTimeout() {
		return exportTimeout;
	}

	@Override	//取第一个请求的哈希值
	public int hashCode() {
		// An empty list throws IndexOutOfBoundsException here, and a null list throws
		// NullPointerException.
		return reportRuleExecRequests.get(0).hashCode();
	}
}
