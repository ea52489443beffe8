/*
 * Gives row-by-row access to a BgWorkBook sheet, returning each row either raw or wrapped as an
 * ExcelRow.
 */
package kd.epm.eb.business.billimpexp;

import kd.epm.eb.common.utils.excelImport.BgWorkBook;

import org.jetbrains.annotations.NotNull;

/**
 *	封装BgSheet按行读取
 */
public class XSBGSheet {

    private BgWorkBook.BgSheet sheet;

    public XSBGSheet(@NotNull final BgWorkBook.BgSheet sheet) {
        this.sheet = sheet;
    }

    public ExcelRow getRow(final int index) {
        final String[] vals = this.sheet.get(index);
        // A missing row becomes a one-element array holding null, so getValue(0) yields null while
        // any other index yields "".
        return new ExcelRow(index, (vals == null) ? new String[1] : vals);
    }

    public String[] getRowVal(final int index){
        return this.sheet.get(index);
    }

    public int getRowCount() {
        return this.sheet.getRowCount();
    }
}
