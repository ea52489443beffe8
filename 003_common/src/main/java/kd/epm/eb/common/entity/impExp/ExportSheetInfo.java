package kd.epm.eb.common.entity.impExp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One sheet of an export: its name, column titles, the rows (one text per column) and, optionally,
 * groups of titles written in a row above the column titles.
 */
public class ExportSheetInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String sheetName;
    private String[] titles;
    private List<String[]> rowsData;
    /**
     * Defaults to an empty list, so a sheet without groups needs no setter call. A setter can
     * still replace it with null.
     */
    private List<TitleGroup> titleGroups = new ArrayList<>(4);

    /**
     * The arrays and lists are stored and returned as given, not copied, so later changes by the
     * caller show through.
     */
    public ExportSheetInfo(String sheetName, String[] titles, List<String[]> rowsData) {
        this.sheetName = sheetName;
        // Each row is expected to hold one text per title, in title order.
        this.titles = titles;
        this.rowsData = rowsData;
    }

    public String getSheetName() {
        return sheetName;
    }

    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }

    public String[] getTitles() {
        return titles;
    }

    public void setTitles(String[] titles) {
        this.titles = titles;
    }

    public List<String[]> getRowsData() {
        return rowsData;
    }

    public void setRowsData(List<String[]> rowsData) {
        this.rowsData = rowsData;
    }

    public List<TitleGroup> getTitleGroups() {
        return titleGroups;
    }

    public void setTitleGroups(List<TitleGroup> titleGroups) {
        this.titleGroups = titleGroups;
    }
}
