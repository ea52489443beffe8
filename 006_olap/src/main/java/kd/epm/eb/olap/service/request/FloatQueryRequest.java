/*
 * Extends the query request with what a float area needs: the dimensions expanded into rows, the
 * range type, the top-member filter flag and, in FixedDim, the fixed dimensions with the members
 * each column takes on them.
 */
package kd.epm.eb.olap.service.request;

import java.util.ArrayList;
import java.util.List;

/**
 * 浮动区域查询请求：按浮动维度展开行，列上为固定的成员组合
 */
public class FloatQueryRequest extends QueryRequest {

    /** 浮动区域编码 */
    private String number;

    /** 浮动区域序号 */
    private int seq;

    /**
     * Dimension numbers expanded into rows; starts as an empty list.
     */
    private List<String> floatDims = new ArrayList<>(4);

    /** 成员范围类型：1 为按成员范围展开 */
    private int rangeType;

    /** 是否过滤掉无权限的顶层成员 */
    private boolean filterTopItems;

    /**
     * Stays null until setFixedDim is called; there is no default instance.
     */
    private FixedDim fixedDim;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public List<String> getFloatDims() {
        return floatDims;
    }

    public void setFloatDims(List<String> floatDims) {
        // Unlike the list setters in QueryRequest, this one stores a null as given.
        this.floatDims = floatDims;
    }

    public int getRangeType() {
        return rangeType;
    }

    public void setRangeType(int rangeType) {
        this.rangeType = rangeType;
    }

    public boolean isFilterTopItems() {
        return filterTopItems;
    }

    public void setFilterTopItems(boolean filterTopItems) {
        this.filterTopItems = filterTopItems;
    }

    public FixedDim getFixedDim() {
        return fixedDim;
    }

    public void setFixedDim(FixedDim fixedDim) {
        this.fixedDim = fixedDim;
    }

    /**
     * 浮动区域中固定的维度，以及每一列在这些维度上的成员
     */
    public static class FixedDim {

        /**
         * Numbers of the fixed dimensions, in the order the column member lists are read.
         */
        private List<String> dimNumbers = new ArrayList<>(4);

        /**
         * One inner list of member numbers per column, each giving that column's members on the
         * fixed dimensions in dimNumbers.
         */
        private List<List<String>> memberNumbers = new ArrayList<>(4);

        public List<String> getDimNumbers() {
            return dimNumbers;
        }

        public void setDimNumbers(List<String> dimNumbers) {
            this.dimNumbers = dimNumbers;
        }

        public List<List<String>> getMemberNumbers() {
            return memberNumbers;
        }

        public void setMemberNumbers(List<List<String>> memberNumbers) {
            this.memberNumbers = memberNumbers;
        }
    }
}
