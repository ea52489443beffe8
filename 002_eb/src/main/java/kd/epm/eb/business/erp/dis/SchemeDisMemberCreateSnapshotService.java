/*
 * Builds the member snapshot for a distribution scheme. It gathers the selected members for each
 * dimension and view, checks that each view member referencing another view also has its
 * counterpart selected there, and then writes one snapshot row per member. createBizSnapshot
 * drives the flow. createBaseMembers merges base-member data and property value ids into the
 * view-member records, and saveMemberDto turns each record into a row on the shared snapshot
 * builder. In check-only mode the same checks run and error records are still collected, but
 * nothing is added to or saved by the builder. Any reference error ends the method before any
 * member row is built.
 */
package kd.epm.eb.business.erp.dis;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.bailorg.entity.SimpleObject;
import kd.epm.eb.business.erp.dto.DisSchemeContext;
import kd.epm.eb.business.erp.dto.ErpDisMemberReplaceDto;
import kd.epm.eb.business.erp.dto.MemberSnapshotDto;
import kd.epm.eb.business.erp.enums.BizEntityLoadProperty;
import kd.epm.eb.business.erp.enums.EbStrategyEnum;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.epbs.business.erp.bean.McDisSchemeDetailBean;
import kd.epm.epbs.business.erp.bean.McSnapshotBean;
import kd.epm.epbs.business.erp.bean.McSnapshotDynamicBuilder;
import kd.epm.epbs.business.erp.bean.McStrategyBean;

/**
 * 维度成员数据快照
 */
public class SchemeDisMemberCreateSnapshotService extends AbstractSchemeDisCreateSnapService {

    private static final Log log = LogFactory.getLog(SchemeDisMemberCreateSnapshotService.class);

    public SchemeDisMemberCreateSnapshotService(DisSchemeContext disSchemeContext, McSnapshotDynamicBuilder mcSnapshotDynamicBuilder, List<McDisSchemeDetailBean> mcDisSchemeDetailBeans) {
        super(disSchemeContext, mcSnapshotDynamicBuilder, mcDisSchemeDetailBeans);
    }

    /**
     * Works in this order: flush the builder, collect member ids, validate view references, load
     * property values, then write rows batch by batch.
     */
    @Override
    public void createBizSnapshot() {
        // Saves whatever the builder already holds before any member rows are queued; this is
        // skipped in check-only mode.
        if (!isOnlyCheck()) {
            getSnapShotBuilder().save();
        }

        DisSchemeContext disSchemeContext = getDisSchemeContext();
        IModelCacheHelper modelCacheHelper = getModelCache();
        Map<String, Map<Long, List<Long>>> selectedMemberIds = disSchemeContext.getSelectedMemberIds();

        // Maps dimension number to view id to member id set; the validation pass and the write
        // pass both read this map.
        Map<String, Map<Long, Set<Long>>> allSelectMemberIds = new HashMap<>(16);
        //预算期间维度加入除根成员外的所有成员
        Set<Long> budgetPeriodIds = new HashSet<>(16);
        modelCacheHelper
            .getDimension(SysDimensionEnum.BudgetPeriod.getNumber())
            .getAllMembers()
            .forEach(f -> budgetPeriodIds.add(f.getId()));

        // Removes the root, which is the member the cache returns for view 0 and the dimension's
        // own number.
        budgetPeriodIds.remove(modelCacheHelper.
            getDimension(SysDimensionEnum.BudgetPeriod.getNumber()).
            getMember(0L, SysDimensionEnum.BudgetPeriod.getNumber()).getId());

        // Budget period members sit under view 0, so any selected budget period ids on view 0
        // later merge into this same set.
        allSelectMemberIds.computeIfAbsent(SysDimensionEnum.BudgetPeriod.getNumber(), f -> new HashMap<>(1)).put(0L, budgetPeriodIds);

        for (Map.Entry<String, Map<Long, List<Long>>> entry : selectedMemberIds.entrySet()) {
            String dimNumber = entry.getKey();
            Map<Long, List<Long>> memberIds = entry.getValue();
            Map<Long, Set<Long>> allViewIds = allSelectMemberIds.computeIfAbsent(dimNumber, k -> new HashMap<>(16));
            for (Map.Entry<Long, List<Long>> entry1 : memberIds.entrySet()) {
                Long viewId = entry1.getKey();
                // Account members are always grouped under view 0, so selections made under
                // several Account views end up in one set.
                if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
                    viewId = 0L;
                }
                List<Long> memberIdList = entry1.getValue();
                if (memberIdList == null || memberIdList.isEmpty()) {
                    continue;
                }
                // The set starts with the selected ids, so a selected member stays in the set even
                // if the cache returns nothing for it.
                Set<Long> allMemberIds = new HashSet<>(memberIdList);
                for (Long memberId : memberIdList) {
                    // Adds every member the cache returns for RangeEnum.ALL around the selected
                    // id; a null or empty result leaves only the selected id.
                    List<Member> members = modelCacheHelper.getMember(dimNumber, viewId, memberId, RangeEnum.ALL.getIndex());
                    if (members == null || members.isEmpty()) {
                        continue;
                    }
                    members.forEach(f -> allMemberIds.add(f.getId()));
                }

                // Merges into an existing set for the same view; for example, Account views 5 and
                // 7 both land in the view-0 set.
                if (allViewIds.containsKey(viewId)) {
                    allViewIds.get(viewId).addAll(allMemberIds);
                } else {
                    allViewIds.put(viewId, allMemberIds);
                }
            }
        }

        Map<Long, String> viewNames = new HashMap<>(16);

        // View id to view name for this model; the names are used only in the error messages
        // below.
        QFilter filter = new QFilter("model", QCP.equals, disSchemeContext.getSchemeBean().getModelId());
        try (DataSet ds = QueryServiceHelper.queryDataSet("queryViewName", BizEntityLoadProperty.EB_DIMENSION_VIEW.getEntityNumber(),
            "id,name", filter.toArray(), null)) {
            while (ds != null && ds.hasNext()) {
                Row row = ds.next();
                viewNames.put(row.getLong("id"), row.getString("name"));
            }
        }

        boolean hasError = false;
        for (Map.Entry<String, Map<Long, Set<Long>>> entry : allSelectMemberIds.entrySet()) {
            String dimNumber = entry.getKey();
            // Dimensions without views cannot reference a view, so they skip the check.
            if (View.NoViewDimNums.contains(dimNumber)) {
                continue;
            }
            Map<Long, Set<Long>> allViewIds = entry.getValue();
            for (Map.Entry<Long, Set<Long>> entry1 : allViewIds.entrySet()) {
                Long viewId = entry1.getKey();
                Set<Long> allMemberIds = entry1.getValue();
                if (allMemberIds == null || allMemberIds.isEmpty()) {
                    continue;
                }
                for (Long memberId : allMemberIds) {
                    Member member = modelCacheHelper.getMember(dimNumber, viewId, memberId);
                    if (member == null) {
                        continue;
                    }
                    // Only members that carry a reference view id are checked.
                    if (!IDUtils.isNotNull(member.getRefViewId())) {
                        continue;
                    }
                    // Passes when the same member id is also selected under the referenced view;
                    // for example, member 42 in view 5 that references view 3 needs 42 in the
                    // view-3 set.
                    if (allViewIds.get(member.getRefViewId()) != null &&
                        allViewIds.get(member.getRefViewId()).contains(memberId)) {
                        continue;
                    }

                    // Each failing member adds one error record, and the loop keeps going so that
                    // all failures are reported together.
                    hasError = true;
                    ErpDisMemberReplaceDto dto = new ErpDisMemberReplaceDto(BizEntityLoadProperty.MEMBER_VIEWMEMBER.getEntityNumber(),
                        new SimpleObject(member.getId(), member.getName(), member.getNumber()), member.getDimension().getId(),
                        viewId,
                        ResManager.loadResFormat("维度成员“%1”引用来源视图“%2”对应的维度成员未选择。",
                            "SchemeDisMemberCreateSnapshotService_1", "epm-eb-business",
                            member.getName(), viewNames.get(member.getRefViewId())));
                    addDisMemberReplaceDto(dto);
                }
            }
        }

        // If any error was found, no property values are loaded and no member rows are written.
        if (hasError) {
            return;
        }
        //加载成员属性值
        Map<Long, List<Long>> propertyValueIds = new HashMap<>(16);
        SqlBuilder sql = new SqlBuilder();

        // Rows are grouped by fid, and each list keeps fseq order; createBaseMembers later reads
        // this map by member id.
        sql.append(
            "select fid,fpropertyvalueid from t_eb_memberpropertyvalue " +
                "where fpropertyvalueid in (select fid from " +
                "t_eb_custompropertyvalue tec2 where fpropertyid in (select fid from t_eb_customproperty tec where fmodelid = ?)) " +
                "order by fseq", disSchemeContext.getSchemeBean().getModelId());

        try (DataSet ds = DB.queryDataSet("queryMemberPropValue", BgBaseConstant.epm, sql)) {
            while (ds != null && ds.hasNext()) {
                Row row = ds.next();
                Long propertyValueId = row.getLong("fpropertyvalueid");
                Long propertyId = row.getLong("fid");
                List<Long> list = propertyValueIds.computeIfAbsent(propertyId, k -> new ArrayList<>());
                list.add(propertyValueId);
            }
        }

        // Without a MEMBER strategy bean the method logs and ends after validation, without
        // writing any member rows.
        McStrategyBean strategyBean = getStrategyBeans().get(EbStrategyEnum.MEMBER.getNumber());
        if (strategyBean == null) {
            SchemeDisMemberCreateSnapshotService.log.info("strategyBean-null:" + EbStrategyEnum.MEMBER.getNumber());
            return;
        }
        for (Map.Entry<String, Map<Long, Set<Long>>> entry : allSelectMemberIds.entrySet()) {
            String dimNumber = entry.getKey();
            Long dimensionId = modelCacheHelper.getDimension(dimNumber).getId();
            Map<Long, Set<Long>> allViewIds = entry.getValue();
            for (Map.Entry<Long, Set<Long>> entry1 : allViewIds.entrySet()) {
                Long viewId = entry1.getKey();
                Set<Long> allMemberIds = entry1.getValue();
                if (allMemberIds == null || allMemberIds.isEmpty()) {
                    continue;
                }
                // Each query takes at most 1000 ids; for example, 2500 ids become batches of 1000,
                // 1000 and 500, and each batch is saved on its own.
                List<List<Long>> partition = Lists.partition(new ArrayList<>(allMemberIds), 1000);
                for (List<Long> list : partition) {
                    //有视图的维度先查询视图成员，再补充基础成员
                    if (!View.NoViewDimNums.contains(dimNumber)) {
                        QFBuilder builder1 = new QFBuilder("model", QCP.equals, disSchemeContext.getSchemeBean().getModelId());
                        builder1.and("dimension", QCP.equals, dimensionId);
                        builder1.and("view", QCP.equals, viewId);
                        builder1.and("memberid", QCP.in, list.toArray());
                        // Maps memberid to the serialized view-member record. If no record is
                        // found, the batch writes nothing, not even base member data.
                        Map<Long, String> memberMap = this.loadDynamicObject(BizEntityLoadProperty.MEMBER_VIEWMEMBER, builder1, "memberid");
                        if (memberMap != null && !memberMap.isEmpty()) {
                            List<Long> baseMemberIds = new ArrayList<>(16);
                            Map<Long, MemberSnapshotDto> memberDtoMap = new HashMap<>(memberMap.size());
                            for (Map.Entry<Long, String> mentry : memberMap.entrySet()) {
                                MemberSnapshotDto memberDto = new MemberSnapshotDto();
                                memberDto.setDimensionId(dimensionId);
                                memberDto.setViewId(viewId);
                                memberDto.setViewMember(mentry.getValue());
                                memberDto.setEntityNumber(BizEntityLoadProperty.MEMBER_VIEWMEMBER.getEntityNumber());
                                Long refViewId = 0L;
                                // The reference view id is read from the nested refview.id entry,
                                // and stays 0 when that entry is missing or is not a map.
                                Map<String, Object> map = JSONUtils.parse(mentry.getValue(), HashMap.class);
                                if (map != null && map.get("refview") instanceof Map) {
                                    refViewId = IDUtils.toLong(((Map) map.get("refview")).get("id"));
                                }
                                Long refViewId1 = IDUtils.toLong(JSONUtils.parse(mentry.getValue(), HashMap.class).get("refviewid"));
                                memberDto.setRefViewId(refViewId);
                                memberDtoMap.put(mentry.getKey(), memberDto);
                                // Only view members without a reference get base-member data and
                                // property values; those that reference another view keep only
                                // their view-member record.
                                if (IDUtils.isNull(refViewId)) {
                                    baseMemberIds.add(mentry.getKey());
                                }
                            }
                            if (!baseMemberIds.isEmpty()) {
                                memberDtoMap = this.createBaseMembers(dimNumber, viewId, new HashSet<>(baseMemberIds), memberDtoMap, modelCacheHelper, propertyValueIds);
                            }
                            this.saveMemberDto(memberDtoMap, disSchemeContext.getSchemeBean().getId(), strategyBean.getNumber());
                        }
                    } else {
                        // Dimensions without views build records from the base member entity
                        // alone, using the view id from the map (0 for budget period).
                        Map<Long, MemberSnapshotDto> memberDtoMap = this.createBaseMembers(dimNumber, viewId, new HashSet<>(list), null, modelCacheHelper, propertyValueIds);
                        this.saveMemberDto(memberDtoMap, disSchemeContext.getSchemeBean().getId(), strategyBean.getNumber());
                    }
                }
            }
        }
    }

    /**
     * Builds one detail bean per record, keyed by member id, with the record as JSON config. In
     * check-only mode the beans are discarded; otherwise each becomes a builder row with the
     * config as big text, and the builder is saved once per call, which means once per batch.
     */
    private void saveMemberDto(Map<Long, MemberSnapshotDto> memberDtoMap, Long schemeId, String strategyNum) {
        for (Map.Entry<Long, MemberSnapshotDto> entry : memberDtoMap.entrySet()) {
            McDisSchemeDetailBean bean = new McDisSchemeDetailBean();
            bean.setSchemeId(schemeId);
            bean.setStrategyNum(strategyNum);
            bean.setConfig(JSONUtils.toString(entry.getValue()));
            bean.setBizId(entry.getKey());
            bean.setEntityNumber(entry.getValue().getEntityNumber());
            if (!isOnlyCheck()) {
                getSnapShotBuilder()
                    .newDy(bean)
                    .setBiz(bean.getBizId())
                    .setBigText(null, bean.getConfig());
            }
        }

        if (!isOnlyCheck()) {
            getSnapShotBuilder().save();
        }
    }

    /**
     * Returns a copy of the view-member map enriched with base member data. The copy comes back
     * unchanged when the dimension number is empty, there are no ids, the cache is null, the
     * dimension is unknown, or its member entity has no load property.
     */
    private Map<Long, MemberSnapshotDto> createBaseMembers(String dimNumber, Long viewId,
                                                           Set<Long> memberIds, Map<Long, MemberSnapshotDto> viewMemberDtoMap,
                                                           IModelCacheHelper modelCacheHelper,
                                                           Map<Long, List<Long>> propertyValueIds) {
        Map<Long, MemberSnapshotDto> result = new HashMap<>(16);
        if (viewMemberDtoMap != null) {
            result.putAll(viewMemberDtoMap);
        }
        if (StringUtils.isEmpty(dimNumber)
            || memberIds == null || memberIds.isEmpty()
            || modelCacheHelper == null) {
            return result;
        }

        Dimension dimension = modelCacheHelper.getDimension(dimNumber);
        if (dimension == null) {
            SchemeDisMemberCreateSnapshotService.log.error("dimesion-null：" + dimNumber);
            return result;
        }

        BizEntityLoadProperty loadProp = BizEntityLoadProperty.indexByEntityNumber(dimension.getMemberModel());
        if (loadProp == null) {
            SchemeDisMemberCreateSnapshotService.log.error("loadprop-null：" + dimNumber);
            return result;
        }

        // Queries the dimension's own member entity by id rather than the view-member entity.
        QFBuilder builder = new QFBuilder("id", QCP.in, memberIds);
        Map<Long, String> members = this.loadDynamicObject(loadProp, builder, "id");
        for (Map.Entry<Long, String> entry : members.entrySet()) {
            // An existing view-member record is reused so that base data joins it; otherwise a new
            // record is created, still tagged with the view-member entity number. Ids the query
            // does not return get no base data.
            MemberSnapshotDto dto = result.get(entry.getKey());
            if (dto == null) {
                dto = new MemberSnapshotDto();
                dto.setDimensionId(dimension.getId());
                dto.setViewId(viewId);
                dto.setEntityNumber(BizEntityLoadProperty.MEMBER_VIEWMEMBER.getEntityNumber());
                result.put(entry.getKey(), dto);
            }
            dto.setMember(entry.getValue());
            // This is null when the member has no entry in the property value map.
            dto.setPropertyValueIds(propertyValueIds.get(entry.getKey()));
        }
        return result;
    }

    /**
     * Member rows carry their data in the config written by saveMemberDto, so nothing is added
     * here.
     */
    @Override
    public void fillMcSnapShotBeanOtherInfo(McSnapshotBean mcSnapshotBean, BizEntityLoadProperty bizEntity, DynamicObject obj, boolean onlyCheck) {
        //成员无需要其他特殊加载。
    }

    /**
     * createBizSnapshot looks up its strategy bean under this same MEMBER number.
     */
    @Override
    public EbStrategyEnum getStrategyEnum() {
        return EbStrategyEnum.MEMBER;
    }
}
