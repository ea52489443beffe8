package kd.epm.eb.common.examine.request;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Member combinations of the rows (or columns) of a report area: the dimensions, one member per
 * dimension in each combination, and for floating rows the members of each floated row.
 */
public class ReportRelation implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Null until set. The class comment expects one member per dimension in each combination.
     */
    private String[] dimNumbers;

    /**
     * Starts empty rather than null, so addMemberRelation works before any setter call. After
     * setMemberRelationList(null), adds throw NullPointerException.
     */
    private List<String[]> memberRelationList = new ArrayList<>(16);

    /**
     * Starts empty for the same reason. Only floating rows add entries here.
     */
    private List<FloatRowMemberInfo> floatRowMemberInfoList = new ArrayList<>(4);

    public String[] getDimNumbers() {
        return dimNumbers;
    }

    public void setDimNumbers(String[] dimNumbers) {
        this.dimNumbers = dimNumbers;
    }

    public List<String[]> getMemberRelationList() {
        return memberRelationList;
    }

    public void setMemberRelationList(List<String[]> memberRelationList) {
        this.memberRelationList = memberRelationList;
    }

    public void addMemberRelation(String[] memberRelation) {
        memberRelationList.add(memberRelation);
    }

    public List<FloatRowMemberInfo> getFloatRowMemberInfoList() {
        return floatRowMemberInfoList;
    }

    public void setFloatRowMemberInfoList(List<FloatRowMemberInfo> floatRowMemberInfoList) {
        this.floatRowMemberInfoList = floatRowMemberInfoList;
    }

    public void addFloatRowMemberInfo(FloatRowMemberInfo floatRowMemberInfo) {
        floatRowMemberInfoList.add(floatRowMemberInfo);
    }

    /**
     * A floated row: its member combination and the members of its row dimensions.
     */
    public static class FloatRowMemberInfo implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String[] memberRelation;

        private final Map<String, Set<String>> rowMemberMap;

        /**
         * Keeps the given array and map as passed, null or not. The fields are final, but their
         * contents can still change.
         */
        public FloatRowMemberInfo(String[] memberRelation, Map<String, Set<String>> rowMemberMap) {
            this.memberRelation = memberRelation;
            this.rowMemberMap = rowMemberMap;
        }

        public String[] getMemberRelation() {
            return memberRelation;
        }

        public Map<String, Set<String>> getRowMemberMap() {
            return rowMemberMap;
        }
    }
}
