package kd.epm.eb.spread.baseplugin;

import com.alibaba.fastjson.JSON;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.form.spread.Spread;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.epm.eb.common.adjrecord.AdjustRecordParam;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.decompose.entity.AdjustParam;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.pageinteraction.CommandParam;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.pojo.ReportOrTaskPojo;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.CommonShowDetail;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.MetricUtils;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.adjustdecompose.AdjustServiceHelper;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.KdUtils;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.spread.analyze.IQuickAnalyzeSupport;
import kd.epm.eb.spread.listener.IReportFilterSupport;
import kd.epm.eb.spread.listener.ISpreadRightClickSupport;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multimanager.AreaInfo;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.spread.style.MetricCellStyleInfo;
import kd.epm.eb.spread.template.spreadmanager.fix.FixSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;
import kd.epm.eb.spread.utils.adjustdecompose.AdjustDecomposeServiceHelper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

public abstract class AbstractReportPlugin extends AbstractSpreadPlugin implements ISpreadRightClickSupport,
        IQuickAnalyzeSupport, IReportFilterSupport, MainPage {

    private static final Log log = LogFactory.getLog(AbstractReportPlugin.class);
    protected IFormPlugin parentPlugin;
    private Long processId;


    public FormShowParameter getFormShowParameterWithDim(Map<String,String> allDimNum, String pointStr){
        FormShowParameter formShowParameter = new FormShowParameter();
        ITemplateModel templateModel = getTemplateModel();
        BgTemplate templateBaseInfo = templateModel.getTemplateBaseInfo();
        Map<String, Long> dimensionViews = getDimensionViewByPos(pointStr);
        String dataunit = templateBaseInfo.getDataunit();
        List<MetricCellStyleInfo> metricCellStyleInfo = templateModel.getMetricCellStyleInfo();
        formShowParameter.setCustomParam("dataunit",dataunit);
        if (metricCellStyleInfo!=null && !metricCellStyleInfo.isEmpty()){
            formShowParameter.setCustomParam("metricCellStyleInfo", JsonUtils.getJsonString(metricCellStyleInfo));
        }
        formShowParameter.setCustomParam("allDimNum",allDimNum);
        formShowParameter.setCustomParam("modelId",templateModel.getModelId());
        formShowParameter.setCustomParam("templateId",templateBaseInfo.getId());
        formShowParameter.setCustomParam("dataSetId",templateBaseInfo.getDatasetID());

        Map<String, Map<String, String>> varValues= ReportVarUtil.getVarValues(getProcessType(), templateModel.getModelId(), getTaskProcessId(),"1");
        formShowParameter.setCustomParam("varValues",varValues);
        formShowParameter.setCustomParam("dimViewMap", SerializationUtils.toJsonString(dimensionViews));
        ReportOrTaskPojo reportOrTaskPojo = CacheUtils.get(getPageCache(), ReportOrTaskPojo.class);
        KdUtils.setCustomParam(formShowParameter,reportOrTaskPojo);
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey("showbizrulepanel");
        return formShowParameter;
    }

    public Map<String, Pair<Boolean, String>> getUnitSetting(){

        List<MetricCellStyleInfo> metricCellStyleInfo = getTemplateModel().getMetricCellStyleInfo();
        if (CollectionUtils.isNotEmpty(metricCellStyleInfo)){
            // Keyed by metric number; when two style entries share a number, the later one wins.
            // For example, two entries for "M1" with units "1" and "1000" leave only the second.
            Map<String, Pair<Boolean, String>> map = metricCellStyleInfo.stream().collect(Collectors.toMap(MetricCellStyleInfo::getMetricNumber, (info) -> {
                return Pair.of(info.getUseRptunit(), MetricUtils.unitStr2BigDecimal(info.getUnit()).toString());
            }, (o1, o2) -> {
                return o2;
            }));
            return map;
        }
        // With no style info, an empty map is returned, never null.
        return new HashMap<>();
    }
    @Override
    public void versionconstrast(Object args,IFormView constrastView,boolean isRefresh) {
        try {
            // With the panel already open, only a refresh request rebuilds it; a plain repeat call
            // returns without doing anything.
            if (this.isOpenVersionConstrast() && !isRefresh) {
                return;
            }

            /**初始化version列表*/
            Long processId = getProcessId();
            String pageId = null;
            FormShowParameter showParameter = null;
            boolean isOldFloat = false;
            if(constrastView != null){
                pageId = constrastView.getPageId();
                showParameter = constrastView.getFormShowParameter();
                // isOldFloat is true only when the existing view has an open style whose show type
                // is Floating; a missing open style counts as not floating.
                isOldFloat = (showParameter.getOpenStyle() == null ||
                        (showParameter.getOpenStyle() != null && ShowType.Floating != showParameter.getOpenStyle().getShowType())) ? false : true;
            }else{
                FlexPanelAp flex = new FlexPanelAp();
                flex.setKey("versionconstrastpanel");
                flex.setGrow(Integer.valueOf(0));
                flex.setShrink(Integer.valueOf(0));
                flex.setDirection("column");
                flex.setWrap(Boolean.FALSE.booleanValue());
                flex.setWidth(new LocaleString("700px"));
                getView().updateControlMetadata("versionconstrastpanel",
                        flex.createControl());

                // The time suffix makes each new list page id distinct, so reopening the panel
                // does not reuse an older page with the same id.
                pageId = getView().getPageId() + this.processId + "bgm_versionconstrast_list" + System.currentTimeMillis();
                cachePageId(this.getPageCache(), "bgm_versionconstrast_list", pageId);
                showParameter = getFormShowParameterWithDim(null,"");
                showParameter.setPageId(pageId);
            }

            String dataunit = getTemplateModel().getTemplateBaseInfo().getDataunit();
            List<MetricCellStyleInfo> metricCellStyleInfo = getTemplateModel().getMetricCellStyleInfo();
            showParameter.setCustomParam("dataunit", dataunit);
            if (metricCellStyleInfo!=null && !metricCellStyleInfo.isEmpty()){
                showParameter.setCustomParam("metricCellStyleInfo", JsonUtils.getJsonString(metricCellStyleInfo));
            }
            showParameter.setCustomParam("versionconstrastparam", CommonShowDetail.compressDetail(args));
            showParameter.setCustomParam("processId", String.valueOf(processId));
            showParameter.setCustomParam("taskProcessId", String.valueOf(getTaskProcessId()));
            String formId = this.getView().getFormShowParameter().getFormId();
            // The query form opens the comparison list read-only.
            if("eb_reportquery_new".equals(formId)){
                showParameter.setCustomParam("writable", "false");
            }

            showParameter.setFormId("bgm_versionconstrast_list");
            // 指定出现方式。
            showParameter.getOpenStyle().setShowType(ShowType.InContainer);
            // 指定在哪个容器内加载，与页面布局control的key对应。
            showParameter.getOpenStyle().setTargetKey("versionconstrastpanel");
            showParameter.setCloseCallBack(new CloseCallBack(parentPlugin, "versionConstastCloseCallback"));
            showParameter.setShowTitle(false);
            showParameter.setShowClose(false);
            // For a floating view the embedded panels are left as they are; otherwise the
            // adjust-record panel and its mode key are cleared first, so only one side panel shows
            // at a time.
            if (!isOldFloat){
                this.getView().setVisible(false,"adjustrecordpanel");
                this.getView().getPageCache().remove("adjPageModel_"+getProcessId());
                if(this.getView().getPageCache().get("remarkAdjrecord"+this.processId) != null){
                    removeRemarkCol("remarkAdjrecord", true);
                }
                openVersionConstastPanel(true);
                openPredictPanel(false);
            }
            // An existing view is refreshed in place through an operation that carries the new
            // custom params, and its form actions are sent before and after the call; with no
            // view, a new form is shown and its page id is cached.
            if(constrastView != null){
                getView().sendFormAction(constrastView);
                OperateOption op = OperateOption.create();
                op.setVariableValue("showparameter.setcustomparam", JSONUtils.toString(showParameter.getCustomParams()));
                if(isRefresh){
                    constrastView.invokeOperation("refreshversionconstrast", op);
                }else{
                    constrastView.invokeOperation("switchprocess", op);
                }
                getView().sendFormAction(constrastView);
            }else{
                this.getView().showForm(showParameter);
                this.getView().getPageCache().put("versionconstrast_page_id", pageId);
            }


        }catch (Exception e){
            log.error(e);
            CommonServiceHelper.dealExceptionNoShowForm(getView(),"versionconstrast",e);
        }

    }


    public boolean isOpenVersionConstrast(){
        return Boolean.parseBoolean(getPageCache().get("versionconstastShow"));
    }

    public void openVersionConstastPanel(boolean isOpen) {
        getView().setVisible(isOpen,"versionconstrastpanel");
        // The flag is kept in the page cache so isOpenVersionConstrast reflects the panel state
        // across requests; opening this panel always closes the predict panel.
        getPageCache().put("versionconstastShow", String.valueOf(isOpen));
        if (isOpen) {
            openPredictPanel(false);
        }
    }

    @Override
    public void clearSelectArea(Object param) {
        // Clearing runs in two steps: this requests the locked cells from the client, and the
        // reply comes back through getLockedCells, which then calls doClear.
        spreadContainer.getLockedCells(false,"0","getLockedCells");
    }

    /**
     * Every unlocked cell in the selection that lies in a data area is set to null both in the
     * spread model and on the client, and both updates use the same cell list.
     */
    private void doClear(Set<String> lockedCells) {

        SpreadSelector selector = getSpreadSelector();
        //清空cell
        LinkedHashMap<String, Object> linkedHashMap = new LinkedHashMap<>();
        List<LinkedHashMap<String, Object>> linkedHashMaps = new ArrayList<>();
        List<ECell> eCells = new ArrayList<>(16);
        int startRow = selector.getStartRow();
        int endRow = selector.getEndRow();
        int startCol = selector.getStartCol();
        int endCol = selector.getEndCol();
        // Row and column bounds are inclusive.
        for (int i = startRow; i <= endRow ; i++) {
            for (int j = startCol; j <= endCol; j++) {
                boolean bol = cellLockAndMemberValidate(i, j, lockedCells);
                if (!bol) {
                    //判断选中区域是否为数据区域及区域下的锁定区域，非数据区域及数据区域下的锁定区域跳过
                    boolean dataAreaCell = isDataAreaCell(i, j);
                    if(dataAreaCell){
                        ECell tempECell = new ECell(i, j, null);
                        eCells.add(tempECell);
                        LinkedHashMap<String, Object> clearCellMap = new LinkedHashMap<>();
                        clearCellMap.put("r", i);
                        clearCellMap.put("c", j);
                        clearCellMap.put("v", null);
                        linkedHashMaps.add(clearCellMap);
                    }
                }
            }
        }
        spreadContainer.updateCellValue2(eCells);
        linkedHashMap.put("values", linkedHashMaps);
        Spread spread = getView().getControl("report");
        spread.updateValue(linkedHashMap);
    }

    /**
     * 判断是否为数据区域
     * @param row
     * @param col
     * @return boolean
     */
    private boolean isDataAreaCell(int row, int col) {
        // Fixed templates test every value area; row and column bounds are inclusive, and the
        // first area that holds the cell decides.
        if (getSpreadManager() instanceof FixSpreadManager) {
            List<MultiAreaManager> multiAreaManagerList = getSpreadManager().getMultiAreaManager();
            for (MultiAreaManager multiAreaManager : multiAreaManagerList) {
                int rowStart = multiAreaManager.getValueAreaStart().getData_row_start();
                int colStart = multiAreaManager.getValueAreaStart().getData_col_start();
                int colEnd = multiAreaManager.getAreaRange().getX_end();
                int rowEnd = multiAreaManager.getAreaRange().getY_end();
                if (row >= rowStart && row <= rowEnd
                        && col >= colStart && col <= colEnd) {
                    return true;
                }
            }
        } else {
            // Non-fixed templates have a single sheet whose value area runs from its start row and
            // column through the real maximum row and column, both inclusive.
            ISheet sheet = getSpreadManager().getEbook().getSheet(0);
            int valueAreaRowStart = sheet.getValueAreaRowStart();
            int valueAreaColStart = sheet.getValueAreaColStart();
            int realMaxRows = sheet.getRealMaxRows();
            int realMaxCols = sheet.getRealMaxCols();
            if (row >= valueAreaRowStart && row <= realMaxRows
                    && col >= valueAreaColStart && col <= realMaxCols) {
                return true;
            }

        }
        return false;
    }

    /**
     * 判断行列是否在锁定区中
     * @param row
     * @param col
     * @param lockedCells
     * @return boolean
     */
    private boolean cellLockAndMemberValidate(int row, int col, Set<String> lockedCells) {
        // A null lockedCells set means no cell counts as locked.
        if (lockedCells != null){
            String rowAndCol = StringUtils.join(Arrays.asList(String.valueOf(row), String.valueOf(col)), "&");
            return lockedCells.contains(rowAndCol);
        }
        return false;
    }

    /**
     * Each locked cell arrives as a map with "r" and "c" and is keyed as "row&col", for example
     * row 3, col 5 becomes "3&5", the same format cellLockAndMemberValidate looks up. A payload in
     * any other shape gives an empty set, so no cell is treated as locked.
     */
    public void getLockedCells(Object params) {
        Set<String> rowAndColSet = new HashSet<>(16);
        if (params instanceof LinkedHashMap){
            LinkedHashMap map = (LinkedHashMap) params;
            Object data = map.get("data");
            if (data instanceof ArrayList){
                ArrayList list = (ArrayList) data;
                for (Object m : list) {
                    if (m instanceof LinkedHashMap){
                        LinkedHashMap m1 = (LinkedHashMap) m;
                        Object r = m1.get("r");
                        Object c = m1.get("c");
                        if (r != null && c != null) {
                            String join = StringUtils.join(Arrays.asList(r.toString(), c.toString()), "&");
                            rowAndColSet.add(join);
                        }
                    }
                }
            }
        }
        doClear(rowAndColSet);
    }



    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
    }

    @Override
    public void cellClick(SpreadSelector evtObject) {
        super.cellClick(evtObject);

        List<String> rangePosition = this.getSpreadSelector().getRangePosition();
        List<Map<String, String>> rangeDimNumList = getAllDimMemNumByRange(rangePosition);
        if (CollectionUtils.isNotEmpty(rangeDimNumList)) {
            Map<String, Long> dimensionView = getDimensionViewByPos(
                    CollectionUtils.isNotEmpty(rangePosition) ? rangePosition.get(0) : "");
            // The predict sidebar is told about the click only while the "predictShow" flag is
            // cached as true.
            if (Boolean.parseBoolean(getPageCache().get("predictShow"))) {
                ITemplateModel templateModel = getTemplateModel();
                BgTemplate templateBaseInfo = templateModel.getTemplateBaseInfo();
                String dataUnit = templateBaseInfo.getDataunit();
                Map<String, Object> params = new HashMap<>();
                params.put("allDimNum", rangeDimNumList);
                params.put("modelId", templateModel.getModelId());
                params.put("templateId", templateBaseInfo.getId());
                params.put("dataSetId", templateBaseInfo.getDatasetID());
                params.put("dataunit", dataUnit);
                params.put("unitSetting",getUnitSetting());
                CommandParam cmd = new CommandParam("bgm_rptpreparation", "eb_predict_sidebar", "cellClick", new Object[]{params});
                sendMsg(getView(), cmd);

            }

            //判断维度缓存页面id是否存在,多单元格选中情况下不打开
            String prePageCacheId = getPageCache().get("bgm_dimension_detailcache");
            // The dimension detail page is updated only when it is already open and exactly one
            // cell is selected.
            if (StringUtils.isNotEmpty(prePageCacheId) && CollectionUtils.isNotEmpty(rangeDimNumList) && rangeDimNumList.size() == 1) {
                IFormView preView = getView().getView(prePageCacheId);
                if (preView!=null) {
                    openDimDataDetailPage(rangeDimNumList.get(0), dimensionView);
                }
            }
        }

        if(evtObject != null){
            try {
                // setNofityCellClick(true) in finally turns notification back on after each click,
                // so a caller that suppressed it affects only one click, even when a handler
                // throws.
                if(isNofityCellClick()){
                    //打开版本对比的panel则执行版本对比通知批注
                    versionConstrastCellClick(evtObject);

                    //打开调整记录的panel则执行调整记录通知批注
                    boolean isFixed = ebSpreadManager instanceof FixSpreadManager;
                    adjustRecordCellClick(isFixed,evtObject, rangePosition, this.getTemplateModel().getTemplateBaseInfo().getDataunit());
                }
            }catch (Exception e){
                log.info("error,{}",e);
            }finally {
                setNofityCellClick(true);
            }

        }
    }
    /**
     * 在打开版本对比的情况下选中单元格通知批注界面
     * */
    private void versionConstrastCellClick(SpreadSelector evtObject) {
        CommandParam cmd = new CommandParam("bgm_rptpreparation", "bgm_versionconstrast_list", "cellClick", new Object[]{evtObject});
        sendMsg(getView(), cmd);
    }

    /**
     * 判断是否打开了调整记录的panel并发消息到批注界面
     */
    private void adjustRecordCellClick(boolean isFixed,SpreadSelector evtObject, List<String> rangePostion, String unit) {
        if(evtObject == null){
            return;
        }
        // The adjust-record panel is treated as open only while "adjPageModel_" plus processId is
        // cached; versionconstrast removes that key, which turns this handler off.
        if(getPageCache().get("adjPageModel_"+processId) == null){
            return;
        }
        if(getView().getPageCache().get("noCellClicks") != null){
            Long ltime = IDUtils.toLong(getView().getPageCache().get("noCellClicks"));
            // Cell clicks arriving within 1500 ms of the time stored under "noCellClicks" are
            // ignored, so a programmatic selection right after that mark does not refresh the
            // adjust-record panel.
            if(new Date().getTime()-ltime <1500){
                return;
            }
        }
        ITemplateModel templateModel = getTemplateModel();
        AdjustRecordParam adjustRecordParam = new AdjustRecordParam();
        AdjustParam adjustParam = CommonUtils.getAdjustParam(templateModel.getModelId());
        IModelCacheHelper modelcache = ModelCacheContext.getOrCreate(templateModel.getModelId());
        rangePostion.stream().forEach(k -> {

            Point point = ExcelUtils.pos2Point(k);
            ECell cell = null;
            Map<String, String> allDimNum = getAllDimMembNumByCell(point);

            // Only page-cache value "01" enables the adjust-remark checks below; any other cached
            // mode skips straight to collecting the cell value.
            Boolean isAdjustRemark = "01".equals(getPageCache().get("adjPageModel_"+processId)) ;
            // A cell gets a member entry only when every dimension resolves to a non-null member
            // number; otherwise an empty placeholder is added for the position.
            if(allDimNum != null && !allDimNum.isEmpty() && allDimNum.values().stream().noneMatch(d-> d==null)) {
                String memberJson = JSON.toJSONString(AdjustServiceHelper.removeCustomDimNoneMember(allDimNum, modelcache));

                Map<String, String> dimViewMap = null ;
                if (!isFixed) {
                    ISheet sheet = ebSpreadManager.getEbook().getSheet(0);
                    List<List<ECell>> table = sheet.getTable();
                    // Table rows are indexed by point.y and columns by point.x, matching the row
                    // and column order used for the partition lookups.
                    cell = table.get(point.y)!=null ? table.get(point.y).get(point.x):null;
                    Map<String, Long> dimensionViews = ebSpreadManager.getDimemsionViews();
                    dimViewMap = AdjustDecomposeServiceHelper.getDimViewMap(dimensionViews, allDimNum, modelcache, ebSpreadManager.getRowpartitionDimMemsByRow(point.y),ebSpreadManager.getColpartitionDimMemsByCol(point.x));
                }else{
                    AreaInfo areaInfo = getSpreadManager().getAreaInfoByRowCol(point.y, point.x);
                    MultiAreaManager multiAreaManager = areaInfo != null ?areaInfo.getMultiAreaManager():null;
                    // The cell is read from the area data only when the point lies at or past the
                    // area's data start row and column; header cells leave cell null and the value
                    // sent becomes "".
                    if(multiAreaManager != null && point.y>=multiAreaManager.getValueAreaStart().getData_row_start() && point.x>=multiAreaManager.getValueAreaStart().getData_col_start()){
                        cell = multiAreaManager.getData().getECell(areaInfo.getRelativerow(),areaInfo.getRelativecol());
                    }
                    Map<String, Long> dimensionViews = ebSpreadManager.getDimemsionViews();
                    // This dereferences areaInfo directly, so a position outside every fixed area
                    // throws here even though multiAreaManager above tolerates a null areaInfo.
                    dimViewMap =  AdjustDecomposeServiceHelper.getDimViewMapFix(dimensionViews, allDimNum, modelcache,areaInfo.getMultiAreaManager().getAreaIndex());

                }

                if(isAdjustRemark){
                    try{
                        AdjustServiceHelper.canAdjust(modelcache,getTemplateModel().getTemplateBaseInfo().getBizModel(),getTemplateModel().getTemplateBaseInfo().getDatasetID(), dimViewMap,allDimNum,adjustParam,getPageCache().get("current_report_status"));
                        checkDimsRelation(getView(), modelcache, allDimNum, getSpreadManager());
                    }catch(KDBizException e){
                        this.getView().showTipNotification(e.getMessage());
                        // This return leaves only the lambda for the current position, so a cell
                        // that fails canAdjust or the relation check is left out of
                        // adjustRecordParam and the loop goes on with the next position.
                        return;
                    }
                }

                String merticMember = allDimNum.get(SysDimensionEnum.Metric.getNumber());
                MetricDataTypeEnum dataType = MetricDataTypeEnum.getByIndex(modelcache.getMember(SysDimensionEnum.Metric.getNumber(), null , merticMember).getDatatype());
                Object value = cell!=null ? getUnitValue(cell.getValue(), dataType,allDimNum.get(SysDimensionEnum.Metric.getNumber())):"";
                adjustRecordParam.addMember(memberJson,k, value);
            }else{
                adjustRecordParam.addMember("",k,"");
            }

        });

        // Nothing is sent when no position was added, for example an empty range.
        if (adjustRecordParam.size() > 0) {
            CommandParam cmd = new CommandParam("bgm_rptpreparation", "eb_adjustrecord", "cellClick", new Object[]{evtObject,adjustRecordParam.sort()});
            sendMsg(getView(), cmd);
        }
    }
}
