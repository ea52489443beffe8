/*
 * Holds data for setting filter dimensions: a list of string-to-string maps and a list of
 * dimension number strings. Both lists are stored by reference, and setters return this for
 * chaining. No equals is overridden, so instances compare by identity, and no serialVersionUID is
 * declared, so the JVM derives one from the class structure.
 */
package kd.epm.eb.common.template.style;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 设置过滤维度属性
 */

public class SetFilterDimensionPojo implements Serializable {

    private List<Map<String, String>> dimensionNumberNameMapList;

    private List<String> filterDimensionNumberStringList;

    public List<Map<String, String>> getDimensionNumberNameMapList() {
        return dimensionNumberNameMapList;
    }

    public SetFilterDimensionPojo setDimensionNumberNameMapList(List<Map<String, String>> dimensionNumberNameMapList) {
        this.dimensionNumberNameMapList = dimensionNumberNameMapList;
        return this;
    }

    public List<String> getFilterDimensionNumberStringList() {
        return filterDimensionNumberStringList;
    }

    public SetFilterDimensionPojo setFilterDimensionNumberStringList(List<String> filterDimensionNumberStringList) {
        this.filterDimensionNumberStringList = filterDimensionNumberStringList;
        return this;
    }
}
