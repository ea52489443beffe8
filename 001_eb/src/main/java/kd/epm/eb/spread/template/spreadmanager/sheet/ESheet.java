/*
 * Concrete sheet over AbstractESheet's table of rows of ECells. getECell records the largest
 * 1-based row and column handed out, and getSpreadJson uses them as the sheet size, falling back
 * to defaults while they are 0. Value area and dimension start positions default to -1 and are
 * only stored for callers. New cells are ECell or StyleCell depending on isStyleCell. Because
 * ECell coordinates are transient, getECellNotAdd and packageIntoECells restamp each cell's row
 * and col from its table position.
 */
package kd.epm.eb.spread.template.spreadmanager.sheet;

import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ESheet extends AbstractESheet {

	/**
	 * 记录当前已操作过的最大行列（更新最大行列，撤销最大行列）
	 */
	private volatile int realMaxRows = 0;
	/**
	 * Counts, not indexes: 0 means no cell was fetched through getECell yet.
	 */
	private volatile int realMaxCols = 0;
	/**
	 * 集算开始的行列坐标
	 */
	private int valueAreaRowStart = -1;
	/**
	 * -1 means not yet set; this class never derives these values itself.
	 */
	private int valueAreaColStart = -1;
	/**
	 * 集算之前数据是否有改变
	 */
	private boolean isdatachanged = false;
	
	//表格样式表用的单元格，只保存部分属性
	private boolean isStyleCell;
	
	/**
	 * 左上角维度字段开始位置
	 */
	private int dimRowStart = -1;
	private int dimColStart = -1;
	public ESheet() {
		super();
	}
	
	public ESheet(String sheetName) {
		super();
		super.setSheetName(sheetName);
	}
	
	public ESheet(String sheetName, int rows, int cols) {
		super(rows, cols);
		setSheetName(sheetName);
	}
	
	@Override
	public ECell getECell(int row, int col) {
		// Indexes are 0-based, so fetching row 4 raises realMaxRows to at least 5.
		this.ensureRealMaxRowCol(row+1, col+1);//最大行列从1开始
		return super.getECell(row, col);
	}

	@Override
	public ECell createECell(boolean isCreate) {
		// With isCreate false no cell is made; style sheets get StyleCell so style fields can be
		// serialized.
		if (isStyleCell)
			return isCreate?new StyleCell():null;
		return isCreate?new ECell():null;
	}
	
	@Override
	public ECell getECellNotAdd(int row, int col) {
		// Read-only lookup that never grows the table or the tracked maximum; any out-of-range or
		// missing position yields null.
		if (row < 0 || col < 0) return null;
		if (row >= super.getTable().size()) return null;
		List<ECell> cols = super.getTable().get(row);
		if (cols == null) return null;
		if (col >= cols.size()) return null;
		ECell cell = cols.get(col);
		if(null != cell) {
			cell.setRowAndCol(row, col);
		}
		return cell;
	}

	@Override
	public void getSpreadJson(JsonGenerator jsonGenerator) throws IOException {
		// The sheet object is keyed by its name and closed by the last writeEndObject.
		jsonGenerator.writeObjectFieldStart(getSheetName());
		jsonGenerator.writeStringField("name", getSheetName());
		// Example: if realMaxRows is still 0, rowCount comes from getDefaultMaxRow().
		jsonGenerator.writeNumberField("rowCount", realMaxRows > 0 ? realMaxRows : getDefaultMaxRow());
		jsonGenerator.writeNumberField("columnCount", realMaxCols > 0 ? realMaxCols : getDefaultMaxCol());
		getTableJSon(jsonGenerator);

		if (null != getSheetDefaults() && !getSheetDefaults().isEmpty()) {
			jsonGenerator.writeObjectFieldStart("defaults");
			for (Map.Entry<String, Object> entry : getSheetDefaults().entrySet()) {
				// Only String defaults are written; entries of other types are skipped.
				if (entry.getValue() instanceof String) {
					jsonGenerator.writeStringField(entry.getKey(), (String) entry.getValue());
				}
			}
			jsonGenerator.writeEndObject();
		}
		// The sheet is always written as protected; each cell's own locked flag is written in its
		// style by ECell or StyleCell.
		jsonGenerator.writeBooleanField("isProtected", true);
		jsonGenerator.writeObjectFieldStart("protectionOptions");
		jsonGenerator.writeBooleanField("allowResizeRows", true);
		jsonGenerator.writeBooleanField("allowResizeColumns", true);
		jsonGenerator.writeBooleanField("allowInsertRows", true);
		jsonGenerator.writeBooleanField("allowInsertColumns", true);
		jsonGenerator.writeBooleanField("allowDeleteRows", true);
		jsonGenerator.writeBooleanField("allowDeleteColumns", true);
		jsonGenerator.writeBooleanField("allowFilter", true);
		jsonGenerator.writeEndObject();
		jsonGenerator.writeEndObject();
	}

	@Override
	public int getRealMaxRows() {
		return this.realMaxRows;
	}

	@Override
	public void resetRealMaxRows(){
		// Takes the base table's count, so this can lower as well as raise the tracked maximum.
		this.realMaxRows = this.getMaxRowCount();
	}

	@Override
	public int getRealMaxCols() {
		return this.realMaxCols;
	}

	@Override
	public void resetRealMaxCols(){
		this.realMaxCols = this.getMaxColumnCount();
	}

	@Override
	public int getValueAreaRowStart() {
		return this.valueAreaRowStart;
	}

	@Override
	public void setValueAreaRowStart(int valueAreaRowStart) {
		this.valueAreaRowStart = valueAreaRowStart;
	}

	@Override
	public int getValueAreaColStart() {
		return this.valueAreaColStart;
	}

	@Override
	public void setValueAreaColStart(int valueAreaColStart) {
		this.valueAreaColStart = valueAreaColStart;
	}

	@Override
	public int getDimRowStart() {
		return this.dimRowStart;
	}

	@Override
	public void setDimRowStart(int dimRowStart){
		this.dimRowStart = dimRowStart;
	}

	@Override
	public int getDimColStart() {
		return dimColStart;
	}

	@Override
	public void setDimColStart(int dimColStart){
		this.dimColStart = dimColStart;
	}

	private void ensureRealMaxRowCol(int row, int col) {
		// Only grows the tracked maximum; the reset methods shrink it.
		if (row > this.realMaxRows) this.realMaxRows = row;
		if (col > this.realMaxCols) this.realMaxCols = col;
	}
	
	/**
	 * 将Table中的数据单元格打包组成ecell实例集合并返回
	 * @return 有效单元格的集合
	 */
	@Override
	public List<ECell> packageIntoECells() {
		// Counters advance for skipped cells too, so each kept cell gets its true table position.
		// A cell with only a formula or user data but no value is left out, since getValue is null
		// there.
		List<ECell> cells = new ArrayList<>();
		int r, c;
		r = -1;
		for (List<ECell> row : this.getTable()) {
			r++;
			c = -1;
			for (ECell cell : row) {
				c++;
				if (cell != null && cell.getValue() != null) {
					cell.setRowAndCol(r, c);
					cells.add(cell);
				}
			}
		}
		return cells;
	}

	@Override
	public boolean isIsdatachanged() {
		return this.isdatachanged;
	}

	@Override
	public void setIsdatachanged(boolean isdatachanged) {
		this.isdatachanged = isdatachanged;
	}

	@Override
	public void setStyleCell(boolean isStyleCell) {
		this.isStyleCell = isStyleCell;
	}

	@Override
	public boolean isStyleCell() {
		return isStyleCell;
	}

	@Override
	public String getEmptySheetJson() {
		StringBuilder json = new StringBuilder();
		json.append("\"").append(getSheetName()).append("\":{");
		json.append("\"name\":\"").append(getSheetName()).append("\",");
		// Unlike getSpreadJson, the sizes are fixed at 100 and 26 and written as quoted strings;
		// the result is a fragment without outer braces, meant for an enclosing object.
		json.append("\"rowCount\":\"").append(100).append("\",");
		json.append("\"columnCount\":\"").append(26).append("\",");
		json.append(getEmptyTableJson());
		json.append("}");
		return json.toString();
	}

	public String getEmptyTableJson() {
		StringBuilder json = new StringBuilder();
		json.append("\"data\": {").append("\"dataTable\": {");
		json.append("}}");
		return json.toString();
	}
}
