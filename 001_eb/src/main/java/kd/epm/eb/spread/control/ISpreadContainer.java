package kd.epm.eb.spread.control;

import java.util.Collection;
import java.util.List;
import java.util.Map;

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
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.command.style.CellGroupNodeInfo;
import kd.epm.eb.spread.command.style.ContextMenuWorkArea;
import kd.epm.eb.spread.domain.view.js.SpreadProperties;
import kd.epm.eb.spread.model.MenuItem;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;

/**
 * Server-side interface for a spreadsheet control: structure, styles, locks, F7 and combo cells,
 * menus, toolbar and asynchronous callbacks.
 */
public interface ISpreadContainer {
	/**
	 * 处理前端事件(包括弹出框关闭,滚动翻页等等事件)
	 * @param args
	 */
	void callbackAction(String args);

	/**
	 * 清空容器并根据json重新构建
	 *
	 * @param spreadJson
	 */
	void rebuildSpread(String spreadJson);

	/**
	 * 清空容器并根据json重新构建,且不重新计算
	 *
	 * @param json
	 */
	default void rebuildSpreadDoNotRecalculateAfterLoad(String json){};


	/**
	 * Adds rows and columns at the end of the sheet.
	 */
	void appendRowCols(int rowCount,int colCount);

	/**
	 * 行列集合删除起效，取各行列可取最小值，终集合不为空
	 *
	 * @param rows
	 * @param cols
	 */
	void deleteRowCol(List<Integer> rows, List<Integer> cols);

	/**
	 * 删除行或者列(指定数量)
	 *
	 * @param index
	 * @param count
	 * @param isRow
	 */
	void deleteRowCol(int index, int count, boolean isRow);

	/**
	 * 行列集合插入起效
	 *
	 * @param rows
	 * @param cols
	 */
	void insertRowCol(List<Integer> rows, List<Integer> cols);
	
	/**
	 * 插入行或者列
	 *
	 * @param rows
	 * @param cols
	 * @param copyStyle
	 */
	void insertRowCol(List<Integer> rows, List<Integer> cols,boolean copyStyle);

	/**
	 * 行列集合前端设置宽高起效
	 *
	 * @param cols   	列序列，左闭右闭区间
	 * @param width  	宽度
	 */
	void setColumnsWidth(List<Integer> cols, int width);

	/**
	 * 行列集合前端设置宽高起效
	 *
	 * @param rows       		行序列,左闭右闭区间
	 * @param height     		高度
	 */
	void setRowsHeight(List<Integer> rows, int height);

	/**
	 * 纪录批量锁定的区域;
	 * 1.调用API；
	 *
	 * @param cellAreaList
	 */
	void lockCells(List<CellArea> cellAreaList);

	/**
	 * 锁定单个单元格;
	 * 1.调用API；
	 *
	 * @param ecells
	 */
	void lockECells(List<ECell> ecells);

	/**
	 * 解锁批量区域;
	 * 1.调用API;
	 *
	 * @param ranges
	 */
	void unlockCells(List<CellArea> ranges);

	/**
	 * 锁定页签;
	 * 1.调用API;
	 *
	 * @param sheets
	 */
	void lockSheets(List<String> sheets);

	/**
	 * 解锁页签;
	 * 1.调用API;
	 *
	 * @param sheets
	 */
	void unlockSheets(List<String> sheets);

	/**
	 * 更新单元格值,去除custompayload
	 *
	 * @param cells
	 */
	void updateCellValue2(List<ECell> cells);

	/**
	 * 更新单元格值;
	 * 1.调用API;
	 *
	 * @param paramlist
	 */
	void updateCellValue(List<Map<String, Object>> paramlist);

	/**
	 * 合并单元格;
	 * 1.调用API;
	 *
	 * @param cellAreaList
	 */
	void setSpan(List<CellArea> cellAreaList);

	/**
	 * 设置单元格样式;
	 * 1.按区域设置:(调用API)
	 * 2.锁定区域和锁定行列交叉区域,仅记录,不渲染样式;
	 * 3.有样式冲突区域会按序渲染多次样式;
	 *
	 * @param allAreasStyle
	 */
	void setCellStyle(List<AreasStyle> allAreasStyle);

	/**
	 * 字段插入;
	 * 奇分区除交叉区域,仅颜色;
	 * 偶分区除交叉区域,颜色和锁定;
	 * 维度成员区域,单元格字段;
	 * 交叉区域除维度成员区域外,颜色和锁定;
	 * 异步设置;
	 *
	 * @param cellAreas
	 * @param startRow
	 * @param addrows
	 * @param dimSize
	 */
	void fieldInsertRowCol(CellArea cellAreas, int startRow, int addrows, int dimSize, boolean isRow,
			boolean createaxis);

	/**
	 * 字段插入;
	 * 奇分区除交叉区域,仅颜色;
	 * 偶分区除交叉区域,颜色和锁定;
	 * 维度成员区域,单元格字段;
	 * 交叉区域除维度成员区域外,颜色和锁定;
	 * 异步设置;
	 *
	 * @param cellAreas
	 * @param startRow
	 * @param addrows
	 * @param dimSize
	 */
	void fieldInsertRowCol(CellArea cellAreas, int startRow, int addrows, int dimSize, boolean isRow);


	/**
	 * 字段删除;
	 * 奇分区除交叉区域,仅颜色;
	 * 偶分区除交叉区域,颜色和锁定;
	 * 维度成员区域,单元格字段;
	 * 交叉区域除维度成员区域外,颜色和锁定;
	 * 异步设置;
	 *
	 * @param valueCellsArea
	 * @param deleteStartRow
	 * @param oddcount
	 * @param isRow
	 */
	void fieldDeleteRowCol(CellArea valueCellsArea, int deleteStartRow, int oddcount, boolean isRow);


	/**
	 * 批量清除行列坐标缓存,动态删除F7列表异步获取后再根据两个坐标集合重新缓存生成对象;
	 *
	 * @param fListCellsToDelete
	 */
	void setFListCells(List<ECell> fListCellsToDelete, boolean isDelete, boolean isComboox);

	/**
	 * 将控制行的指定坐标指定为f7单元格
	 *
	 * @param cells
	 * @param fuzzyQuery
	 * @param combobox 是否是ComboBox类型单元格
	 */
	default void setFListCellsByRow(List<ECell> cells,boolean fuzzyQuery,boolean combobox){};
	
	/**
	 * 将控制列的指定坐标指定为f7单元格
	 *
	 * @param cells
	 * @param fuzzyQuery
	 * @param combobox 是否是ComboBox类型单元格
	 */
	default void setFListCellsByCol(List<ECell> cells,boolean fuzzyQuery,boolean combobox){};

	/**
	 * @param cells
	 * @param isadd
	 * @param isComboox
	 * @param isRowControl
	 */
	void setFListCells(List<ECell> cells, boolean isadd, boolean isComboox, boolean isRowControl);

	/**
	 * 设置F7单元格区域
	 *
	 * @param cellAreaList
	 * @param isadd
	 * @param isComboox
	 */
	void setFListCellArea(List<CellArea> cellAreaList, boolean isadd, boolean isComboox);


	/**
	 * 设置下拉列表
	 * 动态设置下拉列表数据源坐标和数据;
	 * 1.可多次设置;,按单个单元格逐个添加坐标;
	 * 2.以数据源封装类列表作为下拉列表单元数据源;
	 * 3.可定制下拉列表区域和数据源;
	 * 4.下拉列表属性可设置;
	 *
	 * @param comboboxCellList
	 **/
	void setComboCell(List<ComboboxCell> comboboxCellList);


	/**
	 * 设置按钮坐标和执行参数;
	 * 动态设置按钮坐标;
	 * 1.可多次设置,以封装类ButtonCell记录按钮坐标和按钮对应动作;
	 * 2.可定制按钮坐标;
	 * 3.可定制按钮文本、颜色、执行参数;
	 *
	 * @param buttonCellList
	 */
	void setBtnCell(List<ButtonCell> buttonCellList);

	/**
	 * 设置按钮坐标和自定义执行参数;
	 * 动态设置按钮坐标;
	 * 1.可多次设置,以封装类ButtonCell记录按钮坐标和按钮对应动作;
	 * 2.可定制按钮坐标;
	 * 3.可定制按钮文本、颜色、执行参数;
	 *
	 * @param buttonCellList
	 */
	void setCustomBtnCell(List<ButtonCell> buttonCellList);


	/**
	 * 红点
	 *
	 * @param tagCellList
	 */
	void setCellTag(List<RedPointCell> tagCellList);


	/**
	 * 批量清除行单元格红点
	 *
	 * @param rowIndex
	 * @param count
	 * @param startCol
	 * @param endCol
	 */
	void clearRowCellTags3(int rowIndex, int count, int startCol, int endCol);

	/**
	 * 批量清除列单元格红点
	 *
	 * @param colIndex
	 * @param count
	 * @param startRow
	 * @param endRow
	 */
	void clearColCellTags3(int colIndex, int count, int startRow, int endRow);


	/**
	 * 单元格重置,不包括处理设置回填类原有数据;
	 * 1.处理冻结批量设置的重置处理;
	 * 2.处理新增单个单元格的重置处理;
	 *
	 * @param cells
	 */
	void resetCell(List<CellArea> cells);


	/**
	 * 读缓存获取前台返回请求的json,用于查询和数据保存;
	 * 1.双击单元格触发获取原始数据和左侧区域数据;
	 * 2.保存功能触发构建参数;
	 */
	void getSpreadJson(String jsonTip);


	/**
	 * 获取指定范围单元格的样式信息,包括位置,行列高宽,背景色,字体格式等
	 *
	 * @param ranges
	 * @param excCallBackId
	 */
	void getRangeStyles(List<Object> ranges, String excCallBackId, String type);

	/**
	 * @param abortEmptyCell   是否忽略空单元格
	 * @param excCallBackId
	 */
	void getLockedCells(boolean abortEmptyCell, String excCallBackId, String type);

	/**
	 * 控件设置lookup数据,在F7的时候查询之前使用
	 * 
	 * @param ecell
	 * @param data
	 */
	void setLookupData(ECell ecell, Object data);


	/**
	 * 自定义公式设置
	 *
	 * @param eCells 单元格集合
	 */
	void setCustomFormulaCell(List<ECell> eCells);

	/**
	 * 设置自定义公式
	 */
	void setAllCustomFormulaCell();

	/**
	 * 注册自定义公式
	 *
	 * @param customFormulaList 注册自定义公式
	 */
	void registerCustomFormula(List<CustomFormula> customFormulaList);

	/**
	 * 设置公式单元格
	 *
	 * @param formulaCellList
	 */
	void setFormula(List<FormulaCell> formulaCellList);

	/**
	 * 设置选中区域
	 * 
	 * @param range
	 * @param isAppend
	 */
	void setSelections(CellArea range, boolean isAppend);

	/**
	 * 设置选中区域
	 *
	 * @param range
	 */
	void setSelections(CellArea range);

	/**
	 * 导出为excel文件并下载到本地
	 * @param exportName 导出的文件名称
	 */
	void exportExcelFile(String exportName);

	/**
	 * 锁定工具栏选项
	 * @param toolBarItemsEnums
	 * @param navigationItemsEnums
	 */
	void lockToolbarItems(List<ToolBarItemsEnum> toolBarItemsEnums, List<ToolBarItemsEnum> navigationItemsEnums);

	/**
	 * 	隐藏右键菜单选项
	 * @param contextMenuItemsEnums
	 * @param functionMenuItemsEnums
	 */
	void hideContextMenuItems(List<ContextMenuItemsEnum> contextMenuItemsEnums, List<ContextMenuItemsEnum> functionMenuItemsEnums);

	/**
	 * 隐藏右键菜单选项（入参数枚举的code值）
	 * @param contextMenuItemCodes
	 * @param functionMenuItemCodes
	 */
	void hideContextMenuItemsByKey(List<String> contextMenuItemCodes, List<String> functionMenuItemCodes);

	/**
	 * 添加右键菜单选项
	 * @param itemKey
	 * @param itemName
	 */
	void addContextMenuItems(String itemKey, String itemName,ContextMenuWorkArea contextMenuWorkArea);

	/**
	 * 删除右键菜单选项
	 * @param itemsKey
	 */
	void deleteContextMenuItems(String[] itemsKey);

	/**
	 * 设置自定义左下方显示文本，默认为【计数】、【求和】、【平均数】
	 * @param displayText
	 */
	void setDisplayLeftText(String displayText);

	/**
	 * 设置自定义计算公式，默认为求和、平均数
	 * @param displayText
	 */
	void setDisplayCenterText(String displayText);

	/**
	 * 清空单元格样式设置
	 * @param cellAreas
	 */
	void clearCellsStyle(List<CellArea> cellAreas);

	/**
	 * 控制工具栏选项
	 * @param showTextList
	 *
	 * @param showSeries
	 */
	void controlToolbarItems(List<ToolBarItemsEnum> showTextList,List<ToolBarItemsEnum> showSeries);

	/**
	 * 关闭工具栏
	 */
	void closeToolbar();

	/**
	 *
	 * @param ispin
	 */
	void closeToolbar(Boolean ispin);

	/**
	 * 控制工具栏展开按钮是否显示
	 * @param show
	 */
	void setToolbarExpandBtnVisible(Boolean show);

	/**
	 * 冻结页签
	 * @param sheetFrozenInfo
	 */
	void frozenSheet(SheetFrozenInfo sheetFrozenInfo);

	/**
	 * 设置行自动适应单元格大小
	 * @param rowsIndexList
	 */
	void setRowsAutoFit(List<Integer> rowsIndexList);

	/**
	 * 设置列自动适应单元格大小
	 * @param colsIndexList
	 */
	void setColsAutoFit(List<Integer> colsIndexList);

	/**
	 * 设置快捷键
	 *
	 * @param shortcut
	 */
	void setShortcutKey(Shortcut shortcut);

	/**
	 * 工作簿事件
	 * @param workbookOptions
	 */
	void setWorkbookOptions(WorkbookOptions workbookOptions);

	/**
	 * 设置单元格批注内容/数据
	 * @param sheet
	 * @param index
	 * @param content
	 */
	void setDisplayContent(String sheet, String index, String content);

	/**
	 * 设置单元格批注内容和拓展信息
	 * @param sheet
	 * @param index
	 * @param content
	 * @param styleName
	 * @param styleVersion
	 */
	void setDisplayContent(String sheet, String index, String content, String styleName, String styleVersion);

	/**
	 * 异步获取列宽
	 * @param param
	 * @param callBackId
	 */
	void getColumnsWidth(Integer[] param, String callBackId);

	/**
	 * 异步获取列宽
	 * @param param
	 * @param callBackId
	 */
	void getColumnsWidth(List<Integer> param, String callBackId);

	/**
	 * 异步获取行高
	 * @param param
	 * @param callBackId
	 */
	void getRowsHeight(Integer[] param, String callBackId);

	/**
	 * 异步获取行高
	 * @param param
	 * @param callBackId
	 */
	void getRowsHeight(List<Integer> param, String callBackId);

	/**
	 * 是否折叠/显示列
	 * @param index
	 * @param collapsed
	 * @param level
	 * @param endIndex
	 */
	void setOutlineColumn(int index, Boolean collapsed, Integer level, boolean endIndex);

	/**
	 * 根据行列折叠层级配置以及群组折叠信息整组收缩/展开行列
	 * @param index
	 * @param collapsed
	 * @param level
	 * @param columnConfig
	 */
	void setOutlineColumn(int index, Boolean collapsed, Integer level, Map<Integer, Boolean> columnConfig);

	/**
	 * 获取指定层级无序行列分组结构
	 * @param level
	 * @param callbackId
	 */
	void getOutlineColumnNode(int level ,String callbackId);

	/**
	 * 大数据量虚拟模式
	 * @param sheetName sheet页名称
	 * @param virtualScrolling 是否开启虚拟模型
	 * @param maxRows          虚拟模式最大行数
	 */
	void setVirtualMode(String sheetName, boolean virtualScrolling, Integer maxRows);

	/**
	 * Same as the overload with maxRows but without a row limit argument.
	 */
	void setVirtualMode(String sheetName, boolean virtualScrolling);


	/**********************************异步设置分割线**************************/
	/**
	 * 添加页签
	 * @param index
	 * @param sheetName
	 * @param rowCount
	 * @param colCount
	 */
	void addSheets(int index, String sheetName,int rowCount, int colCount);
	
	/**
	 * 批量设置多个单元格的值
	 * @param batch
	 */
	void updateCellValueAddSheet(List<Map<String, Object>> batch,int addsheetCount);
	
	/**
	 * 设置列宽
	 * @param colAndWidths
	 */
	void setColumnsWidthAddSheet(Map<String, Object> colAndWidths);
	
	/**
	 * @param rowCount
	 * @param colCount
	 * @param si
	 */
	void appendRowColsAddSheet(int rowCount,int colCount, int si);
	
	/**
	 * Empty default, so implementations that do not support outline groups do nothing.
	 */
	default void setRowColumnOutlines(int count, int index,int si,boolean isRow,boolean isHide) {}
    
    /**
     * Groups rows or columns on a single sheet starting from index.
     */
    void setCol0rRowGroupbyOnesheet(int count,int index,int si,boolean isRow);
    
    /**
     * Expands or collapses outline groups up to the given level.
     */
    void expandRowOrColOutlines(int maxLevel,boolean expand,int si,boolean isRow);
	
	/**
	 * @param rows
	 * @param cols
	 * @param si
	 */
	void insertRowColAddSheet(List<Integer> rows, List<Integer> cols, int si);

	/**
	 * Style variant used during asynchronous sheet adding; addsheetCount selects the added sheet.
	 */
	void setCellStyleAddSheet(List<AreasStyle> allAreasStyle,  int addsheetCount);

	/**
	 * 设置红点
	 *
	 * @param redPointList
	 */
	void setCellTags(List<Map<String,Object>> redPointList);

	/**
	 * 设置批注
	 *
	 * @param comments
	 */
	void setComment(List<Map<String, Object>> comments,int addSheetCount );

	/**
	 * 添加右键菜单
	 *
	 * @param key
	 * @param itemNames
	 * @param tips
	 * @param contextMenuWorkArea
	 */
	void addContextMenuItems(String key,String itemNames,List<Map<String,Object>> tips,ContextMenuWorkArea contextMenuWorkArea);

	/**
	 * 添加右键菜单
	 * @param menuItems
	 * @param workArea
	 */
	void addContextMenuItems(List<MenuItem> menuItems,ContextMenuWorkArea workArea);

	/**
	 *
	 * @param hideItems
	 * @param showItems
	 */
	void hideShowContextMenuItems(List<MenuItem> hideItems,List<MenuItem> showItems);

	/**
	 * grid 模型插入行
	 *
	 * @param selectedRows 选中的行
	 * @param keepStyle
	 */
	void insertRowsBelow(List<Integer> selectedRows, boolean keepStyle);

	/**
	 * grid模型插入行
	 * @param rowIndex
	 * @param count
	 * @param keepStyle
	 */
	void insertRowsBelow(int rowIndex, int count, boolean keepStyle);

	/**
	 * grid 模型插入列
	 * @param colIndex
	 * @param count
	 * @param keepStyle
	 */
	void insertColsAfter(int colIndex, int count, boolean keepStyle);

	/**
	 * 设置行可见
	 * @param indexList
	 * @param visibility
	 */
	void setRowsVisible(List<Integer> indexList, boolean visibility);

	/**
	 * 设置列可见
	 * @param indexList
	 * @param visibility
	 */
	void setColumnsVisible(List<Integer> indexList, boolean visibility);

	/**
	 * 设置F7单元格，简化调用
	 *
	 * @param f7CellList
	 * @param isDelete
	 * @param isComboox
	 * @param isRowControl
	 */
	void setFListCells(List<ECell> f7CellList, boolean isDelete, boolean isComboox, boolean isRowControl, boolean isCheckbox);


	/**
	 * 设置F7单元格区域，简化调用
	 *
	 * @param f7AreaList
	 * @param isDelete
	 * @param isComboox
	 * @param isRowControl
	 */
	void setFListCellArea(List<CellArea> f7AreaList, boolean isDelete, boolean isComboox, boolean isRowControl, boolean isCheckbox);

	/**
	 * 设置分组行
	 * @param allGroupColNodes
	 */
	void setGroupColNode(Collection<CellGroupNodeInfo> allGroupColNodes);

	/**
	 * 设置状态栏
	 * @param isShow
	 */
	void setStatusBarVisible(Boolean isShow);

	/**
	 * 发送endProxy等同于浏览器的"type": "eventEnd"
	 */
	void endProxy();

	/**
	 * 隐藏或显示行列
	 */
	default void hideShowRowColumn(SpreadProperties.hideShowRowColumnMethod method, int index, int count){}

}
