package kd.epm.eb.spread.report.ruleexec.entity.request;

public class ReportRuleExecRequest {
}
