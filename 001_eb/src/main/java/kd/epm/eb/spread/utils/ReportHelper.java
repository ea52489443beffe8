/*
 * Helper routines for budget report forms. They check whether a report scheme is closed with a
 * direct SQL query, and rewrite toolbar button captions for the data unit, member display type and
 * empty-row state. Dimension relation data for the template is loaded lazily and cached per page
 * session and report process in the shared Cache as gzip-compressed values; the matching remove
 * methods clear those same keys. A spreadsheet cell is resolved to a complete dimension-to-member
 * map by merging row, column and page-view members and filling every other dimension with a
 * default member. Report process ids are converted to their approval-state counterparts, and
 * member maps are turned into MembersKey sets.
 */
package kd.epm.eb.spread.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.applybill.MemberShowType;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.cache.threadlocal.EpmThreadLocalUtils;
import kd.epm.eb.common.dimension.dimensionrelation.DimensionRelationUtils;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberParamsUtils;
import kd.epm.eb.common.reportprocess.utils.ReportProcessUtil;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.base.DisplayUtils;
import kd.epm.eb.common.utils.base.LanguageUtils;
import kd.epm.eb.common.utils.cache.Cache;
import kd.epm.eb.common.utils.compress.NewGzipUtils;
import kd.epm.eb.spread.report.excel.entity.RptProcessQInfo;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.afix.multimanager.AreaInfo;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * description: 报表助手类
 */
public class ReportHelper {

    private static final Log log = LogFactory.getLog(ReportHelper.class);

    /**
     * Returns true only when a scheme row is found for the assignment, its status is not null and
     * it differs from 1. An id that IDUtils.isNull rejects, a missing row or a null status all
     * give false.
     */
    public static boolean isRptSchemeClosed(Long schemeAssignId){
        if(IDUtils.isNull(schemeAssignId)){
            return false;
        }
        // 只取一条status
        String sql = "select top 1 rs.fstatus from t_eb_rptscheme rs, t_eb_schemeassign sa " +
                "where rs.fid = sa.fschemeid and sa.fid = ? ";
        // The query joins the scheme to the assignment through fschemeid and reads only the first
        // row. Try-with-resources closes the DataSet even on the return inside the block.
        try(DataSet rst = DB.queryDataSet("isRptSchemeClosed", DBRoute.of("epm"), sql, new Object[]{schemeAssignId});){
            Integer status = null;
            if(rst.hasNext()){
                // 获取status
                status = rst.next().getInteger("fstatus");
                log.info("scheme.status:{}", status);
                // For example, status 0 gives true and status 1 gives false.
                return status != null && status.intValue() != 1;
            }
        }
        return false;
    }

    /**
     * 刷新报表展示单位
     * @param dataUnit
     * @param formView
     * @param btnKey
     */
    public static void refreshBtnUnitStyle(int dataUnit, IFormView formView, String btnKey){
        if(formView == null || btnKey == null){
            return;
        }
        Map<String, Object> language = new HashMap<>();
        Map<String, Object> parm = new HashMap<>();
        // getDataUnitName fills the %1 placeholder, so dataUnit 4 gives the caption for 万 and an
        // unknown code gives "--".
        language.put(LanguageUtils.getLang(Lang.zh_CN).toString(), ResManager.loadResFormat("单位：%1",
                "AbstractReportPlugin_34",
                "epm-eb-spread",
                getDataUnitName(dataUnit))
        );
        parm.put("text", language);
        formView.updateControlMetadata(btnKey, parm);
    }


    /**
     * 刷新成员显示类型
     * @param showType
     * @param formView
     * @param btnKey
     */
    public static void refreshBtnMemberShowStyle(MemberShowType showType, IFormView formView, String btnKey){
        if(showType == null || formView == null || btnKey == null){
            return;
        }
        Map<String, Object> language = new HashMap<>();
        Map<String, Object> parm = new HashMap<>();
        language.put(LanguageUtils.getLang(Lang.zh_CN).toString(), showType.getDesc());
        parm.put("text", language);
        formView.updateControlMetadata(btnKey, parm);
    }


    /**
     * 刷新隐藏空行
     * @param showEmptyRow
     * @param formView
     * @param btnKey
     */
    public static void refreshBtnEmptyRowStyle(boolean showEmptyRow, IFormView formView, String btnKey){
        if(formView == null || btnKey == null){
            return;
        }
        Map<String, Object> language = new HashMap<>();
        Map<String, Object> parm = new HashMap<>();
        // 有被隐藏的空行就 显示空行
        String desc = showEmptyRow ? ResManager.loadKDString("显示空白行", "ReportHelper_2", "epm-eb-spread") :
                ResManager.loadKDString("隐藏空白行", "ReportHelper_1", "epm-eb-spread");
        language.put(LanguageUtils.getLang(Lang.zh_CN).toString(), desc);
        parm.put("text", language);
        formView.updateControlMetadata(btnKey, parm);
    }


    /**
     * 获取单位名称
     * @param dataUnit
     * @return
     */
    public static String getDataUnitName(int dataUnit){
        String unitName = "--";
        switch (dataUnit){
            // 千
            case 3:
                unitName = ResManager.loadKDString("千", "AbstractReportPlugin_0",
                        "epm-eb-spread");
                break;
            // 万
            case 4:
                unitName = ResManager.loadKDString("万", "AbstractReportPlugin_1",
                        "epm-eb-spread");
                break;
            // 百万
            case 6:
                unitName = ResManager.loadKDString("百万", "AbstractReportPlugin_2",
                        "epm-eb-spread");
                break;
            // 亿
            case 8:
                unitName = ResManager.loadKDString("亿", "AbstractReportPlugin_3",
                        "epm-eb-spread");
                break;
            // 百亿
            case 10:
                unitName = ResManager.loadKDString("百亿", "AbstractReportPlugin_4",
                        "epm-eb-spread");
                break;
            default:
                break;
        }
        return unitName;
    }


    /**
     * Removes the compressed relation-id list written by getDimRelation. The key must be built the
     * same way: the constant, then the session id stored in the page cache under that constant,
     * then processId.
     */
    public static void removeDimMemRelationCache(IPageCache pageCache, Long processId){
        String sessionId = pageCache.get("CacheKey_dimMemRelataionMap");
        Cache.get().remove("CacheKey_dimMemRelataionMap" + sessionId + processId);
    }

    /**
     * Counterpart of removeDimMemRelationCache for the map cached by getDimRelationMap, which uses
     * its own page-cache session key.
     */
    public static void removeDimRelationCache(IPageCache pageCache, Long processId){
        String sessionId = pageCache.get("CacheKey_dimRelataionMap");
        Cache.get().remove("CacheKey_dimRelataionMap" + sessionId + processId);
    }

    /**
     * Returns the relation ids for the template open in the view, cached per page session and
     * process. It first tries the shared Cache and otherwise derives the ids from the template. A
     * null view, page cache or processId, or an unresolvable template, gives an empty list.
     */
    public static List<Long> getDimRelation(IFormView view, Long processId){
        List<Long> relationIds = new ArrayList<>(16);
        if (view == null){
            return relationIds;
        }
        IPageCache pageCache = view.getPageCache();
        if (pageCache == null || processId == null){
            return relationIds;
        }
        String sessionId = pageCache.get("CacheKey_dimMemRelataionMap");
        boolean isCacheBlank = StringUtils.isEmpty(sessionId);
        // The session id is created on first use and stored in the page cache, so later calls from
        // the same page, and removeDimMemRelationCache, build the same Cache key.
        if (isCacheBlank) {
            sessionId = GlobalIdUtil.genStringId();
            pageCache.put("CacheKey_dimMemRelataionMap", sessionId);
        }
        String relationIdListString = Cache.get().get("CacheKey_dimMemRelataionMap" + sessionId + processId);
        // 从缓存查询
        if (org.apache.commons.lang3.StringUtils.isNotBlank(relationIdListString)) {
            return (List<Long>)NewGzipUtils.unCompress(relationIdListString);
        }
        BgTemplate templateBaseInfo;
        // A serialized BgTemplate in the page cache is preferred; otherwise the template is loaded
        // through getBgTemplate using the templateId held in the page cache.
        String bgTemplateInfoJson = pageCache.get("bgtemplate_info");
        if (!StringUtils.isEmpty(bgTemplateInfoJson)) {
            templateBaseInfo = (BgTemplate)ObjectSerialUtil.deSerializedBytes(bgTemplateInfoJson);
        } else {
            String templateId = pageCache.get("templateId");
            templateBaseInfo = getBgTemplate(templateId);
        }
        if (templateBaseInfo == null){
            return relationIds;
        }
        Long modelId = templateBaseInfo.getModelID();
        Long bizModel = templateBaseInfo.getBizModel();
        // The value "1" matches what getBgTemplate writes when the template's isrelation flag is
        // set; the template's own relation ids are then used, otherwise the model and business
        // model relation list is used.
        if ("1".equals(templateBaseInfo.getIsDimRelation())){
            relationIds = templateBaseInfo.getDimRelations();
        }
        else{
            relationIds = DimensionRelationUtils.getRelationList(modelId, bizModel);
        }
        // The computed ids stay cached under this key until removeDimMemRelationCache clears it.
        Cache.get().set("CacheKey_dimMemRelataionMap" + sessionId + processId, NewGzipUtils.compress(relationIds));

        return relationIds;
    }

    /**
     * Builds a light BgTemplate from the eb_templateentity record: model id, a "1"/"0" relation
     * flag, relation ids from the fbasedataid_id of each dimrelationinfo2 entry, and the dataset's
     * business model. It returns null for an empty id or when no record comes back. The load is
     * handed as a supplier to the thread-local template cache.
     */
    public static BgTemplate getBgTemplate(String templateId){
        if (StringUtils.isEmpty(templateId)){
            return null;
        }
        DynamicObject dyna = EpmThreadLocalUtils.getTemplateDynamicCache(IDUtils.toLong(templateId),
                () -> BusinessDataServiceHelper.loadSingle(IDUtils.toLong(templateId),
                        BusinessDataServiceHelper.newDynamicObject("eb_templateentity").getDynamicObjectType()));
        if (dyna != null){
            BgTemplate templateBaseInfo = new BgTemplate();
            templateBaseInfo.setModelID(dyna.getLong("model_id"));
            templateBaseInfo.setIsDimRelation(dyna.getBoolean("isrelation") ? "1" : "0");
            DynamicObjectCollection dimrelationinfos = dyna.getDynamicObjectCollection("dimrelationinfo2");
            List<Long> dimRelations = dimrelationinfos.stream().map(e -> e.getLong("fbasedataid_id")).collect(Collectors.toList());
            templateBaseInfo.setDimRelations(dimRelations);
            Long busModelId = dyna.getLong("dataset.businessmodel_id");
            templateBaseInfo.setBizModel(busModelId);
            return templateBaseInfo;
        }
        return null;
    }

    // 获取 维度关系：列 为key 对应 可选的维度
    public static Map<String, Set<String>> getDimRelationMap(IFormView view, Long processId){
        Map<String, Set<String>> dimRelationMap = new HashMap<>(16);
        if (view == null){
            return dimRelationMap;
        }
        IPageCache pageCache = view.getPageCache();
        if (pageCache == null || processId == null){
            return dimRelationMap;
        }

        String sessionId = pageCache.get("CacheKey_dimRelataionMap");
        boolean isCacheBlank = StringUtils.isEmpty(sessionId);
        if (isCacheBlank){
            sessionId = GlobalIdUtil.genStringId();
            pageCache.put("CacheKey_dimRelataionMap", sessionId);
        }
        // 从缓存查询
        String dimRelationMapCacheString = Cache.get().get("CacheKey_dimRelataionMap" + sessionId + processId);
        Map<String, Set<String>> dimRelationMapCache = null;
        if (org.apache.commons.lang3.StringUtils.isNotBlank(dimRelationMapCacheString)) {
            dimRelationMapCache = (Map<String, Set<String>>)NewGzipUtils.unCompress(dimRelationMapCacheString);
        }
        // A miss or a blank cache entry leaves dimRelationMapCache null and falls through to
        // rebuild the map from the template.
        if (dimRelationMapCache != null){
            return dimRelationMapCache;
        }

        BgTemplate templateBaseInfo;
        String bgTemplateInfoJson = pageCache.get("bgtemplate_info");
        if (!StringUtils.isEmpty(bgTemplateInfoJson)) {
            templateBaseInfo = (BgTemplate) ObjectSerialUtil.deSerializedBytes(bgTemplateInfoJson);
        } else {
            String templateId = pageCache.get("templateId");
            templateBaseInfo = getBgTemplate(templateId);
        }
        if (templateBaseInfo == null){
            return dimRelationMap;
        }
        Long modelId = templateBaseInfo.getModelID();
        Long bizModel = templateBaseInfo.getBizModel();
        if ("1".equals(templateBaseInfo.getIsDimRelation())){
            List<Long> dimRelations = templateBaseInfo.getDimRelations();
            dimRelationMap = DimensionRelationUtils.getRelationMap(modelId, bizModel, dimRelations);
        }
        else{
            // Without the template relation flag, an empty id list is passed, so the map is built
            // from the model and business model alone.
            dimRelationMap = DimensionRelationUtils.getRelationMap(modelId, bizModel, new ArrayList<>(10));
        }
        // 缓存
        Cache.get().set("CacheKey_dimRelataionMap" + sessionId + processId, NewGzipUtils.compress(dimRelationMap));

        return dimRelationMap;
    }

    /**
     * 根据区域格值 ， 获取对应的所有维度
     * @param areaInfo
     * @return
     */
    public static Map<String, String> getMemberMapByCellFix(AreaInfo areaInfo){
        Map<String, String> allDimMap = new LinkedHashMap<>(16);
        if(areaInfo == null || areaInfo.getRelativerow() < 0 || areaInfo.getRelativecol() < 0){
            return allDimMap;
        }
        //获取 用户列维度、用户行维度、页面维度
        Map<String, CellDimMember> dimMemberMap = new LinkedHashMap<>();
        Map<String, CellDimMember> rowMems = areaInfo.getMultiAreaManager().getRowpartitionDimMemsByRow(areaInfo.getRelativerow());
        if(rowMems != null){
            dimMemberMap.putAll(rowMems);
        }
        Map<String, CellDimMember> colMems = areaInfo.getMultiAreaManager().getColpartitionDimMemsByCol(areaInfo.getRelativecol());
        if(colMems != null){
            dimMemberMap.putAll(colMems);
        }
        // The row and column members must cover every partition dimension. With 2 row dims and 1
        // column dim, 3 entries are required, and a shortfall returns an empty map. A dimension
        // shared by row and column also collapses to one entry and fails this check.
        if(dimMemberMap.size() != areaInfo.getMultiAreaManager().getRowpartitionDims().size()
                + areaInfo.getMultiAreaManager().getColpartitionDims().size()){
            return allDimMap;
        }
        // Page-view members are added after the check and override any row or column entry with
        // the same key. Each is wrapped as a CellDimMember with its leaf flag and number.
        Map<String, PageViewDimMember> pageViewDimMemberMap = areaInfo.getMultiAreaManager().getAreaPageViewDims();
        if(pageViewDimMemberMap != null) {
            for (Map.Entry<String, PageViewDimMember> entry : pageViewDimMemberMap.entrySet()) {
                dimMemberMap.put(entry.getKey(), new CellDimMember(entry.getValue().isIsleaf(),
                        entry.getValue().getNumber()));
            }
        }
        Map<String, String> rowColDimMap = dimMemberMap.entrySet().stream().collect(
                Collectors.toMap(key -> key.getKey(), value -> {
                    CellDimMember value1 = value.getValue();
                    if(value1 == null){
                        return "";
                    }
                    return value1.getDimMemberNumber();
                }));
        //所有维度
        Map<String, Set<String>> allDimMems = areaInfo.getMultiAreaManager().getEbSpreadManager().getAlldimensionWithMembers();
        // The result follows the iteration order of getAlldimensionWithMembers. A dimension not
        // set by row, column or page takes the first member its set's iterator yields, or "" when
        // the set is null or empty.
        for(Map.Entry<String, Set<String>> dimMem : allDimMems.entrySet()){
            String curDim = dimMem.getKey();
            if(rowColDimMap.containsKey(curDim)){
                allDimMap.put(dimMem.getKey(), rowColDimMap.get(curDim));
            }
            else{
                String curMem = "";
                if(dimMem.getValue() != null && dimMem.getValue().size() > 0){
                    curMem = dimMem.getValue().iterator().next();
                }
                allDimMap.put(dimMem.getKey(), curMem);
            }
        }
        return allDimMap;
    }

    /**
     * 根据区域格值 ， 获取对应的所有维度
     * @param row
     * @param col
     * @return
     */
    public static Map<String, String> getMemberMapByCellFix(IEbSpreadManager spreadManager, int row, int col){
        return getMemberMapByCellFix(spreadManager, row, col, true, true);
    }

    /**
     * 根据区域格值 ， 获取对应的所有维度
     * @param row 行
     * @param col 列
     * @param needFullDims 是否需要维度补齐
     * @param needDimOrder 是否需要根据模型维度顺序排序
     * @return
     */
    public static Map<String, String> getMemberMapByCellFix(IEbSpreadManager spreadManager, int row, int col,
                                                            boolean needFullDims,boolean needDimOrder){
        Map<String, String> allDimMap = new HashMap<>(20);
        AreaInfo areaInfo = spreadManager.getAreaInfoByRowCol(row, col);
        if(areaInfo == null || areaInfo.getRelativerow() < 0 || areaInfo.getRelativecol() < 0){
            return allDimMap;
        }
        //获取 用户列维度、用户行维度、页面维度
        Map<String, String> rowColDimMap = new HashMap<>(20);
        Map<String, CellDimMember> rowMems = areaInfo.getMultiAreaManager().getRowpartitionDimMemsByRow(areaInfo.getRelativerow());
        if(rowMems != null){
            for(Map.Entry<String, CellDimMember> entry : rowMems.entrySet()){
                CellDimMember cellDimMember=entry.getValue();
                rowColDimMap.put(entry.getKey(), cellDimMember == null?"":cellDimMember.getDimMemberNumber());
            }
        }
        Map<String, CellDimMember> colMems = areaInfo.getMultiAreaManager().getColpartitionDimMemsByCol(areaInfo.getRelativecol());
        if(colMems != null){
            for(Map.Entry<String, CellDimMember> entry : colMems.entrySet()){
                CellDimMember cellDimMember=entry.getValue();
                rowColDimMap.put(entry.getKey(),cellDimMember == null?"":cellDimMember.getDimMemberNumber());
            }
        }
        // With needFullDims false, the coverage check is skipped, so partially resolved cells
        // still produce a map whose gaps are filled with default members. For example, row dim
        // Account and column dims Period and Version need 3 entries; a column that resolves only
        // Period gives 2, which returns an empty map only when needFullDims is true.
        if(needFullDims && rowColDimMap.size() != areaInfo.getMultiAreaManager().getRowpartitionDims().size()
                + areaInfo.getMultiAreaManager().getColpartitionDims().size()){
            return allDimMap;
        }
        Map<String, PageViewDimMember> pageViewDimMemberMap = areaInfo.getMultiAreaManager().getAreaPageViewDims();
        if(pageViewDimMemberMap != null) {
            for (Map.Entry<String, PageViewDimMember> entry : pageViewDimMemberMap.entrySet()) {
                rowColDimMap.put(entry.getKey(), entry.getValue().getNumber());
            }
        }
        //所有维度
        Map<String, Set<String>> allDimMems = areaInfo.getMultiAreaManager().getEbSpreadManager().getAlldimensionWithMembers();
        for(Map.Entry<String, Set<String>> dimMem : allDimMems.entrySet()){
            String curDim = dimMem.getKey();
            if(rowColDimMap.containsKey(curDim)){
                allDimMap.put(dimMem.getKey(), rowColDimMap.get(curDim));
            }
            else{
                String curMem = "";
                if(dimMem.getValue() != null && dimMem.getValue().size() > 0){
                    curMem = dimMem.getValue().iterator().next();
                }
                allDimMap.put(dimMem.getKey(), curMem);
            }
        }

        // The order comes from the dataset's dimension list in the model cache. Without
        // needDimOrder, the HashMap result has no defined order.
        if(needDimOrder){
            // 取数据集中维度顺序对维度进行排序
            Long datasetId = spreadManager.getDatasetid();
            List<Dimension> dimensions = spreadManager.getModelCacheHelper().getDimensionList(datasetId);
            List<String> orderDims = dimensions.stream().map(BaseCache::getNumber).collect(Collectors.toList());
            return AttachmentHelper.sortDimByDataSet(allDimMap, orderDims);
        }
        else{
            return allDimMap;
        }

    }

    /**
     * 根据选中格值 ， 获取对应的所有维度
     * @param row
     * @param col
     * @return
     */
    public static Map<String, String> getMemberMapByCell(IEbSpreadManager spreadManager, int row, int col){
        ISheet sheet = spreadManager.getEbook().getSheet(0);
        Map<String, String> allDimMap = new LinkedHashMap<>(16);
        if(col < sheet.getValueAreaColStart() || row < sheet.getValueAreaRowStart()){
            return allDimMap;
        }
        //获取 用户列维度、用户行维度、页面维度
        Map<String, CellDimMember> dimMemberMap = new LinkedHashMap<>(16);
        Map<String, CellDimMember> colMems = spreadManager.getColpartitionDimMemsByCol(col);
        if(colMems != null){
            dimMemberMap.putAll(colMems);
        }
        Map<String, CellDimMember> rowMems = spreadManager.getRowpartitionDimMemsByRow(row);
        if(rowMems != null){
            dimMemberMap.putAll(rowMems);
        }
        Map<String, String> rowColDimMap = dimMemberMap.entrySet().stream().collect(
                Collectors.toMap(key -> key.getKey(), value -> {
                    CellDimMember value1 = value.getValue();
                    // As in the area-based variant, a null cell member is mapped to an empty
                    // string here.
                    if(value1 == null){
                        return "";
                    }
                    return value1.getDimMemberNumber();
                }));
        //所有维度
        Map<String, Set<String>> allDimMems = spreadManager.getAlldimensionWithMembers();
        for(Map.Entry<String, Set<String>> dimMem : allDimMems.entrySet()){
            String curDim = dimMem.getKey();
            if(rowColDimMap.containsKey(curDim)){
                allDimMap.put(dimMem.getKey(), rowColDimMap.get(curDim));
            }
            else{
                String curMem = "";
                if(dimMem.getValue() != null && dimMem.getValue().size() > 0){
                    curMem = dimMem.getValue().iterator().next();
                }
                allDimMap.put(dimMem.getKey(), curMem);
            }
        }
        // The result is always sorted by the dataset's dimension order, unlike the area variant,
        // where sorting is optional.
        Long datasetId = spreadManager.getDatasetid();
        List<Dimension> dimensions = spreadManager.getModelCacheHelper().getDimensionList(datasetId);
        List<String> orderDims = dimensions.stream().map(dimsion -> dimsion.getNumber()).collect(Collectors.toList());
        return AttachmentHelper.sortDimByDataSet(allDimMap, orderDims);
    }

    /**
     *
     * @param sourceRptProcessId
     * @param ebSpreadManager
     * @return
     */
    public static String getVrRptProcessId(String sourceRptProcessId, Long approveBillId, IEbSpreadManager ebSpreadManager){
        Long id = getVrRptProcessId(IDUtils.toLong(sourceRptProcessId),
                approveBillId, ebSpreadManager);
        return id == null ? "0" : String.valueOf(id);
    }

    /**
     * Takes the process id from "curProcessId" in the page cache, falls back to
     * "current_report_id" when that is empty, and then converts it for the approval bill.
     */
    public static String getReportProcessId4ApproveLock(IPageCache pageCache, Long approveBillId, IEbSpreadManager spreadManager){
        String reportProcessId = pageCache.get("curProcessId");
        if (kd.bos.dataentity.utils.StringUtils.isEmpty(reportProcessId))
        {
            reportProcessId = pageCache.get("current_report_id");
        }
        return getVrRptProcessId(reportProcessId, approveBillId, spreadManager);
    }


    /**
     * 获取业务数据状态下穿报表，对应的 审批数据填报状态的报表
     * 如果当前报表不是业务数据状态，保持原来业务数据类型下的报表id；
     * @param sourceRptProcessId
     * @param ebSpreadManager
     * @return
     */
    public static Long getVrRptProcessId(Long sourceRptProcessId, Long approveBillId, IEbSpreadManager ebSpreadManager) {
        // Passes a null query info, so the template, period, version, data type and org view are
        // all derived from the source process itself.
        return getVrRptProcessId(sourceRptProcessId, approveBillId, ebSpreadManager, null);
    }

    public static Long getVrRptProcessId(Long sourceRptProcessId, Long approveBillId, IEbSpreadManager ebSpreadManager, RptProcessQInfo processQInfo){
        // sourceRptProcessId 就是审批填报状态的报表id，不用转换
        if(!ReportProcessUtil.checkReportProcessStatus(sourceRptProcessId, approveBillId)){
            sourceRptProcessId = getVrRptProcessId(sourceRptProcessId, ebSpreadManager, processQInfo);
        }
        return sourceRptProcessId;
    }

    /**
     * Looks up the process that has the same template, period, version, data type and org view as
     * the query info, but the entity member shown on the page view. It returns the source id
     * unchanged when the manager, its page-view dims or the entity page-view member is missing.
     */
    public static Long getVrRptProcessId(Long sourceRptProcessId, IEbSpreadManager ebSpreadManager, RptProcessQInfo processQInfo){
        if(ebSpreadManager == null){
            return sourceRptProcessId;
        }
        Map<String, PageViewDimMember> pageViewDims = ebSpreadManager.getPageViewDims();
        if(pageViewDims == null){
            return sourceRptProcessId;
        }
        PageViewDimMember pageViewDimMember = pageViewDims.get(SysDimensionEnum.Entity.getNumber());
        if(pageViewDimMember == null){
            return sourceRptProcessId;
        }
        if (processQInfo == null) {
            // The query info is assembled from the source process's dimension ids, keyed by
            // "template" and the system dimension numbers, plus the entity dimension view from the
            // manager.
            Map<String, Long> map = ReportProcessUtil.getDimensionIdByReportProcess(IDUtils.toLong(sourceRptProcessId));
            processQInfo = new RptProcessQInfo(
                    map.get("template"),
                    map.get(SysDimensionEnum.BudgetPeriod.getNumber()),
                    map.get(SysDimensionEnum.Version.getNumber()),
                    map.get(SysDimensionEnum.DataType.getNumber()),
                    ebSpreadManager.getDimemsionViews().get(SysDimensionEnum.Entity.getNumber())
            );
        }
        // A result of 0 means no matching process was found, which triggers the fallback lookup
        // below.
        sourceRptProcessId = ReportProcessUtil.getReportProcessId(ebSpreadManager.getModelobj().getId(),
                processQInfo.getTempId(), pageViewDimMember.getNumber(), processQInfo.getPeriodId(),
                processQInfo.getVersionId(), processQInfo.getDatatypeId(), processQInfo.getOrgViewId());
        if(sourceRptProcessId == 0){
            // 这里只取一个状态是VIM审批时的报表
            sourceRptProcessId = ReportProcessUtil.checkVimReportProcessStatus(ebSpreadManager.getModelobj().getId(),
                    processQInfo.getTempId(), pageViewDimMember.getNumber(), processQInfo.getPeriodId(),
                    processQInfo.getVersionId(), processQInfo.getDatatypeId(), processQInfo.getOrgViewId());
        }

        return sourceRptProcessId;
    }

    /**
     * Shows or hides all long name/number display controls together: they are hidden when the
     * model's cached long-display parameters are empty and shown otherwise. An empty model id or a
     * null view skips the update.
     */
    public static void setLongNameNumDisVisible(Long modelId, IFormView view) {
        if (IDUtils.isEmptyLong(modelId) || view == null){
            return;
        }

        List<String> longNameNumDisplayParams = MemberParamsUtils.getLongNameNumDisplayParamsByCache(modelId);
        String[] longNameNumberKeyStringArray = DisplayUtils.getLongNameNumberKeyStringList().toArray(new String[0]);
        if (CollectionUtils.isEmpty(longNameNumDisplayParams)) {
            view.setVisible(false, longNameNumberKeyStringArray);
        } else {
            view.setVisible(true, longNameNumberKeyStringArray);
        }
    }

    /**
     *
     * @param memberDisplayType 成员展示类型
     * @param modelCacheHelper 模型缓存
     * @return
     */
    public static List<String> getLongDisplayDimNums(int memberDisplayType,IModelCacheHelper modelCacheHelper){
        List<String> longDisplayDimNums = new ArrayList<>(16);
        if(modelCacheHelper == null || modelCacheHelper.getModelobj() == null){
            return longDisplayDimNums;
        }
        Long modelId = modelCacheHelper.getModelobj().getId();
        //开启成员长编码显示
        if(DisplayUtils.displayLongNameNumberBoolean(memberDisplayType)) {
            return MemberParamsUtils.getLongNameNumDisplayParamsByCache(modelId);
        }
        return longDisplayDimNums;
    }

    /**
     * 填报任务是否未关闭
     * @param taskProcessId 填报任务处理id
     * @return
     */
    public static boolean isTaskUnable(Long taskProcessId){
        DynamicObject object = QueryServiceHelper.queryOne("eb_taskprocess", "task.isclosed",
                new QFilter("id", "=", taskProcessId).toArray());
        if(object == null){
            return false;
        }
        return !object.getBoolean("task.isclosed");
    }

    /**
     * 将 modelId 和 memberList 转为 MembersKey
     * @param modelId 模型id
     * @param memberList 关注的数据集的成员list,例如： [{epm_operation:10-08,epm_operation:10-09}]
     * @return DimIndex转换, 成员 转化为 MemberKeySet
     */
    public static Pair<Map<String, Integer>,Set<MembersKey>> trans2MembersKey(long modelId, long datasetId, List<Map<String, String>> memberList){
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        String[] dimNums = modelCache.getDimensionNums(datasetId);

        Map<String, Integer> dimIndex = getDimensionIntegerMap(dimNums);

        Set<MembersKey> membersKeySet = memberList.stream().map(map -> getMembersKey(dimNums, map)).filter(Objects::nonNull).collect(Collectors.toSet());
        return Pair.of(dimIndex, membersKeySet);
    }

    /**
     * 获取 维度 和位置关系的映射
     * @param dimNums 维度
     *
     * @return 例如 [dim1, dim2] 映射为 { dim1 : 0, dim2 : 1}
     */
    public static Map<String, Integer> getDimensionIntegerMap(String[] dimNums){
        // If a dimension number repeats, its later index overwrites the earlier one.
        Map<String, Integer> dimIndex = new HashMap<>(dimNums.length);
        // 获取所有维度
        for (int i = 0; i < dimNums.length; i++) {
            dimIndex.put(dimNums[i], i);
        }
        return dimIndex;
    }

    /**
     *按照 dimNums的顺序, 获取 对应的成员key
     *
     * @param dimNums 例如 [dim1, dim2]
     * @param map 例如 { dim1 : mem1, dim2 : mem2 }
     *
     * @return MembersKey
     */
    public static MembersKey getMembersKey(String[] dimNums, Map<String, String> map){
        String[] keys = new String[dimNums.length];
        for (int i = 0; i < dimNums.length; i++) {
            String memNum = map.get(dimNums[i]);
            if(StringUtils.isEmpty(memNum)) {
                return null;
            }
            keys[i] = memNum;
        }
        return MembersKey.of(keys);
    }

    /**
     * 解析区域的背景颜色值  [{range=B5:C5, data=[{r=4, c=2, style={backColor=#ffffff}}, ]}  ]
     * @param params
     * @return
     */
    public static Map<String, String> parseRangeBackColor(Object params){
        Map<String, String> _beforeStyle = new HashMap<>(10);

        // A non-list, an empty list, a non-map first element or a missing data list all yield an
        // empty map.
        if(params instanceof List && CollectionUtils.isNotEmpty((List)params)) {
            Object map = ((List) params).get(0);
            if (map instanceof Map) {
                Object data = ((Map) map).get("data");
                if (data instanceof List) {
                    List<Object> dataList = (List<Object>) data;
                    // 表格中强制设置的颜色
                    for (Object obj : dataList) {
                        if (obj instanceof Map) {
                            Object style = ((Map) obj).get("style");
                            if (style instanceof Map) {
                                String backColor = StringUtils.toNoEmptyString(((Map) style).get("backColor"));
                                if (StringUtils.isNotEmpty(backColor)) {
                                    Object r = ((Map) obj).get("r");
                                    Object c = ((Map) obj).get("c");
                                    String cell = ExcelUtils.xy2Pos((Integer) c, (Integer) r);
                                    // A later entry for the same cell overwrites the earlier
                                    // colour.
                                    _beforeStyle.put(cell, backColor);
                                }
                            }
                        }
                    }
                }
            }
        }
        return _beforeStyle;
    }
}
