/*
 * Collects the data of one table for a jq transfer. This covers its code and name and the ordered
 * field codes with their display names. It also holds either a single fixed-table value map or a
 * list of float-table row maps plus DBFModel entries. The two-argument constructor derives isFloat
 * from the name and prepares empty containers, while the no-argument one leaves every reference
 * null for callers that fill the table through setters.
 */
package kd.epm.eb.business.rpa.model;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * ClassName: JQTable 简群数据传输 临时数据模型
 */
public class JQTable {
    private boolean isFloat;    //表格类型 true为浮动表格；false为固定表格
    private String name;        // 表名称
    private String code;        // 表编号

    private LinkedHashSet<String> fields;  //字段合集

    private Map<String,String> fieldNames;

    private Map<String,Object> fixDataMap;

    private List<Map<String,Object>> floatDataList;

    private List<DBFModel> dbfModelList;

    /**
     * fixDataMap, floatDataList and dbfModelList start as the shared immutable empty collections,
     * so a caller must set its own map or list before adding to it; put or add on these throws
     * UnsupportedOperationException.
     */
    public JQTable(String code, String name) {
        this.code = code;
        this.name = name;
        // Only the exact name "subtable" marks a float table; for example "Subtable" or a null
        // name gives false.
        this.isFloat = "subtable".equals(name);
        fields = new LinkedHashSet<>(60);
        fieldNames = new HashMap<>(60);
        fixDataMap = Collections.emptyMap();
        floatDataList = Collections.emptyList();
        dbfModelList = Collections.emptyList();
    }

    public JQTable(){}

    public boolean isFloat() {
        return isFloat;
    }

    /**
     * Overrides the value the constructor derived from the name.
     */
    public void setFloat(boolean aFloat) {
        isFloat = aFloat;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }


    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public LinkedHashSet<String> getFields() {
        return fields;
    }

    public void setFields(LinkedHashSet<String> fields) {
        this.fields = fields;
    }

    public Map<String, String> getFieldNames() {
        return fieldNames;
    }

    public void setFieldNames(Map<String, String> fieldNames) {
        this.fieldNames = fieldNames;
    }

    public Map<String, Object> getFixDataMap() {
        return fixDataMap;
    }

    public void setFixDataMap(Map<String, Object> fixDataMap) {
        this.fixDataMap = fixDataMap;
    }

    public List<Map<String, Object>> getFloatDataList() {
        return floatDataList;
    }

    public void setFloatDataList(List<Map<String, Object>> floatDataList) {
        this.floatDataList = floatDataList;
    }

    public List<DBFModel> getDbfModelList() {
        return dbfModelList;
    }

    public void setDbfModelList(List<DBFModel> dbfModelList) {
        this.dbfModelList = dbfModelList;
    }
}
