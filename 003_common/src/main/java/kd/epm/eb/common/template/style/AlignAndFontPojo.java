/*
 * Holds the alignment and font part of a style: horizontal and vertical alignment strings, a set
 * of font style strings and a font size. RowPojo, ColumnPojo and CellPojo embed it, and their
 * equals and hashCode delegate to this class, so two of those styles match only when all four
 * fields here match too. Setters return this for chaining, and nothing prevents any field from
 * being null.
 */
package kd.epm.eb.common.template.style;

import java.io.Serializable;
import java.util.Objects;
import java.util.Set;

/**
 * 对齐方式和字体
 */

public class AlignAndFontPojo implements Serializable {

    private static final long serialVersionUID = 5654042846786398110L;

    private String horizontalString;
    private String verticalString;
    /**
     * Compared with Set.equals, so insertion order does not matter and a style string cannot
     * appear twice.
     */
    private Set<String> fontStyleStringSet;
    private Integer fontSizeInteger;

    public String getHorizontalString() {
        return horizontalString;
    }

    public AlignAndFontPojo setHorizontalString(String horizontalString) {
        this.horizontalString = horizontalString;
        return this;
    }

    public String getVerticalString() {
        return verticalString;
    }

    public AlignAndFontPojo setVerticalString(String verticalString) {
        this.verticalString = verticalString;
        return this;
    }

    public Set<String> getFontStyleStringSet() {
        return fontStyleStringSet;
    }

    public AlignAndFontPojo setFontStyleStringSet(Set<String> fontStyleStringSet) {
        this.fontStyleStringSet = fontStyleStringSet;
        return this;
    }

    public Integer getFontSizeInteger() {
        return fontSizeInteger;
    }

    public AlignAndFontPojo setFontSizeInteger(Integer fontSizeInteger) {
        this.fontSizeInteger = fontSizeInteger;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AlignAndFontPojo that = (AlignAndFontPojo) o;
        // All four fields take part, and Objects.equals treats two nulls as equal, so two
        // instances with every field null are equal.
        return Objects.equals(horizontalString, that.horizontalString) && Objects.equals(verticalString, that.verticalString) && Objects.equals(fontStyleStringSet, that.fontStyleStringSet) && Objects.equals(fontSizeInteger, that.fontSizeInteger);
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields as equals to keep the equals/hashCode contract; changing a
        // field while the object is in a HashSet or used as a HashMap key makes it unfindable.
        return Objects.hash(horizontalString, verticalString, fontStyleStringSet, fontSizeInteger);
    }
}
