/*
 * Describes cell-level styling: background colours for input and read-only cells, an embedded
 * AlignAndFontPojo, and a code for how empty rows and columns are shown. It is one of the three
 * parts that TemplateStylePojo uses for equality. Setters return this for chaining, and equality
 * and hashing cover all four fields, comparing the nested alignment object through its own equals.
 */
package kd.epm.eb.common.template.style;

import java.io.Serializable;
import java.util.Objects;

/**
 * 单元格样式
 */

public class CellPojo implements Serializable {

    private static final long serialVersionUID = 7289879570099237236L;

    /**
     * 输入单元格颜色
     */
    private String inputBackgroundColorString;

    /**
     * 只读单元格颜色
     */
    private String readOnlyBackgroundColorString;

    /**
     * 对齐方式和字体
     */
    private AlignAndFontPojo alignAndFontPojo;

    /**
     * 隐藏空数据行(1)、隐藏空数据列(3)、隐藏空行空列(5)、显示空行空列(6)
     */
    private String emptyRowColumnString;

    public String getInputBackgroundColorString() {
        return inputBackgroundColorString;
    }

    public CellPojo setInputBackgroundColorString(String inputBackgroundColorString) {
        this.inputBackgroundColorString = inputBackgroundColorString;
        return this;
    }

    public String getReadOnlyBackgroundColorString() {
        return readOnlyBackgroundColorString;
    }

    public CellPojo setReadOnlyBackgroundColorString(String readOnlyBackgroundColorString) {
        this.readOnlyBackgroundColorString = readOnlyBackgroundColorString;
        return this;
    }

    public AlignAndFontPojo getAlignAndFontPojo() {
        return alignAndFontPojo;
    }

    public CellPojo setAlignAndFontPojo(AlignAndFontPojo alignAndFontPojo) {
        this.alignAndFontPojo = alignAndFontPojo;
        return this;
    }

    public String getEmptyRowColumnString() {
        return emptyRowColumnString;
    }

    /**
     * Stores the raw code; EmptyRowColumnEnum.getByValueEmptyRowColumnEnum maps it back to a
     * constant and returns null for any code other than "1", "3", "5" or "6".
     */
    public CellPojo setEmptyRowColumnString(String emptyRowColumnString) {
        this.emptyRowColumnString = emptyRowColumnString;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CellPojo cellPojo = (CellPojo) o;
        // Colour strings are compared exactly as stored, so the same colour written in a different
        // case or format counts as different.
        return Objects.equals(inputBackgroundColorString, cellPojo.inputBackgroundColorString) && Objects.equals(readOnlyBackgroundColorString, cellPojo.readOnlyBackgroundColorString) && Objects.equals(alignAndFontPojo, cellPojo.alignAndFontPojo) && Objects.equals(emptyRowColumnString, cellPojo.emptyRowColumnString);
    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals, so equal cell styles collapse to one entry in a
        // hash set.
        return Objects.hash(inputBackgroundColorString, readOnlyBackgroundColorString, alignAndFontPojo, emptyRowColumnString);
    }
}
