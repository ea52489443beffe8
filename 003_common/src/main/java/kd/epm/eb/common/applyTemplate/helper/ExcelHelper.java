package kd.epm.eb.common.applyTemplate.helper;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;

/**
 * Writing cells of apply template workbooks.
 */
public class ExcelHelper {

    /**
     * Writes the text to the cell, creating the row and cell when missing; the style is applied
     * when given.
     */
    public static void setCellValue(XSSFSheet sheet, CellStyle style, int rowIndex, int colIndex, String value) {
        // Existing rows and cells are reused, so writing into a prepared template keeps their
        // other content and, when style is null, their current style.
        XSSFRow row = sheet.getRow(rowIndex);
        if (row == null) {
            row = sheet.createRow(rowIndex);
        }
        XSSFCell cell = row.getCell(colIndex);
        if (cell == null) {
            cell = row.createCell(colIndex);
        }
        if (style != null) {
            cell.setCellStyle(style);
        }
        cell.setCellValue(value);
    }
}
