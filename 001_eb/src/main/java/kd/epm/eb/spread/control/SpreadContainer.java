/*
 * Server-side wrapper for a spreadsheet control on a form. Each method packs its arguments into
 * maps, lists or arrays and sends them through IClientViewProxy.invokeControlMethod. Every call is
 * addressed by the control key given to the constructor and names a client method, taken either
 * from a SpreadProperties constant or from a string literal. Methods that read from the client,
 * such as getSpreadJson, getRangeStyles or getColumnsWidth, return void; they send callback
 * invokeAction together with the plugin method to invoke. Cell locking, unlocking and styling can
 * be diverted to a registered ISpreadProxy under the codes L, U and S, and endProxy then tells
 * every registered proxy to execute. packageAreaStyles turns CellStyleInfo objects into plain maps
 * by reflection, and both setCellStyle and setCellStyleAddSheet use it.
 */
package kd.epm.eb.spread.control;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.orm.util.ReflectionUtils;
import kd.epm.eb.spread.command.rangedefined.ButtonCell;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.rangedefined.ComboboxCell;
import kd.epm.eb.spread.command.rangedefined.ContextMenuItemsEnum;
import kd.epm.eb.spread.command.rangedefined.CustomFormula;
import kd.epm.eb.spread.command.rangedefined.FormulaCell;
import kd.epm.eb.spread.command.rangedefined.RedPointCell;
import kd.epm.eb.spread.command.rangedefined.SheetFrozenInfo;
import kd.epm.eb.spread.command.rangedefined.Shortcut;
import kd.epm.eb.spread.command.rangedefined.ToolBarItemsEnum;
import kd.epm.eb.spread.command.rangedefined.WorkbookOptions;
import kd.epm.eb.spread.command.rule.ConditionFormatParameter;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.command.style.CellGroupNodeInfo;
import kd.epm.eb.spread.command.style.CellStyleInfo;
import kd.epm.eb.spread.command.style.ContextMenuWorkArea;
import kd.epm.eb.spread.control.proxy.ISpreadProxy;
import kd.epm.eb.spread.domain.view.js.SpreadProperties;
import kd.epm.eb.spread.model.MenuItem;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;

import org.jetbrains.annotations.NotNull;

public class SpreadContainer implements ISpreadContainer, Serializable {
        /**
         * Control key passed as the first argument of every invokeControlMethod call, so all
         * commands from one instance go to the same control on the form.
         */
        protected String key;
        /**
         * Looked up once from the view's services in the constructor. Because it is transient,
         * Java serialization does not write it, so it is null after deserialization, and no code
         * here looks it up again.
         */
        protected transient IClientViewProxy clientViewProxy;
        /**
         * Most recently registered proxy. When it is non-null, lockCells, lockECells, unlockCells
         * and setCellStyle hand their arguments to it instead of calling the client. Nothing in
         * this class clears it, endProxy included.
         */
        private transient ISpreadProxy cellStyleProxy;

        /**
         * The view must supply an IClientViewProxy service. Construction itself does not check the
         * result, so a missing service shows up later as a NullPointerException on the first
         * client call.
         */
        public SpreadContainer(IFormView view, String key) {
                this.clientViewProxy = view.getService(IClientViewProxy.class);
                this.key = key;
        }

        //批量命令执行的代理类的列表
        private List<ISpreadProxy> proxies = null;

        protected List<ISpreadProxy> getProxys() {
                return proxies;
        }

        /**
         * Replaces the whole list without touching cellStyleProxy, so the two can refer to
         * different proxies. A list passed in here must support add, because
         * registerCellStyleProxy appends to it.
         */
        public void setProxies(List<ISpreadProxy> proxies) {
                this.proxies = proxies;
        }

        /**
         * 注册单元格样式调用的代理
         * @param spreadProxy 代理
         */
        public void registerCellStyleProxy(@NotNull ISpreadProxy spreadProxy) {
                // Overwrites any earlier proxy, so only the last registered one receives the
                // single-method commands, while all registered proxies stay in the list.
                cellStyleProxy = spreadProxy; //兼容单方法调用
                if (getProxys() == null) {
                        setProxies(new ArrayList<>());
                }
                // Registering the same proxy twice adds it twice, and endProxy then calls its
                // executeCommand twice.
                getProxys().add(spreadProxy);
        }

        /**
         * 结束代理，执行代理批量规则
         */
        @Override
        public void endProxy() {
                // With no registration yet the list is null, and the call does nothing.
                if (getProxys() == null) {
                        return;
                }
                // Proxies run in registration order, and null entries (which can only arrive
                // through setProxies) are skipped. Neither the list nor cellStyleProxy is reset,
                // so a second endProxy executes every proxy again, and later lock or style calls
                // still go to the proxy.
                for (ISpreadProxy proxy : getProxys()) {
                        if (proxy != null) {
                                proxy.executeCommand();
                        }
                }
        }

        public IClientViewProxy getClientViewProxy() {
                return clientViewProxy;
        }

        //根据表单插件提供的回调方法，调用插件后台方法，进行业务处理
        @Override
        public void callbackAction(String plugin_methodname) {
                // The pair callback=invokeAction plus invokemethod=<plugin method> is the same
                // shape that getSpreadJson, getColumnsWidth, getOutlineColumnNode and
                // setVirtualMode send. Here it goes to the generic CALLBACKACTION client method
                // with no other data.
                Map<String, String> params = new HashMap<>();
                params.put("callback", "invokeAction");
                params.put("invokemethod", plugin_methodname);
                clientViewProxy.invokeControlMethod(this.key, SpreadProperties.CallBackActionMethod.CALLBACKACTION.k(), new Object[] { params });
        }

        //构建控件
        @Override
        public void rebuildSpread(String json) {
                // The JSON string is sent as the only argument.
                // rebuildSpreadDoNotRecalculateAfterLoad uses the same client method but sends a
                // map instead.
                clientViewProxy.invokeControlMethod(this.key, SpreadProperties.SetSpreadJsonMethod.SETSPREADJSON.k(), new Object[] { json });
        }

        //构建控件
        @Override
        public void rebuildSpreadDoNotRecalculateAfterLoad(String json) {
                // Wraps the JSON under ssjson and adds a config map whose
                // doNotRecalculateAfterLoad flag is true. Because the client method is the same as
                // in rebuildSpread, that method receives either a plain string or this map.
                Map<String, Object> params = new HashMap<>(2);
                params.put("ssjson", json);
                Map<String, Object> config = new HashMap<>(16);
                config.put("doNotRecalculateAfterLoad", true);
                params.put("config", config);
                clientViewProxy.invokeControlMethod(this.key, SpreadProperties.SetSpreadJsonMethod.SETSPREADJSON.k(), new Object[] { params });
        }

        //扩展控件，增加行列
        @Override
        public void appendRowCols(int rows, int cols) {
                // Counts of zero or less send nothing; for example appendRowCols(3, 0) makes one
                // appendRows call with count 3 and no appendCols call. Rows and columns go in
                // separate calls, rows first.
                if (rows > 0) {
                        Map<String, Integer> rowcounts = new HashMap<>();
                        rowcounts.put("count", rows);
                        clientViewProxy.invokeControlMethod(this.key, "appendRows", new Object[] { rowcounts });
                }
                if (cols > 0) {
                        Map<String, Integer> colcounts = new HashMap<>();
                        colcounts.put("count", cols);
                        clientViewProxy.invokeControlMethod(this.key, "appendCols", new Object[] { colcounts });
                }
        }

        //删除行列
        @Override
        public void deleteRowCol(List<Integer> rowindexs, List<Integer> colindexs) {
                //按索引从大到小删除
                if (rowindexs != null && rowindexs.size() > 0) {
                        // Sorts the caller's list in place into descending order, so [2, 7, 4]
                        // becomes [7, 4, 2] and the caller sees that order afterwards. An
                        // unmodifiable list makes List.sort throw UnsupportedOperationException.
                        rowindexs.sort((first, second) -> second - first);
                        Map<String, Object> parasmap = new HashMap<>();
                        parasmap.put("status", "true");
                        parasmap.put("data", rowindexs);
                        // One deleteRow call carries all the sorted row indexes. Columns follow in
                        // a separate deleteCol call built the same way.
                        clientViewProxy.invokeControlMethod(this.key, "deleteRow", new Object[] { parasmap });
                }
                if (colindexs != null && colindexs.size() > 0) {
                        // The column list is also sorted in place, highest index first, before it
                        // is sent.
                        colindexs.sort((first, second) -> second - first);
                        Map<String, Object> parasmap = new HashMap<>();
                        parasmap.put("status", "true");
                        parasmap.put("data", colindexs);
                        clientViewProxy.invokeControlMethod(this.key, "deleteCol", new Object[] { parasmap });
                }
        }

        @Override
        public void deleteRowCol(int index, int count, boolean isRow) {
                // Sends one index/count range instead of a list of indexes; for example index 5
                // with count 2 gives data [{index: 5, count: 2}]. Neither value is checked here.
                // LinkedHashMap keeps status ahead of data in the payload.
                LinkedHashMap<String, Object> parasmap = new LinkedHashMap<>(16);
                Map<String, Object> data = new HashMap<>();
                data.put("index", index);
                data.put("count", count);
                parasmap.put("status", true);
                parasmap.put("data", Collections.singletonList(data));
                // isRow picks deleteRow or deleteCol; the payload is identical for both.
                if (isRow) {
                        clientViewProxy.invokeControlMethod(this.key, "deleteRow", new Object[] { parasmap });
                } else {
                        clientViewProxy.invokeControlMethod(this.key, "deleteCol", new Object[] { parasmap });
                }
        }

        @Override
        public void insertRowCol(List<Integer> rowindexs, List<Integer> colindexs) {
                // Indexes are sent in the caller's order, neither sorted nor copied, and a null or
                // empty list sends nothing. This overload sets no copyStyle key.
                if (rowindexs != null && rowindexs.size() > 0) {
                        Map<String, Object> parasmap = new HashMap<>();
                        parasmap.put("status", "true");
                        parasmap.put("data", rowindexs);
                        clientViewProxy.invokeControlMethod(this.key, "insertRow", new Object[] { parasmap });
                }
                if (colindexs != null && colindexs.size() > 0) {
                        Map<String, Object> parasmap = new HashMap<>();
                        parasmap.put("status", "true");
                        parasmap.put("data", colindexs);
                        clientViewProxy.invokeControlMethod(this.key, "insertCol", new Object[] { parasmap });
                }
        }

        @Override
        public void insertRowCol(List<Integer> rowindexs, List<Integer> colindexs, boolean copyStyle) {
                // Same payload as the two-list overload plus the copyStyle flag, which goes into
                // both the row call and the column call.
                if (rowindexs != null && rowindexs.size() > 0) {
                        Map<String, Object> parasmap = new HashMap<>();
                        parasmap.put("copyStyle", copyStyle);
                        parasmap.put("status", "true");
                        parasmap.put("data", rowindexs);
                        clientViewProxy.invokeControlMethod(this.key, "insertRow", new Object[] { parasmap });
                }
                if (colindexs != null && colindexs.size() > 0) {
                        Map<String, Object> parasmap = new HashMap<>();
                        parasmap.put("copyStyle", copyStyle);
                        parasmap.put("status", "true");
                        parasmap.put("data", colindexs);
                        clientViewProxy.invokeControlMethod(this.key, "insertCol", new Object[] { parasmap });
                }
        }

        //调整列宽
        @Override
        public void setColumnsWidth(List<Integer> colindexs, int width) {
                // A null or empty column list sends nothing. Otherwise every listed column gets
                // the same width in one call.
                if (colindexs == null || colindexs.size() == 0) {
                        return;
                }
                Map<String, Object> parasmap = new HashMap<>();
                parasmap.put("index", colindexs);
                parasmap.put("num", width);
                clientViewProxy.invokeControlMethod(this.key, SpreadProperties.SetColumnsWidthMethod.SETCOLUMNSWIDTH.k(), new Object[] { parasmap });
        }

        //调整行高
        @Override
        public void setRowsHeight(List<Integer> rowindexs, int height) {
                // Same rule as setColumnsWidth: nothing is sent for a null or empty list, and all
                // listed rows share one height value.
                if (rowindexs == null || rowindexs.isEmpty()) {
                        return;
                }
                Map<String, Object> parasmap = new HashMap<>();
                parasmap.put("index", rowindexs);
                parasmap.put("num", height);
                clientViewProxy.invokeControlMethod(this.key, SpreadProperties.SetRowsHeightMethod.SETROWSHEIGHT.k(), new Object[] { parasmap });
        }

        //锁定单元格
        @Override
        public void lockCells(List<CellArea> paras) {
                // Empty input returns before either branch, so a registered proxy never receives
                // an empty L command.
                if (paras == null || paras.isEmpty()) {
                        return;
                }
                // When a proxy is registered, the areas go to it under command code L and no
                // client call is made from here.
                if (this.cellStyleProxy != null) {
                        cellStyleProxy.proxyCommand("L", paras);
                } else {
                        clientViewProxy.invokeControlMethod(this.key, SpreadProperties.LockCellMethod.LOACKCELL.k(), new Object[] { paras });
                }
        }

        //锁定单元格
        @Override
        public void lockECells(List<ECell> paras) {
                if (paras == null || paras.isEmpty()) {
                        return;
                }
                // Each ECell becomes a single-cell CellArea built from its row and column, with 1
                // and 1 as the last two constructor arguments; for example row 3, column 4 gives
                // CellArea(3, 4, 1, 1).
                List<CellArea> areas = new ArrayList<>(paras.size());
                for (ECell para : paras) {
                        areas.add(new CellArea(para.getRow(), para.getCol(), 1, 1));
                }
                if (this.cellStyleProxy != null) {
                        cellStyleProxy.proxyCommand("L", paras);
                } else {
                        clientViewProxy.invokeControlMethod(this.key, SpreadProperties.LockCellMethod.LOACKCELL.k(), new Object[] { areas });
                }
        }

        //解锁单元格
        @Override
        public void unlockCells(List<CellArea> paras) {
                // Mirrors lockCells: empty input is ignored, and a registered proxy receives the
                // areas under code U instead of a client call.
                if (paras == null || paras.isEmpty()) {
                        return;
                }
                if (this.cellStyleProxy != null) {
                        cellStyleProxy.proxyCommand("U", paras);
                } else {
                        clientViewProxy.invokeControlMethod(this.key, SpreadProperties.UnlockCellMethod.UNLOACKCELL.k(), new Object[] { paras });
                }
        }

        //锁定页签
        @Override
        public void lockSheets(List<String> sheetnames) {
                // Sheet names are sent as given. A null or empty list sends nothing, and
                // unlockSheets follows the same rule.
                if (sheetnames == null || sheetnames.isEmpty()) {
                        return;
                }
                clientViewProxy.invokeControlMethod(this.key, SpreadProperties.LockSheetMethod.LOACKSHEET.k(), new Object[] { sheetnames });
        }

        @Override
        public void unlockSheets(List<String> sheetnames) {
                if (sheetnames == null || sheetnames.isEmpty()) {
                        return;
                }
                clientViewProxy.invokeControlMethod(this.key, SpreadProperties.UnLockSheetMethod.UNLOACKSHEET.k(), new Object[] { sheetnames });
        }

        //更新单元格数据
        @Override
        public void updateCellValue2(List<ECell> cells) {
                // The cells list must be non-null, because size() is called first. Unlike most
                // methods here, an empty list still sends an update containing an empty list.
                List<Map<String, Object>> parameters = new ArrayList<>(cells.size());
                for (ECell cell : cells) {
                        Map<String, Object> valMap = new HashMap<>();
                        // Each cell becomes a map keyed by the R, C and V constants of
                        // SpreadProperties.UpdataValueMethod, holding the cell's row, column and
                        // value.
                        valMap.put(SpreadProperties.UpdataValueMethod.R.k(), cell.getRow());
                        valMap.put(SpreadProperties.UpdataValueMethod.C.k(), cell.getCol());
                        valMap.put(SpreadProperties.UpdataValueMethod.V.k(), cell.getValue());
                        parameters.add(valMap);
                }
                clientViewProxy.invokeControlMethod(this.key, SpreadProperties.UpdataValueMethod.UPDATAVALUE.k(), new Object[] { parameters });
        }

        //更新单元格数据
        @Override
        public void updateCellValue(List<Map<String, Object>> parameters) {
                // The maps are sent as they are, with no conversion or check. They therefore need
                // the keys the client reads, such as those that updateCellValue2 builds.
                clientViewProxy.invokeControlMethod(this.key, SpreadProperties.UpdataValueMethod.UPDATAVALUE.k(), new Object[] { parameters });
        }

        //合并单元格
        @Override
        public void setSpan(List<CellArea> areas) {
                // The areas are wrapped under range, and a null or empty list sends nothing.
                if (areas != null && areas.size() > 0) {
                        Map<String, Object> parasmap = new HashMap<>();
                        parasmap.put("range", areas);
                        clientViewProxy.invokeControlMethod(this.key, "setSpan", new Object[] { parasmap });
                }
        }

        //设置单元格样式
        @Override
        public void setCellStyle(List<AreasStyle> areasStyles) {
                if (areasStyles == null || areasStyles.isEmpty()) {
                        return;
                }
                if (this.cellStyleProxy != null) {
                        // The proxy receives the raw AreasStyle list under code S; packing into
                        // maps happens only on the direct client path.
                        this.cellStyleProxy.proxyCommand("S", areasStyles);
                } else {
                        // packageAreaStyles returns null when no entry has both a range and at
                        // least one non-null style field, and in that case no call is sent.
                        Object paras = packageAreaStyles(areasStyles);
                        if (paras != null) {
                                clientViewProxy.invokeControlMethod(this.key, SpreadProperties.SetCellStyleMethod.SETCELLSTYLE.k(), new Object[] { paras });
                        }
                }
        }

        @Override
        public void fieldInsertRowCol(CellArea range, int index, int count, int styleIndex, boolean isrow, boolean allowSize) {
                // LinkedHashMap keeps range, index, count, styleIndex and allowSize in this order
                // in the payload.
                Map<String, Object> parasmap = new LinkedHashMap<>();
                parasmap.put("range", range);//插入行列位置范围
                parasmap.put("index", index);//插入位置
                parasmap.put("count", count);//插入行列数
                parasmap.put("styleIndex", styleIndex);
                parasmap.put("allowSize", allowSize);
                // isrow chooses between the two FieldInsertMethod constants; the payload is the
                // same either way.
                if (isrow) {
                        clientViewProxy.invokeControlMethod(this.key, SpreadProperties.FieldInsertMethod.FIELDINSERTROW.k(), new Object[] { parasmap });
                } else {
                        clientViewProxy.invokeControlMethod(this.key, SpreadProperties.FieldInsertMethod.FIELDINSERTCOL.k(), new Object[] { parasmap });
                }
        }

        @Override
        public void fieldInsertRowCol(CellArea range, int index, int count, int styleIndex, boolean isrow) {
                // Delegates with allowSize set to true.
                fieldInsertRowCol(range, index, count, styleIndex, isrow, true);
        }

        @Override
        public void fieldDeleteRowCol(CellArea range, int index, int count, boolean isrow) {
                Map<String, Object> parasmap = new LinkedHashMap<>();
                // A new CellArea built from the four getters of range is sent in place of range
                // itself, so range must be non-null. Unlike fieldInsertRowCol, no styleIndex or
                // allowSize is sent.
                CellArea range01 = new CellArea(range.getR(), range.getC(), range.getRc(), range.getCc());
                parasmap.put("range", range01);//删除行列位置范围
                parasmap.put("index", index);//删除位置
                parasmap.put("count", count);//删除行列数
                if (isrow) {
                        clientViewProxy.invokeControlMethod(this.key, SpreadProperties.FieldDelMethod.FIELDDELROW.k(), new Object[] { parasmap });
                } else {
                        clientViewProxy.invokeControlMethod(this.key, SpreadProperties.FieldDelMethod.FIELDDELCOL.k(), new Object[] { parasmap });
                }
        }

        @Override
        public void setFListCells(List<ECell> cells, boolean fuzzyQuery, boolean combobox) {
                // Delegates with quickAddNew false, so showAddBtnWhenNoData is sent as false.
                this.setFListCells(cells, fuzzyQuery, combobox, false);
        }

        @Override
        public void setFListCells(List<ECell> cells, boolean fuzzyQuery, boolean combobox, boolean quickAddNew) {
                // The cells list must be non-null. An empty list still sends the call with an
                // empty cell list. Each ECell is reduced to an r/c map of its row and column.
                List<Map<String, Integer>> celllist = new ArrayList<>(cells.size());
                for (ECell cell : cells) {
                        Map<String, Integer> cellmap = new HashMap<>();
                        cellmap.put("r", cell.getRow());
                        cellmap.put("c", cell.getCol());
                        celllist.add(cellmap);
                }
                Map<String, Object> parasmap = new LinkedHashMap<>();
                parasmap.put("cell", celllist); //批量设置
                parasmap.put("selectType", fuzzyQuery ? 0 : 1); //搜索框类型，普通+模糊 0, 普通 1
                parasmap.put("dst", combobox ? 1: 0); //下拉列表 1， 弹出F7 0
                parasmap.put("showAddBtnWhenNoData",quickAddNew); //是否自定义新增
                clientViewProxy.invokeControlMethod(this.key, SpreadProperties.SetF7TypeCellMethod.SETF7TYPECELL.k(), new Object[] { parasmap });
        }

        @Override
        public void setFListCellArea(List<CellArea> cellAreas, boolean fuzzyQuery, boolean combobox) {
                // The areas go under cell as given, with neither a showAddBtnWhenNoData nor a
                // lockClickable key.
                Map<String, Object> parasmap = new LinkedHashMap<>();
                parasmap.put("cell", cellAreas); //批量设置
                parasmap.put("selectType", fuzzyQuery ? 0 : 1); //搜索框类型，普通+模糊 0, 普通 1
                parasmap.put("dst", combobox ? 1: 0); //下拉列表 1， 弹出F7 0
                clientViewProxy.invokeControlMethod(this.key, SpreadProperties.SetF7TypeCellMethod.SETF7TYPECELL.k(), new Object[] { parasmap });
        }

        @Override
        public void setComboCell(List<ComboboxCell> comboboxCells) {
                // The ComboboxCell list is passed unchanged under the literal client method name,
                // with no null or empty check.
                clientViewProxy.invokeControlMethod(this.key, "setComboCell", new Object[] { comboboxCells });
        }

        @Override
        public void setBtnCell(List<ButtonCell> buttonCells) {
                // The ButtonCell list is passed unchanged, with no check.
                clientViewProxy.invokeControlMethod(this.key, "setBtnCell", new Object[] { buttonCells });
        }

        @Override
        public void setCustomBtnCell(List<ButtonCell> buttonCells) {
                // Same list type as setBtnCell but a different client method, setCustomBtnCell.
                clientViewProxy.invokeControlMethod(this.key, "setCustomBtnCell", new Object[] { buttonCells });
        }

        @Override
        public void setCellTag(List<RedPointCell> redPointCells) {
                // The RedPointCell list goes to setCellTag unchanged. clearRowCellTags3,
                // clearColCellTags3 and setCellTags call the same client method with plain maps.
                clientViewProxy.invokeControlMethod(this.key, "setCellTag", new Object[] { redPointCells });
        }

        @Override
        public void clearRowCellTags3(int rowIndex, int count, int startCol, int endCol) {
                // Builds one tag map per cell in a block of count rows by (endCol - startCol + 1)
                // columns.
                List<Map<String, Object>> cellTags = new ArrayList<>(10);
                // A count of zero or less leaves the list empty, but the setCellTag call is still
                // made with that empty list.
                if (count > 0) {
                        for (int i = 0; i < count; i++) {
                                for (int j = startCol; j <= endCol; j++) {
                                        Map<String, Object> cellTag = new HashMap<>(16);
                                        // Rows start one below rowIndex: rowIndex 4, count 2 and
                                        // columns 1 to 2 give (5,1), (5,2), (6,1), (6,2). If
                                        // startCol is greater than endCol, nothing is added.
                                        cellTag.put("r", rowIndex + i + 1);
                                        cellTag.put("c", j);
                                        // Every entry sets st to false and pos to 3, the same pair
                                        // that clearColCellTags3 uses.
                                        cellTag.put("st", false);
                                        cellTag.put("pos", 3);
                                        cellTags.add(cellTag);
                                }
                        }
                }
                clientViewProxy.invokeControlMethod(this.key, "setCellTag", new Object[] { cellTags });
        }

        @Override
        public void clearColCellTags3(int colIndex, int count, int startRow, int endRow) {
                List<Map<String, Object>> cellTags = new ArrayList<>(10);
                // Rows startRow to endRow inclusive form the outer loop, so entries are ordered
                // row by row.
                for (int i = startRow; i <= endRow; i++) {
                        if (count > 0) {
                                for (int j = 0; j < count; j++) {
                                        Map<String, Object> cellTag = new HashMap<>(16);
                                        cellTag.put("r", i);
                                        // Columns start one to the right of colIndex: colIndex 2,
                                        // count 1 and rows 0 to 1 give (0,3) and (1,3). An empty
                                        // list is still sent when count is zero or less, or when
                                        // startRow is greater than endRow.
                                        cellTag.put("c", colIndex + j + 1);
                                        cellTag.put("st", false);
                                        cellTag.put("pos", 3);
                                        cellTags.add(cellTag);
                                }
                        }
                }
                clientViewProxy.invokeControlMethod(this.key, "setCellTag", new Object[] { cellTags });
        }

        @Override
        public void resetCell(List<CellArea> areas) {
                // There is no null or empty check; the areas go under range as given, null
                // included.
                Map<String, Object> parasmap = new HashMap<>();
                parasmap.put("range", areas);
                clientViewProxy.invokeControlMethod(this.key, "resetCell", new Object[] { parasmap });
        }

        @Override
        public void getSpreadJson(String callBack_MethodName) {
                // Only callback data is sent and the method returns void, so the spreadsheet JSON
                // is not returned here.
                Map<String, String> params = new HashMap<>();
                params.put("callback", "invokeAction");
                params.put("invokemethod", callBack_MethodName);
                clientViewProxy.invokeControlMethod(this.key, SpreadProperties.GetSpreadJsonMethod.GETSPREADMETHOD.k(), new Object[] { params });
        }

        @Override
        public void getRangeStyles(List<Object> area, String si, String callBack_MethodName) {
                // The params map is wrapped in a one-element list by Lists.newArrayList, whereas
                // getSpreadJson sends its map directly. getLockedCells builds its payload the same
                // way.
                Map<String, Object> params = new HashMap<>();
                params.put("callback", "invokeAction");
                params.put("range", area);
                params.put("si", si);
                params.put("invokemethod", callBack_MethodName);
                clientViewProxy.invokeControlMethod(this.key, "getRangeStyles", new Object[] { Lists.newArrayList(params) });
        }

        @Override
        public void getLockedCells(boolean compression, String si, String callBack_MethodName) {
                Map<String, Object> params = new HashMap<>();
                params.put("callback", "invokeAction");
                // compression and si are passed through untouched, alongside the callback pair.
                params.put("compression", compression);
                params.put("si", si);
                params.put("invokemethod", callBack_MethodName);
                clientViewProxy.invokeControlMethod(this.key, "getLockedCells", new Object[] { Lists.newArrayList(params) });
        }

        @Override
        public void setLookupData(ECell cell, Object data) {
                Map<String, Object> parasmap = new LinkedHashMap<>();
                // cell must be non-null because its row and column are read. data is passed
                // through as given.
                parasmap.put("r", cell.getRow()); //数据源单元格位置行
                parasmap.put("c", cell.getCol()); //数据源单元格位置列
                parasmap.put("data", data);  //单元格显示内容
                clientViewProxy.invokeControlMethod(this.key, "setLookupData", new Object[] { parasmap });
        }

        @Override
        public void setCustomFormulaCell(List<ECell> cells) {
                // cells must be non-null. An empty list produces no entries, and then the size
                // check below skips the client call.
                List<Object> paraslist = new ArrayList<>(cells.size());
                for (ECell cell : cells) {
                        Map<String, Integer> parasmap = new LinkedHashMap<>();
                        parasmap.put("r", cell.getRow());
                        parasmap.put("c", cell.getCol());
                        paraslist.add(parasmap);
                }
                if (paraslist.size() > 0) {
                        Map<String, Object> cellsmap = new HashMap<>();
                        cellsmap.put("cell", paraslist);
                        clientViewProxy.invokeControlMethod(this.key, SpreadProperties.SetCustomFormulaCellMethod.SETCUSTOMFORMULACELL.k(), new Object[] { cellsmap });
                }
        }

        @Override
        public void setAllCustomFormulaCell() {
                // This call carries no argument array, only the control key and the method name.
                clientViewProxy.invokeControlMethod(this.key, "setAllCustomFormulaCell");
        }

        @Override
        public void registerCustomFormula(List<CustomFormula> customFormulas) {
                // The CustomFormula list is passed unchanged, with no check.
                clientViewProxy.invokeControlMethod(this.key, SpreadProperties.RegisterCustomFormulaMethod.REGISTERCUSTOMFORMULA.k(), new Object[] { customFormulas });

        }

        @Override
        public void setFormula(List<FormulaCell> formulaCells) {
                // The FormulaCell list is passed unchanged, with no check.
                clientViewProxy.invokeControlMethod(this.key, SpreadProperties.SetFormulaMethod.SETFORMULA.k(), new Object[] { formulaCells });
        }

        /**
         * @param cellArea      包含定位到的坐标和选中区域
         * @param triggerSel    是否触发selectionChanged事件
         */
        @Override
        public void setSelections(CellArea cellArea, boolean triggerSel) {
                Map<String, Object> params = new HashMap<>(16);
                //定位到的坐标，滚动屏幕位置至该单元格所在位置
                params.put("r", cellArea.getR());
                params.put("c", cellArea.getC());
                //选中的区域
                params.put("rc", cellArea.getRc());
                params.put("cc", cellArea.getCc());
                // 是否触发selectionChanged事件
                params.put("triggerSel", triggerSel);
                // fastjson's fluentPut returns the same JSONObject, so both keys land in one
                // nested map, with row and col both set to center.
                params.put("position", new JSONObject()
                        // for row: 将选择范围置顶(top)/底部(bottom)/居中(center)/保持原状(auto)
                        .fluentPut("row", "center")
                        // for column: 将选择范围左靠齐(left)/右靠齐(right).居中(center)/保持原状(auto)
                        .fluentPut("col", "center")
                );
                clientViewProxy.invokeControlMethod(this.key, SpreadProperties.SetSelectionsMethod.SETSELECTIONS.k(), new Object[] { params });
        }
        //设置选中区域
        @Override
        public void setSelections(CellArea cellArea) {
                // Sends the CellArea itself rather than a map, so this overload sets no triggerSel
                // or position key.
                clientViewProxy.invokeControlMethod(this.key, SpreadProperties.SetSelectionsMethod.SETSELECTIONS.k(), new Object[] { cellArea });
        }

        @Override
        public void exportExcelFile(String fileName) {
                Map<String, String> parasmap = new HashMap<>();
                // The file name is wrapped under fileName, with no check.
                parasmap.put("fileName", fileName);
                clientViewProxy.invokeControlMethod(this.key, SpreadProperties.ExportExcelFileMethod.EXPORTEXCELFILE.k(), new Object[] { parasmap });
        }

        //锁定工具条上面的按钮
        @Override
        public void lockToolbarItems(List<ToolBarItemsEnum> lockItems, List<ToolBarItemsEnum> unlockItems) {
                // Both lists must be non-null, because size() is called on each before the loops.
                // controlToolbarItems accepts null lists instead.
                List<Object> locks = new ArrayList<>(lockItems.size() + unlockItems.size());
                for (ToolBarItemsEnum lockItem : lockItems) {
                        Map<String, Object> lockmap = new LinkedHashMap<>();
                        lockmap.put("name", lockItem.getNumber());
                        // Lock entries come first with isLock 1, then unlock entries with isLock
                        // 0. An item in both lists appears twice, with its unlock entry last.
                        // Nothing is sent when both lists are empty.
                        lockmap.put("isLock", 1);
                        locks.add(lockmap);
                }
                for (ToolBarItemsEnum lockItem : unlockItems) {
                        Map<String, Object> lockmap = new LinkedHashMap<>();
                        lockmap.put("name", lockItem.getNumber());
                        lockmap.put("isLock", 0);
                        locks.add(lockmap);
                }
                if (locks.size() > 0) {
                        clientViewProxy.invokeControlMethod(this.key, SpreadProperties.LockToolbarItemsMethod.LOCKTOOLBARITEMS.k(), new Object[] { locks });
                }
        }

        @Override
        public void hideContextMenuItems(List<ContextMenuItemsEnum> hideItems, List<ContextMenuItemsEnum> showItems) {
                // Show items are handled before hide items. This can produce up to three client
                // calls in order: show-all, hide-all, then one batch of per-item entries.
                List<Object> paraslist = new ArrayList<>();
                if (showItems != null && showItems.size() > 0) {
                        // A list whose size equals the number of ContextMenuItemsEnum constants
                        // sends, right away, one map that holds only isHide and no name, instead
                        // of per-item entries.
                        if (showItems.size() == ContextMenuItemsEnum.values().length) {
                                Map<String, Object> lockmap = new HashMap<>();
                                lockmap.put("isHide", 0);
                                clientViewProxy.invokeControlMethod(this.key, SpreadProperties.HideContextMenuItemsMethod.HIDECONTEXTMENUITEMS.k(), new Object[] { lockmap });
                        } else {
                                for (ContextMenuItemsEnum showItem : showItems) {
                                        Map<String, Object> lockmap = new LinkedHashMap<>();
                                        lockmap.put("name", showItem.getNumber());
                                        lockmap.put("isHide", 0);
                                        paraslist.add(lockmap);
                                }
                        }
                }
                if (hideItems != null && hideItems.size() > 0) {
                        // For example, when showItems holds every constant and hideItems holds
                        // two, the client first gets the isHide 0 map and then a batch with the
                        // two hide entries.
                        if (hideItems.size() == ContextMenuItemsEnum.values().length) {
                                Map<String, Object> lockmap = new HashMap<>();
                                lockmap.put("isHide", "1");
                                clientViewProxy.invokeControlMethod(this.key, SpreadProperties.HideContextMenuItemsMethod.HIDECONTEXTMENUITEMS.k(), new Object[] { lockmap });
                        } else {
                                for (ContextMenuItemsEnum hideItem : hideItems) {
                                        Map<String, Object> lockmap = new LinkedHashMap<>();
                                        lockmap.put("name", hideItem.getNumber());
                                        lockmap.put("isHide", 1);
                                        paraslist.add(lockmap);
                                }
                        }
                }
                if (paraslist.size() > 0) {
                        clientViewProxy.invokeControlMethod(this.key, SpreadProperties.HideContextMenuItemsMethod.HIDECONTEXTMENUITEMS.k(), new Object[] { paraslist });
                }
        }

        @Override
        public void hideContextMenuItemsByKey(List<String> hideItems, List<String> showItems) {
                // Uses the same entry format as hideContextMenuItems, but the keys are plain
                // strings and there is no all-items shortcut. At most one call is made, with show
                // entries first.
                List<Object> paraslist = new ArrayList<>();
                if (showItems != null && showItems.size() > 0) {
                        for (String showItem : showItems) {
                                Map<String, Object> lockmap = new LinkedHashMap<>();
                                lockmap.put("name", showItem);
                                lockmap.put("isHide", 0);
                                paraslist.add(lockmap);
                        }
                }
                if (hideItems != null && hideItems.size() > 0) {
                        for (String hideItem : hideItems) {
                                Map<String, Object> lockmap = new LinkedHashMap<>();
                                lockmap.put("name", hideItem);
                                lockmap.put("isHide", 1);
                                paraslist.add(lockmap);
                        }
                }
                if (paraslist.size() > 0) {
                        clientViewProxy.invokeControlMethod(this.key, SpreadProperties.HideContextMenuItemsMethod.HIDECONTEXTMENUITEMS.k(), new Object[] { paraslist });
                }
        }

        @Override
        public void addContextMenuItems(String callBackMethod, String title, ContextMenuWorkArea contextMenuWorkArea) {
                // Sends a single item. The callback method name also serves as the item name, and
                // contextMenuWorkArea must be non-null because getList is called on it.
                Map<String, Object> paras = new LinkedHashMap<>(8);
                paras.put("callback", "invokeAction");
                List<Object> items = new ArrayList<>();
                Map<String, Object> items_map = new LinkedHashMap<>(8);
                paras.put("items", items);
                items.add(items_map);
                items_map.put("name", callBackMethod);
                items_map.put("text", title);
                items_map.put("workArea", contextMenuWorkArea.getList());
                clientViewProxy.invokeControlMethod(this.key, "addContextMenuItems", new Object[] { paras });
        }

        @Override
        public void deleteContextMenuItems(String[] name) {
                // A null or empty array sends nothing. Otherwise each entry becomes a name map, in
                // array order, and all are sent in one call.
                if (name == null || name.length <= 0) {
                        return;
                }
                List<Map<String, String>> params = new LinkedList<>();
                for (int i = 0; i < name.length; i++) {
                        Map<String, String> para = new HashMap<>(2);
                        para.put("name", name[i]);
                        params.add(para);
                }
                clientViewProxy.invokeControlMethod(this.key, "deleteContextMenuItems", new Object[] { params});
        }

        @Override
        public void setDisplayLeftText(String text) {
                // The text is passed as the only argument; setDisplayCenterText below does the
                // same for the centre area.
                clientViewProxy.invokeControlMethod(this.key, "setDisplayLeftText", new Object[] { text });
        }

        @Override
        public void setDisplayCenterText(String text) {
                clientViewProxy.invokeControlMethod(this.key, "setDisplayCenterText", new Object[] { text });
        }

        @Override
        public void clearCellsStyle(List<CellArea> cellAreas) {
                // The areas are passed unchanged, with no null or empty check.
                clientViewProxy.invokeControlMethod(this.key, "clearCellsStyle", new Object[] { cellAreas });
        }

        @Override
        public void controlToolbarItems(List<ToolBarItemsEnum> needControl, List<ToolBarItemsEnum> notneedControl) {
                // Null lists are accepted here. needControl entries come first, then
                // notneedControl entries, and nothing is sent when both are null or empty.
                List<Object> paraslist = new ArrayList<>();
                if (needControl != null && needControl.size() > 0) {
                        for (ToolBarItemsEnum toolBarItemsEnum : needControl) {
                                Map<String, String> parasmap = new HashMap<>();
                                parasmap.put("name", toolBarItemsEnum.getNumber());
                                parasmap.put("isCtl", "true'");
                                paraslist.add(parasmap);
                        }
                }
                if (notneedControl != null && notneedControl.size() > 0) {
                        for (ToolBarItemsEnum toolBarItemsEnum : notneedControl) {
                                Map<String, String> parasmap = new HashMap<>();
                                parasmap.put("name", toolBarItemsEnum.getNumber());
                                parasmap.put("isCtl", "false'");
                                paraslist.add(parasmap);
                        }
                }
                if (paraslist.size() > 0) {
                        clientViewProxy.invokeControlMethod(this.key, "controlToolbarItems", new Object[] { paraslist });
                }
        }

        @Override
        public void closeToolbar() {
                // An empty map is sent as the only argument.
                Map<String, Boolean> parasmap = new HashMap<>();
                clientViewProxy.invokeControlMethod(this.key, SpreadProperties.CloseToolBar.CLOSETOOLBAR.k(), new Object[] { parasmap });
        }

        @Override
        public void closeToolbar(Boolean showExpandBtnVisible) {
                Map<String, Boolean> parasmap = new HashMap<>();
                clientViewProxy.invokeControlMethod(this.key, SpreadProperties.CloseToolBar.CLOSETOOLBAR.k(), new Object[] { parasmap });
                // Makes two calls in order: the toolbar is closed first, then setExpandBtnVisible
                // is sent with the given flag.
                setToolbarExpandBtnVisible(showExpandBtnVisible);
        }

        @Override
        public void setToolbarExpandBtnVisible(Boolean visible) {
                Map<String, Boolean> parasmap = new HashMap<>();
                // visible may be null; it is put into the map as given.
                parasmap.put("visible", visible);
                clientViewProxy.invokeControlMethod(this.key, "setExpandBtnVisible", new Object[] { parasmap });
        }

        @Override
        public void frozenSheet(SheetFrozenInfo frozenInfo) {
                // The SheetFrozenInfo object is sent unchanged as the only argument.
                clientViewProxy.invokeControlMethod(this.key, "frozenSheet", new Object[] { frozenInfo });
        }

        @Override
        public void setRowsAutoFit(List<Integer> rows) {
                Map<String, List<Integer>> paras = new HashMap<>();
                // The row list goes under the key AutoFitRows.R, with no null or empty check;
                // setColsAutoFit does the same with AutoFitColumns.C.
                paras.put(SpreadProperties.AutoFitRows.R.k(), rows);
                clientViewProxy.invokeControlMethod(this.key, SpreadProperties.AutoFitRows.AUTOFITROWS.k(), new Object[] { paras });
        }

        @Override
        public void setColsAutoFit(List<Integer> cols) {
                Map<String, List<Integer>> paras = new HashMap<>();
                paras.put(SpreadProperties.AutoFitColumns.C.k(), cols);
                clientViewProxy.invokeControlMethod(this.key, SpreadProperties.AutoFitColumns.AUTOFITCOLUMNS.k(), new Object[] { paras });
        }

        @Override
        public void setShortcutKey(Shortcut shortcut) {
                // The Shortcut object is passed unchanged, and setWorkbookOptions below passes its
                // argument the same way.
                clientViewProxy.invokeControlMethod(this.key, SpreadProperties.SetShortcutKey.SETSHORTCUTKEY.k(), new Object[] { shortcut });
        }

        @Override
        public void setWorkbookOptions(WorkbookOptions workbookOptions) {
                clientViewProxy.invokeControlMethod(this.key, "setWorkbookOptions", new Object[] { workbookOptions });
        }

        /**
         * Static and shared by setCellStyle and setCellStyleAddSheet. It returns a list of
         * range/style maps, one for each AreasStyle that yields at least one style key, or null
         * when none does.
         */
        public static Object packageAreaStyles(List<AreasStyle> areasStyles) {
                //打包参数
                List<Object> rangestyles = new ArrayList<>();
                for (AreasStyle areasStyle : areasStyles) {
                        // Null entries, and entries without a range or a style, are skipped
                        // without any error.
                        if (areasStyle == null || areasStyle.getRange() == null || areasStyle.getStyle() == null) {
                                continue;
                        }
                        List<CellArea> areas = areasStyle.getRange();
                        if (areas == null || areas.isEmpty()) {
                                continue;
                        }
                        CellStyleInfo cellStyleInfo = areasStyle.getStyle();
                        // getDeclaredFields returns only the fields declared by the runtime class
                        // of the style object, not inherited ones, and it includes static fields.
                        // The Java API gives no order guarantee, so the key order inside style
                        // follows whatever order it returns.
                        Field[] fields = cellStyleInfo.getClass().getDeclaredFields();
                        Map<String, Object> style = new LinkedHashMap<>();
                        Map<String, Object> bls = new LinkedHashMap<>();

                        for (Field field : fields) {
                                String fieldname = field.getName();
                                Object value = null;
                                try {
                                        // A field that cannot be made readable, or cannot be read,
                                        // keeps value null and is skipped below, just like a field
                                        // that really holds null.
                                        ReflectionUtils.makeAccessible(field);
                                        value = field.get(cellStyleInfo);
                                } catch (Exception ignored) {
                                }
                                if (value == null) {
                                        continue;
                                }
                                // bls and blc are not placed at the top level. They are collected
                                // into a nested map that is later stored under bl, giving style.bl
                                // = {bls: ..., blc: ...}.
                                if ("bls".equals(fieldname) || "blc".equals(fieldname)) {
                                        bls.put(fieldname, value);
                                }
                                else if ("ha".equals(fieldname) || "va".equals(fieldname)) {
                                        // ha and va are kept only when they are Integers of zero
                                        // or more: ha = 2 is sent, ha = -1 is dropped, and a
                                        // non-Integer value is dropped as well.
                                        if (value instanceof Integer && ((int) value) >= 0) {
                                                style.put(fieldname, value);
                                        }
                                } else {
                                        // Any other non-null field is copied under its own field
                                        // name, unchanged.
                                        style.put(fieldname, value);
                                }

                        }
                        if (!bls.isEmpty()) {
                                style.put("bl", bls);
                        }
                        // A style whose fields are all null, or all filtered out, yields an empty
                        // map, and that AreasStyle contributes nothing.
                        if (style.isEmpty() || areas.isEmpty()) {
                                continue;
                        }
                        //打包单元格样式参数
                        Map<String, Object> rangestyle = new LinkedHashMap<>();
                        rangestyle.put("range", areas);
                        rangestyle.put("style", style);
                        rangestyles.add(rangestyle);

                }
                // Returning null instead of an empty list is what lets both callers skip the
                // client call.
                if (!rangestyles.isEmpty()) {
                        return rangestyles;
                }
                return null;
        }

        @Override
        public void setDisplayContent(String status, String cellMsg, String convertStatus) {
                // Delegates with an empty attachement text and an empty unit text.
                setDisplayContent("", status, cellMsg, convertStatus, "");
        }

        @Override
        public void setDisplayContent(String attachement, String status, String cellMsg, String convertStatus, String unit) {
                // The widths are attachement 12%, status 8%, cellMsg 55% and convertStatus 15%,
                // which add up to 90%; the unit area gets "100" with no percent sign. All five use
                // #000000 and flex-grow.
                Map<String, Object> attachementArea = getStatusBarArea("attachement", attachement, "12%", "#000000", "flex-grow");
                Map<String, Object> statusArea = getStatusBarArea("status", status, "8%", "#000000", "flex-grow");
                Map<String, Object> cellMsgArea = getStatusBarArea("cellMsg", cellMsg, "55%", "#000000", "flex-grow");
                Map<String, Object> convertStatusArea = getStatusBarArea("convertStatus", convertStatus, "15%", "#000000", "flex-grow");
                Map<String, Object> unitArea = getStatusBarArea("unitArea", unit, "100", "#000000", "flex-grow");
                List<Map<String, Object>> areaList = new ArrayList<>();
                // The client receives the list in the order it is filled: attachement, status,
                // convertStatus, cellMsg, unit. That differs from the order in which the maps are
                // created above.
                areaList.add(attachementArea);
                areaList.add(statusArea);
                areaList.add(convertStatusArea);
                areaList.add(cellMsgArea);
                areaList.add(unitArea);
                clientViewProxy.invokeControlMethod(this.key, SpreadProperties.SetDisplayContentMethod.SETDISPALYCONTENT.k(), new Object[] { areaList });
        }

        /**
         * 获取状态条中个区域的信息
         * @param key  区域标识
         * @param text 区域文本
         * @param w    区域宽度
         * @param fc   区域字体颜色
         * @param gr   区域伸缩比例
         * @return 区域信息Map结构
         */
        private static Map<String, Object> getStatusBarArea(String key, String text, String w, String fc, String gr) {
                // Builds a map of key and text plus a nested style map under s holding w, fc and
                // gr. Key names come from SpreadProperties.SetDisplayContentMethod, and
                // LinkedHashMap keeps that order.
                Map<String, Object> area = new LinkedHashMap<>();
                area.put(SpreadProperties.SetDisplayContentMethod.key.k(), key);
                area.put(SpreadProperties.SetDisplayContentMethod.TEXT.k(), text);
                Map<String, Object> areaStyle = new LinkedHashMap<>();
                areaStyle.put(SpreadProperties.SetDisplayContentMethod.w.k(), w);
                areaStyle.put(SpreadProperties.SetDisplayContentMethod.fc.k(), fc);
                areaStyle.put(SpreadProperties.SetDisplayContentMethod.gr.k(), gr);
                area.put(SpreadProperties.SetDisplayContentMethod.s.k(), areaStyle);
                return area;
        }

        @Override
        public void getColumnsWidth(Integer[] cols, String callBackMethodName) {
                // The Integer array goes under index together with the callback pair; the widths
                // are not returned by this void method.
                Map<String, Object> paras = new HashMap<>();
                paras.put("index", cols);
                paras.put("callback", "invokeAction");
                paras.put("invokemethod", callBackMethodName);
                clientViewProxy.invokeControlMethod(this.key, "getColumnsWidth", new Object[] { paras });
        }

        @Override
        public void getColumnsWidth(List<Integer> cols, String callBackMethodName) {
                // The list overload converts the list to an array, so a null list throws
                // NullPointerException and an empty list sends an empty array.
                getColumnsWidth(cols.toArray(new Integer[0]), callBackMethodName);
        }

        @Override
        public void getRowsHeight(Integer[] rows, String callBackMethodName) {
                // Same payload shape as getColumnsWidth, sent to the getRowsHeight client method.
                Map<String, Object> paras = new HashMap<>();
                paras.put("index", rows);
                paras.put("callback", "invokeAction");
                paras.put("invokemethod", callBackMethodName);
                clientViewProxy.invokeControlMethod(this.key, "getRowsHeight", new Object[] { paras });
        }

        @Override
        public void getRowsHeight(List<Integer> rows, String callBackMethodName) {
                // Converts the list and delegates, with the same null and empty behaviour as the
                // column overload.
                getRowsHeight(rows.toArray(new Integer[0]), callBackMethodName);
        }

        @Override
        public void setOutlineColumn(int col, Boolean showCheckBox, Integer maxLevel, boolean default_collapsed) {
                Map<Object, Object> datas = new HashMap<>();
                Map<String, Object> options = new HashMap<>();
                // options are filled only when showCheckBox is non-null, and then maxLevel is
                // included even if it is null. When showCheckBox is null, only c is sent, and
                // maxLevel and default_collapsed are ignored.
                if (showCheckBox != null) {
                        options.put("showCheckBox", showCheckBox );
                        options.put("maxLevel", maxLevel);
                        options.put("collapsed", default_collapsed);
                }
                if (options.size() > 0) {
                        datas.put("options", options);
                }
                datas.put("c", col);
                clientViewProxy.invokeControlMethod(this.key, "setOutlineColumn", new Object[] { datas });
        }

        @Override
        public void setOutlineColumn(int col, Boolean showCheckBox, Integer maxLevel, Map<Integer, Boolean> collapsedFlags) {
                Map<Object, Object> datas = new HashMap<>();
                Map<String, Object> options = new HashMap<>();
                // Same rules as the boolean overload, except collapsed carries the caller's map of
                // flags instead of a single boolean.
                if (showCheckBox != null) {
                        options.put("showCheckBox", showCheckBox );
                        options.put("maxLevel", maxLevel);
                        options.put("collapsed", collapsedFlags);
                }
                if (options.size() > 0) {
                        datas.put("options", options);
                }
                datas.put("c", col);
                clientViewProxy.invokeControlMethod(this.key, "setOutlineColumn", new Object[] { datas });
        }

        @Override
        public void getOutlineColumnNode(int si, String callbackMethod) {
                Map<String, Object> params = new HashMap<>();
                // si is sent alongside the usual callback pair; the node data is not returned
                // here.
                params.put("si", si);
                params.put("callback", "invokeAction");
                params.put("invokemethod", callbackMethod);
                clientViewProxy.invokeControlMethod(this.key, "getOutlineColumnNode", new Object[] { params });
        }

        @Override
        public void setVirtualMode(String callbackMethod,boolean isopen){
                // Delegates with a delay of 100.
                setVirtualMode(callbackMethod,isopen,100);
        }
        @Override
        public void setVirtualMode(String callbackMethod,boolean isopen,Integer delay){
                Map<String, Object> params = new HashMap<>();
                params.put("callback", "invokeAction");
                params.put("invokemethod", callbackMethod);
                params.put("isOpen", isopen);
                // unRepeatRequest is always true, and the delay key is left out entirely when
                // delay is null.
                params.put("unRepeatRequest",true);
                if (delay!=null) {
                        params.put("delay", delay);
                }
                clientViewProxy.invokeControlMethod(this.key, "setVirtualMode", new Object[] { params });
        }
        @Override
        public void addSheets(int index, String name, int rc, int cc) {
                Map<String, Object> params = new HashMap<>();
                // One sheet per call: its map goes into a one-element Object[] stored under
                // sheets.
                Map<String, Object> sheetsParam = new HashMap<String,Object>();
                params.put("index", index);
                params.put("name", name);
                params.put("rc", rc);
                params.put("cc", cc);
                Object[] objects={params};
                sheetsParam.put("sheets", objects);
                clientViewProxy.invokeControlMethod(this.key, "addSheets", new Object[] { sheetsParam });
        }

        @Override
        public void updateCellValueAddSheet(List<Map<String, Object>> parameters, int si) {
                // Uses the same client method as updateCellValue, but wraps the cell maps in a map
                // together with si instead of sending the bare list.
                Map<String,Object> para=new HashMap<String, Object>();
                para.put("si",si);
                para.put("cells", parameters);
                clientViewProxy.invokeControlMethod(this.key, SpreadProperties.UpdataValueMethod.UPDATAVALUE.k(), new Object[]{para});
        }
        @Override
        public void setColumnsWidthAddSheet(Map<String, Object> parasmap) {
                // The caller's map is sent unchanged, so it must already hold whatever keys the
                // column-width method needs.
                clientViewProxy.invokeControlMethod(this.key, SpreadProperties.SetColumnsWidthMethod.SETCOLUMNSWIDTH.k(), new Object[] { parasmap });
        }
        @Override
        public void appendRowColsAddSheet(int rows, int cols,int si) {
                // Same as appendRowCols with si added; counts of zero or less still send nothing.
                if (rows > 0) {
                        Map<String, Integer> rowcounts = new HashMap<>();
                        rowcounts.put("count", rows);
                        rowcounts.put("si", si);
                        clientViewProxy.invokeControlMethod(this.key, "appendRows", new Object[] { rowcounts });
                }
                if (cols > 0) {
                        Map<String, Integer> colcounts = new HashMap<>();
                        colcounts.put("count", cols);
                        colcounts.put("si", si);
                        clientViewProxy.invokeControlMethod(this.key, "appendCols", new Object[] { colcounts });
                }
        }
        @Override
        public void setRowColumnOutlines(int count,int index, int si,boolean isRow,boolean isHide){
                Map<String,Object> feature=new HashMap<String,Object>();
                // groups holds a single index/count/isHide map, and isRow selects setRowOutlines
                // or setColumnOutlines.
                LinkedHashMap<String,Object> rowcounts=new LinkedHashMap<String,Object>();
                Object[] objects=new Object[1];
                rowcounts.put("index",index);
                rowcounts.put("count",count);
                rowcounts.put("isHide",isHide);
                objects[0]=rowcounts;
                feature.put("groups", objects);
                feature.put("si", si);
                if(isRow) {
                        clientViewProxy.invokeControlMethod(this.key, "setRowOutlines", new Object[] { feature });
                }else {
                        clientViewProxy.invokeControlMethod(this.key, "setColumnOutlines", new Object[] { feature });
                }
        }
        @Override
        public void setCol0rRowGroupbyOnesheet(int count,int index, int si,boolean isRow) {
                // Delegates with isHide false.
                setRowColumnOutlines(count,index,si,isRow,false);
        }
        @Override
        public void expandRowOrColOutlines(int maxlevels,boolean expand,int si,boolean isRow) {
                Map<String,Object>feature=new HashMap<>();
                // levels holds 0 to maxlevels inclusive: maxlevels 2 gives [0, 1, 2], maxlevels -1
                // gives an empty array, and anything below -1 throws NegativeArraySizeException.
                Integer[] levels=new Integer[maxlevels+1];
                for (int i=0;i<levels.length;i++) {
                        levels[i]=i;
                }
                feature.put("levels", levels);
                feature.put("expand", expand);
                feature.put("si", si);
                if(isRow) {
                        clientViewProxy.invokeControlMethod(this.key, "expandRowOutlines", new Object[] { feature });
                }else {
                        clientViewProxy.invokeControlMethod(this.key, "expandColumnOutlines", new Object[] { feature });
                }
        }
        @Override
        public void insertRowColAddSheet(List<Integer> rowindexs, List<Integer> colindexs, int si) {
                if (rowindexs != null && rowindexs.size() > 0) {
                        Map<String, Object> parasmap = new HashMap<>();
                        parasmap.put("status", "true");
                        parasmap.put("data", rowindexs);
                        parasmap.put("si", si);
                        // copyStyle is always false in this overload. The indexes are sent
                        // unsorted, in the caller's order.
                        parasmap.put("copyStyle", false);
                        clientViewProxy.invokeControlMethod(this.key, "insertRow", new Object[] { parasmap });
                }
                if (colindexs != null && colindexs.size() > 0) {
                        Map<String, Object> parasmap = new HashMap<>();
                        parasmap.put("status", "true");
                        parasmap.put("data", colindexs);
                        parasmap.put("copyStyle", false);
                        parasmap.put("si", si);
                        clientViewProxy.invokeControlMethod(this.key, "insertCol", new Object[] { parasmap });
                }
        }

        @Override
        public void setCellStyleAddSheet(List<AreasStyle> areasStyles, int si) {
                Map<String, Object> featuer = new HashMap<>();
                if (areasStyles == null || areasStyles.size() == 0) {
                        return;
                }
                // Unlike setCellStyle, this never goes through cellStyleProxy. The packed list
                // goes under data with si, and no call is made when packing gives null.
                Object paras = packageAreaStyles(areasStyles);
                featuer.put("si", si);
                featuer.put("data", paras);
                if (paras != null) {
                        clientViewProxy.invokeControlMethod(this.key, SpreadProperties.SetCellStyleMethod.SETCELLSTYLE.k(), new Object[] { featuer });
                }
        }

        @Override
        public void setCellTags(List<Map<String, Object>> cellTags) {
                // A null or empty list sends nothing; otherwise the maps go to setCellTag
                // unchanged.
                if(cellTags==null||cellTags.size()==0) { return;}
                clientViewProxy.invokeControlMethod(this.key, "setCellTag", new Object[] { cellTags });
        }

        @Override
        public void setComment(List<Map<String, Object>> data, int si) {
                // The data is sent as a one-element list whose map holds si and the caller's maps
                // under options. A null or empty list sends nothing.
                if (data != null && data.size() != 0) {
                        List<Map<String, Object>> commentParams = new ArrayList<>();
                        Map<String, Object> optionMap = new HashMap<>();
                        optionMap.put("si", si);
                        optionMap.put("options", data);
                        commentParams.add(optionMap);
                        clientViewProxy.invokeControlMethod(this.key, "setComment", new Object[]{ commentParams });
                }
        }

        @Override
        public void addContextMenuItems(String callBackMethod, String title,  List<Map<String, Object>> subMenus,ContextMenuWorkArea contextMenuWorkArea) {
                // Same as the three-argument overload except that subMenu is added when the list
                // is non-empty. HashMap gives no key order, and contextMenuWorkArea must still be
                // non-null.
                Map<String, Object> paras = new HashMap<>();
                paras.put("callback", "invokeAction");
                List<Object> items = new ArrayList<>();
                Map<String, Object> items_map = new HashMap<>();
                paras.put("items", items);
                items.add(items_map);
                items_map.put("name", callBackMethod);
                items_map.put("text", title);
                items_map.put("workArea", contextMenuWorkArea.getList());
                if (subMenus!=null&&!subMenus.isEmpty()) {
                  items_map.put("subMenu", subMenus);

                }
                clientViewProxy.invokeControlMethod(this.key, "addContextMenuItems", new Object[]{paras});
        }

        @Override
        public void addContextMenuItems(List<MenuItem> menuItems,ContextMenuWorkArea contextMenuWorkArea){
            // A null or empty menuItems list sends nothing. Here the work area is optional and is
            // added to each item only when it is non-null.
            if (menuItems!=null&&menuItems.size()>0) {
                Map<String, Object> paras = new HashMap<>();
                paras.put("callback", "invokeAction");
                List<Object> items = new ArrayList<>(menuItems.size());
                paras.put("items", items);
                for (MenuItem menuItem:menuItems) {
                    Map<String, Object> items_map = new HashMap<>(menuItems.size());
                    items_map.put("name", menuItem.getName());
                    items_map.put("text", menuItem.getText());
                    if (contextMenuWorkArea!=null) {
                        items_map.put("workArea", contextMenuWorkArea.getList());
                    }
                    // Only one level of submenus is copied, each as name and text; sub-items of a
                    // sub-item are not sent.
                    if (menuItem.getSubMenuItems()!=null &&!menuItem.getSubMenuItems().isEmpty()){
                        List<Map<String, Object>> subMenus = new ArrayList<>(menuItem.getSubMenuItems().size());
                        for (MenuItem subMenuItem:menuItem.getSubMenuItems()){
                            Map<String,Object> subMenuProp=new HashMap<>(2);
                            subMenuProp.put("name", subMenuItem.getName());
                            subMenuProp.put("text", subMenuItem.getText());
                            subMenus.add(subMenuProp);
                        }
                        items_map.put("subMenu", subMenus);
                    }
                    items.add(items_map);
                }
                clientViewProxy.invokeControlMethod(this.key, "addContextMenuItems", new Object[]{paras});
            }
        }

        @Override
        public void hideShowContextMenuItems(List<MenuItem> hideItems, List<MenuItem> showItems) {
            List<Object> paraslist = new ArrayList<>();
            // When showing, each item gets its own entry plus one entry per submenu, naming both
            // the parent and the submenu. Null items are skipped.
            if (showItems != null && showItems.size() > 0) {
                for (MenuItem menuItem:showItems) {
                    if (menuItem==null){
                        continue;
                    }
                    Map<String,Object> paramMap=new HashMap<>(2);
                    paramMap.put("isHide", 0);
                    paramMap.put("name",menuItem.getName());
                    paraslist.add(paramMap);
                    if (menuItem.getSubMenuItems()!=null ){
                        for (MenuItem subItem:menuItem.getSubMenuItems()) {
                            Map<String,Object> paramMap2=new HashMap<>(2);
                            paramMap2.put("isHide", 0);
                            paramMap2.put("name",menuItem.getName());
                            paramMap2.put("subMenu",subItem.getName());
                            paraslist.add(paramMap2);
                        }
                    }
                }
            }
            if (hideItems != null && hideItems.size() > 0) {
                for (MenuItem menuItem:hideItems) {
                    if (menuItem==null){
                        continue;
                    }
                    // When hiding, an item with a non-null submenu list gets only submenu entries,
                    // so the parent entry itself is not sent. A non-null but empty list adds
                    // nothing, and only an item with a null submenu list gets a parent entry.
                    if ( menuItem.getSubMenuItems()!=null) {

                        for (MenuItem subItem : menuItem.getSubMenuItems()) {
                            Map<String, Object> paramMap2 = new HashMap<>(2);
                            paramMap2.put("isHide", 1);
                            paramMap2.put("name",menuItem.getName());
                            paramMap2.put("subMenu",subItem.getName());
                            paraslist.add(paramMap2);
                        }
                    }else {
                        Map<String,Object> paramMap=new HashMap<>(2);
                        paramMap.put("isHide", 1);
                        paramMap.put("name", menuItem.getName());
                        paraslist.add(paramMap);
                    }
                }
            }
            if (paraslist.size() > 0) {
                clientViewProxy.invokeControlMethod(this.key, SpreadProperties.HideContextMenuItemsMethod.HIDECONTEXTMENUITEMS.k(), new Object[]{paraslist});
            }
        }

    @Override
    public void insertRowsBelow(List<Integer> rowindexs,  boolean copyStyle) {
        // Same as insertRowCol with copyStyle, plus dir set to bottom; a null or empty list sends
        // nothing.
        if (rowindexs != null && rowindexs.size() > 0) {
            Map<String, Object> parasmap = new HashMap<>();
            parasmap.put("copyStyle", copyStyle);
            parasmap.put("status", "true");
            parasmap.put("data", rowindexs);
            parasmap.put("dir", "bottom");
            clientViewProxy.invokeControlMethod(this.key, "insertRow", new Object[]{parasmap});
        }
     }

    /**
     * Not an interface override. It is the column counterpart of insertRowsBelow, with dir set to
     * after; the int overload below uses it.
     */
    public void insertColsAfter(List<Integer> colindexs, boolean copyStyle){
        if (colindexs != null && colindexs.size() > 0) {
            Map<String, Object> parasmap = new HashMap<>();
            parasmap.put("copyStyle", copyStyle);
            parasmap.put("status", "true");
            parasmap.put("data", colindexs);
            parasmap.put("dir", "after");
            clientViewProxy.invokeControlMethod(this.key, "insertCol", new Object[]{parasmap});
        }
    }
    @Override
    public void insertRowsBelow(int rowIndex,  int count, boolean copyStyle){
        // A count of zero or less sends nothing. Otherwise one index/count range is sent, wrapped
        // in a one-element list.
        if (count>0) {
            Map<String, Object> dataMap = new HashMap<>();
            dataMap.put("index", rowIndex);
            dataMap.put("count", count);
            Map<String, Object> parasmap = new HashMap<>();
            parasmap.put("copyStyle", copyStyle);
            parasmap.put("status", "true");
            parasmap.put("data", Lists.newArrayList(dataMap));
            parasmap.put("dir", "bottom");
            clientViewProxy.invokeControlMethod(this.key, "insertRow", new Object[]{parasmap});
        }
    }

    @Override
    public void insertColsAfter(int colIndex,  int count, boolean copyStyle){
        if (count>0) {
            // Expands the start and count into consecutive indexes, so colIndex 3 with count 2
            // becomes [3, 4], and then uses the list overload. insertRowsBelow(int, int) sends a
            // range map instead.
            List<Integer> colindexs = new ArrayList<Integer>(count);
            for (int i = 0; i < count; i++) {
                colindexs.add(i + colIndex);
            }
            insertColsAfter(colindexs,copyStyle);
        }
    }

    @Override
    public void setRowsVisible(List<Integer> rowindexs, boolean isVisible){
        // A null or empty list sends nothing; the rows and the shared visibility flag go in one
        // call.
        if (rowindexs == null || rowindexs.size() == 0) {
            return;
        }
        Map<String, Object> parasmap = new HashMap<>();
        parasmap.put("rows", rowindexs);
        parasmap.put("value", isVisible);

        clientViewProxy.invokeControlMethod(this.key, "setRowsVisible", new Object[]{parasmap});
    }
    @Override
    public void setColumnsVisible(List<Integer> colindexs, boolean isVisible){
        // Same rule as setRowsVisible, but under the key cols and sent to setColumnsVisible.
        if (colindexs == null || colindexs.size() == 0) {
            return;
        }
        Map<String, Object> parasmap = new HashMap<>();
        parasmap.put("cols", colindexs);
        parasmap.put("value", isVisible);
        clientViewProxy.invokeControlMethod(this.key, "setColumnsVisible", new Object[]{parasmap});
    }

    @Override
    public void setFListCells(List<ECell> cells, boolean fuzzyQuery, boolean combobox, boolean showAddBtnWhenNoData, boolean lockClickable) {
        // Same as the four-argument setFListCells, plus lockClickable; showAddBtnWhenNoData comes
        // from the caller instead of a default.
        List<Map<String, Integer>> celllist = new ArrayList<>(cells.size());
        for (ECell cell : cells) {
            Map<String, Integer> cellmap = new HashMap<>();
            cellmap.put("r", cell.getRow());
            cellmap.put("c", cell.getCol());
            celllist.add(cellmap);
        }
        Map<String, Object> parasmap = new LinkedHashMap<>();
        parasmap.put("cell", celllist); //批量设置
        parasmap.put("selectType", fuzzyQuery ? 0 : 1); //搜索框类型，普通+模糊 0, 普通 1
        parasmap.put("dst", combobox ? 1 : 0); //下拉列表 1， 弹出F7 0
        parasmap.put("showAddBtnWhenNoData",showAddBtnWhenNoData); //是否自定义新增
        parasmap.put("lockClickable", lockClickable); //是否禁用#点击
        clientViewProxy.invokeControlMethod(this.key, SpreadProperties.SetF7TypeCellMethod.SETF7TYPECELL.k(), new Object[] { parasmap });
    }

    @Override
    public void setFListCellArea(List<CellArea> cellAreas, boolean fuzzyQuery, boolean combobox, boolean showAddBtnWhenNoData, boolean lockClickable) {
        // Area-based counterpart of the five-argument setFListCells, sending the areas under cell
        // as given.
        Map<String, Object> parasmap = new LinkedHashMap<>();
        parasmap.put("cell", cellAreas); //批量设置
        parasmap.put("selectType", fuzzyQuery ? 0 : 1); //搜索框类型，普通+模糊 0, 普通 1
        parasmap.put("dst", combobox ? 1 : 0); //下拉列表 1， 弹出F7 0
        parasmap.put("showAddBtnWhenNoData",showAddBtnWhenNoData); //是否自定义新增
        parasmap.put("lockClickable", lockClickable); //是否禁用#点击
        clientViewProxy.invokeControlMethod(this.key, SpreadProperties.SetF7TypeCellMethod.SETF7TYPECELL.k(), new Object[] { parasmap });
    }

    @Override
    public void setGroupColNode(Collection<CellGroupNodeInfo> cellGroupNodeInfos){
        // Null entries are skipped and each remaining entry is converted by its own toValueMap. If
        // every entry is null, an empty list is still sent.
        if (cellGroupNodeInfos!=null&&!cellGroupNodeInfos.isEmpty()) {
            List<Map<String, Object>> parameters = new LinkedList<>();
            for (CellGroupNodeInfo info:cellGroupNodeInfos){
                if (info!=null) {
                    parameters.add(info.toValueMap());
                }
            }
            clientViewProxy.invokeControlMethod(this.key,"setGroupColNode",new Object[]{parameters });
        }
    }
    /**
     * Literal client method name used only by setConditionalFormatting.
     */
    private static final String SET_COND_FORMAT="setConditionalFormatting";
    /**
     * Not an interface override. The parameter object must be non-null; a null or empty range list
     * sends nothing, while si, methodName and parameters are passed through.
     */
    public void setConditionalFormatting(ConditionFormatParameter conditionFormatParameter) {
        if (conditionFormatParameter.getRanges() != null && conditionFormatParameter.getRanges().size() != 0) {
            Map<String,Object> param=new HashMap<>(4);
            param.put("ranges",conditionFormatParameter.getRanges());
            param.put("si",conditionFormatParameter.getSi());
            param.put("methodName",conditionFormatParameter.getMethodName());
            param.put("parameters",conditionFormatParameter.getParameters());
            clientViewProxy.invokeControlMethod(this.key,SET_COND_FORMAT,new Object[]{param});
        }
    }

    @Override
    public void setStatusBarVisible(Boolean visible) {
        // The flag is sent as the only argument, null included.
        clientViewProxy.invokeControlMethod(this.key, "setStatusBarVisible", new Object[] { visible });
    }

    @Override
    public void hideShowRowColumn(SpreadProperties.hideShowRowColumnMethod method, int index, int count) {
        // For example, unhideRow with index 5 and count 1 is sent as index 4, count 2. Index 0,
        // any count other than 1, and the hide methods are left unchanged.
        if ((SpreadProperties.hideShowRowColumnMethod.unhideRow == method || SpreadProperties.hideShowRowColumnMethod.unhideColumn == method)
            && count == 1 && index > 0) {
            //取消隐藏单个行列时，连同其前一个行列一起处理
            index = index - 1;
            count = count + 1;
        }
        Map<String, Object> paramMap = new HashMap<>(1);
        Map<String, Object> data = new HashMap<>(2);
        data.put("index", index);
        data.put("count", count);
        paramMap.put("data",Collections.singletonList(data));
        // The enum constant's name() is used directly as the client method name, so renaming a
        // constant changes which client method is called.
        clientViewProxy.invokeControlMethod(this.key, method.name(), new Object[] { paramMap });
    }

}
