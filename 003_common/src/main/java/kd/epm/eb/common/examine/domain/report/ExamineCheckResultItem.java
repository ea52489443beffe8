/*
 * Groups one examine result for display: a main row, its child rows in two row types, a list of
 * iterated members, and the panel to show. It is a plain holder with no logic, and nothing here
 * chooses between the two child-row lists.
 */
package kd.epm.eb.common.examine.domain.report;

import java.util.List;

public class ExamineCheckResultItem {

    /**
     * Read by getChildRows and written by setChildRow; the field and method names differ.
     */
    private List<ExamineCheckResultRow> childRow;
    private List<String> itrMemberList;
    private ExamineCheckResultRow mainRow;
    /**
     * Rows of the newer row type are kept apart from childRow, and either list may be null.
     */
    private List<ExamineCheckResultRowNew> newChildRows;
    private String showPanel;

    public ExamineCheckResultItem() {
    }

    /**
     * Returns null until setChildRow is called, since the field has no initial value.
     */
    public List<ExamineCheckResultRow> getChildRows() {
        return childRow;
    }

    public List<ExamineCheckResultRowNew> getNewChildRows() {
        return newChildRows;
    }

    public List<String> getItrMemberList() {
        return itrMemberList;
    }

    public ExamineCheckResultRow getMainRow() {
        return mainRow;
    }

    public String getShowPanel() {
        return showPanel;
    }

    public void setChildRow(List<ExamineCheckResultRow> childRow) {
        this.childRow = childRow;
    }

    public void setItrMemberList(List<String> itrMemberList) {
        this.itrMemberList = itrMemberList;
    }

    public void setMainRow(ExamineCheckResultRow mainRow) {
        this.mainRow = mainRow;
    }

    public void setNewChildRows(List<ExamineCheckResultRowNew> newChildRows) {
        this.newChildRows = newChildRows;
    }

    public void setShowPanel(String showPanel) {
        this.showPanel = showPanel;
    }
}
