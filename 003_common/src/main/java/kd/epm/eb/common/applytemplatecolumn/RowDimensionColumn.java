/*
 * A BaseColumn describing a row dimension of a template: the dimension number and id, its member
 * ranges, the relation schemas in use and some flags. Callers fill it through the setters and read
 * it back through the getters.
 */
package kd.epm.eb.common.applytemplatecolumn;

import java.util.List;

public class RowDimensionColumn extends BaseColumn {

    private String dimNumber;
    /**
     * Primitive boolean, so a new column starts with relation off until
     * setEnableDimensionRelation(true) is called.
     */
    private boolean enableDimensionRelation;
    private boolean hide;
    private String bizPlanTabKey;
    private Long bussinessModelId;
    private Long dimensionId;
    private List<DimensionMemberRange> dimensionMemberRanges;
    /**
     * Ids of the dimension relation schemas; the setter stores the caller's list itself, so later
     * changes to that list show here.
     */
    private List<Long> dimensionRelationSchemas;
    private Object showOptionEnum;

    public RowDimensionColumn() {
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public List<DimensionMemberRange> getDimensionMemberRanges() {
        return dimensionMemberRanges;
    }

    public List<Long> getDimensionRelationSchemas() {
        return dimensionRelationSchemas;
    }

    /**
     * The getter keeps the get prefix for a boolean; JavaBeans accepts getX as well as isX for
     * such a property.
     */
    public boolean getEnableDimensionRelation() {
        return enableDimensionRelation;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public void setEnableDimensionRelation(boolean enableDimensionRelation) {
        this.enableDimensionRelation = enableDimensionRelation;
    }

    public void setHide(boolean hide) {
        this.hide = hide;
    }

    public void setBizPlanTabKey(String bizPlanTabKey) {
        this.bizPlanTabKey = bizPlanTabKey;
    }

    public void setBussinessModelId(Long bussinessModelId) {
        this.bussinessModelId = bussinessModelId;
    }

    public void setDimensionId(Long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public void setDimensionMemberRanges(List<DimensionMemberRange> dimensionMemberRanges) {
        this.dimensionMemberRanges = dimensionMemberRanges;
    }

    public void setDimensionRelationSchemas(List<Long> dimensionRelationSchemas) {
        this.dimensionRelationSchemas = dimensionRelationSchemas;
    }

    public void setShowOptionEnum(Object showOptionEnum) {
        this.showOptionEnum = showOptionEnum;
    }

}
