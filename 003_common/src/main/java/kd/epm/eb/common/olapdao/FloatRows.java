/*
 * Serializable description of a floating-row area, identified by a number and a sequence, carrying
 * its floating dimensions, the FloatRow entries produced for it, title-format DTOs and a range
 * type. Equality of an area uses only number and seq, while equality of a FloatRow uses only its
 * column items, so both can serve as keys in sets or maps. Calling setColItems on a FloatRow
 * replaces its sortSeq with a zero-filled array of matching length, so any sort order must be set
 * after the column items.
 */
package kd.epm.eb.common.olapdao;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.epm.eb.common.reportprocess.entity.dto.FixReportTotalTitleFormatDto;

public class FloatRows implements Serializable {

    private String number;

    private int seq;

    private List<String> floatDims;

    private List<FloatRow> floatRows;

    private List<FixReportTotalTitleFormatDto> formatDtos;

    private int rangeType;

    public FloatRows() {
    }

    /**
     * Leaves floatRows, formatDtos and rangeType unset (null, null and 0) until their setters are
     * called.
     */
    public FloatRows(String number, int seq, List<String> floatDims) {
        this.number = number;
        this.seq = seq;
        this.floatDims = floatDims;
    }

    public int getRangeType() {
        return rangeType;
    }

    public void setRangeType(int rangeType) {
        this.rangeType = rangeType;
    }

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
        this.floatDims = floatDims;
    }

    public List<FloatRow> getFloatRows() {
        return floatRows;
    }

    public void setFloatRows(List<FloatRow> floatRows) {
        this.floatRows = floatRows;
    }

    public List<FixReportTotalTitleFormatDto> getFormatDtos() {
        return formatDtos;
    }

    public void setFormatDtos(List<FixReportTotalTitleFormatDto> formatDtos) {
        this.formatDtos = formatDtos;
    }

    /**
     * Only number and seq take part: two areas with different rows compare equal, and changing
     * either field after insertion into a hashed collection makes the entry unreachable.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FloatRows floatRows = (FloatRows) o;
        return seq == floatRows.seq &&
                Objects.equals(number, floatRows.number);
    }

    @Override
    public int hashCode() {
        return Objects.hash(number, seq);
    }

    /**
     * Leaves out formatDtos and rangeType.
     */
    @Override
    public String toString() {
        return "FloatRows{" +
                "number='" + number + '\'' +
                ", seq=" + seq +
                ", floatDims=" + floatDims +
                ", floatRows=" + floatRows +
                '}';
    }

    public static class FloatRow implements Serializable {

        private int level;

        private int seq;

        private int indexInArea;

        private List<String> colItems;

        private String hisColItemString;

        /**
         * Boxed and defaulting to false; setAdd accepts null, so getAdd may return null.
         */
        private Boolean isAdd = false;

        private List<String> colItemNames;

        private int[] sortSeq;

        /**
         * Starts as an empty map, so the getter is non-null unless a caller sets null.
         */
        private Map<String, Set<String>> rowMemberMap = new HashMap<>(0);

        public List<String> getColItems() {
            return colItems;
        }

        /**
         * Resets sortSeq to zeros sized to the list: three items give {0, 0, 0}, discarding any
         * earlier sort order. A null list throws NullPointerException after colItems has already
         * been assigned.
         */
        public void setColItems(List<String> colItems) {
            this.colItems = colItems;
            this.sortSeq = new int[colItems.size()];
        }

        public Boolean getAdd() {
            return isAdd;
        }

        public void setAdd(Boolean add) {
            isAdd = add;
        }

        public String getHisColItemString() {
            return hisColItemString;
        }

        public void setHisColItemString(String hisColItemString) {
            this.hisColItemString = hisColItemString;
        }

        public List<String> getColItemNames() {
            return colItemNames;
        }

        public void setColItemNames(List<String> colItemNames) {
            this.colItemNames = colItemNames;
        }

        /**
         * Compares colItems only and in order: ["a","b"] differs from ["b","a"], while rows with
         * equal items but different level or seq are equal.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            FloatRow floatRow = (FloatRow) o;
            return Objects.equals(colItems, floatRow.colItems);
        }

        @Override
        public int hashCode() {
            return Objects.hash(colItems);
        }

        public int getLevel() {
            return level;
        }

        public void setLevel(int level) {
            this.level = level;
        }

        public int getSeq() {
            return seq;
        }

        public void setSeq(int seq) {
            this.seq = seq;
        }

        public int[] getSortSeq() {
            return sortSeq;
        }

        /**
         * The length is not checked against colItems here.
         */
        public void setSortSeq(int[] sortSeq) {
            this.sortSeq = sortSeq;
        }

        public int getIndexInArea() {
            return indexInArea;
        }

        public void setIndexInArea(int indexInArea) {
            this.indexInArea = indexInArea;
        }

        public Map<String, Set<String>> getRowMemberMap() {
            return rowMemberMap;
        }

        public void setRowMemberMap(Map<String, Set<String>> rowMemberMap) {
            this.rowMemberMap = rowMemberMap;
        }

        /**
         * Omits hisColItemString, isAdd and rowMemberMap.
         */
        @Override
        public String toString() {
            return "FloatRow{" +
                    "level=" + level +
                    ", seq=" + seq +
                    ", indexInArea=" + indexInArea +
                    ", colItems=" + colItems +
                    ", colItemNames=" + colItemNames +
                    ", sortSeq=" + Arrays.toString(sortSeq) +
                    '}';
        }
    }


}
