/*
 * Builds the member scopes, MDX query text, cell conversions, change lists and permission-filtered
 * inputs used when running rule calculations against an OLAP cube. Most methods take a map from
 * dimension number to member numbers, together with an IModelCacheHelper that resolves dimensions,
 * members, levels and budget-period offsets. Budget-period members are ordered with a numeric sort
 * key and widened by relative or whole-year offsets. Old and new cell lists are matched on
 * BGCell.getKey2 and compared through equalsMetricValue, which treats numbers by value. Several
 * permission filters change the request or list they are given and return it, or return null when
 * a dimension has no readable member left.
 */
package kd.epm.eb.olap.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.perm.PermMemberItem;
import kd.epm.eb.common.cache.threadlocal.EpmThreadLocalUtils;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.FixMember;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.membPerm.DimMemberPermChecker;
import kd.epm.eb.common.permission.membPerm.MemberItem;
import kd.epm.eb.common.permission.pojo.PermDimGroup;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.MathUtils;
import kd.epm.eb.olap.api.base.IKDValue;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.base.KDValue;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.execute.RuleEnlargeEvaluator;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.Parse2RPN;
import kd.epm.eb.olap.impl.metadata.KDCell;
import kd.epm.eb.olap.service.request.AlgoCalcRequest;
import kd.epm.eb.olap.service.request.QueryRequest;
import kd.epm.eb.olap.service.request.SaveRequest;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 *描述：算法通用逻辑
 **/
public class AlgoCalcUtils {

    /**
     * Written to only when a query dimension keeps no readable member in
     * filterPermRead(QueryRequest).
     */
    private static final Log log = LogFactory.getLog(AlgoCalcUtils.class);

    /**
     * Passes an empty cross-cube map, so whether a dimension is fixed depends only on its own
     * query member count.
     */
    public static List<FixMember> genFixMembers(String calcDimNumber, Map<String, Set<String>> memberMap, Map<String, Set<String>> refPropMap,List<String> ignoreDim) {
        return genFixMembers(calcDimNumber, memberMap, new HashMap<>(1), refPropMap, ignoreDim);
    }

    /**
     * 获取按照固定的维度和成员的calcDim的计算范围(DB去除)
     */
    public static List<FixMember> genFixMembers(String calcDimNumber, Map<String, Set<String>> memberMap, Map<String, Set<String>> otherCubeAllMembers, Map<String, Set<String>> refPropMap, List<String> ignoreDim) {
        // A dimension is skipped when it is the calc dimension, BudgetPeriod, Metric, a key of
        // refPropMap or listed in ignoreDim. For example, with calcDim Account and memberMap
        // {Entity:{E1}, Account:{A1,A2}}, only Entity is examined.
        List<FixMember> fixMembers = Lists.newArrayList();
        for (Map.Entry<String, Set<String>> entry : memberMap.entrySet()) {
            String dimNumber = entry.getKey();
            if (calcDimNumber.equals(dimNumber) || SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)
                    || SysDimensionEnum.Metric.getNumber().equals(dimNumber) || refPropMap.containsKey(dimNumber)
                    || ignoreDim.contains(dimNumber)) {
                continue;
            }
            Set<String> queryMembers = entry.getValue();
            //查询条件中维度成员只有1个就固定，否则去掉
            Set<String> otherCubeMember = otherCubeAllMembers.get(dimNumber);
            // A dimension is fixed only if the query names exactly one member and the other cube
            // has at most one member for it. A dimension missing from otherCubeAllMembers does not
            // block fixing, but one with two or more members there does, even when the query has a
            // single member.
            if (queryMembers.size() == 1 && (otherCubeMember == null || otherCubeMember.size() <= 1)) {
                fixMembers.add(new FixMember(dimNumber, queryMembers.iterator().next()));
            }
        }
        return fixMembers;
    }

    /**
     * Places each selected dimension on an axis or in the WHERE slicer, then writes "select rows *
     * {measures.va} on rows, cols on columns from cube where (...)". Axis dimensions alternate
     * between rows and columns in the order they were added. bizModelSelectDim needs at least two
     * dimensions, because the loop below calls remove(0) on whereDims to fill the two axes.
     */
    public static String genMdxQuerySql(IModelCacheHelper modelCache, String mdxCubeName, Map<String, Set<String>> memberInfo, List<FixMember> fixMemberList, List<String> bizModelSelectDim) {
        List<String> rowColDims = Lists.newArrayListWithExpectedSize(16);
        List<String> whereDims = Lists.newArrayListWithExpectedSize(16);
        Map<String, Set<String>> queryInfo = new HashMap<>();
        for (String dimNumber : bizModelSelectDim) {
            Set<String> members = memberInfo.get(dimNumber);
            // Any member count other than one puts the dimension on an axis. A dimension with one
            // member, or with no entry at all, goes to the slicer.
            if (members != null && !memberInfo.isEmpty() && members.size() != 1) {//是否是查询条件中选择
                rowColDims.add(dimNumber);
            } else {
                whereDims.add(dimNumber);
            }
            //没在查询条件中 获取默认的none成员
            if (members != null && !memberInfo.isEmpty()) {
                queryInfo.put(dimNumber, members);
            } else {
                // Dimensions missing from the query get the dimension's none member. That single
                // member keeps them in whereDims with exactly one member.
                queryInfo.put(dimNumber, Sets.newHashSet(modelCache.getDimension(dimNumber).getNoneNumber()));
            }
        }
        //至少满足2个维度
        while (rowColDims.size() < 2) {
            String luckyDim = whereDims.remove(0);
            rowColDims.add(luckyDim);
        }
        StringBuilder rowTubles = new StringBuilder();
        StringBuilder colTubles = new StringBuilder();
        StringBuilder whereTubles = new StringBuilder();
        for (int i = 0; i < rowColDims.size(); i++) {
            String dimNumber = rowColDims.get(i);
            Dimension dimension = modelCache.getDimension(dimNumber);
            Collection<String> members = queryInfo.get(dimNumber);
            String dimHeadStr = "`" + dimension.getShortNumber() + "`";
            // Budget-period members are put in calendar order using extractKey, so the axis lists
            // periods chronologically rather than in set order.
            if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)) {
                members = sortMembersByBp(members);
            }
            StringBuilder sb = new StringBuilder();
            sb.append("{");
            for (String member : members) {
                sb.append(dimHeadStr).append(" -> ").append("`").append(member).append("`").append(",");
            }
            // Replaces the trailing comma with the closing brace, giving for example "{`E` ->
            // `E1`,`E` -> `E2`}".
            sb.setCharAt(sb.length() - 1, '}');
            // Even positions go to rows and odd positions to columns. With axis dimensions
            // [Account, Entity, Product], Account and Product are cross-joined on rows and Entity
            // is on columns.
            if (i % 2 == 0) {
                rowTubles.append(sb).append(" * ");
            } else {
                colTubles.append(sb).append(" * ");
            }
        }
        // Removes the last " * " separator, which is three characters long.
        rowTubles.setLength(rowTubles.length() - 3);
        colTubles.setLength(colTubles.length() - 3);
        //where
        if (CollectionUtils.isNotEmpty(whereDims)) {
            whereTubles.append("(");
            for (String dimNumber : whereDims) {
                Dimension dimension = modelCache.getDimension(dimNumber);
                Set<String> members = queryInfo.get(dimNumber);
                // Slicer dimensions hold exactly one member at this point, so taking the first one
                // loses nothing.
                String memberNumber = members.iterator().next();
                String memberMdxString;
                memberMdxString = "`" + dimension.getShortNumber() + "` -> `" + memberNumber + "`";
                whereTubles.append(memberMdxString).append(",");
            }
            whereTubles.setCharAt(whereTubles.length() - 1, ')');
        }
        //select xx on rows, xx on columns from Cube C001652713176814896 where (xx->xx,xx->xx)
        String sql = "select " + rowTubles + " * {measures.va} on rows," + colTubles + " on columns from " + mdxCubeName;
        if (whereTubles.length() > 0) {
            sql += " where " + whereTubles;
        }
        return sql;

    }

    /**
     * 生成基于成员关系特殊处理维度的查询sql
     */
    public static String genMemberRelMdxQuerySql(IModelCacheHelper modelCache, String mdxCubeName, AlgoCalcRequest request, List<String> bizModelSelectDim) {
        List<String> rowDims = Lists.newArrayListWithExpectedSize(16);
        List<String> colDims = Lists.newArrayListWithExpectedSize(16);
        List<String> whereDims = Lists.newArrayListWithExpectedSize(16);
        Map<String, Set<String>> memberInfo = request.getMemberInfo();
        Map<String, Set<String>> queryInfo = new HashMap<>();
        for (String dimNumber : bizModelSelectDim) {
            Set<String> members = memberInfo.get(dimNumber);
            List<String> rowMemberRelDims = request.getRowMemberRelDims();
            List<String> colMemberRelDims = request.getColMemberRelDims();
            // The else-if order decides where a dimension goes: a dimension listed in both
            // relation lists ends up on rows.
            if (CollectionUtils.isNotEmpty(rowMemberRelDims) && rowMemberRelDims.contains(dimNumber)) {
                //行维度自带成员关系
                rowDims.add(dimNumber);
            } else if (CollectionUtils.isNotEmpty(rowMemberRelDims) && CollectionUtils.isNotEmpty(colMemberRelDims) && colMemberRelDims.contains(dimNumber)) {
                //有行的成员关系 那么col带着行的成员关系
                colDims.add(dimNumber);
            } else if (members != null && !memberInfo.isEmpty() && members.size() != 1) {//是否是查询条件中选择
                colDims.add(dimNumber);
            } else {
                whereDims.add(dimNumber);
            }
            //没在查询条件中 获取默认的none成员
            if (members != null && !memberInfo.isEmpty()) {
                queryInfo.put(dimNumber, members);
            } else {
                queryInfo.put(dimNumber, Sets.newHashSet(modelCache.getDimension(dimNumber).getNoneNumber()));
            }
        }
        //至少满足1个维度
        while (colDims.size() == 0) {
            if (whereDims.isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("计算维度错误，请检查。", "AlgoCalcUtils_0", "epm-eb-olap"));
            }
            String luckyDim = whereDims.remove(0);
            colDims.add(luckyDim);
        }
        StringBuilder rowTubles = new StringBuilder();
        StringBuilder colTubles = new StringBuilder();
        StringBuilder whereTubles = new StringBuilder();
        // Walks bizModelSelectDim rather than rowDims and colDims, so tuples within each axis
        // follow the order of the selected-dimension list.
        for (int i = 0; i < bizModelSelectDim.size(); i++) {
            String dimNumber = bizModelSelectDim.get(i);
            //where直接走This  不在mdx中处理
            if (whereDims.contains(dimNumber)) {
                continue;
            }
            Dimension dimension = modelCache.getDimension(dimNumber);
            Collection<String> members = queryInfo.get(dimNumber);
            String dimHeadStr = "`" + dimension.getShortNumber() + "`";
            if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)) {
                members = sortMembersByBp(members);
            }
            StringBuilder sb = new StringBuilder();
            sb.append("{");
            for (String member : members) {
                sb.append(dimHeadStr).append(" -> ").append("`").append(member).append("`").append(",");
            }
            sb.setCharAt(sb.length() - 1, '}');
            // Each dimension appears on only one axis, because the placement loop above assigns it
            // to exactly one of the three lists.
            if (rowDims.contains(dimNumber)) {
                rowTubles.append(sb).append(" * ");
            } else if (colDims.contains(dimNumber)) {
                colTubles.append(sb).append(" * ");
            }

        }
        rowTubles.setLength(rowTubles.length() - 3);
        //如果colTubles长度大于3，才开始去除最后三位
        if (colTubles.length() > 3) {
            colTubles.setLength(colTubles.length() - 3);
        }
        //where
        if (CollectionUtils.isNotEmpty(whereDims)) {
            whereTubles.append("(");
            for (String dimNumber : whereDims) {
                Dimension dimension = modelCache.getDimension(dimNumber);
                Set<String> members = queryInfo.get(dimNumber);
                String memberNumber = members.iterator().next();
                String memberMdxString;
                memberMdxString = "`" + dimension.getShortNumber() + "` -> `" + memberNumber + "`";
                whereTubles.append(memberMdxString).append(",");
            }
            whereTubles.setCharAt(whereTubles.length() - 1, ')');
        }
        //select xx on rows, xx on columns from Cube C001652713176814896 where (xx->xx,xx->xx)
        String sql;
        //如果colTubles长度大于3，才将其并入sql中，否则去除
        if (colTubles.length() > 3) {
            // Here the measure set is cross-joined onto the columns. When no column tuples exist,
            // the measure set alone forms the column axis.
            sql = "select " + rowTubles + " on rows," + colTubles + " * {measures.va} on columns from " + mdxCubeName;
        } else {
            sql = "select " + rowTubles + " on rows, {measures.va} on columns from " + mdxCubeName;
        }

        if (whereTubles.length() > 0) {
            sql += " where " + whereTubles;
        }
        return sql;

    }

    /**
     * Orders members by the integer key from extractKey, keeping one map entry per key. Members
     * that share a key collapse into the one put last. For example, two names without an FY prefix
     * both get Integer.MAX_VALUE, and only one of them is returned.
     */
    public static List<String> sortMembersByBp(Collection<String> members) {
        Map<Integer, String> bgMap = Maps.newHashMapWithExpectedSize(members.size());
        for (String member : members) {
            bgMap.put(extractKey(member), member);
        }
        return bgMap.entrySet().stream()
                .sorted(Map.Entry.<Integer, String>comparingByKey())
                .map(Map.Entry::getValue)
                .collect(Collectors.toList());
    }

    /**
     * Turns a period number into a sortable integer of the form year*100 plus a position inside
     * the year. Months of quarter q (0-based) take q*10 plus 0 to 2, and the quarter itself takes
     * q*10+4, so it sorts after its months. The first half takes 15, the second half 35 and the
     * bare year 99. For example, FY2023.M05 gives 202300+1*10+1 = 202311, and FY2023.Q2 gives
     * 202314.
     */
    private static int extractKey(String element) {
        // Names starting with BudgetPeriod, and any name not matched below, sort after every dated
        // period.
        if (element.startsWith("BudgetPeriod")) {
            return Integer.MAX_VALUE;
        }
        if (element.startsWith("FY")) {
            // Characters 2 to 5 hold the year. Index 6 is the separator, so the period type is
            // read from index 7 onward.
            int year = Integer.parseInt(element.substring(2, 6));
            if (element.length() < 7) {//FY0000,31.12
                return year * 100 + 99;
            }
            String type = element.substring(7);
            if (type.startsWith("M")) {
                int month = Integer.parseInt(type.substring(1));
                // For month 12, (11/3)*10 + 11%3 = 30+2 gives position 32, which is just before Q4
                // at 34.
                return (year * 100) + (((month - 1) / 3) * 10) + ((month - 1) % 3);
            } else if (type.startsWith("Q")) {
                // The "._inv" suffix is removed before parsing, so a suffixed and an unsuffixed
                // quarter get the same key.
                int qu = Integer.parseInt(type.substring(1).replace("._inv", ""));
                return (year * 100) + ((qu - 1) * 10) + 4;
            } else if (type.startsWith("HF")) {
                int hf = Integer.parseInt(type.substring(2).replace("._inv", ""));
                // HF1 gives 20-10+5 = 15, after Q2 (14) and before Q3 months (20 to 22). HF2 gives
                // 35, after Q4 (34).
                return (year * 100) + (hf * 20) - 10 + 5;
            }
        }
        return Integer.MAX_VALUE;
    }

    /**
     * Groups the given periods by tree level. For each level it adds every member between the
     * smallest and largest number, then extends backward by -min offsets and forward by max
     * offsets. The originals are always kept. min and max are unboxed, so they must not be null.
     * For example, a level holding M03 and M05 with min=-1 and max=1 yields M03 to M05, the member
     * one step before M03 and the one step after M05.
     */
    public static Set<String> calcBp(IModelCacheHelper modelCache, Set<String> originBpSet, Integer min, Integer max) {
        Set<String> calcBp = new HashSet<>(originBpSet);
        Map<Integer, List<String>> bpMemberForLevel = new HashMap<>(16);
        for (String bpNumber : originBpSet) {
            // Each number must resolve to a member, because its level is read without a null
            // check.
            Member bpMember = modelCache.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), null, bpNumber);
            int level = bpMember.getLevel();
            List<String> bpMembers = bpMemberForLevel.computeIfAbsent(level, (v) -> {
                return new ArrayList<>(16);
            });
            bpMembers.add(bpNumber);
        }
        Set<String> fillSet = Sets.newHashSet();
        //分组计算最大小值
        for (Map.Entry<Integer, List<String>> entry : bpMemberForLevel.entrySet()) {
            List<String> leafBpMembers = entry.getValue();
            // The group's boundaries are chosen by String comparison, so the range relies on
            // member numbers at one level sorting lexicographically in period order. get() cannot
            // fail, because each group holds at least one number.
            String minLeafBpNumber = leafBpMembers.stream().min(String::compareTo).get();
            String maxLeafBpNumber = leafBpMembers.stream().max(String::compareTo).get();
            //最大、小值之间的全部成员
            fillSet.addAll(modelCache.getMemberBetween(SysDimensionEnum.BudgetPeriod.getNumber(), minLeafBpNumber, maxLeafBpNumber, true)
                    .stream().map(BaseCache::getNumber).collect(Collectors.toList()));
            //当前组最小值向前扩展n个成员
            if (min < 0) {
                // With min = -2, the offsets tried are -2 and then -1.
                for (int i = min; i < 0; i++) {
                    Member memberOffset = modelCache.getMemberOffset(SysDimensionEnum.BudgetPeriod.getNumber(), minLeafBpNumber, i);
                    if (memberOffset != null) {
                        fillSet.add(memberOffset.getNumber());
                    } else {//当前层级最小成员上一个成员no exist
                        // When an offset runs past the first member, the group's own minimum is
                        // added in its place, so the range still starts at a known member.
                        fillSet.add(minLeafBpNumber);
                    }
                }
            }
            //当前组最大值向后扩展n个成员
            if (max > 0) {
                for (int i = 1; i <= max; i++) {
                    Member memberOffset = modelCache.getMemberOffset(SysDimensionEnum.BudgetPeriod.getNumber(), maxLeafBpNumber, i);
                    if (memberOffset != null) {
                        fillSet.add(memberOffset.getNumber());
                    } else {//当前层级最大成员下一个成员no exist处理
                        // Likewise, an offset past the last member adds the group's maximum
                        // instead.
                        fillSet.add(maxLeafBpNumber);
                    }
                }
            }
        }
        calcBp.addAll(fillSet);
        return calcBp;
    }

    /**
     * Shifts the years of the given periods by a whole-year offset, adding only the shifted year
     * members because needChildren is false. originBpSet must be non-empty, or the delegate throws
     * KDBizException. The original periods are added to the result only when hasOriginBpSet is
     * true.
     */
    public static Set<String> calcBpByYearOffsetVar(IModelCacheHelper modelCache, Set<String> originBpSet, Integer offset, String definePeriod,
                                                    boolean hasOriginBpSet, Map<String, String> bpMemberYearMap) {
        Set<String> calcBp;
        if (hasOriginBpSet) {
            //整年度偏移
            calcBp = new HashSet<>(originBpSet);
        } else {
            calcBp = new HashSet<>(16);
        }
        calcBp.addAll(getNewBpMemSetByOffset(modelCache, true, offset, definePeriod, originBpSet, bpMemberYearMap,
                false, false, Maps.newHashMapWithExpectedSize(0), null));
        return calcBp;
    }

    /**
     * Moves each member by a relative offset and drops members that have no member at that offset.
     * Unlike the other calcBp, the originals are not kept.
     */
    public static Set<String> calcBp(Set<String> cellMembers, IModelCacheHelper modelCache, int offset) {
        Set<String> realMembers = Sets.newHashSet();
        for (String member : cellMembers) {
            Member offsetMember = modelCache.getMemberOffset(SysDimensionEnum.BudgetPeriod.getNumber(), member, offset);
            if (offsetMember != null) {
                realMembers.add(offsetMember.getNumber());
            }
        }

        return realMembers;
    }

    /**
     * Uses the rules' shared main dimension when every rule has the same one. Mixed dimensions,
     * and an empty rule list whose id set has size 0, fall back to Account.
     */
    public static String genCalcDimNumber(IModelCacheHelper modelCache, List<RuleDto> rules) {
        Set<Long> dimSet = rules.stream().map(RuleDto::getMainDimensionId).collect(Collectors.toSet());
        if (dimSet.size() == 1) {
            return modelCache.getDimension(dimSet.iterator().next()).getNumber();
        } else {
            return SysDimensionEnum.Account.getNumber();
        }
    }

    /**
     * @param datasetContainsDim 数据集包含的维度
     */
    public static boolean fixMemberHasNotLeaf(List<FixMember> fixMembers, Set<String> datasetContainsDim, Map<String, Long> viewMap, IModelCacheHelper modelCache) {
        // Replacing null with an empty map makes every lookup below return a null view id.
        if (viewMap == null) {
            viewMap = new HashMap<>(1);
        }
        for (FixMember fixMember : fixMembers) {
            String dimNumber = fixMember.getDimNumber();
            // Fixed members of dimensions outside the dataset do not count. Numbers that do not
            // resolve are also ignored, so only a resolved non-leaf returns true.
            if (!datasetContainsDim.contains(dimNumber)) {
                continue;
            }
            Member member = modelCache.getMember(dimNumber, viewMap.get(dimNumber), fixMember.getMemberNumber());
            if (member != null && !member.isLeaf()) {
                return true;
            }
        }
        return false;
    }

    public static IKDCell toKDCell(BGCell bgCell) {
        // The array order is the iteration order of the BGCell member map, so it must match the
        // dimension order KDCell.of expects.
        String[] meta = bgCell.getMemberMap().values().toArray(new String[0]);
        IKDValue value = KDValue.valueOf(bgCell.getValue());
        IKDCell cell = KDCell.of(meta);
        cell.setValue(value);
        return cell;
    }

    /**
     * Each KDCell is looked up in kdCellViewMap. Cells without an entry get a null view map and
     * keep their raw member numbers.
     */
    public static List<BGCell> toBGCell(List<IKDCell> kdCells, IModelCacheHelper modelCache, Long bizModelId, Map<IKDCell, Map<String, Long>> kdCellViewMap) {
        List<BGCell> cells = new ArrayList<>(kdCells.size());
        List<Dimension> dimensions = modelCache.getDimensionList(bizModelId);
        for (IKDCell kdCell : kdCells) {
            BGCell cell = toBGCell(kdCell, modelCache, dimensions, kdCellViewMap.get(kdCell));
            cells.add(cell);
        }
        return cells;
    }

    public static BGCell toBGCell(IKDCell kdCell, IModelCacheHelper modelCache, List<Dimension> dimensions) {
        return toBGCell(kdCell, modelCache, dimensions, null);
    }

    /**
     * Position i of the cell's number array is taken as the member of dimensions.get(i), so both
     * must use the same dimension order. With a view map, each number is resolved in its
     * dimension's view and the resolved member's number is stored, while unresolved dimensions are
     * left out of the map.
     */
    public static BGCell toBGCell(IKDCell kdCell, IModelCacheHelper modelCache, List<Dimension> dimensions, Map<String, Long> dimViewMap) {
        String[] number = kdCell.getMeta().getNumber();
        Map<String, String> memberMap = Maps.newHashMapWithExpectedSize(dimensions.size());
        for (int i = 0; i < dimensions.size(); i++) {
            String dimNumber = dimensions.get(i).getNumber();
            if (dimViewMap != null) {
                Long viewId = dimViewMap.get(dimNumber);
                Member member = modelCache.getMember(dimNumber, viewId, number[i]);
                if (member != null) {
                    memberMap.put(dimNumber, member.getNumber());
                }
            } else {
                memberMap.put(dimNumber, number[i]);
            }
        }
        return new BGCell(memberMap, kdCell.getValue().getValue());
    }

    /**
     * 获取对于查询范围有效的rule
     * 跨覆盖的维度之间是交集关系:*，!*
     */
    public static List<RuleDto> filterRuleByScope(Map<String, Set<String>> queryInfoScope, List<RuleDto> rules, LeafFeature leafFeature) {
        List<RuleDto> newRules = Lists.newArrayListWithExpectedSize(rules.size());
        for (RuleDto rule : rules) {
            LeafFeature newLeafFeature = rule.getNewLeafFeature();
            //跳过leaf特征不匹配的rule
            if (newLeafFeature != LeafFeature.ALL
                    && leafFeature != null && !leafFeature.isEquals(newLeafFeature)) {
                continue;
            }
            boolean checked = true;
            Map<String, Set<String>> leftRefMembers = rule.getLeftMembers();
            for (Map.Entry<String, Set<String>> entry : leftRefMembers.entrySet()) {
                String dimNumber = entry.getKey();
                Set<String> leftMembers = entry.getValue();
                Set<String> queryMembers = queryInfoScope.get(dimNumber);
                Set<String> intersection = Sets.newHashSet();
                if (queryMembers != null) {
                    // For example, left Entity {E1,E2} against query Entity {E2,E3} intersects at
                    // {E2}, so that dimension passes.
                    intersection = leftMembers.stream().filter(queryMembers::contains).collect(Collectors.toSet());
                }
                //任一跨覆盖是交集关系
                if (intersection.isEmpty()) {
                    checked = false;
                    break;
                }
            }
            if (checked) {
                newRules.add(rule);
            }
        }
        return newRules;
    }

    /**
     * Compares only cells present in the new list, so cells found only in the old list are never
     * returned. Duplicate old keys keep the first cell, and duplicate new keys keep the larger
     * updateTime, with ties going to the later cell. zeroIsNull is false here, and saveZero=true
     * makes a new zero over a missing old cell count as a change.
     */
    public static LinkedList<BGCell> getOnlyNewChangeCell(List<BGCell> oldCells, List<BGCell> newCells, List<Dimension> dimensionList, boolean saveZero) {
        Map<String, BGCell> oldCellMap = oldCells.stream().collect(Collectors.toMap(cell -> cell.getKey2(dimensionList), v -> v, (v1, v2) -> v1));
        Map<String, BGCell> newCellMap = newCells.stream().collect(Collectors.toMap(cell -> cell.getKey2(dimensionList), v -> v, (v1, v2) -> v1.getUpdateTime() > v2.getUpdateTime() ? v1 : v2));
        LinkedList<BGCell> changeCells = Lists.newLinkedList();
        for (Map.Entry<String, BGCell> entry : newCellMap.entrySet()) {
            BGCell oldCell = oldCellMap.remove(entry.getKey());
            BGCell newCell = entry.getValue();
            Object oldValue = oldCell == null ? null : oldCell.getValue();
            Object newValue = newCell.getValue();
            if (!equalsMetricValue(oldValue, newValue, false, saveZero)) {
                changeCells.add(newCell);
                //需要删除的重置其value
                if (equalsMetricValue(newValue, null, false, saveZero)) {
                    newCell.setOldValue(oldValue);
                }
            }
        }
        return changeCells;
    }

    /**
     * Treats zero and null as equal (zeroIsNull true). A new 0 over a missing old cell is not a
     * change. A new 0 or null over old 5 is a change that records 5 as oldValue. Old cells with no
     * new counterpart are returned as deletions; those old cells are modified in place, with value
     * set to null and oldValue set to the previous value. New cells are not deduplicated: a second
     * cell with the same key finds no old cell, because the first one already removed it.
     */
    public static List<BGCell> getChangeCell(List<BGCell> oldCells, List<BGCell> newCells,
                                             List<Dimension> dimensionList) {
        Map<String, BGCell> oldCellMap = oldCells.stream().collect(Collectors.toMap(cell -> cell.getKey2(dimensionList), v -> v, (v1, v2) -> v1));
        // The expected size is only a capacity hint and does not limit the result.
        List<BGCell> changeCells = Lists.newArrayListWithExpectedSize(oldCells.size() / 2);
        for (BGCell newCell : newCells) {
            String cellKey = newCell.getKey2(dimensionList);
            BGCell oldCell = oldCellMap.remove(cellKey);
            Object oldValue = oldCell == null ? null : oldCell.getValue();
            Object newValue = newCell.getValue();
            if (!equalsMetricValue(oldValue, newValue, true, false)) {
                changeCells.add(newCell);
                //需要删除的重置其value
                if (equalsMetricValue(newValue, null, true, false)) {
                    newCell.setOldValue(oldValue);
                }
            }
        }
        //处理剩余的全是删除的数据
        if (MapUtils.isNotEmpty(oldCellMap)) {
            oldCellMap.values().forEach((cell) -> {
                cell.setOldValue(cell.getValue());
                cell.setValue(null);
                changeCells.add(cell);
            });
        }
        return changeCells;
    }

    /**
     * 当calcDim有几个维度成员都属于分组时，分组的计算结果需要按照calcDim哪个成员为准来筛选
     */
    public static LinkedList<BGCell> getTrustCell(List<BGCell> oldCells, List<BGCell> dbCells, List<Dimension> dimensionList) {
        // For every old key, the database cell with that key is used if one exists, otherwise the
        // old cell. Database cells without a matching old key are not returned. The result follows
        // HashMap iteration order, not the order of either input list.
        Map<String, BGCell> dbCellMap = dbCells.stream().collect(Collectors.toMap(cell -> cell.getKey2(dimensionList), v -> v, (v1, v2) -> v1));
        Map<String, BGCell> oldCellMap = oldCells.stream().collect(Collectors.toMap(cell -> cell.getKey2(dimensionList), v -> v, (v1, v2) -> v1));
        LinkedList<BGCell> updateCells = Lists.newLinkedList();
        for (Map.Entry<String, BGCell> entry : oldCellMap.entrySet()) {
            String key = entry.getKey();
            BGCell oldCell = entry.getValue();
            BGCell dbCell = dbCellMap.get(key);
            if (dbCellMap.containsKey(key)) {
                updateCells.add(dbCell);
            } else {
                updateCells.add(oldCell);
            }
        }
        return updateCells;
    }

    /**
     * Returns whether two cell values count as equal. Two nulls are equal. Numbers are compared by
     * BigDecimal value, so 1.0 equals 1. Non-numbers use Objects.equals. A null old value equals a
     * zero new value unless saveZero is set. A null new value equals a zero old value only when
     * zeroIsNull is set.
     */
    public static boolean equalsMetricValue(Object oldValue, Object newValue, boolean zeroIsNull, boolean saveZero) {
        if (oldValue == null && newValue == null) {
            return true;
        }
        if (oldValue == null) {
            if (newValue instanceof Number) {
                // The zero test from MathUtils is applied to the BigDecimal form, so an integer 0
                // and a decimal 0.00 are both handled.
                boolean isZero = MathUtils.isZero(transToBigDecimal(newValue));
                if (saveZero && isZero) {
                    return false;
                }
                return isZero;
            } else {
                return false;
            }
        }
        if (newValue == null) {
            if (zeroIsNull && oldValue instanceof Number) {
                return MathUtils.isZero(transToBigDecimal(oldValue));
            } else {
                return false;
            }
        }
        if (oldValue instanceof Number && newValue instanceof Number) {
            BigDecimal _v1 = transToBigDecimal(oldValue);
            BigDecimal _v2 = transToBigDecimal(newValue);
            return _v1.compareTo(_v2) == 0;
        }
        return Objects.equals(oldValue, newValue);
    }

    /**
     * Non-BigDecimal numbers are parsed from toString, so a Double like 1.0E-20 becomes a
     * BigDecimal of scale 21. Values with more than 15 decimal places are rounded HALF_UP to 15.
     * That example therefore becomes 0 at scale 15 and compares as zero. Callers here pass only
     * Number instances.
     */
    private static BigDecimal transToBigDecimal(Object v1) {
        BigDecimal _v1;
        if (v1 instanceof BigDecimal) {
            _v1 = (BigDecimal) v1;
        } else {
            _v1 = new BigDecimal(v1.toString());
        }
        if (_v1.scale() > 15) {
            _v1 = _v1.setScale(15, RoundingMode.HALF_UP);
        }
        return _v1;
    }


    /**
     * A request is dropped when any of its dimensions has no readable member left. The survivors
     * are the same request objects with their member info narrowed.
     */
    public static List<QueryRequest> filterPermRead(List<QueryRequest> requests, IModelCacheHelper modelCache) {
        List<QueryRequest> reqs = new ArrayList<>(requests.size());
        for (QueryRequest request : requests) {
            QueryRequest req = filterPermRead(request, modelCache);
            if (req != null) {
                reqs.add(req);
            }
        }
        return reqs;
    }

    public static AlgoCalcRequest filterPermRead(AlgoCalcRequest request, IModelCacheHelper modelCache) {
        // The temporary QueryRequest carries this request's member map. On success, the narrowed
        // map is written back into the passed AlgoCalcRequest and that same object is returned.
        QueryRequest req = new QueryRequest(request.getModelId(), request.getDatasetId(), request.getViewMap(), request.getMemberInfo(), null);
        QueryRequest filterRequest = filterPermRead(req, modelCache);
        if (filterRequest == null) {
            return null;
        }
        request.setMemberInfo(filterRequest.getMemberInfo());
        return request;
    }

    /**
     * 过滤单元格
     */
    public static List<BGCell> filterPermRead(List<BGCell> cells, long datasetId, Map<String, Long> viewMap, IModelCacheHelper modelCache) {
        // Returns the input list itself when the dataset has no permission dimension groups or the
        // reader has full permission; otherwise a new list holds only the cells that pass the read
        // check.
        Long modelId = modelCache.getModelobj().getId();
        List<PermDimGroup> permDimGroups = DimMembPermHelper.getPermDimGroupWithData(modelId, datasetId);
        if (CollectionUtils.isEmpty(permDimGroups)) {
            return cells;
        }
        DimMemberPermChecker readPermChecker = DimMembPermHelper.getReadPermChecker(modelId, datasetId);
        if (readPermChecker.hasAllPerm()) {
            return cells;
        }
        readPermChecker.setFixDimGroup(true);
        List<BGCell> permDatas = Lists.newArrayListWithExpectedSize(cells.size());
        for (BGCell cell : cells) {
            Map<String, PermMemberItem> memberGroup = Maps.newHashMap();
            cell.getMemberMap().forEach((dim, mem) -> {
                // Dimensions without a view entry are resolved with view id 0. Member numbers that
                // do not resolve are left out of the group handed to checkPerm.
                Long viewId = 0L;

                if (viewMap != null && viewMap.containsKey(dim)) {
                    viewId = viewMap.get(dim);
                }
                Member member = modelCache.getMember(dim, viewId, mem);

                if (member != null) {
                    PermMemberItem mi = new PermMemberItem(true, member);
                    memberGroup.put(dim, mi);
                }
            });
            if (readPermChecker.checkPerm(memberGroup)) {
                permDatas.add(cell);
            }
        }
        return permDatas;
    }


    /**
     * 过滤obj
     */
    public static ArrayList<Object[]> filterPermRead(ArrayList<Object[]> objects, List<String> dims, long datasetId, Map<String, Long> viewMap, IModelCacheHelper modelCache) {
        // Each row is read with cell[0] skipped: dims[k] is taken from cell[k+1]. For example,
        // dims [Entity, Account] read cell[1] and cell[2]. On the filtering path the input list is
        // emptied and trimmed, so callers must use the returned list. The early returns give back
        // the input unchanged.
        if (objects.isEmpty()) {
            return objects;
        }
        Long modelId = modelCache.getModelobj().getId();
        List<PermDimGroup> permDimGroups = DimMembPermHelper.getPermDimGroupWithData(modelId, datasetId);
        if (CollectionUtils.isEmpty(permDimGroups)) {
            return objects;
        }
        DimMemberPermChecker readPermChecker = DimMembPermHelper.getReadPermChecker(modelId, datasetId);
        if (readPermChecker.hasAllPerm()) {
            return objects;
        }
        readPermChecker.setFixDimGroup(true);
        // One member group is reused for every row and cleared before each row, so it holds only
        // the current row's dimensions.
        Map<String, PermMemberItem> memberGroup = Maps.newHashMapWithExpectedSize(dims.size());
        ArrayList<Object[]> permDatas = Lists.newArrayListWithExpectedSize(objects.size());
        int in = objects.size();
        for (int i = 0; i < in; i++) {
            Object[] cell = objects.get(i);
            // Each slot is nulled as it is read, and together with the clear below, the input list
            // no longer holds the rows when the method returns.
            objects.set(i, null);
            memberGroup.clear();
            int index = 1;
            for (String dimNumber : dims) {
                Long viewId = MapUtils.getLong(viewMap, dimNumber, 0L);
                Member member = modelCache.getMember(dimNumber, viewId, (String) cell[index]);
                if (member != null) {
                    memberGroup.put(dimNumber, new PermMemberItem(true, member));
                }
                index++;
            }
            if (readPermChecker.checkPerm(memberGroup)) {
                permDatas.add(cell);
            }
        }
        objects.clear();
        objects.trimToSize();
        return permDatas;
    }

    /**
     * 过滤成员
     */
    public static QueryRequest filterPermRead(QueryRequest request, IModelCacheHelper modelCache) {
        Map<String, Set<String>> permissionMap = Maps.newHashMapWithExpectedSize(16);
        for (String dimNumber : request.getMemberInfo().keySet()) {
            // The business-model id depends only on the dataset, so the same value is fetched for
            // every dimension.
            Long bizCtrlRangeId = modelCache.getBusModelByDataSet(request.getDatasetId());
            Long viewId = 0L;
            if (request.getViewMap() != null && request.getViewMap().containsKey(dimNumber)) {
                viewId = request.getViewMap().get(dimNumber);
            }
            Set<String> permMemberNumbers = EpmThreadLocalUtils.getPermMembNumbers(dimNumber, request.getModelId(), bizCtrlRangeId, viewId, DimMembPermType.READ, true);
            permissionMap.put(dimNumber, permMemberNumbers);
        }
        Map<String, Set<String>> newQueryInfo = new HashMap<>(16);
        for (Map.Entry<String, Set<String>> entry : request.getMemberInfo().entrySet()) {
            String dimNumber = entry.getKey();
            Set<String> value = entry.getValue();
            Set<String> permMembNumbers = permissionMap.get(dimNumber);
            if (permMembNumbers == null) {
                newQueryInfo.put(dimNumber, value);
                continue;
            }
            Set<String> hasPermSet = value.stream()
                    .filter(permMembNumbers::contains)
                    .collect(Collectors.toSet());
            if (CollectionUtils.isEmpty(hasPermSet)) {
                log.info("当前用户没有(" + dimNumber + ")维度的成员读取权限");
                return null;
            }
            newQueryInfo.put(dimNumber, hasPermSet);
        }
        request.setMemberInfo(newQueryInfo);
        return request;
    }

    /**
     * 过滤单元格权限
     */
    public static SaveRequest filterPermWrite(SaveRequest request, IModelCacheHelper modelCache) {
        Long modelId = modelCache.getModelobj().getId();
        DimMemberPermChecker writePermChecker = EpmThreadLocalUtils.getWritePermChecker(modelId, request.getDatasetId());
        if (writePermChecker.hasAllPerm()) {
            return request;
        }
        List<BGCell> permDatas = Lists.newArrayListWithExpectedSize(request.getDatas().size());
        for (BGCell data : request.getDatas()) {
            Map<String, MemberItem> memberGroup = Maps.newHashMap();
            data.getMemberMap().forEach((dim, mem) -> {
                Long viewId = 0L;

                if (request.getViewMap() != null && request.getViewMap().containsKey(dim)) {
                    viewId = request.getViewMap().get(dim);
                }
                Member member = modelCache.getMember(dim, viewId, mem);

                if (member != null) {
                    MemberItem mi = new MemberItem(true, member.getId());
                    memberGroup.put(dim, mi);
                }
            });
            if (writePermChecker.check(memberGroup)) {
                permDatas.add(data);
            }
        }
        request.setDatas(permDatas);
        return request;
    }

    public static String getCubeNumber(Long bizModelId) {
        Dataset dataSet = DatasetServiceHelper.getInstance().getDataSet(bizModelId);
        return getCubeNumber(dataSet);
    }

    public static String getCubeNumber(Dataset dataSet) {
        // Concatenates without separators. For example, dataset number DS01 with id 42 gives
        // CUBEDS0142.
        return "CUBE" + dataSet.getNumber() + dataSet.getId();
    }

    /**
     * bpSet must be non-empty and dimAllMemberMap non-null, or a KDBizException is thrown. In
     * whole-year mode, the year of each period is looked up in bpMemberYearMap and shifted by
     * periodOffset with definePeriod. A non-leaf result is expanded only when both needChildren
     * and metHasAgg are true. In relative mode, each period is shifted by periodOffset and dropped
     * if no member exists there.
     */
    public static Set<String> getNewBpMemSetByOffset(IModelCacheHelper modelCache, boolean yearOffsetVar, Integer periodOffset, String definePeriod, Set<String> bpSet,
                                                     Map<String, String> bpMemberYearMap,
                                                     boolean needChildren, boolean metHasAgg, Map<String, Set<String>> dimAllMemberMap, Long viewId) {
        if (bpSet == null || bpSet.isEmpty() || dimAllMemberMap == null) {
            throw new KDBizException("Invalid input parameters.");
        }
        String bpDimNumber = SysDimensionEnum.BudgetPeriod.getNumber();
        Set<String> bpNewSet = Sets.newHashSetWithExpectedSize(bpSet.size());

        if (yearOffsetVar) {//整年度偏移
            // 当前BP成员的年度成员
            Set<String> bpYearSet = getBpYearSet(bpSet, bpMemberYearMap);
            // Loops over years, not periods, so several months of one year produce one shifted
            // member. Periods with no year entry contribute nothing.
            for (String bpYear : bpYearSet) {
                Member bpMember = modelCache.getMemberOffsetByYearOffset(bpDimNumber, null, bpYear, periodOffset, definePeriod);
                if (bpMember != null) {
                    if (!needChildren || !metHasAgg || bpMember.isLeaf()) {
                        bpNewSet.add(bpMember.getNumber());
                    } else {
                        // The cache key joins dimension, view id and member number with
                        // underscores, and a null view renders as "null". dimAllMemberMap is
                        // shared across calls, so a key is resolved against the model cache only
                        // once.
                        String key = bpDimNumber + "_" + viewId + "_" + bpMember.getNumber();
                        Set<String> allMember = dimAllMemberMap.computeIfAbsent(key, v -> modelCache.getMember(bpDimNumber, viewId, bpMember.getNumber(), RangeEnum.ALL.getIndex())
                                .stream().map(BaseCache::getNumber)
                                //线程安全的set
                                .collect(Collectors.toCollection(ConcurrentHashMap::newKeySet)));
                        bpNewSet.addAll(allMember);
                        //增量 + 子节点
                        bpMember.getChildren().forEach(child -> bpNewSet.add(child.getNumber()));
                    }
                }
            }
        } else {//非整年度偏移(相对偏移
            for (String bp : bpSet) {
                Member bpMember = modelCache.getMemberOffset(bpDimNumber, bp, periodOffset);
                if (bpMember != null) {
                    bpNewSet.add(bpMember.getNumber());
                }
            }
        }
        return bpNewSet;
    }

    /**
     * 获取预算期间年度成员集合
     *
     * @param bpMemSet          bp维度成员集合
     * @param bpMemberYearMap   预算期间成员到年度成员映射
     */
    public static Set<String> getBpYearSet(Set<String> bpMemSet, Map<String, String> bpMemberYearMap) {
        if (bpMemSet == null || bpMemberYearMap == null) {
            throw new KDBizException("Invalid input parameters.");
        }
        Set<String> bpYearMemSet = new HashSet<>(bpMemSet.size());
        for (String bpMem : bpMemSet) {
            String yearMem = bpMemberYearMap.get(bpMem);
            if (StringUtils.isNotEmpty(yearMem)) {
                bpYearMemSet.add(yearMem);
            }
        }
        return bpYearMemSet;
    }

    /**
     * 公式中的非大维度
     */
    public static Set<String> getActNoLargeDims(RuleDto ruleDto) {
        return Collections.emptySet();
    }

    /**
     * 获取公式
     */
    public static IExpress getExpress(String formulaString) {
        if (StringUtils.isEmpty(formulaString)) {
            return null;
        }
        Parse2RPN parse2RPN = new Parse2RPN(formulaString);
        parse2RPN.parse();
        return parse2RPN.getExpr();
    }

    /**
     * Returns null for a null rule or one whose left members have no Account entry. Only the first
     * Account member in set iteration order is used to find the dataset, and that member must
     * resolve, because its dataset id is read without a null check. The evaluator gets all
     * dimension numbers of that dataset.
     */
    public static RuleEnlargeEvaluator getRuleEnlargeEvaluator(RuleDto ruleDto) {
        if (ruleDto == null) {
            return null;
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(ruleDto.getModelId());
        Map<String, Set<String>> leftMembers = ruleDto.getLeftMembers();
        Set<String> leftAccountMembers = leftMembers.get(SysDimensionEnum.Account.getNumber());
        if (CollectionUtils.isEmpty(leftAccountMembers)) {
            return null;
        }
        String next = leftAccountMembers.iterator().next();
        //需要计算的账户成员
        Member accountMember = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, next);
        Map<String, Dimension> dimensionMap = modelCache.getDimensionMap(accountMember.getDatasetId());
        Set<String> dimNumbers = dimensionMap.keySet();
        return new RuleEnlargeEvaluator(ruleDto, dimNumbers, modelCache);
    }
}
