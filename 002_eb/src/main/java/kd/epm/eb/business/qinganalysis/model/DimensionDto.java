/*
 * Groups the chosen members of one dimension, the unit in which data source fields, member checks
 * and variable rows are handled.
 */
package kd.epm.eb.business.qinganalysis.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 数据源字段中的一个维度及其选中的成员
 */
public class DimensionDto implements Serializable {
    private static final long serialVersionUID = 1L;

    private String dimNumber;
    private String dimName;
    /**
     * Starts empty; setMembers may put null here, and QingAnalysisDSVarService.save then skips the
     * dimension.
     */
    private List<DimMemberDto> members = new ArrayList<>(16);

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public String getDimName() {
        return dimName;
    }

    public void setDimName(String dimName) {
        this.dimName = dimName;
    }

    public List<DimMemberDto> getMembers() {
        return members;
    }

    public void setMembers(List<DimMemberDto> members) {
        this.members = members;
    }
}
