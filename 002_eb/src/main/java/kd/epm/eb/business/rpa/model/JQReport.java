/*
 * Bean for one jq report, holding its code, name and tables keyed by table number.
 */
package kd.epm.eb.business.rpa.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * ClassName: JQReport 简群报表（集成 xml 中的一张报表及其表格），key 为表格编号
 */
public class JQReport {
    private String code;
    private String name;
    /**
     * LinkedHashMap keeps tables in insertion order. setTables replaces the whole map, and
     * getTables returns the live map.
     */
    private Map<String, JQTable> tables = new LinkedHashMap<>(16);

    public JQReport() {
    }

    public JQReport(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Map<String, JQTable> getTables() {
        return tables;
    }

    public void setTables(Map<String, JQTable> tables) {
        this.tables = tables;
    }
}
