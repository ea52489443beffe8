/*
 * Helpers for member selection within a model. They turn a map of member id to range codes into a
 * query filter that expands the ranges in the database, and expand such ranges in memory into
 * member id or number sets through IModelCacheHelper.getMember. They also read view member ids
 * with raw SQL and open the multi-dimension member picker as a modal form with custom parameters.
 */
package kd.epm.eb.common.member.f7;

import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;

import org.jetbrains.annotations.NotNull;

public class MemberF7Utils {

    /**
     * 获取成员范围过滤条件
     */
    public static QFilter getMemberRangeFilter(String entityNumber, Long modelId, Long dimensionId, Long viewId, Map<Long, Set<Integer>> members) {
        // Null means no filter could be built. Callers get the same null when the member query
        // returns nothing usable.
        if (modelId == null || dimensionId == null || members == null || members.isEmpty()) {
            return null;
        }
        // 未指定成员只（包括其它成员范围条件）查询
        Set<Long> onlyIds = Sets.newHashSetWithExpectedSize(members.size());
        // First pass: a member counts as only-itself when its range set is empty or exactly
        // {ONLY}. For example, {5:{ONLY}, 7:{ONLY, ALL}} gives onlyIds {5} and isAllOnly false.
        boolean isAllOnly = true;
        for (Map.Entry<Long, Set<Integer>> member : members.entrySet()) {
            Set<Integer> value = member.getValue();
            if (!CollectionUtils.isEmpty(value)
                    && (value.size() != 1 || !value.contains(RangeEnum.ONLY.getIndex()))) {
                isAllOnly = false;
                continue;
            }
            onlyIds.add(member.getKey());
        }

        DynamicObject view = null;

        // When the view loads, the query switches to view members, and filters then compare member
        // ids rather than row ids.
        if (IDUtils.isNotEmptyLong(viewId)) {
            view = BusinessDataServiceHelper.loadSingleFromCache(viewId, "eb_dimensionview", "id,number,name,source,usage,version,viewgroup.id");
        }

        String idField = "id";
        String parentIdField = "parent.id";
        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", modelId);
        builder.add("dimension", "=", dimensionId);
        String fields;
        if (view != null) {
            entityNumber = "eb_viewmember";
            builder.add("view", "=", viewId);
            builder.add("memberid", "in", members.keySet());
            // The aliases let the loop below read "id" and "parent.id" the same way in both cases,
            // while the filters built there use the real field names held in idField and
            // parentIdField.
            fields = "memberid as id,parent.memberid as parent.id,longnumber,isleaf";
            idField = "memberid";
            parentIdField = "parent.memberid";
        } else {
            builder.add("id", "in", members.keySet());
            fields = "id,parent.id,longnumber,isleaf";
        }
        // 全部为指定成员条件
        if (onlyIds.size() == members.size() && isAllOnly) {
            return new QFilter(idField, "in", onlyIds);
        }

        QFilter filter = null;
        QFilter _filter = null;
        DynamicObjectCollection memberObjs = QueryServiceHelper.query(entityNumber,
            fields, builder.toArray());
        if (memberObjs != null) {
            // onlyIds is rebuilt from the returned rows, so only members the query actually found
            // end up in the id list.
            onlyIds.clear();
            // Each non-ONLY range of a member is ORed into _filter. An empty range set is treated
            // as ONLY.
            for (DynamicObject _member : memberObjs) {
                Set<Integer> scopeSet = members.get(_member.getLong("id"));
                // Reset per member, so one member's ranges are never merged into the next member's
                // filter.
                _filter = null;
                if (CollectionUtils.isEmpty(scopeSet)) {
                    onlyIds.add(_member.getLong("id"));
                }
                for (int rangeValue : scopeSet) {
                    // prevFilter holds the OR of this member's earlier ranges from the same scope
                    // set.
                    QFilter prevFilter = _filter;
                    RangeEnum range = RangeEnum.getRangeByVal(rangeValue);
                    Long memberId = _member.getLong("id");
                    // 只
                    if (range == RangeEnum.ONLY) {
                        onlyIds.add(memberId);
                        continue;
                    }
                    // 直接下级
                    else if (range == RangeEnum.DIRECTSUB_EXCLUDE || range == RangeEnum.DIRECTSUB) {
                        _filter = new QFilter(parentIdField, "=", memberId);
                        if (range == RangeEnum.DIRECTSUB) {
                            _filter.or(idField, "=", memberId);
                        }
                    }
                    // 全部下级
                    else if (range == RangeEnum.ALL_EXCLUDE || range == RangeEnum.ALL) {
                        // The "!%" pattern matches longnumbers that start with this member's
                        // longnumber followed by '!'. For "A!B" it matches "A!B!C" but not "A!BC"
                        // or "A!B" itself, which is why self is added separately for ALL.
                        _filter = new QFilter("longnumber", "like", _member.getString("longnumber")
                                + "!%");
                        if (range == RangeEnum.ALL) {
                            _filter.or(idField, "=", memberId);
                        }
                    }
                    // 同级
                    else if (range == RangeEnum.PEERS_EXCLUDE || range == RangeEnum.PEERS) {
                        // Peers are matched through parentIdField, so view members compare
                        // parent member ids.
                        _filter = new QFilter(parentIdField, "=",
                                _member.getLong("parent.id"));
                        if (range == RangeEnum.PEERS_EXCLUDE) {
                            _filter.and(idField, "!=", memberId);
                        }
                    }
                    // 所有明细
                    else if (range == RangeEnum.ALL_DETAIL || range == RangeEnum.ALL_DETAIL_INCLUDE) {
                        _filter = new QFilter("longnumber", "like",
                                _member.getString("longnumber") + "!%");
                        _filter.and("isleaf", "=", "1");
                        // ALL_DETAIL adds the member itself only when it is a leaf, while
                        // ALL_DETAIL_INCLUDE always adds it.
                        if (range == RangeEnum.ALL_DETAIL_INCLUDE || (range == RangeEnum.ALL_DETAIL && _member.getBoolean("isleaf"))) {
                            _filter.or(idField, "=", memberId);
                        }
                    }
                    // 所有非明细
                    else if (range == RangeEnum.ALL_NOTDETAIL) {
                        // Descendants that are not leaves; the member itself is never included
                        // here.
                        _filter = new QFilter("longnumber", "like",
                                _member.getString("longnumber") + "!%");
                        _filter.and("isleaf", "=", "0");
                    }
                    // A filter built in this iteration is ORed into the running one. ONLY and
                    // unmatched codes leave _filter equal to prevFilter, so nothing merges. For
                    // example, {DIRECTSUB, PEERS} yields (parent = m or id = m) or (parent = m's
                    // parent).
                    if (prevFilter != null && _filter != prevFilter) {
                        prevFilter.or(_filter);
                        _filter = prevFilter;
                    }
                }
                // Each member's combined filter is ORed into the overall filter, so the result
                // matches any member's range.
                if (_filter != null) {
                    if (filter == null) {
                        filter = _filter;
                    } else {
                        filter.or(_filter);
                    }
                }
            }
            // All only-itself members are added as one IN clause instead of one condition each.
            if (!onlyIds.isEmpty()) {
                if (filter == null) {
                    filter = new QFilter(idField, "in", onlyIds);
                } else {
                    filter.or(idField, "in", onlyIds);
                }
            }
        }
        return filter;
    }

    /**
     * 返回排除成员id集合
     */
    public static Set<Long> getExcludeMemberId(String dimNumber, Long modelId, Long viewId,Map<Long, Set<Integer>> members){
        // The empty set returned here is immutable, so callers must not add to it.
        if (modelId == null||members == null ||members.isEmpty()) {
            return Collections.emptySet();
        }
        IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(modelId);
        Set<Long> result = new HashSet<>(16);
        for (Map.Entry<Long, Set<Integer>> entry : members.entrySet()) {
            for (Integer integer : entry.getValue()) {
                // ONLY adds the key itself with no lookup. Any other code is expanded by getMember
                // from the model cache, and the ids of the members it returns are collected;
                // duplicates across entries collapse in the set.
                if (RangeEnum.ONLY.getIndex()==integer) {
                    result.add(entry.getKey());
                }else{
                    List<Member> memberList = orCreate.getMember(dimNumber, viewId, entry.getKey(), integer);
                    if (CollectionUtils.isNotEmpty(memberList)) {
                        result.addAll(memberList.stream().map(x->x.getId()).collect(Collectors.toSet()));
                    }
                }
            }
        }
        return result;
    }

    /**
     * Same expansion as getExcludeMemberId, but the keys passed to getMember are member numbers
     * and the numbers of the returned members are collected.
     */
    public static Set<String> getExcludeMemberNum(Long modelId, String dimNumber, Long viewId,Map<String, Set<Integer>> excludeIdRanges){
        if (modelId == null ||dimNumber == null || excludeIdRanges.isEmpty()) {
            return Collections.emptySet();
        }
        IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(modelId);
        Set<String> result = new HashSet<>(16);
        for (Map.Entry<String, Set<Integer>> entry : excludeIdRanges.entrySet()) {
            for (Integer integer : entry.getValue()) {
                if (RangeEnum.ONLY.getIndex()==integer) {
                    result.add(entry.getKey());
                }else{
                    List<Member> memberList = orCreate.getMember(dimNumber, viewId, entry.getKey(), integer);
                    if (CollectionUtils.isNotEmpty(memberList)) {
                        result.addAll(memberList.stream().map(x->x.getNumber()).collect(Collectors.toSet()));
                    }
                }
            }
        }
        return result;
    }

    /**
     * 根据视图Id查询当前视图成员Id
     */
    public static Set<Long> queryViewMemberId(@NotNull Long modelId, Long viewId) {
        // A null viewId returns null, not an empty set, so callers must check for null.
        if (IDUtils.isNull(viewId)) {
            return null;
        }
        SqlBuilder sql = new SqlBuilder();
        // Matches the given view and any view whose fparentid is that view, keeping only rows with
        // fmembersource = '1'. It returns the view-member row ids (fid), whereas
        // queryBaseViewMemberId returns fmemberid.
        sql.append("select fid from t_eb_viewmember where fmodelid = ? and fviewid in (select fid from t_eb_dimensionview "
                + "where fparentid = ? or fid = ?) and fmembersource = '1'", new Object[] {modelId, viewId, viewId});
        // A linked set drops duplicates and keeps the order in which the database returned the
        // rows.
        Set<Long> viewMemberIds = Sets.newLinkedHashSetWithExpectedSize(1024);
        try (DataSet ds = DB.queryDataSet("queryViewMemberId", BgBaseConstant.epm, sql)) {
            if (ds != null) {
                for (Row row : ds) {
                    viewMemberIds.add(row.getLong("fid"));
                }
            }
        }
        return viewMemberIds;
    }

    /**
     * 查询基础视图成员id
     */
    public static Set<Long> queryBaseViewMemberId(@NotNull Long modelId, @NotNull Long dimensionId) {
        SqlBuilder sql = new SqlBuilder();
        // First step: find the views whose base view is one of this model and dimension's views
        // with fsource = '1'.
        sql.append("select fid from t_eb_dimensionview where fbaseviewid in "
                + "(select fid from t_eb_dimensionview where fmodelid = ? and fdimensionid = ? and fsource = '1')", new Object[] {modelId, dimensionId});
        Set<Long> viewIds = Sets.newLinkedHashSet();
        Set<Long> viewMemberIds = Sets.newLinkedHashSetWithExpectedSize(128);
        try (DataSet ds = DB.queryDataSet("queryViewMemberId", BgBaseConstant.epm, sql)) {
            if (ds != null) {
                for (Row row : ds) {
                    viewIds.add(row.getLong("fid"));
                }
            }
        }
        // With no such views, the second query is skipped and an empty set is returned, so no
        // empty IN list is ever built.
        if (!viewIds.isEmpty()) {
            sql = new SqlBuilder();
            // appendIn adds an fviewid IN clause over the collected view ids, and the member ids
            // (fmemberid) of those views' rows are gathered.
            sql.append("select fid, fmemberid from t_eb_viewmember where fmodelid = ? and ", new Object[] {modelId}).appendIn("fviewid",
                    viewIds.toArray()).append(" and fmembersource = '1'", new Object[0]);
            try (DataSet ds = DB.queryDataSet("queryViewMemberId", BgBaseConstant.epm, sql)) {
                if (ds != null) {
                    for (Row row : ds) {
                        viewMemberIds.add(row.getLong("fmemberid"));
                    }
                }
            }

        }
        return viewMemberIds;
    }

    /**
     * 打开多维度成员F7
     */
    public static void openMultiDimMemberF7(List<String> dimNums, Long modelId, Long bizModelId, boolean showVrMember, IFormView formView, Map<String, Object> formParam, CloseCallBack closeCallBack) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_batseldimgroupmemb");
        // Modal display means the picker blocks the calling view until it closes; any result
        // reaches the caller only through closeCallBack.
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("KEY_MODEL_ID", modelId);
        // The business model id is passed only when it is a non-empty id, so the form may not
        // receive that parameter at all.
        if (IDUtils.isNotEmptyLong(bizModelId)) {
            formShowParameter.setCustomParam("KEY_BUSMODEL_ID", bizModelId);
        }
        formShowParameter.setCustomParam("mutildimf7_dimNums", dimNums);
        formShowParameter.setCustomParam("mutildimf7_showVr", showVrMember);
        if (formParam != null) {
            // formParam is merged after the default parameters, so any of its entries with the
            // same key, such as KEY_MODEL_ID, replace them.
            formShowParameter.getCustomParams().putAll(formParam);
        }
        if (closeCallBack != null) {
            formShowParameter.setCloseCallBack(closeCallBack);
        }
        formView.showForm(formShowParameter);
    }
}
