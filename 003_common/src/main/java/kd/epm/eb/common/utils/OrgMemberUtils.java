/*
 * Expands organisation selections through the Entity dimension of the model cache, then loads the
 * rows of the resulting members in one batch. The rows are returned in first-seen order.
 */
package kd.epm.eb.common.utils;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * 组织（Entity 维度）成员的选择
 */
public class OrgMemberUtils {

    /**
     * The organisation members selected: each selection is {member id, range code}, the range
     * expanding the member (RangeEnum values, e.g. "10" the member only). Returns the member rows
     * keyed by id.
     */
    public static Map<Long, DynamicObject> getSelectOrgUnits(Long modelId, Collection<Object[]> selOrgs) {
        Map<Long, DynamicObject> result = new LinkedHashMap<>();
        if (selOrgs == null || selOrgs.isEmpty()) {
            return result;
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        String entity = SysDimensionEnum.Entity.getNumber();
        Set<Long> ids = new LinkedHashSet<>();
        for (Object[] sel : selOrgs) {
            // sel[0] is the member id. A missing or null range defaults to 10, and a range that is
            // not numeric makes parseInt throw NumberFormatException.
            Long orgId = IDUtils.toLong(sel[0]);
            int range = sel.length > 1 && sel[1] != null ? Integer.parseInt(sel[1].toString()) : 10;
            // The lookup uses view id 0L. Collecting ids in a LinkedHashSet means overlapping
            // selections, such as a parent with its descendants plus one of those children, load
            // each member only once.
            for (Member member : modelCache.getMember(entity, 0L, orgId, range)) {
                ids.add(member.getId());
            }
        }
        if (!ids.isEmpty()) {
            // A single load covers all ids. Looping over ids rather than over the returned map
            // keeps the expansion order, and ids with no row are left out.
            Map<Object, DynamicObject> rows = BusinessDataServiceHelper.loadFromCache(
                    SysDimensionEnum.Entity.getMemberTreemodel(), new QFilter[]{new QFilter("id", "in", ids)});
            for (Long id : ids) {
                DynamicObject row = rows.get(id);
                if (row != null) {
                    result.put(id, row);
                }
            }
        }
        return result;
    }
}
