package kd.epm.eb.common.permission;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.applybill.Count;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.cache.impl.perm.ContainResult;
import kd.epm.eb.common.cache.impl.perm.MemberRecord;
import kd.epm.eb.common.cache.impl.perm.PermCheckResult;
import kd.epm.eb.common.cache.impl.perm.PermMemberItem;
import kd.epm.eb.common.cache.impl.perm.RowRecord;
import kd.epm.eb.common.cache.impl.perm.SinglePermInfo;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.membPerm.MemberItem;
import kd.epm.eb.common.permission.pojo.MemberTree;
import kd.epm.eb.common.permission.pojo.PermDimGroup;
import kd.epm.eb.common.permission.policyUtils.IPermRecordHandler;
import kd.epm.eb.common.permission.policyUtils.MainRecord4DimStrHandler;
import kd.epm.eb.common.pojo.BasedataPojo;
import kd.epm.eb.common.utils.IDUtils;

/**
 * Helpers of the member permission records: dimension strings ("!A!B!" of short numbers),
 * controlled dimensions and dimension groups, views and permission bits.
 */
public class DimMembPermUtil {

    /** Permission control settings of a model: the controlled dimensions and dimension groups. */
    public static final String PERM_CONTROL_DIM = "eb_permcontroldim";

    private static final String SPLIT = "!";

    public static List<String> toShortNums(IModelCacheHelper modelCacheHelper, List<String> dimNums) {
        List<String> shortNums = new ArrayList<>(dimNums.size());
        for (String dimNum : dimNums) {
            Dimension dimension = modelCacheHelper.getDimension(dimNum);
            // An unknown dimension keeps its number in its place, so positions still line up with
            // dimNums.
            shortNums.add(dimension == null ? dimNum : dimension.getShortNumber());
        }
        return shortNums;
    }

    /**
     * "!A!B!" of the given short numbers, in their order. The fuzzy form is the same string; it is
     * matched with like.
     */
    public static String getDimShortNumsStr(List<String> dimShortNums, boolean fuzzy) {
        StringBuilder sb = new StringBuilder(SPLIT);
        for (String shortNum : dimShortNums) {
            sb.append(shortNum).append(SPLIT);
        }
        return sb.toString();
    }

    public static String getDimShortNumsStr(IModelCacheHelper modelCacheHelper, List<String> dimNums, boolean fuzzy) {
        return getDimShortNumsStr(toShortNums(modelCacheHelper, dimNums), fuzzy);
    }

    public static String getDimShortNumsStr(String dimShortNum) {
        return SPLIT + dimShortNum + SPLIT;
    }

    /**
     * The short numbers of a dimension string, in order; with skipEmpty false, empty parts between
     * two separators are kept.
     */
    public static List<String> getDimShortNumsByStr(String dimShortNumsStr, boolean skipEmpty) {
        List<String> shortNums = new ArrayList<>(4);
        if (dimShortNumsStr == null) {
            return shortNums;
        }
        String[] parts = dimShortNumsStr.split(SPLIT);
        for (int i = 0; i < parts.length; i++) {
            // Java's split drops trailing empty strings, and the leading separator leaves an empty
            // first part. "!A!B!" splits into "", "A", "B" and gives [A, B]. "!A!!B!" with
            // skipEmpty false gives [A, "", B].
            if (parts[i].isEmpty() && (skipEmpty || i == 0)) {
                continue;
            }
            shortNums.add(parts[i]);
        }
        return shortNums;
    }

    /**
     * Dimension numbers of a dimension string; empty when any of its short numbers no longer
     * names a dimension of the model.
     */
    public static List<String> getDimNumsByShortStr(String dimShortNumsStr, IModelCacheHelper modelCacheHelper) {
        List<String> shortNums = getDimShortNumsByStr(dimShortNumsStr, true);
        Map<String, String> shortToNum = new HashMap<>(16);
        for (Dimension dimension : modelCacheHelper.getDimensionList()) {
            shortToNum.put(dimension.getShortNumber(), dimension.getNumber());
        }
        List<String> dimNums = new ArrayList<>(shortNums.size());
        for (String shortNum : shortNums) {
            String dimNum = shortToNum.get(shortNum);
            // One unknown short number empties the whole result, so no shorter list pairs numbers
            // with the wrong positions.
            if (dimNum == null) {
                return new ArrayList<>(0);
            }
            dimNums.add(dimNum);
        }
        return dimNums;
    }

    /**
     * Dimension strings of the model's permission records that hold any of the given dimensions;
     * with includeSingle false, only those of more than one dimension.
     */
    public static Set<String> getRefDimShortNums(Collection<Long> dimensionIds, Long modelId, boolean includeSingle) {
        Set<String> result = new HashSet<>(16);
        if (dimensionIds == null || dimensionIds.isEmpty()) {
            return result;
        }
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        Set<String> shortNums = new HashSet<>(dimensionIds.size());
        for (Long dimensionId : dimensionIds) {
            Dimension dimension = modelCacheHelper.getDimension(dimensionId);
            if (dimension != null) {
                shortNums.add(dimension.getShortNumber());
            }
        }
        MainRecordSqlBuilder sqlBuilder = new MainRecordSqlBuilder();
        sqlBuilder.setModelFilter(modelId);
        IPermRecordHandler dimStrHandler = new MainRecord4DimStrHandler(null);
        MembPermRecordUtil.readPermRecord(sqlBuilder, dimStrHandler);
        // Copied because the group strings are added to it. Groups count even before any record
        // holds their string.
        Set<String> allDimStrs = new HashSet<>(dimStrHandler.<Set<String>>getResult());
        for (PermDimGroup group : getPermControlDimGroup(modelId)) {
            allDimStrs.add(group.getDimShortNumStr());
        }
        for (String dimStr : allDimStrs) {
            List<String> dims = getDimShortNumsByStr(dimStr, true);
            // E.g. "!A!" is skipped when includeSingle is false.
            if (!includeSingle && dims.size() < 2) {
                continue;
            }
            for (String dim : dims) {
                if (shortNums.contains(dim)) {
                    result.add(dimStr);
                    // Each string is added once, on its first matching dimension.
                    break;
                }
            }
        }
        return result;
    }

    public static Set<String> getRefDimShortNums(Collection<Long> dimensionIds, Long modelId) {
        return getRefDimShortNums(dimensionIds, modelId, true);
    }

    /**
     * The dimensions whose members are under data permission control in the model.
     */
    public static List<Dimension> getPermControlDim(Long modelId) {
        List<Dimension> dimensions = new ArrayList<>(8);
        DynamicObject setting = loadPermControlSetting(modelId);
        if (setting == null) {
            return dimensions;
        }
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        DynamicObjectCollection dims = setting.getDynamicObjectCollection("permcontroldim");
        if (dims != null) {
            for (DynamicObject dim : dims) {
                DynamicObject dimObj = dim.getDynamicObject("fbasedataid");
                // Dimensions no longer in the model are skipped.
                Dimension dimension = dimObj == null ? null : modelCacheHelper.getDimension(dimObj.getLong("id"));
                if (dimension != null) {
                    dimensions.add(dimension);
                }
            }
        }
        return dimensions;
    }

    /**
     * The dimension groups given permission together in the model (entries of the setting).
     */
    public static List<PermDimGroup> getPermControlDimGroup(Long modelId) {
        List<PermDimGroup> groups = new ArrayList<>(8);
        DynamicObject setting = loadPermControlSetting(modelId);
        if (setting == null) {
            return groups;
        }
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        DynamicObjectCollection entries = setting.getDynamicObjectCollection("entryentity");
        if (entries == null) {
            return groups;
        }
        for (DynamicObject entry : entries) {
            List<BasedataPojo> dims = new ArrayList<>(4);
            List<String> shortNums = new ArrayList<>(4);
            DynamicObjectCollection groupDims = entry.getDynamicObjectCollection("dimgroup");
            if (groupDims != null) {
                for (DynamicObject groupDim : groupDims) {
                    DynamicObject dimObj = groupDim.getDynamicObject("fbasedataid");
                    Dimension dimension = dimObj == null ? null : modelCacheHelper.getDimension(dimObj.getLong("id"));
                    if (dimension != null) {
                        dims.add(new BasedataPojo(dimension.getId(), dimension.getName(), dimension.getNumber()));
                        shortNums.add(dimension.getShortNumber());
                    }
                }
            }
            // Entries with no dimension left in the model are dropped.
            if (!dims.isEmpty()) {
                // The string follows the entry's dimension order, and "!A!B!" differs from
                // "!B!A!". It matches record strings only in the same order; delPermCtrlDimGroup
                // builds it the same way.
                groups.add(new PermDimGroup(entry.getString("dimgroupname"), dims, getDimShortNumsStr(shortNums, false)));
            }
        }
        return groups;
    }

    /**
     * The dimension groups whose dimensions all belong to the business model.
     */
    public static List<PermDimGroup> getPermControlDimGroup(Long modelId, Long bizModelId) {
        List<PermDimGroup> groups = getPermControlDimGroup(modelId);
        if (IDUtils.isEmptyLong(bizModelId)) {
            return groups;
        }
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        Set<String> bizDimNums = new HashSet<>(16);
        for (Dimension dimension : modelCacheHelper.getDimensionListByBusModel(bizModelId)) {
            bizDimNums.add(dimension.getNumber());
        }
        // The list is built anew on each call, so removing from it changes only this result.
        groups.removeIf(group -> !bizDimNums.containsAll(group.getDimNums()));
        return groups;
    }

    /**
     * Removes the dimension groups of the given dimension strings from the model's setting.
     */
    public static void delPermCtrlDimGroup(Long modelId, Set<String> dimShortNumStrs) {
        if (dimShortNumStrs == null || dimShortNumStrs.isEmpty()) {
            return;
        }
        DynamicObject setting = BusinessDataServiceHelper.loadSingle(PERM_CONTROL_DIM,
                "model,permcontroldim,entryentity.dimgroupname,entryentity.dimgroup",
                new QFilter("model", "=", modelId).toArray());
        if (setting == null) {
            return;
        }
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        DynamicObjectCollection entries = setting.getDynamicObjectCollection("entryentity");
        boolean changed = entries.removeIf(entry -> {
            List<String> shortNums = new ArrayList<>(4);
            for (DynamicObject groupDim : entry.getDynamicObjectCollection("dimgroup")) {
                DynamicObject dimObj = groupDim.getDynamicObject("fbasedataid");
                Dimension dimension = dimObj == null ? null : modelCacheHelper.getDimension(dimObj.getLong("id"));
                if (dimension != null) {
                    shortNums.add(dimension.getShortNumber());
                }
            }
            // Built the same way as the group strings of getPermControlDimGroup, so those strings
            // match here.
            return dimShortNumStrs.contains(getDimShortNumsStr(shortNums, false));
        });
        // The setting is saved only when an entry was removed.
        if (changed) {
            SaveServiceHelper.save(new DynamicObject[] {setting});
        }
    }

    private static DynamicObject loadPermControlSetting(Long modelId) {
        return BusinessDataServiceHelper.loadSingleFromCache(PERM_CONTROL_DIM,
                "model,permcontroldim,entryentity.dimgroupname,entryentity.dimgroup",
                new QFilter("model", "=", modelId).toArray());
    }

    /**
     * The views of a dimension by their view group.
     */
    public static Map<Long, Set<Long>> getAllViewAndGroupFromCache(Long modelId, Long dimensionId) {
        Map<Long, Set<Long>> result = new LinkedHashMap<>(8);
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        Dimension dimension = modelCacheHelper.getDimension(dimensionId);
        if (dimension == null) {
            return result;
        }
        for (Long viewId : dimension.getViewList()) {
            View view = dimension.getView(viewId);
            // Views without a view group are left out. Groups keep the order in which they first
            // appear in the view list.
            if (view != null && IDUtils.isNotEmptyLong(view.getViewGroupId())) {
                result.computeIfAbsent(view.getViewGroupId(), key -> new HashSet<>(4)).add(viewId);
            }
        }
        return result;
    }

    /**
     * A member tree per dimension, through the view the business model uses for it.
     */
    public static Map<String, MemberTree> getDimViewMap(Collection<String> dimNums, IModelCacheHelper modelCacheHelper,
                                                        Long bizModelId) {
        Map<String, MemberTree> trees = new HashMap<>(dimNums.size());
        for (String dimNum : dimNums) {
            Dimension dimension = modelCacheHelper.getDimension(dimNum);
            // Unknown dimensions are left out, so the map may hold fewer keys than dimNums.
            if (dimension != null) {
                trees.put(dimNum, new MemberTree(dimension, getBizModelViews(modelCacheHelper, bizModelId, dimNum)));
            }
        }
        return trees;
    }

    /**
     * One member tree per dimension, in the given order; the views come from refViewIds when it
     * has the dimension.
     */
    public static List<MemberTree> getDimViews(List<String> dimNums, Map<String, Set<Long>> refViewIds,
                                               IModelCacheHelper modelCacheHelper, Long bizModelId) {
        List<MemberTree> trees = new ArrayList<>(dimNums.size());
        for (String dimNum : dimNums) {
            Dimension dimension = modelCacheHelper.getDimension(dimNum);
            // An entry present in refViewIds is used even when empty; only a missing key falls
            // back.
            Set<Long> viewIds = refViewIds == null ? null : refViewIds.get(dimNum);
            if (viewIds == null) {
                viewIds = getBizModelViews(modelCacheHelper, bizModelId, dimNum);
            }
            // A tree is added even for an unknown dimension, so index d of the list stays
            // dimension d of dimNums, which the row methods rely on.
            trees.add(new MemberTree(dimension, viewIds));
        }
        return trees;
    }

    private static Set<Long> getBizModelViews(IModelCacheHelper modelCacheHelper, Long bizModelId, String dimNum) {
        Set<Long> viewIds = new HashSet<>(4);
        if (IDUtils.isNotEmptyLong(bizModelId)) {
            List<Long> groupViews = modelCacheHelper.getViewGroupViewsByBusModelAndDimNumber(bizModelId, dimNum);
            // The views of the view group take precedence over the single view. Without a business
            // model the set stays empty.
            if (groupViews != null && !groupViews.isEmpty()) {
                viewIds.addAll(groupViews);
            } else {
                Long viewId = modelCacheHelper.getViewByBusModelAndDimNumber(bizModelId, dimNum);
                if (IDUtils.isNotEmptyLong(viewId)) {
                    viewIds.add(viewId);
                }
            }
        }
        return viewIds;
    }

    public static boolean hasNotDataPermType(List<DimMembPermType> permTypes) {
        for (DimMembPermType permType : permTypes) {
            if (!permType.isDataPerm()) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasPerm(byte allPermNum, DimMembPermType permType) {
        return (allPermNum & permType.getDivNum()) != 0;
    }

    public static byte setPermValue(byte allPermNum, DimMembPermType permType, boolean hasPerm) {
        // E.g. bits 0b0101 and type bit 0b0100: hasPerm is true, clearing gives 0b0101 & ~0b0100 =
        // 0b0001, and setting it again gives 0b0101. The cast is needed because | and & on bytes
        // yield an int.
        return hasPerm ? (byte) (allPermNum | permType.getDivNum()) : (byte) (allPermNum & ~permType.getDivNum());
    }

    /**
     * Whether the dimension is under data permission control in the model.
     */
    public static boolean needCheckDataPerm(String dimNum, Long modelId) {
        // The setting is read on every call.
        for (Dimension dimension : getPermControlDim(modelId)) {
            if (dimension.getNumber().equals(dimNum)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The business control range the records of the dimension are kept under: 0 when none is
     * given.
     */
    public static Long switchBizModelId(Long bizCtrlRangeId, String dimNum, Long modelId) {
        return bizCtrlRangeId == null ? Long.valueOf(0L) : bizCtrlRangeId;
    }

    /**
     * The view to read the dimension's members from: the given one, else the one the business
     * model uses, else the dimension's default view (0 when it has none).
     */
    public static Long switchViewId(Long modelId, Long bizCtrlRangeId, String dimNum, Long viewId) {
        if (IDUtils.isNotEmptyLong(viewId)) {
            return viewId;
        }
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        // Only the single view of the business model is tried here, not its view group.
        if (IDUtils.isNotEmptyLong(bizCtrlRangeId)) {
            Long bizView = modelCacheHelper.getViewByBusModelAndDimNumber(bizCtrlRangeId, dimNum);
            if (IDUtils.isNotEmptyLong(bizView)) {
                return bizView;
            }
        }
        Dimension dimension = modelCacheHelper.getDimension(dimNum);
        Long defaultView = dimension == null ? null : dimension.getDefaultViewId();
        return defaultView == null ? Long.valueOf(0L) : defaultView;
    }
    /**
     * Links each permission row to the later rows that lie inside it: a later row is inside when,
     * dimension by dimension, its member is the row's member or below it (for property values: the
     * same value, or members that hold it). Rows come sorted from the widest to the narrowest, so
     * the linked rows refine the row's permission.
     */
    public static void buildRefPermRecordInside(List<RowRecord> records, List<MemberTree> dimViewList,
                                                MemberPropCache memberPropCache, boolean checkNotDataPerm) {
        for (int i = 0; i < records.size(); i++) {
            List<Integer> refRows = new ArrayList<>(4);
            // Only later rows are compared, which relies on the widest-to-narrowest sort. refRows
            // holds list positions, so the list must not be reordered afterwards. n rows take
            // n(n-1)/2 comparisons.
            for (int j = i + 1; j < records.size(); j++) {
                if (isRowInside(records.get(j), records.get(i), dimViewList, memberPropCache)) {
                    refRows.add(j);
                }
            }
            records.get(i).setRefRowsIndex(refRows);
        }
    }

    private static boolean isRowInside(RowRecord inner, RowRecord outer, List<MemberTree> dimViewList,
                                       MemberPropCache memberPropCache) {
        // Positions past the end of the shorter row are not compared.
        int size = Math.min(inner.getMemberRecords().size(), outer.getMemberRecords().size());
        for (int d = 0; d < size; d++) {
            // Without a tree for a position, the two records must be of the same kind and id.
            MemberTree tree = d < dimViewList.size() ? dimViewList.get(d) : null;
            if (!isInside(inner.getMemberRecords().get(d), outer.getMemberRecords().get(d), tree, memberPropCache)) {
                return false;
            }
        }
        return true;
    }

    private static boolean isInside(MemberRecord inner, MemberRecord outer, MemberTree tree, MemberPropCache memberPropCache) {
        if (!outer.isMember() && !inner.isMember()) {
            return outer.getId().equals(inner.getId());
        }
        if (tree == null) {
            return outer.isMember() == inner.isMember() && outer.getId().equals(inner.getId());
        }
        if (outer.isMember() && inner.isMember()) {
            Member outerMember = tree.getMember(outer.getId(), outer.getViewId());
            Member member = tree.getMember(inner.getId(), inner.getViewId());
            // An inner member missing from the view gives false, since isSelfOrBelow starts from
            // null.
            return outerMember != null && isSelfOrBelow(member, outerMember);
        }
        if (!outer.isMember()) {
            // a member lies inside a property value when it holds the value
            for (CustomPropertyValue value : memberPropCache.getPropValuesByMember(inner.getId())) {
                if (outer.getId().equals(value.getId())) {
                    return true;
                }
            }
            return false;
        }
        // a property value lies inside a member when every member holding it lies below the member
        Member outerMember = tree.getMember(outer.getId(), outer.getViewId());
        if (outerMember == null) {
            return false;
        }
        // The inner record's view is used, falling back to the outer record's view.
        Long viewId = inner.getViewId() == null ? outer.getViewId() : inner.getViewId();
        List<Member> holders = memberPropCache.getMembersByPropValues(tree.getDimension().getId(), viewId, inner.getId());
        // A value no member holds lies inside no member.
        if (holders == null || holders.isEmpty()) {
            return false;
        }
        for (Member holder : holders) {
            if (!isSelfOrBelow(holder, outerMember)) {
                return false;
            }
        }
        return true;
    }

    private static boolean isSelfOrBelow(Member member, Member ancestor) {
        // Ids are compared up the parent chain, not objects. The member itself counts, and a null
        // member gives false.
        for (Member current = member; current != null; current = current.getParent()) {
            if (current.getId().equals(ancestor.getId())) {
                return true;
            }
        }
        return false;
    }
    /**
     * The users' permission on the members of one dimension, one entry per asked type: the
     * members granted (by global sequence) and the property values granted. Each user's (or
     * group's) rows are applied from the widest to the narrowest, so a narrower row overrides a
     * wider one; what any of the users is granted counts. Null when none of them has rows.
     */
    public static List<SinglePermInfo> parseSingleDimPerm(Long modelId, Long bizModelId, String dimNum,
                                                          List<Long> refUserIds, List<DimMembPermType> permTypes) {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        List<String> dimNums = Collections.singletonList(dimNum);
        Map<String, Map<Long, List<RowRecord>>> allRows = MembPermRecordUtil.getUsersPermRowRecords(modelCacheHelper,
                switchBizModelId(bizModelId, dimNum, modelId), dimNums, refUserIds, permTypes.get(0).getPermGroup(),
                false, false, hasNotDataPermType(permTypes));
        // The key is the dimension string of this one dimension, e.g. "!A!" for short number A.
        Map<Long, List<RowRecord>> userRows = allRows.get(getDimShortNumsStr(modelCacheHelper, dimNums, false));
        if (userRows == null || userRows.isEmpty()) {
            return null;
        }
        MemberTree tree = getDimViews(dimNums, null, modelCacheHelper, bizModelId).get(0);
        List<SinglePermInfo> permInfos = new ArrayList<>(permTypes.size());
        for (DimMembPermType permType : permTypes) {
            BitSet members = new BitSet();
            Set<Long> propIds = new HashSet<>(8);
            for (List<RowRecord> rows : userRows.values()) {
                BitSet userMembers = new BitSet();
                Set<Long> userProps = new HashSet<>(8);
                for (RowRecord row : rows) {
                    boolean has = permType.hasPerm(row.getPermVal());
                    MemberRecord record = row.getMemberRecords().get(0);
                    // Property value rows override the same way: a later row without the type
                    // removes the value.
                    if (!record.isMember()) {
                        if (has) {
                            userProps.add(record.getId());
                        } else {
                            userProps.remove(record.getId());
                        }
                        continue;
                    }
                    Member member = tree.getMember(record.getId(), record.getViewId());
                    // Rows whose member is not in the tree's views are skipped.
                    if (member == null) {
                        continue;
                    }
                    // With extends on the row, or for a type other than data permission, the row
                    // applies to the member's subtree. Otherwise it applies to the member only.
                    if (DimMembPermType.DATAPERMEXTENDS.hasPerm(row.getPermVal()) || !permType.isDataPerm()) {
                        // Setting the bit to has, true or false, lets a later, narrower row
                        // override what a wider row set for the same members.
                        member.iterate(m -> userMembers.set(m.getGlobalSeq(), has));
                    } else {
                        userMembers.set(member.getGlobalSeq(), has);
                    }
                }
                // A member is in the result when any one user's rows grant it. One user's denial
                // never takes away another user's grant.
                members.or(userMembers);
                propIds.addAll(userProps);
            }
            permInfos.add(new SinglePermInfo(members, propIds));
        }
        return permInfos;
    }

    /**
     * Hands each member combination the users' rows grant to the consumer, once per user, with
     * its permission bits: a user's rows are applied from the widest to the narrowest, a narrower
     * row overriding the read and write bits of a wider one that also covers the combination
     * (other bits add up). Only combinations holding one of the asked types are handed on, and
     * only members within filterMembers where it names the dimension.
     */
    public static void parsePermRecord(String dimShortNumsStr, Map<Long, List<RowRecord>> allRowRecord,
                                       List<MemberTree> dimTrees, MemberPropCache memberPropCache,
                                       List<DimMembPermType> permTypes, boolean readAllRefUGroup,
                                       Map<String, Set<Long>> filterMembers, Consumer<PermCheckResult> permInfoConsumer) {
        if (allRowRecord == null || allRowRecord.isEmpty()) {
            return;
        }
        boolean hasNotDataPermType = hasNotDataPermType(permTypes);
        for (Map.Entry<Long, List<RowRecord>> entry : allRowRecord.entrySet()) {
            Map<String, Map<String, PermMemberItem>> groups = new LinkedHashMap<>(64);
            Map<String, Byte> groupVals = new HashMap<>(64);
            for (RowRecord row : entry.getValue()) {
                byte rowVal = row.getPermVal();
                List<List<PermMemberItem>> members = new ArrayList<>(dimTrees.size());
                Count count = new Count(1);
                boolean containsChild = DimMembPermType.DATAPERMEXTENDS.hasPerm(rowVal);
                boolean containNotDataPerm = hasNotDataPermType && DimMembPermType.hasNotDataPerm(rowVal);
                if (!selAllDimMember(row.getMemberRecords(), dimTrees, containsChild, containNotDataPerm,
                        memberPropCache, count, members, null, filterMembers)) {
                    continue;
                }
                // Each combination is keyed per user as "dimNumber:memberId;" for every dimension.
                // A combination reached by several rows therefore collects their bits in row
                // order.
                parseMemberDKRJ(count.getCount(), dimTrees, members, info -> {
                    StringBuilder key = new StringBuilder();
                    info.getGroupMembers().forEach((dim, item) -> key.append(dim).append(':').append(item.getId()).append(';'));
                    String groupKey = key.toString();
                    // A combination not seen before starts with no bits.
                    byte val = groupVals.getOrDefault(groupKey, (byte) 0);
                    // Subtrees are also expanded for the manager and give bits (see
                    // containNotDataPerm), so read and write are only touched on combinations the
                    // row's own data permission covers. Other combinations keep the read and write
                    // bits they already had.
                    boolean dataCovered = containsChild
                            || checkRowAndGroupContains(row, dimTrees, info.getGroupMembers(), memberPropCache, false).isMatchMembPerm();
                    for (DimMembPermType type : DimMembPermType.values()) {
                        if (type == DimMembPermType.READ || type == DimMembPermType.WRITE) {
                            // Read and write take the row's value, false included, so a later,
                            // narrower row can take away what a wider row granted. The other bits
                            // are only ever added, never cleared.
                            val = dataCovered ? type.setPermValue(val, type.hasPerm(rowVal)) : val;
                        } else if (type.hasPerm(rowVal)) {
                            val = type.setPermValue(val, true);
                        }
                    }
                    // The first member map for a key is kept. The LinkedHashMap hands results on
                    // in the order the combinations were first reached.
                    groups.putIfAbsent(groupKey, info.getGroupMembers());
                    groupVals.put(groupKey, val);
                    return true;
                });
            }
            groups.forEach((groupKey, group) -> {
                byte val = groupVals.get(groupKey);
                for (DimMembPermType type : permTypes) {
                    if (type.hasPerm(val)) {
                        Map<String, MemberItem> memberGroup = new HashMap<>(group.size());
                        group.forEach((dim, item) -> memberGroup.put(dim, new MemberItem(item.isMember(), item.getId(), item.getNumber())));
                        permInfoConsumer.accept(new PermCheckResult(entry.getKey(), memberGroup, val));
                        // At most one result is handed on per combination and user, carrying all
                        // of its bits, even when several asked types are set.
                        return;
                    }
                }
            });
        }
    }

    /**
     * Whether the permission row covers the checked members, dimension by dimension (dimensions
     * the check does not name are not restricted): for its data permission a member is covered
     * when it is the row's member, or below it when the row extends to children; the row's other
     * permissions (manager, give) cover the members below as well.
     */
    public static ContainResult checkRowAndGroupContains(RowRecord rowRecord, List<MemberTree> memberTrees,
                                                         Map<String, PermMemberItem> memberGroupItem,
                                                         MemberPropCache memberPropCache, boolean hasNotDataPermType) {
        boolean containsChild = DimMembPermType.DATAPERMEXTENDS.hasPerm(rowRecord.getPermVal());
        boolean checkGive = hasNotDataPermType && DimMembPermType.hasNotDataPerm(rowRecord.getPermVal());
        boolean matchMemb = true;
        // The give match starts false when the non-data bits are not checked, so it stays false.
        boolean matchGive = checkGive;
        // Only positions that have both a tree and a record are checked.
        for (int d = 0; d < memberTrees.size() && d < rowRecord.getMemberRecords().size(); d++) {
            MemberTree tree = memberTrees.get(d);
            PermMemberItem item = memberGroupItem.get(tree.getDimension().getNumber());
            // A dimension the check does not name leaves both matches as they are.
            if (item == null) {
                continue;
            }
            MemberRecord record = rowRecord.getMemberRecords().get(d);
            matchMemb = matchMemb && covers(record, item, tree, memberPropCache, containsChild);
            matchGive = matchGive && covers(record, item, tree, memberPropCache, true);
            // Once neither can match, the rest of the dimensions cannot change the result.
            if (!matchMemb && !matchGive) {
                break;
            }
        }
        return new ContainResult(matchMemb, matchGive);
    }

    private static boolean covers(MemberRecord record, PermMemberItem item, MemberTree tree,
                                  MemberPropCache memberPropCache, boolean withChildren) {
        // A checked property value is covered only by a row of the same property value.
        if (!item.isMember()) {
            return !record.isMember() && record.getId().equals(item.getId());
        }
        // A row of a property value covers a checked member that holds the value.
        if (!record.isMember()) {
            for (CustomPropertyValue value : memberPropCache.getPropValuesByMember(item.getId())) {
                if (record.getId().equals(value.getId())) {
                    return true;
                }
            }
            return false;
        }
        if (record.getId().equals(item.getId())) {
            return true;
        }
        // Without children, only the row's own member is covered.
        if (!withChildren) {
            return false;
        }
        Member rowMember = tree.getMember(record.getId(), record.getViewId());
        return rowMember != null && isSelfOrBelow(item.getMember(), rowMember);
    }

    /**
     * The members each dimension of the row covers (its member, the members below when it extends
     * to children or carries other permissions, the members holding a property value), narrowed to
     * the checked member where the check names the dimension. The lists go into members, one per
     * dimension, and their combination count into descartesCount; false when a dimension covers
     * nothing.
     */
    public static boolean selAllDimMember(List<MemberRecord> memberRecords, List<MemberTree> memberTrees,
                                          boolean containsChild, boolean containNotDataPerm,
                                          MemberPropCache memberPropCache, Count descartesCount,
                                          List<List<PermMemberItem>> members, Map<String, PermMemberItem> permMembGroupItem,
                                          Map<String, Set<Long>> filterMembers) {
        members.clear();
        int count = 1;
        for (int d = 0; d < memberTrees.size() && d < memberRecords.size(); d++) {
            MemberTree tree = memberTrees.get(d);
            String dimNum = tree.getDimension().getNumber();
            MemberRecord record = memberRecords.get(d);
            List<PermMemberItem> dimMembers = new ArrayList<>(8);
            if (record.isMember()) {
                Member member = tree.getMember(record.getId(), record.getViewId());
                if (member != null) {
                    // With extends, or with non-data bits on the row, the whole subtree is listed
                    // so those bits reach the members below.
                    if (containsChild || containNotDataPerm) {
                        member.iterate(m -> dimMembers.add(new PermMemberItem(true, m)));
                    } else {
                        dimMembers.add(new PermMemberItem(true, member));
                    }
                }
            } else {
                Long viewId = record.getViewId();
                for (Member member : memberPropCache.getMembersByPropValues(tree.getDimension().getId(), viewId, record.getId())) {
                    dimMembers.add(new PermMemberItem(true, member));
                }
            }
            PermMemberItem checked = permMembGroupItem == null ? null : permMembGroupItem.get(dimNum);
            Set<Long> filter = filterMembers == null ? null : filterMembers.get(dimNum);
            // A checked member narrows the list to that one id, and filterMembers narrows it to
            // the set given for the dimension. Both apply when both are given.
            dimMembers.removeIf(item -> (checked != null && !checked.getId().equals(item.getId()))
                    || (filter != null && !filter.contains(item.getId())));
            if (dimMembers.isEmpty()) {
                // On false, members may still hold the lists of the dimensions before this one, so
                // callers skip the row rather than read them.
                descartesCount.setCount(0);
                return false;
            }
            // The combination count is the product of the list sizes, e.g. 3 members by 4 members
            // give 12.
            count *= dimMembers.size();
            members.add(dimMembers);
        }
        descartesCount.setCount(count);
        return true;
    }

    /**
     * Walks the combinations of the members of each dimension (count of them) and hands each to
     * the consumer, as long as it answers true.
     */
    public static void parseMemberDKRJ(int count, List<MemberTree> memberTrees, List<List<PermMemberItem>> members,
                                       Predicate<MemberGroupInfo> consumer) {
        if (count <= 0 || members.isEmpty()) {
            return;
        }
        int[] positions = new int[members.size()];
        for (int n = 0; n < count; n++) {
            // A new map is built per combination because the consumer may keep it; parsePermRecord
            // stores it in its groups.
            Map<String, PermMemberItem> group = new HashMap<>(members.size());
            for (int d = 0; d < members.size(); d++) {
                // List d of members must belong to the dimension of memberTrees index d.
                // selAllDimMember fills them in that order.
                group.put(memberTrees.get(d).getDimension().getNumber(), members.get(d).get(positions[d]));
            }
            if (!consumer.test(new MemberGroupInfo(group))) {
                return;
            }
            // Advances like an odometer, last dimension fastest. Sizes 2 and 3 give count 6 and
            // positions 0,0 0,1 0,2 1,0 1,1 1,2. A count above the product starts over and repeats
            // combinations; a smaller one stops early.
            for (int d = members.size() - 1; d >= 0; d--) {
                positions[d]++;
                if (positions[d] < members.get(d).size()) {
                    break;
                }
                positions[d] = 0;
            }
        }
    }

    /**
     * One member per dimension, by dimension number.
     */
    public static class MemberGroupInfo {

        private final Map<String, PermMemberItem> groupMembers;

        public MemberGroupInfo(Map<String, PermMemberItem> groupMembers) {
            this.groupMembers = groupMembers;
        }

        public Map<String, PermMemberItem> getGroupMembers() {
            return groupMembers;
        }
    }
}
