/*
 * Serializable description of one import template sheet: its name, title, notes and template file
 * name, plus column headings keyed by a string in insertion order and dropdown values keyed by
 * column number. Both maps start empty and are returned live, so builders fill them through the
 * getters. comboBoxList has no setter and can be filled only through its getter.
 */
package kd.epm.eb.common.utils.fileImport.entity;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 导入模板：页签名、标题、说明、列头（键 -> 列头）、下拉列（列号 -> 可选值）
 */
public class ImportEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    private String sheetName;
    private String sheetTitle;
    private String sheetNotes;
    private String templateName;
    private Map<String, Header> sheetHeaderMap = new LinkedHashMap<>();
    /**
     * A LinkedHashMap, so dropdowns are visited in the order they were added.
     */
    private Map<Integer, String[]> comboBoxList = new LinkedHashMap<>();

    public String getSheetName() {
        return sheetName;
    }
    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }

    public String getSheetTitle() {
        return sheetTitle;
    }
    public void setSheetTitle(String sheetTitle) {
        this.sheetTitle = sheetTitle;
    }

    public String getSheetNotes() {
        return sheetNotes;
    }
    public void setSheetNotes(String sheetNotes) {
        this.sheetNotes = sheetNotes;
    }

    /** The name of the template file written for this sheet. */
    public String getTemplateName() {
        return templateName;
    }
    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public Map<String, Header> getSheetHeaderMap() {
        return sheetHeaderMap;
    }
    public void setSheetHeaderMap(Map<String, Header> sheetHeaderMap) {
        this.sheetHeaderMap = sheetHeaderMap;
    }

    public Map<Integer, String[]> getComboBoxList() {
        return comboBoxList;
    }
}
