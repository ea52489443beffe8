/*
 * Contract for examine checks: singleCheck returns one report for a request, multiCheck and
 * checkAllChild return lists of reports, and getReportCheckRange turns a range request into report
 * check ranges.
 */
package kd.epm.eb.business.examinev2.service;

import java.util.List;

import kd.epm.eb.common.examine.domain.report.ExamineCheckReport;
import kd.epm.eb.common.examine.request.ExamineCheckAllChildRequest;
import kd.epm.eb.common.examine.request.MultiExamineCheckRequest;
import kd.epm.eb.common.examine.request.ReportCheckRange;
import kd.epm.eb.common.examine.request.ReportCheckRangeRequest;
import kd.epm.eb.common.examine.request.SingleExamineCheckRequest;

/**
 * 审核检查服务：单个报表、多个报表、某组织所有下级报表的审核检查，以及报表检查范围的解析
 */
public interface ExamineCheckService {

    ExamineCheckReport singleCheck(SingleExamineCheckRequest request);

    List<ExamineCheckReport> multiCheck(MultiExamineCheckRequest request);

    /**
     * Returns a list, so one request can resolve to several ranges.
     */
    List<ReportCheckRange> getReportCheckRange(ReportCheckRangeRequest args);

    List<ExamineCheckReport> checkAllChild(ExamineCheckAllChildRequest examineCheckAllChildRequest);
}
