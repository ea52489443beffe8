package kd.epm.eb.spread.baseplugin;

import com.alibaba.fastjson.JSON;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.report.ReportShowParameter;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.RightPanelEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.olap.service.OlapCommService;
import kd.epm.eb.olap.service.request.QueryRequest;
import kd.epm.eb.spread.analyze.IQuickAnalyzeSupport;
import kd.epm.eb.spread.listener.IReportFilterSupport;
import kd.epm.eb.spread.listener.ISpreadRightClickSupport;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.DefaultTemplateModel;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multimanager.AreaInfo;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.tuple.Triple;

public abstract class AbstractReportPlugin extends AbstractSpreadPlugin implements ISpreadRightClickSupport, IQuickAnalyzeSupport, IReportFilterSupport, MainPage {

    private static final Log log = LogFactory.getLog(AbstractReportPlugin.class);
    protected IFormPlugin parentPlugin;
    private Long processId;

    /**
     * 联查执行记录
     * @param isAccumulate 是否累计
     */
    public void relQueryExecuteRecord(boolean isAccumulate){
        String pointStr = getSpreadSelector().getStartPosition();
        if (pointStr == null) {
            return;
        }
        Point point = ExcelUtils.pos2Point(pointStr);
        Map<String, String> allDimNum = getAllDimMembNumByCell(point);
        if(allDimNum == null || allDimNum.isEmpty()){
            getView().showTipNotification(ResManager.loadKDString("请先选择完整的维度成员。", "AbstractReportPlugin_7", "epm-eb-spread", new Object[0]));
            return;
        }
        for (String dimMembNum : allDimNum.values()) {
            if (StringUtils.isEmpty(dimMembNum)) {
                getView().showTipNotification(ResManager.loadKDString("请先选择完整的维度成员。", "AbstractReportPlugin_7", "epm-eb-spread", new Object[0]));
                return;
            }
        }
        Long modelId = getTemplateModel().getModelId();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        Map<String, Long> dimViewMap = getDimensionViewByPos(pointStr);

        // Metric is looked up in view 0 by number; a null member does not stop the flow.
        Member metricMem = modelCacheHelper.getMember("Metric", 0L, allDimNum.get("Metric"));
        if(metricMem != null && metricMem.isNoLeafStorage()){
            getView().showTipNotification(ResManager.loadKDString("度量为非明细存储类型时，不支持联查执行跟踪。", "AbstractReportPlugin_49", "epm-eb-spread", new Object[0]));
            return;
        }
        //暂时只考虑预算期间的累计情况。
        List<String> accumulatePeriodList = getAccumulatePeriodList(modelCacheHelper, allDimNum.get("BudgetPeriod"));
        Map<String, Set<String>> queryInfo = new HashMap<>(16);
        for (Map.Entry<String, String> entry : allDimNum.entrySet()) {
            String dimNum = entry.getKey();
            String memNum = entry.getValue();
            Set<String> memNums = queryInfo.computeIfAbsent(dimNum, e -> new HashSet<>(16));
            //数据类型取预算下的全部成员
            if ("DataType".equals(dimNum)) {
                List<Member> members = modelCacheHelper.getMember("DataType", 0L, "Budget", RangeEnum.ALL.getIndex());
                if (CollectionUtils.isNotEmpty(members)) {
                    memNums.addAll(members.stream().map(BaseCache::getNumber).collect(Collectors.toSet()));
                }
            } else if (isAccumulate && "BudgetPeriod".equals(dimNum)) {
                memNums.addAll(accumulatePeriodList);
            } else {
                memNums.add(memNum);
            }
        }
        //实际数取实际变动下的成员，再加上占用和执行
        Set<String> initActualMemNum = modelCacheHelper.getMember("ChangeType", dimViewMap.get("ChangeType"), "ActualChanges", RangeEnum.ALL.getIndex()).stream().map(BaseCache::getNumber).collect(Collectors.toSet());
        initActualMemNum.add("Occupation");
        initActualMemNum.add("Execute");
        // These are added on top of the cell's own members, so one query returns both the budget
        // figures and the actual, occupation and execution figures; the empty check below
        // therefore fails only when both are missing.
        queryInfo.computeIfAbsent("DataType", e -> new HashSet<>(16)).add("Actual");
        queryInfo.computeIfAbsent("Version", e -> new HashSet<>(16)).add("ACTUAL");
        queryInfo.computeIfAbsent("AuditTrail", e -> new HashSet<>(16)).add("EntityInput");
        queryInfo.computeIfAbsent("AuditTrail", e -> new HashSet<>(16)).add("BudgetOccupation");
        queryInfo.computeIfAbsent("ChangeType", e -> new HashSet<>(16)).addAll(initActualMemNum);


        BgTemplate templateBaseInfo = getTemplateModel().getTemplateBaseInfo();
        Long modelID = templateBaseInfo.getModelID();
        Long datasetId = templateBaseInfo.getDatasetID();

        QueryRequest queryRequest = new QueryRequest(modelID, datasetId, queryInfo);
        List<BGCell> bgCells = OlapCommService.getInstance().queryList(queryRequest);
        if (CollectionUtils.isEmpty(bgCells)) {
            getView().showTipNotification(ResManager.loadKDString("预算数和实际数都为空，不支持联查执行跟踪。", "AbstractReportPlugin_36", "epm-eb-spread", new Object[0]));
            return;
        }
        //打开执行跟踪报表
        ReportShowParameter parameter = new ReportShowParameter();
        String formId = "eb_relexecuterecord";
        // Either the page or the model being on the new app marks the target form as new.
        if (NewEbAppUtil.isNewEbApp(getView()) || NewEbAppUtil.isNewEbModel(modelId)) {
            parameter.setCustomParam("newEbForm", "true");
        }
        parameter.setFormId(formId);
        parameter.setCustomParam("isFromReport", "true");
        parameter.setCustomParam("model", modelId);
        parameter.setCustomParam("dataset", datasetId);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        Map<String, List<Long>> dimMemberIds = new HashMap<>(16);
        for (Map.Entry<String, String> entry : allDimNum.entrySet()) {
            String dim = entry.getKey();
            String mem = entry.getValue();
            Long viewId = dimViewMap.get(dim);
            // With accumulation the report receives the ids of all accumulated months, looked up
            // in the cell's view, instead of the single period id.
            if (isAccumulate && "BudgetPeriod".equals(dim)) {
                List<Member> members = modelCacheHelper.getMembers(dim, viewId, accumulatePeriodList);
                dimMemberIds.put(dim, members.stream().map(BaseCache::getId).collect(Collectors.toList()));
            } else {
                Member member = modelCacheHelper.getMember(dim, viewId, mem);
                // Members not found in the given view are left out of the map rather than sent as
                // null.
                if (member != null) {
                    dimMemberIds.put(dim, Collections.singletonList(member.getId()));
                }
            }
        }
        log.info("dimViewMap:" + SerializationUtils.toJsonString(dimViewMap));
        log.info("dimKeyValueMap:" + SerializationUtils.toJsonString(dimMemberIds));
        // Both maps are sent Base64-serialized; the JSON log lines above are for diagnostics only.
        parameter.setCustomParam("dimViewMap", SerializationUtils.serializeToBase64(dimViewMap));
        parameter.setCustomParam("dimKeyValueMap", SerializationUtils.serializeToBase64(dimMemberIds));
        addSpecialParam(parameter);
        getView().showForm(parameter);
    }

    /**
     * 获取累计期间-当前月份所在年份的1月到当前月份。
     * @param modelCacheHelper modelCacheHelper
     * @param periodNum periodNum
     * @return List
     */
    private List<String> getAccumulatePeriodList(IModelCacheHelper modelCacheHelper, String periodNum) {
        List<String> accumulatePeriodList = new ArrayList<>(10);
        if (StringUtils.isEmpty(periodNum)) {
            log.info("periodNum is empty.");
            // An empty list means an accumulated query adds no BudgetPeriod members at all for
            // this dimension.
            return Collections.emptyList();
        }
        // The dimension root itself has no single year to accumulate within, so no periods are
        // returned.
        if ("BudgetPeriod".equals(periodNum)) {
            log.info("periodNum is BudgetPeriod.");
            return Collections.emptyList();
        }
        List<Member> memberSort = modelCacheHelper.getMemberSort("BudgetPeriod", 0L, periodNum, RangeEnum.ALL_DETAIL.getIndex());
        if (kd.epm.eb.common.utils.CollectionUtils.isEmpty(memberSort)) {
            log.info("memberSort is empty.");
            return Collections.emptyList();
        }
        // The last member in sort order is taken as the latest month; the accumulated range runs
        // up to and including it.
        Member maxMonthMember = memberSort.get(memberSort.size() - 1);
        // The second segment of the "!"-separated long number is taken as the year member, so the
        // month list starts from the first detail period of that year. A long number with fewer
        // than two segments throws here.
        String yearNumber = maxMonthMember.getLongNumber().split("!")[1];
        List<Member> monthMembers = modelCacheHelper.getMemberSort("BudgetPeriod", 0L, yearNumber, RangeEnum.ALL_DETAIL.getIndex());
        // Months are added in sort order and the loop stops after the selected month, e.g. a
        // selection ending at the third month of a year yields the first three months of that
        // year.
        for (Member monthMember : monthMembers) {
            accumulatePeriodList.add(monthMember.getNumber());
            if (StringUtils.equals(monthMember.getNumber(), maxMonthMember.getNumber())) {
                break;
            }
        }
        return accumulatePeriodList;
    }

    /**
     * 智能预测
     */
    @Override
    public void predictData(Object args) {
        checkPanelOpen(RightPanelEnum.PREDICT);
        // A second call while the panel is already open does nothing.
        boolean predictShow = Boolean.parseBoolean(getPageCache().get("predictShow"));
        if (predictShow) {
            return;
        }
        List<String> rangePosition = getSpreadSelector().getRangePosition();
        // The selection is capped at 10000 cells before any per-cell dimension lookup runs.
        int maxSize = 10000;
        if (rangePosition.size() > maxSize) {
            getView().showTipNotification(String.format(ResManager.loadKDString("选择的单元格不要超过%s个。", "AbstractReportPlugin_39", "epm-eb-spread", new Object[0]), maxSize));
            return;
        }
        Triple<Map<String, Long>, Map<String, Map<String, Long>>, Map<String, Map<String, Long>>> viewByRange = getDimensionViewByRange(rangePosition);
        // More than one row or column area means different views may apply, and the panel needs
        // one set of views.
        if (viewByRange.getMiddle().size() > 1 || viewByRange.getRight().size() > 1) {
            getView().showTipNotification(ResManager.loadKDString("不支持跨区域选择（不同区域可能存在不同视图）。", "AbstractReportPlugin_47", "epm-eb-spread", new Object[0]));
            return;
        }
        List<Map<String, String>> rangeDimNumList = getAllDimMemNumByRange(rangePosition);
        if (CollectionUtils.isEmpty(rangeDimNumList)) {
            getView().showTipNotification(ResManager.loadKDString("请选择有数据的单元格进行智能预测。", "AbstractReportPlugin_37", "epm-eb-spread", new Object[0]));
            return;
        }
        Map<String, String> rowMember = getRowMemberMapByCell();
        // The current time is part of the page id so each opening gets a new sidebar page.
        String pageId = getView().getPageId() + processId + "eb_predict_sidebar" + System.currentTimeMillis();
        cachePageId(getPageCache(), "eb_predict_sidebar", pageId);
        FormShowParameter showParameter = getFormShowParameterWithDim(null, "");
        showParameter.setCustomParam("rowDim", JSON.toJSONString(rowMember.keySet()));
        showParameter.setCustomParam("unitSetting", getUnitSetting());
        showParameter.setCustomParam("processId", getProcessId());
        showParameter.setCustomParam("taskProcessId", getTaskProcessId());
        showParameter.setCustomParam("processType", getProcessType());
        String formId = this.getView().getFormShowParameter().getFormId();
        // Opened from the query page, the prediction panel is read only.
        if ("eb_reportquery_new".equals(formId)) {
            showParameter.setCustomParam("writable", "false");
        }
        showParameter.setPageId(pageId);
        showParameter.setFormId("eb_predict_sidebar");
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey("predictpanel");
        showParameter.setCloseCallBack(new CloseCallBack(parentPlugin, "predictDataCloseCallback"));
        showParameter.setShowTitle(false);
        showParameter.setShowClose(false);
        //关闭版本对比打开的面板
        openVersionConstastPanel(false);
        //关闭调整记录弹窗
        getView().setVisible(false, "adjustrecordpanel");
        getView().getPageCache().remove("adjPageModel_" + processId);
        //移除备注列
        if (getView().getPageCache().get("remarkAdjrecord" + processId) != null){
            removeRemarkCol("remarkAdjrecord", true);
        }

        openPredictPanel(true);

        this.getView().showForm(showParameter);
    }

    /**
     * 打开预测面板
     * @param isOpenPredict true-打开
     */
    public void openPredictPanel(boolean isOpenPredict){
        getView().setVisible(isOpenPredict, "predictpanel");
        getPageCache().put("predictShow", String.valueOf(isOpenPredict));
        if (isOpenPredict) {
            openVersionConstastPanel(false);
        }
    }

    /**
     * 获取选中单元格范围的维度对应的成员
     * @param pointStrList 选中的单元格
     * @return List<Map<String, String>>
     */
    public List<Map<String, String>> getAllDimMemNumByRange(List<String> pointStrList) {
        return pointStrList.stream().map(pointStr -> {
            Point point = ExcelUtils.pos2Point(pointStr);
            Map<String, String> allDimNum = getAllDimMembNumByCell(point);
            if (allDimNum == null || allDimNum.isEmpty()) {
                return null;
            }

            for (String dimMemNum : allDimNum.values()) {
                if (StringUtils.isEmpty(dimMemNum)) {
                    return null;
                }
            }
            return allDimNum;
        }).filter(Objects::nonNull).collect(Collectors.toList());

    }

    /**
     * 获取form参数
     * @param pointStr 单元格坐标
     * @return 参数
     */
    protected FormShowParameter getFormShowParameter(String pointStr) {
        Point point = ExcelUtils.pos2Point(pointStr);
        Map<String, String> allDimNum = getAllDimMembNumByCell(point);
        if(allDimNum == null || allDimNum.isEmpty()){
            getView().showTipNotification(ResManager.loadKDString("请先选择完整的维度成员。", "AbstractReportPlugin_7", "epm-eb-spread", new Object[0]));
            return null;
        }
        for (String dimMembNum : allDimNum.values()) {
            if (StringUtils.isEmpty(dimMembNum)) {
                getView().showTipNotification(ResManager.loadKDString("请先选择完整的维度成员。", "AbstractReportPlugin_7", "epm-eb-spread", new Object[0]));
                return null;
            }
        }
        return getFormShowParameterWithDim(allDimNum, pointStr);
    }

    /**
     * 获取当前单元格所在区域对应的视图
     * @param pointStr 单元格坐标
     * @return 维度编码与视图ID
     */
    public Map<String, Long> getDimensionViewByPos(String pointStr) {
        Map<String, Long> areaViews = new HashMap<>(16);
        // An empty position returns an empty map, so later view lookups get null.
        if (StringUtils.isEmpty(pointStr)) {
            return areaViews;
        }
        Triple<Map<String, Long>, Map<String, Map<String, Long>>, Map<String, Map<String, Long>>> viewByRange = getDimensionViewByRange(Collections.singletonList(pointStr));
        areaViews.putAll(viewByRange.getLeft());
        if (MapUtils.isNotEmpty(viewByRange.getMiddle())) {
            areaViews.putAll(viewByRange.getMiddle().values().iterator().next());
        }
        if (MapUtils.isNotEmpty(viewByRange.getRight())) {
            areaViews.putAll(viewByRange.getRight().values().iterator().next());
        }
        return areaViews;
    }

    /**
     * 获取范围内单元格所在区域对应的视图
     * @param pointStrList 单元格坐标范围
     * @return 三组：1、全局维度设置信息 ；2、横向区域轴的区域标识与视图ID；3、纵向区域轴的区域标识与视图ID
     */
    public Triple<Map<String, Long>, Map<String, Map<String, Long>>, Map<String, Map<String, Long>>> getDimensionViewByRange(List<String> pointStrList) {
        Map<String, Long> pageViews = new HashMap<>(16);
        Map<String, Map<String, Long>> rowViews = new HashMap<>(16);
        Map<String, Map<String, Long>> colViews = new HashMap<>(16);
        ITemplateModel templateModel = getTemplateModel();
        IEbSpreadManager spreadManager = getSpreadManager();
        // Default templates attach areas to rows and columns separately; other templates take one
        // area per cell and store the same area's views on both axes.
        if (templateModel instanceof DefaultTemplateModel) {
            for (String pointStr : pointStrList) {
                Point point = ExcelUtils.pos2Point(pointStr);
                Map<String, CellDimMember> rowDims = spreadManager.getRowpartitionDimMemsByRow(point.y);
                Map<String, CellDimMember> colDims = spreadManager.getColpartitionDimMemsByCol(point.x);
                for (CellDimMember cellDimMember : rowDims.values()) {
                    String rowPart = cellDimMember.getPartition();
                    if (StringUtils.isEmpty(rowPart)) {
                        continue;
                    }
                    //每个区域下的维度设置不一致（维度、视图等），因此设置2级map存储，key为区域标识
                    rowViews.computeIfAbsent(rowPart, k -> DimensionViewServiceHelper.getViewIds(spreadManager.getDimemsionViews(), rowPart));
                }
                for (CellDimMember cellDimMember : colDims.values()) {
                    String colPart = cellDimMember.getPartition();
                    if (StringUtils.isEmpty(colPart)) {
                        continue;
                    }
                    colViews.computeIfAbsent(colPart, k -> DimensionViewServiceHelper.getViewIds(spreadManager.getDimemsionViews(), colPart));
                }
            }
        } else {
            for (String pointStr : pointStrList) {
                Point point = ExcelUtils.pos2Point(pointStr);
                AreaInfo areaInfo = spreadManager.getAreaInfoByRowCol(point.y, point.x);
                if (areaInfo != null) {
                    String areaIndex = areaInfo.getMultiAreaManager().getAreaIndex();
                    if (StringUtils.isNotEmpty(areaIndex)) {
                        rowViews.computeIfAbsent(areaIndex, k -> DimensionViewServiceHelper.getViewIds(spreadManager.getDimemsionViews(), areaIndex));
                        colViews.computeIfAbsent(areaIndex, k -> DimensionViewServiceHelper.getViewIds(spreadManager.getDimemsionViews(), areaIndex));
                    }
                }
            }
        }
        // The page-level views use the empty area key.
        pageViews.putAll(DimensionViewServiceHelper.getViewIds(spreadManager.getDimemsionViews(), ""));
        return Triple.of(pageViews, rowViews, colViews);
    }
}
