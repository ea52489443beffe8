/*
 * Holds two ids that never change after construction and compares by both of them, so requests can
 * serve as set members or map keys.
 */
package kd.epm.eb.spread.report.ruleexec.entity.request;

import java.io.Serializable;
import java.util.Objects;

/**
 * The rules of one report to run: the report process and its template.
 */
public class ReportRuleExecRequest implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Long reportProcessId;

	private final Long templateId;

	public ReportRuleExecRequest(Long reportProcessId, Long templateId) {
		this.reportProcessId = reportProcessId;
		this.templateId = templateId;
	}

	public Long getReportProcessId() {
		return reportProcessId;
	}

	public Long getTemplateId() {
		return templateId;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ReportRuleExecRequest))
			return false;
		// Either id may be null: Objects.equals counts two nulls as equal, so two requests with
		// matching nulls are equal and hash alike.
		ReportRuleExecRequest r = (ReportRuleExecRequest) o;
		return Objects.equals(reportProcessId, r.reportProcessId) && Objects.equals(templateId, r.templateId);
	}

	@Override
	public int hashCode() {
		return Objects.hash(reportProcessId, templateId);
	}
}
