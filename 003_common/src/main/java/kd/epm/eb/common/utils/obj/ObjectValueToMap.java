package kd.epm.eb.common.utils.obj;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;

/**
 * Flattens a bill into rows of selected values, as a query over the bill would: a field of the
 * head ("org.number") has one value, a field of an entry ("entryentity.amount") or of a sub-entry
 * ("entryentity.subentryentity.amount") one per row. There is one row per row of the deepest entry
 * the fields reach (one row when they reach none), each map keyed by the fields as given. Fields of
 * a second entry, or names the bill does not have, are reported in getErrorMessage and left out; a
 * reached entry without rows gives no rows and emptyEntryErrMessage.
 */
public class ObjectValueToMap {

    /** Set when an entry the fields reach has no rows. */
    public String emptyEntryErrMessage = null;

    /**
     * Messages pile up across calls on one instance, kept in order with repeats dropped. execute
     * never clears them, nor emptyEntryErrMessage.
     */
    private final Set<String> errorMessage = new LinkedHashSet<>();

    public Set<String> getErrorMessage() {
        return errorMessage;
    }

    public List<Map<String, Object>> execute(DynamicObject model, String[] fields) {
        List<Map<String, Object>> rows = new ArrayList<>(16);
        // A null bill or null fields give no rows at all. Fields that reach no entry still give
        // one row.
        if (model == null || fields == null) {
            return rows;
        }
        List<String> selects = new ArrayList<>(fields.length);
        for (String field : fields) {
            // Fields are trimmed, and blanks and repeats are dropped with the first order kept. "
            // org.number" and "org.number" give one field.
            if (field != null && !field.trim().isEmpty() && !selects.contains(field.trim())) {
                selects.add(field.trim());
            }
        }
        // The entry path: the entry of the first entry field, and its sub-entry when a field reaches it.
        String entry = null;
        String subEntry = null;
        for (String field : selects) {
            String[] parts = field.split("\\.");
            // The first entry field fixes the entry. Fields on any other entry are reported below
            // and left out.
            if (parts.length > 1 && isCollection(model, parts[0])) {
                if (entry == null) {
                    entry = parts[0];
                }
                // The sub-entry is detected on the entry's first row. With no rows there is none,
                // and the empty-entry path below returns no rows anyway. A field reaching a second
                // sub-entry of the same entry is read as a plain entry field.
                if (entry.equals(parts[0]) && parts.length > 2 && subEntry == null
                        && isCollection(firstRowOrNull(model, entry), parts[1])) {
                    subEntry = parts[1];
                }
            }
        }
        List<String> headFields = new ArrayList<>(selects.size());
        List<String> entryFields = new ArrayList<>(selects.size());
        List<String> subEntryFields = new ArrayList<>(selects.size());
        for (String field : selects) {
            String[] parts = field.split("\\.");
            if (parts.length > 1 && isCollection(model, parts[0])) {
                if (!parts[0].equals(entry)) {
                    errorMessage.add(ResManager.loadResFormat("字段%1与%2不在同一分录。", "ObjectValueToMap_0", "epm-eb-common", new Object[] {field, entry}));
                } else if (subEntry != null && parts.length > 2 && parts[1].equals(subEntry)) {
                    subEntryFields.add(field);
                } else {
                    entryFields.add(field);
                }
            } else if (!hasProperty(model, parts[0])) {
                errorMessage.add(ResManager.loadResFormat("字段%1不存在。", "ObjectValueToMap_1", "epm-eb-common", new Object[] {field}));
            } else {
                headFields.add(field);
            }
        }
        Map<String, Object> head = new LinkedHashMap<>(selects.size());
        for (String field : headFields) {
            head.put(field, model.get(field));
        }
        // With no entry field there is exactly one row, even when every field was rejected and the
        // map is empty.
        if (entry == null) {
            rows.add(head);
            return rows;
        }
        DynamicObjectCollection entryRows = model.getDynamicObjectCollection(entry);
        if (entryRows == null || entryRows.isEmpty()) {
            // No rows at all are returned, so the head values are not returned either.
            emptyEntryErrMessage = ResManager.loadResFormat("分录%1没有数据。", "ObjectValueToMap_2", "epm-eb-common", new Object[] {entry});
            return rows;
        }
        // For "entryentity" (11 characters) the prefix is 12, and "entryentity.amount" is read as
        // "amount".
        int entryPrefix = entry.length() + 1;
        for (DynamicObject entryRow : entryRows) {
            // Each row starts from its own copy of the head values, so rows never share a map.
            Map<String, Object> row = new LinkedHashMap<>(head);
            for (String field : entryFields) {
                row.put(field, entryRow.get(field.substring(entryPrefix)));
            }
            if (subEntry == null) {
                rows.add(row);
                continue;
            }
            DynamicObjectCollection subRows = entryRow.getDynamicObjectCollection(subEntry);
            if (subRows == null || subRows.isEmpty()) {
                emptyEntryErrMessage = ResManager.loadResFormat("分录%1没有数据。", "ObjectValueToMap_2", "epm-eb-common", new Object[] {entry + "." + subEntry});
                // An entry row without sub-rows adds no row. Other entry rows still add theirs,
                // and the message names the last empty one.
                continue;
            }
            // For "subentryentity" (14 characters) under "entryentity" this is 12 + 14 + 1 = 27,
            // so "entryentity.subentryentity.amount" is read as "amount".
            int subPrefix = entryPrefix + subEntry.length() + 1;
            for (DynamicObject subRow : subRows) {
                Map<String, Object> subMap = new LinkedHashMap<>(row);
                for (String field : subEntryFields) {
                    subMap.put(field, subRow.get(field.substring(subPrefix)));
                }
                rows.add(subMap);
            }
        }
        return rows;
    }

    /**
     * Package-private for ObjectUtils. A null object or a null type gives false.
     */
    static boolean isCollection(DynamicObject obj, String name) {
        if (obj == null) {
            return false;
        }
        IDataEntityProperty property = obj.getDynamicObjectType() == null ? null : obj.getDynamicObjectType().getProperties().get(name);
        return property instanceof ICollectionProperty;
    }

    private static DynamicObject firstRowOrNull(DynamicObject obj, String entry) {
        DynamicObjectCollection rows = obj.getDynamicObjectCollection(entry);
        return rows == null || rows.isEmpty() ? null : rows.get(0);
    }

    /** True when the bill's type has the property, or declares none at all. */
    private static boolean hasProperty(DynamicObject obj, String name) {
        if (obj.getDynamicObjectType() == null) {
            return true;
        }
        DataEntityPropertyCollection properties = obj.getDynamicObjectType().getProperties();
        return properties.isEmpty() || properties.get(name) != null || obj.get(name) != null;
    }
}
