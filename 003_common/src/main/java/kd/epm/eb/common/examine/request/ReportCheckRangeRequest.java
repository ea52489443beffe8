/*
 * Asks for the check ranges of several reports in one model. It holds a list of scheme or task
 * requests, the model id, and a flag for whether non-leaf members are included.
 */
package kd.epm.eb.common.examine.request;

import java.util.List;

public class ReportCheckRangeRequest {

    private List<SchemeOrTaskReqeust> reportList;
    private Long model;
    /**
     * A boxed Boolean, so besides true and false it can be null when never set.
     */
    private Boolean includeNotLeaf;

    public ReportCheckRangeRequest() {
    }

    public Boolean getIncludeNotLeaf() {
        return includeNotLeaf;
    }

    public Long getModel() {
        return model;
    }

    public List<SchemeOrTaskReqeust> getReportList() {
        return reportList;
    }

    public void setReportList(List<SchemeOrTaskReqeust> reportList) {
        this.reportList = reportList;
    }

    public void setModel(Long model) {
        this.model = model;
    }

    public void setIncludeNotLeaf(Boolean includeNotLeaf) {
        this.includeNotLeaf = includeNotLeaf;
    }
}
