/*
 * Row-level style with a show-name flag, a background colour and an embedded AlignAndFontPojo;
 * setters chain, and equals and hashCode cover all three fields. It has the same fields as
 * ColumnPojo, but the two never compare equal because equals checks the exact class.
 */
package kd.epm.eb.common.template.style;

import java.io.Serializable;
import java.util.Objects;

/**
 * 行样式
 */

public class RowPojo implements Serializable {

    private static final long serialVersionUID = -5801981581392275490L;

    /**
     * Starts null, not "1" as in ColumnPojo.
     */
    private String showNameString;

    private String backgroundColorString;

    private AlignAndFontPojo alignAndFontPojo;

    public String getShowNameString() {
        return showNameString;
    }

    public RowPojo setShowNameString(String showNameString) {
        this.showNameString = showNameString;
        return this;
    }

    public String getBackgroundColorString() {
        return backgroundColorString;
    }

    public RowPojo setBackgroundColorString(String backgroundColorString) {
        this.backgroundColorString = backgroundColorString;
        return this;
    }

    public AlignAndFontPojo getAlignAndFontPojo() {
        return alignAndFontPojo;
    }

    public RowPojo setAlignAndFontPojo(AlignAndFontPojo alignAndFontPojo) {
        this.alignAndFontPojo = alignAndFontPojo;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RowPojo rowPojo = (RowPojo) o;
        // The nested alignment is compared by value through AlignAndFontPojo.equals, so two rows
        // built separately with the same settings match.
        return Objects.equals(showNameString, rowPojo.showNameString) && Objects.equals(backgroundColorString, rowPojo.backgroundColorString) && Objects.equals(alignAndFontPojo, rowPojo.alignAndFontPojo);
    }

    @Override
    public int hashCode() {
        return Objects.hash(showNameString, backgroundColorString, alignAndFontPojo);
    }
}
