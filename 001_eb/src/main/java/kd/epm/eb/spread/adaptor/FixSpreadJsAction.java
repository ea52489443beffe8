/*
 * Applies cell edits posted by the spreadsheet client for fixed-area reports to the in-memory data
 * sheet, and sends corrected values back to the client. cellValueUpdate drives the flow: it calls
 * canEdit first unless the action is importData, then handles each posted cell. String values are
 * converted according to the metric data type of the cell. Pastes into float cells are collected
 * for AutoFloatHelper, and the plugin may cancel or replace a value through a CellValueEvent.
 * Cleared cells are recorded in the area's delete list. The page cache is shared state: canEdit
 * writes "isAdjust", and a completed update removes it and writes "isValueUpdate".
 */
package kd.epm.eb.spread.adaptor;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.spread.Spread;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.form.spread.event.SpreadEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.decompose.entity.AdjustParam;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.reportprocess.helper.ApproveBillHelper;
import kd.epm.eb.common.utils.ApproveAdjustUtils;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.adjustdecompose.AdjustServiceHelper;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.command.event.CellValueEvent;
import kd.epm.eb.spread.command.event.SpreadActionListener;
import kd.epm.eb.spread.command.rangedefined.FormulaCell;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.fix.FloatPasteInfo;
import kd.epm.eb.spread.listener.ISpreadBaseSupport;
import kd.epm.eb.spread.template.afix.multimanager.AreaInfo;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.spread.IReportModelSupport;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.utils.AutoFloatHelper;
import kd.epm.eb.spread.utils.DimPropertyHelper;
import kd.epm.eb.spread.utils.ReportHelper;
import kd.epm.eb.spread.utils.adjustdecompose.AdjustDecomposeServiceHelper;

import org.apache.commons.collections4.MapUtils;

/**
 * Spreadsheet action for report plugins that expose a spread manager. It overrides value updates,
 * the edit-rights check and member lookup so they use the fixed-area variants in ReportHelper.
 */
public class FixSpreadJsAction extends SpreadJsAction {
    private static final Log log = LogFactory.getLog(FixSpreadJsAction.class);

    public FixSpreadJsAction(AbstractFormPlugin plugin, String spreadkey) {
        super(plugin, spreadkey);
    }


    /**
     * Entry point for a batch of edited cells. It returns early, without ending the container
     * proxy, when there is no spread manager or when canEdit refuses the edit.
     */
    @Override
    public void cellValueUpdate(SpreadEvent event) {

        IEbSpreadManager ebSpreadManager = null;
        if (plugin instanceof IReportModelSupport) {
            ebSpreadManager = IReportModelSupport.class.cast(plugin).getSpreadManager();
        }

        if (ebSpreadManager == null) {
            return;
        }

        Spread spread = (Spread) event.getSource();
        SpreadPostDataInfo data = spread.getPostDataInfo();
        // The post data held by the spread control is preferred; the event's own post data is used
        // only when the control holds none.
        if (data == null) {
            data = event.getPostData();
        }

        ISpreadContainer spreadContainer = null;
        if (plugin instanceof ISpreadBaseSupport) {
            spreadContainer = ISpreadBaseSupport.class.cast(plugin).getspreadContainer();
        }

        // The action stays "" when no invoke parameters are posted. If the map lacks
        // "ebInvokeAction", String.valueOf yields "null", so the edit check still runs.
        String invokeAction = "";
        LinkedHashMap<String, Object> invokeParams = data.getInvokeParams();
        if (MapUtils.isNotEmpty(invokeParams)) {
            invokeAction = String.valueOf(invokeParams.get("ebInvokeAction"));
        }

        List<LinkedHashMap<String, Object>> values = data.getValues();

        //公式导入和编辑权限
        if (!"importData".equalsIgnoreCase(invokeAction) && !canEdit(values, ebSpreadManager, spreadContainer))
            return;

        // Becomes true as soon as any posted cell maps into a data area, even if the plugin later
        // cancels it. It controls whether the spread manager is re-cached.
        boolean valueUpdated = false;
        // One timestamp for the whole batch, so every cell written here carries the same "ut" user
        // object.
        long updateTime = System.currentTimeMillis();

        if (values != null) {
            //去除头尾的空白字符串
            data.getValues().forEach(v -> {
                // Trimming happens in place on the posted maps. Both strVal and the raw value
                // handed to CellValueEvent therefore see the trimmed text.
                if (v.get("v") instanceof String) {
                    v.put("v", v.get("v").toString().trim());
                }
            });

            // Float-cell pastes are grouped per area manager and processed together after the
            // loop.
            Map<MultiAreaManager, List<ECell>> floatPasteCells = new HashMap<>();
            // Fixed by the first posted cell that lies in an area. Only float cells of that same
            // area are treated as a paste; float cells of other areas are blanked below.
            String areaIndex = null;
            for (LinkedHashMap<String, Object> e : data.getValues()) {
                Object val = e.get("v");
                String strVal = val == null ? null : String.valueOf(val);
                // Numbers, strings, characters and null are processed; a value of any other type
                // is skipped entirely.
                if (!(val instanceof Number) && !(val instanceof String) && !(val instanceof Character) && val != null) {
                    continue;
                }

                AreaInfo areaInfo = null;
                if (ebSpreadManager != null) {
                    areaInfo = ebSpreadManager.getAreaInfoByRowCol((Integer) e.get("r"), (Integer) e.get("c"));
                    if (StringUtils.isEmpty(areaIndex) && areaInfo != null) {
                        areaIndex = areaInfo.getMultiAreaManager().getAreaIndex();
                    }
                }

                // Cells outside every area, or with a negative relative row or column inside one,
                // are not data cells and are ignored.
                if (areaInfo == null || areaInfo.getRelativerow() < 0 || areaInfo.getRelativecol() < 0) {
                    continue;
                }

                valueUpdated = true;
                if (val instanceof String) {
                    Date date = StringUtils.isDate((String) val);
                    Map<String, String> memberMapByCell = getMemberMapByCell((Integer) e.get("r"), (Integer) e.get("c"), ebSpreadManager);
                    String metricMember = memberMapByCell.get(SysDimensionEnum.Metric.getNumber());
                    // Concatenating with "" turns a missing data-type entry into the text "null"
                    // instead of throwing.
                    String metricDataType = ebSpreadManager.getMetricDatatypeMap().get(metricMember) + "";
                    //不是枚举的统一去除首尾空格,并且为空的默认值为null
                    if (!MetricDataTypeEnum.ENUM.getIndex().equals(metricDataType)) {
                        val = ((String) val).trim();
                    }
                    // An empty string means the user cleared the cell, so it is stored as null and
                    // handled as a deletion further down.
                    if (StringUtils.isEmpty((String) val)) {
                        val = null;
                    } else if (date != null) {
                        if (StringUtils.isNotEmpty(metricMember) && ebSpreadManager != null) {
                            if (MetricDataTypeEnum.DATE.getIndex().equals(metricDataType)) {
                                val = ConvertUtils.convertToOADate(date);
                            }
                        }
                    } else if (isNotSupportExcelFormat((String) val)) {
                        //去除货币符号、千分位及括号负数后转为数值
                        memberMapByCell = ReportHelper.getMemberMapByCellFix(ebSpreadManager, (Integer) e.get("r"), (Integer) e.get("c"), false, false);
                        // The metric is looked up again with the extended member lookup before the
                        // amount is parsed.
                        if ((metricMember = memberMapByCell.get(SysDimensionEnum.Metric.getNumber())) != null) {
                            metricDataType = ebSpreadManager.getMetricDatatypeMap().get(metricMember) + "";
                            if (MetricDataTypeEnum.CURRENCY.getIndex().equals(metricDataType) || MetricDataTypeEnum.NONMONETARY.getIndex().equals(metricDataType)) {
                                // Only currency and non-monetary metrics are parsed. Example:
                                // "(1,234.50)" starts with "(", so it is negative; removing the
                                // brackets and commas leaves "1234.50", which becomes BigDecimal
                                // -1234.50. If parsing throws, val keeps the string.
                                String vdata = removeAmountSign((String) val);
                                boolean isNegative = vdata.startsWith("(");
                                String validateData = vdata.replaceAll("\\(", "").replaceAll("\\)", "").replaceAll(",", "");
                                if (isNegative)
                                    validateData = "-" + validateData;
                                try {
                                    val = new BigDecimal(validateData);
                                } catch (Throwable throwables) {

                                }
                            }
                        }
                    }
                }

                // The stored cell is addressed by the area-relative coordinates, not by the sheet
                // row and column posted by the client.
                ECell cell = areaInfo.getMultiAreaManager().getData().getDataSheet().getECell(areaInfo.getRelativerow(), areaInfo.getRelativecol());
                boolean needUpdateUi = false;
                //是否需要更新公式
                boolean needUpdateFormula = false;

                // A non-null value in a float cell of the first area is queued for auto-float and
                // skips the normal write. In a float cell of another area the value is dropped,
                // and the client cell is reset to the stored value. A cleared float cell goes
                // through the normal path.
                if (cell.isFloatCell()) {
                    if (strVal != null && areaInfo.getMultiAreaManager().getAreaIndex().equals(areaIndex)) {
                        addToFloatCells(areaInfo, cell, floatPasteCells, strVal);
                        clearDimProperty(e, areaInfo.getMultiAreaManager());
                        continue;
                    } else if (strVal != null && !areaInfo.getMultiAreaManager().getAreaIndex().equals(areaIndex)) {
                        needUpdateUi = true;
                        val = null;
                    }
                }

                // Carries the old stored value, the converted value and the raw posted value, so
                // the plugin listener can compare them.
                CellValueEvent cellValueEvent = new CellValueEvent(cell.getValue(), val, e.get("v"), cell, areaInfo);
                if (plugin instanceof ISpreadBaseSupport) {
                    SpreadActionListener.class.cast(plugin).cellValueUpdate(cellValueEvent);
                    if (cellValueEvent.isCancel()) {
                        needUpdateUi = true;
                        if (!"true".equals(cell.getUserObject("fixMember")))
                            val = cell.getValue();
                    } else if (cellValueEvent.getResetValue() != null) {
                        needUpdateUi = true;
                        val = cellValueEvent.getResetValue();
                    } else if (cellValueEvent.isSetValueNull()) {
                        needUpdateUi = true;
                        needUpdateFormula = true;
                        val = null;
                    }
                }

                // Clearing a non-empty cell records "row + separator + col" in the area's delete
                // list. For float cells it also drops the member user objects and nulls the member
                // slot of that row partition.
                if (val == null && cell.getValue() != null && ebSpreadManager != null) {//值清空了
                    areaInfo.getMultiAreaManager().getToDeleteData().add(cell.getRow() + ebSpreadManager.getDeleteSepar() + cell.getCol());
                    if (cell.isFloatCell()) {
                        cell.removeUserObject("number");
                        cell.removeUserObject("name");
                        cell.removeUserObject("longnumber");
                        cell.removeUserObject("longname");
                        cell.removeUserObject("simplename");
                        List<CellDimMember> cellDimMembers = areaInfo.getMultiAreaManager().getRowpartitionDimMems().get(areaInfo.getRelativerow());
                        if (cellDimMembers != null) {
                            cellDimMembers.set(areaInfo.getRelativecol(), null);
                        }
                    }
                }

                // A cell that was cleared and then filled again in this session is taken off the
                // delete list, so its new value is not deleted.
                if (val != null && cell.getValue() == null && ebSpreadManager != null) {//清空了值之后又填入了值
                    areaInfo.getMultiAreaManager().getToDeleteData().remove(cell.getRow() + ebSpreadManager.getDeleteSepar() + cell.getCol());
                }
                cell.setValue(val);
                cell.setUserObject("ut", updateTime);

                // A cancelled edit does not mark the sheet as changed; any other edit does,
                // including one that leaves the value unchanged.
                if (!cellValueEvent.isCancel()) {
                    areaInfo.getMultiAreaManager().getData().getDataSheet().setIsdatachanged(true);
                }

                if (spreadContainer != null) {
                    // The client is sent only the corrected value, placed at the posted sheet
                    // coordinates. This keeps the screen consistent with what the cell now stores.
                    if (needUpdateUi) {
                        ECell tempcell = new ECell();
                        tempcell.setValue(cell.getValue());
                        tempcell.setRow((Integer) e.get("r"));
                        tempcell.setCol((Integer) e.get("c"));

                        spreadContainer.updateCellValue2(Lists.newArrayList(tempcell));
                        if(needUpdateFormula){
                            spreadContainer.setFormula(Lists.newArrayList(new FormulaCell(tempcell,null)));
                        }

                    }
                    //自动调整行高
                    if (Boolean.TRUE.equals(cell.getUserObject("ww"))) {
                        // Cells flagged "ww" get their row height refitted after the edit.
                        spreadContainer.setRowsAutoFit(Lists.newArrayList((Integer) e.get("r")));
                    }
                }
            }

            // Collected float pastes are processed here. This step casts the plugin to
            // AbstractReportPlugin.
            if (floatPasteCells.size() > 0) {
                IFormView pluginView = plugin.getView();
                AbstractReportPlugin abstractReportPlugin = AbstractReportPlugin.class.cast(plugin);
                IEbSpreadManager spreadManager = abstractReportPlugin.getSpreadManager();
                AutoFloatHelper autoFloatHelper = new AutoFloatHelper(abstractReportPlugin.getParentPlugin(), pluginView, spreadManager, abstractReportPlugin.getspreadContainer(), abstractReportPlugin.getTemplateModel());
                autoFloatHelper.setMemberDisplayType(abstractReportPlugin.getMemberDisplayType());

                String sourceFrom = pluginView != null ? pluginView.getPageCache().get("sourceFrom") : "";
                // For the Excel client, the paste results are stored as JSON under
                // "floatPasteInfoMap" in the page cache. Other clients get the float paste form
                // instead. A JSON failure is raised as a business exception.
                boolean excelClient = "excel".equals(sourceFrom);
                Map<String, List<FloatPasteInfo>> floatPasteInfoMap = autoFloatHelper.autofloatByCtrlVs(floatPasteCells, excelClient);
                if (floatPasteInfoMap.size() > 0) {
                    if (pluginView != null && excelClient) {
                        ObjectMapper objectMapper = new ObjectMapper();
                        try {
                            pluginView.getPageCache().put("floatPasteInfoMap", objectMapper.writeValueAsString(floatPasteInfoMap));
                        } catch (JsonProcessingException e) {
                            throw new KDBizException("floatPasteInfos Serialization error");
                        }
                    } else {
                        autoFloatHelper.openFloatPasteForm();
                    }
                }
                // The rows to refresh run from the row of the first posted entry to the row of the
                // last one, in list order.
                int startRow = (Integer) data.getValues().get(0).get("r");
                int endRow = (Integer) data.getValues().get(data.getValues().size() - 1).get("r");
                abstractReportPlugin.cacheRefreshRows(startRow, endRow);
            }
        }

        // Runs even when no values were posted, so the listener always gets the after-update
        // callback.
        if (plugin instanceof ISpreadBaseSupport) {
            SpreadActionListener.class.cast(plugin).afterCellValueUpdate();
        }
        if (valueUpdated) {
            IReportModelSupport.class.cast(plugin).cacheSpreadManager();
        }

        plugin.getView().getPageCache().remove("isAdjust");
        // "1" if at least one posted cell mapped into a data area, otherwise "0".
        plugin.getPageCache().put("isValueUpdate", valueUpdated ? "1" : "0");
        if (spreadContainer != null) {
            // Ends the container's proxy only on this completed path; the early returns above skip
            // it.
            spreadContainer.endProxy();
        }
    }

    /**
     * 权限校验
     */
    @Override
    public boolean canEdit(List<LinkedHashMap<String, Object>> values, IEbSpreadManager ebSpreadManager, ISpreadContainer spreadContainer) {
        // The result stays true unless approval adjustment applies and the report status is not
        // INCOMPLETE. In that case each posted cell is checked with AdjustServiceHelper.canAdjust.
        // An exception outside the per-cell loop is swallowed, and the current result is returned.
        boolean canAdjust = true;
        try {
            IModelCacheHelper modelCacheHelper = ebSpreadManager.getModelCacheHelper();
            Long modelId = ebSpreadManager.getModelobj().getId();
            Long appBillId = ApproveBillHelper.getAppBillIdFromPage(getView());
            String reportProcessId = ReportHelper.getReportProcessId4ApproveLock(plugin.getPageCache(), appBillId, getSpreadManager());
            boolean isVirtual = false;
            // The process is treated as virtual when the process id resolved for the approve lock
            // differs from the spread manager's own process id. For example, a cached id "12"
            // against a manager id of 15 gives isVirtual true.
            if (!ConvertUtils.toLong(reportProcessId).equals(getSpreadManager().getReportProcessId())) {
                isVirtual = true;
            }
            boolean approveAdjust = ApproveAdjustUtils.getInstance().approveAdjust(modelId,
                    ebSpreadManager.getReportProcessId(), plugin.getView(), appBillId, isVirtual);
            //审批调整且上报状态不处于未完成状态时，逐格校验能否调整
            if (approveAdjust && !BgTaskStateEnum.INCOMPLETE.getNumber().equals(plugin.getPageCache().get("current_report_status"))) {
                // The adjust parameters, business model and dataset are read once and reused for
                // every cell in the loop.
                AdjustParam adjustParam = CommonUtils.getAdjustParam(modelId);
                Long bizModelId = ebSpreadManager.getBusModelid();
                Long datasetId = ebSpreadManager.getDatasetid();
                // The first failing cell stops the loop. A business exception shows its message as
                // a tip, and any other exception is only logged.
                for (LinkedHashMap<String, Object> value : values) {
                    try {
                        Integer row = (Integer) value.get("r");
                        Integer col = (Integer) value.get("c");
                        AreaInfo areaInfo = ebSpreadManager.getAreaInfoByRowCol(row, col);
                        Map<String, String> memberMap = getMemberMapByCell(row, col, ebSpreadManager);

                        // Cells outside an area, or without resolved members, are not checked and
                        // do not block the edit.
                        if (areaInfo == null || memberMap == null || memberMap.size() <= 0) {
                            continue;
                        }

                        Map<String, Long> dimensionViews = ebSpreadManager.getDimemsionViews();
                        Map<String, String> dimViewMap = AdjustDecomposeServiceHelper.getDimViewMapFix(dimensionViews, memberMap, modelCacheHelper,areaInfo.getMultiAreaManager().getAreaIndex());
                        AdjustServiceHelper.canAdjust(modelCacheHelper, bizModelId, datasetId, dimViewMap, memberMap, adjustParam, plugin.getPageCache().get("current_report_status"));
                    }catch (KDBizException e){
                        canAdjust = false;
                        plugin.getView().showTipNotification(e.getMessage());
                        break;
                    }catch (Exception e){
                        canAdjust = false;
                        log.error(e);
                        break;
                    }
                }

                // When refused, each posted cell that lies in an area is sent back to the client
                // with its stored value, so the user's typing is undone on screen.
                if (!canAdjust && spreadContainer != null) {
                    List<ECell> cells = new ArrayList<>(values.size());
                    for (LinkedHashMap<String, Object> e : values) {
                        AreaInfo areaInfo = ebSpreadManager.getAreaInfoByRowCol((Integer) e.get("r"), (Integer) e.get("c"));
                        if (areaInfo == null) {
                            continue;
                        }
                        ECell cell = areaInfo.getMultiAreaManager().getData().getDataSheet().getECell(areaInfo.getRelativerow(), areaInfo.getRelativecol());
                        ECell tempcell = new ECell();
                        tempcell.setValue(cell.getValue());
                        tempcell.setRow((Integer) e.get("r"));
                        tempcell.setCol((Integer) e.get("c"));
                        cells.add(tempcell);
                    }
                    spreadContainer.updateCellValue2(cells);
                }
                // "isAdjust" is set whenever the per-cell check ran, whether it passed or failed.
                plugin.getView().getPageCache().put("isAdjust", "1");
                return canAdjust;

            }
        } catch (Exception e) {
        }
        return canAdjust;
    }

    /**
     * Resolves dimension members through the fixed-area lookup. Both canEdit and the string
     * conversion in cellValueUpdate rely on it.
     */
    @Override
    public Map<String, String> getMemberMapByCell(int row, int col, IEbSpreadManager spreadManager) {
        return ReportHelper.getMemberMapByCellFix(spreadManager, row, col);
    }


    /**
     * The pasted text is kept on the cell as "needPasteValue" for AutoFloatHelper, and the cell is
     * grouped under its area manager.
     */
    private void addToFloatCells(AreaInfo areaInfo, ECell cell, Map<MultiAreaManager, List<ECell>> floatPasteCells, Object val) {
        List<ECell> cells = floatPasteCells.computeIfAbsent(areaInfo.getMultiAreaManager(), k -> new ArrayList<>());
        cell.setUserObject("needPasteValue", val);
        cells.add(cell);
    }

    /**
     * Casts the plugin, so this throws ClassCastException if the plugin does not implement
     * ISpreadBaseSupport.
     */
    protected ISpreadContainer getspreadContainer() {
        return ISpreadBaseSupport.class.cast(plugin).getspreadContainer();
    }

    @Override
    protected IEbSpreadManager getSpreadManager() {
        return AbstractReportPlugin.class.cast(plugin).getSpreadManager();
    }

    protected SpreadSelector getSpreadSelector() {
        return AbstractReportPlugin.class.cast(plugin).getSpreadSelector();
    }

    protected IFormView getView(){
        return plugin.getView();
    }

    /**
     * Acts only when the posted value is null. It then clears the dimension property of that
     * position and pushes the affected property cells to the client.
     */
    private void clearDimProperty(LinkedHashMap<String, Object> e, MultiAreaManager multiAreaManager) {
        if (e.get("v") != null) return;
        int r = (int) e.get("r");
        int c = (int) e.get("c");
        // A floatonWhere of 0 marks a row partition; the negated flag is what gets passed to
        // setCellProperty.
        boolean isRowPartition = multiAreaManager.getFloatonWhere() == 0;
        String dimNum = DimPropertyHelper.getDimNumByPos(multiAreaManager, r, c, isRowPartition);
        multiAreaManager.getData().getDataSheet();

        multiAreaManager.getDimPropertys();

        List<ECell> propertyCellList = DimPropertyHelper.setCellProperty(r, c, dimNum, null, multiAreaManager, null, !isRowPartition, 1);

        // Nothing is sent when no property cells are returned.
        if (propertyCellList != null && propertyCellList.size() > 0) {
            getspreadContainer().updateCellValue2(propertyCellList);
        }
    }
}
