/*
 * Describes what to check in one report: the template, dataset and business model, the approval
 * bill and report process it belongs to, the current period, and a list of CheckRange entries,
 * each naming dimension members to examine. Page dimensions, dimension relation ids and a
 * dimension relation map add layout detail, and a Boolean cartesian flag is stored for consumers
 * to read. Every field starts null and is filled through the setters, which store references
 * without copying.
 */
package kd.epm.eb.common.examine.request;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ReportCheckRange {

    private Long approveBillId;
    private Long bizModelId;
    /**
     * A boxed Boolean, so it can be null as well as true or false. Code that unboxes it must
     * handle null first.
     */
    private Boolean cartesian;
    /**
     * Each CheckRange keeps its own sequence number, so the list order and those numbers are
     * separate values.
     */
    private List<CheckRange> checkRangeList;
    private Long currPeriodId;
    private Long datasetId;
    private List<Long> dimRelList;
    private Map<String, Set<String>> dimRelMap;
    /**
     * Declared as ArrayList rather than List, so both the setter and the getter use that concrete
     * type.
     */
    private ArrayList<String> pageDims;
    private Long reportProcessId;
    private Long templateId;

    public ReportCheckRange() {
    }

    public Long getApproveBillId() {
        return approveBillId;
    }

    public List<CheckRange> getCheckRangeList() {
        return checkRangeList;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public Long getReportProcessId() {
        return reportProcessId;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setApproveBillId(Long approveBillId) {
        this.approveBillId = approveBillId;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public void setCartesian(Boolean cartesian) {
        this.cartesian = cartesian;
    }

    public void setCheckRangeList(List<CheckRange> checkRangeList) {
        this.checkRangeList = checkRangeList;
    }

    public void setCurrPeriodId(Long currPeriodId) {
        this.currPeriodId = currPeriodId;
    }

    public void setDatasetId(Long datasetId) {
        this.datasetId = datasetId;
    }

    public void setDimRelList(List<Long> dimRelList) {
        this.dimRelList = dimRelList;
    }

    public void setDimRelMap(Map<String, Set<String>> dimRelMap) {
        this.dimRelMap = dimRelMap;
    }

    public void setPageDims(ArrayList<String> pageDims) {
        this.pageDims = pageDims;
    }

    public void setReportProcessId(Long reportProcessId) {
        this.reportProcessId = reportProcessId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public Boolean getCartesian() {
        return cartesian;
    }

    public Long getCurrPeriodId() {
        return currPeriodId;
    }

    public List<Long> getDimRelList() {
        return dimRelList;
    }

    public Map<String, Set<String>> getDimRelMap() {
        return dimRelMap;
    }

    public ArrayList<String> getPageDims() {
        return pageDims;
    }
}
