/*
 * Prepares the permission data used to check a user's access to combinations of dimension members
 * in one model. init first tests for full access: a data check where no requested dimension is
 * permission-controlled, or a user with root permission on the model. If so it returns early.
 * Otherwise it stores the context, splits the requested dimensions into groups needing row-rule
 * checks and single dimensions needing per-dimension checks, and loads member trees and permission
 * records for them. It then optionally logs what it loaded. toMemberItem later turns requested
 * member references into resolved members or property values.
 */
package kd.epm.eb.common.permission.membPerm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.perm.DimMembPermCacheContext;
import kd.epm.eb.common.cache.impl.perm.MemberPermCacheItem;
import kd.epm.eb.common.cache.impl.perm.PermMemberItem;
import kd.epm.eb.common.cache.impl.perm.RowRecord;
import kd.epm.eb.common.cache.impl.perm.SinglePermInfo;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.permission.DimMembPermUtil;
import kd.epm.eb.common.permission.MembPermRecordUtil;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.enums.PermGroupEnum;
import kd.epm.eb.common.permission.pojo.MemberTree;
import kd.epm.eb.common.permission.pojo.PermDimGroup;
import kd.epm.eb.common.pojo.BasedataPojo;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogSignHelper;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.UserUtils;

/**
 * 成员集合权限
 *
 */
public class DimMemberPermHandler {
    /**
     * Shared with subclasses; it receives the optional JSON dumps from handleLogInfo and the error
     * messages swallowed in toMemberItem.
     */
    protected static final Log log = LogFactory.getLog(DimMemberPermHandler.class);

    /**
     * 参与校验的所有维度中是否包含任何一个不是数据权限的
     */
    private boolean hasNotDataPermType;

    /**
     * 匹配的维度组合。需要行规则校验
     */
    private List<PermDimGroup> matchDimGroup;
    /**
     * 需要使用单维度权限
     */
    private Set<String> matchSingleDim;
    /**
     * 校验的权限类型。改字段与下面字段有保持顺序一致的原则；
     */
    private List<DimMembPermType> permTypes;
    /**
     * 单维度的权限
     */
    private Map<String, Map<Long, List<SinglePermInfo>>> singleDimMemberUPermInfo;
    /**
     * 查询集合行记录
     */
    private Map<String, Map<Long, List<RowRecord>>> multiDimPermRowRecords;
    /**
     * 引用用户群组ID
     */
    private List<Long> refUserIds;
    /**
     * 设置元数据
     */
    private IModelCacheHelper modelCacheHelper;
    /**
     * 成员扩展属性
     */
    private MemberPropCache memberPropCache;
    /**
     * 业务模型
     */
    private Long bizModelId;

    /**
     * 目标用户
     */
    private Long targetUserId;
    /**
     * 参与校验的维度
     */
    private List<String> dimensionNums;
    /**
     * 是否所有成员都有权限
     */
    private boolean hasAllPerm;
    /**
     * 使用到的维度的视图
     */
    private Map<String, MemberTree> allDimTree;
    /**
     * 是否需要对所有维度进行校验
     */
    private boolean matchAllDim;
    /**
     * 日志标记：仅作扩展使用
     */
    private Set<String> logSign;

    public List<DimMembPermType> getPermTypes() {
        return permTypes;
    }

    public void setPermTypes(List<DimMembPermType> permTypes) {
        this.permTypes = permTypes;
    }

    public DimMemberPermHandler() {
    }

    public void setMultiDimPermRowRecords(Map<String, Map<Long, List<RowRecord>>> multiDimPermRowRecords) {
        this.multiDimPermRowRecords = multiDimPermRowRecords;
    }

    public boolean isHasNotDataPermType() {
        return hasNotDataPermType;
    }

    public void setHasNotDataPermType(boolean hasNotDataPermType) {
        this.hasNotDataPermType = hasNotDataPermType;
    }

    public Map<String, Map<Long, List<RowRecord>>> getMultiDimPermRowRecords() {
        return multiDimPermRowRecords;
    }

    /**
     * Created lazily, so callers get an empty list rather than null when init had no user id or
     * returned early. Both loaders pass this list of ids from UserUtils.getAllRefUserGroupIds.
     */
    public List<Long> getRefUserIds() {
        if (refUserIds == null) {
            refUserIds = new LinkedList<>();
        }
        return refUserIds;
    }

    public IModelCacheHelper getModelCacheHelper() {
        return modelCacheHelper;
    }

    public MemberPropCache getMemberPropCache() {
        return memberPropCache;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public Long getTargetUserId() {
        return targetUserId;
    }

    public List<String> getDimensionNums() {
        return dimensionNums;
    }

    /**
     * True only when init found the user exempt. In that case init returned before storing the
     * model, user, dimensions and records, so those getters return null.
     */
    public boolean hasAllPerm() {
        return hasAllPerm;
    }

    /**
     * Created lazily for callers that run before init; init replaces it with the views of all
     * permission-controlled dimensions.
     */
    public Map<String, MemberTree> getAllDimTree() {
        if (allDimTree == null) {
            allDimTree = new HashMap<>(16);
        }
        return allDimTree;
    }

    /**
     * Loads only this one dimension's view on a miss and caches it, relying on modelCacheHelper
     * and bizModelId set by init. computeIfAbsent stores nothing when the lookup yields null, so a
     * missing dimension is retried on every call.
     */
    public MemberTree getOrLoadDimTree(String dimNum) {
        return getAllDimTree()
                .computeIfAbsent(dimNum, key -> DimMembPermUtil.getDimViewMap(Collections.singletonList(dimNum), modelCacheHelper, bizModelId).get(key));
    }

    /**
     * 初始化
     *
     * @param modelCacheHelper 元数据
     * @param bizModelId       业务模型
     * @param userId           目标用户Id
     * @param permTypes        校验的权限类型：仅支持同一个权限组的。可以为数据或功能；不可以都带
     * @param dimensionNums    校验的维度组合。
     */
    public void init(IModelCacheHelper modelCacheHelper, Long bizModelId, Long userId, List<DimMembPermType> permTypes, List<String> dimensionNums) {
        // matchAllDim must already be set through setMatchAllDim, because initMatchDimInfo reads
        // it during this call.
        Long modelId = modelCacheHelper.getModelobj().getId();
        // 全部维度 - 权限参与控制的组
        List<Dimension> permControlDim = DimMembPermUtil.getPermControlDim(modelId);
        // 参与控制的维度编码
        Set<String> permCtrlDimNums;
        // permTypes must be non-empty, and only the first type's group is read, which is why all
        // types must belong to one group.
        PermGroupEnum permGroup = permTypes.get(0).getPermGroup();
        if (permGroup == PermGroupEnum.DATA) {
            // 取模型下所有参与权限校验的维度；
            permCtrlDimNums = permControlDim.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
        } else {
            // 为了后续逻辑的统一： 权限类型中的所有维度均用于校验即可；
            permCtrlDimNums = new HashSet<>(dimensionNums);
        }
        // With no user id both exemption tests are skipped and refUserIds stays unset, so the
        // loaders later see an empty list.
        if (IDUtils.isNotNull(userId)) {
            // 没有参与控制 或者 用户为管理员
            if ((permGroup == PermGroupEnum.DATA && Collections.disjoint(permCtrlDimNums, dimensionNums))
                    || ModelServiceHelper.isUserHasRootPermByModel(userId, modelId)) {
                // Example: a data check on {X} in a model that controls only {Y, Z} is exempt
                // because the sets share nothing. For non-data groups the control set equals the
                // requested dimensions, so only root permission exempts.
                hasAllPerm = true;
                return;
            }
            refUserIds = UserUtils.getAllRefUserGroupIds(userId);
        }
        // 初始化基础数据
        this.bizModelId = bizModelId;
        // These must be stored before the steps below. initMatchDimInfo reads dimensionNums, the
        // loaders read bizModelId, the user and permTypes, and tree loading uses modelCacheHelper.
        // handleLogInfo runs last because it dumps the match results and records built before it.
        this.modelCacheHelper = modelCacheHelper;
        this.dimensionNums = dimensionNums;
        this.targetUserId = userId;
        this.permTypes = permTypes;
        // The false value is overwritten two lines later. The final value decides in both loaders
        // whether the cache path is used, so it must be set before initPermRecord.
        this.hasNotDataPermType = false;
        // Keyed by model; toMemberItem reads custom property values from it for items that are not
        // members.
        this.memberPropCache = MemberPropCacheService.getOrCreate(modelId);
        this.hasNotDataPermType = DimMembPermUtil.hasNotDataPermType(permTypes);
        // 初始化校验维度组合信息
        initMatchDimInfo(permGroup, modelId, permCtrlDimNums);
        // 初始化需要的树形维度
        this.allDimTree = DimMembPermUtil.getDimViewMap(permCtrlDimNums, getModelCacheHelper(), getBizModelId());
        // 初始化权限记录
        initPermRecord(modelId);
        // 获取日志标记
        handleLogInfo();
    }

    private void handleLogInfo() {
        // Each recognised sign (baseInfo, permInfo, matchInfo) adds one JSON dump, and an empty
        // set skips them all. Match fields that found nothing appear as null in the dump.
        logSign = LogSignHelper.getLogSignByGropNum("DimMemberPermHandler");
        if (logSign.isEmpty()) {
            return;
        }
        if (logSign.contains("baseInfo")) {
            CommonServiceHelper.handleLog(log, "DimMemberPermHandler_baseInfo", SerializationUtils.toJsonString(getBaseInfoMap()));
        }
        if (logSign.contains("permInfo")) {
            Map<String, Object> permInfoMap = new HashMap<>(16);
            permInfoMap.put("singleDimMemberUPermInfo", singleDimMemberUPermInfo);
            permInfoMap.put("multiDimPermRowRecords", multiDimPermRowRecords);
            CommonServiceHelper.handleLog(log, "DimMemberPermHandler_permInfo", SerializationUtils.toJsonString(permInfoMap));
        }
        if (logSign.contains("matchInfo")) {
            Map<String, Object> matchInfo = new HashMap<>(16);
            matchInfo.put("singleD", matchSingleDim);
            matchInfo.put("groupD", matchDimGroup);
            CommonServiceHelper.handleLog(log, "DimMemberPermHandler_matchInfo", SerializationUtils.toJsonString(matchInfo));
        }
    }

    /**
     * refUser is read from the field, not the getter, so it is null here when init had no user id.
     */
    protected Map<String, Object> getBaseInfoMap() {
        Map<String, Object> baseInfo = new HashMap<>(16);
        baseInfo.put("model", modelCacheHelper.getModelobj().getId());
        baseInfo.put("dimNums", dimensionNums);
        baseInfo.put("bizModel", bizModelId);
        baseInfo.put("permTypes", permTypes);
        baseInfo.put("refUser", refUserIds);
        baseInfo.put("targetUser", targetUserId);
        baseInfo.put("matchAllDim", matchAllDim);
        return baseInfo;
    }

    /**
     * Row-rule groups are only computed for the DATA group; every permission group gets
     * single-dimension matching.
     */
    protected void initMatchDimInfo(PermGroupEnum permGroup, Long modelId, Set<String> permCtrlDimNums) {
        List<PermDimGroup> matchDimGroup = new LinkedList<>();
        // 所有单维度
        Set<String> matchSingleDimNums = new HashSet<>(16);
        // 所有查询的维度
        Set<String> toCheckDimNums = new HashSet<>(dimensionNums);
        if (permGroup == PermGroupEnum.DATA) {
            // 所有参与控制的维度组合
            List<PermDimGroup> permControlDimGroup = DimMembPermUtil.getPermControlDimGroup(modelId);
            for (PermDimGroup dimGroup : permControlDimGroup) {
                int matchDimCount = 0;
                for (BasedataPojo obj : dimGroup.getDimGroup()) {
                    if (toCheckDimNums.contains(obj.getNumber())) {
                        matchDimCount++;
                    }
                }
                // With matchAllDim a group is kept only if it covers exactly the requested set.
                // Group {A, B} against requested {A, B} gives count 2 = group size 2 = requested
                // size 2 and is kept. Requested {A, B, C} gives 2 ≠ 3 and is skipped.
                if (matchAllDim && matchDimCount == dimGroup.getDimGroup().size() && matchDimCount == toCheckDimNums.size()) {
                    matchDimGroup.add(dimGroup);
                    continue;
                }
                // Without matchAllDim any overlap is enough, so group {A, B} is kept for requested
                // {A, C} with count 1.
                if (!matchAllDim && matchDimCount > 0) {
                    matchDimGroup.add(dimGroup);
                }
            }
        }
        // For non-data groups permCtrlDimNums equals the requested dimensions, so every requested
        // dimension becomes a single dimension.
        for (String dimNum : toCheckDimNums) {
            if (permCtrlDimNums.contains(dimNum)) {
                matchSingleDimNums.add(dimNum);
            }
        }
        // Each field stays null, not empty, when nothing matched, and an earlier value is not
        // cleared. Readers of the getters must test for null.
        if (matchSingleDimNums.size() > 0) {
            this.matchSingleDim = matchSingleDimNums;
        }
        if (matchDimGroup.size() > 0) {
            this.matchDimGroup = matchDimGroup;
        }
    }

    /**
     * Multi-dimension records are keyed by the group's short-number string and single-dimension
     * data by dimension number. Dimensions whose loader returns null are left out, and both fields
     * are replaced even when the maps are empty.
     */
    protected void initPermRecord(Long modelId) {
        Map<String, Map<Long, List<SinglePermInfo>>> singleDimUPermInfo = new HashMap<>();
        Map<String, Map<Long, List<RowRecord>>> multiDimPermInfo = new HashMap<>();
        List<PermDimGroup> matchDimGroup = getMatchDimGroup();
        if (matchDimGroup != null) {
            for (PermDimGroup dimGroup : matchDimGroup) {
                List<String> dimGroupNums = dimGroup.getDimGroup().stream().map(BasedataPojo::getNumber).collect(Collectors.toList());

                Map<Long, List<RowRecord>> multiDimRecord = loadMultiDimRecord(dimGroup, modelId, dimGroupNums);
                if (multiDimRecord != null) {
                    multiDimPermInfo.put(dimGroup.getDimShortNumStr(), multiDimRecord);
                }
            }
        }
        Set<String> matchSingleDim = getMatchSingleDim();
        if (matchSingleDim != null) {
            for (String dimNum : matchSingleDim) {
                Map<Long, List<SinglePermInfo>> permInfos = loadSingleDimRecord(modelId, dimNum);
                if (permInfos != null) {
                    singleDimUPermInfo.put(dimNum, permInfos);
                }
            }
        }
        setMultiDimPermRowRecords(multiDimPermInfo);
        setSingleDimMemberUPermInfo(singleDimUPermInfo);
    }

    /**
     * Returns a map keyed only by the target user id, holding one entry per permission type. On
     * the cache path, READ and WRITE take the cached read and write info and any other type gets
     * null. An empty cache item returns null, so the dimension is dropped. The direct path runs
     * when a non-data type is present or canLoadFromCache is false. It parses records for the
     * referenced ids and returns an empty map, not null, when parsing yields nothing.
     */
    protected Map<Long, List<SinglePermInfo>> loadSingleDimRecord(Long modelId, String dimNum) {
        if (!hasNotDataPermType && canLoadFromCache()) {
            MemberPermCacheItem memberPermCacheItem = DimMembPermCacheContext.getOrCreateSingleDimPerm(modelId, getBizModelId(), dimNum, getTargetUserId(), getRefUserIds(), false);
            if (!memberPermCacheItem.isEmpty()) {
                Map<Long, List<SinglePermInfo>> userPermInfo = new HashMap<>(1);
                // Entries follow permTypes order: [WRITE, READ] yields [write info, read info],
                // keeping index i aligned with permTypes.get(i).
                List<SinglePermInfo> permInfos = new ArrayList<>(permTypes.size());
                for (DimMembPermType permType : permTypes) {
                    if (permType == DimMembPermType.READ) {
                        permInfos.add(new SinglePermInfo(memberPermCacheItem.getSingleDimReadPermInfo()));
                    } else if (permType == DimMembPermType.WRITE) {
                        permInfos.add(new SinglePermInfo(memberPermCacheItem.getSingleDimWritePermInfo()));
                    } else {
                        permInfos.add(null);
                    }
                }
                userPermInfo.put(getTargetUserId(), permInfos);
                return userPermInfo;
            }
        } else {
            Map<Long, List<SinglePermInfo>> permInfos = new HashMap<>(1);
            List<SinglePermInfo> permInfo = DimMembPermUtil.parseSingleDimPerm(modelId, getBizModelId(), dimNum, getRefUserIds(), getPermTypes());
            if (permInfo != null) {
                permInfos.put(getTargetUserId(), permInfo);
            }
            return permInfos;
        }
        return null;
    }

    /**
     * Returns row records per referenced id. The cache path fetches all ids in one batch and skips
     * those whose item or multi-dimension info is null, so its map can be empty but is never null.
     * The direct path passes this handler's permission group and non-data flag to
     * MembPermRecordUtil.
     */
    protected Map<Long, List<RowRecord>> loadMultiDimRecord(PermDimGroup dimGroup, Long modelId, List<String> dimGroupNums) {
        if (!hasNotDataPermType && canLoadFromCache()) {
            Map<Long, MemberPermCacheItem> userPermInfos = DimMembPermCacheContext.batGetOrCreateMultiPerm(modelId, getBizModelId(), dimGroupNums, getRefUserIds());
            Map<Long, List<RowRecord>> rowRecords = new HashMap<>(userPermInfos.size());
            for (Map.Entry<Long, MemberPermCacheItem> entry : userPermInfos.entrySet()) {
                if (entry.getValue() != null && entry.getValue().getMultiDimPermInfo() != null) {
                    rowRecords.put(entry.getKey(), entry.getValue().getMultiDimPermInfo());
                }
            }
            return rowRecords;
        } else {
            return MembPermRecordUtil.getUserPermRowRecords(modelId, getBizModelId(), dimGroupNums, getRefUserIds(), getPermGroup(), false, true, isHasNotDataPermType());
        }
    }

    /**
     * Members are looked up in the dimension's tree by number or by id, narrowed to a view when
     * the view id is not empty. Trees not loaded by init are loaded on first use. Other items
     * resolve to the model's custom property values. Any unresolved dimension throws inside the
     * loop. The catch logs only the message and discards the partial map, so callers get either a
     * full map or null.
     */
    protected Map<String, PermMemberItem> toMemberItem(Map<String, MemberItem> memberGroup) {
        Map<String, PermMemberItem> memberItemMap = new HashMap<>(memberGroup.size());
        try {
            memberGroup.forEach((dimNum, mItem) -> {
                if (mItem.isMember()) {
                    MemberTree memberTree = getOrLoadDimTree(dimNum);
                    if (memberTree == null) {
                        throw new KDBizException(ResManager.loadResFormat("获取维度失败：%1。", "DimMemberPermHandler_2", "epm-eb-common", dimNum));
                    }
                    Member member;
                    if (mItem.isNumberFirst()) {
                        member = IDUtils.isEmptyLong(mItem.getViewId()) ? memberTree.getMember(mItem.getMemberNum()) : memberTree.getMember(mItem.getMemberNum(), mItem.getViewId());
                    } else {
                        member = IDUtils.isEmptyLong(mItem.getViewId()) ? memberTree.getMember(mItem.getMemberId()) : memberTree.getMember(mItem.getMemberId(), mItem.getViewId());
                    }
                    if (member == null) {
                        throw new KDBizException(ResManager.loadResFormat("获取维度成员失败：%1-%2。", "DimMemberPermHandler_1", "epm-eb-common", dimNum, mItem.getMemberId()));
                    }
                    memberItemMap.put(dimNum, new PermMemberItem(true, member));
                } else {
                    CustomPropertyValue propertyValue = getMemberPropCache().getPropertyValue(dimNum, mItem.getMemberId());
                    if (propertyValue == null) {
                        throw new KDBizException(ResManager.loadResFormat("获取成员属性值失败：%1-%2。", "DimMemberPermHandler_3", "epm-eb-common", dimNum, mItem.getMemberId()));
                    }
                    memberItemMap.put(dimNum, new PermMemberItem(false, propertyValue));
                }
            });
            return memberItemMap;
        } catch (Exception e) {
            log.error(e.getMessage());
        }
        return null;
    }

    public Map<String, Map<Long, List<SinglePermInfo>>> getSingleDimMemberUPermInfo() {
        return singleDimMemberUPermInfo;
    }

    public void setSingleDimMemberUPermInfo(Map<String, Map<Long, List<SinglePermInfo>>> singleDimMemberUPermInfo) {
        this.singleDimMemberUPermInfo = singleDimMemberUPermInfo;
    }

    /**
     * Reads only the first permission type, so permTypes must be non-empty.
     */
    public PermGroupEnum getPermGroup() {
        return getPermTypes().get(0).getPermGroup();
    }

    /**
     * Always true here; a subclass returning false sends both loaders to the direct record
     * queries.
     */
    public boolean canLoadFromCache() {
        return true;
    }

    public boolean isMatchAllDim() {
        return matchAllDim;
    }

    /**
     * Has effect only when called before init, since initMatchDimInfo reads the flag there and
     * matches are not recomputed afterwards.
     */
    public void setMatchAllDim(boolean matchAllDim) {
        this.matchAllDim = matchAllDim;
    }

    /**
     * Null until init reaches handleLogInfo, which the exempt path never does.
     */
    public Set<String> getLogSign() {
        return logSign;
    }

    /**
     * Null when no group matched or the check is not a data check.
     */
    public List<PermDimGroup> getMatchDimGroup() {
        return matchDimGroup;
    }

    protected void setMatchDimGroup(List<PermDimGroup> matchDimGroup) {
        this.matchDimGroup = matchDimGroup;
    }

    /**
     * Null when no requested dimension is under permission control.
     */
    public Set<String> getMatchSingleDim() {
        return matchSingleDim;
    }

    protected void setMatchSingleDim(Set<String> matchSingleDim) {
        this.matchSingleDim = matchSingleDim;
    }

}
