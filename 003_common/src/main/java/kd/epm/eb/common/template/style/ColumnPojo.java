/*
 * Column-level style made of a show-name flag, a background colour and an embedded
 * AlignAndFontPojo, with chaining setters and equality over all three fields. Unlike RowPojo,
 * showNameString starts as "1" rather than null, so a freshly created column style carries a value
 * in that field before any setter runs.
 */
package kd.epm.eb.common.template.style;

import java.io.Serializable;
import java.util.Objects;

/**
 * 列样式
 */

public class ColumnPojo implements Serializable {

    private static final long serialVersionUID = 5754596970731526076L;

    /**
     * Defaults to "1"; since equals compares this field, a new instance does not equal one whose
     * flag was explicitly set to null.
     */
    private String showNameString = "1";
    /**
     * 背景颜色
     */
    private String backgroundColorString;

    /**
     * 对齐方式和字体
     */
    private AlignAndFontPojo alignAndFontPojo;

    public String getShowNameString() {
        return showNameString;
    }

    public ColumnPojo setShowNameString(String showNameString) {
        this.showNameString = showNameString;
        return this;
    }

    public String getBackgroundColorString() {
        return backgroundColorString;
    }

    public ColumnPojo setBackgroundColorString(String backgroundColorString) {
        this.backgroundColorString = backgroundColorString;
        return this;
    }

    public AlignAndFontPojo getAlignAndFontPojo() {
        return alignAndFontPojo;
    }

    public ColumnPojo setAlignAndFontPojo(AlignAndFontPojo alignAndFontPojo) {
        this.alignAndFontPojo = alignAndFontPojo;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ColumnPojo that = (ColumnPojo) o;
        // All three fields take part, including the defaulted show-name flag, and exact class
        // matching means a RowPojo with identical fields is never equal.
        return Objects.equals(showNameString, that.showNameString) && Objects.equals(backgroundColorString, that.backgroundColorString) && Objects.equals(alignAndFontPojo, that.alignAndFontPojo);
    }

    @Override
    public int hashCode() {
        return Objects.hash(showNameString, backgroundColorString, alignAndFontPojo);
    }
}
