/*
 * Describes one member cell of a report business rule: its dataset, its dimension numbers and the
 * member in each, its aggregation type, whether it is the left side, keys linking it to a member
 * or a function, and the value read for it. addValue gathers the readings of several cells into
 * one comma-joined string.
 */
package kd.epm.eb.common.rule.showbizrule;

import java.util.Map;
import java.util.Set;
import kd.epm.eb.common.enums.AggType;

public class ReportShowBizRuleMemberBo {

    private String accountName;
    private AggType aggType;
    private boolean canTraceBack;
    private Long dataSetId;
    /**
     * Exactly one member number per dimension number, whereas dimToMemMap holds a set of members
     * per key.
     */
    private Map<String, String> dimNumberToMemberNumber;
    private Map<String, Set<String>> dimToMemMap;
    /**
     * The array is stored and returned by reference; neither the setter nor the getter copies it.
     */
    private String[] dimensionNums;
    private boolean left;
    private String memberKey;
    private String name;
    private String refFunctionKey;
    private String dataType;
    /**
     * Only addValue writes this field here, so it is either null or a String.
     */
    private Object value;

    public ReportShowBizRuleMemberBo() {
    }

    public AggType getAggType() {
        return aggType;
    }

    public Long getDataSetId() {
        return dataSetId;
    }

    public Map<String, String> getDimNumberToMemberNumber() {
        return dimNumberToMemberNumber;
    }

    public Map<String, Set<String>> getDimToMemMap() {
        return dimToMemMap;
    }

    public String[] getDimensionNums() {
        return dimensionNums;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public void setAggType(AggType aggType) {
        this.aggType = aggType;
    }

    public void setCanTraceBack(boolean canTraceBack) {
        this.canTraceBack = canTraceBack;
    }

    public void setDataSetId(Long dataSetId) {
        this.dataSetId = dataSetId;
    }

    public void setDimNumberToMemberNumber(Map<String, String> dimNumberToMemberNumber) {
        this.dimNumberToMemberNumber = dimNumberToMemberNumber;
    }

    public void setDimToMemMap(Map<String, Set<String>> dimToMemMap) {
        this.dimToMemMap = dimToMemMap;
    }

    public void setDimensionNums(String[] dimensionNums) {
        this.dimensionNums = dimensionNums;
    }

    public void setLeft(boolean left) {
        this.left = left;
    }

    public void setMemberKey(String memberKey) {
        this.memberKey = memberKey;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRefFunctionKey(String refFunctionKey) {
        this.refFunctionKey = refFunctionKey;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    /**
     * Adds a value read for the item; the values of several cells are joined by commas.
     */
    public void addValue(String cellValue) {
        // The first call stores the value as is, and later calls append a comma and the new value,
        // so "a" then "b" gives "a,b". A null first value leaves the field null, so the next call
        // counts as first. A null later value is appended as the text "null".
        value = value == null ? cellValue : value + "," + cellValue;
    }
}
