/*
 * Builds the Entity (organization) trees and the paging data used by version copy. getRootMember
 * resolves the entity root for a view. getMemberTree prunes that Member tree in place down to a
 * permission set and reorders siblings by the model's member sort. buildTree turns a Member tree
 * into VersionCopyTreeNode objects carrying the scheme and the execution record that applies to
 * each member. getPageDimInfo, getConfigDataCnt and getDistinctPageList pick a dimension to split
 * a copy on and group its values into pages under a configured row limit.
 */
package kd.epm.eb.common.lazytree.versionCopy;

import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.BgmdShrekDao;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.IDUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 版本复制工具类
 */
public class VersionCopyUtils {

    private static final Log log = LogFactory.getLog(VersionCopyUtils.class);

    /**
     * 树结构--组织
     *
     * @param rootMember
     * @param modelId
     * @param businessModelId
     * @param versionCopyScheme
     * @param recordMap
     * @return
     */
    public static VersionCopyTreeNode buildTree(Member rootMember, Long modelId, long businessModelId,
                                                DynamicObject versionCopyScheme, Map<Long, List<DynamicObject>> recordMap) {
        // Any missing required input yields null instead of a tree; modelId and businessModelId
        // are only checked here and are not passed further down.
        if (IDUtils.isEmptyLong(modelId) || businessModelId == 0L || versionCopyScheme == null || rootMember == null) {
            return null;
        }

        // The root starts with no parent node and no inherited record, so it takes the first
        // matching record in its own list.
        return createBgmdEntityTree(null,
                rootMember,
                versionCopyScheme,
                recordMap,
                null);
    }

    /**
     * 创建树结构
     *
     * @param parent
     * @param member
     * @param versionCopyScheme
     * @return
     */
    private static VersionCopyTreeNode createBgmdEntityTree(VersionCopyTreeNode parent,
                                                            Member member,
                                                            DynamicObject versionCopyScheme, Map<Long, List<DynamicObject>> recordMap,
                                                            DynamicObject record) {

        /**
         * 根据组织id获取记录
         */
        if (recordMap != null) {
            // Only records whose entity field equals this member's id count, even though the map
            // is already keyed by member id.
            List<DynamicObject> dynamicObjects = recordMap.get(member.getId());
            if (dynamicObjects != null) {
                for (DynamicObject dynamicObject : dynamicObjects) {
                    if (dynamicObject.getLong("ent_entity.entity") == member.getId()) {
                        // With no inherited record, the first matching record in list order is
                        // used.
                        if (record == null) {
                            record = dynamicObject;
                            break;
                        } else {
                            /**
                             * 取第一条执行时间晚于当前记录的记录
                             */
                            if (record.getDate("executetime").compareTo(dynamicObject.getDate("executetime")) < 0) {
                                record = dynamicObject;
                                break;
                            }
                        }
                    }
                }
            }
        }

        // 封装返回结构
        VersionCopyTreeNode rootTree = new VersionCopyTreeNode(
                member.getId(),
                member.getName(),
                member.getNumber(),
                parent,
                null,
                versionCopyScheme,
                record
        );

        // Children receive this node's chosen record as their inherited one, so a record applies
        // down the subtree until a descendant has a later one.
        List<VersionCopyTreeNode> children = createChildren(rootTree,
                member,
                versionCopyScheme,
                recordMap,
                record);

        // Children stay null for leaves, so callers must handle a null child list.
        rootTree.setChildren(children);

        return rootTree;
    }


    /**
     * 创建子节点
     *
     * @param parent
     * @param parentMember
     * @param versionCopyScheme
     * @param record
     * @return
     */
    private static List<VersionCopyTreeNode> createChildren(VersionCopyTreeNode parent,
                                                            Member parentMember,
                                                            DynamicObject versionCopyScheme, Map<Long, List<DynamicObject>> recordMap,
                                                            DynamicObject record) {
        // Returns null when the member has no children, but an empty list when every child is
        // disabled.
        if (CollectionUtils.isNotEmpty(parentMember.getChildren())) {
            List<Member> children = parentMember.getChildren(true);

            if (CollectionUtils.isNotEmpty(children)) {
                List<VersionCopyTreeNode> entityTrees = Lists.newArrayListWithExpectedSize(children.size());

                for (Member child : children) {
                    // Skipping a disabled child also drops its whole subtree from the result.
                    if (child.isDisable()) {
                        //如果是禁用，不进结构树
                        continue;
                    }
                    entityTrees.add(createBgmdEntityTree(parent, child, versionCopyScheme, recordMap, record));
                }

                return entityTrees;
            }
        }

        return null;
    }

    /**
     * 获取需要的member
     *
     * @param rootMember
     * @param modelId
     * @param viewId
     * @param permMembIds
     * @return
     */
    public static Member getMemberTree(Member rootMember, Long modelId, Long viewId, Set<Long> permMembIds) {
        // An empty or null permission set yields no tree at all.
        if (CollectionUtils.isEmpty(permMembIds)) {
            return null;
        }

        List<Member> list = new ArrayList<>(16);

        Stopwatch stepStopwatch = Stopwatch.createStarted();

        Map<String, Member> parentMap = new HashMap<>(16);
        //1、获取子级和当前member 需要的member
        getHasPermMember(rootMember, list, permMembIds, parentMap);

        log.info("getMemberTree getHasPermMember cost:{} ms", stepStopwatch.elapsed(TimeUnit.MILLISECONDS));

        // No permitted member anywhere under the root also yields null.
        if (CollectionUtils.isEmpty(list)) {
            return null;
        }

        // Only the root is permitted; getHasPermMember already cleared its children, so a
        // single-node tree is returned.
        if (list.size() == 1 && list.get(0).equals(rootMember)) {
            return rootMember;
        }

        //2、找父级
        rootMember.setChildren(null);
        stepStopwatch.reset().start();
        // The root's children were cleared just above, because an unpermitted root still holds its
        // original children. Each collected member is then hung under its nearest collected
        // ancestor by long number. Members with none go directly under the root, so unpermitted
        // levels are flattened away. The root itself is skipped so it never becomes its own child.
        for (Member node : list) {
            //按长编码找父级
            Member parentMember = getParentMember(node, list, parentMap);

            if (parentMember == null) {
                if (!rootMember.equals(node)) {
                    // Child lists are created lazily and sized to the collected count as an upper
                    // bound.
                    if (rootMember.getChildren() == null) {
                        rootMember.setChildren(new ArrayList<>(list.size()));
                    }
                    rootMember.getChildren().add(node);
                }
            } else {
                if (parentMember.getChildren() == null) {
                    parentMember.setChildren(new ArrayList<>(list.size()));
                }
                parentMember.getChildren().add(node);
            }
        }
        log.info("getMemberTree getParentMember cost:{}", stepStopwatch.elapsed(TimeUnit.MILLISECONDS));

        //3、按业务模型定义顺序生成成员序号
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        // The model's full Entity sort for this view defines the global order; a member's index in
        // that list becomes its sequence.
        List<Member> memberSort = modelCache.getMemberSort(SysDimensionEnum.Entity.getNumber(), viewId,
                SysDimensionEnum.Entity.getNumber(), RangeEnum.ALL_EXCLUDE.getIndex());

        Map<String, Integer> orgNumberSeqOfDeep = new HashMap<>(16);
        // When the sort list is empty the map stays empty, every comparison returns 0, and
        // siblings keep the order in which they were collected.
        if (CollectionUtils.isNotEmpty(memberSort)) {
            for (int i = 0; i < memberSort.size(); i++) {
                Member member = memberSort.get(i);
                // If a number appears twice, its last index wins.
                orgNumberSeqOfDeep.put(member.getNumber(), i);
            }
        }

        stepStopwatch.reset().start();
        // 4、排序
        sortMember(rootMember, orgNumberSeqOfDeep);
        log.info("getMemberTree sortMember cost:{}", stepStopwatch.elapsed(TimeUnit.MILLISECONDS));

        return rootMember;
    }

    /**
     * 排序
     *
     * @param rootMember
     * @param orgNumberSeqOfDeep
     */
    private static void sortMember(Member rootMember, Map<String, Integer> orgNumberSeqOfDeep) {
        List<Member> children = rootMember.getChildren();
        if (CollectionUtils.isEmpty(children)) {
            return;
        }

        // Each level is sorted on its own, but by the global index, so siblings that came from
        // different original branches still follow model order.
        for (Member child : children) {
            sortMember(child, orgNumberSeqOfDeep);
        }
        // Members with a missing number or sequence sort after the others; members with equal or
        // missing sequences keep their existing relative order.
        children.sort((o1, o2) -> {
            String number1 = o1.getNumber();
            String number2 = o2.getNumber();

            Integer seq1 = number1 == null ? null : orgNumberSeqOfDeep.get(number1);
            Integer seq2 = number2 == null ? null : orgNumberSeqOfDeep.get(number2);
            if (seq1 == null || seq2 == null) {
                return seq1 == null ? (seq2 == null ? 0 : 1) : -1;
            }

            return seq1.compareTo(seq2);
        });
    }

    /**
     * 返回父级的member
     *
     * @param member
     * @param members
     * @return
     */
    private static Member getParentMember(Member member, List<Member> members, Map<String, Member> parentMap) {
        // An empty list gives no parent, and the caller then attaches the member under the root.
        if (CollectionUtils.isEmpty(members)) {
            return null;
        }

        // Long numbers are segments joined by "!"; each pass strips the last segment. For "A!B!C"
        // it tries "A!B", then "A", then finds no separator and returns null. The segment count
        // bounds the passes.
        String[] split = member.getLongNumber().split("!");
        String longNumber = member.getLongNumber();
        for (int i = 0; i < split.length; i++) {
            int lastSep = longNumber.lastIndexOf("!");
            // A separator at index 0 also ends the search, so a leading "!" is never treated as a
            // parent key.
            if (lastSep < 1) {
                return null;
            }
            longNumber = longNumber.substring(0, lastSep);
            // parentMap is checked first; a hit from the slower list scan is cached there for
            // later members.
            Member parent = parentMap.get(longNumber);
            if (parent != null) {
                return parent;
            }
            for (Member candidate : members) {
                if (longNumber.equals(candidate.getLongNumber())) {
                    parentMap.put(candidate.getLongNumber(), candidate);
                    return candidate;
                }
            }
        }

        return null;
    }

    /**
     * 收集有权限的成员
     *
     * @param member
     * @param members
     * @param permIds
     */
    private static void getHasPermMember(Member member, List<Member> members, Set<Long> permIds,
                                         Map<String, Member> parentMap) {
        // The traversal is pre-order and continues through unpermitted members, so permitted
        // descendants under unpermitted ancestors are still collected.
        boolean hasPerm = false;
        if (CollectionUtils.isNotEmpty(permIds)) {
            hasPerm = permIds.contains(member.getId());
        }
        if (hasPerm) {
            members.add(member);
            if (!CollectionUtils.isEmpty(member.getChildren())) {
                //只存叶子前的结构
                parentMap.put(member.getLongNumber(), member);
                member.getChildren().stream().forEach(x -> getHasPermMember(x, members, permIds, parentMap));
            }
            // Children are cleared only after recursing, so the whole subtree is searched first;
            // getMemberTree then reattaches only permitted descendants. Unpermitted members keep
            // their children lists.
            member.setChildren(null);
        } else {
            if (!CollectionUtils.isEmpty(member.getChildren())) {
                member.getChildren().stream().forEach(x -> getHasPermMember(x, members, permIds, parentMap));
            }
        }
    }

    /**
     * 获取组织维度的根成员
     *
     * @param modelId         模型id
     * @param businessModelId 业务模型id
     * @param viewId          视图id
     * @return 组织根成员
     */
    public static Member getRootMember(Long modelId, long businessModelId, Long viewId) {
        // 创建返回结构
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);

        // Without a view, the business model's view for the Entity dimension is used, or 0 if none
        // is mapped; if the model has no view map, viewId stays as passed.
        if (viewId == null || viewId == 0) {
            Map<String, Long> viewsByBusModel = modelCache.getViewsByBusModel(businessModelId);
            if (viewsByBusModel != null) {
                viewId = viewsByBusModel.getOrDefault(SysDimensionEnum.Entity.getNumber(), 0l);
            }
        }

        return modelCache.getRootMember(SysDimensionEnum.Entity.getNumber(), viewId);
    }

    /**
     * 默认单成员查询排除的维度
     */
    private static final List<String> DEFAULT_FILTER_DIM = Arrays.asList(
            SysDimensionEnum.Version.getNumber(),
            SysDimensionEnum.AuditTrail.getNumber(),
            SysDimensionEnum.Metric.getNumber());


    /**
     * Picks the dimension to page a copy on and returns its number with the per-value counts
     * queried for it. It throws when no candidate keeps every single value within the configured
     * limit.
     */
    public static Pair<String, List<Pair<String, Long>>> getPageDimInfo(Map<String, Set<String>> filterMap, String cubeNumber, IModelCacheHelper modelCache) {
        String pageDim = "";
        List<Pair<String, Long>> distinctCountList = new ArrayList<>(1);
        //获取系统参数--分页上限
        Long dataCnt = getConfigDataCnt();
        //备选分页排序（实体>科目>其他）
        List<String> sortDims = new ArrayList<>(10);
        // Candidates are tried in order: Entity first, then Account, then the other filter
        // dimensions.
        if (filterMap.containsKey(SysDimensionEnum.Entity.getNumber())) {
            sortDims.add(SysDimensionEnum.Entity.getNumber());
        }
        if (filterMap.containsKey(SysDimensionEnum.Account.getNumber())) {
            sortDims.add(SysDimensionEnum.Account.getNumber());
        }
        // The remaining dimensions follow the filter map's own iteration order.
        filterMap.forEach((k, v) -> {
            if (!StringUtils.equalsAny(k, SysDimensionEnum.Entity.getNumber(), SysDimensionEnum.Account.getNumber())) {
                sortDims.add(k);
            }
        });
        for (String dim : sortDims) {
            // Version, AuditTrail and Metric are never chosen as the page dimension.
            if (DEFAULT_FILTER_DIM.contains(dim)) {
                continue;
            }
            //计算分页维度
            distinctCountList = BgmdShrekDao.getInstance().distinctCount(modelCache.getModelobj(), cubeNumber, dim, filterMap);
            Long finalDataCnt = dataCnt;
            // A candidate qualifies only if no value's count is strictly greater than the limit.
            // With the default 1000000, a value with 1000001 rows rules it out, while exactly
            // 1000000 is allowed.
            boolean exceeded = distinctCountList.stream().anyMatch(x -> x.getRight() > finalDataCnt);
            if (!exceeded) {
                pageDim = dim;
                break;
            }
        }

        // Also reached when the filter map is empty or holds only excluded dimensions.
        if (StringUtils.isBlank(pageDim)) {
            throw new KDBizException(ResManager.loadResFormat("单成员数据量超过【%1】，请修改执行方案。", "VersionCopyExecutePlugin_28", "epm-eb-formplugin", dataCnt));
        }

        return Pair.of(pageDim, distinctCountList);
    }

    /**
     * 获取系统配置参数--分页上限
     *
     * @return
     */
    public static Long getConfigDataCnt() {
        // The default of 1000000 stays in place if the parameter lookup throws; a null Integer
        // would throw on longValue inside the try and be caught the same way.
        Long dataCnt = 1000000L;
        try {
            Integer datacopybatchcnt = CommonUtils.getMetaDataFieldDefaultValue("eb_global_param", "datacopybatchcnt", () -> 1000000);
            dataCnt = datacopybatchcnt.longValue();
        } catch (Exception e) {
            log.warn(e);
        }
        return dataCnt;
    }

    /**
     * 处理分页
     *
     * @param distinctCountList
     * @param pageSize
     * @return
     */
    public static List<List<String>> getDistinctPageList(List<Pair<String, Long>> distinctCountList, Long pageSize) {
        // Values are packed greedily in order. With pageSize 100 and counts 60, 30, 20, 150, the
        // pages come out as [60, 30], [20] and [150].
        List<List<String>> pageList = new ArrayList<>(10);
        List<String> page = new ArrayList<>(10);
        long currPageCnt = 0L;
        for (Pair<String, Long> row : distinctCountList) {
            // The first value on a page is always taken, so a value larger than pageSize gets a
            // page of its own.
            if (page.isEmpty()) {
                page.add(row.getLeft());
                currPageCnt += row.getRight();
            } else if (currPageCnt + row.getRight() < pageSize) {
                page.add(row.getLeft());
                currPageCnt += row.getRight();
            } else {
                pageList.add(page);
                page = new ArrayList<>(10);
                page.add(row.getLeft());
                currPageCnt = row.getRight();
            }
        }
        // The last page is always added; empty input gives one empty page.
        pageList.add(page);
        return pageList;
    }

    /**
     * 获取名称
     *
     * @param dimension
     * @param viewId
     * @param condition
     * @return
     */
    public static String getMemberConditionName(Dimension dimension, Long viewId, MemberCondition condition) {
        String name = "";
        // A missing dimension or condition gives an empty name.
        if (dimension == null || condition == null) {
            return name;
        }
        name = condition.getName();
        // The member's name from the given view is preferred; if no member has the condition's
        // number there, the condition's own name is kept.
        Member member = dimension.getMember(viewId, condition.getNumber());
        if (member != null) {
            name = member.getName();
        }
        return name;
    }
}
