/*
 * Parses spreadsheet-style references such as "B3" or "A1:C5" into zero-based column (x) and row
 * (y) bounds, then answers containment, splitting and formatting questions about that rectangle.
 * The string constructor finds where the column letters end with getColAxisIndex, then converts
 * the letters with pos2X and the digits with pos2Y. A single cell sets start and end to the same
 * values. Bounds can also be passed in directly or changed through either setter family, which
 * write the same four fields. Text output goes through ExcelUtils.
 */
package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

public final class RangeModel {

    private int x_start = 0;

    public void setXStart(int xStart) {
        this.x_start = xStart;
    }

    public int getXStart() {
        return this.x_start;
    }

    private int x_end = 0;

    public void setXEnd(int xEnd) {
        this.x_end = xEnd;
    }

    public int getXEnd() {
        return this.x_end;
    }

    private int y_start = 0;

    public void setYStart(int yStart) {
        this.y_start = yStart;
    }

    public int getYStart() {
        return this.y_start;
    }

    private int y_end = 0;
    private static final int ZeroCharValue = '0';

    public void setYEnd(int yEnd) {
        this.y_end = yEnd;
    }

    public int getYEnd() {
        return this.y_end;
    }

    /**
     * @return  列字母结束、行号开始的位置
     */
    private static int getColAxisIndex(String pos, int start, int end) {
        // Fast path for one letter followed by a non-letter, so "B3" gives 1. Otherwise the scan
        // starts at start + 2, and a segment with no non-letter from there on, such as "A" or
        // "AB", throws KDBizException.
        if ((end - start) > 1 && Character.isLetter(pos.charAt(start)) && !Character.isLetter(pos.charAt(start + 1))) {
            return start + 1;
        }
        for (int index = start + 2; index < end; ++index) {
            if (!Character.isLetter(pos.charAt(index))) {
                return index;
            }
        }

        throw new KDBizException(ResManager.loadResFormat("表格区域坐标无效!“%1”。", "RangeModel_0", "epm-eb-common", new Object[] { pos }));
    }

    private static int pos2X(String pos, int start, int colAxisIndex) {
        int c;
        // Letters are read as a base-26 number with A worth 1 and Z worth 26. The starting value
        // of -1 makes the result zero-based, so "AA" gives 1*26 + 1*1 - 1 = 26.
        int count = -1;
        for (int i = start; i < colAxisIndex; ++i) {
            c = pos.charAt(i);
            // Lowercase codes 97 to 122 subtract 96 and all others subtract 64, so "b" and "B"
            // both count as 2; other characters are not rejected here.
            if ((c >= 97) && (c <= 122))
                count = (int) (count + (c - 96) * (Math.pow(26.0D, colAxisIndex - 1 - i)));
            else
                count = (int) (count + (c - 64) * (Math.pow(26.0D, colAxisIndex - 1 - i)));
        }
        return count;
    }

    private static int pos2Y(String pos, int colAxisIndex, int end) {
        int result = 0;
        // Walks the digits from the right with j as the place value (1, 10, 100...). For example,
        // "12" gives 2*1 + 1*10 = 12, which is returned as 11 for a zero-based row. Any non-digit
        // throws IllegalArgumentException.
        for (int j = 1; end-- > colAxisIndex; j *= 10) {
            char c = pos.charAt(end);
            if ((c < '0') || (c > '9')) {
                throw new IllegalArgumentException(ResManager.loadResFormat("表格坐标无效![%1]", "RangeModel_1", "epm-eb-common", new Object[]{pos}));
            }

            result = result + (c - '0') * j;
        }

        return result - 1;
    }

    public RangeModel(String area) {
        Objects.requireNonNull(area);
        // Without a colon the area is one cell: "B3" becomes x 1 and y 2 for both start and end.
        int colonIndex = area.indexOf(':');
        if (colonIndex < 0) {
            int colAxisIndex = getColAxisIndex(area, 0, area.length());
            this.x_end = (this.x_start = pos2X(area, 0, colAxisIndex));
            this.y_end = (this.y_start = pos2Y(area, colAxisIndex, area.length()));
        } else {
            // Reached only when the colon is at index 0, meaning there is no start cell before it.
            if (colonIndex <= 0)
                throw new IllegalArgumentException(
                        ResManager.loadResFormat("表格区域坐标无效!“%1”。", "RangeModel_0", "epm-eb-common", new Object[] { area }));

            // Each half is parsed over its own span: the start cell ends at the colon and the end
            // cell begins right after it. For example, "A1:C5" gives x 0..2 and y 0..4.
            int colAxisIndex = getColAxisIndex(area, 0, colonIndex);
            this.x_start = pos2X(area, 0, colAxisIndex);
            this.y_start = pos2Y(area, colAxisIndex, colonIndex);

            colAxisIndex = getColAxisIndex(area, colonIndex + 1, area.length());
            this.x_end = pos2X(area, colonIndex + 1, colAxisIndex);
            this.y_end = pos2Y(area, colAxisIndex, area.length());
        }
    }

    public RangeModel(int x_start, int x_end, int y_start, int y_end) {
        this.x_start = x_start;
        this.x_end = x_end;
        this.y_start = y_start;
        this.y_end = y_end;
    }


    public boolean checkIsInArea(final RangeModel range) {
        // True when this range lies inside the given one, with inclusive bounds. B2:C3 is inside
        // A1:D4, and a range is inside itself.
        if(this.x_start >= range.x_start && this.y_start >= range.y_start && this.x_end <= range.x_end && this.y_end <= range.y_end){
            return true;
        }
        return false;
    }

    public boolean isRowInArea(final int idx) {
        // Inclusive on both ends; idx uses the same zero-based rows as y_start.
        if(this.y_start<=idx && this.y_end >=idx){
            return true;
        }
        return false;
    }

    public boolean isColInArea(final int idx){
        if(this.x_start<=idx && this.x_end >=idx){
            return true;
        }
        return false;
    }


    public String getLeft_UpOne(final int rowOffset, final int colOffset){
        // Shifts the range up by rowOffset rows and left by colOffset columns. A single cell
        // prints as one position, otherwise as "start:end".
        if(x_start ==x_end && y_start == y_end)
            return ExcelUtils.xy2Pos(x_start-colOffset, y_start-rowOffset);
        return ExcelUtils.xy2Pos(x_start-colOffset, y_start-rowOffset) +":" + ExcelUtils.xy2Pos(x_end-colOffset, y_end-rowOffset);
    }

    public Set<String> getCombination() {
        final Set<String> set = new HashSet<>();
        // One key "x_y" per cell in zero-based indices, so A1:B2 gives 0_0, 0_1, 1_0 and 1_1. The
        // set is empty when a start exceeds its end.
        for (int i = x_start; i <= x_end; i++) {
            for (int j = y_start; j <= y_end; j++) {
                set.add(i + "_" + j);
            }
        }
        return set;
    }

    public Collection<String> spiltToRow() {
        final Collection<String> collection = new ArrayList<>(y_end - y_start + 1);
        for (int i = y_start; i <= y_end; i++) {
            // Adds one to turn zero-based rows back into sheet row numbers, so y 2..3 gives "3"
            // and "4".
            collection.add(String.valueOf(i + 1));
        }
        return collection;
    }

    public Collection<String> spiltToCol() {
        final Collection<String> collection = new ArrayList<>(y_end - y_start + 1);
        for (int i = x_start; i <= x_end; i++) {
            // One entry per column from x_start to x_end, formatted by ExcelUtils.int2pos.
            collection.add(ExcelUtils.int2pos(i));
        }
        return collection;
    }

    @Override
    public int hashCode() {
        // Mixes the same four bounds that equals compares, so equal ranges get equal hashes.
        final int prime = 31;
        int result = 1;
        result = prime * result + this.x_start;
        result = prime * result + this.x_end;
        result = prime * result + this.y_start;
        result = prime * result + this.y_end;
        return result;
    }



    @Override
    public boolean equals(final Object obj) {
        if(obj instanceof RangeModel){
            final RangeModel other = (RangeModel)obj;
            return other.x_start ==x_start && other.x_end == x_end && other.y_start == y_start && other.y_end == y_end;
        }
        return false;
    }

    /**
     * Cached text for toString. It is filled on the first call and not cleared by the setters, so
     * it keeps the bounds seen at that call.
     */
    private String displayName = null;

    @Override
    public String toString() {
        if(displayName ==null){
            final String startPos = ExcelUtils.xy2Pos(x_start,y_start);
            final String endPos = ExcelUtils.xy2Pos(x_end,y_end);
            if(startPos.equals(endPos)){
                displayName = startPos;
            }else{
                displayName =  ExcelUtils.xy2Pos(x_start,y_start) +":" + ExcelUtils.xy2Pos(x_end,y_end);
            }
        }
        return displayName;
    }

    /**
     * Alternate accessors for the same fields as getXStart and its siblings.
     */
    public int getX_start() {
        return x_start;
    }

    public int getX_end() {
        return x_end;
    }

    public int getY_start() {
        return y_start;
    }

    public int getY_end() {
        return y_end;
    }

    public void setX_start(int x_start) {
        this.x_start = x_start;
    }

    public void setX_end(int x_end) {
        this.x_end = x_end;
    }

    public void setY_start(int y_start) {
        this.y_start = y_start;
    }

    public void setY_end(int y_end) {
        this.y_end = y_end;
    }


}
