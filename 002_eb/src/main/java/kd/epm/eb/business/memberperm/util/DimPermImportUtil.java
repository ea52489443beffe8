/*
 * Helps import dimension member permissions by indexing an existing permission record in several
 * ways and relating import rows to it. Records are read through getDetails, which sorts each
 * combination's details by member sequence; every index builder pairs detail i with dimensionList
 * index i, so callers must pass dimensions in that same order. Combinations are keyed by
 * getDataKey, grouped by permission flags and by level key. Members resolve through findMember:
 * cached account members first, then the record's view, then the model's views, then the dimension
 * itself. getCurrentRefRowMap and validRepeatPerm then use these indexes to find ancestor or
 * descendant combinations, skipping those at exactly the current levels.
 */
package kd.epm.eb.business.memberperm.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.business.bizrule.UserTypeEnum;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.pojo.DimMembPermDetailRecord;
import kd.epm.eb.common.permission.pojo.DimMembPermRecord;

/**
 * 维度成员权限导入：已有权限数据的索引、成员查找、层级与上下级关系校验。
 * <p>
 * 组合键：每个维度一段“成员或属性ID!类别”（管理权限再加“!视图ID”），按维度组合顺序以“#”连接；
 * 层级键：每个维度一段成员层级（属性为0），以“!”连接；
 * 权限键：读_写_授予_包含下级。
 */
public class DimPermImportUtil {

    /**
     * Separates the per-dimension segments of a combination key; '!' separates the parts inside a
     * segment and the segments of a level key.
     */
    private static final String SPLIT = "#";

    /**
     * Top-level keys of the permission index: MEMBER holds combinations with no property detail,
     * PROP holds those with at least one.
     */
    private static final String MEMBER = "member";

    private static final String PROP = "prop";

    /**
     * Result keys of getCurrentRefRowMap; both sets are always present, even when empty.
     */
    private static final String CHILD = "child";

    private static final String PARENT = "parent";

    private DimPermImportUtil() {
    }

    /**
     * The holder class is initialized on the first getInstance call, so the single instance is
     * created lazily, and class initialization makes this thread-safe.
     */
    private static class InnerClass {
        private static final DimPermImportUtil instance = new DimPermImportUtil();
    }

    public static DimPermImportUtil getInstance() {
        return InnerClass.instance;
    }

    /**
     * 用户类型在导入文件中的显示名：user 用户，userGroup 用户组
     */
    public String getLocalName(String key) {
        if ("user".equals(key)) {
            return UserTypeEnum.USER.getDesc();
        } else if ("userGroup".equals(key)) {
            return UserTypeEnum.USERGROUP.getDesc();
        }
        // Any other key, including null, fails instead of falling back to a default name.
        throw new IllegalArgumentException(key);
    }

    /**
     * 已有权限明细，key 为组合键
     *
     * @param withView 管理权限的键带视图ID
     */
    public Map<String, DimMembPermDetailRecord[]> getRefDetailRecordMap(DimMembPermRecord permRecord, boolean withView) {
        // Combinations with the same key overwrite each other, and the last one iterated wins.
        // With withView false, the same members in different views collapse into one entry.
        Map<String, DimMembPermDetailRecord[]> result = new HashMap<>(16);
        for (DimMembPermDetailRecord[] details : getDetails(permRecord)) {
            result.put(getDataKey(details, withView), details);
        }
        return result;
    }

    /**
     * 已有权限中该组合的某一权限项；没有该组合的权限记录时为 null
     */
    public Boolean getPermFromDatabase(String key, Map<String, DimMembPermDetailRecord[]> refDetailRecordMap, DimMembPermType permType) {
        if (key == null || refDetailRecordMap == null) {
            return null;
        }
        DimMembPermDetailRecord[] details = refDetailRecordMap.get(key);
        // Only the first detail is read, because a combination's permission value is treated as
        // shared by all its details; setDetailRecord keeps this by writing every detail.
        if (details == null || details.length == 0 || details[0] == null) {
            return null;
        }
        return permType.hasPerm(details[0].getPermVal());
    }

    /**
     * 设置（或移除）组合各维度明细的权限项；值为 null 时不变
     */
    public void setDetailRecord(DimMembPermDetailRecord[] details, DimMembPermType permType, Boolean hasPerm) {
        if (details == null || hasPerm == null) {
            return;
        }
        for (DimMembPermDetailRecord detail : details) {
            if (detail != null) {
                // Every non-null detail gets the same update, which keeps the value uniform for
                // getPermFromDatabase's details[0] read.
                detail.setPermVal(permType.setPermValue(detail.getPermVal(), hasPerm));
            }
        }
    }

    /**
     * 把本维度的层级段接到已有的层级键上（append 为 true 接在后面，否则放在前面）；
     * 一个维度有多个层级（成员在多个视图中）时得到多个层级键。
     */
    public void connectLevelStr(Set<StringBuilder> groupLevelSet, Set<StringBuilder> levelSet, boolean append) {
        // An empty level set leaves the existing keys alone; taking a cross product with nothing
        // would otherwise erase them.
        if (levelSet == null || levelSet.isEmpty()) {
            return;
        }
        // For the first dimension, copies are stored so later appends never change the caller's
        // builders.
        if (groupLevelSet.isEmpty()) {
            for (StringBuilder level : levelSet) {
                groupLevelSet.add(new StringBuilder(level));
            }
            return;
        }
        // Cross product: group {"1!"} with levels {"2!","3!"} gives {"1!2!","1!3!"} when
        // appending, and {"2!1!","3!1!"} otherwise.
        List<StringBuilder> result = new ArrayList<>(groupLevelSet.size() * levelSet.size());
        for (StringBuilder group : groupLevelSet) {
            for (StringBuilder level : levelSet) {
                if (append) {
                    result.add(new StringBuilder(group).append(level));
                } else {
                    result.add(new StringBuilder(level).append(group));
                }
            }
        }
        // Replaced in place because the caller owns the set. StringBuilder uses identity equality,
        // so equal texts are not merged here; toStrings merges them later.
        groupLevelSet.clear();
        groupLevelSet.addAll(result);
    }

    /**
     * 按编码取成员：业务模型有该维度的视图时取各视图中的成员，否则取维度成员；科目取已缓存的科目成员。
     *
     * @param distinct 同一长编码（同一位置）的成员只取一次
     */
    public List<Member> getMember(String dimensionNumber, String number, boolean distinct, Map<String, List<Long>> viewMap,
                                  IModelCacheHelper modelCacheHelper, Map<String, Member> accountMemberMap) {
        List<Member> members = new ArrayList<>(2);
        if (number == null) {
            return members;
        }
        // The prefetched account map is used only when it is non-empty. A miss there returns an
        // empty list without trying the dimension.
        if (SysDimensionEnum.Account.getNumber().equals(dimensionNumber) && accountMemberMap != null && !accountMemberMap.isEmpty()) {
            Member member = accountMemberMap.get(number);
            if (member != null) {
                members.add(member);
            }
            return members;
        }
        Dimension dimension = modelCacheHelper.getDimension(dimensionNumber);
        if (dimension == null) {
            return members;
        }
        List<Long> viewIds = viewMap == null ? null : viewMap.get(dimensionNumber);
        // With views, at most one member is taken per view. Example: views 10 and 11 both holding
        // the member at long number A!B give one entry when distinct is true and two otherwise.
        if (viewIds != null && !viewIds.isEmpty()) {
            Set<String> longNumbers = new HashSet<>(viewIds.size());
            for (Long viewId : viewIds) {
                Member member = dimension.getMember(viewId, number);
                if (member != null && (!distinct || longNumbers.add(member.getLongNumber()))) {
                    members.add(member);
                }
            }
        } else {
            Member member = dimension.getMember(number);
            if (member != null) {
                members.add(member);
            }
        }
        return members;
    }

    /**
     * 按ID取成员：业务模型的视图中有则取视图成员，否则取维度成员；科目取已缓存的科目成员。
     */
    public Member getSourceMemberById(String dimensionNumber, Long memberId, IModelCacheHelper modelCacheHelper, Long bizModelId,
                                      Map<Long, Member> accountIdMemberMap) {
        if (memberId == null) {
            return null;
        }
        // Unlike getMember, an account id missing from the map falls through to the dimension
        // lookup.
        if (SysDimensionEnum.Account.getNumber().equals(dimensionNumber) && accountIdMemberMap != null && accountIdMemberMap.containsKey(memberId)) {
            return accountIdMemberMap.get(memberId);
        }
        Dimension dimension = modelCacheHelper.getDimension(dimensionNumber);
        if (dimension == null) {
            return null;
        }
        // The views come from the model cache for the business model. Record view 0 tells
        // findMember there is no record view, so only these views and then the dimension are
        // tried.
        List<Long> viewIds = bizModelId == null ? null : modelCacheHelper.getViewGroupViewsByBusModel(bizModelId).get(dimensionNumber);
        return findMember(dimension, memberId, 0L, viewIds, accountIdMemberMap);
    }

    /**
     * 已有权限按 member/prop、权限键、层级键索引的组合键
     */
    public Map<String, Map<String, Map<String, Set<String>>>> getRefPermMap(DimMembPermRecord permRecord, List<Dimension> dimensionList,
                                                                         MemberPropCache memberPropCache, Map<String, List<Long>> viewMap,
                                                                         Map<Long, Member> accountIdMemberMap) {
        Map<String, Map<String, Map<String, Set<String>>>> result = new HashMap<>(2);
        for (DimMembPermDetailRecord[] details : getDetails(permRecord)) {
            // Records whose detail count differs from the dimension count are skipped, since
            // detail i is matched to dimension i.
            if (details.length != dimensionList.size()) {
                continue;
            }
            boolean containProp = false;
            StringBuilder level = new StringBuilder();
            boolean found = true;
            for (int i = 0; i < details.length; i++) {
                DimMembPermDetailRecord detail = details[i];
                // The level key has one segment per dimension, joined by '!'. Example: member
                // levels 2 and 3 around a property give "2!0!3".
                if (level.length() > 0) {
                    level.append("!");
                }
                if (detail.isMember()) {
                    Member member = findMember(dimensionList.get(i), detail.getMemberId(), detail.getViewId(),
                            viewMap == null ? null : viewMap.get(dimensionList.get(i).getNumber()), accountIdMemberMap);
                    // A member that no longer resolves drops the whole combination from the index.
                    if (member == null) {
                        found = false;
                        break;
                    }
                    level.append(member.getLevel());
                } else {
                    containProp = true;
                    level.append("0");
                }
            }
            if (!found) {
                continue;
            }
            // Result shape: member/prop, then a permission key such as "true_false_false_true",
            // then the level key, then combination keys built without view.
            Map<String, Set<String>> levelKeyMap = result.computeIfAbsent(containProp ? PROP : MEMBER, v -> new HashMap<>(16))
                    .computeIfAbsent(getPermKey(details[0].getPermVal()), v -> new HashMap<>(16));
            levelKeyMap.computeIfAbsent(level.toString(), v -> new HashSet<>(16)).add(getDataKey(details, false));
        }
        return result;
    }

    /**
     * 已有权限的组合键 -> 维度 -> 成员长编码（属性为属性值长编码加“!”）
     */
    public Map<String, Map<String, Set<String>>> getDataMemberOrProp(DimMembPermRecord permRecord, List<Dimension> dimensionList,
                                                                    MemberPropCache memberPropCache, Map<String, List<Long>> viewMap,
                                                                    Map<Long, Member> accountIdMemberMap) {
        Map<String, Map<String, Set<String>>> result = new HashMap<>(16);
        for (DimMembPermDetailRecord[] details : getDetails(permRecord)) {
            if (details.length != dimensionList.size()) {
                continue;
            }
            Map<String, Set<String>> dimData = new HashMap<>(details.length);
            for (int i = 0; i < details.length; i++) {
                DimMembPermDetailRecord detail = details[i];
                Dimension dimension = dimensionList.get(i);
                String longNumber = null;
                if (detail.isMember()) {
                    Member member = findMember(dimension, detail.getMemberId(), detail.getViewId(),
                            viewMap == null ? null : viewMap.get(dimension.getNumber()), accountIdMemberMap);
                    if (member != null) {
                        longNumber = member.getLongNumber();
                    }
                } else if (memberPropCache != null) {
                    CustomPropertyValue propertyValue = memberPropCache.getPropertyValue(dimension.getNumber(), detail.getMemberId());
                    if (propertyValue != null) {
                        // The trailing '!' keeps a property value's long number from equalling a
                        // member long number with the same text.
                        longNumber = propertyValue.getLongNumber() + "!";
                    }
                }
                // Any unresolved detail discards the combination instead of indexing it partially.
                if (longNumber == null) {
                    dimData = null;
                    break;
                }
                dimData.computeIfAbsent(dimension.getNumber(), v -> new HashSet<>(1)).add(longNumber);
            }
            if (dimData != null) {
                result.put(getDataKey(details, false), dimData);
            }
        }
        return result;
    }

    /**
     * 已有成员组合权限：层级键 -> 组合键 -> 维度 -> 成员
     */
    public Map<String, Map<String, Map<String, List<Member>>>> getDataLevelKeyMap(DimMembPermRecord permRecord, List<Dimension> dimensionList,
                                                                                  Map<String, List<Long>> viewMap,
                                                                                  Map<Long, Member> accountIdMemberMap) {
        Map<String, Map<String, Map<String, List<Member>>>> result = new HashMap<>(16);
        for (DimMembPermDetailRecord[] details : getDetails(permRecord)) {
            if (details.length != dimensionList.size()) {
                continue;
            }
            // LinkedHashMap keeps dimensions in combination order.
            Map<String, List<Member>> dimMembers = new LinkedHashMap<>(details.length);
            StringBuilder level = new StringBuilder();
            // The loop stops once dimMembers is null. Property details also null it, so only
            // all-member combinations are indexed.
            for (int i = 0; i < details.length && dimMembers != null; i++) {
                DimMembPermDetailRecord detail = details[i];
                Dimension dimension = dimensionList.get(i);
                Member member = detail.isMember() ? findMember(dimension, detail.getMemberId(), detail.getViewId(),
                        viewMap == null ? null : viewMap.get(dimension.getNumber()), accountIdMemberMap) : null;
                if (member == null) {
                    dimMembers = null;
                } else {
                    if (level.length() > 0) {
                        level.append("!");
                    }
                    level.append(member.getLevel());
                    // A mutable one-member list, giving the same shape as the file-row map passed
                    // to getCurrentRefRowMap.
                    dimMembers.put(dimension.getNumber(), new ArrayList<>(Arrays.asList(member)));
                }
            }
            if (dimMembers != null) {
                result.computeIfAbsent(level.toString(), v -> new HashMap<>(16)).put(getDataKey(details, false), dimMembers);
            }
        }
        return result;
    }

    /**
     * 当前成员组合的下级组合（child：每个维度都是当前成员或其下级）与上级组合（parent：每个维度都是当前成员或其上级），
     * 取自导入文件的行（行键）和已有权限（组合键）；与当前组合相同的不算。
     */
    public Map<String, Set<String>> getCurrentRefRowMap(Map<String, Map<String, List<Member>>> allFileDataMemberMap,
                                                         Map<String, Set<String>> fileLevelKeyMap,
                                                         Map<String, List<Member>> currentMemberMap,
                                                         Map<String, Map<String, Map<String, List<Member>>>> dataLevelKeyMap,
                                                         String currentKey, Set<StringBuilder> groupLevelSet, String[] dimensionSplit) {
        Map<String, Set<String>> result = new HashMap<>(2);
        Set<String> child = new HashSet<>(16);
        Set<String> parent = new HashSet<>(16);
        result.put(CHILD, child);
        result.put(PARENT, parent);
        // Level keys equal to a current one are skipped: the same level in every dimension means
        // each member is either identical or unrelated, so no ancestor relation is possible. This
        // check also skips the current file row itself.
        Set<String> currentLevels = toStrings(groupLevelSet);
        if (fileLevelKeyMap != null && allFileDataMemberMap != null) {
            for (Map.Entry<String, Set<String>> levelEntry : fileLevelKeyMap.entrySet()) {
                if (currentLevels.contains(levelEntry.getKey())) {
                    continue;
                }
                for (String rowKey : levelEntry.getValue()) {
                    addRelation(rowKey, allFileDataMemberMap.get(rowKey), currentMemberMap, dimensionSplit, child, parent);
                }
            }
        }
        if (dataLevelKeyMap != null) {
            for (Map.Entry<String, Map<String, Map<String, List<Member>>>> levelEntry : dataLevelKeyMap.entrySet()) {
                if (currentLevels.contains(levelEntry.getKey())) {
                    continue;
                }
                for (Map.Entry<String, Map<String, List<Member>>> entry : levelEntry.getValue().entrySet()) {
                    // Existing combinations are also excluded by key, in case the current
                    // combination is already stored.
                    if (!entry.getKey().equals(currentKey)) {
                        addRelation(entry.getKey(), entry.getValue(), currentMemberMap, dimensionSplit, child, parent);
                    }
                }
            }
        }
        return result;
    }

    /**
     * 与当前组合权限设置相同、且成员间存在上下级关系的其他组合（导入文件的行键或已有权限的组合键）
     */
    public Set<String> validRepeatPerm(String rowKey, Map<String, Boolean> permMap, Map<String, List<Member>> currentMemberMap,
                                       Map<String, Map<String, Set<String>>> allFileRowDataMap,
                                       Map<String, Map<String, Map<String, Set<String>>>> dataPermMap,
                                       Map<String, Map<String, Set<String>>> dataMemberOrPropMap,
                                       Map<String, Map<String, Map<String, Set<String>>>> allFilePermLevelMap,
                                       Set<StringBuilder> groupLevelSet, boolean containProp) {
        Set<String> repeatKeys = new HashSet<>(16);
        Map<String, Set<String>> currentData = allFileRowDataMap.get(rowKey);
        if (currentData == null || currentData.isEmpty()) {
            return repeatKeys;
        }
        // Built in the same read_write_give_include order as getPermKey; for example, read plus
        // include gives "true_false_false_true". A missing flag renders as "null" and matches no
        // stored key.
        String permKey = permMap.get("read") + "_" + permMap.get("write") + "_" + permMap.get("give") + "_" + permMap.get("include");
        String type = containProp ? PROP : MEMBER;
        Set<String> currentLevels = toStrings(groupLevelSet);
        for (String key : getSamePermKeys(allFilePermLevelMap, type, permKey, currentLevels)) {
            // File rows exclude the current row by key. Existing combinations need no such check,
            // because isHierarchy rejects an identical combination.
            if (!key.equals(rowKey) && isHierarchy(currentData, allFileRowDataMap.get(key))) {
                repeatKeys.add(key);
            }
        }
        for (String key : getSamePermKeys(dataPermMap, type, permKey, currentLevels)) {
            if (isHierarchy(currentData, dataMemberOrPropMap.get(key))) {
                repeatKeys.add(key);
            }
        }
        return repeatKeys;
    }

    /**
     * Collects the combination keys stored under the type and permission key whose level key is
     * not a current one. The set is empty when either map level is absent.
     */
    private Set<String> getSamePermKeys(Map<String, Map<String, Map<String, Set<String>>>> permLevelMap, String type, String permKey,
                                        Set<String> currentLevels) {
        Set<String> keys = new HashSet<>(16);
        if (permLevelMap == null || permLevelMap.get(type) == null) {
            return keys;
        }
        Map<String, Set<String>> levelKeyMap = permLevelMap.get(type).get(permKey);
        if (levelKeyMap != null) {
            for (Map.Entry<String, Set<String>> entry : levelKeyMap.entrySet()) {
                // 各维度层级都相同的组合之间不会有上下级关系
                if (!currentLevels.contains(entry.getKey())) {
                    keys.addAll(entry.getValue());
                }
            }
        }
        return keys;
    }

    /**
     * 每个维度都是同一成员或有上下级关系，且不是完全相同的组合
     */
    private boolean isHierarchy(Map<String, Set<String>> current, Map<String, Set<String>> other) {
        // Both sides must cover exactly the same dimensions.
        if (other == null || !other.keySet().equals(current.keySet())) {
            return false;
        }
        boolean allSame = true;
        // Example: current {Entity:[A!B], Account:[X]} and other {Entity:[A], Account:[X]} are
        // related in every dimension and not all the same, so the result is true; other Account
        // [Y] would give false.
        for (Map.Entry<String, Set<String>> entry : current.entrySet()) {
            Set<String> otherNumbers = other.get(entry.getKey());
            boolean related = false;
            boolean same = false;
            for (String longNumber : entry.getValue()) {
                for (String otherNumber : otherNumbers) {
                    if (longNumber.equals(otherNumber)) {
                        related = true;
                        same = true;
                    } else if (isAncestor(longNumber, otherNumber) || isAncestor(otherNumber, longNumber)) {
                        related = true;
                    }
                }
            }
            if (!related) {
                return false;
            }
            allSame = allSame && same;
        }
        return !allSame;
    }

    private void addRelation(String key, Map<String, List<Member>> members, Map<String, List<Member>> currentMemberMap,
                             String[] dimensionSplit, Set<String> child, Set<String> parent) {
        if (members == null) {
            return;
        }
        boolean isChild = true;
        boolean isParent = true;
        boolean allSame = true;
        // Only the dimensions in dimensionSplit are compared; a missing member list on either side
        // drops the candidate.
        for (String dimension : dimensionSplit) {
            List<Member> current = currentMemberMap.get(dimension);
            List<Member> other = members.get(dimension);
            if (current == null || other == null) {
                return;
            }
            boolean dimChild = false;
            boolean dimParent = false;
            boolean dimSame = false;
            for (Member cur : current) {
                for (Member oth : other) {
                    // Each pair is equal, has current as ancestor (other lies below), or has other
                    // as ancestor (other lies above).
                    if (cur.getLongNumber().equals(oth.getLongNumber())) {
                        dimSame = true;
                    } else if (isAncestor(cur.getLongNumber(), oth.getLongNumber())) {
                        dimChild = true;
                    } else if (isAncestor(oth.getLongNumber(), cur.getLongNumber())) {
                        dimParent = true;
                    }
                }
            }
            // A candidate is a child only if every dimension is same-or-below. Example: current
            // Entity A and Account X against other A!B and X gives child; parent works the same
            // way upward.
            isChild = isChild && (dimSame || dimChild);
            isParent = isParent && (dimSame || dimParent);
            allSame = allSame && dimSame;
        }
        // Combinations equal in every dimension are neither child nor parent.
        if (allSame) {
            return;
        }
        if (isChild) {
            child.add(key);
        }
        if (isParent) {
            parent.add(key);
        }
    }

    private boolean isAncestor(String ancestorLongNumber, String longNumber) {
        // Descendant test by long-number prefix plus '!': "A!B" lies under "A" but "AB" does not.
        // A null argument gives false.
        return ancestorLongNumber != null && longNumber != null && longNumber.startsWith(ancestorLongNumber + "!");
    }

    /**
     * Lookup order: cached account member, then the record's own view (null or 0 means none), then
     * the given views in list order, then the dimension without a view. Returns null when all of
     * them miss.
     */
    private Member findMember(Dimension dimension, Long memberId, Long viewId, List<Long> viewIds, Map<Long, Member> accountIdMemberMap) {
        if (dimension == null || memberId == null) {
            return null;
        }
        if (SysDimensionEnum.Account.getNumber().equals(dimension.getNumber()) && accountIdMemberMap != null
                && accountIdMemberMap.containsKey(memberId)) {
            return accountIdMemberMap.get(memberId);
        }
        if (viewId != null && viewId != 0L) {
            Member member = dimension.getMember(viewId, memberId);
            if (member != null) {
                return member;
            }
        }
        if (viewIds != null) {
            for (Long id : viewIds) {
                Member member = dimension.getMember(id, memberId);
                if (member != null) {
                    return member;
                }
            }
        }
        return dimension.getMember(memberId);
    }

    private List<DimMembPermDetailRecord[]> getDetails(DimMembPermRecord permRecord) {
        List<DimMembPermDetailRecord[]> result = new ArrayList<>(16);
        if (permRecord == null || permRecord.getAllDetailRecords() == null) {
            return result;
        }
        for (DimMembPermDetailRecord[] details : permRecord.getAllDetailRecords().values()) {
            if (details == null || details.length == 0) {
                continue;
            }
            // Sorting a clone leaves the record's arrays in their order. The clone is shallow,
            // though, so the detail objects are shared: setDetailRecord on values from
            // getRefDetailRecordMap changes the record's own details.
            DimMembPermDetailRecord[] sorted = details.clone();
            Arrays.sort(sorted, Comparator.comparingInt(DimMembPermDetailRecord::getMemberSeq));
            result.add(sorted);
        }
        return result;
    }

    private String getDataKey(DimMembPermDetailRecord[] details, boolean withView) {
        StringBuilder key = new StringBuilder();
        for (DimMembPermDetailRecord detail : details) {
            if (key.length() > 0) {
                key.append(SPLIT);
            }
            // Each segment is memberId!categoryIndex, plus !viewId when withView is set, with a
            // null view written as 0. Example: ids 101 and 205 in views 7 and null give
            // "101!m!7#205!p!0", where m and p are the category indexes.
            key.append(detail.getMemberId()).append("!").append(getCataIndex(detail));
            if (withView) {
                key.append("!").append(detail.getViewId() == null ? 0L : detail.getViewId());
            }
        }
        return key.toString();
    }

    private String getCataIndex(DimMembPermDetailRecord detail) {
        return detail.isMember() ? RangeF7PropertyCataEnum.Member.getIndex() : RangeF7PropertyCataEnum.Property.getIndex();
    }

    private String getPermKey(byte permVal) {
        // Same layout as the key assembled in validRepeatPerm; the include position holds
        // DATAPERMEXTENDS.
        return DimMembPermType.READ.hasPerm(permVal) + "_" + DimMembPermType.WRITE.hasPerm(permVal) + "_"
                + DimMembPermType.GIVE.hasPerm(permVal) + "_" + DimMembPermType.DATAPERMEXTENDS.hasPerm(permVal);
    }

    private Set<String> toStrings(Set<StringBuilder> levels) {
        Set<String> result = new HashSet<>(levels == null ? 1 : levels.size());
        if (levels != null) {
            for (StringBuilder level : levels) {
                String str = level.toString();
                // One trailing '!' is dropped so that builder texts compare with level keys from
                // getRefPermMap and getDataLevelKeyMap, which have none. Duplicate texts collapse
                // in the String set.
                result.add(str.endsWith("!") ? str.substring(0, str.length() - 1) : str);
            }
        }
        return result;
    }
}
