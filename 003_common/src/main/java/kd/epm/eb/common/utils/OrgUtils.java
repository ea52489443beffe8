/*
 * Reads organisation structure rows. getParentIds climbs the parent chain with one query per
 * level, and getOrgUnitMapByNums maps organisation numbers to their rows with a single cached
 * load.
 */
package kd.epm.eb.common.utils;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;

/**
 * 组织结构（如 bos_org_structure：每行一个组织 org 及其上级组织 parent）的查询
 */
public class OrgUtils {

    /**
     * 组织的所有上级组织ID（逐级向上，直到没有上级）；includeSelf 时包含组织自己。
     * 结构中每个组织只有一行，视图类型只说明查的是哪种组织视图。
     */
    public static Set<Long> getParentIds(String entityNumber, Long orgId, boolean includeSelf, OrgViewTypeEnum viewType) {
        Set<Long> parentIds = new LinkedHashSet<>(16);
        // An id that IDUtils treats as empty gives an empty set, even when includeSelf is set.
        if (IDUtils.isEmptyLong(orgId)) {
            return parentIds;
        }
        if (includeSelf) {
            parentIds.add(orgId);
        }
        // visited ends the loop if the chain loops back. For a cycle A→B→A without includeSelf,
        // the result is [B, A], and the loop stops when A comes up a second time.
        Set<Long> visited = new LinkedHashSet<>(16);
        Long current = orgId;
        while (IDUtils.isNotEmptyLong(current) && visited.add(current)) {
            DynamicObjectCollection rows = QueryServiceHelper.query(entityNumber, "org,parent",
                    new QFilter[]{new QFilter("org", "=", current)});
            // Only the first row for the organisation is read. If there is no row or the parent is
            // empty, the climb stops at the top.
            Long parentId = rows == null || rows.isEmpty() ? 0L : IDUtils.toLong(rows.get(0).get("parent"));
            if (IDUtils.isEmptyLong(parentId)) {
                break;
            }
            parentIds.add(parentId);
            current = parentId;
        }
        return parentIds;
    }

    /**
     * 按组织编码取组织结构的行：组织编码 -> 行
     */
    public static Map<String, DynamicObject> getOrgUnitMapByNums(String entityNumber, String orgUnitType, Set<String> numbers) {
        Map<String, DynamicObject> result = new HashMap<>(16);
        if (numbers == null || numbers.isEmpty()) {
            return result;
        }
        Map<Object, DynamicObject> rows = BusinessDataServiceHelper.loadFromCache(entityNumber, "id,number,name,org,parent",
                new QFilter[]{new QFilter("org.number", "in", numbers)});
        for (DynamicObject row : rows.values()) {
            DynamicObject org = row.getDynamicObject("org");
            // The key is the linked org's number, or the row's own number when the org reference
            // is null. Rows with neither are dropped, and a later row with the same number
            // replaces an earlier one.
            String number = org != null ? org.getString("number") : row.getString("number");
            if (number != null) {
                result.put(number, row);
            }
        }
        return result;
    }
}
