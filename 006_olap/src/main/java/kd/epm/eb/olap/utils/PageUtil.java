/*
 * Splits multi-dimensional member scopes (maps from dimension number to member numbers) into query
 * pages, and narrows the ranges a rule must compute over. Paging works in two steps. First,
 * getPageMap or getTotalPageMapExcludeBp decides how to cut each dimension's member list into
 * chunks. Then getDimPage or CommonServiceHelper.buildDescartes takes the Cartesian product of
 * those chunks, so each page holds one chunk per dimension; pages come back as lists, QueryRequest
 * objects or a PageIterator. The rule methods read a RuleDto's left members and right-side items,
 * resolve each item's dataset through the model cache, and trim each dimension's members through
 * ShrekExecuteServiceHelper.analyzeRange and BgmdShrekDao.distinct.
 */
package kd.epm.eb.olap.utils;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.BgmdShrekDao;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.shrek.service.ShrekExecuteServiceHelper;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.MapUtils;
import kd.epm.eb.olap.entity.DimPage;
import kd.epm.eb.olap.impl.bizrule.entity.FormulaMemberDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleRightItemDto;
import kd.epm.eb.olap.service.AlgoCalcUtils;
import kd.epm.eb.olap.service.request.QueryRequest;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;

/**
 * Every method is static and keeps no state between calls apart from the logger; the nested
 * PageIterator is the only type that gets instantiated.
 */
public class PageUtil {

    private static final Log log = LogFactory.getLog(PageUtil.class);

    /**
     * 分页
     *
     */
    public static List<QueryRequest> getSelectCommandInfoPage(SelectCommandInfo sci, int orgPageSize) {
        long st = System.currentTimeMillis();
        log.info("开始分页");
        // Entity is cut into chunks of orgPageSize while every other filter dimension stays one
        // chunk, so the request count equals the Entity chunk count; e.g. 250 entities with
        // orgPageSize 100 give chunks of 100, 100 and 50, hence three requests.
        Map<String, List<List<String>>> dimPageMap = getTotalPageMapExcludeBp(sci, orgPageSize);
        List<QueryRequest> result = new ArrayList<>(16);

        List<List<List<String>>> allMembers = new ArrayList<>(dimPageMap.size());
        // dimensions and allMembers are filled in the same keySet walk, so index i in one matches
        // index i in the other; the lambda relies on this to map each chunk of memberPage back to
        // its dimension name.
        List<String> dimensions = new ArrayList<>(dimPageMap.keySet());
        for (String dimNumber : dimensions) {
            allMembers.add(dimPageMap.get(dimNumber));
        }

        // Per-index cache: for each dimension not named Entity, the set built for the first
        // combination is reused, so all requests share one Set instance for that dimension and a
        // change made through one request shows in all of them.
        Map<Integer, Set<String>> dimIndexMap = Maps.newHashMapWithExpectedSize(dimensions.size());
        CommonServiceHelper.buildDescartes(allMembers, (memberPage) -> {
            QueryRequest request = new QueryRequest();
            Map<String, Set<String>> memberInfo = new HashMap<>(dimensions.size());
            for (int dimIndex = 0; dimIndex < dimensions.size(); dimIndex++) {
                final int finalDimIndex = dimIndex;
                String dimNumber = dimensions.get(finalDimIndex);
                Set<String> members;
                // Only the literal name Entity gets a fresh set per combination; a cached set
                // holds the chunk seen first, which matches every combination only when that
                // dimension has a single chunk.
                if (!StringUtils.equals(dimNumber, "Entity")) {
                    members = dimIndexMap.computeIfAbsent(finalDimIndex,
                            (f) -> new HashSet<>(memberPage.get(finalDimIndex)));
                } else {
                    members = new HashSet<>(memberPage.get(finalDimIndex));
                }
                memberInfo.put(dimNumber, members);
            }
            request.setMemberInfo(memberInfo);
            result.add(request);
            return false;
        });

        log.info("分页数：" + result.size() + ",分页耗时:" + (System.currentTimeMillis() - st));

        return result;
    }

    /**
     * 通过生成分页器的方式进行分页
     *
     * 分页器每次返回一页的内容
     *
     */
    public static PageIterator<Map<String, Set<String>>> getPageMapExcludeBpIterator(
            Map<String, Set<String>> memberScope, int pageSize) {
        // No dimension is exempt from chunking here (null list, zero size). The Cartesian product
        // is built before the iterator exists; only turning each combination into a map is left to
        // next().
        Map<String, List<List<String>>> dimPageMap = getPageMap(memberScope, pageSize, null, 0);
        List<List<DimPage>> list = getDimPage(dimPageMap);
        return new PageIterator(list);
    }

    public static PageIterator<Map<String, Set<String>>> getPageMapExcludeBpIterator(
            Map<String, Set<String>> memberScope, int pageSize, List<String> noPageDims, int noPageDataSize) {
        // Dimensions in noPageDims stay one chunk, and a positive noPageDataSize with a non-empty
        // noPageDims counts toward the per-page product, so the other dimensions are cut more
        // finely.
        Map<String, List<List<String>>> dimPageMap = getPageMap(memberScope, pageSize, noPageDims, noPageDataSize);
        List<List<DimPage>> list = getDimPage(dimPageMap);
        return new PageIterator(list);
    }

    /**
     * 根据组织进行分页
     */
    public static List<Map<String, Set<String>>> getPageByOrg(Map<String, Set<String>> memberScope, int orgPageSize) {
        // Needs an Entity entry, since copying a null set into an ArrayList throws
        // NullPointerException, and Lists.partition needs orgPageSize above zero; 250 entities
        // with orgPageSize 100 give three maps holding 100, 100 and 50 entities.
        Set<String> entitySet = memberScope.get(SysDimensionEnum.Entity.getNumber());
        List<List<String>> partition = Lists.partition(new ArrayList<>(entitySet), orgPageSize);
        List<Map<String, Set<String>>> orgPages = Lists.newArrayListWithExpectedSize(orgPageSize);
        for (List<String> sugOrg : partition) {
            // Shallow copy: only the Entity entry is replaced, so every page shares the caller's
            // Set objects for all other dimensions.
            Map<String, Set<String>> sub = new HashMap<>(memberScope);
            sub.put(SysDimensionEnum.Entity.getNumber(), new HashSet<>(sugOrg));
            orgPages.add(sub);
        }
        return orgPages;
    }

    /**
     * 分页
     * 
     * @param pageSize    分页大小
     */
    public static List<Map<String, Set<String>>> getPageMapExcludeBp(Map<String, Set<String>> memberScope,
            int pageSize) {
        long st = System.currentTimeMillis();
        log.info("开始分页");
        Map<String, List<List<String>>> dimPageMap = getPageMap(memberScope, pageSize, null, 0);
        // Same chunking as the iterator variant, but every page map is built at once; their count
        // is the product of the chunk counts of all dimensions.
        List<Map<String, Set<String>>> pageList = getSubMap(dimPageMap);
        log.info("分页数：" + pageList.size() + ",分页耗时:" + (System.currentTimeMillis() - st));
        return pageList;
    }

    /**
     * Each page map gets its own HashSet copies of the chunk lists, so changing one page does not
     * touch another page or the chunks.
     */
    private static List<Map<String, Set<String>>> getSubMap(Map<String, List<List<String>>> dimPageMap) {
        List<List<DimPage>> resultList = getDimPage(dimPageMap);
        List<Map<String, Set<String>>> sciList = Lists.newArrayListWithExpectedSize(20);
        for (List<DimPage> dimPages : resultList) {
            Map<String, Set<String>> scopeMap = Maps.newHashMapWithExpectedSize(16);
            for (DimPage dimPage : dimPages) {
                scopeMap.put(dimPage.getDimNumber(), new HashSet<>(dimPage.getMembers()));
            }
            sciList.add(scopeMap);
        }

        return sciList;
    }

    /**
     * Wraps each chunk in a DimPage tagged with its dimension; the product then takes one DimPage
     * from every dimension per combination, so dimension A in 2 chunks and B in 3 yield 2 × 3 = 6
     * combinations. A dimension with zero chunks, which Lists.partition returns for an empty
     * member list, makes the product empty.
     */
    private static List<List<DimPage>> getDimPage(Map<String, List<List<String>>> dimPageMap) {
        List<List<DimPage>> list = new ArrayList<>(dimPageMap.size());
        for (Map.Entry<String, List<List<String>>> entry : dimPageMap.entrySet()) {
            String dimNumber = entry.getKey();
            List<List<String>> pageList = entry.getValue();
            List<DimPage> dimPageList = new ArrayList<>(pageList.size());
            for (List<String> page : pageList) {
                DimPage dimPage = new DimPage(dimNumber, page);
                dimPageList.add(dimPage);
            }
            list.add(dimPageList);
        }
        // Combinations come in lexicographic order over dimPageMap's iteration order, the last
        // dimension varying fastest.
        return Lists.cartesianProduct(list);
    }

    /**
     * 组织按指定数量组织
     */
    public static Map<String, List<List<String>>> getTotalPageMapExcludeBp(SelectCommandInfo queryInfo,
            int orgPageSize) {
        // Values are chunked in the filter's own order, and the chunks are consecutive sub-lists
        // of that value list; a dimension repeated in the filter keeps only its last item, because
        // put replaces the earlier entry.
        Map<String, List<List<String>>> dimPageMap = new ConcurrentHashMap<>(64);
        for (DimensionFilterItem item : queryInfo.getFilter()) {
            String dimNumber = item.getName();
            List<String> members = item.getValues();
            if (SysDimensionEnum.Entity.getNumber().equals(dimNumber)) {
                // Lists.partition requires orgPageSize above zero.
                List<List<String>> memberPageList = Lists.partition(members, orgPageSize);
                dimPageMap.put(dimNumber, memberPageList);
            } else {
                List<List<String>> memberList = Lists.newArrayListWithExpectedSize(1);
                memberList.add(members);
                dimPageMap.put(dimNumber, memberList);
            }
        }
        return dimPageMap;
    }

    /**
     * 业务点分页
     */
    public static Triple<Map<String, Set<String>>, List<String>, List<String[]>> getOlapRelationPage(
            Map<String, Set<String>> rawRange, RuleDto ruleDto, IModelCacheHelper modelCache, int exePartition,
            Map<String, String> bpMemberYearMap) {

        // Sorted by member count, largest first, so the relation dimensions chosen below enter
        // relDims from widest to narrowest; relDims order is also the column order of every
        // distinct row and of the header row added at the end.
        List<Pair<String, Set<String>>> rangeList = Lists.newArrayListWithExpectedSize(rawRange.size());
        rawRange.forEach((dimNumber, leftRange) -> {
            rangeList.add(Pair.of(dimNumber, leftRange));
        });
        // 按范围降序排序
        rangeList.sort((o1, o2) -> Integer.compare(o2.getValue().size(), o1.getValue().size()));

        Long ruleDataSetId = ruleDto.getDataSetId();
        // The rule's left members must hold a Metric entry with at least one member; only the
        // first member the iterator yields is used, here and as the default metric for right
        // items.
        String ruleMet = ruleDto.getLeftMembers().get(SysDimensionEnum.Metric.getNumber()).iterator().next();
        Member ruleMetMember = modelCache.getMember(SysDimensionEnum.Metric.getNumber(), null, ruleMet);
        // Filled by handleLeftMulDims with left-model dimensions missing from some right item's
        // other dataset; they are kept out of relDims when the xRange and no-enlarge dimensions
        // are appended.
        Set<String> leftMulDims = new HashSet<>(rangeList.size());
        List<String> relDims = Lists.newArrayListWithExpectedSize(5);
        List<RuleRightItemDto> ruleRightItemDto = ruleDto.getRuleRightItemDto();// 规则右式对象
        String bpDimNumber = SysDimensionEnum.BudgetPeriod.getNumber();

        if (CollectionUtils.isEmpty(ruleRightItemDto)) {
            log.warn("无右式，直接跳过成员关系优化");
            // Returns the input untouched, with no relation dimensions and a null row list, so
            // callers must accept null as the third element.
            return Triple.of(rawRange, new ArrayList<>(0), null);
        }

        //左式和右式存在跨套取数公式，收集右式跨套模型中没有的左式维度
        handleLeftMulDims(modelCache, ruleDataSetId, leftMulDims, ruleRightItemDto);

        // Empty unless a single xrange pair survives every check in getXRangeDims.
        List<String> xRangeDims = getXRangeDims(ruleDto);
        Set<String> actNoLargeDims = AlgoCalcUtils.getActNoLargeDims(ruleDto);//获取规则实际不放大维度

        // 维度成员范围由大到小
        dimLoop:
        for (Pair<String, Set<String>> dimRange : rangeList) {
            // The size check drops dimensions with zero or one member, which have no second value
            // to relate.
            String dimNumber = dimRange.getLeft();
            // 预算期间维度不加入
            if (bpDimNumber.equals(dimNumber) || dimRange.getRight().size() < 2) {
                continue;
            }
            // A dimension is accepted only when every right item passes both checks; the first
            // item that fixes it, or whose other dataset lacks it, skips the dimension through
            // continue dimLoop. With items fixing Account and Project, only the remaining
            // dimensions with two or more members can become relation dimensions.
            for (RuleRightItemDto rightItemDto : ruleRightItemDto) {
                Map<String, Set<String>> refMemberMap = rightItemDto.getRefMemberMap();
                // 如果维度已经在公式中的指定，则不加入优化
                if (refMemberMap.containsKey(dimNumber)) {
                    continue dimLoop;
                }
                // 如果维度在跨套中，首先看是否跨套，是否在跨套的取数公式中使用，如果取数公式中使用，则不能加入维度
                // {AMOUNT} = {Amount}->nd(@dim_BudgetItem={Nd008},@period_BudgetPeriod=365d), 跨模型维度判定。
                Optional<FormulaMemberDto> accountOptional = rightItemDto.getFormulaMemberList().stream()
                        .filter(item -> SysDimensionEnum.Account.getNumber().equals(item.getDimNumber()))
                        .findFirst();
                if (accountOptional.isPresent()) {
                    FormulaMemberDto formulaMemberDto = accountOptional.get();
                    // The item's first Account formula member decides its dataset; the cache must
                    // resolve it, since getDatasetId is called on the result directly.
                    Member accountMember = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null,
                            formulaMemberDto.getNumber());
                    Long currentDataSetId = accountMember.getDatasetId();
                    if (!ruleDataSetId.equals(currentDataSetId)) {
                        Map<String, Dimension> dimensionMap = modelCache.getDimensionMap(currentDataSetId);
                        if (!dimensionMap.containsKey(dimNumber)) {
                            continue dimLoop;
                        }
                    }
                }
            }
            relDims.add(dimNumber);
        }

        // xRange dimensions are appended before the no-enlarge dimensions, so both sit after the
        // size-sorted ones; entries already present or listed in leftMulDims are skipped. Both
        // messages are formatted even when the collections are empty.
        addActNoEnlargeDims2RelDims(leftMulDims, xRangeDims, relDims,
                ResManager.loadResFormat("XRange 维度【%1】", "PageUtil_0", "epm-eb-olap", xRangeDims));
        addActNoEnlargeDims2RelDims(leftMulDims, actNoLargeDims, relDims,
                ResManager.loadResFormat("规则实际不放大 维度【%1】", "PageUtil_1", "epm-eb-olap", actNoLargeDims));

        // 至少2个维度才做成员关系，否则维度筛选优化
        if (relDims.size() < 2) {
            log.warn("成员关系维度少于2个，不做成员关系优化");
            // With one relation dimension no rows are built; the left range is narrowed by
            // analyzeRange, with every other rawRange dimension in its third argument, and the
            // right-side narrowing for that one dimension is folded in.
            if (relDims.size() == 1) {
                log.warn("成员关系维度只有1个，单维度优化");
                Set<String> dimSet = new HashSet<>(rawRange.keySet());
                dimSet.remove(relDims.get(0));
                Map<String, Set<String>> optMap = ShrekExecuteServiceHelper.analyzeRange(modelCache.getModelobj(),
                        modelCache.getDataSet(ruleDataSetId), new HashSet<>(dimSet), rawRange);
                // 右边优化范围
                Map<String, Set<String>> rightOptMap = getRightAnalyzeRange(rawRange, relDims, ruleDto, modelCache,
                        bpMemberYearMap);
                // mergeMap folds rightOptMap into optMap, which is returned; the row list is null
                // in this branch too.
                MapUtils.mergeMap(rightOptMap, optMap);
                return Triple.of(optMap, new ArrayList<>(0), null);
            }
            // No relation dimension at all: the raw range goes back as it is.
            return Triple.of(rawRange, new ArrayList<>(0), null);// 不做成员关系优化
        }

        log.info("成员关系维度【" + relDims + "】");
        // 查询左式所有维度
        List<Dimension> leftDimensions = modelCache.getDimensionList(ruleDataSetId);
        Map<String, Set<String>> leftExecuteMap = Maps.newHashMapWithExpectedSize(rawRange.size());

        // Each row is one distinct combination of relDims members from the rule's own cube within
        // rawRange, values in relDims order; rows from right items are appended to this same list.
        List<String[]> leftRelRowList = BgmdShrekDao.getInstance().distinct(modelCache.getModelobj(),
                AlgoCalcUtils.getCubeNumber(ruleDataSetId), relDims, rawRange);

        // If the left cube has no rows, leftExecuteMap stays empty here and is filled only by the
        // right items and the final relMap.
        if (!leftRelRowList.isEmpty()) {
            leftExecuteMap = ShrekExecuteServiceHelper.analyzeRange(modelCache.getModelobj(),
                    modelCache.getDataSet(ruleDataSetId), new HashSet<>(relDims), rawRange);// 左式范围优化
            // relRowToMap turns the rows into per-dimension member sets, which are folded into the
            // analysed left range.
            Map<String, Set<String>> relMap = MapUtils.relRowToMap(leftRelRowList, relDims);
            MapUtils.mergeMap(relMap, leftExecuteMap);
        }

        itemLoop:
        for (RuleRightItemDto rightItemDto : ruleRightItemDto) {
            // The item's dataset defaults to the rule's own; a non-empty Account set in
            // refMemberMap moves it to the dataset of that set's first account.
            Long itemDataSetId = ruleDataSetId;
            Set<String> itemAccSet = rightItemDto.getRefMemberMap().get(SysDimensionEnum.Account.getNumber());// 右式对应其它模型科目
            if (CollectionUtils.isNotEmpty(itemAccSet)) {
                Member accountMember = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null,
                        itemAccSet.iterator().next());
                itemDataSetId = accountMember.getDatasetId();
            }

            String itemMet = ruleMet;
            Set<String> itemMetSet = rightItemDto.getRefMemberMap().get(SysDimensionEnum.Metric.getNumber());// 右式对应指标
            if (CollectionUtils.isNotEmpty(itemMetSet)) {
                // 取公式有指标时，使用指标的多维action
                itemMet = itemMetSet.iterator().next();
            }
            // The item's metric defaults to the rule's metric unless the item names one; its
            // hasAgg flag decides below whether members are expanded to leaves.
            Member itemMetMember = modelCache.getMember(SysDimensionEnum.Metric.getNumber(), null, itemMet);

            List<Dimension> itemDimList = modelCache.getDimensionList(itemDataSetId);
            Map<String, Set<String>> itemDistinctMap = Maps.newHashMapWithExpectedSize(itemDimList.size());

            // Builds the item's scope per dimension of its dataset: the item's own members if it
            // names the dimension, else the rule's left members. Non-leaf members are replaced by
            // their leaves when the item metric aggregates (for left members, only if the rule
            // metric does not); a parent P with leaves L1 and L2 becomes {L1, L2}.
            for (Dimension itemDimension : itemDimList) {
                String dimNumber = itemDimension.getNumber();

                Set<String> leftMemSet = ruleDto.getLeftMembers().get(dimNumber);// 左边成员
                Set<String> itemMemSet = rightItemDto.getRefMemberMap().get(dimNumber);// 右边成员

                // 如果左右两边都未指定此维度则不做维度取明细
                if (CollectionUtils.isEmpty(leftMemSet) && itemMemSet == null) {
                    continue;
                }

                // Dimensions absent from the rule's view map are looked up with view id 0.
                Long viewId = ruleDto.getViewMap().getOrDefault(dimNumber, 0L);

                // 分别处理维度成员取明细
                if (itemMemSet != null) { // 1、右式存在此维度
                    if (itemMemSet.isEmpty()) {// 拖入维度的公式，当前维度范围为空，则该公式无法执行。
                        continue itemLoop;// 跳过当前公式
                    }
                    // Every named member must resolve in the cache through the view id, since
                    // isLeaf is called on the result directly.
                    if (itemMetMember.hasAgg()) { // 右式科目有汇总
                        Set<String> leafMembers = Sets.newHashSetWithExpectedSize(itemMemSet.size());
                        for (String rightRefMember : itemMemSet) {
                            Member member = modelCache.getMember(dimNumber, viewId, rightRefMember);
                            if (member.isLeaf()) {
                                leafMembers.add(member.getNumber());
                            } else {
                                leafMembers.addAll(modelCache.getLeafOfNumbers(member));
                            }
                        }
                        itemDistinctMap.put(dimNumber, leafMembers);
                    } else {
                        itemDistinctMap.put(dimNumber, itemMemSet);
                    }
                } else { // 2、右式不存在此维度
                    // Here itemMemSet is null, so the earlier empty check guarantees leftMemSet
                    // holds at least one member.
                    if (!ruleMetMember.hasAgg() && itemMetMember.hasAgg()) { // 右式科目有汇总跟左式不一致
                        Set<String> leafMembers = Sets.newHashSetWithExpectedSize(leftMemSet.size());
                        for (String leftMember : leftMemSet) {
                            Member member = modelCache.getMember(dimNumber, viewId, leftMember);
                            if (member.isLeaf()) {
                                leafMembers.add(member.getNumber());
                            } else {
                                leafMembers.addAll(modelCache.getLeafOfNumbers(member));
                            }
                        }
                        itemDistinctMap.put(dimNumber, leafMembers);
                    } else {
                        itemDistinctMap.put(dimNumber, leftMemSet);
                    }
                }
            }

            String memberKey = rightItemDto.getMemberKey();
            // Absent keys give offset 0, no year offset and a null defined period; all three feed
            // getNewBpMemSetByOffset below.
            Integer itemOffset = ruleDto.getOffsetMap().getOrDefault(memberKey, 0);
            Boolean isYearOffset = ruleDto.getYearOffsetMap().getOrDefault(memberKey, false);
            String definePeriod = ruleDto.getDefinePeriodMap().get(memberKey);

            boolean itemHasOffSet = itemOffset != null;
            // Copied so that adding BudgetPeriod to the skip set leaves relDims unchanged.
            List<String> itemSkipDims = new ArrayList<>(relDims);

            if (itemHasOffSet) {
                // 如果存在期间偏移，则锁定预算期间
                itemSkipDims.add(bpDimNumber);

                // 期间偏移
                Set<String> leftBps = itemDistinctMap.get(bpDimNumber);
                // Only a non-empty BudgetPeriod scope is shifted; the shifted members replace it,
                // so the distinct query and analyzeRange below read the offset periods, not the
                // left ones.
                if (CollectionUtils.isNotEmpty(leftBps)) {

                    Set<String> newBps = Sets.newHashSet();
                    newBps.addAll(AlgoCalcUtils.getNewBpMemSetByOffset(modelCache, isYearOffset, itemOffset,
                            definePeriod, leftBps, bpMemberYearMap, false, false, Maps.newHashMapWithExpectedSize(0),
                            null));

                    itemDistinctMap.put(bpDimNumber, newBps);
                }
            }

            // Rows use the same relDims column order as the left rows, so both can share one list.
            List<String[]> itemRelRowList = BgmdShrekDao.getInstance().distinct(modelCache.getModelobj(),
                    AlgoCalcUtils.getCubeNumber(itemDataSetId), relDims, itemDistinctMap);

            // 右式无成员关系数据时跳过
            if (itemRelRowList.isEmpty()) {
                // An item whose cube yields no rows adds nothing: no rows and no narrowing of
                // leftExecuteMap.
                continue;
            }

            // xRange 转置处理
            if (!xRangeDims.isEmpty() && relDims.containsAll(xRangeDims)) {
                // xRangeDims always holds exactly two entries when not empty. Both were added to
                // relDims earlier unless they were in leftMulDims, in which case the rows are
                // taken without the swap.
                int index1 = relDims.indexOf(xRangeDims.get(0));// 获取xRangeDims[0]在 relDims 中索引
                int index2 = relDims.indexOf(xRangeDims.get(1));// 获取xRangeDims[1]在 relDims 中索引
                // Swaps the two xRange columns in a copy of each row; with relDims [E, A, B] and
                // xRange [A, B], row {e1, a1, b1} is stored as {e1, b1, a1}. Only the copies join
                // leftRelRowList; itemRelMap below still reads the unswapped rows.
                List<String[]> newRowList = new ArrayList<>(itemRelRowList.size());
                for (String[] row : itemRelRowList) {
                    // 复制数组
                    String[] newRow = row.clone();
                    String temp = newRow[index1];
                    newRow[index1] = newRow[index2];
                    newRow[index2] = temp;
                    newRowList.add(newRow);
                }
                leftRelRowList.addAll(newRowList);
            } else {
                // 成员关系数据
                leftRelRowList.addAll(itemRelRowList);
            }

            // 处理优化的范围
            Map<String, Set<String>> itemMap = ShrekExecuteServiceHelper.analyzeRange(modelCache.getModelobj(),
                    modelCache.getDataSet(itemDataSetId), new HashSet<>(itemSkipDims), itemDistinctMap);
            // itemMap is the analysed item range, with the relation members found in the item's
            // rows folded in.
            Map<String, Set<String>> itemRelMap = MapUtils.relRowToMap(itemRelRowList, relDims);
            MapUtils.mergeMap(itemRelMap, itemMap);

            // Rebuilt per item for each left-model dimension, then folded into leftExecuteMap; a
            // dimension found neither in itemMap nor in rawRange aborts the call with
            // KDBizException naming the rule.
            Map<String, Set<String>> returnBackLeftTrimRange = Maps.newHashMapWithExpectedSize(rawRange.size());
            for (Dimension leftDimension : leftDimensions) {
                String dimNumber = leftDimension.getNumber();
                Set<String> rightRefMembers = itemMap.get(dimNumber);
                //如果右式本次执行存在期间偏移，则优化结果期间成员需要追溯使用优化前的成员，保证偏移结果不受优化影响
                if (itemHasOffSet && bpDimNumber.equals(dimNumber)) {
                    returnBackLeftTrimRange.put(dimNumber, rawRange.get(dimNumber));
                } else if (rightRefMembers != null) {
                    returnBackLeftTrimRange.put(dimNumber, rawRange.get(dimNumber));
                } else {
                    Set<String> value = itemMap.get(dimNumber);
                    if (value == null) {
                        value = rawRange.get(dimNumber);
                    }
                    if (value == null) {
                        throw new KDBizException(
                                "rule(" + ruleDto.getNumber() + ")'s dim(" + dimNumber + "is null ,please reedit this rule.");
                    } else {
                        returnBackLeftTrimRange.put(dimNumber, value);
                    }
                }
            }
            // Every item's trimmed range is folded into the same leftExecuteMap, so with several
            // items the result combines them as mergeMap does.
            MapUtils.mergeMap(returnBackLeftTrimRange, leftExecuteMap);
        }
        // 处理数据冗余
        leftRelRowList = leftRelRowList.stream()
                .collect(Collectors.collectingAndThen(Collectors.toMap(Arrays::toString, array -> array, (array1, array2) -> array1), map -> new ArrayList<>(map.values())));

        // Rows were deduplicated just above by their Arrays.toString text, keeping the first of
        // each duplicate; because Collectors.toMap builds a HashMap, row order after that is not
        // insertion order. relMap then replaces leftExecuteMap's relDims entries with the members
        // found in the surviving rows.
        Map<String, Set<String>> relMap = MapUtils.relRowToMap(leftRelRowList, relDims);
        leftExecuteMap.putAll(relMap);

        // 首行为成员关系维度的短编码
        leftRelRowList.add(0, relDims.stream().map(e -> modelCache.getDimension(e).getShortNumber()).toArray(String[]::new));
        // The size logged includes the header row of dimension short numbers put at index 0, so
        // data rows number one less.
        log.info("成员关系维度【" + relDims + "】，成员关系数量：" + leftRelRowList.size());

        // Result: narrowed range per dimension, relation dimensions in column order, and rows
        // whose first element is the header.
        return Triple.of(leftExecuteMap, relDims, leftRelRowList);
    }

    /**
     * Narrows only the rule's left-model dimensions that are in its actual no-enlarge set: the
     * left range from analyzeRange is widened, for those dimensions, by the union of each right
     * item's analysed range, and other dimensions missing from it are copied from rawRange.
     * rawRange itself is returned when there are no right items or no such dimension.
     */
    public static Map<String, Set<String>> getOlapOptRange(Map<String, Set<String>> rawRange, RuleDto ruleDto,
            IModelCacheHelper modelCache) {
        Long ruleDataSetId = ruleDto.getDataSetId();
        String ruleMet = ruleDto.getLeftMembers().get(SysDimensionEnum.Metric.getNumber()).iterator().next();
        Member ruleMetMember = modelCache.getMember(SysDimensionEnum.Metric.getNumber(), null, ruleMet);
        Set<String> actNoLargeDims = new HashSet<>(16);
        Set<String> leftActNoLargeDims = new HashSet<>(16);
        List<RuleRightItemDto> ruleRightItemDto = ruleDto.getRuleRightItemDto();// 规则右式对象

        if (CollectionUtils.isEmpty(ruleRightItemDto)) {
            log.warn("无右式，直接跳过成员关系优化");
            return rawRange;
        }

        // 非放大维度
        actNoLargeDims = AlgoCalcUtils.getActNoLargeDims(ruleDto);
        Map<String, Dimension> leftDimensionMap = modelCache.getDimensionMap(ruleDataSetId);
        // 左式模型中的放大维度
        Set<String> skipDim = new HashSet<>(16);
        // A copy is needed because actNoLargeDims is reassigned above and a lambda may only
        // capture effectively final locals.
        Set<String> finalActNoLargeDims = actNoLargeDims;
        // Splits the left model's dimensions: no-enlarge ones go to leftActNoLargeDims, all others
        // to skipDim, the third argument of the left analyzeRange call.
        leftDimensionMap.forEach((k,v) -> {
            if (finalActNoLargeDims.contains(k)) {
                leftActNoLargeDims.add(k);
            } else if (leftDimensionMap.containsKey(k)) {
                skipDim.add(k);
            }
        });
        // Without any no-enlarge dimension in the left model nothing is narrowed and the very
        // rawRange instance is returned.
        if (CollectionUtils.isEmpty(leftActNoLargeDims)) {
            log.warn("不做范围优化");
            return rawRange;
        }
        // 左式优化范围
        Map<String, Set<String>> leftOptRange = ShrekExecuteServiceHelper.analyzeRange(modelCache.getModelobj(),
                modelCache.getDataSet(ruleDataSetId), skipDim, rawRange);

        itemLoop:
        for (RuleRightItemDto rightItemDto : ruleRightItemDto) {
            Long itemDataSetId = ruleDataSetId;
            Set<String> itemAccSet = rightItemDto.getRefMemberMap().get(SysDimensionEnum.Account.getNumber());// 右式对应其它模型科目
            if (CollectionUtils.isNotEmpty(itemAccSet)) {
                Member accountMember = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null,
                        itemAccSet.iterator().next());
                itemDataSetId = accountMember.getDatasetId();
            }

            String itemMet = ruleMet;
            Set<String> itemMetSet = rightItemDto.getRefMemberMap().get(SysDimensionEnum.Metric.getNumber());// 右式对应指标
            if (CollectionUtils.isNotEmpty(itemMetSet)) {
                // 取公式有指标时，使用指标的多维action
                itemMet = itemMetSet.iterator().next();
            }
            Member itemMetMember = modelCache.getMember(SysDimensionEnum.Metric.getNumber(), null, itemMet);

            List<Dimension> itemDimList = modelCache.getDimensionList(itemDataSetId);
            Map<String, Dimension> itemDimMap = modelCache.getDimensionMap(itemDataSetId);

            // An item whose dataset shares no dimension with leftActNoLargeDims cannot change the
            // result, so its scope is never built.
            if (Collections.disjoint(itemDimMap.keySet(), leftActNoLargeDims)) {
                // 右式模型中没有非放大维度
                continue;
            }

            Map<String, Set<String>> itemMemberMap = Maps.newHashMapWithExpectedSize(itemDimList.size());

            // Same scope rules as in getOlapRelationPage, with no period offset applied here.
            for (Dimension itemDimension : itemDimList) {
                String dimNumber = itemDimension.getNumber();
                Set<String> leftMemSet = ruleDto.getLeftMembers().get(dimNumber);// 左边成员
                Set<String> itemMemSet = rightItemDto.getRefMemberMap().get(dimNumber);// 右边成员

                // 如果左右两边都未指定此维度则不做维度取明细
                if (CollectionUtils.isEmpty(leftMemSet) && itemMemSet == null) {
                    continue;
                }

                Long viewId = ruleDto.getViewMap().getOrDefault(dimNumber, 0L);

                // 分别处理维度成员取明细
                if (itemMemSet != null) { // 1、右式存在此维度
                    if (itemMemSet.isEmpty()) {// 拖入维度的公式，当前维度范围为空，则该公式无法执行。
                        continue itemLoop;// 跳过当前公式
                    }
                    if (itemMetMember.hasAgg()) { // 右式科目有汇总
                        Set<String> leafMembers = Sets.newHashSetWithExpectedSize(itemMemSet.size());
                        for (String rightRefMember : itemMemSet) {
                            Member member = modelCache.getMember(dimNumber, viewId, rightRefMember);
                            if (member.isLeaf()) {
                                leafMembers.add(member.getNumber());
                            } else {
                                leafMembers.addAll(modelCache.getLeafOfNumbers(member));
                            }
                        }
                        itemMemberMap.put(dimNumber, leafMembers);
                    } else {
                        itemMemberMap.put(dimNumber, itemMemSet);
                    }
                } else { // 2、右式不存在此维度
                    if (!ruleMetMember.hasAgg() && itemMetMember.hasAgg()) { // 右式科目有汇总跟左式不一致
                        Set<String> leafMembers = Sets.newHashSetWithExpectedSize(leftMemSet.size());
                        for (String leftMember : leftMemSet) {
                            Member member = modelCache.getMember(dimNumber, viewId, leftMember);
                            if (member.isLeaf()) {
                                leafMembers.add(member.getNumber());
                            } else {
                                leafMembers.addAll(modelCache.getLeafOfNumbers(member));
                            }
                        }
                        itemMemberMap.put(dimNumber, leafMembers);
                    } else {
                        itemMemberMap.put(dimNumber, leftMemSet);
                    }
                }
            }
            // 右式优化范围
            Map<String, Set<String>> itemOptRange = ShrekExecuteServiceHelper.analyzeRange(modelCache.getModelobj(),
                    modelCache.getDataSet(itemDataSetId), null, itemMemberMap);
            // Unlike the left call, the item range is analysed with a null third argument. Only
            // no-enlarge dimensions are merged, into the set already in leftOptRange or a new one,
            // so their final members are the union of the left result and every item result.
            itemOptRange.forEach((k,v) -> {
                if (leftActNoLargeDims.contains(k)) {
                    leftOptRange.computeIfAbsent(k, key -> Sets.newHashSetWithExpectedSize(v.size())).addAll(v);
                }
            });
        }
        // Fills dimensions the analysis left out from rawRange, but never no-enlarge ones: such a
        // dimension missing from every result stays missing from the returned map.
        rawRange.forEach((k,v) -> {
            if (!leftOptRange.containsKey(k) && !leftActNoLargeDims.contains(k)) {
                leftOptRange.put(k, v);
            }
        });
        return leftOptRange;
    }

    /**
     * 左右式存在跨套取数时，收集右式模型中没有的左式维度
     */
    public static void handleLeftMulDims(IModelCacheHelper modelCache, Long ruleDataSetId, Set<String> leftMulDims,
                                         List<RuleRightItemDto> ruleRightItemDto) {
        // Only items whose first Account formula member belongs to another dataset contribute the
        // left dimensions that dataset lacks; left {Entity, Account, Period, Project} against
        // right {Entity, Account, Period} adds Project. Results accumulate in the caller's set and
        // are never removed.
        Set<String> leftDimNumSet = modelCache.getDimensionList(ruleDataSetId).stream().map(BaseCache::getNumber)
                .collect(Collectors.toSet());
        for (RuleRightItemDto rightItemDto : ruleRightItemDto) {
            Optional<FormulaMemberDto> accountOptional = rightItemDto.getFormulaMemberList().stream()
                    .filter(item -> SysDimensionEnum.Account.getNumber().equals(item.getDimNumber())).findFirst();
            if (accountOptional.isPresent()) {
                FormulaMemberDto formulaMemberDto = accountOptional.get();
                Member accountMember = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null,
                        formulaMemberDto.getNumber());
                Long currentDataSetId = accountMember.getDatasetId();
                if (ruleDataSetId.equals(currentDataSetId)) {
                    continue;
                }

                // Copied per item so the shared left set stays whole for the next item.
                Set<String> _leftDimNumSet = new HashSet<>(leftDimNumSet);
                Set<String> rightDimNumSet = modelCache.getDimensionList(currentDataSetId).stream().map(BaseCache::getNumber)
                        .collect(Collectors.toSet());

                _leftDimNumSet.removeAll(rightDimNumSet);
                if (CollectionUtils.isEmpty(_leftDimNumSet)) {
                    continue;
                }
                leftMulDims.addAll(_leftDimNumSet);
            }
        }
    }

    /**
     * 将规则实际不放大维度添加到成员关系维度，将xrange维度添加到成员关系维度并排在末端
     *
     * @param leftMulDims  规则左右式维度差异维度，该维度计算时不在一个模型的，需要从成员关系维度中排除，等后面取公式执行时进行过滤
     * @param noLargeDims 某个维度集合
     * @param relDims    成员关系维度
     */
    public static void addActNoEnlargeDims2RelDims(Set<String> leftMulDims, Collection<String> noLargeDims,
                                                   List<String> relDims, String logMessage) {
        // A null collection is ignored, though the caller has already formatted the log message.
        if (noLargeDims == null) {
            return;
        }
        if (!noLargeDims.isEmpty()) {
            log.info(logMessage);
            log.info("leftMulDims:" + leftMulDims);
            // Appended in the collection's iteration order, which therefore fixes the column order
            // of these dimensions in relDims.
            noLargeDims.forEach(dimNumber -> {
                if (!relDims.contains(dimNumber)) {
                    if (!leftMulDims.contains(dimNumber)) {
                        relDims.add(dimNumber);
                    }
                }
            });
        }
    }

    private static List<String> getXRangeDims(RuleDto ruleDto) {
        List<String> xRangeDims = Lists.newArrayListWithExpectedSize(2);
        Set<String> fixMemberDims = Sets.newHashSetWithExpectedSize(8);
        List<RuleRightItemDto> ruleRightItemDto = ruleDto.getRuleRightItemDto();
        // Collectors.toMap throws IllegalStateException if two functions share a key.
        Map<String, RuleFunction> funMap = ruleDto.getFunctions().stream()
                .collect(Collectors.toMap(RuleFunction::getFunctionKey, e -> e));
        for (RuleRightItemDto rightItemDto : ruleRightItemDto) {
            List<String> functionRefDimList = rightItemDto.getFunctionRefDimList();
            Map<String, Set<String>> refMemberMap = rightItemDto.getRefMemberMap();
            boolean currMbrCount2 = false;
            if (StringUtils.isNotBlank(rightItemDto.getRefFunctionKey())) {
                RuleFunction ruleFunction =funMap.get(rightItemDto.getRefFunctionKey());
                if (ruleFunction != null) {
                    String functionShowStr = ruleFunction.getFunctionShowStr();
                    // countMatches returns 0 for a null show string, so such a function never
                    // qualifies.
                    currMbrCount2 = StringUtils.countMatches(functionShowStr, "@CurrMBR") == 2;
                }
            }
            // 引用xrange(维度1,维度2)，并且维度不与其它公式取明细维度冲突
            if (StringUtils.containsIgnoreCase(rightItemDto.getRefFunctionKey(), "xrange")
                    && functionRefDimList != null && functionRefDimList.size() == 2 && currMbrCount2) {

                // A later qualifying item naming the same two dimensions, in either order, leaves
                // the pair as it is.
                if (xRangeDims.isEmpty()) {
                    xRangeDims.addAll(functionRefDimList);
                } else if (!functionRefDimList.containsAll(xRangeDims)) {
                    // 已存在其它xrange范围，停止优化
                    xRangeDims.clear();
                    return xRangeDims;
                }

            } else if (refMemberMap != null) {
                fixMemberDims.addAll(refMemberMap.keySet());
            }
            // Checked after every item, so order does not matter: a pair [Entity, Project]
            // followed by an item fixing Project, or that item followed by the pair, both end with
            // an empty list.
            if (!Collections.disjoint(xRangeDims, fixMemberDims)) {
                xRangeDims.clear();
                break;
            }
        }
        return xRangeDims;
    }

    /**
     * 获取右式范围优化
     *
     * @param optDims     准备优化的维度
     */
    public static Map<String, Set<String>> getRightAnalyzeRange(Map<String, Set<String>> rawRange, List<String> optDims,
            RuleDto ruleDto, IModelCacheHelper modelCache, Map<String, String> bpMemberYearMap) {
        // optDims are the dimensions to narrow; every other dimension of an item's dataset goes
        // into analyzeRange's skip set. Item results merge into optMap, and each set is finally
        // cut against rawRange; dimensions no item produced stay absent.
        Map<String, Set<String>> optMap = Maps.newHashMapWithExpectedSize(rawRange.size());
        Long ruleDataSetId = ruleDto.getDataSetId();
        String ruleMet = ruleDto.getLeftMembers().get(SysDimensionEnum.Metric.getNumber()).iterator().next();
        Member ruleMetMember = modelCache.getMember(SysDimensionEnum.Metric.getNumber(), null, ruleMet);
        List<RuleRightItemDto> ruleRightItemDto = ruleDto.getRuleRightItemDto();// 规则右式对象
        String bpDimNumber = SysDimensionEnum.BudgetPeriod.getNumber();
        // 查询左式所有维度
        List<Dimension> leftDimensions = modelCache.getDimensionList(ruleDataSetId);

        itemLoop:
        for (RuleRightItemDto rightItemDto : ruleRightItemDto) {
            Long itemDataSetId = ruleDataSetId;
            Set<String> itemAccSet = rightItemDto.getRefMemberMap().get(SysDimensionEnum.Account.getNumber());// 右式对应其它模型科目
            if (CollectionUtils.isNotEmpty(itemAccSet)) {
                Member accountMember = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null,
                        itemAccSet.iterator().next());
                itemDataSetId = accountMember.getDatasetId();
            }

            String itemMet = ruleMet;
            Set<String> itemMetSet = rightItemDto.getRefMemberMap().get(SysDimensionEnum.Metric.getNumber());// 右式对应指标
            if (CollectionUtils.isNotEmpty(itemMetSet)) {
                // 取公式有指标时，使用指标的多维action
                itemMet = itemMetSet.iterator().next();
            }
            Member itemMetMember = modelCache.getMember(SysDimensionEnum.Metric.getNumber(), null, itemMet);
            List<Dimension> itemDimList = modelCache.getDimensionList(itemDataSetId);
            Set<String> itemDimSet = itemDimList.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
            // Starts from all item dimensions and removes optDims, so only the optimised
            // dimensions can be narrowed.
            Set<String> itemSkipDims = new HashSet<>(itemDimSet);
            optDims.forEach(dim -> itemSkipDims.remove(dim));

            Map<String, Set<String>> itemDistinctMap = Maps.newHashMapWithExpectedSize(itemDimList.size());

            for (Dimension itemDimension : itemDimList) {
                String dimNumber = itemDimension.getNumber();
                Set<String> leftMemSet = ruleDto.getLeftMembers().get(dimNumber);// 左边成员
                Set<String> itemMemSet = rightItemDto.getRefMemberMap().get(dimNumber);// 右边成员

                // 如果左右两边都未指定此维度则不做维度取明细
                if (CollectionUtils.isEmpty(leftMemSet) && itemMemSet == null) {
                    continue;
                }

                Long viewId = ruleDto.getViewMap().getOrDefault(dimNumber, 0L);

                // 分别处理维度成员取明细
                if (itemMemSet != null) { // 1、右式存在此维度
                    if (itemMemSet.isEmpty()) {// 拖入维度的公式，当前维度范围为空，则该公式无法执行。
                        continue itemLoop;// 跳过当前公式
                    }
                    if (itemMetMember.hasAgg()) { // 右式科目有汇总
                        Set<String> leafMembers = Sets.newHashSetWithExpectedSize(itemMemSet.size());
                        for (String rightRefMember : itemMemSet) {
                            Member member = modelCache.getMember(dimNumber, viewId, rightRefMember);
                            if (member.isLeaf()) {
                                leafMembers.add(member.getNumber());
                            } else {
                                leafMembers.addAll(modelCache.getLeafOfNumbers(member));
                            }
                        }
                        itemDistinctMap.put(dimNumber, leafMembers);
                    } else {
                        itemDistinctMap.put(dimNumber, itemMemSet);
                    }
                } else { // 2、右式不存在此维度，需要相交下
                    // Left members are first cut to the current range, so left {A, B, C} with raw
                    // {B, C, D} queries {B, C}; rawRange must therefore hold this dimension.
                    Set<String> leftSet = new HashSet<>(leftMemSet);
                    leftSet.retainAll(rawRange.get(dimNumber));
                    if (!ruleMetMember.hasAgg() && itemMetMember.hasAgg()) { // 右式科目有汇总跟左式不一致
                        Set<String> leafMembers = Sets.newHashSetWithExpectedSize(leftMemSet.size());
                        for (String leftMember : leftSet) {
                            Member member = modelCache.getMember(dimNumber, viewId, leftMember);
                            if (member.isLeaf()) {
                                leafMembers.add(member.getNumber());
                            } else {
                                leafMembers.addAll(modelCache.getLeafOfNumbers(member));
                            }
                        }
                        itemDistinctMap.put(dimNumber, leafMembers);
                    } else {
                        itemDistinctMap.put(dimNumber, leftSet);
                    }
                }
            }

            String memberKey = rightItemDto.getMemberKey();
            Integer itemOffset = ruleDto.getOffsetMap().getOrDefault(memberKey, 0);
            Boolean isYearOffset = ruleDto.getYearOffsetMap().getOrDefault(memberKey, false);
            String definePeriod = ruleDto.getDefinePeriodMap().get(memberKey);

            // Unlike getOlapRelationPage, only a non-zero offset counts here, so a zero or missing
            // offset leaves BudgetPeriod out of the skip set.
            boolean itemHasOffSet = itemOffset != null && itemOffset != 0;
            if (itemHasOffSet) {
                // 如果存在期间偏移，则锁定预算期间
                itemSkipDims.add(bpDimNumber);
                // 期间偏移
                Set<String> leftBps = itemDistinctMap.get(bpDimNumber);
                if (CollectionUtils.isNotEmpty(leftBps)) {

                    Set<String> newBps = Sets.newHashSet();
                    newBps.addAll(AlgoCalcUtils.getNewBpMemSetByOffset(modelCache, isYearOffset, itemOffset,
                            definePeriod, leftBps, bpMemberYearMap, false, false, Maps.newHashMapWithExpectedSize(0),
                            null));

                    itemDistinctMap.put(bpDimNumber, newBps);
                }
            }
            // 处理优化的范围
            Map<String, Set<String>> itemMap = ShrekExecuteServiceHelper.analyzeRange(modelCache.getModelobj(),
                    modelCache.getDataSet(itemDataSetId), new HashSet<>(itemSkipDims), itemDistinctMap);
            // An item whose analysis returns null or an empty map contributes nothing.
            if (org.apache.commons.collections4.MapUtils.isEmpty(itemMap)) {
                continue;
            }
            Map<String, Set<String>> returnBackLeftTrimRange = Maps.newHashMapWithExpectedSize(rawRange.size());
            for (Dimension leftDimension : leftDimensions) {
                String dimNumber = leftDimension.getNumber();
                Set<String> rightRefMembers = itemMap.get(dimNumber);
                //如果右式本次执行存在期间偏移，则优化结果期间成员需要追溯使用优化前的成员，保证偏移结果不受优化影响
                if (itemHasOffSet && bpDimNumber.equals(dimNumber)) {
                    returnBackLeftTrimRange.put(dimNumber, rawRange.get(dimNumber));
                    // 该维度不是优化维度
                } else if (rightRefMembers != null && !optDims.contains(dimNumber)) {
                    returnBackLeftTrimRange.put(dimNumber, rawRange.get(dimNumber));
                } else {
                    //如果该维度是优化维度，则使用优化的结果
                    Set<String> value = itemMap.get(dimNumber);
                    if (value == null) {
                        value = rawRange.get(dimNumber);
                    }
                    if (value == null) {
                        throw new KDBizException(
                                "rule(" + ruleDto.getNumber() + ")'s dim(" + dimNumber + "is null ,please reedit this rule.");
                    } else {
                        // Optimised dimensions keep the analysed members found in rawRange, so raw
                        // Project {P1, P2, P3} and analysed {P2, P4} give {P2}; retainAll changes
                        // the set itemMap returned in place.
                        value.retainAll(rawRange.get(dimNumber));
                        returnBackLeftTrimRange.put(dimNumber, value);
                    }
                }
            }
            MapUtils.mergeMap(returnBackLeftTrimRange, optMap);
        }
        // Intersects each merged set with its rawRange counterpart in place; dimensions without a
        // rawRange entry are left as merged.
        rawRange.forEach((dimNumber, rawValue) -> {
            Set<String> optSet = optMap.get(dimNumber);
            if (optSet != null) {
                optSet.retainAll(rawValue);
            }
        });
        return optMap;
    }

    public static Map<String, List<List<String>>> getPageMap(Map<String, Set<String>> queryInfo, int pageSize,
            List<String> noPageDims, int noPageDataSize) {
        // currDescar tracks the product of member counts one page may hold so far, starting from
        // BudgetPeriod's size; queryInfo must hold BudgetPeriod, or size() is called on null.
        int currDescar = 1;
        Map<String, List<List<String>>> dimPageMap = new ConcurrentHashMap<>(64);
        currDescar *= queryInfo.get(SysDimensionEnum.BudgetPeriod.getNumber()).size();

        // The rows behind the unchunked dimensions count toward the page product only when both a
        // list and a positive size are given.
        if (CollectionUtils.isNotEmpty(noPageDims) && noPageDataSize > 0) {
            currDescar *= noPageDataSize;
        }
        // Dimensions are visited in queryInfo's iteration order, so earlier ones keep whole or
        // larger chunks and, once the product passes pageSize, later ones are cut to single
        // members.
        for (Map.Entry<String, Set<String>> entry : queryInfo.entrySet()) {
            String dimNumber = entry.getKey();
            List<String> members = new ArrayList<>(entry.getValue());
            // 预算期间和不分页维度整体作为一页
            if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)
                    || ((CollectionUtils.isNotEmpty(noPageDims)) && noPageDims.contains(dimNumber))) {
                List<List<String>> memberPageList = new ArrayList<>(1);
                memberPageList.add(members);
                dimPageMap.put(dimNumber, memberPageList);
                // 已超限时，以每页1个成员进行分页
            } else if (currDescar > pageSize) {
                // 以每页1个成员进行分页
                List<List<String>> memberPageList = Lists.partition(members, 1);
                dimPageMap.put(dimNumber, memberPageList);
            } else {
                // tmp is the largest member count that can multiply currDescar without passing
                // Integer.MAX_VALUE.
                int tmp = Integer.MAX_VALUE / currDescar;// 这样子即使成员很多，这里也不会超过integer
                List<List<String>> memberPageList = new ArrayList<>(16);
                if (tmp >= members.size()) {
                    // 笛卡尔积不会溢出
                    currDescar *= members.size();
                    // 如果currDescar没有超出限制，则不对该维度进行分页
                    if (currDescar > pageSize) {
                        // Chunk size is pageSize over the product before this dimension, at least
                        // 1 since that product was at most pageSize. Example: pageSize 1000,
                        // BudgetPeriod 10 and A with 20 members give 200; B with 30 members makes
                        // 6000, so B splits into six chunks of 1000 / 200 = 5, each page holding
                        // 10 × 20 × 5 = 1000. currDescar stays 6000, so later dimensions get one
                        // member per chunk.
                        int partSign = pageSize / (currDescar / members.size());
                        memberPageList = Lists.partition(members, partSign);
                    } else {
                        // 不分页
                        memberPageList.add(members);
                    }
                } else {
                    // Too many members to multiply safely: chunks of pageSize / currDescar, at
                    // least 1, and currDescar is not updated.
                    int partSign = pageSize / currDescar;
                    memberPageList = Lists.partition(members, partSign);
                }
                dimPageMap.put(dimNumber, memberPageList);
            }
        }
        return dimPageMap;
    }

    /**
     * Turns precomputed DimPage combinations into page maps one at a time; each next() builds a
     * new map with fresh HashSet copies, and calling next() past the end throws
     * NoSuchElementException from the list iterator.
     */
    public static class PageIterator<E> implements Iterator<Map<String, Set<String>>> {
        private Iterator<List<DimPage>> dataIterator;

        /**
         * Total page count, fixed at construction and not reduced as pages are consumed.
         */
        private int page;

        public PageIterator(List<List<DimPage>> list) {
            log.info("PageIterator分页数量：" + list.size());
            this.page = list.size();
            this.dataIterator = list.iterator();
        }

        @Override
        public boolean hasNext() {
            return dataIterator.hasNext();
        }

        @Override
        public Map<String, Set<String>> next() {
            List<DimPage> dimPages = dataIterator.next();
            Map<String, Set<String>> pageMap = Maps.newHashMapWithExpectedSize(16);
            for (DimPage dimPage : dimPages) {
                pageMap.put(dimPage.getDimNumber(), new HashSet<>(dimPage.getMembers()));
            }
            return pageMap;
        }

        public int getPage() {
            return page;
        }
    }

}
