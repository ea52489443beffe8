/*
 * Declares a sheet as the rest of the report code uses it: cells got and set by row and column,
 * whole rows and columns inserted or deleted, cells visited over ranges, and the sheet written for
 * the spreadsheet control. ESheetSerializer writes a sheet from its name, style flag, area starts,
 * defaults and table. ESheetDeSerializer reads one back by calling the setters, then setRow for
 * each row from 0, then resetRealMaxRows and resetRealMaxCols. EBook calls getSpreadJson for each
 * sheet inside its shared "sheets" object.
 */
package kd.epm.eb.spread.template.spreadmanager.sheet;

import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * A sheet of a report: rows of cells that grow on demand, the starts of its dimension and value
 * areas, and what the spreadsheet control is sent for it.
 */
public interface ISheet extends Serializable {

	ECell getECell(int row, int col);

	ECell getECellNotAdd(int row, int col);

	List<ECell> getCol(int colIndex);

	List<ECell> getRow(int rowIndex);

	List<ECell> packageIntoECells();

	/**
	 * ESheetSerializer writes every row of this table in order, a null row as an empty string.
	 */
	List<List<ECell>> getTable();

	/**
	 * Written only when not null, and read back as a plain Map.
	 */
	Map<String, Object> getSheetDefaults();

	String getEmptySheetJson();

	String getSheetName();

	boolean isIsdatachanged();

	boolean isStyleCell();

	int getCountOnRow(int row);

	int getDimColStart();

	int getDimRowStart();

	/**
	 * Written under "cols" beside the table's row count.
	 */
	int getMaxColumnCount();

	int getMaxRowCount();

	int getRealMaxCols();

	int getRealMaxRows();

	int getValueAreaColStart();

	/**
	 * A sheet read from JSON without these starts has -1 for each of them.
	 */
	int getValueAreaRowStart();

	void addColumn();

	void addColumns(int colCount);

	void addRange(int rowCount, int colCount);

	void addRow();

	void addRows(int rowCount);

	void clear();

	void delColumn(int i);

	void delRangeCols(int fromRowIdx, int toRowIdx, int selcColindex, int colCount);

	void delRangeRows(int fromColIdx, int toColIdx, int selcRowindex, int rowcount);

	void delRow(int i);

	/**
	 * Called inside the "sheets" object EBook has opened, so it has to write a named field rather
	 * than a bare value.
	 */
	void getSpreadJson(JsonGenerator jsonGenerator) throws IOException;

	void insertColumn(int i);

	void insertColumn(int i, boolean copybefore);

	void insertRangeCols(int fromRowIdx, int toRowIdx, int selcColindex, int colCount);

	void insertRangeRows(int fromColIdx, int toColIdx, int selcRowindex, int rowcount);

	void insertRow(int i);

	void insertRow(int i, boolean copybefore);

	void iteratorColRangeECells(int fromCol, int endCol, Consumer<ECell> consumer);

	void iteratorECells(Consumer<ECell> consumer);

	void iteratorECellsByPredicateBreak(Predicate<ECell> predicate);

	void iteratorRangeECells(int fromRow, int endRow, int fromCol, int endCol, Consumer<ECell> consumer);

	void iteratorRangeECells(int fromRow, int endRow, int fromCol, int endCol, boolean isCreateNew, Consumer<ECell> consumer);

	void iteratorRowRangeECells(int fromRow, int endRow, Consumer<ECell> consumer);

	void resetRealMaxCols();

	void resetRealMaxRows();

	void setDefaultDataNodeStyle(Map<String, Object> defaultDataNodeStyle);

	void setDimColStart(int dimColStart);

	void setDimRowStart(int dimRowStart);

	void setECell(int row, int col, ECell ecell);

	void setECellToNULL(int row, int col);

	void setIsdatachanged(boolean isdatachanged);

	/**
	 * The reader calls this with rows 0, 1, 2 and so on in order, and only afterwards resets the
	 * real row and column counts.
	 */
	void setRow(int row, List<ECell> rowlist);

	void setSheetDefaults(Map<String, Object> sheetDefaults);

	void setSheetName(String sheetName);

	void setStyleCell(boolean isStyleCell);

	void setValueAreaColStart(int valueAreaColStart);

	void setValueAreaRowStart(int valueAreaRowStart);

}
