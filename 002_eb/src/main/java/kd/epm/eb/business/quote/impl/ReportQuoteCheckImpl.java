/*
 * Builds a map from entity member ID to the set of report template IDs that refer to that member,
 * drawing on two sources. The first is the template assignments of every scheme assigned in the
 * model and org view, expanded through each assignment's range. The second is the task process
 * records in the view. Both private helpers only add to one shared map, so a member's set is the
 * union of both sources and their call order does not change the result. Keys are always drawn
 * from the requested member IDs.
 */
package kd.epm.eb.business.quote.impl;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.quote.CheckQuote;
import kd.epm.eb.business.quote.ICustomQuoteCheck;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.reportprocess.helper.SchemeRecordDeleteEntityHelper;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;

import org.jetbrains.annotations.NotNull;

/**
 * 报表模版引用的成员
 */

public class ReportQuoteCheckImpl implements ICustomQuoteCheck {

    @Override
    public Map<Long, Set<Long>> getResourceMap(@NotNull CheckQuote checkQuote, @NotNull Object[] checkParam) {
        // If the check does not cover reports, no template references are reported at all.
        if (!checkQuote.getCheckReport()) {
            return Maps.newHashMap();
        }
        return getResourceMap(checkQuote.getModelId(), checkQuote.getViewId(), checkQuote.getMemberIds());
    }

    /**
     * Public overload usable without a CheckQuote; it returns a fresh map on every call.
     */
    public Map<Long, Set<Long>> getResourceMap(Long modelId, Long viewId, Set<Long> memberIds) {
        Map<Long, Set<Long>> memberMap = Maps.newHashMap();
        this.getSchemeResourceMap(modelId, viewId, memberIds, memberMap);
        this.getTaskRptQuote(viewId, memberIds, memberMap);
        return memberMap;
    }

    /**
     * For each template assignment row of the model's schemes, works out which requested members
     * the row's entity range covers and records its template under each of them.
     */
    private void getSchemeResourceMap(Long modelId, Long viewId, Set<Long> memeberIds, Map<Long, Set<Long>> memberMap) {
        if (IDUtils.isNull(modelId) || CollectionUtils.isEmpty(memeberIds)) {
            return;
        }

        //查询所有分配方案
        QFilter qFilter = new QFilter("model", "=", modelId);
        // Only schemes belonging to the given org view are considered.
        qFilter.and("scheme.orgview.id", "=", viewId);

        DynamicObject[] query = BusinessDataServiceHelper.load("eb_schemeassign", "scheme.id as id", new QFilter[]{qFilter});
        if (query == null || query.length <= 0) {
            return;
        }

        Set<Long> id = Arrays.stream(query)
                .map(x -> x.getLong("scheme.id"))
                .collect(Collectors.toSet());

        // 获取所有方案的 非指定实体报表模版
        QFilter schemeIdFilter = new QFilter("scheme.id", "in", id);

        // 树状的分配，实体范围一般都是成员
        DynamicObjectCollection load = QueryServiceHelper.query("eb_templateorg",
                "id,template.id,org.id,orgrange,templatetype,applytemplate.id", new QFilter[]{schemeIdFilter});
        if (load == null || load.size() <= 0) {
            return;
        }
        // Exclusion lists are only fetched for range-based rows, because an ONLY row names exactly
        // one member and has nothing to exclude.
        List<Object> recordIdList = load.stream()
                .filter(x -> !RangeEnum.ONLY.getIndStr().equals(x.getString("orgrange")))
                .map(x -> x.getLong("id")) // 获取记录ID
                .collect(Collectors.toList());

        //获取排除的成员列表
        Map<Long, Set<Long>> recordDeleteEntity = SchemeRecordDeleteEntityHelper.queryDeleteEntityByRecordId(recordIdList);
        //获取成员
        IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(modelId);

        for (DynamicObject dynamicObject : load) {

            int rangetype = dynamicObject.getInt("orgrange");  // 分配范围
            long org = dynamicObject.getLong("org.id");
            String templatetype = dynamicObject.getString("templatetype");
            // Template type "0" takes the template field; any other type takes the applied
            // template field.
            Long templateId = "0".equals(templatetype) ? dynamicObject.getLong("template.id") : dynamicObject.getLong("applytemplate.id");// 报表模版id;

            // With ONLY range the assigned org is the sole covered member, so it is recorded only
            // if it was requested.
            if (rangetype == RangeEnum.ONLY.getIndex()) {// 直接获取
                if (memeberIds.contains(org)) {
                    Set<Long> set = memberMap.computeIfAbsent(org, k -> new HashSet<>());
                    set.add(templateId);
                }
                continue;
            }

            // An org that no longer resolves in the entity dimension of this view is skipped.
            Member member = orCreate.getMember(SysDimensionEnum.Entity.getNumber(), viewId, Long.valueOf(org));
            if (member == null) {
                continue;
            }
            //所有直属的成员列表
            List<Member> memberList = orCreate.getMember(SysDimensionEnum.Entity.getNumber(), viewId, member.getNumber(), rangetype);
            // Members whose numbers end with "offsetentry" never receive the template.
            Set<Long> collect = memberList.stream()
                    .filter(m -> !m.getNumber().endsWith("offsetentry"))
                    .map(BaseCache::getId)
                    .collect(Collectors.toSet());
            //去掉被排除的
            Set<Long> deleteSet = recordDeleteEntity.get(dynamicObject.getLong("id"));
            // Example: the range covers {11, 12, 13} and the record excludes {13}, leaving {11,
            // 12}; with requested members {12} only 12 gets the template.
            if (CollectionUtils.isNotEmpty(deleteSet)) {
                collect.removeAll(deleteSet);
            }

            // The key is each requested member the range covers: if org 10 covers requested
            // member 12, the template is recorded under 12.
            collect.retainAll(memeberIds);
            for (Long covered : collect) {
                Set<Long> set = memberMap.computeIfAbsent(covered, k -> new HashSet<>());
                set.add(templateId);
            }
        } //end-foreach-orgtmplt

    } // end-method


    /**
     * Adds templates from task process rows, keyed by the row's org.
     */
    private void getTaskRptQuote(Long viewId, Set<Long> memberIds, Map<Long, Set<Long>> memberMap) {
        if (CollectionUtils.isEmpty(memberIds)) {
            return;
        }
        // 维表无需考虑
        // 添加人工录入模版引用
        QFilter viewFilter = new QFilter("orgview", "=", viewId);
        QFilter orgFilter = new QFilter("org", "in", memberIds);
        // The org filter keeps every key inside the requested members; the view filter keeps rows
        // of other org views out.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("eb_taskprocess", "org,template", new QFilter[]{viewFilter, orgFilter});
        for (DynamicObject dynamicObject : dynamicObjects) {
            Set<Long> longs = memberMap.computeIfAbsent(dynamicObject.getLong("org"), v -> new HashSet(16));
            longs.add(dynamicObject.getLong("template"));//模板ID
        }
    }

}
