/*
 * Holds a report's member data in three collections that are set once, through the constructor:
 * dimension-to-member sets, row member relations, and column member relations keyed by dimension.
 * The fields are final, but the constructor stores the caller's collections as given and each
 * getter returns that same object, so a change made through a getter is seen by every holder of
 * this model.
 */
package kd.epm.eb.spread.model;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.spread.template.spreadmanager.CellDimMember;

public class ReportMemberModel {
    /**
     * key 行/列的维度
     * value 维度下的成员
     */
    private final List<Map<String, Set<CellDimMember>>> memberList;
    /**
     * 普通行：维度，成员（数值），公式
     * 合计列：维度，成员（公式内的数值成员），公式
     */
    private final List<Map<String, List<String[]>>> rowMemberRelList;
    /**
     * 维度  ，  成员（数值），公式
     */
    private final Map<String, List<String[]>> colMemberRelMap;

    public ReportMemberModel(List<Map<String, Set<CellDimMember>>> memberList, List<Map<String, List<String[]>>> rowMemberRelList,
                             Map<String, List<String[]>> colMemberRelMap) {
        this.memberList = memberList;
        this.rowMemberRelList = rowMemberRelList;
        this.colMemberRelMap = colMemberRelMap;
    }

    public List<Map<String, Set<CellDimMember>>> getMemberList() {
        return memberList;
    }

    public List<Map<String, List<String[]>>> getRowMemberRelList() {
        return rowMemberRelList;
    }

    public Map<String, List<String[]>> getColMemberRelMap() {
        return colMemberRelMap;
    }
}
