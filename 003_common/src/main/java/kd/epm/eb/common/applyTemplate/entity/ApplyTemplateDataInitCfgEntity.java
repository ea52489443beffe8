/*
 * Holds the column keys and dimension ids used to set up an apply template's data; both lists are
 * null unless assigned.
 */
package kd.epm.eb.common.applyTemplate.entity;

import java.util.List;

public class ApplyTemplateDataInitCfgEntity {

    private List<Object> columnKeys;
    private List<Object> dimIds;

    public ApplyTemplateDataInitCfgEntity() {
    }

    public List<Object> getColumnKeys() {
        return columnKeys;
    }

    public List<Object> getDimIds() {
        return dimIds;
    }
}
