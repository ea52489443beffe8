/*
 * Decides whether the current permission holder may access a combination of dimension members,
 * using permission data and dimension trees inherited from DimMemberPermHandler. check, or the
 * public checkPerm, first turns the checked dimension set into a list of candidates (getMatchInfo
 * and loadMatchInfo), each pairing some multi-dimension permission groups with some single
 * dimensions. It then grants as soon as one candidate has every group and every single dimension
 * granted. Group answers come from row records evaluated by checkDimGroupPerm and
 * checkValOnRefRows, and single-dimension answers from checkSingleDimPerm. Both kinds of answer
 * share checkResultMap; candidate lists are cached per checked dimension set in allMatchInfo, or
 * computed once into fixDimMatchInfo after setFixDimGroup(true).
 */
package kd.epm.eb.common.permission.membPerm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.epm.eb.common.applybill.Count;
import kd.epm.eb.common.cache.impl.perm.ContainResult;
import kd.epm.eb.common.cache.impl.perm.PermMemberItem;
import kd.epm.eb.common.cache.impl.perm.PermValObj;
import kd.epm.eb.common.cache.impl.perm.RowRecord;
import kd.epm.eb.common.cache.impl.perm.SinglePermInfo;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.cost.TimeCountBuilder;
import kd.epm.eb.common.model.ConcurrentPair;
import kd.epm.eb.common.model.Pair;
import kd.epm.eb.common.permission.DimMembPermUtil;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.pojo.MemberTree;
import kd.epm.eb.common.permission.pojo.PermDimGroup;
import kd.epm.eb.common.pojo.BasedataPojo;
import kd.epm.eb.common.utils.CollectionUtils;

public class DimMemberPermChecker extends DimMemberPermHandler {

    /**
     * 优化参数：使用固定的维度组合，匹配返回的结果一直是相同的结果
     * 需要每次匹配的维度组合是一样的
     */
    private volatile boolean fixDimGroup = false;

    /**
     * 在fixDimGroup=true的时候使用
     */
    private volatile List<Pair<List<PermDimGroup>, List<String>>> fixDimMatchInfo;

    /**
     * <pre>
     * 缓存匹配结果，按检查的维度组合缓存，减少算法消耗
     * Map<维度组合，List<Pair<维度组合集合, 单维度集合>>
     * </pre>
     */
    private volatile Map<String, List<Pair<List<PermDimGroup>, List<String>>>> allMatchInfo;

    /**
     * Shared cache for single-dimension and group answers: the key is a member-based string, and
     * the value pairs the last-access System.nanoTime() with the computed boolean;
     * getOrLoadPermOnCache evicts by that timestamp.
     */
    private volatile Map<String, ConcurrentPair<Long, Boolean>> checkResultMap;

    /**
     * 权限结果缓存大小
     */
    private static final int MAX_CACHE_COUNT = 20000;
    /**
     * Number of least recently touched entries removed once the cache grows past MAX_CACHE_COUNT;
     * with 20001 entries, 10000 are dropped and 10001 remain.
     */
    private static final int DEl_CACHE_COUNT = 10000;

    /**
     * Returns true only when every listed dimension that has a member in memberGroupItem is fully
     * granted. Dimensions without a member are skipped, so an empty or all-missing list yields
     * true. Each dimension's answer is cached under "dim-memberNumber!1" for a member, or "!0"
     * otherwise.
     */
    protected boolean checkSingleDimPerm(Collection<String> singleDim2Check, Map<String, PermMemberItem> memberGroupItem) {
        for (String dimNum : singleDim2Check) {
            PermMemberItem permMemberItem = memberGroupItem.get(dimNum);
            if (permMemberItem == null) {
                continue;
            }
            String cacheKey = dimNum + "-" + permMemberItem.getNumber() + "!" + (permMemberItem.isMember() ? 1 : 0);
            boolean hasPerm = getOrLoadPermOnCache(cacheKey, () -> {
                Map<Long, List<SinglePermInfo>> singleDimUPermInfos = getSingleDimMemberUPermInfo().get(dimNum);
                if (singleDimUPermInfos != null) {
                    // One PermValObj accumulates over all entries of the dimension, so perm types
                    // granted by different entries add up. The loader returns true as soon as all
                    // required perm types are covered, and false if the entries run out first or
                    // the dimension has no single-dimension data.
                    PermValObj permValObj = new PermValObj(getPermTypes());
                    for (Map.Entry<Long, List<SinglePermInfo>> entry : singleDimUPermInfos.entrySet()) {
                        List<SinglePermInfo> permInfo = entry.getValue();
                        checkSingleDimMemberPerm(permInfo, permMemberItem, permValObj);
                        if (permValObj.hasAllPerm()) {
                            return true;
                        }
                    }
                }
                return false;
            });
            if (!hasPerm) {
                return false;
            }
        }
        return true;
    }

    /**
     * For each required perm type whose SinglePermInfo grants the item, updates permValObj. A
     * member is looked up by its global sequence in the member permission value; any other item is
     * looked up by its id in the permitted property ids. Null inputs and null slots change
     * nothing, and the loop stops at the shorter of the two lists.
     */
    protected void checkSingleDimMemberPerm(List<SinglePermInfo> singlePermInfo, PermMemberItem memberItem, PermValObj permValObj) {
        if (singlePermInfo == null || memberItem == null) {
            return;
        }
        //singlePermInfo与permTyp是一一对应
        for (int i = 0; i < permValObj.getPermTypes().size() && i < singlePermInfo.size(); i++) {
            SinglePermInfo permInfo = singlePermInfo.get(i);
            if (permInfo == null) {
                continue;
            }
            DimMembPermType permType = permValObj.getPermTypes().get(i);
            if (memberItem.isMember()) {
                if (permInfo.getMemberPermVal() != null && permInfo.getMemberPermVal().get(memberItem.getMember().getGlobalSeq())) {
                    permValObj.updateVal(permType);
                }
            } else if (permInfo.getPermPropIds() != null && permInfo.getPermPropIds().contains(memberItem.getId())) {
                permValObj.updateVal(permType);
            }
        }
    }

    /**
     * Returns the candidate list for a checked dimension set. With fixDimGroup on, the first
     * computed list is returned for every later call whatever dimensions are passed, so callers
     * must always check the same combination. Otherwise the key lists the checked dimensions in
     * getDimensionNums() order: with dimensions [A, B, C] and a check of {C, A}, the key is
     * "A,C,". Set iteration order therefore does not matter, and checked dimensions outside
     * getDimensionNums() leave the key unchanged.
     */
    public List<Pair<List<PermDimGroup>, List<String>>> getMatchInfo(Set<String> toCheckDimNums) {
        //维度组合一样
        if (fixDimGroup) {
            if (fixDimMatchInfo == null) {
                fixDimMatchInfo = loadMatchInfo(toCheckDimNums);
            }
            return fixDimMatchInfo;
        }
        //构造key
        StringBuilder dimNumStrBuilder = new StringBuilder();
        for (String dimNum : this.getDimensionNums()) {
            if (toCheckDimNums.contains(dimNum)) {
                dimNumStrBuilder.append(dimNum).append(',');
            }
        }
        String dimNumStr = dimNumStrBuilder.toString();
        Map<String, List<Pair<List<PermDimGroup>, List<String>>>> allMatchInfo = getAllMatchInfo();
        List<Pair<List<PermDimGroup>, List<String>>> result = allMatchInfo.get(dimNumStr);
        if (result == null) {
            result = loadMatchInfo(toCheckDimNums);
            allMatchInfo.put(dimNumStr, result);
        }
        return result;
    }

    /**
     * Builds candidates in a fixed order. First come combinations of groups that lie wholly inside
     * the checked dimensions, then each group that covers all checked dimensions on its own, and
     * last a candidate with no group and only single dimensions. When there is no single-dimension
     * match set, it returns an empty list, which check and checkPerm answer with true.
     */
    private List<Pair<List<PermDimGroup>, List<String>>> loadMatchInfo(Set<String> toCheckDimNums) {
        List<Pair<List<PermDimGroup>, List<String>>> result = new LinkedList<>();
        List<Pair<List<PermDimGroup>, List<String>>> matchMoreResult = new LinkedList<>();
        List<PermDimGroup> matchDimGroup = getMatchDimGroup();
        Set<String> matchSingleDim = getMatchSingleDim();
        if (matchSingleDim == null) {
            return result;
        }
        if (matchDimGroup != null) {
            List<PermDimGroup> matchGroup = new LinkedList<>();
            for (PermDimGroup permDimGroup : matchDimGroup) {
                //1-全包含，2-用户权限组包含检查的

                int checkResult = checkGroupContains(toCheckDimNums, permDimGroup);
                // For a check of {A, B, C}: group {A, B} returns 1 and joins matchGroup; group {A,
                // B, C, D} returns 2 and becomes its own candidate with no single dimensions;
                // group {A, D} returns 0 and is ignored.
                if (checkResult == 2) {
                    List<PermDimGroup> matchGroup1 = new LinkedList<>();
                    matchGroup1.add(permDimGroup);
                    matchMoreResult.add(new Pair<>(matchGroup1, new LinkedList<>()));
                } else if (checkResult == 1) {
                    matchGroup.add(permDimGroup);
                }
            }
            if (matchGroup.size() > 0) {
                //获取组合中的维度信息
                Set<String> allDimNumOnGroup = new HashSet<>(16);
                matchGroup.forEach(group -> allDimNumOnGroup.addAll(group.getDimNums()));
                // The combined candidate's single dimensions are the checked dimensions that carry
                // single-dimension permissions and are covered by no matched group. For example, a
                // check of {A, B, C} with group {A, B} and single dimensions {B, C} gives [C].
                List<String> matchDim = toCheckDimNums.stream().filter(dimNum -> matchSingleDim.contains(dimNum) && (!allDimNumOnGroup.contains(dimNum))).collect(Collectors.toList());
                result.add(new Pair<>(matchGroup, matchDim));
            }
        }

        //维度组合的扩展
        if (result.size() > 0) {
            //不能重复
            Set<String> existStr = new HashSet<>(16);
            // Every non-empty subset of the combined groups becomes an extra candidate. existStr
            // holds the joined short numbers of each group list. Because selectAllGroup keeps
            // source order, the full set already in result produces the same string and is not
            // added twice.
            result.forEach(matchInfo -> existStr.add(buildMatchInfoStr(matchInfo.getKey())));
            List<Pair<List<PermDimGroup>, List<String>>> otherResult = new LinkedList<>();
            //所有需要检查的单维度
            Set<String> allToCheckDimNums = matchSingleDim.stream().filter(toCheckDimNums::contains).collect(Collectors.toSet());
            result.forEach(matchInfo -> {
                if (matchInfo.getKey() != null) {
                    List<List<PermDimGroup>> newGroups = new LinkedList<>();
                    selectAllGroup(matchInfo.getKey(), newGroups);
                    //结果是各个匹配的权限组以及单维度权限的集合
                    newGroups.forEach(newGroupList -> {
                        if (existStr.add(buildMatchInfoStr(newGroupList))) {
                            //重新构造新的需要匹配单维度的信息
                            Set<String> _toCheckDimNums = new HashSet<>(allToCheckDimNums);
                            // Each subset checks the single dimensions it leaves uncovered
                            // instead. With groups [G1 {A, B}, G2 {C}] and single dimensions {B,
                            // C}, subset [G1] becomes ([G1], [C]) and subset [G2] becomes ([G2],
                            // [B]).
                            newGroupList.forEach(group -> group.getDimNums().forEach(_toCheckDimNums::remove));
                            otherResult.add(new Pair<>(newGroupList, new LinkedList<>(_toCheckDimNums)));
                        }
                    });
                }

            });
            result.addAll(otherResult);
        }
        //单维度权限和多维度一样需要执行
        result.addAll(matchMoreResult);
        // matchMoreResult candidates follow the combined ones. The final candidate has null groups
        // and every checked dimension that carries single-dimension permissions, so checkPerm
        // tries it last.
        List<String> singleDimNums = matchSingleDim.stream().filter(toCheckDimNums::contains).collect(Collectors.toList());
        result.add(new Pair<>(null, singleDimNums));
        return result;
    }


    /**
     * Appends every non-empty subset of sourceGroup to resultGroup by doubling: each group is
     * added alone, then appended to copies of all lists that were present before it. For [G1, G2]
     * the result is [G1], [G2], [G1, G2]. n groups give 2^n - 1 lists, each in source order,
     * provided resultGroup starts empty.
     */
    private void selectAllGroup(List<PermDimGroup> sourceGroup, List<List<PermDimGroup>> resultGroup) {
        for (PermDimGroup currentGroup : sourceGroup) {
            int endIndex = resultGroup.size();
            List<PermDimGroup> newGroupList = new LinkedList<>();
            newGroupList.add(currentGroup);
            resultGroup.add(newGroupList);
            for (int j = 0; j < endIndex; j++) {
                newGroupList = new LinkedList<>(resultGroup.get(j));
                newGroupList.add(currentGroup);
                resultGroup.add(newGroupList);
            }
        }
    }

    /**
     * Joins each group's short number string, each followed by '!', so equal group lists in the
     * same order give equal strings; null gives an empty string.
     */
    private String buildMatchInfoStr(List<PermDimGroup> matchGroupInfo) {
        StringBuilder sb = new StringBuilder();
        if (matchGroupInfo != null) {
            matchGroupInfo.forEach(dimGroup -> sb.append(dimGroup.getDimShortNumStr()).append('!'));
        }
        return sb.toString();
    }

    /**
     * The cache key is the group's short number string, then '-', then "number!flag," for each
     * group dimension that has a member, in getDimNums() order; dimensions without a member add
     * nothing. On a miss, checkDimGroupPerm computes the answer.
     */
    private boolean checkGroupPerm(PermDimGroup permDimGroup, Map<String, PermMemberItem> memberGroupItem) {
        //权限组， 先在缓存中查询是否有权限
        StringBuilder memberKeyBuilder = new StringBuilder();
        memberKeyBuilder.append(permDimGroup.getDimShortNumStr()).append('-');
        permDimGroup.getDimNums().forEach(dimNum -> {
            PermMemberItem memberItem = memberGroupItem.get(dimNum);
            if (memberItem != null) {
                memberKeyBuilder.append(memberItem.getNumber()).append('!').append(memberItem.isMember() ? 1 : 0).append(',');
            }
        });
        return getOrLoadPermOnCache(memberKeyBuilder.toString(), () -> checkDimGroupPerm(permDimGroup, memberGroupItem));
    }

    /**
     * A hit refreshes the entry's timestamp and returns its value. A miss locks on the class,
     * checks again and then computes the answer, so loaders of all instances run one at a time.
     * The result is stored even when it is false, so denials are not recomputed.
     */
    private boolean getOrLoadPermOnCache(String cacheKey, Supplier<Boolean> permLoader) {
        Map<String, ConcurrentPair<Long, Boolean>> checkResultMap = getCheckResultMap();
        ConcurrentPair<Long, Boolean> memberPermCache = checkResultMap.get(cacheKey);
        boolean result = false;
        if (memberPermCache == null) {
            synchronized (DimMemberPermChecker.class) {
                memberPermCache = checkResultMap.get(cacheKey);
                if (memberPermCache == null) {
                    //权限计算
                    result = permLoader.get();
                    //put even if value is false
                    checkResultMap.put(cacheKey, new ConcurrentPair<>(System.nanoTime(), result));
                    // Copies (timestamp, key) pairs, sorts them ascending by timestamp and removes
                    // up to DEl_CACHE_COUNT of the oldest. The entry just stored carries the
                    // newest timestamp, so it stays.
                    if (checkResultMap.size() > MAX_CACHE_COUNT) {
                        TimeCountBuilder.getTimeCount().addLog("clearPermCache");
                        List<Pair<Long, String>> sortList = new ArrayList<>(MAX_CACHE_COUNT);
                        for (Map.Entry<String, ConcurrentPair<Long, Boolean>> entry : checkResultMap.entrySet()) {
                            sortList.add(new Pair<>(entry.getValue().getKey(), entry.getKey()));
                        }
                        sortList.sort(Map.Entry.comparingByKey());
                        for (int i = 0; i < sortList.size() && i < DEl_CACHE_COUNT; i++) {
                            checkResultMap.remove(sortList.get(i).getValue());
                        }
                        TimeCountBuilder.getTimeCount().addLog("clearPermCache");
                    }
                } else {
                    //每次获取后,更新时间戳
                    memberPermCache.setKey(System.nanoTime());
                    result = memberPermCache.getValue();
                }
            }
        } else {
            //每次获取后,更新时间戳
            memberPermCache.setKey(System.nanoTime());
            result = memberPermCache.getValue();
        }

        return result;
    }

    /**
     * Counts the group's dimensions found in the checked set. It returns 2 when that count equals
     * the checked set's size and does not exceed getDimGroup().size(). It returns 1 when the count
     * is smaller than the checked set but equals getDimGroup().size(), and 0 otherwise. When a
     * group matches the checked set exactly, the first test wins and 2 is returned.
     */
    private int checkGroupContains(Set<String> toCheckDimNums, PermDimGroup permDimGroup) {
        int matchDimCount = 0;
        for (String dimNum : permDimGroup.getDimNums()) {
            if (toCheckDimNums.contains(dimNum)) {
                matchDimCount++;
            }
        }
        if (matchDimCount == toCheckDimNums.size() && matchDimCount <= permDimGroup.getDimGroup().size()) {
            return 2;
        }
        if (matchDimCount < toCheckDimNums.size() && matchDimCount == permDimGroup.getDimGroup().size()) {
            return 1;
        }
        return 0;
    }

    /**
     * hasAllPerm() is tested first, so it grants even for an empty map. Otherwise an empty map is
     * denied, an empty candidate list is granted, and a failed toMemberItem conversion is denied;
     * if none of these applies, the candidates are evaluated in order.
     */
    public boolean check(Map<String, MemberItem> memberGroup) {
        if (hasAllPerm()) {
            return true;
        }
        if (CollectionUtils.isEmpty(memberGroup)) {
            return false;
        }
        List<Pair<List<PermDimGroup>, List<String>>> matchInfo = getMatchInfo(memberGroup.keySet());
        if (matchInfo == null || matchInfo.isEmpty()) {
            return true;
        }
        Map<String, PermMemberItem> memberGroupItem = toMemberItem(memberGroup);
        if (memberGroupItem == null) {
            return false;
        }
        return checkPerm(matchInfo, memberGroupItem);
    }

    /**
     * A candidate passes when all its groups pass and all its single dimensions pass, and the
     * first passing candidate returns true. A candidate with neither groups nor single dimensions
     * passes immediately. So the trailing group-less candidate grants whenever none of the checked
     * dimensions carries single-dimension permissions.
     */
    private boolean checkPerm(List<Pair<List<PermDimGroup>, List<String>>> matchInfo, Map<String, PermMemberItem> memberGroupItem) {
        for (Pair<List<PermDimGroup>, List<String>> mInfo : matchInfo) {
            List<PermDimGroup> matchGroups = mInfo.getKey();
            List<String> matchDims = mInfo.getValue();
            if (CollectionUtils.isNotEmpty(matchGroups)) {
                boolean matchGroupSuss = true;
                for (PermDimGroup dimGroup : matchGroups) {
                    boolean hasPerm = checkGroupPerm(dimGroup, memberGroupItem);
                    if (!hasPerm) {
                        matchGroupSuss = false;
                        break;
                    }
                }
                if (!matchGroupSuss) {
                    continue;
                }
            }
            if (CollectionUtils.isNotEmpty(matchDims)) {
                if (!checkSingleDimPerm(matchDims, memberGroupItem)) {
                    continue;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Same decision sequence as check, but for items that are already converted, so there is no
     * conversion step.
     */
    public boolean checkPerm(Map<String, PermMemberItem> memberGroupItem) {
        if (hasAllPerm()) {
            return true;
        }
        if (CollectionUtils.isEmpty(memberGroupItem)) {
            return false;
        }
        List<Pair<List<PermDimGroup>, List<String>>> matchInfo = getMatchInfo(memberGroupItem.keySet());
        if (matchInfo == null || matchInfo.isEmpty()) {
            return true;
        }
        return checkPerm(matchInfo, memberGroupItem);
    }

    /**
     * Evaluates one group against the rows recorded under its short number string. Each map
     * entry's rows are judged separately, and any entry that yields a permission grants. When the
     * checked members cover every group dimension, only the first matching row of an entry counts,
     * adjusted by its own related rows. Otherwise the members of each matching row are expanded
     * over the dimension trees, and each resulting combination is re-evaluated against the later
     * matching rows.
     */
    protected boolean checkDimGroupPerm(PermDimGroup permDimGroup, Map<String, PermMemberItem> permMembGroupItem) {

        if (getMultiDimPermRowRecords() == null) {
            return false;
        }
        Map<Long, List<RowRecord>> userPermRecords = getMultiDimPermRowRecords().get(permDimGroup.getDimShortNumStr());
        if (userPermRecords == null || userPermRecords.isEmpty()) {
            return false;
        }
        List<MemberTree> memberTrees = new ArrayList<>(permDimGroup.getDimGroup().size());
        for (BasedataPojo dimObj : permDimGroup.getDimGroup()) {
            memberTrees.add(getAllDimTree().get(dimObj.getNumber()));
        }
        //检查的成员是否包含权限组的所有维度，全包含时可直接按行判断
        boolean matchAllDim = true;
        for (BasedataPojo dimObj : permDimGroup.getDimGroup()) {
            if (!permMembGroupItem.containsKey(dimObj.getNumber())) {
                matchAllDim = false;
                break;
            }
        }

        boolean hasNotDataPermType = isHasNotDataPermType();
        for (Map.Entry<Long, List<RowRecord>> entry : userPermRecords.entrySet()) {
            List<RowRecord> uPermRecords = entry.getValue();
            //取第一个包含的行，再结合其关联行计算权限
            if (matchAllDim) {
                for (RowRecord rowRecord : uPermRecords) {
                    ContainResult containResult = DimMembPermUtil.checkRowAndGroupContains(rowRecord, memberTrees, permMembGroupItem, getMemberPropCache(), hasNotDataPermType);
                    if (containResult.isMatchMembPerm() || containResult.isMatchGivePerm()) {
                        byte permVal = checkValOnRefRows(uPermRecords, memberTrees, getMemberPropCache(), 0, rowRecord.getRefRowsIndex()
                                , permMembGroupItem, rowRecord.getPermVal(), hasNotDataPermType);
                        for (DimMembPermType permType : getPermTypes()) {
                            if (permType.hasPerm(permVal)) {
                                return true;
                            }
                        }
                        // Only the first matching row of this entry is used. If it yields none of
                        // the required perm types, this entry is given up and the next one is
                        // tried.
                        break;
                    }
                }
                continue;
            }
            //需要 笛卡尔 遍历
            //获取涉及到交集的行索引
            List<Integer> allRefRowIndex = new LinkedList<>();
            for (int index = 0; index < uPermRecords.size(); index++) {
                ContainResult containResult = DimMembPermUtil.checkRowAndGroupContains(uPermRecords.get(index), memberTrees, permMembGroupItem, getMemberPropCache(), hasNotDataPermType);
                if (containResult.isMatchMembPerm() || containResult.isMatchGivePerm()) {
                    allRefRowIndex.add(index);
                }
            }
            PermValObj permValObj = new PermValObj(getPermTypes());

            //匹配后的行的成员
            List<List<PermMemberItem>> members = new ArrayList<>(16);
            for (int i = 0; i < allRefRowIndex.size(); i++) {
                // beginIndex is a position in allRefRowIndex, so only matching rows after this one
                // can override what it grants. With matching rows at [2, 5, 7], row 5 can be
                // overridden by 7 but not by 2.
                RowRecord rowRecord = uPermRecords.get(allRefRowIndex.get(i));
                //依次匹配后面的行
                int beginIndex = i + 1;
                boolean containsChild = DimMembPermType.DATAPERMEXTENDS.hasPerm(rowRecord.getPermVal());
                boolean containNotDataPerm = hasNotDataPermType && DimMembPermType.hasNotDataPerm(rowRecord.getPermVal());
                Count descartesCount = new Count(1);
                boolean suss = DimMembPermUtil.selAllDimMember(rowRecord.getMemberRecords(), memberTrees, containsChild, containNotDataPerm,
                        getMemberPropCache(), descartesCount, members, permMembGroupItem, null);
                if (!suss) {
                    continue;
                }
                byte currentPermVal = rowRecord.getPermVal();
                DimMembPermUtil.parseMemberDKRJ(descartesCount.getCount(), memberTrees, members, memberInfo -> {
                    //匹配下一级
                    byte permVal = checkValOnRefRows(uPermRecords, memberTrees, getMemberPropCache(), beginIndex, allRefRowIndex, memberInfo.getGroupMembers()
                            , currentPermVal, hasNotDataPermType);
                    // The values of all combinations are accumulated into permValObj. Returning
                    // false ends the combination walk once every required perm type is covered.
                    permValObj.updateVal(permVal);
                    //未获取全部权限时持续循环
                    return !permValObj.hasAllPerm();
                });
                if (permValObj.hasAllPerm()) {
                    break;
                }
            }

            // Any permission gathered from this entry grants, even if not all required perm types
            // are covered.
            if (permValObj.getPermVal() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Starting from permVal, applies each matching related row from position beginIndex onward in
     * list order, so later rows win. A null index list returns permVal unchanged, and indexes past
     * the end of rowRecords are skipped. A data perm type is set or cleared only by a
     * member-permission match. A non-data perm type can be set by either kind of match and is
     * never cleared.
     */
    private byte checkValOnRefRows(List<RowRecord> rowRecords, List<MemberTree> memberTrees, MemberPropCache memberPropCache,
                                   int beginIndex, List<Integer> refRowIndex,
                                   Map<String, PermMemberItem> memberGroupItem, byte permVal, boolean hasNotDataPermType) {
        //按关联行逐行重新计算权限值，关联行会覆盖当前的权限值
        if (refRowIndex == null) {
            return permVal;
        }
        for (int i = beginIndex; i < refRowIndex.size(); i++) {
            int index = refRowIndex.get(i);
            if (index >= rowRecords.size()) {
                continue;
            }
            RowRecord rowRecord = rowRecords.get(index);
            ContainResult containResult = DimMembPermUtil.checkRowAndGroupContains(rowRecord, memberTrees, memberGroupItem, memberPropCache, hasNotDataPermType);
            if (!containResult.isMatchMembPerm() && !containResult.isMatchGivePerm()) {
                continue;
            }
            for (DimMembPermType permType : getPermTypes()) {
                if (containResult.isMatchMembPerm() || (!permType.isDataPerm())) {
                    if (permType.hasPerm(rowRecord.getPermVal())) {
                        permVal = permType.setPermValue(permVal, true);
                    } else if (permType.isDataPerm()) {
                        permVal = permType.setPermValue(permVal, false);
                    }
                }
            }
        }
        return permVal;
    }


    /**
     * Created on first use. The concurrent map lets cache hits in getOrLoadPermOnCache be read and
     * refreshed without taking the class lock.
     */
    public Map<String, ConcurrentPair<Long, Boolean>> getCheckResultMap() {
        if (this.checkResultMap == null) {
            this.checkResultMap = new ConcurrentHashMap<>(16);
        }
        return this.checkResultMap;
    }

    /**
     * Created on first use; holds candidate lists keyed by the joined dimension string built in
     * getMatchInfo.
     */
    private Map<String, List<Pair<List<PermDimGroup>, List<String>>>> getAllMatchInfo() {
        if (this.allMatchInfo == null) {
            this.allMatchInfo = new ConcurrentHashMap<>(16);
        }
        return this.allMatchInfo;
    }

    /**
     * When on, getMatchInfo computes candidates once and reuses them for any dimension set.
     * fixDimMatchInfo is not reset here, so a list computed earlier is kept if the flag is
     * switched off and on again.
     */
    public void setFixDimGroup(boolean fixDimGroup) {
        this.fixDimGroup = fixDimGroup;
    }

}
