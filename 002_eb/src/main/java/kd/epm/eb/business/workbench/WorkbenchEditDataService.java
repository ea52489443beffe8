/*
 * Fills in process details on workbench report entries in place. fillReportProcessQuote takes the
 * entries that have no process type yet and fetches their quotes grouped by process type. It
 * reduces those quotes to one per report process id, with TASK quotes handled before REPORT
 * quotes. It then copies the chosen quote's type and source ids onto the matching entries. A
 * separate query maps report process ids to their stored status. One shared instance is reached
 * through getInstance.
 */
package kd.epm.eb.business.workbench;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.workbench.dto.ReportEntryDto;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.reportprocess.entity.dto.ReportProcessQuote;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessQuoteService;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.LogStats;

public class WorkbenchEditDataService {
    private final static Log log = LogFactory.getLog(WorkbenchEditDataService.class);

    /**
     * Holder class: the JVM creates the instance once, on the first getInstance call.
     */
    private static class InnerClass {
        private static final WorkbenchEditDataService instance = new WorkbenchEditDataService();
    }

    public static WorkbenchEditDataService getInstance() {
        return WorkbenchEditDataService.InnerClass.instance;
    }

    private WorkbenchEditDataService () {
    }

    public void fillReportProcessQuote(Long modelId, List<ReportEntryDto> reportEntryDtoList) {
        LogStats stats = new LogStats("fillReportProcessQuote-log:");
        stats.addInfo("fillReportProcessQuote-start.");
        // The method returns without logging when the list is empty, or when every entry already
        // has a process type.
        if (CollectionUtils.isEmpty(reportEntryDtoList)) return;
        // Only entries with a null process type are looked up, so entries filled earlier keep
        // their values.
        Set<Long> reportProcessIdSet = reportEntryDtoList.stream().filter(d-> Objects.isNull(d.getProcessType())).map(ReportEntryDto::getReportProcessId).collect(Collectors.toSet());
        if (CollectionUtils.isEmpty(reportProcessIdSet)) return;
        Map<ProcessTypeEnum, Set<ReportProcessQuote>> quoteMap = ReportProcessQuoteService.getInstance().getReportProcessQuote(reportProcessIdSet, modelId);
        stats.add("getReportProcessQuote end");
        Map<Long, ReportProcessQuote> reportQuoteMap = getReportQuoteMap(quoteMap);
        stats.add("getReportQuoteMap end");
        setReportProcessQuote(reportEntryDtoList, reportQuoteMap);
        stats.add("setReportProcessQuote end");
        stats.addInfo("fillReportProcessQuote-end.");
        log.info(stats.toString());
    }

    private Map<Long, ReportProcessQuote> getReportQuoteMap(Map<ProcessTypeEnum, Set<ReportProcessQuote>> quoteMap) {
        Map<Long, ReportProcessQuote> reportQuoteMap = new HashMap<>(16);
        // TASK runs first. In the REPORT pass, a report's first quote replaces the stored TASK
        // quote unless that TASK quote is the user's own task. For example, if id 5 has a TASK
        // quote that is not the user's and also a REPORT quote, the REPORT quote wins.
        processReportProcessQuote(quoteMap, reportQuoteMap, ProcessTypeEnum.TASK);
        processReportProcessQuote(quoteMap, reportQuoteMap, ProcessTypeEnum.REPORT);
        return reportQuoteMap;
    }



    private void processReportProcessQuote(Map<ProcessTypeEnum, Set<ReportProcessQuote>> quoteMap, Map<Long, ReportProcessQuote> reportQuoteMap, ProcessTypeEnum processType) {

        Set<ReportProcessQuote> taskQuoteSet = quoteMap.get(processType);
        if (CollectionUtils.isNotEmpty(taskQuoteSet)) {
            // This set tracks the ids already seen in this pass only. It is fresh for each process
            // type.
            Set<Long> reportIds = new HashSet<>(taskQuoteSet.size());
            // Newest assign time comes first, so the first quote seen for an id is the latest. An
            // older quote replaces it only when the older one is the user's task and the stored
            // one is not.
            taskQuoteSet.stream()
                    .sorted(Comparator.comparing(ReportProcessQuote::getAssignTime).reversed())
                    .forEach(taskQuote -> processQuote(reportQuoteMap, reportIds, taskQuote));
        }
    }

    private void processQuote(Map<Long, ReportProcessQuote> reportQuoteMap, Set<Long> reportIds, ReportProcessQuote quote) {
        Long reportId = quote.getReportProcessId();
        // The id was already seen in this pass, so this quote is older than the stored one.
        if (reportIds.contains(reportId)) {
            ReportProcessQuote histQuote = reportQuoteMap.get(reportId);
            if (histQuote != null && !histQuote.isMyTask() && quote.isMyTask()) {
                // prefer a quote that is the current user's own task
                reportQuoteMap.put(reportId, quote);
            }
            return;
        } else {
            reportIds.add(reportId);
        }
        // This is the first time the id appears in this pass. A user's-task quote kept from the
        // earlier TASK pass is not overwritten.
        if (reportQuoteMap.containsKey(reportId) && reportQuoteMap.get(reportId).isMyTask()) {
            return;
        }
        reportQuoteMap.put(reportId, quote);
    }

    private void setReportProcessQuote(List<ReportEntryDto> reportEntryDtoList, Map<Long, ReportProcessQuote> reportQuoteMap) {

        // If the list holds the same id twice, the later entry wins the merge, so only that entry
        // gets filled.
        Map<Long, ReportEntryDto> dataMap = reportEntryDtoList.stream().collect(Collectors.toMap(ReportEntryDto::getReportProcessId, reportEntryDto -> reportEntryDto, (o1, o2) -> o2));

        for (Map.Entry<Long, ReportProcessQuote> entry : reportQuoteMap.entrySet()) {
            Long reportId = entry.getKey();
            ReportProcessQuote quote = entry.getValue();
            ReportEntryDto reportEntryDto = dataMap.get(reportId);
            if (reportEntryDto != null) {
                ProcessTypeEnum processType = quote.getProcessTypeEnum();
                reportEntryDto.setProcessType(processType);
                // The two source ids mean different things by type. They are the task package and
                // task process for TASK, and the scheme and assign scheme otherwise.
                if (processType == ProcessTypeEnum.TASK) {
                    reportEntryDto.setTaskPkgId(quote.getSourceId());
                    reportEntryDto.setTaskId(quote.getReportOrTaskIdLong());
                    reportEntryDto.setTaskProcessId(quote.getSourceId2());
                } else {
                    reportEntryDto.setSchemeId(quote.getSourceId());
                    reportEntryDto.setAssignSchemeId(quote.getSourceId2());
                }
            }
        }
    }

    /**
     * Returns id to status for the rows found, or an empty map when no row matches.
     */
    public Map<Long, String> queryReportProcessStatus(Set<Long> reportProcessIds) {
        DynamicObjectCollection query = QueryServiceHelper.query("eb_reportprocess",
                "id,status",
                new QFilter("id", "in", reportProcessIds).toArray());
        if (CollectionUtils.isNotEmpty(query)) {
            return query.stream().collect(Collectors.toMap(e -> e.getLong("id"), e -> e.getString("status")));
        }
        return new HashMap<>(0);
    }

}
