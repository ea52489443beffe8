/*
 * A BaseColumn holding a dimension's business model, business scheme and dimension ids, its member
 * ranges and a show option, all exposed only through getters.
 */
package kd.epm.eb.common.applytemplatecolumn;

import java.util.List;

public class RelationDimensionColumn extends BaseColumn {

    private Long bussinessModelId;
    private Long dimensionBussSchemeId;
    private Long dimensionId;
    private List<DimensionMemberRange> dimensionMemberRanges;
    /**
     * Typed as Object, so any reader must cast it to the type it expects.
     */
    private Object showOptionEnum;

    public RelationDimensionColumn() {
    }

    public Long getBussinessModelId() {
        return bussinessModelId;
    }

    public Long getDimensionBussSchemeId() {
        return dimensionBussSchemeId;
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public List<DimensionMemberRange> getDimensionMemberRanges() {
        return dimensionMemberRanges;
    }

    public Object getShowOptionEnum() {
        return showOptionEnum;
    }

}
