/*
 * Turns spreadsheet front-end events into calls on the owning report form plugin: selection
 * changes, cell edits, reflective method invocations and lookup requests arrive as SpreadEvent
 * post data. Cell edits go through cellValueUpdate. It first asks canEdit whether
 * approval-adjustment rules allow the change. It then normalizes each posted value by trimming and
 * by date and amount parsing, lets the plugin veto or replace it, writes it into sheet 0 of the
 * plugin's spread manager and tracks cleared cells for deletion. The page cache keys isAdjust and
 * isValueUpdate carry state between canEdit, cellValueUpdate and the plugin. Reflective calls go
 * through callPluginMethod, which turns invocation failures into business exceptions.
 */
package kd.epm.eb.spread.adaptor;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.form.spread.Spread;
import kd.bos.form.spread.SpreadActionAdapter;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.form.spread.event.ISpreadAction;
import kd.bos.form.spread.event.SpreadEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.decompose.entity.AdjustParam;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.reportprocess.helper.ApproveBillHelper;
import kd.epm.eb.common.utils.ApproveAdjustUtils;
import kd.epm.eb.common.utils.ClassUtil;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.adjustdecompose.AdjustServiceHelper;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.command.event.CellValueEvent;
import kd.epm.eb.spread.command.event.SpreadActionListener;
import kd.epm.eb.spread.command.rangedefined.FormulaCell;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.listener.ISpreadBaseSupport;
import kd.epm.eb.spread.template.spread.IReportModelSupport;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.StyleCell;
import kd.epm.eb.spread.utils.ReportHelper;
import kd.epm.eb.spread.utils.ReportVar.VarException;
import kd.epm.eb.spread.utils.adjustdecompose.AdjustDecomposeServiceHelper;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.beanutils.MethodUtils;
import org.apache.commons.collections4.MapUtils;

/**
 * Keeps no state of its own beyond the logger; every handler works through the plugin held by the
 * adapter and checks which support interfaces it implements before casting.
 */
public class SpreadJsAction extends SpreadActionAdapter implements ISpreadAction{


    private  static final Log log= LogFactory.getLog(SpreadJsAction.class);

    public SpreadJsAction(AbstractFormPlugin plugin, String spreadkey){
        super(plugin);
    }


    /**
     * The adapter handles the event first, then cellValueUpdate applies the report-specific
     * processing to the same event.
     */
    @Override
    public void updateCellValue(SpreadEvent event) {
       super.updateCellValue(event);
       cellValueUpdate(event);
    }

    /**
     * Reduces the posted selection to a rectangle of row and column bounds, stores it on the
     * plugin as a SpreadSelector and notifies the plugin's cellClick; an empty row or column list
     * ends the handler with no effect.
     */
    public void selectedSpread(SpreadEvent event) {
        SpreadPostDataInfo data= event.getPostData();
        if(data.getSelRows()==null || data.getSelRows().size()<=0 || data.getSelCols()==null || data.getSelCols().size()<=0){
            return;
        }
        // 排序-小->大
        this.sortSelectData(data);
        // Checked again because sortSelectData drops a -1 entry, which empties a list whose only
        // entry was -1.
        if(data.getSelRows().isEmpty() || data.getSelCols().isEmpty()){
            return;
        }

        // After sorting, the first and last entries are the smallest and largest indexes, so rows
        // [5,2,3] give the bounds 2 and 5.
        int focusCellRow_st = data.getSelRows().get(0);
        int focusCellRow_end  = data.getSelRows().get(data.getSelRows().size()-1);
        int focusCellCol_st = data.getSelCols().get(0);
        int focusCellCol_end  = data.getSelCols().get(data.getSelCols().size()-1);
        if( plugin instanceof ISpreadBaseSupport){
            SpreadSelector spreadSelector ;
            try {
                // 反射获取多选值
                Object rawSelections = ClassUtil.executeMethod(data, "getSelections", null,null);

                if (!(rawSelections instanceof List)) {
                    throw new IllegalArgumentException("Selections are not of expected type List");
                }

                List<?> selectionsList = (List<?>) rawSelections;
                if (!selectionsList.stream().allMatch(item -> item instanceof Map)) {
                    throw new IllegalArgumentException("Selections are not of expected type Map<String, Object>");
                }

                List<Map<String, Object>> getSelections = (List<Map<String, Object>>) rawSelections;
                spreadSelector = new SpreadSelector(focusCellRow_st, focusCellCol_st, focusCellRow_end,
                        focusCellCol_end, getSelections);
            }catch (Exception e){
                log.error("设置多选值失败:{}", e.getMessage());
                spreadSelector = new SpreadSelector(focusCellRow_st, focusCellCol_st, focusCellRow_end, focusCellCol_end);
            }
            // The selector is stored on the plugin before cellClick fires, so the listener can
            // read it back.
            ISpreadBaseSupport.class.cast(plugin).setSpreadSelector(spreadSelector);
            if(plugin instanceof SpreadActionListener){
                SpreadActionListener.class.cast(plugin).cellClick(spreadSelector);
            }
        }
    }


    public void invokePluginMethod(SpreadEvent event) {
        // The method name comes from the invokemethod key, and the whole parameter map, that key
        // included, is passed as the single argument.
        String methodname=(String) event.getPostData().getInvokeParams().get("invokemethod");
        callPluginMethod(methodname,event.getPostData().getInvokeParams());
    }

    public void callPluginMethod(String methodName, Object params){
        try {
            // MethodUtils looks up a method on the plugin by name whose single parameter accepts
            // the given argument.
            MethodUtils.invokeMethod(plugin, methodName,params);
        } catch(NoSuchMethodException | IllegalAccessException | InvocationTargetException | KDBizException e){
            log.error(e.getMessage(),e);
            // 获取函数内部会报变量异常
            if(e instanceof  InvocationTargetException || isVarException(e)){
                throw new KDBizException(e.getCause().getMessage());
            }else{
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Unwraps the target exception and compares its class with VarException and KDBizException
     * through isInstance and isAssignableFrom.
     */
    private boolean isVarException(Exception e){
        InvocationTargetException targetEx = (InvocationTargetException)e;
        Throwable t = targetEx.getTargetException();
        return t.getClass().isInstance(VarException.class)
                || t.getClass().isInstance(KDBizException.class)
                || t.getClass().isAssignableFrom(VarException.class)
                || t.getClass().isAssignableFrom(KDBizException.class);
    }


    public void showFormulaPanel(SpreadEvent event) {

        // The formula wizard request only produces a tip notification; no panel is opened.
        plugin.getView().showTipNotification(ResManager.loadKDString("报表暂不支持公式向导。", "SpreadJsAction_0", "epm-eb-spread", new Object[0]));
    }


    /**
     * 根据选中的格子范围-排序，便于之后的循环判断
     * @param data
     */
    private void sortSelectData(SpreadPostDataInfo data)
    {if (CollectionUtils.isNotEmpty(data.getSelCols())) {
            // Logs the whole post data as JSON together with the runtime class of the first column
            // entry.
            log.info("sortSelectData：{}  elmentType:{}",JSONObject.toJSONString(data), data.getSelCols().get(0).getClass()) ;
        }
        // 排序-小->大
        data.getSelRows().sort(sortSmallTobig());
        // Both lists are sorted ascending in place, so the caller's post data itself is reordered.
        data.getSelCols().sort(sortSmallTobig());

        // 被选中的列表存在-1，移除
        int rowindex=data.getSelRows().indexOf(-1);
        // indexOf finds only the first -1; because the index is an int, remove deletes by position
        // rather than by value.
        int colindex=data.getSelCols().indexOf(-1);
        if(rowindex!=-1)
            data.getSelRows().remove(rowindex);
        if(colindex!=-1)
            data.getSelCols().remove(colindex);
    }

    /**
     * Orders integers ascending by returning -1 when the first is smaller and 1 otherwise.
     */
    private Comparator<Integer> sortSmallTobig(){
        return (o1,o2)-> {
            if (o1 < o2) {
                return -1;
            }
            return 1;
        };
    }

    /**
     * Accepts optional parentheses around an optional minus sign, then plain digits or
     * comma-grouped thousands, then an optional fractional part; for example (1,000.50), -42 and
     * 3.14 match, while 12a does not.
     */
    private static String AMOUNT_PATTERN = "^\\(?((-?([0-9]+|[0-9]{1,3}(,[0-9]{3})*))(.[0-9]{1,})?)\\)?$";

    /**
     * True when the text is non-empty after removeAmountSign and, once trimmed, matches
     * AMOUNT_PATTERN, so cellValueUpdate may try to parse it as an amount.
     */
    protected boolean isNotSupportExcelFormat(String data) {
        // 去除货币符号后是否为金额格式
        String vdata = removeAmountSign(data);
        return StringUtils.isNotEmpty(vdata) && Pattern.matches(AMOUNT_PATTERN, vdata.trim());
    }

    protected String removeAmountSign(String data){
        // Removes every character listed in the bracketed class, currency signs and commas among
        // them, wherever it occurs in the text.
        return data.replaceAll("[\\\\$,US\\\\$,£,¥]", "");
    }

    /**
     * Handles a batch of edited cells. The manager comes from IReportModelSupport and the
     * container from ISpreadBaseSupport, and without a manager nothing happens. Edits are refused
     * as a whole when canEdit fails, except during import. Otherwise each value is normalized,
     * offered to the plugin's listener and written into the model cell.
     */
    public void cellValueUpdate(SpreadEvent event) {
        IEbSpreadManager ebSpreadManager = null;
        if (plugin instanceof IReportModelSupport) {
            ebSpreadManager = IReportModelSupport.class.cast(this.plugin).getSpreadManager();
        }
        if (ebSpreadManager == null)
            return;
        // Post data on the Spread control is preferred; the event's own post data is used only
        // when the control has none.
        Spread spread = (Spread) event.getSource();
        SpreadPostDataInfo data = spread.getPostDataInfo();
        if (data == null) {
            data = event.getPostData();
        }
        // 报表拼装
        ISpreadContainer spreadContainer = null;
        if (plugin instanceof ISpreadBaseSupport) {
            spreadContainer = ISpreadBaseSupport.class.cast(plugin).getspreadContainer();
        }

        // 判断是否导入场景
        String invokeAction = "";
        LinkedHashMap<String, Object> invokeParams = data.getInvokeParams();
        // ebInvokeAction marks an import; with an empty map the action stays blank and the edit
        // check below runs.
        if(MapUtils.isNotEmpty(invokeParams)){
            invokeAction = String.valueOf(invokeParams.get("ebInvokeAction"));
        }

        // 判断单元格是否可以编辑
        List<LinkedHashMap<String, Object>> values = data.getValues();
        // 导入数据不判断是否可填报
        if( !"importData".equalsIgnoreCase(invokeAction) && !canEdit(values, ebSpreadManager,spreadContainer)){
            return;
        }

        boolean valueUpdated = false;

        // One timestamp is shared by every cell in this batch and stored on each as the ut user
        // object.
        long updateTime = System.currentTimeMillis();

        if(data.getValues()!=null){
            for(LinkedHashMap<String, Object>  e: data.getValues()){
                // Only sheet 0 is addressed; r and c give the row and column of each posted value.
                ECell cell = ebSpreadManager.getEbook()
                        .getSheet(0)
                        .getECell((Integer) e.get("r"),
                                (Integer)e.get("c"));
                Object val = e.get("v");
                // Values of any other type, such as maps or booleans, are skipped entirely and do
                // not set valueUpdated.
                if ((val instanceof Number) || (val instanceof String) || (val instanceof Character) || val == null) {
                    valueUpdated = true;
                    if (val instanceof String) {
                        // Date detection runs on the trimmed text for every metric, but a date
                        // replaces the value only when the metric is of date type; otherwise the
                        // text is kept.
                        Date date = kd.epm.eb.common.utils.StringUtils.isDate(val.toString().trim());
                        Map<String, String> memberMapByCell = getMemberMapByCell((Integer) e.get("r"), (Integer) e.get("c"), ebSpreadManager);
                        String metricMember = memberMapByCell == null ? null : memberMapByCell.get(SysDimensionEnum.Metric.getNumber());
                        // A missing metric or a missing map entry concatenates to the text null,
                        // which equals no data type index.
                        String metricDataType = ebSpreadManager.getMetricDatatypeMap().get(metricMember) + "";
                        // Enumeration metrics keep their text untrimmed; all others are trimmed
                        // before the empty, date and amount checks.
                        if(!MetricDataTypeEnum.ENUM.getIndex().equals(metricDataType)){
                            val = val.toString().trim();
                        }

                        // 输入空情况
                        if (kd.epm.eb.common.utils.StringUtils.isEmpty((String)val))
                            val = null;
                        else if (date != null) {
                            // 日期类型
                            if(kd.epm.eb.common.utils.StringUtils.isNotEmpty(metricMember) && MetricDataTypeEnum.DATE.getIndex().equals(metricDataType))
                                val = ConvertUtils.convertToOADate(date);
                        } else {
                            // 字符串格式的保存为原值
                            if(!(cell instanceof StyleCell) || !"@".equals(((StyleCell)cell).getFormatter())){
                                // 金额格式且指标为货币或非货币类型时
                                if (isNotSupportExcelFormat((String)val) && memberMapByCell != null
                                        && metricMember != null && (MetricDataTypeEnum.CURRENCY.getIndex().equals(metricDataType) || MetricDataTypeEnum.NONMONETARY.getIndex().equals(metricDataType))){
                                    // 尝试按金额格式解析，如 (1,000.00) 解析为 -1000.00，失败则保留字符串
                                    String vdata = removeAmountSign((String) val);
                                    // 是否负数
                                    boolean isNegative = vdata.startsWith("(");

                                    // Reached only for cells not formatted as text (@) whose
                                    // metric is currency or non-monetary. For example, with
                                    // (1,000.00), removeAmountSign drops the comma to give
                                    // (1000.00) and isNegative is true. Removing the parentheses
                                    // leaves 1000.00, and the minus prefix gives -1000.00 for
                                    // BigDecimal.
                                    String validateData = vdata.replaceAll("\\(", "")
                                            .replaceAll("\\)", "")
                                            .replaceAll(",", "");
                                    if(isNegative)
                                        validateData = "-"+validateData;
                                    try {
                                        // A parse failure is swallowed, so val stays the trimmed
                                        // string.
                                        val = new BigDecimal(validateData);
                                    }catch (Throwable t){}
                                }
                            }
                        }
                    }

                    // 格式校验
                    boolean needUpdateUi = false;
                    // needUpdateUi sends the final value back to the client when the plugin
                    // changed it; needUpdateFormula also clears the cell's formula when the plugin
                    // asked for null.
                    boolean needUpdateFormula = false;
                    if (plugin instanceof ISpreadBaseSupport) {
                        // The listener receives the old value, the proposed value and the cell. A
                        // cancel restores the old value, a reset value replaces it, and
                        // setValueNull clears it, checked in that order.
                        CellValueEvent cellValueEvent = new CellValueEvent(cell.getValue(), val, cell);
                        SpreadActionListener.class.cast(plugin).cellValueUpdate(cellValueEvent);
                        if (cellValueEvent.isCancel()) {
                            needUpdateUi = true;
                            val = cell.getValue();
                        } else if (cellValueEvent.getResetValue() != null) {
                            needUpdateUi = true;
                            val = cellValueEvent.getResetValue();
                        } else if(cellValueEvent.isSetValueNull()){
                            needUpdateUi = true;
                            needUpdateFormula = true;
                            val=null;
                        }
                    }
                    // A cell going from a value to null is queued for deletion under the key row,
                    // separator, col; a non-null entry into an empty cell removes that key, so
                    // only cells still empty stay queued.
                    if(val == null && cell.getValue() != null)
                        ebSpreadManager.getToDeleteData().add(cell.getRow() + ebSpreadManager.getDeleteSepar() + cell.getCol());
                    if(cell.getValue() == null && val != null)
                        ebSpreadManager.getToDeleteData().remove(cell.getRow() + ebSpreadManager.getDeleteSepar() + cell.getCol());
                    cell.setValue(val);

                    cell.setUserObject("ut", updateTime);

                    if (spreadContainer!= null && needUpdateUi) {
                        spreadContainer.updateCellValue2(Lists.newArrayList(cell));
                        if (needUpdateFormula) {
                            spreadContainer.setFormula(Lists.newArrayList(new FormulaCell(cell, null)));
                        }
                    }

                }
            }


            //数据录入后页面的isAdjust参数清除
            plugin.getView().getPageCache().remove("isAdjust");

            // afterCellValueUpdate runs once per batch, after every cell has been written.
            if (plugin instanceof ISpreadBaseSupport) {
                SpreadActionListener.class.cast(plugin).afterCellValueUpdate();
            }
        }
        // Reached even when data.getValues() is null; the manager is cached, and isValueUpdate is
        // 1 only if at least one value of an accepted type was processed.
        IReportModelSupport.class.cast(plugin).cacheSpreadManager();
        plugin.getPageCache().put("isValueUpdate",(valueUpdated?"1":"0"));
    }

    /**
     * Returns true unless approval adjustment applies and some posted cell fails
     * AdjustServiceHelper.canAdjust. An unexpected exception is logged and leaves the result as it
     * stood, which is true unless a cell had already failed.
     */
    public boolean canEdit(List<LinkedHashMap<String, Object>> values, IEbSpreadManager ebSpreadManager,ISpreadContainer spreadContainer) {
        boolean canAdjust = true;
        try {
            IModelCacheHelper modelCacheHelper = ebSpreadManager.getModelCacheHelper();
            Long modelId = ebSpreadManager.getModelobj().getId();
            Long appBillId = ApproveBillHelper.getAppBillIdFromPage(plugin.getView());
            String reportProcessId = ReportHelper.getReportProcessId4ApproveLock(plugin.getPageCache(), appBillId,getSpreadManager());
            boolean isVirtual =false;
            // When the report process id resolved for the approval lock differs from the manager's
            // own, the approval check is flagged as virtual.
            if(!ConvertUtils.toLong(reportProcessId).equals(this.getSpreadManager().getReportProcessId())){
                isVirtual = true;
            }

            boolean approveAdjust = ApproveAdjustUtils.getInstance().approveAdjust(modelId, ebSpreadManager.getReportProcessId(), plugin.getView(), appBillId,isVirtual);
            if (approveAdjust) {
                // 报表任务状态，未完成情况下不再走这里判断
                if(BgTaskStateEnum.INCOMPLETE.getNumber().equals(plugin.getPageCache().get("current_report_status"))){
                    return canAdjust;
                }

                AdjustParam adjustParam = CommonUtils.getAdjustParam(modelId);
                Long bizModelId = ebSpreadManager.getBusModelid();
                Long datasetId = ebSpreadManager.getDatasetid();
                Map<String, Long> dimensionViews = ebSpreadManager.getDimemsionViews();
                for (LinkedHashMap<String,Object> value : values) {
                    Integer row = (Integer) value.get("r");
                    Integer col = (Integer) value.get("c");
                    Map<String, String> memberMap = getMemberMapByCell(row, col,ebSpreadManager);
                    // Cells that map to no dimension members are not checked.
                    if(memberMap != null && memberMap.size() > 0){
                        try {
                            Map<String, String> dimViewMap = AdjustDecomposeServiceHelper.getDimViewMap(dimensionViews, memberMap,modelCacheHelper,
                                    ebSpreadManager.getRowpartitionDimMemsByRow(row),
                                    ebSpreadManager.getColpartitionDimMemsByCol(col));

                            // canAdjust signals refusal by throwing KDBizException; the first
                            // refusing cell stops the loop and its message is shown to the user.
                            AdjustServiceHelper.canAdjust(modelCacheHelper, bizModelId, datasetId, dimViewMap, memberMap, adjustParam, plugin.getPageCache().get("current_report_status"));
                        } catch (KDBizException e) {
                            canAdjust = false;
                            log.error("cant-edit"+JSON.toJSONString(memberMap));
                            plugin.getView().showTipNotification(e.getMessage());
                            break;
                        }
                    }
                }
                // 批量更新ui，保证至少有一个不让编辑
                if(!canAdjust && spreadContainer != null){
                    // 最后一次性更新UI
                    List<ECell> cells = new ArrayList<>(values.size());
                    for (LinkedHashMap<String,Object> e : values) {
                        ECell  cell = ebSpreadManager.getEbook()
                                .getSheet(0)
                                .getECell((Integer) e.get("r"),
                                        (Integer)e.get("c"));
                        cells.add(cell);
                    }
                    spreadContainer.updateCellValue2(cells);
                }
                // Set whenever approval adjustment applies, even when editing was refused;
                // cellValueUpdate removes it again after writing values.
                plugin.getView().getPageCache().put("isAdjust", "1");
            }
        }catch (Exception e){
            log.error("canEdit-error",e);
        }
        return canAdjust;
    }

    protected IEbSpreadManager getSpreadManager() {
        // Casts the plugin to AbstractReportPlugin, whereas cellValueUpdate reads the manager
        // through IReportModelSupport.
        return AbstractReportPlugin.class.cast(this.plugin).getSpreadManager();
    }

    public Map<String, String> getMemberMapByCell(int row, int col, IEbSpreadManager spreadManager) {
        // Resolves the dimension member map for the cell through ReportHelper; canEdit and
        // cellValueUpdate both use it to find a cell's metric and members.
        return ReportHelper.getMemberMapByCell(spreadManager, row, col);
    }

    public void getLookupData(SpreadEvent event){

        if( event.getPostData().getInvokeParams()==null){
            return;
        }
        // r and c are unboxed straight from the invoke parameters, so both keys must be present
        // with integer values.
        int r = (int)event.getPostData().getInvokeParams().get("r");
        int c = (int)event.getPostData().getInvokeParams().get("c");

        Map<String,Object> lookupDataInfo= (Map<String, Object>) event.getPostData().getInvokeParams().get("lookupInfo");
        LookUpDataArgs bean=new LookUpDataArgs();
        // Entries of lookupInfo are copied onto LookUpDataArgs properties of the same names; r and
        // c are then set explicitly and override any copied values.
        populateValues(bean,lookupDataInfo);
        bean.setR(r);
        bean.setC(c);

        // The plugin's spreadF7LookUpData is invoked only when a lookup value was supplied.
        if(bean.getValue()!=null)
            this.callPluginMethod("spreadF7LookUpData", bean);
    }


    protected void populateValues(Object populateBean, Map<String, ? extends Object> values) {

        try {
            // BeanUtils.populate converts each map entry to the type of the matching bean
            // property.
            BeanUtils.populate(populateBean, values);
        } catch (InvocationTargetException | IllegalAccessException e) {
            if(e instanceof InvocationTargetException){
                InvocationTargetException targetEx = (InvocationTargetException) e;
                Throwable t = targetEx.getTargetException();
                // The underlying cause is logged before the original exception is wrapped and
                // rethrown unchecked.
                log.error(t);
            }
            throw new RuntimeException(e);
        }

    }

}
