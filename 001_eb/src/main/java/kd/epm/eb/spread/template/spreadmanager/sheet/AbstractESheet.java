/*
 * Holds a spreadsheet grid as a list of rows, each a list of cells, where a null slot is an empty
 * cell and the column count is taken from the first row. Cells are created lazily by getECell,
 * which grows the grid on demand and stamps each cell with its current coordinates. Row and column
 * edits either change the whole grid or shift cells only inside or outside a band of columns or
 * rows. The iterators skip null slots and refresh coordinates as they go. getTableJSon streams the
 * non-null cells, a default style block and merged spans through a Jackson generator.
 */
package kd.epm.eb.spread.template.spreadmanager.sheet;

import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;

import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.spread.template.spreadmanager.hander.SpanMergeHandler;

public  abstract class AbstractESheet implements ISheet {

    private static final long serialVersionUID = 1L;
    // 默认行数单元格
    protected final static int DEFAULT_MAX_ROW = 100;// 初始化行数
    protected final static int DEFAULT_MAX_COL = 26;// 初始化列数

    // 二维数组 ，Sheet工作表
    // 第一个List 行，第二个List 列
    private List<List<ECell>> table = new ArrayList<>(16);

    // 当前工作表名
    private String sheetName = "defaultSheetName";
    // 自定义操作
    private Map<String, Object> userObject;
    // 默认样式
    private Map<String, Object> defaultDataNodeStyle;

    private Map<String, Object> sheetDefaults;

    public AbstractESheet() {
        // 默认行列
    }

    /**
     * SpreadSheet
     *
     * @param row    行数量
     * @param column 列数量
     */
    public AbstractESheet(int row, int column) {
        // 预定义行数量
        for (int i = 0; i < row; i++) {
            table.add(new ArrayList<>(column));
        }
    }

    /**
     * 根据sheetName
     *
     * @param sheetName
     */
    public AbstractESheet(String sheetName) {
        this.sheetName = sheetName;
    }

    public void putUserObject(String key, Object val) {
        // Capacity 1 because a sheet usually carries very few user objects; the map is only
        // allocated on the first put.
        if (userObject == null)
            userObject = new HashMap<>(1);
        userObject.put(key, val);
    }

    @SuppressWarnings("unchecked")
    public <T> T getUserObject(String key) {
        if (userObject == null)
            return null;
        return (T) userObject.get(key);
    }

    @Override
    public void setDefaultDataNodeStyle(Map<String, Object> defaultDataNodeStyle) {
        this.defaultDataNodeStyle = defaultDataNodeStyle;
    }

    @Override
    public Map<String, Object> getSheetDefaults() {
        return sheetDefaults;
    }

    @Override
    public void setSheetDefaults(Map<String, Object> sheetDefaults) {
        this.sheetDefaults = sheetDefaults;
    }

    @Override
    public void addRow() {
        table.add(extendSameColCountAtOneRow());
    }

    private List<ECell> extendSameColCountAtOneRow() {
        // New rows copy the current width, which keeps every row as wide as row 0; on an empty
        // table the width is 0 and the new row has no slots.
        int maxColumnCount = getMaxColumnCount();
        List<ECell> cols = new ArrayList<>(maxColumnCount);
        if (maxColumnCount > 0) {// 前面存在多行，参考上一行的长度，并且初始化NULL
            for (int i = 0; i < maxColumnCount; i++) {
                cols.add(createECell(false));// 默认空null
            }
        }
        return cols;
    }

    /**
     * Returns null for false, so padding slots stay empty; only getECell asks for a real cell.
     * Subclasses can override this to supply their own cell type.
     */
    protected ECell createECell(boolean isCreated) {
        return isCreated ? new ECell() : null;
    }

    @Override
    public void addRows(int rowCount) {
        for (int i = 0; i < rowCount; i++) {
            addRow();
        }
    }

    @Override
    public void addRange(int rowCount, int colCount) {
        addRows(rowCount);
        addColumns(colCount);
    }

    @Override
    public ECell getECell(int row, int col) {
        ensureCapacity(row, col);
        List<ECell> rows = table.get(row);
        ECell eCell = rows.get(col);
        if (eCell == null) {
            eCell = createECell(true);
            rows.set(col, eCell);
        }
        eCell.setRowAndCol(row, col);
        return eCell;
    }

    @Override
    public void setECell(int row, int col, ECell ecell) {
        ensureCapacity(row, col);
        table.get(row).set(col, ecell);
    }

    /**
     * 检测行，列是否> 默认表格的行列数，需要自动增长表格大小。
     *
     * @param row
     * @param col
     */
    private void ensureCapacity(int row, int col) {
        // Rows are grown before columns so the column growth also reaches the newly added rows.
        // Example: 3 rows by 4 columns and a request for (5, 6) adds 5-3+1 = 3 rows, then 6-4+1 =
        // 3 columns, giving 6 by 7.
        int maxrow = getMaxRowCount();
        int maxcol = getMaxColumnCount();
        if (row > maxrow - 1) {
            autoGrowRows(row - maxrow + 1);// 补偿
        }
        if (col > maxcol - 1) {
            autoGrowCols(col - maxcol + 1);
        }
    }

    private void autoGrowRows(int rowCount) {
        addRows(rowCount);
    }

    private void autoGrowCols(int colCount) {
        addColumns(colCount);
    }

    @Override
    public void insertRow(int i) {
        int maxRowCount = getMaxRowCount();
        if (i > maxRowCount) {
            autoGrowRows(i - maxRowCount);
        }
        table.add(i, extendSameColCountAtOneRow());
    }

    @Override
    public void insertRow(int i, boolean copybefore) {
        if (copybefore == false) {
            insertRow(i);
            return;
        }
        // 拷贝上一行
        int maxRowCount = getMaxRowCount();
        if (i > maxRowCount) {
            autoGrowRows(i - maxRowCount);
        }
        if (i - 1 >= 0 && table.get(i - 1) != null) {
            // A serialize and deserialize round trip gives a deep copy, so editing the new row
            // never touches the cells of row i-1.
            List<ECell> before = (List<ECell>) ObjectSerialUtil.deSerializedBytes(ObjectSerialUtil.toByteSerialized(table.get(i - 1)));
            for (ECell cell : before) {
                //浮点单元格值清空 userObject
                if (cell != null && cell.isFloatCell()) {
                    // The quick-add marker is read before clearAllUserObject and put back
                    // afterwards, so a float cell keeps only that marker and loses its value and
                    // all other user objects.
                    Object isQuickAddNew = cell.getUserObject("isQuickAddNew");//星号节点
                    cell.setValue(null);
                    cell.clearAllUserObject();
                    if (isQuickAddNew != null) {
                        cell.setUserObject("isQuickAddNew", isQuickAddNew);
                    }
                }
                if (cell != null) {
                    // Any copied cell without a "number" user object has its value cleared as
                    // well, so only member-reference cells keep their value in the copy.
                    Object memberNumber = cell.getUserObject("number");//引用维度标志，不去除
                    if (memberNumber == null)
                        cell.setValue(null);
                }
            }
            table.add(i, before);
        } else {
            table.add(i, extendSameColCountAtOneRow());
        }
    }

    @Override
    public void insertRangeRows(int fromColIdx, int toColIdx, int selcRowindex,
                                int rowcount) {
        // Full rows are inserted first, growing the table by rowcount rows. The moveRowUp passes
        // below then shift back every column outside [fromColIdx, toColIdx], so the net effect is
        // a blank block only inside that column band.
        for (int r = 0; r < rowcount; r++) {
            insertRow(r + selcRowindex);
        }
        // Widens the grid so that column toColIdx + rowcount exists before the shifting passes
        // read whole rows.
        ensureCapacity(selcRowindex, toColIdx + rowcount);
        // Runs from the last inserted offset to the first; each pass shifts every row below its
        // start up by one, so rowcount passes close the whole gap outside the band.
        for (int r = rowcount - 1; r >= 0; r--) {
            // 从上到下(原有数据)一格一格移动
            moveRowUp(fromColIdx, toColIdx, selcRowindex + r, 0);
        }
    }

    @Override
    public void delRangeRows(int fromColIdx, int toColIdx, int selcRowindex,
                             int rowcount) {
        // Deletes rowcount rows only within columns fromColIdx..toColIdx; the row count of the
        // table does not change.
        moveRowUpInRangeField(fromColIdx, toColIdx, selcRowindex, rowcount);
    }

    /**
     * 单元格区域内，行删除
     *
     * @param fromColIdx
     * @param toColIdx
     * @param selcRowindex
     * @param rowcount
     */
    private void moveRowUpInRangeField(int fromColIdx, int toColIdx, int selcRowindex, int rowcount) {
        int maxRowCount = getMaxRowCount();
        // Cells inside the band move up by rowcount rows. Example: 10 rows, selcRowindex 2 and
        // rowcount 2 copy rows 4..9 into rows 2..7.
        for (int from = selcRowindex + rowcount; from < maxRowCount; from++) {
            List<ECell> source = table.get(from);
            List<ECell> targ = table.get(from - rowcount);
            for (int c = fromColIdx; c <= toColIdx; c++) {
                targ.set(c, source.get(c));
            }
        }

        // The last rowcount rows of the band are then set to empty, because their cell objects now
        // also sit rowcount rows higher.
        for (int from = maxRowCount - rowcount; from < maxRowCount; from++) {
            List<ECell> targ = table.get(from);
            for (int c = fromColIdx; c <= toColIdx; c++) {
                targ.set(c, createECell(false));
            }
        }
    }

    @Override
    public void delRangeCols(int fromRowIdx, int toRowIdx, int selcColindex,
                             int colCount) {
        // Deletes colCount columns only within rows fromRowIdx..toRowIdx; the width of the table
        // does not change.
        moveColLeftInRangeField(fromRowIdx, toRowIdx, selcColindex, colCount);
    }

    /**
     * 单元格区域内，列删除
     *
     * @param fromRowIdx
     * @param toRowIdx
     * @param selcColindex
     * @param colCount
     */
    private void moveColLeftInRangeField(int fromRowIdx, int toRowIdx, int selcColindex, int colCount) {
        int maxColCount = getMaxColumnCount();
        for (int r = fromRowIdx; r <= toRowIdx; r++) {
            List<ECell> targ = table.get(r);
            // Cells to the right of the deleted block slide left by colCount within each affected
            // row. Example: width 8, selcColindex 1 and colCount 2 copy columns 3..7 into columns
            // 1..5.
            for (int c = selcColindex + colCount; c < maxColCount; c++) {
                targ.set(c - colCount, targ.get(c));
            }
        }

        // Columns width-colCount..width-1 of the affected rows are then emptied, because those
        // cells were already copied further left.
        for (int from = maxColCount - colCount; from < maxColCount; from++) {
            for (int r = fromRowIdx; r <= toRowIdx; r++) {
                table.get(r).set(from, createECell(false));
            }
        }
    }

    @Override
    public void insertRangeCols(int fromRowIdx, int toRowIdx, int selcColindex,
                                int colCount) {

        // Inserts colCount full columns, then moveColLeft shifts the rows outside [fromRowIdx,
        // toRowIdx] back, so only that row band gets the blank columns.
        for (int c = 0; c < colCount; c++) { // 每一列 & 每一次移动
            insertColumn(c + selcColindex);
        }
        ensureCapacity(toRowIdx, selcColindex + colCount);
        moveColLeft(fromRowIdx, toRowIdx, selcColindex, colCount);
    }

    /**
     * 列插入
     *
     * @param excludeFromRowIdx
     * @param excludeToRowIdx
     * @param selcColindex
     * @param colCount
     */
    private void moveColLeft(int excludeFromRowIdx, int excludeToRowIdx, int selcColindex, int colCount) {
        List<ECell> currRow = null;
        int size = getMaxRowCount();
        for (int r = 0; r < size; r++) {
            // Rows in the band keep the inserted columns; every other row has its cells pulled
            // back left.
            if (r >= excludeFromRowIdx && r <= excludeToRowIdx)
                continue;

            currRow = getRowInner(r);
            doMoveColLeft(currRow, selcColindex, colCount);
        }
    }

    private void doMoveColLeft(List<ECell> currRow, int selcColindex, int colCount) {
        // Works on an array copy so one arraycopy can shift the tail. The length is taken from
        // getMaxColumnCount, so this relies on the row being as wide as row 0.
        ECell[] dataElements = currRow.toArray(new ECell[0]);
        int size = dataElements.length;
        System.arraycopy(dataElements, selcColindex + colCount, dataElements, selcColindex, getMaxColumnCount() - (selcColindex + colCount));
        for (int c = 0; c < colCount; c++) {
            // After the shift, the last colCount slots still hold duplicates of moved cells, so
            // they are replaced with empty slots from the end backwards.
            size--;
            dataElements[size] = createECell(false);
        }
        // The same list object is refilled rather than replaced, so references to this row held
        // elsewhere stay valid.
        currRow.clear();
        currRow.addAll(Arrays.asList(dataElements));
    }

    /**
     * 上述删除，插入 从下至上移动
     *
     * @param excludeFromColIdx
     * @param excludeToColIdx
     * @param startIndex
     * @param offset
     */
    private void moveRowUp(int excludeFromColIdx, int excludeToColIdx, int startIndex, int offset) {
        List<ECell> nextRow = null;
        int columSize = getMaxColumnCount();
        int size = table.size();
        // Each pass copies row idx+1 into row idx for the columns outside the excluded band, from
        // startIndex down to the second-to-last row (less offset), which closes a one-row gap
        // outside the band.
        for (int idx = startIndex; idx < size; idx++) {
            // 上一行或者下一行
            if (idx == size - 1 - offset)
                break;// curr = size-1
            // Rows idx+1 and the last column already exist inside this loop, so this call does not
            // grow the grid here.
            ensureCapacity(idx + 1, columSize - 1);

            List<ECell> currRow = table.get(idx);
            nextRow = table.get(idx + 1);
            // When excludeFromColIdx is 0 the end is -1 and doReplace returns at once; the same
            // happens on the right when the band reaches the last column.
            doReplace(currRow, nextRow, 0, excludeFromColIdx - 1);
            doReplace(currRow, nextRow, excludeToColIdx + 1, columSize - 1);
        }

        // nextRow stays null when the loop body never ran, for example when startIndex is already
        // the last row; nothing is then cleared.
        if (nextRow == null)
            return;

        int size1 = nextRow.size();
        // The last row now duplicates the row above outside the band, so those slots are emptied;
        // slots inside the band keep their contents.
        for (int i = 0; i < size1; i++) {
            if (i >= excludeFromColIdx && i <= excludeToColIdx)
                continue;
            nextRow.set(i, createECell(false)); // 最后一行
        }
    }

    /**
     * 直接拷贝 [start, end] 区间的单元格
     *
     * @param targ
     * @param src
     * @param start
     * @param end
     */
    private void doReplace(List<ECell> targ, List<ECell> src, int start, int end) {
        // Both bounds are inclusive; an empty interval (start > end) copies nothing. The cell
        // objects are shared, not copied.
        if (start > end)
            return;
        for (int i = start; i <= end; i++) {
            targ.set(i, src.get(i));
        }
    }

    private List<ECell> getRowInner(int i) {
        return table.get(i);
    }

    @Override
    public void delRow(int i) {
        // An index at or beyond the row count is ignored rather than raising an exception.
        if (!ensureMaxRow(i)) return;
        table.remove(i);
    }

    @Override
    public void delColumn(int i) {
        if (!ensureMaxCol(i)) return;
        // Removes the slot from every row, which keeps all rows the same width.
        for (List<ECell> column : table) {
            column.remove(i);
        }
    }

    /**
     * 首先保证最大值，是否在rowindex内
     *
     * @param rowIndex
     * @return
     */
    private boolean ensureMaxRow(int rowIndex) {
        return rowIndex < getMaxRowCount();
    }

    /**
     * 首先保证最大值，是否在colIndex内
     *
     * @param colIndex
     * @return
     */
    private boolean ensureMaxCol(int colIndex) {
        return colIndex < getMaxColumnCount();
    }

    /**
     * 弃用
     *
     * @return
     */
    @Deprecated
    public Iterator<ECell> iteratorECells() {
        // Builds a full list snapshot of non-null cells in row-major order, refreshing each cell's
        // coordinates, and returns its iterator.
        List<ECell> ECells = new ArrayList<>();
        int rowIdx = 0;
        int colIdx = 0;
        for (List<ECell> row : table) {
            colIdx = 0;
            for (ECell cell : row) {
                if (null != cell) {
                    cell.setRowAndCol(rowIdx, colIdx);
                    ECells.add(cell);
                }
                colIdx++;
            }
            rowIdx++;
        }
        return ECells.iterator();
    }

    /**
     * 遍历所有不为null的单元格，交给 consumer 处理
     */
    @Override
    public void iteratorECells(Consumer<ECell> consumer) {
        int rowIdx = 0;
        int colIdx = 0;
        // Row-major walk over non-null cells. Coordinates are counted by position, because cells
        // moved by the shift methods may hold stale values.
        for (List<ECell> row : table) {
            colIdx = 0;
            for (ECell cell : row) {
                if (null != cell) {
                    cell.setRowAndCol(rowIdx, colIdx);
                    consumer.accept(cell);
                }
                colIdx++;
            }
            rowIdx++;
        }
    }

    /**
     * <pre>
     * 一般情况下，都配合 Predicate
     * 判断满足期望了后，就返回该单元格。
     *
     * 定义Consumer<ECell> consumer
     * AtomicReference<ECell> target
     *     if (ecell.traverseEqual(key, value)) {
     *         target.set(ecell);
     *         return true;
     *     }
     *     return false;
     * </pre>
     *
     * @param predicate 判断满足情况的返回条件 true为满足条件，中断该循环
     */

    @Override
    public void iteratorECellsByPredicateBreak(Predicate<ECell> predicate) {
        int rowIdx = 0;
        int colIdx = 0;
        for (List<ECell> row : table) {
            colIdx = 0;
            for (ECell cell : row) {
                if (null != cell) {
                    cell.setRowAndCol(rowIdx, colIdx);
                    // Stops the whole walk at the first cell for which the predicate returns true;
                    // later cells are neither visited nor re-stamped.
                    if (predicate.test(cell))
                        return;
                }
                colIdx++;
            }
            rowIdx++;
        }
    }

    /**
     * 获取 某一行的所有单元格
     *
     * @param fromRow
     * @param endRow
     * @param consumer
     */
    @Override
    public void iteratorRowRangeECells(int fromRow, int endRow, Consumer<ECell> consumer) {
        // Only the end is clamped to the last row; a range past the table therefore stops at the
        // final row.
        endRow = Math.min(endRow, getMaxRowCount() - 1);
        int colIdx = 0;
        for (int r = fromRow; r <= endRow; r++) {
            colIdx = 0;
            for (ECell cell : table.get(r)) {
                if (null != cell) {
                    cell.setRowAndCol(r, colIdx);
                    consumer.accept(cell);
                }
                colIdx++;
            }
        }
    }

    /**
     * 获取 某一列的所有单元格
     *
     * @param fromCol
     * @param endCol
     * @param consumer
     */
    @Override
    public void iteratorColRangeECells(int fromCol, int endCol, Consumer<ECell> consumer) {
        // The end column is clamped to row 0's width, and each row is then read by index across
        // fromCol..endCol.
        endCol = Math.min(endCol, getMaxColumnCount()  - 1);
        int rowIdx = 0;
        ECell cell;
        for (List<ECell> row : table) {
            for (int c = fromCol; c <= endCol; c++) {
                cell = row.get(c);
                if (null != cell) {
                    cell.setRowAndCol(rowIdx, c);
                    consumer.accept(cell);
                }
            }
            rowIdx++;
        }
    }

    @Override
    public void iteratorRangeECells(int fromRow, int endRow, int fromCol, int endCol, Consumer<ECell> consumer) {
        iteratorRangeECells(fromRow, endRow, fromCol, endCol, false, consumer);
    }

    /**
     * isCreateNew 为true，则通过getECell(r,c) 获取，该方法可以自动补齐行列大小
     *
     * @param fromRow
     * @param endRow
     * @param fromCol
     * @param endCol
     * @param consumer
     */
    @Override
    public void iteratorRangeECells(int fromRow, int endRow, int fromCol, int endCol, boolean isCreateNew, Consumer<ECell> consumer) {
        // Both ends are clamped before the loop, so with isCreateNew the range stays within the
        // current grid, and getECell then only replaces null slots with new cells.
        endRow = Math.min(endRow, getMaxRowCount() - 1);
        endCol = Math.min(endCol, getMaxColumnCount() - 1);
        ECell cell;
        for (int r = fromRow; r <= endRow; r++) {
            for (int c = fromCol; c <= endCol; c++) {
                if (isCreateNew) {
                    cell = getECell(r, c);
                    consumer.accept(cell);
                } else {
                    cell = table.get(r).get(c);
                    if (null != cell) {
                        cell.setRowAndCol(r, c);
                        consumer.accept(cell);
                    }
                }
            }
        }
    }

    /**
     * 区别 table.get(rowIndex) 元数据拿到的行，不含null的单元格
     * <pre>
     *   List.of(1,null,2) ==> stream过滤之后 即为 1，2
     * </pre>
     *
     * @param rowIndex
     * @return
     */
    @Override
    public List<ECell> getRow(int rowIndex) {
        List<ECell> ECells = new ArrayList<>();
        // Returns a new list of the non-null cells of that row in column order; changing the list
        // does not change the sheet.
        iteratorRowRangeECells(rowIndex, rowIndex, cell -> ECells.add(cell));
        return ECells;
    }

    @Override
    public List<ECell> getCol(int colIndex) {
        List<ECell> ECells = new ArrayList<>();
        // Returns the non-null cells of that column, top to bottom, in a new list.
        iteratorColRangeECells(colIndex, colIndex, cell -> ECells.add(cell));
        return ECells;
    }

    /**
     * 删除完数据，需要清除后面的行。
     * 直到找到第一个为非空的行
     */
    private void shrinkRow() {
        // Removes all-null rows from the bottom up and stops at the first row holding any cell.
        // Row 0 is never removed, and a row with no slots counts as all-null.
        for (int i = table.size() - 1; i >= 1; i--) {
            boolean isAllNull = table.get(i).stream().allMatch(cell -> cell == null);
            if (isAllNull)
                table.remove(i);
            else
                return;
        }
    }

    /**
     * 新格,初始化默认null
     * <pre>
     *     移动列，是包含NULL值的。
     *
     * </pre>
     *
     * @param i 目标位置
     */
    @Override
    public void insertColumn(int i) {
        int maxColumnCount = getMaxColumnCount();
        // Pads columns so that i equals the width, then inserts an empty slot at i in every row.
        // Example: width 5 and i = 7 pads 2 columns, then inserts at 7, giving width 8.
        if (i > maxColumnCount) {
            autoGrowCols(i - maxColumnCount);
        }
        for (List<ECell> column : table) {
            column.add(i, createECell(false));
        }
    }

    /**
     * 拷贝格
     *
     * @param i          目标位置
     * @param copybefore 是否拷贝前一个单元格样式
     */
    @Override
    public void insertColumn(int i, boolean copybefore) {
        if (copybefore == false) {
            insertColumn(i);
            return;
        }
        // 拷贝前一列
        int maxColumnCount = getMaxColumnCount();
        if (i > maxColumnCount) {
            autoGrowCols(i - maxColumnCount);
        }
        for (List<ECell> column : table) {
            if (i - 1 >= 0 && column.get(i - 1) != null) {
                // Deep copy through serialization; float cells lose their value and all user
                // objects, while other cells keep their value, unlike the row copy.
                ECell before = (ECell) ObjectSerialUtil.deSerializedBytes(ObjectSerialUtil.toByteSerialized(column.get(i - 1)));
                if (before != null && before.isFloatCell()) {
                    before.setValue(null);
                    before.clearAllUserObject();
                }
                column.add(i, before);
            } else {
                column.add(i, createECell(false));
            }
        }
    }

    /**
     * 新增格
     */
    @Override
    public void addColumn() {
        // On an empty table there are no rows, so this and addColumns add nothing and the width
        // stays 0.
        for (List<ECell> column : table) {
            column.add(createECell(false));
        }
    }

    /**
     * 新增colCount列格
     *
     * @param colCount
     */
    @Override
    public void addColumns(int colCount) {
        for (List<ECell> row : table) {
            for (int i = 0; i < colCount; i++) {
                row.add(createECell(false));
            }
        }
    }

    @Override
    public void clear() {
        // Removes every row, so both counts drop to 0; the sheet name and user objects are kept.
        table.clear();
    }

    @Override
    public int getMaxRowCount() {
        return table.size();
    }

    @Override
    public int getCountOnRow(int row) {
        // Actual length of one row, which can differ from getMaxColumnCount for rows padded by
        // setRow.
        return table.get(row).size();
    }

    @Override
    public int getMaxColumnCount() {
        // An empty table reports 0 columns, which makes addRow create rows with no slots.
        return table.isEmpty() ? 0 : table.get(0).size();
    }

    @Override
    public String getSheetName() {
        return sheetName;
    }

    @Override
    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }

    public static int getDefaultMaxRow() {
        return DEFAULT_MAX_ROW;
    }

    public static int getDefaultMaxCol() {
        return DEFAULT_MAX_COL;
    }

    @Override
    public List<List<ECell>> getTable() {
        // Returns the live backing list, so changes made by callers change the sheet directly.
        return table;
    }

    public Map<String, Object> getUserObject() {
        return userObject;
    }

    /***
     * 只输出不为null的cell
     * @throws IOException
     */
    public void getTableJSon(JsonGenerator jsonGenerator) throws IOException {
        // Indices start at -1 and are incremented before use, so the first row and column are
        // written as "0".
        int r = -1;
        int c;

        SpanMergeHandler spanHandler = new SpanMergeHandler();
        // Opens "data" and inside it "dataTable". Rows and cells are keyed by their absolute
        // index, so skipped null cells do not shift the keys of later cells. The caller must
        // already be inside a JSON object.
        jsonGenerator.writeObjectFieldStart("data");
        jsonGenerator.writeObjectFieldStart("dataTable");

        for (List<ECell> row : this.table) {
            r++;
            // Every row gets an object, even when all its cells are null, so row keys stay
            // continuous.
            jsonGenerator.writeObjectFieldStart(String.valueOf(r));
            c = -1;

            for (ECell cell : row) {
                c++;
                if (cell == null)
                    continue;
                jsonGenerator.writeObjectFieldStart(String.valueOf(c));
                cell.toJSon(jsonGenerator);
                // Each written cell is passed to the span handler with its position so merged
                // ranges can be collected during the same pass.
                spanHandler.findAndMergeSpan(cell, r, c);
                jsonGenerator.writeEndObject();
            }
            jsonGenerator.writeEndObject();
        }
        // Closes "dataTable"; the default style is written next, still inside "data".
        jsonGenerator.writeEndObject();

        writeDefaultStyle(jsonGenerator);
        jsonGenerator.writeEndObject();

        // Span output goes after "data" is closed, as a sibling field, and only when at least one
        // merge was found.
        if (!spanHandler.isEmpty()) {
            spanHandler.toJSon(jsonGenerator);
        }

    }

    private void writeDefaultStyle(JsonGenerator jsonGenerator) throws IOException {
        jsonGenerator.writeObjectFieldStart("defaultDataNode");
        // 默认样式
        jsonGenerator.writeObjectFieldStart("style");
        // The font falls back to a fixed default when the style map or its "font" entry is
        // missing.
        if (defaultDataNodeStyle != null && defaultDataNodeStyle.get("font") != null)
            jsonGenerator.writeStringField("font", String.valueOf(defaultDataNodeStyle.get("font")));
        else
            jsonGenerator.writeStringField("font", "13.3333px \"Microsoft YaHei\"");

        String borderColor = "#4c4c4c";
        if (defaultDataNodeStyle != null && defaultDataNodeStyle.get("borderColor") != null)
            borderColor = String.valueOf(defaultDataNodeStyle.get("borderColor"));

        // All four borders get the same colour and style number 0.
        jsonGenerator.writeObjectFieldStart("borderLeft");
        jsonGenerator.writeStringField("color", borderColor);
        jsonGenerator.writeNumberField("style", 0);
        jsonGenerator.writeEndObject();

        jsonGenerator.writeObjectFieldStart("borderTop");
        jsonGenerator.writeStringField("color", borderColor);
        jsonGenerator.writeNumberField("style", 0);
        jsonGenerator.writeEndObject();

        jsonGenerator.writeObjectFieldStart("borderRight");
        jsonGenerator.writeStringField("color", borderColor);
        jsonGenerator.writeNumberField("style", 0);
        jsonGenerator.writeEndObject();

        jsonGenerator.writeObjectFieldStart("borderBottom");
        jsonGenerator.writeStringField("color", borderColor);
        jsonGenerator.writeNumberField("style", 0);
        jsonGenerator.writeEndObject();

        jsonGenerator.writeEndObject();
        jsonGenerator.writeEndObject();
    }

    /**
     * 设置空值
     *
     * @param row
     * @param col
     */
    @Override
    public void setECellToNULL(int row, int col) {

        // Coordinates outside the grid are ignored, so this never grows the table.
        if (row < this.getMaxRowCount() && col < this.getMaxColumnCount())
            this.table.get(row).set(col, null);
    }

    /**
     * 占位作用！！ 需要依次添加
     * 慎用 该方法
     *
     * @param row
     * @param rowlist
     */
    @Override
    public void setRow(int row, List<ECell> rowlist) {
        int maxRowCount = getMaxRowCount();
        // Pads with rows that have no slots, up to and including index row, so that set has a slot
        // to replace. Example: 3 rows and row = 5 add rows 3, 4 and 5, then row 5 is replaced.
        if (maxRowCount <= row) {//存在null 行,next 直接set
            for (int i = maxRowCount; i <= row; i++) {// equal
                getTable().add(new ArrayList<ECell>());// add
            }
        }
        // The given list itself becomes the row, so later changes to rowlist show in the sheet;
        // its width is not checked against row 0.
        getTable().set(row, rowlist);// set
    }
}
