/*
 * A column that shows the members of one dimension; to the shared column settings it adds the
 * business model and dimension ids, the dimension number, the member ranges offered and a show
 * option.
 */
package kd.epm.eb.common.applytemplatecolumn;

import java.util.List;

public class DimensionColumn extends BaseColumn {

    private Long bussinessModelId;
    private String dimNumber;
    private Long dimensionId;
    private List<DimensionMemberRange> dimensionMemberRanges;
    private Object showOptionEnum;

    public DimensionColumn() {
    }

    public Long getBussinessModelId() {
        return bussinessModelId;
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

    public Object getShowOptionEnum() {
        return showOptionEnum;
    }

}
