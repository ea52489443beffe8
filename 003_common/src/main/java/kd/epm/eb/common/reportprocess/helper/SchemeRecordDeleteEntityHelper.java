package kd.epm.eb.common.reportprocess.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Organizations taken out of a scheme's template organization range (eb_schemerecorddelentity:
 * record, the eb_templateorg row; entity, the organization left out).
 */
public class SchemeRecordDeleteEntityHelper {

    /**
     * Every query here reads this entity; the field names "record" and "entity" in the select and
     * the filter belong to it.
     */
    public static final String ENTITY = "eb_schemerecorddelentity";

    /**
     * Template organization record id to the ids of the organizations left out of its range.
     */
    public static Map<Long, Set<Long>> queryDeleteEntityByRecordId(List<Object> recordIds) {
        Map<Long, Set<Long>> result = new HashMap<>(16);
        // Null or empty ids give an empty, still mutable map without running a query.
        if (recordIds == null || recordIds.isEmpty()) {
            return result;
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY, "record, entity",
                new QFilter("record", "in", recordIds).toArray());
        for (DynamicObject row : rows) {
            // Rows of one record collect into one set, so a repeated organization is kept once.
            result.computeIfAbsent(row.getLong("record"), key -> new HashSet<>(16)).add(row.getLong("entity"));
        }
        return result;
    }
}
