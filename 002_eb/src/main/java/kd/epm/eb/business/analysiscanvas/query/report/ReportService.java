/*
 * Turns cells edited in a report into recorded changes and, in getCoverData, into save batches
 * grouped by view. The constructor resolves the model id, the dataset id, the model cache and the
 * business model from the ReportModel once, and the methods reuse them. processItemChangeMember
 * keeps only cells that have an update time, are newer than what was already recorded, have no
 * cell rule, use only leaf members and pass the write-permission filter. It records these in the
 * caller's totalChangeMembers and in the model's change members, then sends each group built by
 * buildChangeCell to saveToSandboxAndExecuteRuleChain. getCoverData reads the stored change
 * members back, completes them to full cells and adds each one to a SaveDto.
 */
package kd.epm.eb.business.analysiscanvas.query.report;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.form.IFormView;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasConstants;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasUtils;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBox;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.business.analysiscanvas.model.ModelHelper;
import kd.epm.eb.business.analysiscanvas.model.ReportModel;
import kd.epm.eb.business.analysiscanvas.model.ValueDto;
import kd.epm.eb.business.analysiscanvas.query.AbstractDataService;
import kd.epm.eb.business.analysiscanvas.query.dto.QueryDto;
import kd.epm.eb.business.analysiscanvas.query.dto.SaveDto;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.olap.analysiscanvas.model.AnalysisCanvasDataset;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.spread.adaptor.OlapQuerySync;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 表格服务
 */
public class ReportService extends AbstractDataService{

    /**
     * Built in the constructor from the report model's model id; processItemChangeMember does not
     * use it and resolves its own cache from its arguments.
     */
    protected final IModelCacheHelper modelCache;

    protected final Long modelId;
    /**
     * Looked up from the dataset through modelCache, so modelCache must be assigned before it.
     */
    protected final Long bizModelId; //业务模型
    protected final Long datasetId;

    protected final String itemId;

    protected final ReportModel reportModel;
    /**
     * With itemId "r1" this is "_r1".
     */
    protected final String pageCacheKeySuffix;


    protected OlapQuerySync.ViewArea viewArea = null;
    protected IEbSpreadManager spreadManager = null;


    /**
     * The order matters: modelId and datasetId must be set before the cache lookup that yields
     * bizModelId.
     */
    public ReportService(String itemId, AnalysisCanvasBox canvasBox, ReportModel reportModel, IFormView formView){
        super();
        this.formView = formView;
        this.canvasBox = canvasBox;
        this.reportModel = reportModel;
        this.modelId = IDUtils.toLong(reportModel.getModel());
        this.datasetId = IDUtils.toLong(reportModel.getDataset());
        this.modelCache = ModelCacheContext.getOrCreate(modelId);
        this.bizModelId =  modelCache.getBusModelByDataSet(datasetId);
        this.itemId = itemId;
        this.pageCacheKeySuffix = "_" + itemId;
    }


    /**
     * Does nothing for reports, so query calls made through AbstractDataService have no effect on
     * this item.
     */
    @Override
    public void buildQueryDim(List<CustomItem> itemList, List<CustomItem> filterItemList, List<QueryDto> dtoList,
                              AnalysisCanvasConstants.OptType optType, JSONObject calcParam) {
    }

    @Override
    public void processQueryResult(List<CustomItem> itemList, List<CustomItem> filterItemList, List<QueryDto> dtoList,
                                   AnalysisCanvasConstants.OptType optType, JSONObject calcParam) {

    }



    /**
     * 处理表格变更单元格
     * 转入事务数据
     */
    public void processItemChangeMember(AnalysisCanvasBox canvasBox, ReportModel reportModel, Map<String,ValueDto> totalChangeMembers ) {
        // Taken from the arguments, not from the fields, so the reportModel passed in decides the
        // model and dataset.
        Long modelId = IDUtils.toLong(reportModel.getModel());
        Long datasetId = IDUtils.toLong(reportModel.getDataset());
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        List<Dimension> allDims = modelCache.getDimensionList(datasetId);
        // The dataset's dimension order; every MembersKey and key string below is built in this
        // order, so equal cells map to equal keys.
        List<String> sortedDimList = allDims.stream().map(BaseCache::getNumber).collect(Collectors.toList());
        Map<String, Set<String>> queryDim = new HashMap<>(20);

        // Holds the cells accepted in this call; a later cell with the same member key replaces an
        // earlier one.
        Map<MembersKey, ValueDto> currChangeMap = new HashMap<>(16);
        if (CollectionUtils.isNotEmpty(reportModel.getChangeCells())) {
            reportModel.getChangeCells().forEach(map -> {
                JSONArray bgCellArr = map.get("data");
                // Maps each dimension number to its view id for this group of cells; the leaf
                // check and the rule lookup use it.
                Map<String, Long> viewMap = ModelHelper.getViewMap(map.get("view"));
                if (CollectionUtils.isEmpty(bgCellArr)) {
                    return;
                }
                //保存发生变化的成员组合
                bgCellArr.forEach(jsonObj -> {
                    BGCell cell = ((JSONObject) jsonObj).toJavaObject(BGCell.class);
                    long changeTime = IDUtils.toLong(cell.getUpdateTime());
                    // 1. cell.updateTime 缺失, 视为无效数据
                    if (changeTime == 0) {
                        return;
                    }

                    //排除计算润
                    Map<String, String> memberMap = cell.getMemberMap();
                    // Missing dimensions are filled by transToMembersKey; the string of its keys
                    // is the lookup key into totalChangeMembers.
                    MembersKey membersKey = transToMembersKey(memberMap, sortedDimList, modelCache);

                    // 2. 判断是否已经存在相同单元格的数据, 并且已记录的时间更新
                    ValueDto valueDto = totalChangeMembers.get(getMemberKeyStr(membersKey.getKeys()));

                    if (valueDto != null) {
                        if (valueDto.getT() != null){
                            long changeTimeDB = valueDto.getT();
                            if (changeTime < changeTimeDB) {
                                return;
                            }
                        }
                    }

                    // A cell that has a rule is skipped.
                    RuleDto ruleDto = AnalysisCanvasUtils.getCellRule(modelId, datasetId, viewMap, memberMap);
                    if (ruleDto != null) {
                        return;
                    }

                    //不是所有都是明细成员，不处理
                    for (Map.Entry<String, String> entry : memberMap.entrySet()) {
                        String dimNumber = entry.getKey();
                        String memNumber = entry.getValue();
                        Long viewId = viewMap.get(dimNumber);

                        Member realMember = modelCache.getMember(dimNumber, viewId, memNumber);
                        if (realMember != null && realMember.isLeaf()) {
                            continue;
                        }
                        return;
                    }

                    //汇总，重构
                    memberMap.forEach((key, value) -> {
                        Set<String> queryMemSet = queryDim.computeIfAbsent(key, v -> new HashSet<>(8));
                        queryMemSet.add(value);
                    });

                    // Keeps the edited value, its update time and the view map, which are used
                    // later to store and group the cell.
                    currChangeMap.put(membersKey, new ValueDto(cell.getValue(),changeTime,viewMap));
                });
            });
        }

        //根据权限过滤
        Map<MembersKey, ValueDto> changeMap = filterPermWrite(datasetId, currChangeMap, modelCache, sortedDimList);


        if (MapUtils.isNotEmpty(changeMap)) {
            //记录待发布变化的格子
            changeMap.forEach((key, value) -> {
                // Replaces any earlier record for the same cell, so totalChangeMembers keeps the
                // newest accepted value.
                ValueDto dto = totalChangeMembers.put(getMemberKeyStr(key.getKeys()), value);
            });

            // Merges these cells into the model's stored change members; the loop below then walks
            // this merged list.
            List<Map<String, Object>> changeMembers = mergeChangeMembers(changeMap, sortedDimList, reportModel.getChangeMembers(),  modelCache);
            reportModel.setChangeMembers(changeMembers);
        }

        //增加取消计算润那一批单元格
        if (CollectionUtils.isNotEmpty(reportModel.getChangeMembers())) {
            // Adds stored change members that are neither in changeMap nor already recorded in
            // totalChangeMembers.
            reportModel.getChangeMembers().forEach(memberMap -> {

                MembersKey membersKey = transToMembersKey(memberMap, sortedDimList, modelCache);

                //已添加过滤
                if (changeMap.containsKey(membersKey)){
                    return;
                }

                //在所有单元格
                if (totalChangeMembers.containsKey(getMemberKeyStr(membersKey.getKeys()))){
                    return;
                }

                // Stored members keep the value under "_v", the time under "_t" (0 when absent)
                // and the views under "_vw".
                changeMap.put(membersKey, new ValueDto(memberMap.get("_v"),
                        Long.parseLong(memberMap.getOrDefault("_t", 0L).toString()),
                        ModelHelper.getViewMap(memberMap.get("_vw"), sortedDimList, modelCache, datasetId))
                );

                for (Dimension dim : allDims) {
                    String dimNumber = dim.getNumber();
                    Object memNumber = memberMap.get(dimNumber);
                    // A dimension missing from the stored entry gets that dimension's none member
                    // number.
                    if (memNumber == null) {
                        Dimension dimension = modelCache.getDimension(dimNumber);
                        memNumber = dimension.getNoneNumber();
                    }
                    Set<String> queryMemSet = queryDim.computeIfAbsent(dimNumber, s -> new HashSet<>(8));
                    queryMemSet.add(memNumber.toString());
                }

            });
        }



        //没有格子直接，直接返回
        if (MapUtils.isEmpty(changeMap)){
            return;
        }

        // Groups the cells by a Long key; each pair holds that group's cells and its view map.
        Map<Long, Pair<List<BGCell>, Map<String, Long>>> changeCells = buildChangeCell(changeMap, sortedDimList);

        if (MapUtils.isEmpty(changeCells)){
            return;
        }
        //获取分析画布对应的数据集
        AnalysisCanvasDataset canvasDataset = getAnalysisCubeId(canvasBox.getCanvasId(), canvasBox.getId(), datasetId);

        changeCells.forEach((key,  pair)->{
            // Each group is saved on its own.
            saveToSandboxAndExecuteRuleChain(modelId, datasetId, canvasDataset, pair.getLeft(), pair.getRight());
        });


    }



    /**
     * 获取覆盖数据节点数据
     */
    public void getCoverData(ReportModel reportModel,List<SaveDto> saveDtoList){
        // With no stored change members there is nothing to add to saveDtoList.
        if (CollectionUtils.isEmpty(reportModel.getChangeMembers())) {
            return;
        }

        Long modelId = IDUtils.toLong(reportModel.getModel());
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        // Uses the datasetId field but the model id from the argument.
        List<Dimension> allDims = modelCache.getDimensionList(datasetId);
        List<String> sortedDimList = allDims.stream().map(BaseCache::getNumber).collect(Collectors.toList());

        //按变化的成员组合生成保存数据
        reportModel.getChangeMembers().forEach(changeMap ->{


            // Entries with no value under "_v" are skipped.
            Object val = changeMap.get("_v");
            if (val == null) {
                return;
            }

            //变更的成员
            Map<String, String> memberMap = new LinkedHashMap<>(sortedDimList.size());
            changeMap.forEach((k, v)->{
                // "_v", "_t" and "_vw" hold the value, the time and the views; every other key is
                // a dimension number mapped to its member.
                if("_v".equals(k) || "_t".equals(k) || "_vw".equals(k)){
                    return;
                }
                memberMap.put(k, v.toString());
            });

            // Adds members for dimensions that the entry leaves out, so the cell is complete.
            fillMissMember(memberMap, sortedDimList, modelCache);

            BGCell data = new BGCell(memberMap);
            // Throws NumberFormatException if the stored value is not numeric.
            BigDecimal newData = new BigDecimal(val.toString());
            data.setValue(newData);
            Map<String, Long> viewMap = ModelHelper.getViewMap(changeMap.get("_vw"), sortedDimList, modelCache, datasetId);
            // Cells with the same model, dataset and view hash share one SaveDto; for example, two
            // cells on the same views go into a single SaveDto with two cells.
            Long viewHash = ModelHelper.getViewHash(sortedDimList, viewMap);
            Optional<SaveDto> optional = saveDtoList.stream()
                    .filter(e -> modelId.equals(e.getModelId()) && datasetId.equals(e.getDatasetId())
                            && viewHash.equals(e.getViewId()))
                    .findFirst();
            if (optional.isPresent()) {
                optional.get().getCells().add(data);
            } else {
                SaveDto saveDto = new SaveDto(modelId, datasetId, viewHash, viewMap);
                saveDto.getCells().add(data);
                saveDtoList.add(saveDto);
            }



        });

    }




}
