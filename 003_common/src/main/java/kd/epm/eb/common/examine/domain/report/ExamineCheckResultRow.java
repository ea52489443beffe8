/*
 * One row of an examine result, which can hold child rows of the same type to form a tree. It
 * keeps the left value, the right value, the comparison symbol and the difference, all as strings
 * that were formatted earlier. No comparison happens here. The row's result is the checkResult
 * enum, and diffMembers maps dimension number to member for the cells that differ. Every field is
 * a plain property with no checks.
 */
package kd.epm.eb.common.examine.domain.report;

import java.util.List;
import java.util.Map;

import kd.epm.eb.common.examine.enums.ExamineRowCheckResultEnum;

public class ExamineCheckResultRow {

    private ExamineRowCheckResultEnum checkResult;
    /**
     * Null until set; readers walking the tree must treat null as a leaf.
     */
    private List<ExamineCheckResultRow> childRows;
    /**
     * Null until set, unlike the empty collections in other classes here.
     */
    private Map<String, String> diffMembers;
    /**
     * Text only; this class never computes it from the two values.
     */
    private String difference;
    private String leftValue;
    private String memberKey;
    private String name;
    private String rightValue;
    private String symbol;

    public ExamineCheckResultRow() {
    }

    public List<ExamineCheckResultRow> getChildRows() {
        return childRows;
    }

    public Map<String, String> getDiffMembers() {
        return diffMembers;
    }

    public String getLeftValue() {
        return leftValue;
    }

    public String getMemberKey() {
        return memberKey;
    }

    public String getName() {
        return name;
    }

    public void setCheckResult(ExamineRowCheckResultEnum checkResult) {
        this.checkResult = checkResult;
    }

    public void setChildRows(List<ExamineCheckResultRow> childRows) {
        this.childRows = childRows;
    }

    public void setDiffMembers(Map<String, String> diffMembers) {
        this.diffMembers = diffMembers;
    }

    public void setDifference(String difference) {
        this.difference = difference;
    }

    public ExamineRowCheckResultEnum getCheckResult() {
        return checkResult;
    }

    public void setLeftValue(String leftValue) {
        this.leftValue = leftValue;
    }

    public void setMemberKey(String memberKey) {
        this.memberKey = memberKey;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRightValue(String rightValue) {
        this.rightValue = rightValue;
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    /**
     * Declared after the methods; as a primitive boolean it defaults to false until set.
     */
    private boolean intersection;

    public boolean isIntersection() {
        return intersection;
    }

    public void setIntersection(boolean intersection) {
        this.intersection = intersection;
    }

    public String getDifference() {
        return difference;
    }

    public String getRightValue() {
        return rightValue;
    }

    public String getSymbol() {
        return symbol;
    }
}
