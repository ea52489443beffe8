/*
 * Describes one column of an import/export table: its key, display name, whether it maps to a
 * database column and/or a file column, whether input is required, a tip, and its position on each
 * side. Both positions stay at -1 until they are assigned, and ExcelRow treats -1 as an absent
 * cell.
 */
package kd.epm.eb.business.billimpexp;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonIgnore;

public class Column {

    public void setRefDB(boolean refDB) {
        this.refDB = refDB;
    }

    public void setRefFile(boolean refFile) {
        this.refFile = refFile;
    }

    public void setDbColIndex(int dbColIndex) {
        this.dbColIndex = dbColIndex;
    }

    /**
     * 字段主键
     */
    private String key;

    private String name;

    private boolean refDB;

    private boolean refFile;

    private boolean mustInput;

    /**
     * 提示
     */
    private String tip;

    /**
     * -1 means no database position has been set; the six-argument constructor leaves it at this
     * value.
     */
    private int dbColIndex = -1;

    /**
     * -1 means no spreadsheet column has been matched, and ExcelRow.getValue then returns an empty
     * string for this column.
     */
    private int excelColIndex = -1;

    public Column(){

    }

    public Column(String key, String name, boolean refDB, boolean refFile, boolean mustInput, String tip){
        this.key = key;
        this.name = name;
        this.refDB = refDB;
        this.refFile = refFile;
        this.mustInput = mustInput;
        this.tip = tip;
    }

    public Column(String key, String name, boolean refDB, boolean refFile, boolean mustInput, String tip, int dbColIndex, int excelColIndex){
        this.key = key;
        this.name = name;
        this.refDB = refDB;
        this.refFile = refFile;
        this.mustInput = mustInput;
        this.tip = tip;
        this.dbColIndex = dbColIndex;
        this.excelColIndex = excelColIndex;
    }

    public int getDbColIndex() {
        return dbColIndex;
    }

    public String getKey() {
        return this.key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isRefDB() {
        return this.refDB;
    }

    public boolean isMustInput() {
        return this.mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public String getTip() {
        return this.tip;
    }

    public void setTip(String tip) {
        this.tip = tip;
    }

    public boolean isRefFile() {
        return this.refFile;
    }

    public int getExcelColIndex() {
        return this.excelColIndex;
    }

    public void setExcelColIndex(int excelColIndex) {
        this.excelColIndex = excelColIndex;
    }

    /**
     * Header text for the column: required columns get a trailing asterisk, so name "Amount" with
     * mustInput true gives "Amount*". It is left out of both Jackson and fastjson output because
     * it is derived from name and mustInput.
     */
    @JsonIgnore()
    @JSONField(serialize = false)
    public String getTitle() {
        if (mustInput) {
            return name + "*";
        } else {
            return name;
        }
    }
}
