/*
 * Serializable bean describing one value field: its name and the dimension members it is built
 * from.
 */
package kd.epm.eb.business.qinganalysis.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 一个数值字段：字段名及组成它的各维度成员
 */
public class ValueFieldConfigDto implements Serializable {
    private static final long serialVersionUID = 1L;

    private String fieldName;
    /**
     * Starts empty, so a field with no dimensions configured yields an empty list rather than
     * null.
     */
    private List<DimensionDto> dims = new ArrayList<>(8);

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public List<DimensionDto> getDims() {
        return dims;
    }

    public void setDims(List<DimensionDto> dims) {
        this.dims = dims;
    }
}
