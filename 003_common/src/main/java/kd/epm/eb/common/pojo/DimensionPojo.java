/*
 * Holds a dimension's id, number and name. It is serializable so it can travel inside the
 * serializable MemberPojo, whose factory method of fills all three fields from a cached member's
 * dimension. Setters return this for chaining.
 */
package kd.epm.eb.common.pojo;

import java.io.Serializable;

/**
 * 维度实体
 */
public class DimensionPojo implements Serializable {

    /**
     * 维度id
     */
    private Long dimensionIdLong;

    /**
     * 维度编码
     */
    private String dimensionNumberString;

    /**
     * 维度名称
     */
    private String dimensionNameString;

    /**
     * This is a boxed Long that stays null until it is set, so unboxing it before then throws
     * NullPointerException.
     */
    public Long getDimensionIdLong() {
        return dimensionIdLong;
    }

    public DimensionPojo setDimensionIdLong(Long dimensionIdLong) {
        this.dimensionIdLong = dimensionIdLong;
        return this;
    }

    public String getDimensionNumberString() {
        return dimensionNumberString;
    }

    public DimensionPojo setDimensionNumberString(String dimensionNumberString) {
        this.dimensionNumberString = dimensionNumberString;
        return this;
    }

    public String getDimensionNameString() {
        return dimensionNameString;
    }

    public DimensionPojo setDimensionNameString(String dimensionNameString) {
        this.dimensionNameString = dimensionNameString;
        return this;
    }
}
