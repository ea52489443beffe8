package kd.epm.eb.spread.report.excel.helper;

import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFEvaluationWorkbook;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.epm.eb.spread.control.POISpreadContainer;

/**
 * Work on the exported workbook with Apache POI: copying cells and rows, moving rows, colours.
 */
public class POIHelper {

	public static XSSFEvaluationWorkbook getFpb(XSSFWorkbook workbook) {
		return XSSFEvaluationWorkbook.create(workbook);
	}

	/**
	 * "#RRGGBB" (or "RRGGBB") as {red, green, blue}.
	 */
	public static int[] hexToRgb(String hex) {
		// hex must not be null; anything that is not hex after the optional '#' throws
		// NumberFormatException.
		String h = hex.trim();
		if (h.startsWith("#"))
			h = h.substring(1);
		// The short form doubles each digit: "abc" becomes "aabbcc".
		if (h.length() == 3)
			h = "" + h.charAt(0) + h.charAt(0) + h.charAt(1) + h.charAt(1) + h.charAt(2) + h.charAt(2);
		int rgb = Integer.parseInt(h, 16);
		// E.g. "#1A2B3C" gives {26, 43, 60}.
		return new int[] { (rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF };
	}

	/**
	 * Copies the style and the content (value or formula) of one cell to another; no target, no
	 * copy.
	 */
	public static void copyCell(XSSFWorkbook workbook, XSSFCell fromCell, XSSFCell toCell) {
		if (fromCell == null || toCell == null)
			return;
		// The style object is set as is, not cloned.
		toCell.setCellStyle(fromCell.getCellStyle());
		switch (fromCell.getCellType()) {
		case STRING:
			// The rich string keeps its formatting runs.
			toCell.setCellValue(fromCell.getRichStringCellValue());
			break;
		case NUMERIC:
			toCell.setCellValue(fromCell.getNumericCellValue());
			break;
		case BOOLEAN:
			toCell.setCellValue(fromCell.getBooleanCellValue());
			break;
		case FORMULA:
			// The formula text is copied unchanged, so relative references are not moved to the
			// target cell.
			toCell.setCellFormula(fromCell.getCellFormula());
			break;
		case ERROR:
			toCell.setCellErrorValue(fromCell.getErrorCellValue());
			break;
		default:
			// Blank and any other type leave the target blank, clearing what it held.
			toCell.setBlank();
		}
	}

	/**
	 * Keeps only the values of the formula cells of a row.
	 */
	public static void removeRowFormula(Sheet sheet, int rowIndex) {
		Row row = sheet.getRow(rowIndex);
		if (row == null)
			return;
		for (Cell cell : row) {
			// removeFormula keeps the last calculated value in the cell.
			if (cell != null && cell.getCellType() == CellType.FORMULA)
				cell.removeFormula();
		}
	}

	/**
	 * Moves rows start to end by n rows (down when n is positive).
	 */
	public static void shiftRows(int startRow, int endRow, int n, Sheet sheet, POISpreadContainer container, boolean copyRowHeight) {
		// An empty range or a zero move does nothing.
		if (startRow > endRow || n == 0)
			return;
		// false: the rows left behind keep their heights.
		sheet.shiftRows(startRow, endRow, n, copyRowHeight, false);
	}

	/**
	 * Gives a row the height, row style and cell styles of another.
	 */
	public static void copyRowStyle(Row row, Row styleRow) {
		row.setHeight(styleRow.getHeight());
		if (styleRow.getRowStyle() != null)
			row.setRowStyle(styleRow.getRowStyle());
		for (Cell styleCell : styleRow) {
			if (styleCell == null)
				continue;
			Cell cell = row.getCell(styleCell.getColumnIndex());
			// Cells are created where missing, so blank cells of the row also take the style.
			if (cell == null)
				cell = row.createCell(styleCell.getColumnIndex());
			cell.setCellStyle(styleCell.getCellStyle());
		}
	}

	/**
	 * Copies the cells of columns startCol.. (colCount of them) from one row to another, noting the
	 * styles used (by index) in styles.
	 */
	public void copyRow(XSSFSheet sheet, int fromRowIndex, int toRowIndex, int startCol, int colCount, Map<Short, XSSFCellStyle> styles) {
		XSSFRow fromRow = sheet.getRow(fromRowIndex);
		if (fromRow == null)
			return;
		XSSFRow toRow = sheet.getRow(toRowIndex);
		if (toRow == null)
			toRow = sheet.createRow(toRowIndex);
		toRow.setHeight(fromRow.getHeight());
		for (int c = startCol; c < startCol + colCount; c++) {
			XSSFCell from = fromRow.getCell(c);
			// A missing source cell removes the target cell, so the target columns mirror the
			// source.
			if (from == null) {
				XSSFCell old = toRow.getCell(c);
				if (old != null)
					toRow.removeCell(old);
				continue;
			}
			XSSFCell to = toRow.getCell(c);
			if (to == null)
				to = toRow.createCell(c);
			copyCell(sheet.getWorkbook(), from, to);
			if (styles != null)
				styles.put(from.getCellStyle().getIndex(), from.getCellStyle());
		}
	}
}
