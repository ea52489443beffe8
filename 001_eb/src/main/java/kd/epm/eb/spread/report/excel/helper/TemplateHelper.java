package kd.epm.eb.spread.report.excel.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelHelper;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.utils.DimPropertyHelper;

/**
 * Changes to the layout of an exported template sheet: deleting rows and columns, the whole way
 * or inside a block; and reading a template model from its entity row.
 */
public class TemplateHelper {

	private POIHelper poiHelper = new POIHelper();

	private final Map<Short, XSSFCellStyle> styles = new HashMap<>(16);

	public Map<Short, XSSFCellStyle> getStyles() {
		return styles;
	}

	public void setPoiHelper(POIHelper poiHelper) {
		this.poiHelper = poiHelper;
	}

	/** The template model kept in a template row's "data", with the row's base info (null when there is none). */
	public static ITemplateModel parseTemplateModel(DynamicObject template) {
		// A null row or empty or unreadable data gives null; the base info is set only on a model
		// that was read.
		ITemplateModel model = template == null ? null : TemplateModelJSONUtil.parseITemplateModel(template.getString("data"));
		if (model != null) {
			model.setTemplateBaseInfo(TemplateModelHelper.getTemplateBaseInfo(null, template));
		}
		return model;
	}

	/** The dimension at a header position, or null. */
	public static String getDimNumByPos(Map<String, Integer> dimPosMap, int pos) {
		return DimPropertyHelper.getDimNumByPos(dimPosMap, pos);
	}

	/**
	 * Deletes whole rows and whole columns, the rows and columns after each moving back; each list
	 * (null for none) is taken from the last index to the first.
	 */
	public void deleteRowCol(XSSFSheet sheet, List<Integer> rowIndexes, List<Integer> colIndexes) {
		if (rowIndexes != null) {
			// Largest index first, so deleting one row does not move rows still to be deleted;
			// e.g. [2, 5] deletes 5, then 2.
			rowIndexes.stream().sorted((a, b) -> b - a).forEach(r -> {
				XSSFRow row = sheet.getRow(r);
				if (row != null)
					sheet.removeRow(row);
				// The last row has nothing below it to move up.
				if (r < sheet.getLastRowNum())
					sheet.shiftRows(r + 1, sheet.getLastRowNum(), -1);
			});
		}
		if (colIndexes != null) {
			colIndexes.stream().sorted((a, b) -> b - a).forEach(c -> {
				int lastCol = 0;
				for (int r = sheet.getFirstRowNum(); r <= sheet.getLastRowNum(); r++) {
					XSSFRow row = sheet.getRow(r);
					if (row == null)
						continue;
					XSSFCell cell = row.getCell(c);
					if (cell != null)
						row.removeCell(cell);
					// The widest row sets how far the columns are moved.
					lastCol = Math.max(lastCol, row.getLastCellNum() - 1);
				}
				if (c < lastCol)
					sheet.shiftColumns(c + 1, lastCol, -1);
			});
		}
	}

	/**
	 * Deletes count rows (or columns) from index inside the block: the cells of the block below
	 * (or right of) them move up (or left) and the block's last rows (or columns) are emptied.
	 */
	public void fieldDeleteRowCol(XSSFSheet sheet, CellArea range, int index, int count, boolean isrow) {
		// E.g. a block at row 2 with 5 rows ends at row 6.
		int rowEnd = range.getR() + range.getRc() - 1;
		int colEnd = range.getC() + range.getCc() - 1;
		if (isrow) {
			// Ascending order reads each source row before it is overwritten; with index 3 and
			// count 2 in that block, rows 5 and 6 go to 3 and 4, and rows 5 and 6 are emptied.
			for (int r = index; r <= rowEnd; r++) {
				int from = r + count;
				if (from <= rowEnd)
					poiHelper.copyRow(sheet, from, r, range.getC(), range.getCc(), styles);
				else
					clear(sheet, r, range.getC(), colEnd);
			}
		} else {
			for (int r = range.getR(); r <= rowEnd; r++) {
				XSSFRow row = sheet.getRow(r);
				if (row == null)
					continue;
				for (int c = index; c <= colEnd; c++) {
					int from = c + count;
					XSSFCell to = row.getCell(c);
					// A missing source cell removes the target, as in copyRow.
					if (from <= colEnd && row.getCell(from) != null) {
						if (to == null)
							to = row.createCell(c);
						POIHelper.copyCell(sheet.getWorkbook(), row.getCell(from), to);
					} else if (to != null) {
						row.removeCell(to);
					}
				}
			}
		}
	}

	private static void clear(XSSFSheet sheet, int rowIndex, int colStart, int colEnd) {
		XSSFRow row = sheet.getRow(rowIndex);
		if (row == null)
			return;
		for (int c = colStart; c <= colEnd; c++) {
			XSSFCell cell = row.getCell(c);
			if (cell != null)
				row.removeCell(cell);
		}
	}
}
