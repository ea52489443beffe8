package kd.epm.eb.spread.utils;

import com.alibaba.fastjson.JSON;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.approveBill.Entity.ApproveBillInfo;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dimension.dimensionrelation.DimensionRelationUtils;
import kd.epm.eb.common.dimension.property.PropertyMemObj;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.ebcommon.common.TotalRowTitleFormtEnum;
import kd.epm.eb.common.entity.property.CustomPropertyUtils;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberParamsUtils;
import kd.epm.eb.common.olapdao.FloatRows;
import kd.epm.eb.common.permission.IMemberPermCache;
import kd.epm.eb.common.permission.membPerm.DimMemberPermChecker;
import kd.epm.eb.common.permission.membPerm.MemberItem;
import kd.epm.eb.common.permission.pojo.PermDimGroup;
import kd.epm.eb.common.reportprocess.entity.dto.FixReportRowSeqDto;
import kd.epm.eb.common.reportprocess.entity.dto.FixReportTotalTitleFormatDto;
import kd.epm.eb.common.reportprocess.helper.ApproveBillHelper;
import kd.epm.eb.common.utils.CommonCheckUtil;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.common.utils.RangeModel;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.adjustdecompose.AdjustServiceHelper;
import kd.epm.eb.common.utils.base.DisplayUtils;
import kd.epm.eb.common.utils.compress.NewGzipUtils;
import kd.epm.eb.ebSpread.model.UserObject;
import kd.epm.eb.spread.adaptor.OlapQuerySync;
import kd.epm.eb.spread.command.floatpaste.IFloatPasteControl;
import kd.epm.eb.spread.command.lockcontroller.FixSpreadLockContext;
import kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl;
import kd.epm.eb.spread.command.lockcontroller.lockcell.AdjustDecomposeCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.MemPermControllerHelper;
import kd.epm.eb.spread.command.lockcontroller.lockcell.MemPermStyleController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.fix.DimRelationLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.fix.FixActualChangesLeafCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.fix.FixApproveNeedLockCellController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.fix.FixDataLockCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.fix.FixPageViewDimNoLeafController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.fix.FixRollCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.fix.RealFixNoLeafCellLockController;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.command.style.CellStyleInfo;
import kd.epm.eb.spread.command.stylecontroller.FixSpreadStyleControlContext;
import kd.epm.eb.spread.command.stylecontroller.ISpreadStyleControl;
import kd.epm.eb.spread.command.stylecontroller.styleset.SheetMetricDimStyleController;
import kd.epm.eb.spread.command.stylecontroller.styleset.fix.FixEnumMetricCellController;
import kd.epm.eb.spread.command.stylecontroller.styleset.fix.FixSheetMetricDimStyleController;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.fix.FloatPasteInfo;
import kd.epm.eb.spread.report.excel.helper.TemplateHelper;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multimanager.AreaInfo;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.arearangedim.DefaultRowColDimensionEntry;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.MetricCellDimMember;
import kd.epm.eb.spread.template.spreadmanager.fix.FixSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.list.SPArrayList;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.tuple.Triple;

/**
 * 动态试图动态行数据刷新
 */
public class AutoFloatHelper {

    private final Log logger = LogFactory.getLog(AutoFloatHelper.class);
    private IFormPlugin formPlugin;
    private final IFormView formView;
    private final IEbSpreadManager ebSpreadManager;
    private final ISpreadContainer spreadContainer;
    /**
     * Set to "autoFloatByMember" or "autofloatByCtrlVs" by those two entry points. It is also
     * compared with "insertFloatRows", which only a caller can set through setActionType. The
     * value decides whether loaded numbers are recorded as the baseline, whether rows are
     * validated after a manual change, whether rows are always inserted, and whether the lock and
     * style controllers run.
     */
    private String actionType;
    /**
     * Passed to DisplayUtils.getDisplayString and DimPropertyHelper.setCellProperty to choose how
     * a member is shown in its cell. The default is 1.
     */
    private int memberDisplayType = 1;
    /**
     * Absolute row or column indexes inserted into the container. The set is created on the first
     * insert and never cleared by this class, so it grows over every call on the same instance.
     * handleLockAndStyleControllers uses it together with updatedRowCols to bound the rows that
     * get permission styling.
     */
    private Set<Integer> insertedRowCols = null;
    /**
     * Replaced, not merged, each time setValueIntoSpreadManager writes at least one display value.
     * It holds the absolute rows when rows float, or the absolute columns when columns float.
     */
    private Set<Integer> updatedRowCols = null;
    /**
     * When true, setFloatCellF7Style does nothing and handleLockAndStyleControllers skips the
     * whole style phase.
     */
    private Boolean isImportData = false;
    /**
     * When true, no F7 dropdowns are set, lockOrUnlockCell returns at once and
     * handleLockAndStyleControllers does nothing.
     */
    private Boolean isExportData = false;
    private String currentEntityMember;
    private String areaOverLap;

    /**
     * Set by setValuesIntoSpreadManager to the indexInArea of the first FloatRow of a batch. A
     * value below zero turns off sequence numbering in setValueIntoSpreadManager, so numbering
     * happens only after a queued batch has set it.
     */
    private int floatBeforeRowCount = -1;
    /**
     * Loaded once per instance from MemberParamsUtils. Cells of these dimensions also get the
     * longnumber and longname user objects, which the display formatting can use.
     */
    private Set<String> longDisplayDims = null;

    private ITemplateModel templateModel = null;

    /**
     * When true, autoFloatByMember fills rows but leaves the lock and style controllers to the
     * caller.
     */
    private boolean isFirstRefreshData = false;

    /**
     * With no form plugin given, openFloatPasteForm sends its close callback to the first plugin
     * of the view. The import and export flags stay false.
     */
    public AutoFloatHelper(IFormView formView, IEbSpreadManager ebSpreadManager, ISpreadContainer spreadContainer, ITemplateModel templateModel) {
        this.formView = formView;
        this.ebSpreadManager = ebSpreadManager;
        this.spreadContainer = spreadContainer;
        this.templateModel = templateModel;
    }

    /**
     * Either flag stops the F7 dropdown set-up. The export flag also skips every lock step, and
     * the import flag skips the style controllers.
     */
    public AutoFloatHelper(IFormView formView, IEbSpreadManager ebSpreadManager, ISpreadContainer spreadContainer, ITemplateModel templateModel, boolean isImportData, boolean isExportData) {
        this.formView = formView;
        this.ebSpreadManager = ebSpreadManager;
        this.spreadContainer = spreadContainer;
        this.templateModel = templateModel;
        this.isImportData = isImportData;
        this.isExportData = isExportData;
    }

    /**
     * The given plugin receives the "floatpasteupdate" close callback from openFloatPasteForm.
     */
    public AutoFloatHelper(IFormPlugin formPlugin, IFormView formView, IEbSpreadManager ebSpreadManager, ISpreadContainer spreadContainer, ITemplateModel templateModel) {
        this.formPlugin = formPlugin;
        this.formView = formView;
        this.ebSpreadManager = ebSpreadManager;
        this.spreadContainer = spreadContainer;
        this.templateModel = templateModel;
    }

    /**
     * Same as the full overload with needDealLockCell set to true, needRelationFill set to true
     * and no total-row title format.
     */
    public void setValueIntoSpreadManager(List<Member> members, MultiAreaManager multiAreaManager, int row, int col, boolean needUpdateFixValue, List<Map<String, Object>> updateMembers) {
        setValueIntoSpreadManager(members, multiAreaManager, row, col, needUpdateFixValue, true, updateMembers);
    }

    /**
     * Cache of the decompressed "areaFloatMembers" page object, read only by checkLastRow.
     * autoFloatByMember uses a local variable of the same name and does not refresh this field, so
     * callers reset it with clearFloatRowsByArea when the queue changes.
     */
    private Map<String, List<FloatRows>> floatRowsByArea = null;

    public void clearFloatRowsByArea() {
        floatRowsByArea = null;
    }

    /**
     * Tells whether the float block being filled has no more queued batches in the given area. The
     * block is found by its seq, which setValuesIntoSpreadManager stores under "floatSeq". It
     * returns true when nothing is queued for the area, or when no queued FloatRows carries that
     * seq. It returns false when the seq is still queued or when floatSeq is empty. Example: if
     * area "A1" still has seq 0 and seq 2 queued and floatSeq is "1", the result is true, so the
     * last total block gets no spare trailing row.
     */
    protected boolean checkLastRow(String index) {
        if (floatRowsByArea == null) {
            String areaFloatMembersStr = this.formView.getPageCache().getBigObject("areaFloatMembers");
            if (areaFloatMembersStr != null) {
                floatRowsByArea = (Map<String, List<FloatRows>>) NewGzipUtils.unCompressFormBase64(areaFloatMembersStr);
            }
        }
        if (floatRowsByArea == null) {
            return true;
        } else {
            List<FloatRows> floatRows = floatRowsByArea.get(index);
            if (floatRows == null || floatRows.isEmpty()) {
                return true;
            } else {
                String floatSeq = getView().getPageCache().get("floatSeq");
                if (StringUtils.isNotEmpty(floatSeq)) {
                    // Integer.parseInt throws on a value that is not a number.
                    // setValuesIntoSpreadManager always stores an int here.
                    FloatRows floatRows1 = floatRows.stream().filter(x -> x.getSeq() == Integer.parseInt(floatSeq)).findFirst().orElse(null);
                    return floatRows1 == null;
                } else {
                    return false;
                }

            }
        }
    }

    /**
     * 单元格领域刷新数据-按成员显示格式填入成员
     * @param members
     * @param multiAreaManager
     * @param row
     * @param col
     * @param needUpdateFixValue
     * @param needDealLockCell
     * @param updateMembers
     */
    public void setValueIntoSpreadManager(List<Member> members, MultiAreaManager multiAreaManager, int row, int col, boolean needUpdateFixValue, boolean needDealLockCell, List<Map<String, Object>> updateMembers) {
        // Turns on related-dimension filling and passes no total-title format.
        setValueIntoSpreadManager(members, multiAreaManager, row, col, needUpdateFixValue, needDealLockCell, true, null, updateMembers);
    }

    /**
     * Writes the members one per slot, starting at the area cell under the absolute (row, col) and
     * moving along the float direction. The loop also looks at one slot past the last member, so a
     * spare empty float slot is kept after the written block. Slot 0 is never inserted; later
     * slots that lack a float cell are inserted into the model first and into the container in one
     * step afterwards. Display values, property cells, copied fixed-dimension cells, total titles
     * and sequence numbers are collected in separate lists and sent to the container at the end,
     * followed by the lock handling.
     */
    public void setValueIntoSpreadManager(List<Member> members, MultiAreaManager multiAreaManager, int row, int col,
                                          boolean needUpdateFixValue, boolean needDealLockCell, boolean needRelationFill, FixReportTotalTitleFormatDto dto, List<Map<String, Object>> updateMembers) {
        List<ECell> needUpdateValus = new ArrayList<>(16);
        List<ECell> needUpdateFixValus = new ArrayList<>(16);
        List<ECell> needPropertyValus = new ArrayList<>(16);
        List<ECell> needUpdateTotalCell = new ArrayList<>(16);
        HashSet<ECell> seqCellList = new HashSet<>(16);

        // floatonWhere 0 means the area floats down rows. Any other value is handled as floating
        // across columns.
        boolean floatonrow = multiAreaManager.getFloatonWhere() == 0;
        AreaInfo areaInfo = multiAreaManager.getAreaInfo(row, col);

        int insertRowCol = 0;

        int r;
        int c;
        int rr;
        int rc;
        int len;
        int rowDimPos;
        Map<String, List<PropertyObj>> memEntitys = new HashMap<>();
        Long modelId = areaInfo.getMultiAreaManager().getModelCacheHelper().getModelobj().getId();
        // The long-name dimension list is loaded only on the first call. Later model parameter
        // changes are not seen by the same instance.
        if (longDisplayDims == null) {
            longDisplayDims = new HashSet<>(16);
            List<String> longNameNumDimsList = MemberParamsUtils.getLongNameNumDisplayParamsByCache(modelId);
            if (longNameNumDimsList != null && !longNameNumDimsList.isEmpty()) {
                longDisplayDims.addAll(longNameNumDimsList);
            }
        }
        Optional<Member> notNullMember = members.stream().filter(Objects::nonNull).findFirst();
        // When every member is null there is nothing to place. The target cell and its property
        // cells are emptied in the model and the container, and no insert, lock or style step
        // runs.
        if (!notNullMember.isPresent()) {
            String dimNum = DimPropertyHelper.getDimNumByPos(multiAreaManager, row, col, floatonrow);
            clearPropertyCell(row, col, dimNum, multiAreaManager, !floatonrow, areaInfo);
            return;
        }
        // The first non-null member decides the dimension used for the view, the custom properties
        // and the long-name display of every slot in this call.
        String dimNum = notNullMember.get().getDimension().getNumber();
        Long viewId = 0L;

        // Without a spread manager the view id stays 0, and getParentsByOrder is then called with
        // that value.
        if (multiAreaManager.getEbSpreadManager() != null) {
            Map<String, Long> dimensionViews = multiAreaManager.getEbSpreadManager()
                    .getDimemsionViews();
            viewId = IDUtils.toLong(DimensionViewServiceHelper.getViewId(dimensionViews,
                    dimNum, multiAreaManager.getAreaIndex()));
        }

        List<String> memNums = members.stream().filter(Objects::nonNull)
                .map(BaseCache::getNumber).collect(Collectors.toList());

        // 获取属性数据map
        Map<String, List<PropertyObj>> dimProps = areaInfo.getMultiAreaManager().getDimPropertys();
        // Custom property values are queried only when the area declares properties for this
        // dimension. Otherwise memEntitys stays empty and no property cells are written.
        if (dimProps != null && dimProps.containsKey(dimNum)) {
            memEntitys = DimPropertyHelper.queryMembersCustomProperties(memNums, modelId, dimNum);
        }

        // These map dimension and property numbers to their header positions. Inserted rows use
        // them to copy the fixed row dimensions of the row above, and property members use them to
        // find their place in the row's member list.
        Map<String, Integer> rowDimPosMap = DimPropertyHelper.getDimPosMap(areaInfo.getMultiAreaManager().getRowHeaders());
        Map<String, Integer> rowPropPosMap = DimPropertyHelper.getPropPosMap(areaInfo.getMultiAreaManager().getRowHeaders());
        boolean isTotalRnage = false;

        int rangeType = 0;
        IModelCacheHelper modelCacheHelper = getModelCacheHelper();

        FixReportRowSeqDto fixReportRowSeqDto = multiAreaManager.getFixReportRowSeqDto();

        // The sequence column is the area's starting column minus the configured seqcol. For
        // example, an area starting at column 5 with seqcol 2 writes its numbers in column 3. The
        // value stays -1, which turns numbering off, unless the DTO gives both a column and a
        // start value.
        int seqCol = -1;
        if (fixReportRowSeqDto != null && fixReportRowSeqDto.getSeqcol() != null && fixReportRowSeqDto.getSeqstart() != null) {
            seqCol = multiAreaManager.getAreaRange().getX_start() - fixReportRowSeqDto.getSeqcol();
        }

        // Used later to tell whether a cell's earlier member was swapped for one outside this
        // batch. Only then are adjustment records produced.
        Set<String> memberSet = new HashSet<>(memNums);
        // 遍历关联成员，设置数据
        for (int i = 0; i <= members.size(); i++) {
            // At i == members.size() the member is null. That pass only decides whether a spare
            // slot must be inserted after the block.
            Member member = null;
            if (i < members.size()) {
                member = members.get(i);
            }
            ECell cell;
            // getECellNotAdd may return null for a slot that holds no cell yet. Each use below
            // checks for null.
            if (floatonrow) {
                cell = areaInfo.getMultiAreaManager().getData().getDataSheet().getECellNotAdd(areaInfo.getRelativerow() + i,
                        areaInfo.getRelativecol());
            } else {
                cell = areaInfo.getMultiAreaManager().getData().getDataSheet().getECellNotAdd(areaInfo.getRelativerow(),
                        areaInfo.getRelativecol() + i);
            }

            // The range type of the first slot is used for the whole block and copied onto every
            // inserted cell. A value of 1 marks a total block, which uses the total-title format
            // and its own sequence rule.
            if (i == 0 && cell != null) {
                rangeType = cell.getUserObject("rangeType", 0);
            }

            if (i > 0) {
                // An existing empty float slot that has no scope of its own is left as it is when
                // there is no member to write. It already serves as the spare slot, so nothing is
                // inserted.
                if (cell != null && cell.isFloatCell() && cell.getUserObject("scope") == null && member == null
                        && !"insertFloatRows".equals(actionType)) {
                    continue;
                }
                // A new slot is inserted when the next cell is missing, is not a float cell, or is
                // the scope cell of another float block. It is also inserted whenever the action
                // is "insertFloatRows". A free float slot without a scope is reused as it is.
                if (cell == null || !cell.isFloatCell() || (!cell.isFloatCell() && cell.getValue() != null)
                        || cell.getUserObject("scope") != null || "insertFloatRows".equals(actionType)) {
                    // For the trailing pass of the last batch of a total block, no spare row is
                    // added. isTotalRnage records this so that the container insert index below is
                    // one row lower.
                    if (i == members.size()) {
                        ECell tempECell = areaInfo.getMultiAreaManager().getData().getDataSheet().getECellNotAdd(areaInfo.getRelativerow(), areaInfo.getRelativecol());
                        if (tempECell != null && tempECell.getUserObject("rangeType") != null && Integer.parseInt(tempECell.getUserObject("rangeType").toString()) == 1 && checkLastRow(areaInfo.getMultiAreaManager().getAreaIndex())) {
                            isTotalRnage = true;
                            continue;
                        }
                    }
                    // Row floating inserts a model row at the slot and a matching empty entry in
                    // rowpartitionDimMems, so the member lists keep the same indexes as the sheet
                    // rows.
                    if (floatonrow) {
                        // 行浮动，往下插入行
                        areaInfo.getMultiAreaManager().getData().insertRow(areaInfo.getRelativerow() + i, true);

                        // The new row may have taken user objects from a property cell. They are
                        // reset for this dimension so that stale property data is not shown.
                        List<ECell> insertedRowCells = areaInfo.getMultiAreaManager().getData().getDataSheet().getTable().get(areaInfo.getRelativerow() + i);
                        if (insertedRowCells != null) {
                            DimPropertyHelper.resetPropertyCellUserObject(dimNum, insertedRowCells);
                        }

                        // This insert must happen at the same index as the sheet row insert.
                        // Otherwise every later row's dimension members would be one row off.
                        areaInfo.getMultiAreaManager().getRowpartitionDimMems().add(areaInfo.getRelativerow() + i, new SPArrayList());
                        // 复制之前写入数据的固定行维
                        List<CellDimMember> beforecelldimmember = areaInfo.getMultiAreaManager().getRowpartitionDimMems()
                                .get(areaInfo.getRelativerow() + i - 1);
                        // For each row partition dimension whose cell in the new row is a fixed
                        // (non-float, non-property) cell, the member and its property members are
                        // copied from the row above. This way the new row has the same fixed
                        // combination as its neighbour.
                        len = areaInfo.getMultiAreaManager().getRowpartitionDims().size();
                        for (int j = 0; j < len; j++) {
                            String curDimNum = areaInfo.getMultiAreaManager().getRowpartitionDims().get(j);
                            // Unboxing throws if a row partition dimension has no position in the
                            // row headers.
                            rowDimPos = rowDimPosMap.get(curDimNum);
                            ECell cell1 = areaInfo.getMultiAreaManager().getData().getDataSheet().getECellNotAdd(areaInfo.getRelativerow() + i, rowDimPos);
                            boolean isPropertyCell = DimPropertyHelper.checkPropertyCell(cell1);
                            if (cell1 != null && !isPropertyCell) {
                                if (!cell1.isFloatCell()) {
                                    areaInfo.getMultiAreaManager().getRowpartitionDimMems().get(areaInfo.getRelativerow() + i).set(rowDimPos, beforecelldimmember.get(rowDimPos));
                                    Map<String, Integer> dimPropPosMap = DimPropertyHelper.getDimPropPosMap(curDimNum, areaInfo.getMultiAreaManager().getRowHeaders());
                                    if (MapUtils.isNotEmpty(dimPropPosMap)) {
                                        for (Integer propPos : dimPropPosMap.values()) {
                                            areaInfo.getMultiAreaManager().getRowpartitionDimMems().get(areaInfo.getRelativerow() + i).set(propPos, beforecelldimmember.get(propPos));
                                        }
                                    }
                                    // When requested, the fixed cell is copied with its user
                                    // objects to absolute coordinates and formatted. It is then
                                    // sent to the container and locked at the end of the method.
                                    if (needUpdateFixValue) {
                                        ECell tempcell = new ECell();
                                        if (cell1.hasUserObject()) {
                                            tempcell.setUserObject(cell1.getUserObject());
                                        }
                                        tempcell.setRow(cell1.getRow() + areaInfo.getRow_start());
                                        tempcell.setCol(cell1.getCol() + areaInfo.getCol_start());
                                        setCellValueByMemberDisplayType(tempcell);
                                        needUpdateFixValus.add(tempcell);
                                    }
                                }
                            }

                            // Every dimension cell of the new row gets the block's range type, so
                            // that later passes and checkLastRow callers see the row as part of
                            // the same total or normal block.
                            if (cell1 != null) {
                                if (rangeType != 0) {
                                    cell1.setUserObject("rangeType", rangeType);
                                }
                            }
                        }

                        // The target cell is read again because the insert created the row where
                        // the member goes.
                        cell = areaInfo.getMultiAreaManager().getData().getDataSheet().getECellNotAdd(areaInfo.getRelativerow() + i, areaInfo.getRelativecol());
                    } else {
                        // 列浮动，往后插入列
                        areaInfo.getMultiAreaManager().getData().insertColumn(areaInfo.getRelativecol() + i, true);
                        // Column floating does the same as row floating on colpartitionDimMems and
                        // the column position map, but it copies only the fixed dimension members,
                        // not their property positions.
                        areaInfo.getMultiAreaManager().getColpartitionDimMems().add(areaInfo.getRelativecol() + i, new SPArrayList());
                        // 复制之前写入数据的固定列维
                        List<CellDimMember> beforecelldimmember = areaInfo.getMultiAreaManager().getColpartitionDimMems()
                                .get(areaInfo.getRelativecol() + i - 1);
                        len = areaInfo.getMultiAreaManager().getColpartitionDims().size();
                        for (int j = 0; j < len; j++) {
                            String curDimNum = areaInfo.getMultiAreaManager().getColpartitionDims().get(j);
                            rowDimPos = areaInfo.getMultiAreaManager().getColDimPosMap().get(curDimNum);
                            ECell cell1 = areaInfo.getMultiAreaManager().getData().getDataSheet().getECellNotAdd(rowDimPos, areaInfo.getRelativecol() + i);
                            boolean isPropertyCell = DimPropertyHelper.checkPropertyCell(cell1);

                            if (cell1 != null && !cell1.isFloatCell() && !isPropertyCell) {
                                areaInfo.getMultiAreaManager().getColpartitionDimMems().get(areaInfo.getRelativecol() + i).set(rowDimPos,
                                        beforecelldimmember.get(rowDimPos));
                                if (needUpdateFixValue) {
                                    ECell tempcell = new ECell();
                                    // Here the temporary cell is formatted before its position is
                                    // set and without copying user objects from the source cell.
                                    setCellValueByMemberDisplayType(tempcell);
                                    tempcell.setRow(cell1.getRow() + areaInfo.getRow_start());
                                    tempcell.setCol(cell1.getCol() + areaInfo.getCol_start());
                                    needUpdateFixValus.add(tempcell);
                                }
                            }

                            if (cell1 != null) {
                                if (rangeType != 0) {
                                    cell1.setUserObject("rangeType", rangeType);
                                }
                            }
                        }
                        // The slot cell is read again after the column insert.
                        cell = areaInfo.getMultiAreaManager().getData().getDataSheet().getECellNotAdd(areaInfo.getRelativerow(), areaInfo.getRelativecol() + i);
                    }
                    if (cell != null) {
                        if (rangeType != 0) {
                            cell.setUserObject("rangeType", rangeType);
                        }
                    }
                    // Counts the model inserts. This count sizes the single container insert that
                    // follows the loop.
                    insertRowCol++;
                }
            }

            // Slots with no cell or no member get no writes. For example, null entries in members
            // leave their slot empty but still take up a position.
            if (cell != null && member != null) {
                // The earlier member number is kept before it is overwritten. The adjustment
                // records below need the old combination.
                Object oldNumber = cell.getUserObject("number");

                String memNum = member.getNumber();

                rr = cell.getRow();
                rc = cell.getCol();

                // Absolute sheet coordinates are the position relative to the area plus the area's
                // start row and column.
                r = rr + areaInfo.getRow_start();
                c = rc + areaInfo.getCol_start();
                cell.setUserObject("name", member.getName());
                cell.setUserObject("number", memNum);
                if (StringUtils.isNotEmpty(member.getSimpleName())) {
                    cell.setUserObject("simplename", member.getSimpleName());
                }

                // Long number and long name are stored only for dimensions listed in
                // longDisplayDims. The long name is built from the member's parents in the current
                // view.
                if (longDisplayDims != null && longDisplayDims.contains(dimNum)) {
                    cell.setUserObject("longnumber", member.getLongNumber());
                    if (modelCacheHelper != null && StringUtils.isNotEmpty(member.getLongNumber())) {
                        cell.setUserObject("longname",
                                member.getLongName(modelCacheHelper.getParentsByOrder(viewId, member, false)));
                    }
                }
                // During automatic filling the written number becomes the baseline
                // ("numberLoaded"). In every other action the cell is compared against that
                // baseline. A changed number keeps the first original value in "hisVal" and adds
                // the relative row or column index to updatedData. A cell that was never loaded
                // and has no history is marked "isAdd".
                if ("autoFloatByMember".equals(actionType)) {
                    cell.setUserObject("numberLoaded", memNum);
                    cell.setUserObject("dimNumber", dimNum);
                } else {
                    String numberFromQuery = (String) cell.getUserObject("numberLoaded");
                    String hisVal = (String) cell.getUserObject("hisVal");
                    if (numberFromQuery != null) {
                        if (!numberFromQuery.equals(cell.getUserObject("number"))) {

                            if (StringUtils.isEmpty(hisVal)) {
                                cell.setUserObject("hisVal", numberFromQuery);
                            }

                            multiAreaManager.getUpdatedData().add(floatonrow?String.valueOf(rr):String.valueOf(rc));
                        }
                    } else {
                        if (StringUtils.isEmpty(hisVal)) {
                            cell.setUserObject("isAdd", true);
                        }
                    }
                }

                // The sheet is marked as changed whenever the current number differs from the
                // loaded baseline. Automatic filling sets both to the same value, so loading alone
                // does not mark the sheet as changed.
                if (StringUtils.notEquals((String) cell.getUserObject("number"), (String) cell.getUserObject("numberLoaded"))) {
                    multiAreaManager.getData().getDataSheet().setIsdatachanged(true);
                }

                // 设置成员关联属性
                if (memEntitys.get(memNum) != null) {
                    // Property cells of this member are filled, moved to absolute coordinates and
                    // sent to the container together with the main values.
                    List<ECell> propertyCellList = DimPropertyHelper.setCellProperty(rr, rc, dimNum, member, areaInfo.getMultiAreaManager(), memEntitys.get(memNum), floatonrow, memberDisplayType);
                    for (ECell propertyCell : propertyCellList) {
                        DimPropertyHelper.setCellAbsPos(propertyCell, areaInfo.getRow_start(), areaInfo.getCol_start());
                        needPropertyValus.add(propertyCell);
                    }
                }

                CellDimMember cellDimMember = null;
                // Metric members get a MetricCellDimMember with a data type taken from the member
                // itself or, failing that, from the spread manager's metric type map.
                // Integer.valueOf throws on a data type that is not a number.
                if (SysDimensionEnum.Metric.getNumber().equals(member.getDimension().getNumber())) {
                    //处理度量维内容
                    cellDimMember = new MetricCellDimMember(member.isLeaf(), member.getNumber());
                    ((MetricCellDimMember) cellDimMember).setMetric(true);
                    if (StringUtils.isNotEmpty(member.getDatatype())) {
                        ((MetricCellDimMember) cellDimMember).setDatatype(Integer.valueOf(member.getDatatype()));
                    } else if (ebSpreadManager != null && ebSpreadManager.getMetricDatatypeMap() != null) {
                        ((MetricCellDimMember) cellDimMember).setDatatype(ebSpreadManager.getMetricDatatypeMap().get(memNum));
                    }
                } else {
                    cellDimMember = new CellDimMember(member.isLeaf(), member.getNumber());
                }
                //合计行设置标题格式
                if (rangeType == 1 && dto != null) {
                    // For total blocks with a format DTO, the format, prefix and suffix go onto
                    // the dimension member so that the same title rules can be applied later.
                    cellDimMember.setFormat(dto.getFormat());
                    cellDimMember.setSuffix(dto.getSuffix());
                    cellDimMember.setPrefix(dto.getPrefix());
                }
                setCellValueByMemberDisplayType(cell);
                // Only row-floating areas store the dimension member, run validation and queue the
                // display value here. For column floating the model cell is formatted but nothing
                // is queued in this branch.
                if (floatonrow) {
                    // A missing member list for the row is created and stored before the member is
                    // placed at the slot's column.
                    List<CellDimMember> dims = areaInfo.getMultiAreaManager().getRowpartitionDimMems().get(areaInfo.getRelativerow() + i);
                    if (dims == null) {
                        dims = new SPArrayList<>();
                        areaInfo.getMultiAreaManager().getRowpartitionDimMems().set(areaInfo.getRelativerow() + i, dims);
                    }
                    dims.set(areaInfo.getRelativecol(), cellDimMember);
                    DimPropertyHelper.setCellDimMember(dimNum, rowPropPosMap, multiAreaManager.getDimPropertys(),
                            memEntitys.get(memNum), dims);

                    // Validation runs only for manual changes, not during automatic filling or row
                    // insertion. If checkAfterSetFloat rejects the row, the cell is emptied, its
                    // member is removed and it is marked "isAdd". Otherwise, when needRelationFill
                    // is set, other float cells of the row may be filled from dimension relations.
                    if (!"autoFloatByMember".equals(actionType) && !"insertFloatRows".equals(actionType)) {
                        if (!checkAfterSetFloat(rr, areaInfo)) {
                            cell.setUserObject("name", null);
                            cell.setUserObject("number", null);
                            cell.setUserObject("simplename", null);
                            cell.setValue(null);
                            cell.setUserObject("isAdd", true);
                            setCellValueByMemberDisplayType(cell);
                            dims.set(areaInfo.getRelativecol(), null);
                        } else if (needRelationFill) {
                            setFloatRelationDimsValue(dimNum, cell, areaInfo);
                        }

                        // Adjustment records are built only when the caller supplies a list and
                        // the member is new to the cell, meaning there was no old number or the
                        // old number is not one of this batch's numbers.
                        if (updateMembers != null && (oldNumber == null || !memberSet.contains(oldNumber.toString()))) {
                            ISheet sheet = areaInfo.getMultiAreaManager().getData().getDataSheet();
                            List<ECell> cells = sheet.getRow(cell.getRow());
                            // For each valued cell of the row with a resolvable member map, the
                            // value moves to the new combination. Example: a cell holding 100 that
                            // changes from member X to Y adds {memberJson with Y, data null, value
                            // 100} and {memberJson with X, data 100, value ""}. The none-members
                            // of custom dimensions are removed from the JSON.
                            for (ECell ecell : cells) {
                                AreaInfo cellArea = multiAreaManager.getAreaInfo(areaInfo.getRow_start() + ecell.getRow(), areaInfo.getCol_start() + ecell.getCol());
                                Map<String, String> newMember = ReportHelper.getMemberMapByCellFix(cellArea);
                                String pos = ExcelUtils.xy2Pos(cellArea.getCol_start() + ecell.getCol(), cellArea.getRow_start() + ecell.getRow());
                                if (MapUtils.isNotEmpty(newMember) && ecell.getValue() != null) {
                                    Map<String, Object> newMemberMaps = new HashMap<>();
                                    newMemberMaps.put("memberJson", JSON.toJSONString(AdjustServiceHelper.removeCustomDimNoneMember(newMember, getModelCacheHelper())));
                                    newMemberMaps.put("data", null);
                                    newMemberMaps.put("value", ecell.getValue());
                                    newMemberMaps.put("posStr", pos);
                                    updateMembers.add(newMemberMaps);
                                    if (oldNumber != null) {
                                        Map<String, Object> oldMemberMaps = new HashMap<>();
                                        Map<String, String> oldMembrs = new HashMap<>(newMember);
                                        oldMembrs.put(dimNum, (String) oldNumber);
                                        oldMemberMaps.put("memberJson", JSON.toJSONString(AdjustServiceHelper.removeCustomDimNoneMember(oldMembrs, getModelCacheHelper())));
                                        oldMemberMaps.put("data", ecell.getValue());
                                        oldMemberMaps.put("value", "");
                                        oldMemberMaps.put("posStr", pos);
                                        updateMembers.add(oldMemberMaps);
                                    }
                                }
                            }
                        }
                    }

                    // Total rows are formatted on a copy that carries the user objects. This gives
                    // the title formatter the name and number while the model cell keeps its
                    // normal display value.
                    if (rangeType == 1) {
                        ECell cell1 = new ECell(r, c, cell.getValue());
                        if (cell.hasUserObject()) {
                            cell1.setUserObject(cell.getUserObject());
                        }
                        setTotalCellTitleByMemberDisplayType(cell1, dto);
                        needUpdateTotalCell.add(cell1);
                    } else {
                        needUpdateValus.add(new ECell(r, c, cell.getValue()));
                    }

                    // Normal rows are always numbered, and total rows only when the DTO asks for
                    // it. The number is seqstart + (r - row + floatBeforeRowCount). Example:
                    // seqstart 1, floatBeforeRowCount 10 and the third member (r = row + 2) give
                    // 13, which is written with prefix and suffix into the sequence column and
                    // stored as "indexInArea".
                    if (seqCol > -1 && floatBeforeRowCount >= 0 && ((rangeType == 1 && fixReportRowSeqDto.isTotalRowNeedSeq()) || (rangeType == 0))) {
                        int index = fixReportRowSeqDto.getSeqstart() + (r - row + floatBeforeRowCount);
                        cell.setUserObject("indexInArea", index);
                        seqCellList.add(new ECell(r, seqCol, fixReportRowSeqDto.getSeqPrefix() + index + fixReportRowSeqDto.getSeqSuffix()));
                    }
                }

            }
        }

        // The container insert is done once for all inserted slots, after the model is already up
        // to date.
        if (insertRowCol > 0) {
            if (insertedRowCols == null) {
                insertedRowCols = new HashSet<>(16);
            }
            RangeModel rangeModel = areaInfo.getMultiAreaManager().getAreaRange();
            if (floatonrow) {
                // Only the first two areas are compared. ROW means the areas share rows, so a
                // full-width row insert would also shift the other area.
                String overlapType = checkRowColOverlap();
                List<MultiAreaManager> bottomAreas = getListOfBottomAreas(multiAreaManager);

                // The container insert index is members.size() - inserts + row + 1, or one less
                // for a last total block. Example: row 10, 5 members and 2 inserts give index 14,
                // so two rows go below row 13 and rows 13 and 14 are recorded.
                int index = isTotalRnage ?  members.size() - insertRowCol + row : members.size() - insertRowCol + row + 1;
                // When areas share rows, rows are inserted only inside this area's column range,
                // so a side-by-side area keeps its layout.
                if (ROW.equals(overlapType)) {
                    // 分区行重叠时按区域插入行
                    CellArea cellArea = new CellArea(rangeModel.getY_start(), rangeModel.getX_start(),
                            rangeModel.getY_end() - rangeModel.getY_start() + 1,
                            rangeModel.getX_end() - rangeModel.getX_start() + 1);
                    getspreadContainer().fieldInsertRowCol(cellArea, index, insertRowCol, index - 1, floatonrow);
                    for (int j = 0; j < insertRowCol; j++) {
                        insertedRowCols.add(j +index);
                    }
                } else {
                    // Without shared rows, whole sheet rows are inserted. Hyperlinks outside the
                    // areas on those rows are blanked first and written back afterwards. Areas
                    // that start lower down are moved down by the number of inserted rows.
                    List<Integer> rowIndexes = Lists.newArrayListWithCapacity(insertRowCol);
                    for (int j = 0; j < insertRowCol; j++) {
                        rowIndexes.add(j + index - 1);
                    }

                    Map<String, Map<String, String>> outAreaHyperLink = ebSpreadManager.getOutAreaHyperLink();
                    resetHyperLinkBeforeInsertRow(outAreaHyperLink, rowIndexes, true);
                    getspreadContainer().insertRowsBelow(index - 1, insertRowCol, true);
                    resetHyperLinkBeforeInsertRow(outAreaHyperLink, rowIndexes, false);
                    insertedRowCols.addAll(rowIndexes);
                    // The row just below the last recorded index is locked across the value
                    // columns, unless the caller turned off lock handling or the action is a pure
                    // row insertion.
                    if (needDealLockCell && !"insertFloatRows".equals(actionType)) {
                        getspreadContainer().lockCells(Lists.newArrayList(
                                new CellArea(rowIndexes.get(rowIndexes.size() - 1) + 1, multiAreaManager.getValueAreaStart().getData_col_start(), 1, multiAreaManager
                                        .getColpartitionDimMems().size())));
                    }

                    if (bottomAreas != null) {
                        for (MultiAreaManager m : bottomAreas) {
                            m.getAreaRange().setY_start(m.getAreaRange().getY_start() + insertRowCol);
                            m.getAreaRange().setY_end(m.getAreaRange().getY_end() + insertRowCol);
                        }
                    }
                }
                // The area's end row grows by the insert count, so later lookups by absolute row
                // still find the area.
                areaInfo.getMultiAreaManager().getAreaRange().setY_end(areaInfo
                        .getMultiAreaManager().getAreaRange().getY_end() + insertRowCol);
                // Inserted rows need the F7 dropdowns and the unlocked state of the float cells
                // set again.
                setFloatCellF7Style(areaInfo.getMultiAreaManager());

            } else {
                // Column floating uses the same index formula on the column and always inserts
                // inside the area's bounding box.
                int index = members.size() - insertRowCol + col + 1;
                CellArea cellArea = new CellArea(rangeModel.getY_start(), rangeModel.getX_start(),
                        rangeModel.getY_end() - rangeModel.getY_start() + 1,
                        rangeModel.getX_end() - rangeModel.getX_start() + 1);
                
                getspreadContainer().fieldInsertRowCol(cellArea, index, insertRowCol, index - 1, floatonrow);
                for (int j = index; j < insertRowCol; j++) {
                    insertedRowCols.add(j);
                }
                areaInfo.getMultiAreaManager().getAreaRange().setX_end(areaInfo
                        .getMultiAreaManager().getAreaRange().getX_end() + insertRowCol);

            }
        }

        // These positions come from cells already in absolute coordinates.
        // handleLockAndStyleControllers uses them to limit the permission styling.
        if (CollectionUtils.isNotEmpty(needUpdateValus)) {
            if (floatonrow) {
                updatedRowCols = needUpdateValus.stream().map(ECell::getRow).collect(Collectors.toSet());
            } else {
                updatedRowCols = needUpdateValus.stream().map(ECell::getCol).collect(Collectors.toSet());
            }
        }

        // 设置序号
        if (CollectionUtils.isNotEmpty(seqCellList)) {
            // Sequence numbers are sent before the member values.
            getspreadContainer().updateCellValue2(new ArrayList<>(seqCellList));
        }

        getspreadContainer().updateCellValue2(needUpdateValus);
        getspreadContainer().updateCellValue2(needPropertyValus);

        // Copied fixed-dimension cells are both redrawn and locked, so a fixed member in an
        // inserted row cannot be edited.
        if (!needUpdateFixValus.isEmpty()) {
            getspreadContainer().updateCellValue2(needUpdateFixValus);
            getspreadContainer().lockECells(needUpdateFixValus);
        }

        if (!needUpdateTotalCell.isEmpty()) {
            getspreadContainer().updateCellValue2(needUpdateTotalCell);
        }
        // Locking is skipped when the caller asks for it, for example during relation filling, and
        // always for pure row insertion.
        if (needDealLockCell && !"insertFloatRows".equals(actionType)) {
            // 锁定/解锁单元格
            lockOrUnlockCell(areaInfo, members);
        }
    }

    /**
     * 检查填完动态维度与固定维是否有效
     *
     * @param index
     * @param areaInfo
     * @return
     */
    private boolean checkAfterSetFloat(int index, AreaInfo areaInfo) {
        // Checks one relative row after a float member changed. It collects the members of the
        // page dimensions, then for each data cell of the row (a valued cell with no user object
        // that is not a float cell) it adds the row and column fixed members. The result is false,
        // with a tip naming the cell, when the combination is data-locked or breaks a dimension
        // relation. The result is true when every data cell passes, or at once when a row
        // dimension member is still empty, because an unfinished row cannot be checked.
        ISheet sheet = areaInfo.getMultiAreaManager().getData().getDataSheet();
        Map<String, String> dimMemberMap = new HashMap<>(16);
        Map<String, PageViewDimMember> pageViewDimMemberMap = ebSpreadManager.getPageViewDims();

        // 页面
        if (pageViewDimMemberMap != null) {
            for (Map.Entry<String, PageViewDimMember> entry : pageViewDimMemberMap.entrySet()) {
                if (entry.getValue() != null && entry.getValue().getNumber() != null) {
                    dimMemberMap.put(entry.getKey(), entry.getValue().getNumber());
                }
            }
        }

        ebSpreadManager.getDimemsionViews();
        ebSpreadManager.getAlldimensionWithMembers().keySet();
        Long modelId = areaInfo.getMultiAreaManager().getModelCacheHelper().getModelobj().getId();
        // dimMemberMap is shared across the row's cells. Column members of an earlier cell stay in
        // it until a later cell overwrites them with its own.
        List<ECell> cells = sheet.getRow(index);
        for (ECell cell : cells) {
            if (cell.getValue() != null) {
                if (cell.hasUserObject() || cell.isFloatCell()) {
                    continue;
                }
                // 行固定维
                Map<String, CellDimMember> rowMems = areaInfo.getMultiAreaManager().getRowpartitionDimMemsByRow(cell.getRow());
                if (rowMems != null) {
                    for (Map.Entry<String, CellDimMember> entry : rowMems.entrySet()) {
                        if (entry.getValue() != null) {
                            dimMemberMap.put(entry.getKey(), entry.getValue().getDimMemberNumber());
                        } else {
                            return true;
                        }
                    }
                }
                // 列固定维
                Map<String, CellDimMember> colMems = areaInfo.getMultiAreaManager().getColpartitionDimMemsByCol(cell.getCol());
                if (colMems != null) {
                    // Collectors.toMap throws on a null column member.
                    Map<String, String> colDimMemberMap = colMems.entrySet().stream()
                            .collect(Collectors.toMap(Map.Entry::getKey, kv -> kv.getValue().getDimMemberNumber()));
                    dimMemberMap.putAll(colDimMemberMap);
                }

                // Data locks are checked before dimension relations, so a locked combination
                // produces only the lock tip.
                if (CommonCheckUtil.checkDataLock(modelId, ebSpreadManager.getBusModelid(), dimMemberMap)) {
                    int row = areaInfo.getRow_start() + cell.getRow();
                    int col = areaInfo.getCol_start() + cell.getCol();
                    String pos = ExcelUtils.xy2Pos(col, row);
                    getView().showTipNotification(ResManager.loadResFormat("%1当前维度组合已被数据锁定，不允许手工录入数据。", "AutoFloatHelper_2", "epm-eb-spread", pos));
                    return false;
                }

                IFormView view = getView();
                IModelCacheHelper modelCache = ebSpreadManager.getModelCacheHelper();
                Long reportProcessId = ebSpreadManager.getReportProcessId();
                Long bizModelId = ebSpreadManager.getBusModelid();
                // Period, relation list and relation map are read again for every data cell of the
                // row.
                Long periodId = IDUtils.toLong(view.getPageCache().get("CURRENT_PERIOD"));
                List<Long> dimRelationList = ReportHelper.getDimRelation(view, reportProcessId);
                Map<String, Set<String>> dimRelationMap = ReportHelper.getDimRelationMap(view, reportProcessId);
                if (!DimensionRelationUtils.isValidRelation(modelCache, bizModelId, periodId, dimMemberMap, dimRelationMap, dimRelationList)) {
                    int row = areaInfo.getRow_start() + cell.getRow();
                    int col = areaInfo.getCol_start() + cell.getCol();
                    String pos = ExcelUtils.xy2Pos(col, row);
                    getView().showTipNotification(ResManager.loadResFormat("设置浮动成员后，%1为无效组合且存在数据，请检查。", "AutoFloatHelper_1", "epm-eb-spread", pos));
                    return false;
                }
            }
        }
        return true;

    }

    /**
     * For each dimension the view configured for the partition is used first, then the dimension's
     * global view. Dimensions with neither are left out. Example: {"Entity_A1": 5, "Entity": 3,
     * "Account": 7} with dimensions {Entity, Account, Project} and partition "A1" gives {Entity:
     * 5, Account: 7}.
     */
    public Map<String, Long> getRealDimView(Map<String, Long> dimensionViews, Set<String> dimSet, String partition) {
        Map<String, Long> dimViewMap = new HashMap<>(dimensionViews.size());
        for (String dim : dimSet) {
            Long viewId = DimensionViewServiceHelper.getViewId(dimensionViews, dim, partition);
            if (viewId == null) {
                viewId = dimensionViews.get(dim);
            }
            if (viewId != null) {
                dimViewMap.put(dim, viewId);
            }
        }
        return dimViewMap;
    }

    /**
     * Returns the row's partition members in header order, up to and including dimNumber, with ""
     * for dimensions that are still empty. Example: dimensions [Account, Entity, Project] with
     * dimNumber Entity give {Account: its member, Entity: ""}. When (row, col) is outside every
     * area, the result is an empty map.
     */
    public Map<String, String> getRowMemberMapBeforeDim(String dimNumber, int row, int col) {
        Map<String, String> memberMap = new LinkedHashMap<>(16);
        // 转相对行列
        AreaInfo areaInfo = ebSpreadManager.getAreaInfoByRowCol(row, col);
        // A negative relative position means the absolute cell lies above or left of the area's
        // data.
        if (areaInfo == null || areaInfo.getRelativerow() < 0 || areaInfo.getRelativecol() < 0) {
            return memberMap;
        }
        // 当前行之前的成员
        MultiAreaManager multiAreaManager = areaInfo.getMultiAreaManager();
        Map<String, CellDimMember> rowMems = multiAreaManager.getRowpartitionDimMemsByRow(areaInfo.getRelativerow());
        List<String> rowpartitionDims = multiAreaManager.getRowpartitionDims();
        for (String dim : rowpartitionDims) {
            if (rowMems.get(dim) != null) {
                memberMap.put(dim, rowMems.get(dim).getDimMemberNumber());
            } else {
                memberMap.put(dim, "");
            }
            if (dim.equals(dimNumber)) {
                break;
            }
        }
        return memberMap;
    }

    /**
     * 前维度设置成员，当前维度成员选中范围只有唯一成员时，赋值给当前维度
     *
     * @param dimNumber
     * @param currentCell
     * @param areaInfo
     */
    private void setFloatRelationDimsValue(String dimNumber, ECell currentCell, AreaInfo areaInfo) {
        // 前维度成员
        int rr = currentCell.getRow();
        // After one float cell gets a member, this tries to fill the other float cells of the same
        // row. For each such cell it takes the members that the dimension relations allow for that
        // cell's dimension, intersects them with the cell's scope and, for Entity, with the leaf
        // members under the current entity. When exactly one member remains, it is written. The
        // relation context is built from the row members up to the current dimension, then
        // overridden by the page members and the area page members.
        int rc = currentCell.getCol();
        int r = rr + areaInfo.getRow_start();
        int c = rc + areaInfo.getCol_start();
        Map<String, String> rowMemberMapBeforeCell = getRowMemberMapBeforeDim(dimNumber, r, c);
        Map<String, String> viewMemMap = ebSpreadManager.getPageViewDims().entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, value -> value.getValue().getNumber()));
        // Page and area page members are added last, so they replace any row value for the same
        // dimension.
        rowMemberMapBeforeCell.putAll(viewMemMap);
        Map<String, PageViewDimMember> areaPageViewDims = areaInfo.getMultiAreaManager().getAreaPageViewDims();
        if (MapUtils.isNotEmpty(areaPageViewDims)) {
            areaPageViewDims.forEach((k, v) -> {
                String s = rowMemberMapBeforeCell.put(k, v.getNumber());
            });
        }

        MultiAreaManager multiAreaManager = areaInfo.getMultiAreaManager();
        Map<String, Long> dimensionViews = multiAreaManager.getEbSpreadManager().getDimemsionViews();
        // 遍历浮动成员单元格，有数据且维度在之前，设置维度
        ISheet sheet = areaInfo.getMultiAreaManager().getData().getDataSheet();
        // Cells are handled left to right. Each member filled here is added to the context, so a
        // cell further right can be narrowed by it.
        List<ECell> cells = sheet.getRow(currentCell.getRow());
        for (ECell cell : cells) {
            // 浮动单元格
            if (cell.isFloatCell()) {
                Object value = cell.getValue();
                // 获取单元格对应维度
                String curDimNum = getDimByAreaInfo(areaInfo, cell.getRow(), cell.getCol());
                // The cell that started this pass is skipped.
                if (curDimNum.equals(dimNumber)) {
                    continue;
                }
                Map<String, Set<String>> dimRelationMap = this.fillDimRelationMap(curDimNum, rowMemberMapBeforeCell, multiAreaManager);
                if (MapUtils.isEmpty(dimRelationMap)) {
                    continue;
                }
                Set<String> relationMems = dimRelationMap.get(curDimNum);
                if (CollectionUtils.isEmpty(relationMems)) {
                    continue;
                }
                //判断当前单元格值的维度，是否在关联维度成员下
                if (value != null && cell.getUserObject("number") != null && relationMems.contains(String.valueOf(cell.getUserObject("number")))) {
                    // A cell whose current member already meets the relation is left as it is.
                    continue;
                }
                // 成员选中范围
                Long viewId = DimensionViewServiceHelper.getViewId(dimensionViews,
                        curDimNum, multiAreaManager.getAreaIndex());
                // The scope cell of the column supplies the member range from the template. The
                // relation members must also lie inside it.
                ECell scopeCell = multiAreaManager.getScopeCell(cell.getRow(), cell.getCol());
                IRowColDimensionEntry dimensionEntry = (IRowColDimensionEntry) scopeCell.getUserObject("scope");
                Set<Member> scopeMembers = multiAreaManager.getEbSpreadManager().resolveScopeByDimensionEntry(dimensionEntry, multiAreaManager.getAreaIndex());
                Set<String> rangeMems = scopeMembers.stream().map(BaseCache::getNumber)
                        .collect(Collectors.toSet());
                Set<String> intersectionMems = Sets.intersection(relationMems, rangeMems);
                // Entity choices are also limited to leaf members under the current entity in the
                // page cache. This reads the modelCacheHelper field, which getModelCacheHelper has
                // already filled during the setValueIntoSpreadManager call that led here.
                if (SysDimensionEnum.Entity.getNumber().equals(curDimNum)) {
                    String currOrgNum = formView.getPageCache().get("current_entity_number");
                    List<Member> detailEntMems = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(),
                            viewId, currOrgNum, RangeEnum.ALL_DETAIL_INCLUDE.getIndex());
                    Set<String> entMems = detailEntMems.stream()
                            .filter(Member::isLeaf)
                            .map(BaseCache::getNumber)
                            .collect(Collectors.toSet());
                    intersectionMems = Sets.intersection(intersectionMems, entMems);
                }
                // 交集可取值，填入
                if (!CollectionUtils.isEmpty(intersectionMems) && intersectionMems.size() == 1) {
                    // Only a single candidate is filled. With none or several the cell is left for
                    // the user.
                    String curMemNum = intersectionMems.iterator().next();
                    ECell copyCell = DimPropertyHelper.createCell(cell);
                    DimPropertyHelper.setCellAbsPos(copyCell, areaInfo.getRow_start(), areaInfo.getCol_start());
                    if (kd.bos.dataentity.utils.StringUtils.isEmpty(curMemNum)) {
                        continue;
                    }
                    Member member = getModelCacheHelper().getMember(curDimNum, viewId, curMemNum);
                    if (member != null) {
                        // The candidate is written without lock handling and with needRelationFill
                        // off. This stops the nested write from starting another relation pass.
                        setValueIntoSpreadManager(Collections.singletonList(member), areaInfo.getMultiAreaManager(),
                                copyCell.getRow(), copyCell.getCol(), true, false, false, null, null);
                        //更新map，之后的单元格有可能是值为空，用于设置范围
                        rowMemberMapBeforeCell.put(curDimNum, curMemNum);
                    }
                }
            }
        }
    }

    /**
     * 单元格所在动态维
     *
     * @param areaInfo
     * @param relationRow
     * @param relationCol
     * @return
     */
    private String getDimByAreaInfo(AreaInfo areaInfo, int relationRow, int relationCol) {
        // Maps a position relative to the area to the dimension of that header slot. The column is
        // used when rows float and the row when columns float.
        boolean floatonrow = areaInfo.getMultiAreaManager().getFloatonWhere() == 0;
        String dimnumber = "";
        if (floatonrow) {
            Map<String, Integer> dimPosMap = areaInfo.getMultiAreaManager().getRowDimPosMap();
            dimnumber = TemplateHelper.getDimNumByPos(dimPosMap, relationCol);
        } else {
            Map<String, Integer> dimPosMap = areaInfo.getMultiAreaManager().getColDimPosMap();
            dimnumber = TemplateHelper.getDimNumByPos(dimPosMap, relationRow);
        }
        return dimnumber;
    }

    /**
     * Returns {dimNumber: related members that exist in the area's view}, or an empty map when the
     * page cache holds no template or the dimension has no relation rule. The business model is
     * taken from the template's dataset, and the period from "CURRENT_PERIOD".
     */
    private Map<String, Set<String>> fillDimRelationMap(String dimNumber, Map<String, String> dimMemberMap, MultiAreaManager multiAreaManager) {
        IModelCacheHelper modelCache = getModelCacheHelper();
        Map<String, Set<String>> result = new HashMap<>(16);
        String template = this.getView().getPageCache().get("bgtemplate_info");
        if (StringUtils.isEmpty(template)) {
            return result;
        }
        // The template is deserialized from the page cache on every call.
        BgTemplate bgTemplate = (BgTemplate) ObjectSerialUtil.deSerializedBytes(template);
        Long datasetID = bgTemplate.getDatasetID();
        Map<String, Long> dimensionViews = multiAreaManager.getEbSpreadManager().getDimemsionViews();

        IFormView view = this.getView();
        Long reportProcessId = this.ebSpreadManager.getReportProcessId();
        Long periodId = IDUtils.toLong(view.getPageCache().get("CURRENT_PERIOD"));
        List<Long> dimRelationList = ReportHelper.getDimRelation(view, reportProcessId);
        Map<String, Set<String>> dimRelationMap = ReportHelper.getDimRelationMap(view, reportProcessId);
        if (dimRelationMap.containsKey(dimNumber)) {
            Long bizModelId = modelCache.getBusModelByDataSet(datasetID);
            Long viewId = DimensionViewServiceHelper.getViewId(dimensionViews,
                    dimNumber, multiAreaManager.getAreaIndex());
            Set<String> dimRelMemSet = DimensionRelationUtils.getRelationMemNum(modelCache, bizModelId, dimNumber,
                    periodId, dimMemberMap, dimRelationMap, dimRelationList);
            Set<String> memberList = dimRelMemSet.stream()
                    .filter(memNumber -> {
                        // Related member numbers that do not resolve in the area's view are
                        // dropped.
                        Member member = modelCache.getMember(dimNumber, viewId, memNumber);
                        return member != null;
                    })
                    .collect(Collectors.toSet());
            result.put(dimNumber, memberList);
        }
        return result;
    }

    /**
     * 根据设置动态表维度成员内容格式设置单元格内容
     *
     * @param cell
     */
    private void setCellValueByMemberDisplayType(ECell cell) {
        // A cell with no name keeps its current value, so cells that were never given a member are
        // not changed.
        String name = cell.getUserObject("name", "");

        if (name == null || StringUtils.isEmpty(name)) {
            return;
        }

        String number = cell.getUserObject("number", "");
        String simpleName = cell.getUserObject("simplename", "");

        // An empty simple name falls back to the full name before the display string is built.
        if (simpleName == null || StringUtils.isEmpty(simpleName)) {
            simpleName = name;
        }

        String longname = cell.getUserObject("longname", "");
        String longnumber = cell.getUserObject("longnumber", "");

        String displayString = DisplayUtils.getDisplayString(memberDisplayType, true, name, number, simpleName, longname, longnumber);

        // When DisplayUtils returns null, the plain name is shown.
        if (displayString == null) {
            cell.setValue(name);
        } else {
            cell.setValue(displayString);
        }
    }

    /**
     * 根据设置动态表维度成员内容格式设置单元格内容
     *
     * @param cell
     * @param dto
     */
    private void setTotalCellTitleByMemberDisplayType(ECell cell, FixReportTotalTitleFormatDto dto) {
        // Builds the title of a total row from the DTO format. With no format, or the REPORT
        // format, the title follows the normal display setting; REPORT also adds the prefix and
        // suffix. NONE shows only prefix and suffix. NAME, SIMPLE, NAMENUMBER and SIMPLENUMBER
        // show name, simple name, "name(number)" or "simple(number)" with prefix and suffix.
        // Example: NAMENUMBER, name "Sales", number "S01" and prefix "Total " give "Total
        // Sales(S01)". Any other format leaves the value as it was.
        String name = cell.getUserObject("name", "");

        if (name == null || StringUtils.isEmpty(name)) {
            return;
        }

        String number = cell.getUserObject("number", "");
        String simpleName = cell.getUserObject("simplename", "");
        Object format = dto == null ? null : dto.getFormat();

        if (simpleName == null || StringUtils.isEmpty(simpleName)) {
            simpleName = name;
        }

        String prefix = dto == null ? null : dto.getPrefix();
        String suffix = dto == null ? null : dto.getSuffix();

        if (format == null || TotalRowTitleFormtEnum.REPORT.getIndex().equals(format)) {
            String longNameString = cell.getUserObject("longname", "");
            String longNumberString = cell.getUserObject("longnumber", "");
            String displayString = DisplayUtils.getDisplayString(memberDisplayType, true, name, number, simpleName, longNameString, longNumberString);

            if (TotalRowTitleFormtEnum.REPORT.getIndex().equals(format)) {
                displayString = getCellValue(cell, displayString, prefix, suffix);
            }

            cell.setValue(displayString);
        } else if (TotalRowTitleFormtEnum.NONE.getIndex().equals(format)) {
            // This concatenation does not go through getCellValue, so a null prefix or suffix
            // becomes the text "null".
            cell.setValue(prefix + suffix);
        } else if (TotalRowTitleFormtEnum.NAME.getIndex().equals(format)) {
            cell.setValue(getCellValue(cell, name, prefix, suffix));
        } else if (TotalRowTitleFormtEnum.SIMPLE.getIndex().equals(format)) {
            cell.setValue(getCellValue(cell, simpleName, prefix, suffix));
        } else if (TotalRowTitleFormtEnum.NAMENUMBER.getIndex().equals(format)) {
            cell.setValue(getCellValue(cell, name + "(" + number + ")", prefix, suffix));
        } else if (TotalRowTitleFormtEnum.SIMPLENUMBER.getIndex().equals(format)) {
            cell.setValue(getCellValue(cell, simpleName + "(" + number + ")", prefix, suffix));
        }
    }

    private String getCellValue(ECell cell, Object value, String prefix, String suffix) {
        // Empty or null prefix and suffix are left out. Example: prefix "Sum: ", value "Cost" and
        // no suffix give "Sum: Cost".
        String s = "";
        if (StringUtils.isNotEmpty(prefix)) {
            s += prefix;
        }
        s += value;
        if (StringUtils.isNotEmpty(suffix)) {
            s += suffix;
        }
        return s;
    }

    private void setFloatCellF7Style(MultiAreaManager areaManager) {
        // The import and export paths never show dropdowns.
        if (isImportData || isExportData) {// 导入导出流程不设置下拉框
            return;
        }
        if (areaManager == null || areaManager.getFloatonWhere() < 0) {
            return;
        }

        // 显示下拉框
        RangeModel rangeModel = areaManager.getAreaRange();
        // The start point is "x:y", offsets added to the area's start. Example: start point "2:3"
        // with an area starting at x 1, y 4 gives data point (3, 7).
        String[] startPointSplit = areaManager.getStartpoint().split(":");
        Point dataPoint = new Point(rangeModel.getX_start() + Integer.parseInt(startPointSplit[0]), rangeModel.getY_start() + Integer.parseInt(startPointSplit[1]));// 起始定位点
        List<ECell> floatF7cells = new ArrayList<>(16);
        List<ECell> floatF7cells_quickAddNew = new ArrayList<>(16);
        List<CellArea> floatF7Areas = new ArrayList<>(16);
        List<CellArea> fixMemberAreas = new ArrayList<>(16);// 固定成员的单元格，取消F7高亮
        ISheet sheet = areaManager.getData().getDataSheet();
        int valColStart = sheet.getValueAreaColStart();
        // Only header cells left of the value area are visited. Float cells get F7 dropdowns and
        // are unlocked; cells with a fixed member have their F7 look reset.
        sheet.iteratorECells(cell -> {
            if (cell == null || cell.getCol() >= valColStart) {
                return;
            }
            int absRow = cell.getRow() + dataPoint.y;
            int absCol = cell.getCol() + dataPoint.x;
            ECell absCell = new ECell(absRow, absCol, cell.getValue());
            if (cell.isFloatCell()) {
                floatF7cells.add(new ECell(absRow, absCol));
                // Float cells marked "isQuickAddNew" get the dropdown that allows adding a new
                // member. Every float cell also gets a position-only entry in the plain list.
                if ("true".equals(cell.getUserObject("isQuickAddNew"))) {
                    floatF7cells_quickAddNew.add(absCell);
                } else {
                    floatF7cells.add(absCell);
                }
                floatF7Areas.add(new CellArea(absRow, absCol, 1, 1));

            } else {
                fixMemberAreas.add(new CellArea(absRow, absCol, 1, 1));
            }
        });
        if (floatF7cells.size() > 0) {
            getspreadContainer().setFListCells(floatF7cells, true, false, false);
        }
        if (floatF7cells_quickAddNew.size() > 0) {
            getspreadContainer().setFListCells(floatF7cells_quickAddNew, true, false, true);
        }
        if (fixMemberAreas.size() > 0) {
            getspreadContainer().resetCell(fixMemberAreas);
        }
        getspreadContainer().unlockCells(floatF7Areas);

    }

    /**
     * Returns null when fewer than two areas exist. Otherwise it returns every area whose top row
     * is strictly below the given area's top row, whatever its columns.
     */
    public List<MultiAreaManager> getListOfBottomAreas(MultiAreaManager multiAreaManager) {
        if (multiAreaManager == null || ebSpreadManager.getMultiAreaManager().size() < 2) {
            return null;
        }
        RangeModel rangeModel = multiAreaManager.getAreaRange();
        List<MultiAreaManager> areas = new ArrayList<>(16);
        for (MultiAreaManager m : ebSpreadManager.getMultiAreaManager()) {
            if (m.getAreaRange().getY_start() > rangeModel.getY_start()) {
                areas.add(m);
            }
        }
        return areas;
    }

    /**
     * Returns null when fewer than two areas exist. Otherwise it returns every area whose first
     * column is strictly right of the given area's first column, whatever its rows.
     */
    public List<MultiAreaManager> getListOfRightAreas(MultiAreaManager multiAreaManager) {
        if (multiAreaManager == null || ebSpreadManager.getMultiAreaManager().size() < 2) {
            return null;
        }
        RangeModel rangeModel = multiAreaManager.getAreaRange();
        List<MultiAreaManager> areas = new ArrayList<>(16);
        for (MultiAreaManager m : ebSpreadManager.getMultiAreaManager()) {
            if (m.getAreaRange().getX_start() > rangeModel.getX_start()) {
                areas.add(m);
            }
        }
        return areas;
    }

    /**
     * Only the first two areas are compared, using closed-interval overlap on rows and on columns.
     * Example: rows 1-10, cols 1-5 against rows 3-8, cols 7-9 overlap only in rows and give ROW.
     * With fewer than two areas, or no overlap, the result is null.
     */
    public String checkRowColOverlap() {
        if (ebSpreadManager.getMultiAreaManager().size() < 2) {
            return null;
        }
        RangeModel rangeModel1 = ebSpreadManager.getMultiAreaManager().get(0).getAreaRange();
        RangeModel rangeModel2 = ebSpreadManager.getMultiAreaManager().get(1).getAreaRange();
        boolean rowOverlap = false;
        boolean colOverlap = false;
        if (rangeModel1.getY_start() <= rangeModel2.getY_end() &&
                rangeModel1.getY_end() >= rangeModel2.getY_start()) {
            rowOverlap = true;
        }
        if (rangeModel1.getX_start() <= rangeModel2.getX_end() &&
                rangeModel1.getX_end() >= rangeModel2.getX_start()) {
            colOverlap = true;
        }
        return (rowOverlap && colOverlap) ? ROWCOL : (rowOverlap ? ROW : (colOverlap ? COL : null));
    }

    /**
     * 单元格根据是否有权限，锁定或解锁单元格
     */
    private void lockOrUnlockCell(AreaInfo areaInfo, List<Member> members) {
        // 导出时不处理锁定
        if (isExportData) {
            // Export paths never change locks.
            return;
        }
        // Locks or unlocks each member row of a row-floating area, after initLockRowCols has
        // filled the per-column lock state. A row is locked when a row member lacks write
        // permission, is a ChangeType "Occupation" or "Execute" member, or fails a permission
        // group check. A row with an empty row dimension is left as it is. An unlocked row is
        // unlocked as a whole only while allUnlock holds. Otherwise each column is set on its own.
        int relativerow = areaInfo.getRelativerow();
        // 判断行列是否有权限
        initLockRowCols(areaInfo);
        if (lockRowCols == null) {
            return;
        }
        MultiAreaManager multiAreaManager = areaInfo.getMultiAreaManager();
        String areaIndex = multiAreaManager.getAreaIndex();
        int cellarea_colstart = multiAreaManager.getValueAreaStart().getData_col_start();
        int cols = multiAreaManager.getColpartitionDimMems().size();
        // Permission groups are checked only when the checker reports that the user lacks some
        // write permission.
        boolean needCheckPerm = (permDimGroups != null && writePermChecker != null && !writePermChecker.hasAllPerm());
        List<PermDimGroup> rowColPermDimGroups = needCheckPerm ?
                MemPermControllerHelper.getRowColPermGroup(multiAreaManager, true, permDimGroups) : null;
        // Caches the view id per "dimension_area", so each dimension is looked up once per call.
        Map<String, Long> areaViewMap = new HashMap<>(16);
        // 遍历关联成员，设置锁定解锁
        for (int i = 0; i < members.size(); i++) {
            // Column floating areas are skipped on every pass, so this method changes locks only
            // for row floating.
            if (multiAreaManager.getFloatonWhere() != 0) {
                continue;
            }
            Map<String, CellDimMember> rowdims = multiAreaManager.getRowpartitionDimMemsByRow(relativerow + i);
            boolean lock = false;
            boolean havenull = false;
            MetricCellDimMember metricCellDimMember = null;
            for (Map.Entry<String, CellDimMember> celldim : rowdims.entrySet()) {
                String dimNumber = celldim.getKey();
                Long viewId = areaViewMap.get(dimNumber + '_' + areaIndex);
                if (viewId == null) {
                    viewId = DimensionViewServiceHelper.getViewId(ebSpreadManager.getDimemsionViews(),
                            dimNumber, areaIndex);
                    areaViewMap.put(dimNumber + '_' + areaIndex, IDUtils.toLong(viewId));
                }
                String memNumber = celldim.getValue() != null ? celldim.getValue().getDimMemberNumber() : null;
                // A null member means the user cleared that slot, so the row's permission does not
                // depend on the removed member.
                if (celldim.getValue() == null) {
                    // 存在某个维度成员为空的行，表明此次选中成员时有取消的行，不用管被取消成员是否有权限
                    havenull = true;
                } else if ((SysDimensionEnum.ChangeType.getNumber().equals(dimNumber)
                        && ("Occupation".equals(memNumber) || "Execute".equals(memNumber)))
                        || !getMemberPermCache(multiAreaManager).hasWritePerm(celldim.getKey(),
                        celldim.getValue().getDimMemberNumber(), viewId)) {
                    lock = true;
                }
                if (celldim.getValue() instanceof MetricCellDimMember) {
                    metricCellDimMember = (MetricCellDimMember) celldim.getValue();
                }
            }
            if (!havenull) {

                // The group check builds the member combination from the page members, then the
                // area page members, then the row's own members. A failing group locks the row and
                // turns off whole-row unlocking for the rest of this helper's life.
                if (!lock && needCheckPerm && members.get(i) != null && IDUtils.isNotNull(members.get(i).getId()) && rowColPermDimGroups != null && rowColPermDimGroups.size() > 0) {
                    // The page members are resolved once per instance and then reused.
                    if (pageViewDimMemIds == null) {
                        pageViewDimMemIds = MemPermControllerHelper.getPageViewDimMemIds(ebSpreadManager);
                    }
                    //这里也需要为分区页面成员添加权限判断
                    Map<String, Member> apvDimMemIds = getAreaPageViewDimMemIds(multiAreaManager);
                    for (PermDimGroup permDimGroup : rowColPermDimGroups) {
                        Set<String> dimNumSet = new HashSet<>(permDimGroup.getDimNums());
                        dimNumSet.addAll(multiAreaManager.getRowpartitionDims());
                        Map<String, MemberItem> memberGroup = new HashMap<>(16);
                        pageViewDimMemIds.forEach((k, v) -> {
                            MemberItem item = memberGroup.put(k, new MemberItem(true, v.getId(), v.getNumber()));
                        });
                        apvDimMemIds.forEach((k, v) -> {
                            MemberItem item = memberGroup.put(k, new MemberItem(true, v.getId(), v.getNumber()));
                        });
                        MemPermControllerHelper.putInMemberGroup(modelCacheHelper, ebSpreadManager.getDimemsionViews(),
                                multiAreaManager.getRowpartitionDims(), multiAreaManager.getRowpartitionDimMems().get(relativerow + i), dimNumSet, memberGroup, areaIndex);
                        if (!writePermChecker.check(memberGroup)) {
                            lock = true;
                            // allUnlock is an instance field that is never set back to true. Once
                            // any check clears it, later calls on the same helper use the
                            // per-column path.
                            allUnlock = false;
                            break;
                        }
                    }
                }

                CellStyleInfo cellStyleInfo;
                // The absolute row is the block's relative row plus the area's start row plus the
                // member offset.
                int cellarea_rowstart = relativerow + areaInfo.getRow_start() + i;
                CellArea cellArea = new CellArea(cellarea_rowstart, cellarea_colstart, 1, cols);
                List<CellArea> cellAreas = Lists.newArrayList(cellArea);
                boolean needSpLock = false;
                if (lock) {
                    cellStyleInfo = getLockCellStyle(metricCellDimMember, multiAreaManager.isUserStyle());
                    getspreadContainer().lockCells(cellAreas);

                } else {
                    cellStyleInfo = getUnLockCellStyle(metricCellDimMember, multiAreaManager.isUserStyle());
                    // The whole value row is unlocked only when no column or page check has found
                    // a restriction.
                    if (allUnlock) {
                        getspreadContainer().unlockCells(cellAreas);
                    } else {
                        // 部分列解锁部分列不解锁
                        cellStyleInfo.setFrc(null);
                        // Partial rows keep the metric style but drop font and background colours.
                        // Colours are then set per cell below.
                        cellStyleInfo.setBkc(null);
                        needSpLock = true;
                    }
                }
                AreasStyle areasStyle = new AreasStyle();
                areasStyle.setStyle(cellStyleInfo);
                areasStyle.setRange(cellAreas);
                getspreadContainer().setCellStyle(Lists.newArrayList(areasStyle));

                if (needSpLock) {
                    List<CellArea> unlockcells = new ArrayList<>(16);
                    List<CellArea> styleLockcells = new ArrayList<>(16);
                    // Columns marked in styleLockCols are locked and shaded. Other columns are
                    // unlocked unless lockRowCols locks them. Columns locked by permission are
                    // left untouched by this row step.
                    for (int j = 0; j < cols; j++) {
                        CellArea cellArea1 = new CellArea(cellarea_rowstart, cellarea_colstart + j, 1, 1);
                        if (styleLockCols != null && styleLockCols[j]) {
                            styleLockcells.add(cellArea1);
                        } else if (!lockRowCols[j]) {
                            unlockcells.add(cellArea1);
                        }
                    }
                    getspreadContainer().unlockCells(unlockcells);
                    getspreadContainer().lockCells(styleLockcells);
                    // Areas with a user style keep their own colours. Otherwise unlocked cells
                    // turn white and style-locked cells turn light amber.
                    if (!multiAreaManager.isUserStyle()) {
                        AreasStyle areasStyleUnLock = new AreasStyle();
                        AreasStyle areasStyleLock = new AreasStyle();
                        areasStyleUnLock.setRange(unlockcells);
                        areasStyleLock.setRange(styleLockcells);
                        areasStyleUnLock.setStyle(new CellStyleInfo().ofBkc("#FFFFFF"));
                        areasStyleLock.setStyle(new CellStyleInfo().ofBkc("#FFF8E1"));
                        getspreadContainer().setCellStyle(Lists.newArrayList(areasStyleUnLock, areasStyleLock));
                    }
                }
            }
        }

        // 自动浮动和粘贴浮动时不在此处处理锁定和样式控制器
        if (!"autoFloatByMember".equals(actionType) && !"autofloatByCtrlVs".equals(actionType)) {
            handleLockAndStyleControllers();
        }
    }

    /**
     * Runs the built-in lock controllers in a fixed order, then the enabled plugins registered on
     * form "bgm_report_lock_fix". It stops early when a controller sets stopcommand. The lock
     * styles are applied, and unless importing, the style controllers, permission styling and enum
     * dropdowns follow.
     */
    private void handleLockAndStyleControllers() {
        // 导出时不处理样式锁定
        if (isExportData) {
            // Export never changes locks or styles.
            return;
        }

        FixSpreadLockContext lockContext = new FixSpreadLockContext(ebSpreadManager, templateModel);
        lockContext.setFormView(getView());
        List<ISpreadLockControl> lockControls = new LinkedList<>();
        lockControls.add(new FixPageViewDimNoLeafController(getView()));
        // The approval bill is read once and shared by the two controllers that need it.
        ApproveBillInfo approveBillInfo = ApproveBillHelper.queryBill(getApproveBillId());
        lockControls.add(new FixApproveNeedLockCellController(getVirtualReportProcessId(), this.getView(), approveBillInfo));
        lockControls.add(new RealFixNoLeafCellLockController());
        lockControls.add(new FixRollCellLockController());
        lockControls.add(new DimRelationLockController(getView()));
        lockControls.add(new FixDataLockCellLockController());
        lockControls.add(new AdjustDecomposeCellLockController(getView(), approveBillInfo));
        lockControls.add(new FixActualChangesLeafCellLockController());

        FormConfig bgm_report_control_fix = FormMetadataCache.getFormConfig("bgm_report_lock_fix");
        // Only plugin classes that declare ISpreadLockControl directly are used, because
        // getInterfaces does not list interfaces inherited from a superclass. Each needs a
        // no-argument constructor. A plugin that cannot be loaded or built is logged and skipped.
        bgm_report_control_fix.getPlugins().forEach(p -> {
            Class<?> aClass = null;
            try {
                if (p.isEnabled()) {
                    aClass = Class.forName(p.getClassName());
                    Class<ISpreadLockControl> iSpreadLockControlClass = ISpreadLockControl.class;
                    Class<?>[] interfaces = aClass.getInterfaces();
                    for (Class<?> anInterface : interfaces) {
                        if (anInterface.equals(iSpreadLockControlClass)) {
                            ISpreadLockControl customControl = (ISpreadLockControl) aClass.newInstance();
                            lockControls.add(customControl);
                        }
                    }
                }
            } catch (ClassNotFoundException | IllegalAccessException | InstantiationException e) {
                logger.error("获取自定义样式控制器失败", e);
            }
        });

        // Controllers all share one context and run in list order. A controller that sets
        // stopcommand stops all later ones, plugins included.
        for (ISpreadLockControl lockControl : lockControls) {
            Stopwatch stopwatch = Stopwatch.createStarted();
            lockControl.controlfix(lockContext);
            logger.info("SpreadFixLockControl:{} cost:{}ms", lockControl.getLockKey(), stopwatch.elapsed(TimeUnit.MILLISECONDS));
            if (lockContext.isStopcommand()) {
                break;
            }
        }

        if (lockContext.getAreasStyles().size() > 0) {
            getspreadContainer().setCellStyle(lockContext.getAreasStyles());
        }

        // The import path applies lock styles but skips all style controllers and dropdown set-up.
        if (!this.isImportData) {
            FixSpreadStyleControlContext styleContext = new FixSpreadStyleControlContext(ebSpreadManager, templateModel);
            styleContext.setFormView(getView());

            // The built-in metric and enum style controllers run first. Plugins from
            // "bgm_report_style_fix" then run at once, in the order the form config lists them.
            new FixSheetMetricDimStyleController().controlFix(styleContext);
            new FixEnumMetricCellController().controlFix(styleContext);

            FormConfig bgm_report_style_fix = FormMetadataCache.getFormConfig("bgm_report_style_fix");
            bgm_report_style_fix.getPlugins().forEach(p -> {
                Class<?> aClass = null;
                try {
                    if (p.isEnabled()) {
                        aClass = Class.forName(p.getClassName());
                        Class<ISpreadStyleControl> iSpreadLockControlClass = ISpreadStyleControl.class;
                        Class<?>[] interfaces = aClass.getInterfaces();
                        for (Class<?> anInterface : interfaces) {
                            if (anInterface.equals(iSpreadLockControlClass)) {
                                ISpreadStyleControl customControl = (ISpreadStyleControl) aClass.newInstance();
                                customControl.controlFix(styleContext);
                            }
                        }
                    }
                } catch (ClassNotFoundException | IllegalAccessException | InstantiationException e) {
                    logger.error("获取自定义样式控制器失败", e);
                }
            });

            // Permission styling covers only the rows between the smallest and largest changed or
            // inserted index, and columns 0 to 50. Example: updated {12, 15} and inserted {20}
            // style rows 12 to 20.
            Set<Integer> rowCols = new HashSet<>();
            if (getUpdatedRowCols() != null && !getUpdatedRowCols().isEmpty()) {
                rowCols.addAll(getUpdatedRowCols());
            }
            if (getInsertedRowCols() != null && !getInsertedRowCols().isEmpty()) {
                rowCols.addAll(getInsertedRowCols());
            }

            // 无需考虑ROW或ROWCOL，都为取最小最大
            if (!rowCols.isEmpty()) {
                int startrow = rowCols.stream().min(Integer::compareTo).get();
                int endrow = rowCols.stream().max(Integer::compareTo).get();
                OlapQuerySync.ViewArea viewArea = new OlapQuerySync.ViewArea(startrow, endrow, 0, 50);
                new MemPermStyleController(viewArea, null).controlFix(styleContext);
            }

            // Every styled range is reset before the new styles are applied, so older formatting
            // does not mix with them.
            if (styleContext.getAreasStyles() != null && styleContext.getAreasStyles().size() > 0) {
                List<CellArea> cellAreas = new LinkedList<>();
                for (AreasStyle areasStyle : styleContext.getAreasStyles()) {
                    cellAreas.addAll(areasStyle.getRange());
                }
                getspreadContainer().resetCell(cellAreas);
                getspreadContainer().setCellStyle(styleContext.getAreasStyles());
            }

            // Row and column enum cells get plain dropdowns, and the F7 enum cells get the F7
            // dropdown.
            if (styleContext.getRowEnumCells().size() > 0) {
                getspreadContainer().setFListCells(styleContext.getRowEnumCells(), true, true);
            }

            if (styleContext.getColEnumCells().size() > 0) {
                getspreadContainer().setFListCells(styleContext.getColEnumCells(), true, true);
            }

            if (styleContext.getRowF7EnumCells().size() > 0) {
                getspreadContainer().setFListCells(styleContext.getRowF7EnumCells(), true ,false);
            }

            if (styleContext.getColF7EnumCells().size() > 0) {
                getspreadContainer().setFListCells(styleContext.getColF7EnumCells(), true, false);
            }

        }

    }


    /**
     * 获取检查周期报批单生成的虚报ID.
     *
     * @return
     */
    private String getVirtualReportProcessId() {
        // The approval bill id comes from the page. A null result is passed to the controller as
        // null rather than as "null".
        Long reportProcessId = ebSpreadManager.getReportProcessId();
        reportProcessId = ReportHelper.getVrRptProcessId(reportProcessId, getApproveBillId(), ebSpreadManager);
        return reportProcessId == null ? null : String.valueOf(reportProcessId);
    }

    /**
     * Metric rows start from the style for their data type. Areas without a user style get the
     * light amber lock background.
     */
    private CellStyleInfo getLockCellStyle(MetricCellDimMember metricCellDimMember, boolean userStyle) {
        CellStyleInfo cellStyleInfo;
        if (metricCellDimMember != null) {
            cellStyleInfo = new SheetMetricDimStyleController().getCellStyleInfoByDataType(metricCellDimMember);
        } else {
            cellStyleInfo = new CellStyleInfo();
        }
        if (!userStyle) {
            cellStyleInfo.setBkc("#FFF8E1");
        }
        return cellStyleInfo;
    }

    /**
     * Uses the lock style with a white background, so an unlocked metric row keeps its data type
     * formatting.
     */
    private CellStyleInfo getUnLockCellStyle(MetricCellDimMember metricCellDimMember, boolean userStyle) {
        CellStyleInfo cellStyleInfo = getLockCellStyle(metricCellDimMember, userStyle);
        if (!userStyle) {
            cellStyleInfo.setBkc("#FFFFFF");
        }
        return cellStyleInfo;
    }

    /**
     * Starts true and is set false by any column, page, group or partial-column restriction.
     * lockRowCols and styleLockCols below are rebuilt by each initLockRowCols call with one entry
     * per value column: permission locks, and locks from the float cell's "lockcols" setting.
     */
    private Boolean allUnlock = true;

    // 某列是否锁定
    private boolean[] lockRowCols = null;
    // 某列单元格样式锁定,部分单元格锁定
    private boolean[] styleLockCols = null;

    /**
     * Permission groups and the write checker are reloaded by each initLockRowCols call. When
     * either is null, group checks are skipped.
     */
    List<PermDimGroup> permDimGroups = null;
    DimMemberPermChecker writePermChecker = null;
    // 页面成员可编辑
    Map<String, Member> pageViewDimMemIds = null;

    /**
     * Filled lazily by getModelCacheHelper. Some methods read the field directly and rely on that
     * call having happened.
     */
    private IModelCacheHelper modelCacheHelper;

    /**
     * Rebuilds the per-column lock state for the area. A page or area page member without write
     * permission locks every column and ends the method. Otherwise each column's fixed members and
     * permission groups decide its lock, and the float cell's "lockcols" marks the columns that
     * are only style-locked. Column floating areas get arrays that stay all false.
     */
    private void initLockRowCols(AreaInfo areaInfo) {
        MultiAreaManager multiAreaManager = areaInfo.getMultiAreaManager();
        String areaIndex = multiAreaManager.getAreaIndex();
        lockRowCols = new boolean[multiAreaManager.getColpartitionDimMems().size()];
        styleLockCols = new boolean[multiAreaManager.getColpartitionDimMems().size()];
        if (ebSpreadManager != null && ebSpreadManager.getModelobj() != null) {
            permDimGroups = MemPermControllerHelper.getPermDimGroupsWithData(
                    ebSpreadManager.getModelobj().getId(), ebSpreadManager.getDatasetid());
            writePermChecker = MemPermControllerHelper.getWritePermChecker(ebSpreadManager);
        }
        boolean needCheckPerm = (permDimGroups != null && writePermChecker != null && !writePermChecker.hasAllPerm());
        // Page dimensions are checked first and area page dimensions second. The first failure
        // ends the method.
        if (multiAreaManager.getFloatonWhere() == 0) {
            // 有页面维成员权限判断
            Map<String, PageViewDimMember> pageViewDims = multiAreaManager.getEbSpreadManager().getPageViewDims();
            for (Map.Entry<String, PageViewDimMember> dimMemberEntry : pageViewDims.entrySet()) {
                if (handlePageOrAreaPageViewPerm(areaInfo, dimMemberEntry)) {
                    return;
                }
            }
            //这里也需要为分区页面成员添加权限判断
            for (Map.Entry<String, PageViewDimMember> dimMemberEntry : multiAreaManager.getAreaPageViewDims().entrySet()) {
                if (handlePageOrAreaPageViewPerm(areaInfo, dimMemberEntry)) {
                    return;
                }
            }

            // 判断各列是否有固定成员没有权限
            for (int i = 0; i < multiAreaManager.getColpartitionDimMems().size(); i++) {
                // A column with no member list stays unlocked.
                List<CellDimMember> colpartitionMems = multiAreaManager.getColpartitionDimMems().get(i);
                if (colpartitionMems == null) {
                    continue;
                }
                boolean lock = false;
                int dimPos = 0;
                // dimPos moves forward only past non-null, non-property entries, so the n-th such
                // member is paired with the n-th column partition dimension.
                for (int j = 0; j < colpartitionMems.size(); j++) {
                    CellDimMember cellDimMember = colpartitionMems.get(j);
                    if (cellDimMember == null || cellDimMember.isProperty()) {
                        continue;
                    }
                    String dimnumber = multiAreaManager.getColpartitionDims().get(dimPos);

                    Long viewId = DimensionViewServiceHelper.getViewId(templateModel.getDimemsionViews(),
                            dimnumber, areaIndex);
                    if (getMemberPermCache(multiAreaManager).isNoperm(dimnumber,
                            cellDimMember.getDimMemberNumber(), viewId)
                            || !getMemberPermCache(multiAreaManager).hasWritePerm(dimnumber,
                            cellDimMember.getDimMemberNumber(), viewId)) {
                        lock = true;
                        allUnlock = false;
                        break;
                    }
                    dimPos++;
                }
                // Group checks for a column combine page members, area page members and the
                // column's fixed members. A failure locks only that column.
                if (!lock && needCheckPerm) {
                    List<PermDimGroup> rowColPermDimGroups = MemPermControllerHelper.getRowColPermGroup(multiAreaManager, false, permDimGroups);
                    if (rowColPermDimGroups.size() > 0) {
                        if (pageViewDimMemIds == null) {
                            pageViewDimMemIds = MemPermControllerHelper.getPageViewDimMemIds(ebSpreadManager);
                        }
                        //这里也需要为分区页面成员添加权限判断
                        Map<String, Member> apvDimMemIds = getAreaPageViewDimMemIds(multiAreaManager);
                        for (PermDimGroup permDimGroup : rowColPermDimGroups) {
                            Set<String> dimNumSet = new HashSet<>(permDimGroup.getDimNums());
                            dimNumSet.addAll(multiAreaManager.getColpartitionDims());

                            Map<String, MemberItem> memberGroup = new HashMap<>(16);
                            pageViewDimMemIds.forEach((k, v) -> {
                                MemberItem item = memberGroup.put(k, new MemberItem(true, v.getId(), v.getNumber()));
                            });
                            apvDimMemIds.forEach((k, v) -> {
                                MemberItem item = memberGroup.put(k, new MemberItem(true, v.getId(), v.getNumber()));
                            });
                            MemPermControllerHelper.putInMemberGroup(modelCacheHelper, ebSpreadManager.getDimemsionViews(),
                                    multiAreaManager.getColpartitionDims(), colpartitionMems, dimNumSet, memberGroup, areaIndex);
                            if (!writePermChecker.check(memberGroup)) {
                                lock = true;
                                allUnlock = false;
                                break;
                            }
                        }
                    }

                }

                // The bound check keeps writes inside the array when the area's column count is
                // smaller than the number of checked entries.
                if (i < lockRowCols.length) {
                    lockRowCols[i] = lock;
                }
            }

            // 部分单元格锁定
            UserObject floatCellUserObject = getFloatCellUserObject(multiAreaManager,
                    areaInfo.getRelativerow(), areaInfo.getRelativecol());
            // The float cell's scope holder may list column indexes in "lockcols". Those columns
            // are shaded and locked per cell, and whole-row unlocking is turned off.
            if (floatCellUserObject != null) {
                Object lockColsObj = floatCellUserObject.getUserObject("lockcols");
                if (lockColsObj instanceof Set) {
                    Set<Integer> lockCols = (Set<Integer>) lockColsObj;
                    for (Integer col : lockCols) {
                        if (col < styleLockCols.length) {
                            styleLockCols[col] = true;
                        }
                    }
                    allUnlock = false;
                }
            }
        }
    }

    /**
     * Returns true, and marks every column as locked, when the page member has no permission,
     * lacks write permission, or is ChangeType "Occupation" or "Execute". Because && binds tighter
     * than ||, the ChangeType test and its member test form a single condition. The view comes
     * from the template's map by plain dimension number.
     */
    private boolean handlePageOrAreaPageViewPerm(AreaInfo areaInfo, Map.Entry<String, PageViewDimMember> dimMemberEntry) {
        String dimNumber = dimMemberEntry.getKey();
        String memNumber = dimMemberEntry.getValue().getNumber();

        Map<String, Long> dimemsionViews = this.templateModel.getDimensionView();
        Long viewId = dimemsionViews.get(dimNumber);
        if (getMemberPermCache(areaInfo.getMultiAreaManager()).isNoperm(dimNumber,
                memNumber, viewId)
                || !getMemberPermCache(areaInfo.getMultiAreaManager()).hasWritePerm(dimNumber, memNumber,
                viewId)
                || SysDimensionEnum.ChangeType.getNumber().equals(dimNumber)
                && ("Occupation".equals(memNumber) || "Execute".equals(memNumber))) {
            allUnlock = false;
            for (int i = 0; i < areaInfo.getMultiAreaManager().getColpartitionDimMems().size(); i++) {
                if (i < lockRowCols.length) {
                    lockRowCols[i] = true;
                }
            }
            return true;
        }
        return false;

    }

    /**
     * Resolves the area page members into Member objects using the area's view. Null entries and
     * members that do not resolve are left out of the map. The field modelCacheHelper is read
     * directly, so getModelCacheHelper must have run before.
     */
    private Map<String, Member> getAreaPageViewDimMemIds(MultiAreaManager multiAreaManager) {
        Map<String, Member> apvDimMemIds = new HashMap<>(16);
        Map<String, PageViewDimMember> pageViewDimMemberMap = multiAreaManager.getAreaPageViewDims();
        if (pageViewDimMemberMap != null && pageViewDimMemberMap.size() > 0) {
            for (Map.Entry<String, PageViewDimMember> entry : pageViewDimMemberMap.entrySet()) {
                PageViewDimMember pageViewDimMember = entry.getValue();
                if (pageViewDimMember == null)
                    continue;
                String dimNumber = entry.getKey();
                String memNumber = pageViewDimMember.getNumber();
                Member member = modelCacheHelper.getMember(dimNumber,
                        DimensionViewServiceHelper.getViewId(ebSpreadManager.getDimemsionViews(), dimNumber, multiAreaManager.getAreaIndex()),
                        memNumber);
                if (member != null)
                    apvDimMemIds.put(dimNumber, member);
            }
        }
        return apvDimMemIds;
    }

    /**
     * Walks up when rows float, or left when columns float, from the given relative cell until a
     * cell has a scope. It returns that cell's user object, or null on reaching index -1. Example:
     * with the scope at relative row 4, a start at row 7 checks rows 7, 6, 5 and 4.
     */
    public static UserObject getFloatCellUserObject(MultiAreaManager multiAreaManager, int realrow, int realcol) {
        while (realrow >= 0 && realcol >= 0) {
            ECell cell = multiAreaManager.getData().getDataSheet().getECellNotAdd(realrow, realcol);
            if (cell != null && cell.hasUserObject() && cell.getUserObject("scope") != null) {
                return cell.getUserObject();
            }
            if (multiAreaManager.getFloatonWhere() == 0) {
                realrow--;
            } else {
                realcol--;
            }
        }
        return null;
    }

    /**
     * 通过复制粘贴进行浮动
     *
     * @param floatPasteCells 按分区分组的粘贴单元格
     * @param excelClient
     */
    public Map<String, List<FloatPasteInfo>> autofloatByCtrlVs(Map<MultiAreaManager, List<ECell>> floatPasteCells, boolean excelClient) {
        // The action type is set first, so the writes below take the manual-change path and skip
        // the controller step in lockOrUnlockCell. With nothing pasted, the map kept from earlier
        // calls is returned unchanged.
        this.setActionType("autofloatByCtrlVs");
        if (floatPasteCells == null || floatPasteCells.size() == 0) {
            return floatPasteInfoMap;
        }

        List<ECell> nullCells = new ArrayList<>(16);
        boolean isAlreadyTip = false;
        boolean excludeOrgFilter = SpreadConfigUtils.getFloatReportNeedFilterCurrentEntity();
        //遍历设置当前所有分区的
        for (Map.Entry<MultiAreaManager, List<ECell>> multiAreaManagerListEntry : floatPasteCells.entrySet()) {
            // For each area, pasted cells are grouped by scope cell, the distinct texts are
            // collected, the scope members are worked out and matched, and then each cell is
            // filled or reported.
            MultiAreaManager multiAreaManager = multiAreaManagerListEntry.getKey();
            List<ECell> cells = multiAreaManagerListEntry.getValue();
            //先按照作用域格子分组
            Map<ECell, List<ECell>> splitcells = splitByScopeCell(cells, multiAreaManager);
            for (Map.Entry<ECell, List<ECell>> cellsEntry : splitcells.entrySet()) {
                // Groups with a null scope are skipped, so cells whose column had no scope are not
                // changed here.
                if (cellsEntry.getKey() == null || cellsEntry.getValue() == null) {
                    continue;
                }
                IRowColDimensionEntry dimensionEntry = (IRowColDimensionEntry) cellsEntry.getKey().getUserObject("scope");
                Set<String> valuesset = new HashSet<>();
                initValuesMap(multiAreaManager, valuesset, cellsEntry.getValue());
                //如果valuesset为空，就不需要后续操作了
                if (valuesset.size() <= 0) {
                    // A group with no non-empty text needs no matching. initValuesMap has already
                    // cleared its null cells.
                    continue;
                }
                String dimNumber = null;
                // The area's view is stored on the dimension entry, so both scope resolution and
                // exclusion lookups use the same view.
                if (dimensionEntry instanceof DefaultRowColDimensionEntry) {
                    if (multiAreaManager.getEbSpreadManager() != null && dimensionEntry.getDimension() != null) {
                        dimNumber = dimensionEntry.getDimension().getNumber();
                        Map<String, Long> dimensionViews = multiAreaManager.getEbSpreadManager().getDimemsionViews();
                        Long viewId = DimensionViewServiceHelper.getViewId(dimensionViews,
                                dimensionEntry.getDimension().getNumber(), multiAreaManager.getAreaIndex());
                        if (IDUtils.isNotNull(viewId)) {
                            ((DefaultRowColDimensionEntry) dimensionEntry).setViewId(String.valueOf(viewId));
                        }
                    }
                }  //根据维度结构确定该scopecell的范围
                // The scope members are the candidate pool for matching. For Entity, unless the
                // configuration turns the filter off, only the current entity and the members
                // whose long number starts with its long number plus "!" are kept. Example: long
                // number "A!B" keeps "A!B!C" but not "A!BC". The remaining pool then goes to
                // exactSearch and dealEveryCellWithResults.
                Set<Member> scopeMembers = multiAreaManager.getEbSpreadManager().resolveScopeByDimensionEntry(dimensionEntry,
                        multiAreaManager.getAreaIndex());
                // 会计主体只保留当前组织及其下级成员
                if (SysDimensionEnum.Entity.getNumber().equals(dimNumber) && formView != null) {
                    String currentOrgNumber = formView.getPageCache().get("current_entity_number");
                    String currentOrgLongNumber = formView.getPageCache().get("current_entity_longnumber");
                    if (StringUtils.isNotEmpty(currentOrgNumber) && StringUtils.isNotEmpty(currentOrgLongNumber) && !excludeOrgFilter) {
                        scopeMembers = scopeMembers.stream()
                                .filter(e -> (currentOrgNumber.equals(e.getNumber())
                                        || (e.getLongNumber() != null && e.getLongNumber().startsWith(currentOrgLongNumber + "!"))))
                                .collect(Collectors.toSet());
                    }
                }
                //精确检索
                Map<String, Set<Member>> results = exactSearch(valuesset, scopeMembers);
                //然后遍历里面的格子
                dealEveryCellWithResults(multiAreaManager, cellsEntry.getValue(), results, nullCells, cellsEntry.getKey(),
                        excelClient, isAlreadyTip);
            }
        }

        // Lock and style controllers run once after every area has been pasted.
        handleLockAndStyleControllers();

        // Cells cleared during matching are emptied in the container in one update.
        if (nullCells.size() > 0) {
            getspreadContainer().updateCellValue2(nullCells);
        }

        return floatPasteInfoMap;
    }

    /**
     * @param areaFloatMembers
     * @param refreshAllAreas  true refresh count rows for all areas
     */
    public void autoFloatByMember(List<FloatRows> areaFloatMembers, int count, boolean refreshAllAreas) {
        // With null input, the queue is read from the page cache. Otherwise the given rows are
        // grouped by area number into a new queue, which replaces any cached one when saved. An
        // empty queue clears the cache entry and returns.
        this.setActionType("autoFloatByMember");

        //如果areaFloatMembers为null，从缓存中读取待刷新的浮动行
        Map<String, List<FloatRows>> floatRowsByArea = new HashMap<>(16);
        if (areaFloatMembers == null) {
            // 取缓存，插入行数据
            String areaFloatMembersStr = getView().getPageCache().getBigObject("areaFloatMembers");
            if (areaFloatMembersStr != null) {
                floatRowsByArea = (Map<String, List<FloatRows>>) NewGzipUtils.unCompressFormBase64(areaFloatMembersStr);
            }
        } else {
            for (FloatRows fr : areaFloatMembers) {
                List<FloatRows> frs = floatRowsByArea.computeIfAbsent(fr.getNumber(), f -> new LinkedList<>());
                frs.add(fr);
            }
        }

        if (floatRowsByArea == null || floatRowsByArea.isEmpty()) {
            getView().getPageCache().putBigObject("areaFloatMembers", null);
            return;
        }

        // subMap removes the rows it returns from the queue. The remaining queue is saved before
        // any row is written, so checkLastRow sees only what is still pending and the next call
        // continues from there.
        Map<String, List<FloatRows>> toRefresh = subMap(floatRowsByArea, count, refreshAllAreas);
        String areaFloatMembersStr = NewGzipUtils.compressToBase64(floatRowsByArea);
        getView().getPageCache().putBigObject("areaFloatMembers", areaFloatMembersStr);

        boolean updated = false;
        if (ebSpreadManager != null) {
            // Areas are filled in the spread manager's area order, and each area's batches in
            // queue order.
            for (MultiAreaManager multiAreaManager : ebSpreadManager.getMultiAreaManager()) {
                List<FloatRows> floatRows;
                if ((floatRows = toRefresh.get(multiAreaManager.getAreaIndex())) != null) {
                    for (FloatRows fr : floatRows) {
                        setValuesIntoSpreadManager(fr);
                        updated = true;
                    }
                }
            }
        }

        // Controllers run only when something was written, and not during the first data refresh.
        if (updated && !isFirstRefreshData) {
            handleLockAndStyleControllers();
        }
    }

    /**
     * Takes at most count member rows and removes them from areaFloatMembers. With
     * refreshAllAreas, each area gives up to count rows. Otherwise areas are sorted by top row and
     * the count is shared across them. Example: count 100, area A1 with 60 rows and A20 with 70
     * rows: A1 gives all 60 and is removed, A20 gives 40 and keeps 30. A count of zero or less
     * returns an empty map.
     */
    private Map<String, List<FloatRows>> subMap(Map<String, List<FloatRows>> areaFloatMembers, int count,
                                                boolean refreshAllAreas) {
        Map<String, List<FloatRows>> result = new HashMap<>(areaFloatMembers.size());
        if (areaFloatMembers == null || areaFloatMembers.isEmpty() || count <= 0) {
            return result;
        }
        if (refreshAllAreas) {
            for (Map.Entry<String, List<FloatRows>> entry : areaFloatMembers.entrySet()) {
                result.put(entry.getKey(), subList(entry.getValue(), count));
            }
            return result;
        }
        List<String> areaIndexes = new ArrayList<>(areaFloatMembers.keySet());
        areaIndexes.sort(Comparator.comparingInt(areaKey -> ExcelUtils.pos2Point(areaKey).y));
        int remainingCnt = count;
        for (String areaIndex : areaIndexes) {
            if (remainingCnt <= 0) {
                break;
            }
            List<FloatRows> subList = subList(areaFloatMembers.get(areaIndex), remainingCnt);
            for (FloatRows f : subList) {
                remainingCnt -= f.getFloatRows().size();
            }
            List<FloatRows> frs = result.computeIfAbsent(areaIndex, f -> new LinkedList<>());
            frs.addAll(subList);
            if (areaFloatMembers.get(areaIndex).isEmpty()) {
                areaFloatMembers.remove(areaIndex);
            }
        }
        return result;
    }

    /**
     * Whole FloatRows that fit in the remaining count are moved from the source to the result. A
     * larger one is split: a copy with the same area, seq, dimensions, range type and formats
     * takes the first rows, and the source keeps the rest. Example: count 5 and sizes [3, 4] move
     * the first entry whole, then 2 rows of the second, leaving 2 rows in the source.
     */
    private List<FloatRows> subList(List<FloatRows> sourceList, int count) {
        List<FloatRows> result = new LinkedList<>();
        if (sourceList == null || count <= 0) {
            return result;
        }
        int remainingCnt = count;
        Iterator<FloatRows> it = sourceList.iterator();
        while (it.hasNext() && remainingCnt > 0) {
            FloatRows fr = it.next();
            List<FloatRows.FloatRow> memberRows = fr.getFloatRows();
            if (memberRows.size() <= remainingCnt) {
                result.add(fr);
                remainingCnt -= memberRows.size();
                it.remove();
                continue;
            }
            FloatRows _fr = new FloatRows(fr.getNumber(), fr.getSeq(), fr.getFloatDims());
            _fr.setRangeType(fr.getRangeType());
            _fr.setFloatRows(new ArrayList<>(memberRows.subList(0, remainingCnt)));
            _fr.setFormatDtos(fr.getFormatDtos());
            result.add(_fr);
            fr.setFloatRows(new ArrayList<>(memberRows.subList(remainingCnt, memberRows.size())));
        }
        return result;
    }

    /**
     * Writes one queued batch into its area. It records the block's seq, finds the scope cell of
     * every float dimension in that block, and for each dimension starts at the first empty float
     * cell under its scope. It then resolves the i-th item of each row into a Member and calls
     * setValueIntoSpreadManager at that cell's absolute position with the matching total-title
     * format.
     */
    private void setValuesIntoSpreadManager(FloatRows floatRows) {
        // 数据
        if (floatRows == null
                || floatRows.getFloatRows() == null
                || floatRows.getFloatRows().size() <= 0) {
            return;
        }
        // 分区
        List<MultiAreaManager> multiAreaManagers = ((FixSpreadManager) ebSpreadManager).getMultiAreaManager();
        MultiAreaManager multiAreaManager = null;
        for (MultiAreaManager areaManager : multiAreaManagers) {
            if (floatRows.getNumber().equals(areaManager.getAreaIndex())) {
                multiAreaManager = areaManager;
                break;
            }
        }
        // Areas that are missing or that float across columns are skipped.
        if (multiAreaManager == null || multiAreaManager.getFloatonWhere() != 0) {
            return;
        }
        Long viewId = null;
        // 区域内的第几个浮动区域
        int floatSeq = floatRows.getSeq();
        // checkLastRow reads this seq to decide whether the trailing slot of a total block may be
        // inserted.
        getView().getPageCache().put("floatSeq", floatSeq + "");

        // 浮动维度
        List<String> floatDims = floatRows.getFloatDims();
        // The scope cells are keyed by dimension number. A float dimension without a scope cell in
        // this block is skipped.
        Map<String, Long> dimensionViews = multiAreaManager.getEbSpreadManager().getDimemsionViews();
        // 填入不同维度，不同行
        Map<String, ECell> scopeCells = getScopeCells(multiAreaManager, floatSeq);
        ISheet sheet = multiAreaManager.getData().getDataSheet();
        if (scopeCells == null || scopeCells.size() <= 0) {
            return;
        }
        MultiAreaManager.ValueArea valueAreaStart = multiAreaManager.getValueAreaStart();
        for (int i = 0; i < floatDims.size(); i++) {
            String dimNumber = floatDims.get(i);
            ECell scopeCell = scopeCells.get(dimNumber);
            if (scopeCell == null) {
                continue;
            }
            // 在维度标题格下方，找到浮动标志且值为空的格
            ECell firstEmptyFloatCell = getFirstEmptyFloatCell(sheet, scopeCell.getRow(), scopeCell.getCol());
            if (firstEmptyFloatCell == null) {
                continue;
            }
            //动态表合计带序号
            if (floatRows.getRangeType() == 1 && multiAreaManager.getFixReportRowSeqDto() != null && multiAreaManager.getFixReportRowSeqDto().isTotalRowNeedSeq()) {
                // The first row's position sets the sequence base. Total batches set it only when
                // totals are numbered, so otherwise the previous value stays.
                floatBeforeRowCount = floatRows.getFloatRows().get(0).getIndexInArea();
            } else if (floatRows.getRangeType() == 0) {
                floatBeforeRowCount = floatRows.getFloatRows().get(0).getIndexInArea();
            }
            // Absolute coordinates are the value area start plus the relative position of the
            // first empty float cell.
            int absRowStart = valueAreaStart.getRow_start() + firstEmptyFloatCell.getRow();
            int absColStart = valueAreaStart.getCol_start() + firstEmptyFloatCell.getCol();
            List<Member> members = new ArrayList<>(floatRows.getFloatRows().size());
            for (FloatRows.FloatRow floatRow : floatRows.getFloatRows()) {
                String memNumber = floatRow.getColItems().get(i);
                // The area's own view comes first, then the global view. Numbers that do not
                // resolve give null members, which take up a slot and leave it empty.
                viewId = dimensionViews.get(dimNumber + "_" + multiAreaManager.getAreaIndex());
                if (IDUtils.isNull(viewId)) {
                    viewId = dimensionViews.get(dimNumber);
                }

                Member member = this.getModelCacheHelper().getMember(dimNumber, viewId, memNumber);
                members.add(member);
            }

            FixReportTotalTitleFormatDto fixReportTotalTitleFormatDto = null;
            if (CollectionUtils.isNotEmpty(floatRows.getFormatDtos())) {
                for (FixReportTotalTitleFormatDto formatDto : floatRows.getFormatDtos()) {
                    if (dimNumber.equals(formatDto.getDimNumber())) {
                        fixReportTotalTitleFormatDto = formatDto;
                        break;
                    }
                }
            }

            // Fixed cells are redrawn, locks are handled and relation filling is on. No adjustment
            // records are collected.
            setValueIntoSpreadManager(members, multiAreaManager, absRowStart, absColStart, true, true, true, fixReportTotalTitleFormatDto, null);
        }
    }

    /**
     * 根据scopecell的行获取其所有维度scopecell
     */
    private Map<String, ECell> getScopeCells(MultiAreaManager mulManager, int floatSeq) {
        // Scans rows from the top and counts only the first scope cell in each row. The
        // floatSeq-th such row, counting from 0, gives that cell and every scope cell to its right
        // up to the value area, keyed by dimension number. Example: scope rows 2 and 9 with
        // floatSeq 1 give row 9's scope cells. Column floating, a negative seq, or too few scope
        // rows give an empty map.
        Map<String, ECell> scopeCells = new HashMap<>(16);
        if (mulManager == null || mulManager.getFloatonWhere() != 0 || floatSeq < 0) {
            return scopeCells;
        }
        ISheet sheet = mulManager.getData().getDataSheet();
        ECell cell;
        int tempSeq = 0;
        for (int r = 0; r < sheet.getMaxRowCount(); r++) {
            int c = 0;
            while (c < sheet.getMaxColumnCount()) {
                cell = sheet.getECellNotAdd(r, c);
                if (!isScopeCell(cell)) {
                    c++;
                    continue;
                }
                if (tempSeq == floatSeq) {
                    int scopeCellRow = cell.getRow();
                    int scopeCellCol = cell.getCol();
                    IRowColDimensionEntry scope = (IRowColDimensionEntry) cell.getUserObject("scope");
                    scopeCells.put(scope.getDimension().getNumber(), cell);
                    for (int col = scopeCellCol + 1; col < sheet.getValueAreaColStart(); col++) {
                        cell = sheet.getECellNotAdd(scopeCellRow, col);
                        if (!isScopeCell(cell)) {
                            continue;
                        }
                        scope = (IRowColDimensionEntry) cell.getUserObject("scope");
                        scopeCells.put(scope.getDimension().getNumber(), cell);
                    }
                    return scopeCells;
                }
                tempSeq++;
                break;
            }
        }
        return scopeCells;
    }

    // 取有浮动、值为空的第一个格
    private ECell getFirstEmptyFloatCell(ISheet sheet, int startRow, int col) {
        // Scans down one column from startRow inclusive and returns the first float cell with no
        // value, or null when the column has none.
        if (sheet != null) {
            ECell cell;
            for (int r = startRow; r < sheet.getMaxRowCount(); r++) {
                cell = sheet.getECellNotAdd(r, col);
                if (cell != null && cell.isFloatCell() && cell.getValue() == null) {
                    return cell;
                }
            }
        }
        return null;
    }

    // 取有浮动、值不为空的最后一个格
    private ECell getLastFloatCell(ISheet sheet, int startRow) {
        // Scans rows upward from startRow, each row left to right, and returns the first float
        // cell that has a value.
        if (sheet != null) {
            ECell cell;
            for (int r = startRow; r >= 0; r--) {
                for (int c = 0; c < sheet.getMaxColumnCount(); c++) {
                    cell = sheet.getECellNotAdd(r, c);
                    if (cell != null && cell.isFloatCell() && cell.getValue() != null) {
                        return cell;
                    }
                }
            }
        }
        return null;
    }

    private boolean isScopeCell(ECell cell) {
        return cell != null && cell.isFloatCell() && cell.getUserObject("scope") != null;
    }

    public IFormView getView() {
        return formView;
    }

    public ISpreadContainer getspreadContainer() {
        return spreadContainer;
    }

    /**
     * The cache is built once for the model of the spread manager and kept for the life of this
     * helper.
     */
    public IModelCacheHelper getModelCacheHelper() {
        if (this.modelCacheHelper == null) {
            this.modelCacheHelper = ModelCacheContext.getOrCreate(ebSpreadManager.getModelobj().getId());
        }
        return this.modelCacheHelper;
    }

    /**
     * 将cells按照作用域cell进行分组，并记录到splitmap中
     * 当遇到没有作用域的cell，用同列上面第一个作用域格子作为作用域
     *
     * @param cells
     */
    private Map<ECell, List<ECell>> splitByScopeCell(List<ECell> cells, MultiAreaManager multiAreaManager) {
        // Groups the pasted cells by scope cell, keeping their order. For row floating, the scope
        // found for the first cell of each column is remembered, even when it is null. Later cells
        // of that column without their own scope use it. Example: pasted cells at rows 5, 6 and 7
        // of one column, where only row 5 has a scope, all share row 5's scope.
        Map<ECell, List<ECell>> splitmap = new LinkedHashMap<>(16);
        if (cells == null || cells.size() == 0) {
            return splitmap;
        }
        // 每列第一个单元格的作用域
        Map<Integer, ECell> firstScopeCell = new LinkedHashMap<>(16);
        for (ECell cell : cells) {
            Integer colIndex = cell.getCol();
            ECell scopecell = multiAreaManager.getScopeCell(cell.getRow(), cell.getCol());
            if (multiAreaManager.getFloatonWhere() == 0) {
                if (!firstScopeCell.containsKey(colIndex)) {
                    firstScopeCell.put(colIndex, scopecell);
                }
            }

            // 如果当前cell没有作用域，那么用它上面的来当作它的作用域
            if (scopecell == null && firstScopeCell.containsKey(colIndex)) {
                scopecell = firstScopeCell.get(colIndex);
            }
            List<ECell> splitcells = splitmap.get(scopecell);
            if (splitcells == null) {
                splitcells = new ArrayList<>(16);
                splitmap.put(scopecell, splitcells);
            }
            splitcells.add(cell);
        }
        return splitmap;
    }

    /**
     * Paste results keyed by dimension number. Entries build up over every autofloatByCtrlVs call
     * on this instance. openFloatPasteForm removes only the entries with deal 3 before sending the
     * rest to the paste form.
     */
    private final Map<String, List<FloatPasteInfo>> floatPasteInfoMap = new LinkedHashMap<>(16);

    /**
     * 精确检索得到结果后处理对应cell
     *
     * @param multiAreaManager
     * @param cells
     * @param results
     * @param nullCells
     * @param scopeCell
     * @param excelClient      是否为Excel客户端粘贴
     */
    private void dealEveryCellWithResults(MultiAreaManager multiAreaManager, List<ECell> cells, Map<String, Set<Member>> results, List<ECell> nullCells, ECell scopeCell, boolean excelClient, boolean isAlreadyTip) {
        // For each pasted text with a value, it works out whether exactly one member matches. A
        // single match that the template's exclusions do not remove is written. A single excluded
        // match is cleared with a one-time tip. All other cases clear the cell and add a
        // FloatPasteInfo entry describing what the paste form should offer.
        MultiAreaManager.ValueArea valueRowColStart = multiAreaManager.getValueAreaStart();
        Map<String, Long> dimViews = ebSpreadManager.getDimemsionViews();

        for (ECell cell : cells) {
            String value = String.valueOf(cell.getUserObject("needPasteValue"));
            if (StringUtils.isEmpty(value)) {
                continue;
            }
            int realRow = cell.getRow() + valueRowColStart.getRow_start();
            int realCol = cell.getCol() + valueRowColStart.getCol_start();
            Member searchedMem = null;
            Member latestMem = null;
            boolean noneSearch;
            // With no search results nothing matched. Otherwise the pluggable IFloatPasteControl
            // returns the (no match, single member, latest member) triple.
            if (results == null || results.size() == 0) {
                noneSearch = true;
            } else {
                Set<Member> result = results.get(value);
                IFloatPasteControl floatPasteControl = IFloatPasteControl.getControl();
                floatPasteControl.setFormView(formView);
                Triple<Boolean, Member, Member> matchMember = floatPasteControl.getMatchMember(result);
                noneSearch = matchMember.getLeft();
                searchedMem = matchMember.getMiddle();
                latestMem = matchMember.getRight();

            }
            IRowColDimensionEntry dimensionEntry = (IRowColDimensionEntry) scopeCell.getUserObject("scope");
            Set<String> exMemberNumber = new HashSet<>(16);
            // Excluded template members are expanded by their own scope into plain numbers. Both
            // single matches and the quick-add default parent are checked against these numbers.
            for (IDimensionMember member : dimensionEntry.getMembers()) {
                boolean isExclude = ((DefaultDimMember) member).getIsExclude();
                if (isExclude) {
                    List<Member> member1 = this.getModelCacheHelper().getMember(dimensionEntry.getDimension().getNumber()
                            , IDUtils.toLong(((DefaultRowColDimensionEntry) dimensionEntry).getViewId()), member.getNumber(), member.getScope());
                    if (CollectionUtils.isNotEmpty(member1)) {
                        exMemberNumber.addAll(member1.stream().map(x -> x.getNumber()).collect(Collectors.toSet()));
                    }
                }
            }

            // 检索到单一成员
            if (searchedMem != null) {
                //如果检索的到的成员，是排除在浮动范围的成员，不做设值处理
                if (CollectionUtils.isNotEmpty(exMemberNumber) && exMemberNumber.contains(searchedMem.getNumber())) {
                    // The tip flag is a parameter, and Java passes it by value, so a caller's
                    // later calls start with its own flag again.
                    ECell tempcell = new ECell();
                    tempcell.setRow(realRow);
                    tempcell.setCol(realCol);
                    nullCells.add(tempcell);
                    if (!isAlreadyTip) {
                        getView().showTipNotification(ResManager.loadKDString("粘贴内容包含模板设置的移除成员、已自动清除。", "AutoFloatHelper_5", "epm-eb-spread"));
                        isAlreadyTip = true;
                    }
                } else {
                    // The matched number is written to the paste cell and then placed through the
                    // normal overload. That overload does the relation filling and row locking for
                    // the manual change.
                    cell.setValue(searchedMem.getNumber());
                    cell.setUserObject("number", searchedMem.getNumber());
                    setValueIntoSpreadManager(Lists.newArrayList(searchedMem), multiAreaManager, realRow, realCol, true, null);
                }
            } else {
                // 如果没有检索到单个成员，也要清除当前单元格
                if (multiAreaManager.getFloatonWhere() == 0) {
                    // Without a single match the model member is removed, so the cell stops
                    // counting as filled.
                    List<CellDimMember> cellDimMembers = multiAreaManager.getRowpartitionDimMems().get(cell.getRow());
                    if (cellDimMembers != null) {
                        cellDimMembers.set(cell.getCol(), null);
                    }
                } else {
                    multiAreaManager.getColpartitionDimMems().get(cell.getCol()).set(cell.getRow(), null);
                }

                ECell tempcell = new ECell();
                tempcell.setRow(realRow);
                tempcell.setCol(realCol);
                nullCells.add(tempcell);

                FloatPasteInfo floatPasteInfo = new FloatPasteInfo();
                //置位
                floatPasteInfo.setPosition(ExcelUtils.xy2Pos(realCol, realRow));
                //显示名称
                floatPasteInfo.setPasteValue(value);
                //检索结果标志：找到或者未找到
                floatPasteInfo.setCheckResult(noneSearch ? 0 : 1);
                // The position uses absolute coordinates. checkResult is 0 when nothing matched
                // and 1 when several members matched.
                floatPasteInfo.setAreaIndex(multiAreaManager.getAreaIndex());
                //回填：属性
                Map<String, List<PropertyObj>> dimPropertys = new HashMap<>(16);
                // Properties come from the area setting whose range starts with this area index.
                // When several match, the last one wins.
                List<IMultiAreaSetting> areaRanges = templateModel.getAreaRanges();
                for (IMultiAreaSetting areaSetting : areaRanges) {
                    String[] split = areaSetting.getAreaRange().split(":");
                    if (split.length > 1 && split[0].equals(multiAreaManager.getAreaIndex())) {
                        dimPropertys = areaSetting.getDimPropertys();
                    }
                }

                floatPasteInfo.setQuickAddNew(dimensionEntry.isQuickAddNew());
                floatPasteInfo.setDimNumber(dimensionEntry.getDimension().getNumber());
                List<PropertyObj> propertyObjs = dimPropertys.get(dimensionEntry.getDimension().getNumber());
                floatPasteInfo.setDimPropertys(propertyObjs == null ? new ArrayList<>(10) : propertyObjs);
                //动态表属性回填
                if (excelClient && propertyObjs != null && propertyObjs.size() > 0) {
                    // Only Excel-client pastes get the full list of property values, loaded from
                    // the database.
                    setPropMemberObj(propertyObjs, floatPasteInfo);
                }

                //回填：viewId
                floatPasteInfo.setViewId(DimensionViewServiceHelper.getViewId(dimViews, dimensionEntry.getDimension().getNumber(), multiAreaManager.getAreaIndex()));

                // When nothing matched and the default parent for quick-add is excluded, a
                // KDBizException stops the whole paste. When several matches exist, the same
                // condition only turns quick-add off for this entry.
                boolean canAdd = true;
                if (CollectionUtils.isNotEmpty(exMemberNumber) && dimensionEntry.isQuickAddNew() && noneSearch) {
                    if (exMemberNumber.contains(dimensionEntry.getDefaultParentNum())) {
                        throw new KDBizException(ResManager.loadKDString("新增成员默认上级在浮动设置移除成员范围内，请调整模板浮动成员设置。",
                                "AutoFloatHelper_4", "epm-eb-spread"));
                    }
                }

                if (CollectionUtils.isNotEmpty(exMemberNumber) && dimensionEntry.isQuickAddNew() && !noneSearch) {
                    if (exMemberNumber.contains(dimensionEntry.getDefaultParentNum())) {
                        canAdd = false;
                    }
                }

                floatPasteInfo.setParentNumber(dimensionEntry.getDefaultParentNum());

                // deal 1 offers quick-add of a new member. deal 2 offers a choice among several
                // matches with the latest one preselected and its properties. deal 3 means the
                // text is out of range and is only reported.
                if (dimensionEntry.isQuickAddNew() && noneSearch) {
                    floatPasteInfo.setDeal(1);
                } else if (!noneSearch && latestMem != null) {
                    floatPasteInfo.setDeal(2);
                    Map<String, Map<String, String>> defaultProp = this.getPropByMember(results.get(value));
                    floatPasteInfo.setDefaultProp(defaultProp);
                    floatPasteInfo.setSelectedId(latestMem.getId());
                    floatPasteInfo.setNumber(latestMem.getNumber());
                    floatPasteInfo.setName(latestMem.getName());
                    floatPasteInfo.setShowNumber(latestMem.getShowNumber());
                } else {
                    floatPasteInfo.setDeal(3);
                }

                if (!canAdd) {
                    floatPasteInfo.setParentNumber(null);
                    floatPasteInfo.setQuickAddNew(false);
                }

                // Entries are grouped by dimension number in the map kept on the instance.
                List<FloatPasteInfo> list = floatPasteInfoMap.computeIfAbsent(dimensionEntry.getDimension().getNumber(), v -> new ArrayList<>(10));
                list.add(floatPasteInfo);
            }
        }
    }

    /**
     * 功能描述: 获取成员属性值
     *
     * @param memberSet
     * @return
     */
    public Map<String, Map<String, String>> getPropByMember(Set<Member> memberSet) {
        // Returns member number to {property number: property value number}. It reads the property
        // value links of all members in one query, then the value objects, and matches them by id.
        // Example: a member "P01" linked to a "Color" value "Red" gives {"P01": {"Color": "Red"}}.
        // When two members share an id, the first number is kept.
        Map<String, Map<String, String>> memberProps = new HashMap<>(16);
        if (CollectionUtils.isEmpty(memberSet)) {
            return memberProps;
        }
        Map<Long, String> idNumberMap = memberSet.stream().collect(Collectors.toMap(BaseCache::getId, BaseCache::getNumber, (v1, v2) -> v1));
        List<Object> memberIds = new ArrayList<>(idNumberMap.keySet());
        List<Map<String, Object>> maps = CustomPropertyUtils.queryAllPropertyValue(memberIds);
        Set<Long> propValueIdSet = new HashSet<>(16);
        Map<Long, Set<Long>> memberPropValueMap = new HashMap<>(16);
        if (CollectionUtils.isNotEmpty(maps)) {
            for (Map<String, Object> map : maps) {
                Set<Long> propValueIds = memberPropValueMap.computeIfAbsent((Long) map.get("fid"), v -> new HashSet<>(16));
                propValueIds.add((Long) map.get("fpropertyvalueid"));
                propValueIdSet.add((Long) map.get("fpropertyvalueid"));
            }
        }

        //查询属性值 and 属性
        Map<Object, DynamicObject> customPropertyValue = CustomPropertyUtils.getCustomPropertyValue(propValueIdSet, null);
        // Each value object is checked against every member's link set, so a value shared by
        // several members appears under each of them.
        Collection<DynamicObject> values = customPropertyValue.values();
        for (DynamicObject value : values) {
            for (Map.Entry<Long, Set<Long>> entry : memberPropValueMap.entrySet()) {
                Set<Long> propValueIds = entry.getValue();
                if (propValueIds.contains(value.getLong("id"))) {
                    Long memberId = entry.getKey();
                    String memberNumber = idNumberMap.get(memberId);
                    Map<String, String> propMap = memberProps.computeIfAbsent(memberNumber, v -> new HashMap<>(16));
                    propMap.put(value.getString("property.number"), value.getString("number"));
                }
            }

        }
        return memberProps;

    }

    /**
     * Matches pasted texts exactly against the pool by name, number or show number. Name matches
     * win; without them show-number matches are used, and otherwise number matches. Example:
     * "Sales" is the name of two members and the number of a third, which returns {"Sales": {both
     * named members}}. The show-number map is keyed by the member's number, not its show number.
     */
    public Map<String, Set<Member>> exactSearch(Set<String> valueSet, Set<Member> scopeMembers) {
        Map<String, Set<Member>> nameMatchMembers = new HashMap<>(16);
        Map<String, Set<Member>> numberMatchMembers = new HashMap<>(16);
        Map<String, Set<Member>> showNumberMatchMembers = new HashMap<>(16);
        for (Member member : scopeMembers) {
            if (valueSet.contains(member.getName())) {
                Set<Member> members = nameMatchMembers.computeIfAbsent(member.getName(), v -> new HashSet<>(16));
                members.add(member);
            }
            if (valueSet.contains(member.getNumber())) {
                Set<Member> members = numberMatchMembers.computeIfAbsent(member.getNumber(), v -> new HashSet<>(16));
                members.add(member);
            }
            if (valueSet.contains(member.getShowNumber())) {
                Set<Member> members = showNumberMatchMembers.computeIfAbsent(member.getNumber(), v -> new HashSet<>(16));
                members.add(member);
            }
        }
        if (nameMatchMembers.isEmpty()) {
            if (showNumberMatchMembers.isEmpty()) {
                return numberMatchMembers;
            } else {
                return showNumberMatchMembers;
            }
        }
        return nameMatchMembers;
    }

    /**
     * 设置属性
     *
     * @param propertyObjs
     * @param floatPasteInfo
     */
    public void setPropMemberObj(List<PropertyObj> propertyObjs, FloatPasteInfo floatPasteInfo) {
        // Each property gets its values from one query sorted by dseq. A property with no stored
        // values keeps its current entries.
        if (floatPasteInfo == null || propertyObjs == null || propertyObjs.size() == 0) {
            return;
        }
        for (PropertyObj propertyObj : propertyObjs) {
            DynamicObjectCollection dynamicObjects = queryDimensionPropertyValue(propertyObj.getId(), "id,number,name,dseq");
            if (dynamicObjects.size() > 0) {
                List<PropertyMemObj> propertyMemObjs = new ArrayList<>(dynamicObjects.size());
                for (DynamicObject dynamicObject : dynamicObjects) {
                    PropertyMemObj propertyMemObj = new PropertyMemObj(dynamicObject.getLong("id"), dynamicObject.getString("name"), dynamicObject.getString("number"), 10);
                    propertyMemObj.setDseq(dynamicObject.getInt("dseq"));
                    propertyMemObjs.add(propertyMemObj);
                }
                propertyObj.setPropertyValueEntries(propertyMemObjs);
            }
        }
    }

    public DynamicObjectCollection queryDimensionPropertyValue(Long propertyId, String selectFields) {
        // Returns the rows of "eb_custompropertyvalue" for the property, sorted by dseq ascending.
        QFilter qFilter = new QFilter("property", "=", propertyId);
        return QueryServiceHelper.query(
                "eb_custompropertyvalue",
                selectFields,
                new QFilter[]{qFilter},
                "dseq asc"
        );
    }

    private void initValuesMap(MultiAreaManager multiAreaManager, Set<String> valuesset, List<ECell> cells) {

        // A null paste value removes the model member at that cell. An empty string leaves the
        // member in place and is not searched. Repeated texts are searched only once because the
        // set drops duplicates.
        boolean floatOnRow = multiAreaManager.getFloatonWhere() == 0;
        for (ECell cell : cells) {
            String value = cell.getUserObject("needPasteValue") == null ? null : String.valueOf(cell.getUserObject("needPasteValue"));
            if (floatOnRow) {
                if (value == null) {
                    multiAreaManager.getRowpartitionDimMems().get(cell.getRow()).set(cell.getCol(), null);
                }
            } else {
                if (value == null) {
                    multiAreaManager.getColpartitionDimMems().get(cell.getCol()).set(cell.getRow(), null);
                }
            }
            if (StringUtils.isEmpty(value)) {
                continue;
            }
            valuesset.add(value);
        }

    }

    public void openFloatPasteForm() {
        // Entries with deal 3 are removed and their texts joined with "、" for one tip. A dimension
        // left with no entries is removed, so an empty map means no form is needed.
        Iterator<Map.Entry<String, List<FloatPasteInfo>>> iterator = floatPasteInfoMap.entrySet().iterator();
        StringBuilder stringBuilder = new StringBuilder();
        while (iterator.hasNext()) {
            Map.Entry<String, List<FloatPasteInfo>> next = iterator.next();
            List<FloatPasteInfo> value = next.getValue();
            Iterator<FloatPasteInfo> infoIterator = value.iterator();
            while (infoIterator.hasNext()) {
                FloatPasteInfo pasteInfo = infoIterator.next();
                if (3 == pasteInfo.getDeal()) {
                    stringBuilder.append(pasteInfo.getPasteValue()).append("、");
                    infoIterator.remove();
                }
            }
            value.removeIf(floatPasteInfo -> 3 == floatPasteInfo.getDeal());
            if (CollectionUtils.isEmpty(value)) {
                iterator.remove();
            }
        }

        // The trailing separator is cut off before the texts go into the tip.
        if (StringUtils.isNotEmpty(stringBuilder.toString())) {
            getView().showTipNotification(ResManager.loadResFormat("粘贴的“%s”不在浮动范围内，请修改粘贴内容或调整预算模板配置。",
                    "AutoFloatHelper_3", "epm-eb-spread",
                    stringBuilder.substring(0, stringBuilder.length() - 1)));
        }

        if (floatPasteInfoMap.size() == 0) {
            return;
        }
        FormShowParameter form = new FormShowParameter();
        form.setFormId("eb_fixreportpaste");
        form.getOpenStyle().setShowType(ShowType.Floating);
        // Without a plugin from the constructor, the first plugin of the view gets the
        // "floatpasteupdate" callback.
        IFormPlugin callBackPlugin = formPlugin != null ? formPlugin : getView().getService(FormViewPluginProxy.class).getPlugIns().get(0);
        CloseCallBack closeCallBack = new CloseCallBack(callBackPlugin, "floatpasteupdate");
        form.setCloseCallBack(closeCallBack);
        // The form receives the serialized paste results, the model id and the page's report
        // version.
        form.setCustomParam("floatPasteInfoMap", ObjectSerialUtil.toByteSerialized(floatPasteInfoMap));
        form.setCustomParam("modelid", getModelCacheHelper().getModelobj().getId());
        form.setCustomParam("reportVersion", getView().getService(IPageCache.class).get("reportVersion"));
        getView().showForm(form);
    }


    public IMemberPermCache getMemberPermCache(MultiAreaManager multiAreaManager) {
        return multiAreaManager.getEbSpreadManager().getMemberPerm();
    }

    /**
     * 功能描述: 清除属性列值
     *
     * @param r
     * @param c
     * @param dimNum
     * @param multiAreaManager
     * @param isRowPartition
     * @param areaInfo
     * @return void
     */
    private void clearPropertyCell(int r, int c, String dimNum, MultiAreaManager multiAreaManager, Boolean isRowPartition, AreaInfo areaInfo) {
        // (r, c) are absolute. The model cell is emptied and the property cells are set with
        // display type 1 and no member. The caller passes the inverse of the row-float flag as
        // isRowPartition.
        List<ECell> needUpdateValus = new ArrayList<>(16);
        ECell eCell1 = multiAreaManager.getData().getDataSheet().getECell(areaInfo.getRelativerow(), areaInfo.getRelativecol());
        eCell1.setValue(null);
        ECell eCell = new ECell(r, c);
        needUpdateValus.add(eCell);
        List<ECell> propertyCellList = DimPropertyHelper.setCellProperty(r, c, dimNum, null, multiAreaManager, null, isRowPartition, 1);
        needUpdateValus.addAll(propertyCellList);
        getspreadContainer().updateCellValue2(needUpdateValus);
    }

    public String getActionType() {
        return actionType;
    }

    public void setActionType(String actionType) {
        this.actionType = actionType;
    }

    public int getMemberDisplayType() {
        return memberDisplayType;
    }

    public void setMemberDisplayType(int memberDisplayType) {
        this.memberDisplayType = memberDisplayType;
    }

    public Set<Integer> getInsertedRowCols() {
        return insertedRowCols;
    }

    public Set<Integer> getUpdatedRowCols() {
        return updatedRowCols;
    }

    public String getAreaOverLap() {
        return areaOverLap;
    }

    public void setAreaOverLap(String areaOverLap) {
        this.areaOverLap = areaOverLap;
    }

    public String getCurrentEntityMember() {
        return currentEntityMember;
    }

    public void setCurrentEntityMember(String currentEntityMember) {
        this.currentEntityMember = currentEntityMember;
    }

    public Long getApproveBillId() {
        // Returns 0 when the helper has no view.
        Long id = 0L;
        if (formView != null) {
            id = ApproveBillHelper.getAppBillIdFromPage(formView);
        }
        return id;
    }

    /**
     * 插入行前后重置所在行的区域外超链接
     *
     * @param formulaMap
     * @param rowIndexes
     * @param isReset    是否重置
     */
    public void resetHyperLinkBeforeInsertRow(Map<String, Map<String, String>> formulaMap, List<Integer> rowIndexes, boolean isReset) {
        // Keys of formulaMap are cell positions, and only entries on the given rows are touched.
        // With isReset true the text is blanked, the font turned black and the cells unlocked.
        // With false the "name" text is written back, the font turned blue and the cells locked.
        // setValueIntoSpreadManager calls it with true just before and false just after
        // insertRowsBelow on the same row indexes.
        if (formulaMap.size() == 0 || CollectionUtils.isEmpty(rowIndexes)) {
            return;
        }
        List<CellArea> resetList = new ArrayList<>(16);
        List<ECell> cells = new ArrayList<>(16);
        formulaMap.forEach((key, value) -> {
            CellArea area = new CellArea(key);
            int row = area.getR();
            if (rowIndexes != null && rowIndexes.contains(row)) {
                resetList.add(area);
                ECell cell = new ECell();
                cell.setRowAndCol(area.getR(), area.getC());
                if (isReset) {
                    cell.setValue(null);
                } else {
                    cell.setValue(value.get("name"));
                }
                cells.add(cell);
            }
        });
        if (CollectionUtils.isNotEmpty(resetList)) {
            List<AreasStyle> areasStyles = new ArrayList<>(16);
            AreasStyle areasStyle = new AreasStyle();
            areasStyle.setRange(resetList);
            CellStyleInfo cellStyleInfo = new CellStyleInfo();
            if (isReset) {
                cellStyleInfo.setFrc("#000000");
            } else {
                cellStyleInfo.setFrc("#0000FF");
            }
            areasStyle.setStyle(cellStyleInfo);
            areasStyles.add(areasStyle);
            getspreadContainer().setCellStyle(areasStyles);
            if (isReset) {
                // 解锁填入的行单元格
                getspreadContainer().unlockCells(resetList);
            } else {
                // 锁定填入的行单元格
                getspreadContainer().lockCells(resetList);
            }
            getspreadContainer().updateCellValue2(cells);
        }
    }

    /**
     * Values returned by checkRowColOverlap. Only ROW changes how setValueIntoSpreadManager
     * inserts rows.
     */
    public static final String ROW = "row";
    public static final String COL = "col";
    public static final String ROWCOL = "rowcol";

    /**
     * Set before the first data load, so autoFloatByMember leaves the lock and style controllers
     * to the caller.
     */
    public void setFirstRefreshData(boolean firstRefreshData) {
        isFirstRefreshData = firstRefreshData;
    }

}
