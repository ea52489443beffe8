/*
 * Converts between cell positions such as "B3" and 0-based column and row numbers, tests whether
 * two ranges overlap, and copies workbooks between formats. All the position methods go through
 * pos2XY and int2pos, and isOverlap first turns each range into its corner numbers. xlsx2xls first
 * turns a streamed workbook into a full in-memory one, then copies it sheet by sheet.
 */
package kd.epm.eb.common.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.exception.KDBizException;

/**
 * 表格位置与 Excel 工具：位置文本（如 "B3"，列字母 + 行号）与从 0 起的列、行号互换，区域（"A1:C5"）是否相交，
 * 工作簿格式转换
 */
public class ExcelUtils {

    /**
     * The column letters of a 0-based column: 0 is "A", 25 "Z", 26 "AA".
     */
    public static String int2pos(int col) {
        StringBuilder sb = new StringBuilder();
        // Base 26 with no zero digit: work with col + 1 and subtract one before taking each digit.
        // For 26, n = 27 gives A, then n = 1 gives another A, so the result is "AA".
        int n = col + 1;
        while (n > 0) {
            int r = (n - 1) % 26;
            sb.insert(0, (char) ('A' + r));
            n = (n - 1) / 26;
        }
        return sb.toString();
    }

    /**
     * The position text of a 0-based column and row: (1, 2) is "B3".
     */
    public static String xy2Pos(int x, int y) {
        return int2pos(x) + (y + 1);
    }

    /**
     * The 0-based column and row of a position text: "B3" is {1, 2}.
     */
    public static int[] pos2XY(String pos) {
        String p = pos.trim().toUpperCase();
        int i = 0;
        int col = 0;
        while (i < p.length() && Character.isLetter(p.charAt(i))) {
            // Letters accumulate in base 26 starting from 1, so "AB" is 1 * 26 + 2 = 28, which is
            // column 27; "AB12" gives {27, 11}.
            col = col * 26 + (p.charAt(i) - 'A' + 1);
            i++;
        }
        // Text with no leading letters, or with nothing after them, is rejected; a rest that is
        // not a number fails in parseInt.
        if (i == 0 || i == p.length()) {
            throw new KDBizException("invalid cell position: " + pos);
        }
        return new int[]{col - 1, Integer.parseInt(p.substring(i)) - 1};
    }

    public static int pos2X(String pos) {
        return pos2XY(pos)[0];
    }

    public static int pos2Y(String pos) {
        return pos2XY(pos)[1];
    }

    public static Point pos2Point(String pos) {
        int[] xy = pos2XY(pos);
        return new Point(xy[0], xy[1]);
    }

    /**
     * {minX, minY, maxX, maxY} of a range "A1:C5" (or a single position).
     */
    private static int[] rect(String range) {
        String[] parts = range.split(":");
        int[] a = pos2XY(parts[0]);
        int[] b = parts.length > 1 ? pos2XY(parts[1]) : a;
        // Taking the min and max on each axis makes "C5:A1" the same rectangle as "A1:C5".
        return new int[]{Math.min(a[0], b[0]), Math.min(a[1], b[1]), Math.max(a[0], b[0]), Math.max(a[1], b[1])};
    }

    /**
     * Whether the two ranges share at least one cell.
     */
    public static boolean isOverlap(String range1, String range2) {
        if (range1 == null || range2 == null) {
            return false;
        }
        int[] r1 = rect(range1);
        int[] r2 = rect(range2);
        // Intervals are closed on both axes: "A1:B2" and "B2:C3" overlap because they share B2.
        return r1[0] <= r2[2] && r2[0] <= r1[2] && r1[1] <= r2[3] && r2[1] <= r1[3];
    }

    /**
     * A complete in-memory copy of a streamed workbook (its flushed rows included).
     */
    public static XSSFWorkbook sxssf2Xssf(SXSSFWorkbook workbook) {
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            // Writing the whole workbook to bytes and reading it back holds the complete file in
            // memory.
            workbook.write(out);
            return new XSSFWorkbook(new ByteArrayInputStream(out.toByteArray()));
        } catch (IOException e) {
            throw new KDBizException("workbook conversion error: " + e.getMessage());
        }
    }

    /**
     * Copies the sheets and cell values (text, number, boolean, formula) of a workbook into an
     * .xls workbook.
     */
    public static void xlsx2xls(Workbook source, HSSFWorkbook target) {
        // A streamed workbook does not iterate its flushed rows, so it is converted first.
        Workbook src = source instanceof SXSSFWorkbook ? sxssf2Xssf((SXSSFWorkbook) source) : source;
        for (int s = 0; s < src.getNumberOfSheets(); s++) {
            Sheet from = src.getSheetAt(s);
            Sheet to = target.createSheet(from.getSheetName());
            for (Row row : from) {
                Row newRow = to.createRow(row.getRowNum());
                for (Cell cell : row) {
                    // Row numbers and column indexes are kept. Styles are not copied, and cells of
                    // other types, such as blank, are created empty.
                    Cell newCell = newRow.createCell(cell.getColumnIndex());
                    CellType type = cell.getCellType();
                    if (type == CellType.NUMERIC) {
                        newCell.setCellValue(cell.getNumericCellValue());
                    } else if (type == CellType.BOOLEAN) {
                        newCell.setCellValue(cell.getBooleanCellValue());
                    } else if (type == CellType.FORMULA) {
                        newCell.setCellFormula(cell.getCellFormula());
                    } else if (type == CellType.STRING) {
                        newCell.setCellValue(cell.getStringCellValue());
                    }
                }
            }
            // The .xls format allows 256 columns and widths up to 255 characters (255 * 256
            // units), so both are capped.
            for (int c = 0; c < 256 && c <= lastColumn(from); c++) {
                to.setColumnWidth(c, Math.min(from.getColumnWidth(c), 255 * 256));
            }
        }
    }

    private static int lastColumn(Sheet sheet) {
        int last = -1;
        for (Row row : sheet) {
            // getLastCellNum is one past the last cell, hence the minus one; a sheet with no rows
            // gives -1 and sets no widths.
            last = Math.max(last, row.getLastCellNum() - 1);
        }
        return last;
    }
}
