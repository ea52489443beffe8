/*
 * The base class for canvas component data services. Subclasses build the query dimensions and
 * process the results for QUERY or CALC. The shared helpers all use one key shape: a MembersKey of
 * member numbers in the dataset's dimension order, where a missing dimension takes that
 * dimension's none member. filterPermWrite narrows a change map to the cells the user may write.
 * buildChangeCell groups cells by view combination. saveToSandboxAndExecuteRuleChain writes one
 * group, with its views, into the analysis sandbox and then runs the rule chain.
 * mergeChangeMembers keeps the list of pending changes keyed the same way.
 */
package kd.epm.eb.business.analysiscanvas.query;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import org.apache.commons.lang3.tuple.Pair;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasConstants;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBox;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.business.analysiscanvas.model.ModelHelper;
import kd.epm.eb.business.analysiscanvas.model.ValueDto;
import kd.epm.eb.business.analysiscanvas.query.dto.QueryDto;
import kd.epm.eb.business.bizrule.RuleExecutionService;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.olapdao.AnalysisContext;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.membPerm.DimMemberPermChecker;
import kd.epm.eb.common.permission.membPerm.MemberItem;
import kd.epm.eb.common.rule.execute.RuleExecuteTypeEnum;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.olap.analysiscanvas.model.AnalysisCanvasDataset;
import kd.epm.eb.olap.analysiscanvas.service.AnalysisCubeService;
import kd.epm.eb.olap.service.OlapCommService;
import kd.epm.eb.olap.service.request.Options;
import kd.epm.eb.olap.service.request.SaveRequest;

/**
 * 画布组件的数据服务：查询维度的构建与结果处理由组件实现；
 * 页面上改过的单元格（成员组合键为按数据集维度顺序的成员编码）写入组件的分析沙盘并执行规则链。
 */
public abstract class AbstractDataService {

    /**
     * The separator that getMemberKeyStr uses to join member numbers into one string.
     */
    private static final String KEY_SPLIT = "!";

    /**
     * Neither formView nor canvasBox is assigned anywhere in this class.
     */
    protected IFormView formView;

    protected AnalysisCanvasBox canvasBox;

    protected AbstractDataService() {
    }

    /**
     * This is an abstract hook. The base class never calls it, or processQueryResult, itself.
     */
    public abstract void buildQueryDim(List<CustomItem> itemList, List<CustomItem> filterItemList, List<QueryDto> dtoList,
                                       AnalysisCanvasConstants.OptType optType, JSONObject calcParam);

    public abstract void processQueryResult(List<CustomItem> itemList, List<CustomItem> filterItemList, List<QueryDto> dtoList,
                                            AnalysisCanvasConstants.OptType optType, JSONObject calcParam);

    /**
     * 按维度顺序的成员组合键，缺少的维度取其“无”成员
     */
    protected MembersKey transToMembersKey(Map<String, ?> memberMap, List<String> sortedDimList, IModelCacheHelper modelCache) {
        // The key has one slot per entry of sortedDimList. Each slot holds the toString of the
        // mapped object, so a number and a string with the same text give equal keys.
        String[] keys = new String[sortedDimList.size()];
        for (int i = 0; i < keys.length; i++) {
            String dimNumber = sortedDimList.get(i);
            Object member = memberMap.get(dimNumber);
            // A dimension missing from memberMap takes its none member. getDimension must return a
            // dimension for every listed number, or this line throws.
            keys[i] = member == null ? modelCache.getDimension(dimNumber).getNoneNumber() : member.toString();
        }
        return MembersKey.of(keys);
    }

    /**
     * Joins the keys with "!", so [A, B, C] gives "A!B!C".
     */
    protected String getMemberKeyStr(String[] keys) {
        return String.join(KEY_SPLIT, keys);
    }

    /**
     * 补齐缺少的维度成员（取维度的“无”成员）
     */
    protected void fillMissMember(Map<String, String> memberMap, List<String> sortedDimList, IModelCacheHelper modelCache) {
        // Changes memberMap in place. A dimension that is already present keeps its value, even
        // when that value is null.
        for (String dimNumber : sortedDimList) {
            if (!memberMap.containsKey(dimNumber)) {
                memberMap.put(dimNumber, modelCache.getDimension(dimNumber).getNoneNumber());
            }
        }
    }

    /**
     * 只留下当前用户有写权限的单元格；体系管理员不受限
     */
    protected Map<MembersKey, ValueDto> filterPermWrite(Long datasetId, Map<MembersKey, ValueDto> changeMap, IModelCacheHelper modelCache,
                                                        List<String> sortedDimList) {
        Long modelId = modelCache.getModelobj().getId();
        Long userId = UserUtils.getUserId();
        // When the change map is empty, or the user has root permission on the model, the input
        // map itself is returned, not a copy.
        if (changeMap.isEmpty() || ModelServiceHelper.isUserHasRootPermByModel(userId, modelId)) {
            return changeMap;
        }
        // The checker is built once per call, for WRITE permission on this model, dataset and
        // user.
        DimMemberPermChecker checker = DimMembPermHelper.getPermChecker(modelId, datasetId, userId, DimMembPermType.WRITE);
        Map<MembersKey, ValueDto> result = new HashMap<>(changeMap.size());
        for (Map.Entry<MembersKey, ValueDto> entry : changeMap.entrySet()) {
            String[] keys = entry.getKey().getKeys();
            Map<String, Long> viewMap = entry.getValue().getViewMap();
            Map<String, MemberItem> memberItems = new HashMap<>(keys.length);
            boolean found = true;
            // Key positions follow sortedDimList, so keys[i] belongs to sortedDimList.get(i). The
            // loop stops at the first member that cannot be found in the cache under the cell's
            // view.
            for (int i = 0; i < keys.length && found; i++) {
                String dimNumber = sortedDimList.get(i);
                Member member = modelCache.getMember(dimNumber, viewMap == null ? null : viewMap.get(dimNumber), keys[i]);
                if (member == null) {
                    found = false;
                } else {
                    memberItems.put(dimNumber, new MemberItem(true, member.getId()));
                }
            }
            // A cell is kept only when every member resolves and the checker accepts the full
            // member map. Any other cell is dropped without an error.
            if (found && checker.check(memberItems)) {
                result.put(entry.getKey(), entry.getValue());
            }
        }
        return result;
    }

    /**
     * 已记录的变更成员组合加上这次的（同一组合取这次的）：各维度成员与 _v 值、_t 变更时间、_vw 视图
     */
    protected List<Map<String, Object>> mergeChangeMembers(Map<MembersKey, ValueDto> changeMap, List<String> sortedDimList,
                                                           List<Map<String, Object>> changeMembers, IModelCacheHelper modelCache) {
        // The capacity covers both sources. Recorded entries come first, and this call's cells
        // follow.
        List<Map<String, Object>> result = new ArrayList<>(changeMap.size() + (changeMembers == null ? 0 : changeMembers.size()));
        if (changeMembers != null) {
            for (Map<String, Object> changeMember : changeMembers) {
                // Each recorded entry is re-keyed with transToMembersKey. When its combination is
                // also in changeMap, the new value replaces it instead of producing a duplicate.
                if (!changeMap.containsKey(transToMembersKey(changeMember, sortedDimList, modelCache))) {
                    result.add(changeMember);
                }
            }
        }
        for (Map.Entry<MembersKey, ValueDto> entry : changeMap.entrySet()) {
            // Insertion order puts the dimensions in sortedDimList order, followed by _v, _t and
            // _vw. The +3 leaves room for those three reserved keys.
            Map<String, Object> changeMember = new LinkedHashMap<>(sortedDimList.size() + 3);
            String[] keys = entry.getKey().getKeys();
            for (int i = 0; i < keys.length; i++) {
                changeMember.put(sortedDimList.get(i), keys[i]);
            }
            changeMember.put("_v", entry.getValue().getV());
            changeMember.put("_t", entry.getValue().getT());
            changeMember.put("_vw", entry.getValue().getViewMap());
            result.add(changeMember);
        }
        return result;
    }

    /**
     * 按视图组合分组的待保存单元格：视图散列 -> (单元格, 视图)
     */
    protected Map<Long, Pair<List<BGCell>, Map<String, Long>>> buildChangeCell(Map<MembersKey, ValueDto> changeMap, List<String> sortedDimList) {
        // The LinkedHashMap keeps the groups in the order in which each group's first cell
        // appears.
        Map<Long, Pair<List<BGCell>, Map<String, Long>>> result = new LinkedHashMap<>(4);
        for (Map.Entry<MembersKey, ValueDto> entry : changeMap.entrySet()) {
            ValueDto dto = entry.getValue();
            // A null view map is treated as empty. It hashes the same as a map with no views, so
            // such cells share one group with those.
            Map<String, Long> viewMap = dto.getViewMap() == null ? new HashMap<>(0) : dto.getViewMap();
            // The first cell with a given view hash fixes the group's view map. Later cells with
            // the same hash are only added to that group's list.
            Pair<List<BGCell>, Map<String, Long>> pair = result.computeIfAbsent(ModelHelper.getViewHash(sortedDimList, viewMap),
                    k -> Pair.of(new ArrayList<>(16), viewMap));
            String[] keys = entry.getKey().getKeys();
            Map<String, String> memberMap = new LinkedHashMap<>(keys.length);
            for (int i = 0; i < keys.length; i++) {
                memberMap.put(sortedDimList.get(i), keys[i]);
            }
            BGCell cell = new BGCell(memberMap, dto.getV());
            // The update time is set only when the edit carried one; otherwise it is left unset
            // here.
            if (dto.getT() != null) {
                cell.setUpdateTime(dto.getT());
            }
            pair.getLeft().add(cell);
        }
        return result;
    }

    /**
     * 画布组件对应数据集的分析数据集（分析立方）
     */
    protected AnalysisCanvasDataset getAnalysisCubeId(Long canvasId, Long boxId, Long datasetId) {
        // A null result is rejected later by saveToSandboxAndExecuteRuleChain with a business
        // exception.
        return AnalysisCubeService.getInstance().getAnalysisDataset(canvasId, boxId, datasetId);
    }

    /**
     * 单元格写入画布的分析沙盘，再按变更的单元格执行规则链
     */
    protected void saveToSandboxAndExecuteRuleChain(Long modelId, Long datasetId, AnalysisCanvasDataset canvasDataset,
                                                    List<BGCell> cells, Map<String, Long> viewMap) {
        // Fails before any write when the canvas has no analysis dataset for this dataset.
        if (canvasDataset == null) {
            throw new KDBizException(ResManager.loadKDString("分析画布没有该数据集的分析数据。", "AbstractDataService_0", "epm-eb-business"));
        }
        // The same context goes into the options passed to both the save and the rule chain, and
        // into OlapContext for the time those two calls run.
        AnalysisContext analysisContext = new AnalysisContext(canvasDataset.getAnalysisCubeId(), canvasDataset.getCanvasId(),
                canvasDataset.getBoxId(), canvasDataset.getSeq());
        Options options = new Options();
        options.setUseAnalysis(true);
        options.setAnalysisContext(analysisContext);
        options.setViewMap(viewMap);
        try {
            OlapContext.setAnalysisContext(analysisContext);
            SaveRequest request = new SaveRequest(modelId, datasetId, cells);
            request.setViewMap(viewMap);
            request.setOptions(options);
            OlapCommService.getInstance().save(request);
            // The rule chain runs as an ANALYSIS run on exactly the cells just saved. If save
            // throws, the rule chain does not run.
            RuleExecutionService.getInstance().executeRuleChain(null, datasetId, modelId, cells, RuleExecuteTypeEnum.ANALYSIS.getType(), options);
        } finally {
            // The context is cleared in finally, so a failed save or rule run does not leave it
            // set for later work.
            OlapContext.clearAnalysisContext();
        }
    }
}
