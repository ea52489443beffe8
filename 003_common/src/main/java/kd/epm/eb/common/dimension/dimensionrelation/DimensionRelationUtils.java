/*
 * Static helpers for dimension relation schemes. They gather the relation ids of a model or
 * business model and merge the dimensions those relations link. They narrow the members one
 * dimension may take, given members already chosen in related dimensions, and check that a full
 * member combination is accepted by every scheme graph. Graph walking is delegated to
 * DimRelGraphHelper over graphs from DimRelationCache, and the member and validity results are
 * computed inside suppliers handed to EpmThreadLocalUtils. Scheme-level checks (cycles, mixed
 * property kinds, repeated dimensions) load schemes through DimRelDao. The class also builds the
 * import header row with its dropdowns and loads custom property value id/number/name data.
 */
package kd.epm.eb.common.dimension.dimensionrelation;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.cache.threadlocal.EpmThreadLocalUtils;
import kd.epm.eb.common.dimension.dimensionrelation.dao.DimMemRelDao;
import kd.epm.eb.common.dimension.dimensionrelation.dao.DimRelDao;
import kd.epm.eb.common.enums.PropRangeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.DimRelationScope;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.excel.CellDropdown;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 维度关联相关操作
 */
public class DimensionRelationUtils {

    private static final Log log = LogFactory.getLog(DimensionRelationUtils.class);
    /**
     * Linked set, so iteration order fixes the order of the values in the dimension range dropdown
     * built by getDimRangeDropdown.
     */
    public static final Set<RangeEnum> VALID_RANGE = Sets.newLinkedHashSet(Lists.newArrayList(
            RangeEnum.ONLY, RangeEnum.ALL, RangeEnum.ALL_DETAIL, RangeEnum.ALL_NOTDETAIL));

    /**
     * Same ordering role as VALID_RANGE, but for the dropdown of property dimensions in
     * getDimPropRangeDropdown.
     */
    public static final Set<PropRangeEnum> VALID_PROP_RANGE = Sets.newLinkedHashSet(Lists.newArrayList(
            PropRangeEnum.PROP_DETAIL, PropRangeEnum.PROP_NOT_DETAIL, PropRangeEnum.PROP_ALL));

    /**
     * A positive bizModelId selects only that business model's relations; null, zero or a negative
     * id falls back to every relation of the model.
     */
    public static List<Long> getRelationList(Long modelId, Long bizModelId) {
        if (bizModelId != null && bizModelId > 0L) {
            return DimRelDao.getInstance().getRelationIdByBizModel(modelId, bizModelId);
        }
        return DimRelDao.getInstance().getRelationIdByModel(modelId);
    }

    /**
     * The caller's relationIds list is extended in place with the business model's relation ids,
     * and the result is the per-dimension union of every enabled relation's dimension map.
     * Example: relation 5 maps Entity->{Account} and relation 7 maps Entity->{Product}, so the
     * result is Entity->{Account, Product}. Ids repeated in the list merge into the same sets, so
     * they add nothing.
     */
    public static Map<String, Set<String>> getRelationMap(Long modelId, Long bizModelId,
                                                          List<Long> relationIds) {
        // With null, a local list is created, so the business model ids are still used here but
        // the caller never sees them.
        if (relationIds == null) {
            relationIds = new ArrayList<>(16);
        }
        if (bizModelId != null && bizModelId > 0L) {
            List<Long> relIds = DimRelDao.getInstance().getRelationIdByBizModel(modelId, bizModelId);
            if (CollectionUtils.isNotEmpty(relIds)) {
                relationIds.addAll(relIds);
            }
        }
        Map<String, Set<String>> relMap = new LinkedHashMap<>(16);
        relationIds.forEach((relationId) -> {
            DimRelation dimRel = DimRelationCache.getDimRelation(modelId, relationId);
            // Relations missing from the cache or whose status is false contribute nothing.
            if (dimRel != null && dimRel.getStatus()) {
                Map<String, Set<String>> dimRelMap = dimRel.getDimRelMap();
                dimRelMap.forEach((dim, memSet) -> {
                    // Dimension keys keep first-seen order through the LinkedHashMap, but the
                    // merged related-dimension sets are plain HashSets with no order.
                    Set<String> allMemSet = relMap.computeIfAbsent(dim, k -> new HashSet<>(16));
                    allMemSet.addAll(memSet);
                });
            }
        });
        return relMap;
    }

    /***
     * 获取dimNumber维度已经关联的成员ID
     * @param modelCache 模型缓存
     * @param dimNumber 维度编码
     * @param preDimMap 已存在的预关联维度和成员
     * @param dimRelMap 关联维度Map
     * @param dimRelList 关联方案
     */
    public static Set<Long> getRelationMemId(IModelCacheHelper modelCache, Long bizModelId, String dimNumber,
                                             Long currPeriodId, Map<String, String> preDimMap,
                                             Map<String, Set<String>> dimRelMap,
                                             List<Long> dimRelList) {
        //维度dimNumber已经指定的预关联维度

        Set<DimRelGraphNode> relNodes = getRelationNode(modelCache, bizModelId, dimNumber, currPeriodId, preDimMap,
                dimRelMap, dimRelList);

        // An empty set comes back both when no scheme graph contains dimNumber and when the
        // schemes leave no common member, because getRelationNode returns empty in both cases.
        return relNodes.stream().map(DimRelGraphNode::getMemId).collect(Collectors.toSet());
    }

    /***
     * 获取dimNumber维度已经关联的成员编码
     * @param modelCache 模型缓存
     * @param dimNumber 维度编码
     * @param preDimMap 已存在的预关联维度和成员
     * @param dimRelMap 关联维度Map
     * @param dimRelList 关联方案
     */
    public static Set<String> getRelationMemNum(IModelCacheHelper modelCache, Long bizModelId, String dimNumber,
                                                Long currPeriodId, Map<String, String> preDimMap,
                                                Map<String, Set<String>> dimRelMap,
                                                List<Long> dimRelList) {

        // Model id, dimension, period and the pre-selected member map go to EpmThreadLocalUtils
        // together with a supplier that runs getRelationNode. The answer is copied into a new
        // HashSet so the caller may change it freely.
        return new HashSet<>(EpmThreadLocalUtils.getRelationMemNum(modelCache.getModelobj().getId(), dimNumber,
                currPeriodId, preDimMap, () -> {
                    //维度dimNumber已经指定的预关联维度
                    Set<DimRelGraphNode> relNodes = getRelationNode(modelCache, bizModelId, dimNumber, currPeriodId, preDimMap,
                            dimRelMap, dimRelList);
                    return relNodes.stream().map(DimRelGraphNode::getMemNum).collect(Collectors.toSet());
                }));
    }

    /**
     * For each scheme graph containing dimNumber, DimRelGraphHelper yields the nodes of dimNumber
     * reachable from the already-chosen members, and the sets are intersected across schemes.
     * Example: scheme 5 allows {E1,E2,E3} and scheme 7 allows {E2,E3,E4}, giving {E2,E3}. An empty
     * answer from any scheme ends the loop with an empty result.
     */
    private static Set<DimRelGraphNode> getRelationNode(IModelCacheHelper modelCache, Long bizModelId, String dimNumber,
                                                 Long currPeriodId, Map<String, String> preDimMap,
                                                 Map<String, Set<String>> dimRelMap,
                                                 List<Long> dimRelList) {
        // Without schemes nothing is computed and an empty set is returned.
        if (CollectionUtils.isEmpty(dimRelList)) {
            return Collections.emptySet();
        }
        long modelId = modelCache.getModelobj().getId();
        // Keeps only dimensions that dimRelMap links to dimNumber and that already have a member
        // in preDimMap.
        List<String> preRelDims = getPreRelationDim(dimNumber, preDimMap.keySet(), dimRelMap);

        // Member numbers the dimension cannot resolve are dropped, and distinct removes nodes that
        // compare equal.
        DimRelGraphNode[] totalPreNodes = preRelDims.stream().map(preDim -> {
            String preDimMem = preDimMap.get(preDim);
            Dimension dimension = modelCache.getDimension(preDim);
            Member preMember = dimension.getStructOfMember(preDimMem);
            if (preMember != null) {
                return new DimRelGraphNode(preDim, preMember.getId(), preDimMem);
            }
            return null;
        }).filter(Objects::nonNull).distinct().toArray(DimRelGraphNode[]::new);

        Set<DimRelGraphNode> commonNodes = new HashSet<>(16);

        for (Long relationId : dimRelList) {
            DimRelGraph dimRelGraph = DimRelationCache.getDimRelationGraph(modelId, relationId);
            // Graphs that do not contain dimNumber place no constraint on it and are skipped.
            if (dimRelGraph == null || !dimRelGraph.getDimSet().contains(dimNumber)) {
                continue;
            }

            // When nothing was pre-selected at all, getPostNode receives an empty array for every
            // graph.
            DimRelGraphNode[] preNodes = new DimRelGraphNode[0];
            if (totalPreNodes.length > 0) {
                preNodes = Arrays.stream(totalPreNodes)
                        .filter(node -> dimRelGraph.getDimSet().contains(node.getDimNum()))
                        .toArray(DimRelGraphNode[]::new);
                // When members were pre-selected but none belongs to this graph, the graph is
                // skipped rather than queried with no pre-selection.
                if (preNodes.length == 0) {
                    continue;
                }
            }

            Set<DimRelGraphNode> postNode = DimRelGraphHelper.getPostNode(modelCache, bizModelId, currPeriodId, dimNumber, dimRelGraph, preNodes);

            // One scheme allowing nothing means no member can satisfy them all, so the remaining
            // schemes are not evaluated.
            if (CollectionUtils.isEmpty(postNode)) {
                commonNodes = Collections.emptySet();
                break;
            }

            // commonNodes can only be empty here before the first contributing graph, because
            // every later empty case breaks out of the loop.
            if (CollectionUtils.isEmpty(commonNodes)) {
                commonNodes.addAll(postNode);
            } else {
                // Sets.intersection is a live view over both sets. Assigning it makes later rounds
                // intersect views of views, and the returned set may be such a view.
                Sets.SetView<DimRelGraphNode> intersection = Sets.intersection(commonNodes, postNode);
                if (CollectionUtils.isEmpty(intersection)) {
                    commonNodes = Collections.emptySet();
                    break;
                } else {
                    commonNodes = intersection;
                }
            }
        }
        return commonNodes;
    }

    /***
     * 判断某个维度对应的成员，针对指定的维度关联是否合理
     * @param modelCache 模型缓存
     * @param memberMap 成员编码-value ： 维度编码-key
     * @param dimRelMap 关联维度Map
     * @param dimRelList 关联方案
     */
    public static boolean isValidRelation(IModelCacheHelper modelCache, long bizModelId, Long currPeriodId,
                                          Map<String, String> memberMap,
                                          Map<String, Set<String>> dimRelMap,
                                          List<Long> dimRelList) {
        // No schemes means there is nothing to violate, so the combination counts as valid.
        if (CollectionUtils.isEmpty(dimRelList)) {
            return true;
        }
        Long modelId = modelCache.getModelobj().getId();
        // Only dimensions that appear as keys of dimRelMap are kept. If none remain, no relation
        // constrains the combination and it is valid.
        Map<String, String> relMemMap = new LinkedHashMap<>(memberMap.size());
        memberMap.forEach((dimNum, memNum) -> {
            if (dimRelMap.containsKey(dimNum)) {
                relMemMap.put(dimNum, memNum);
            }
        });
        if (MapUtils.isEmpty(relMemMap)) {
            return true;
        }

        // The key joins the member numbers in memberMap order, then the relation ids, bizModelId
        // and the period, all separated by '!'. Example: members E01 and A01, relations [5,7],
        // business model 9, empty period: "E01!A01!5!7!9!".
        String nodeKey = relMemMap.values().stream().collect(Collectors.joining(String.valueOf('!')));
        nodeKey += '!' + dimRelList.stream().map(String::valueOf).collect(Collectors.joining(String.valueOf('!')));
        nodeKey += String.valueOf('!') + bizModelId + '!' + (IDUtils.isEmptyLong(currPeriodId) ? "" : String.valueOf(currPeriodId));
        // The supplier does the graph checks and returns the boolean that EpmThreadLocalUtils
        // hands back for this key.
        return EpmThreadLocalUtils.getRelationIsValid(nodeKey, () -> {
            //到了这里，说明option节点有关联关系
            Set<DimRelGraphNode> nodeSet = new LinkedHashSet<>(relMemMap.size());
            for (Map.Entry<String, String> entry : relMemMap.entrySet()) {
                String dimNum = entry.getKey();
                String memNum = entry.getValue();
                Dimension dimension = modelCache.getDimension(dimNum);
                // Unknown dimensions and unresolvable members are left out, so they cannot cause a
                // rejection.
                if (dimension == null) {
                    continue;
                }
                Member member = dimension.getStructOfMember(memNum);
                if (member != null) {
                    nodeSet.add(new DimRelGraphNode(dimNum, member.getId(), memNum));
                }
            }
            DimRelGraphNode[] totalRelNodes = nodeSet.toArray(new DimRelGraphNode[0]);

            for (Long relationId : dimRelList) {
                DimRelGraph dimRelGraph = DimRelationCache.getDimRelationGraph(modelId, relationId);
                // Relations with no cached graph impose no check.
                if (dimRelGraph == null) {
                    continue;
                }

                // Each graph only sees the nodes of its own dimensions. The combination is valid
                // only if every graph accepts it, and the first rejection returns false.
                DimRelGraphNode[] relNodes = Arrays.stream(totalRelNodes)
                        .filter(node -> dimRelGraph.getDimSet().contains(node.getDimNum()))
                        .toArray(DimRelGraphNode[]::new);

                boolean validRel = DimRelGraphHelper.isValidRel(modelCache, bizModelId, currPeriodId, dimRelGraph, relNodes);
                if (!validRel) {
                    return false;
                }
            }
            return true;
        });
    }

    /***
     * 获取dimNumber维度关联的预存在的维度
     * @param dimNumber 维度编码
     * @param preDimSet 已存在的预关联维度
     * @param relationMap 关联维度Map
     */
    private static List<String> getPreRelationDim(String dimNumber, Set<String> preDimSet,
                                                  Map<String, Set<String>> relationMap) {
        // Returns the related dimensions of dimNumber that already have a chosen member, in the
        // iteration order of the relation set. The list is empty when dimNumber has no relations.
        List<String> relationDimList = new ArrayList<>(10);
        Set<String> set = relationMap.get(dimNumber);
        if (set == null) {
            return relationDimList;
        }
        return new ArrayList<>(Sets.intersection(set, preDimSet));
    }

    /**
     * @return 是否存在环
     */
    public static boolean isCircle(Long modelId, Long bizModelId, List<Long> relationIds) {
        // Builds an undirected map of dimensions that share a scheme, one scheme at a time. For
        // each dimension of the next scheme it gathers everything reachable through earlier
        // schemes, and a hit on another dimension of the same scheme means a cycle. Example:
        // {A,B}, {B,C}, then {A,C}: A reaches B and C, C is in the scheme, so true. Two schemes
        // with the same two dimensions also count.
        List<DimRelation> relationList = getRelationSchemeList(modelId, bizModelId, relationIds);
        Map<String, Set<String>> relationMap = new HashMap<>(16);
        for (DimRelation dimRelation : relationList) {
            Map<String, DimRelationEntry> dimMap = dimRelation.getDimMap();
            List<String> dimList = dimMap.values().stream().map(DimRelationEntry::getDimNumber).collect(Collectors.toList());
            for (String dim : dimList) {
                Set<String> dimRelationSet = new HashSet<>(16);
                getDimRelationChain(dimRelationSet, dim, relationMap);
                // The chain contains the start dimension itself, which would otherwise always meet
                // the scheme's own list.
                dimRelationSet.remove(dim);
                if (!Sets.intersection(dimRelationSet, new HashSet<>(dimList)).isEmpty()) {
                    return true;
                }
            }
            // The scheme is added only after its own check, so its dimensions are tested against
            // earlier schemes alone.
            putDimRelationIntoRelationMap(dimRelation, relationMap);
        }
        return false;
    }

    /**
     * Each dimension of the scheme is linked to every other dimension of the same scheme, merged
     * into any set it already has from earlier schemes.
     */
    private static void putDimRelationIntoRelationMap(DimRelation dimRelation, Map<String, Set<String>> relationMap) {
        Map<String, DimRelationEntry> dimMap = dimRelation.getDimMap();
        for (DimRelationEntry entry : dimMap.values()) {
            String dimNumber = entry.getDimNumber();
            Set<String> dimNumberList = relationMap.getOrDefault(dimNumber, new LinkedHashSet<>(10));
            for (DimRelationEntry otherEntry : dimMap.values()) {
                String otherDimNumber = otherEntry.getDimNumber();
                if (!dimNumber.equals(otherDimNumber)) {
                    dimNumberList.add(otherDimNumber);
                }
            }
            relationMap.put(dimNumber, dimNumberList);
        }
    }

    /**
     * Depth-first walk that collects every dimension reachable from dim into dimRelationSet. The
     * set doubles as the visited list, which stops endless recursion on cyclic links. A dimension
     * with no links returns without being added itself.
     */
    private static void getDimRelationChain(Set<String> dimRelationSet, String dim, Map<String, Set<String>> relationMap) {
        Set<String> dimList = relationMap.get(dim);
        if (dimList == null || dimList.isEmpty()) {
            return;
        }
        dimRelationSet.add(dim);
        for (String relationDim : dimList) {
            if (dimRelationSet.contains(relationDim)) {
                continue;
            }
            getDimRelationChain(dimRelationSet, relationDim, relationMap);
        }
        dimRelationSet.addAll(dimList);
    }

    /**
     * 判断属性时候同维度属于相同大类，比如公司，同一个方案中要么都是维度类型的，要么都是属性类型的（当前不支持属性和非属性）
     */
    public static boolean isDimPropertyNotSameType(Long modelId, Long bizModelId, List<Long> relationIds) {
        // With zero or one scheme this returns false without inspecting entries.
        List<DimRelation> relationList = getRelationSchemeList(modelId, bizModelId, relationIds);
        if (relationList.size() <= 1) {
            return false;
        }

        Map<String, Set<String>> map = new HashMap<>(16);

        for (DimRelation dimRelation : relationList) {
            Map<String, DimRelationEntry> dimMap = dimRelation.getDimMap();
            for (DimRelationEntry entry : dimMap.values()) {
                // Entries are grouped by dimension id plus view id, recording "0" for a plain
                // dimension and "1" for a property. Example: Entity with view 3 used as a
                // dimension in one scheme and with a property in another fills key "<id>_3" with
                // both marks, so true.
                String property = entry.getPropertyId() == 0L ? "0" : "1";
                String key = entry.getDimensionId() + "_" + entry.getViewId();
                Set<String> set = map.getOrDefault(key, new HashSet<>(16));
                set.add(property);
                if (set.size() > 1) {
                    return true;
                }
                map.put(key, set);
            }
        }

        return false;
    }

    /**
     * 判断是否有两个方案包含两个及以上相同的维度
     */
    public static boolean isDimRepeat(Long modelId, Long bizModelId, List<Long> relationIds) {
        // Each pair of schemes is compared once (j > i), and the first pair sharing two or more
        // dimensions returns true.
        List<DimRelation> relationList = getRelationSchemeList(modelId, bizModelId, relationIds);
        if (relationList.size() <= 1) {
            return false;
        }

        for (int i = 0; i < relationList.size(); i++) {
            DimRelation dimRelation1 = relationList.get(i);
            Map<String, DimRelationEntry> dimMap = dimRelation1.getDimMap();
            for (int j = i + 1; j < relationList.size(); j++) {
                DimRelation dimRelation2 = relationList.get(j);
                Map<String, DimRelationEntry> dimMap1 = dimRelation2.getDimMap();
                if (dimRepeat2Times(dimMap, dimMap1)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Counts dimension ids of the second map already present in the set. Example: {Entity,
     * Account, Period} against {Account, Period, Product} finds Account and Period, so true.
     * Because add also inserts the second map's ids, an id repeated within the second map counts
     * as well.
     */
    private static boolean dimRepeat2Times(Map<String, DimRelationEntry> dimMap1, Map<String, DimRelationEntry> dimMap2) {
        Set<Long> set = new HashSet<>(16);
        int repeatCount = 0;
        for (DimRelationEntry entry : dimMap1.values()) {
            set.add(entry.getDimensionId());
        }
        for (DimRelationEntry entry : dimMap2.values()) {
            if (!set.add(entry.getDimensionId())) {
                repeatCount++;
                if (repeatCount >= 2) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Loads the scheme objects for the given ids and wraps each one in a DimRelation for the
     * checks above.
     */
    private static List<DimRelation> getRelationSchemeList(Long modelId, Long bizModelId, List<Long> relationIds) {
        DynamicObject[] relationSchemes = DimRelDao.getInstance().getRelation(modelId, bizModelId, relationIds);
        return Arrays.stream(relationSchemes).map(e -> new DimRelation(modelId, e)).collect(Collectors.toList());
    }

    /**
     * The header info always holds exactly one row. Arrays.asList gives a fixed-size list backed
     * by that array.
     */
    public static List<String> getHeadKeys(String schemeId) {
        Pair<List<String[]>, List<CellDropdown>> headDataInfo = getHeadDataInfo(schemeId);
        return Arrays.asList(headDataInfo.getLeft().get(0));
    }

    /**
     * Maps each dimension number to its dimproperty value. Collectors.toMap throws
     * IllegalStateException if one dimension number appears twice.
     */
    public static Map<String, String> getRelationProperties(String schemeId) {
        return getRelationDimension(schemeId).stream().collect(Collectors.toMap(
                key -> key.getString("entryentity.dimension.number"),
                value -> value.getString("entryentity.dimproperty")));

    }

    /**
     * Each dimension gets code, name and range columns, plus two view columns when it has no
     * property and is not in View.NoViewDimNums. Then comes a status column, and start/end period
     * columns unless the scheme has the budget period dimension or its scope is the business
     * model. Dropdowns are attached to each range column and to the status column.
     */
    public static Pair<List<String[]>, List<CellDropdown>> getHeadDataInfo(String schemeId) {
        DynamicObjectCollection dimCollection = getRelationDimension(schemeId);

        // Capacity estimate of two to three columns per dimension plus the trailing columns.
        List<String> headDates = new ArrayList<>(dimCollection.size() * 2 + 3);
        boolean hasPeriodDim = false;
        // Overwritten on every row, so the last row's value decides the period columns. It stays
        // empty when the collection is empty.
        String affectRange = "";
        int rangeColIndex = -1;
        List<CellDropdown> cellDropdownList = new ArrayList<>(6);
        for (DynamicObject object : dimCollection) {
            affectRange = object.getString("affectrange");
            String dimName = object.getString("entryentity.dimension.name");
            String dimNumber = object.getString("entryentity.dimension.number");
            if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)) {
                hasPeriodDim = true;
            }
            //范围列所在位置
            rangeColIndex += 3;
            String dimPropName = object.getString("entryentity.dimproperty.name");
            // A property dimension's heading becomes the dimension name, "-" and the property
            // name, and its range column gets the property range values instead of the dimension
            // range values.
            if (dimPropName != null) {
                dimName += new LocaleString(ResManager.loadKDString("-"
                        , "DimensionRelationUtils_01", "epm-eb-common",
                        new Object[0]));
                dimName += dimPropName;
                cellDropdownList.add(getDimPropRangeDropdown(rangeColIndex));
            } else {
                cellDropdownList.add(getDimRangeDropdown(rangeColIndex));
            }
            headDates.add(String.format(ResManager.loadKDString("*%1$s内码(%2$s)",
                    "DimensionRelationUtils_04", "epm-eb-common",
                    new Object[0]), dimName, dimNumber));
            headDates.add(String.format(ResManager.loadKDString("%1$s名称(%2$s)",
                    "DimensionRelationUtils_05", "epm-eb-common",
                    new Object[0]), dimName, dimNumber));
            headDates.add(String.format(ResManager.loadKDString("*%1$s范围(%2$s)",
                    "DimensionRelationUtils_07", "epm-eb-common",
                    new Object[0]), dimName, dimNumber + "Range"));
            if (StringUtils.isEmpty(dimPropName) && !View.NoViewDimNums.contains(dimNumber)) {
                headDates.add(String.format(ResManager.loadKDString("*%1$s视图编码(%2$s)",
                        "DimensionRelationUtils_10", "epm-eb-common",
                        new Object[0]), dimName, dimNumber + "view"));
                headDates.add(String.format(ResManager.loadKDString("%1$s视图名称(%2$s)",
                        "DimensionRelationUtils_11", "epm-eb-common",
                        new Object[0]), dimName, dimNumber + "view"));
                // Accounts for the two view columns just added, so the next dimension's range
                // index stays correct.
                rangeColIndex += 2;
            }

        }
        //顺序和值有关联，需要一一对应
        headDates.add(ResManager.loadResFormat("状态%1", "DimensionRelationUtils_06", "epm-eb-common", new Object[]{"(status)"}));
        String[] statusArr = {
                ResManager.loadKDString("启用", "DimensionRelationUtils_08", "epm-eb-common", new Object[0]),
                ResManager.loadKDString("禁用", "DimensionRelationUtils_09", "epm-eb-common", new Object[0])
        };
        // The status column was added last, so its index is the current size minus one.
        cellDropdownList.add(new CellDropdown(headDates.size() - 1, statusArr));
        // Period columns are left out when the scheme already has the budget period dimension or
        // when the scope is the business model.
        if (!hasPeriodDim && !DimRelationScope.BIZMODEL.getIndex().equals(affectRange)) {
            headDates.add(ResManager.loadResFormat("启用期间(%1)", "DimensionRelationUtils_02", "epm-eb-common", new Object[]{"startperiod"}));
            headDates.add(ResManager.loadResFormat("禁用期间(%1)", "DimensionRelationUtils_03", "epm-eb-common", new Object[]{"endperiod"}));
        }

        String[] headData = headDates.toArray(new String[0]);
        List<String[]> headDataList = new ArrayList<>(16);
        headDataList.add(headData);
        return Pair.of(headDataList, cellDropdownList);
    }

    /**
     * Builds a dropdown for one column whose values are the RangeEnum names from VALID_RANGE, in
     * that set's order.
     */
    private static CellDropdown getDimRangeDropdown(int colIndex) {
        CellDropdown cellDropdown = new CellDropdown();
        cellDropdown.setColIndex(colIndex);
        cellDropdown.setValues(VALID_RANGE.stream().map(RangeEnum::getName).toArray(String[]::new));
        return cellDropdown;
    }

    /**
     * Builds a dropdown for one column whose values are the PropRangeEnum names from
     * VALID_PROP_RANGE, in that set's order.
     */
    private static CellDropdown getDimPropRangeDropdown(int colIndex) {
        CellDropdown cellDropdown = new CellDropdown();
        cellDropdown.setColIndex(colIndex);
        cellDropdown.setValues(VALID_PROP_RANGE.stream().map(PropRangeEnum::getName).toArray(String[]::new));
        return cellDropdown;
    }

    public static DynamicObjectCollection getRelationDimension(String relationId) {
        return DimRelDao.getInstance().getRelationDimension(relationId);
    }

    /**
     * Adds the numbers of every non-leaf member of the dimension in the given view to the caller's
     * set. Leaf members are never added.
     */
    public static void mergeNotLeafMember(IModelCacheHelper modelCache, Long viewId, String dimNumber, Set<String> relationMembers) {
        List<Member> members = modelCache.getMembers(viewId, dimNumber);
        relationMembers.addAll(
                members.stream().filter((member) -> !member.isLeaf())
                        .map(BaseCache::getNumber).collect(Collectors.toList())
        );
    }

    /**
     * For every doc and every property dimension of curRelation, the doc field named by the
     * dimension map key holds a property value id. Those ids are gathered and then loaded from
     * eb_custompropertyvalue through the cache in a single batch.
     */
    public static Map<Long, PropertyInfo> getPropertyInfoMap(List<DynamicObject> docs, DimRelation curRelation) {
        Set<Long> ids = new HashSet<>(docs.size());
        for (DynamicObject doc : docs) {
            Map<String, DimRelationEntry> dimMap = curRelation.getDimMap();
            for (Map.Entry<String, DimRelationEntry> entry : dimMap.entrySet()) {
                DimRelationEntry relationEntry = entry.getValue();
                Long propertyId = relationEntry.getPropertyId();
                long memberId = doc.getLong(entry.getKey());
                // Entries with a null or zero property id are ordinary dimensions, so their values
                // are not property value ids.
                if (propertyId == null || propertyId == 0L) { // 常规维度
                    continue;
                } else {//属性维度
                    ids.add(memberId);
                }
            }
        }

        QFilter qFilter = new QFilter("id", "in", ids);
        Map<Object, DynamicObject> objs = BusinessDataServiceHelper.loadFromCache("eb_custompropertyvalue",
                "id, name, number", qFilter.toArray());
        Map<Long, PropertyInfo> propertyInfoMap = new HashMap<>(objs.size());
        for (DynamicObject object : objs.values()) {
            long id = object.getLong("id");
            String number = object.getString("number");
            String name = object.getString("name");
            propertyInfoMap.put(id, new PropertyInfo(id, number, name));
        }
        return propertyInfoMap;
    }

    /**
     * Loads every property value belonging to the given property ids, keyed by value id. When
     * nothing matches, an empty immutable map is returned.
     */
    public static Map<Long, PropertyInfo> getPropertyValueInfoMap(Collection<Long> propertyIds) {

        DynamicObjectCollection query = QueryServiceHelper.query("eb_custompropertyvalue",
                "id, name, number", new QFilter("property", "in", propertyIds).toArray());

        if (CollectionUtils.isNotEmpty(query)) {
            Map<Long, PropertyInfo> propertyInfoMap = new HashMap<>(query.size());
            for (DynamicObject object : query) {
                long id = object.getLong("id");
                String number = object.getString("number");
                String name = object.getString("name");
                propertyInfoMap.put(id, new PropertyInfo(id, number, name));
            }
            return propertyInfoMap;
        } else {
            return Collections.emptyMap();
        }
    }


    /**
     * Passes the relation id straight to DimMemRelDao and returns its highest sequence number.
     */
    public static int getMaxSeq(Long relationId) {
        return DimMemRelDao.getInstance().getMaxSeq(relationId);
    }
}
