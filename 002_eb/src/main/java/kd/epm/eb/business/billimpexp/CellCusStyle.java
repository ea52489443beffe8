/*
 * Holds per-cell display settings for spreadsheet output: a font colour and a background colour
 * from POI's indexed palette, plus a border flag. Both colours start null and the border flag
 * starts false until they are set.
 */
package kd.epm.eb.business.billimpexp;

import org.apache.poi.ss.usermodel.IndexedColors;

public class CellCusStyle {

    private IndexedColors fontColor;

    private IndexedColors backgroundColor;

    private boolean hasBorder;

    public void setFontColor(IndexedColors fontColor) {
        this.fontColor = fontColor;
    }

    public IndexedColors getFontColor() {
        return this.fontColor;
    }

    public void setBackgroundColor(IndexedColors backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public IndexedColors getBackgroundColor() {
        return this.backgroundColor;
    }

    public void setHasBorder(boolean hasBorder) {
        this.hasBorder = hasBorder;
    }

    public boolean getHasBorder() {
        return this.hasBorder;
    }
}
