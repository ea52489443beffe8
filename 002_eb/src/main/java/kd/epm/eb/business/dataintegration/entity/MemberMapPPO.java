/*
 * Builds lookup tables from a stored member mapping object. Each enabled row maps a source key to
 * a pair of target number and target name. Every row goes into one flat map, and also into a map
 * grouped by the row's source field. The lookup methods read the flat map, or, when source fields
 * are checked, the group for one field.
 */
package kd.epm.eb.business.dataintegration.entity;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.epm.eb.common.Pair;

import org.apache.commons.lang3.StringUtils;

/**
 * 成员映射（eb_integration_map）：启用的映射行（entryentity）按源值对照到目标成员。
 * 设了关联字段（reffield）时，源值为 “源编码。.&.。关联值”；按源字段区分（checksourcefield）时，
 * 另按行上的源字段（sourcefield）分组。值为 Pair(目标编码, 目标名称)。
 */
public class MemberMapPPO implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Joins the source number and the reference value into one key when a reference field is set.
     * For example, "1001" and "A" become "1001" + SEPARATOR + "A".
     */
    public static final String SEPARATOR = "。.&.。";

    private Long id;
    private String number;
    private String refField;
    private boolean checkSourceField;
    private final Map<String, Pair<String, String>> memberMap = new HashMap<>(16);
    /**
     * Source field -> (source key -> target). A null or missing source field is grouped under "".
     */
    private final Map<String, Map<String, Pair<String, String>>> memberMapBySField = new HashMap<>(4);

    public static MemberMapPPO of(DynamicObject obj) {
        MemberMapPPO ppo = new MemberMapPPO();
        ppo.id = obj.getLong("id");
        ppo.number = obj.getString("number");
        String refField = obj.containsProperty("reffield") ? obj.getString("reffield") : null;
        // A blank reference field is stored as null, and later code treats null as "no reference
        // field".
        ppo.refField = StringUtils.isBlank(refField) ? null : refField;
        ppo.checkSourceField = obj.containsProperty("checksourcefield") && obj.getBoolean("checksourcefield");
        DynamicObjectCollection rows = obj.getDynamicObjectCollection("entryentity");
        if (rows != null) {
            for (DynamicObject row : rows) {
                // Only rows whose state is present and false are skipped. Rows with no state
                // property count as enabled.
                if (row.containsProperty("state") && !row.getBoolean("state")) {
                    continue;
                }
                String key = row.getString("sourcenumber");
                if (ppo.refField != null) {
                    // With no refnumber property on the row, the key ends in the separator
                    // followed by an empty string.
                    key = key + SEPARATOR + (row.containsProperty("refnumber") ? row.getString("refnumber") : "");
                }
                Pair<String, String> target = new Pair<>(row.getString("targetnumber"), row.getString("targetname"));
                // When two enabled rows share a key, the later row replaces the earlier one in
                // both maps.
                ppo.memberMap.put(key, target);
                String sourceField = row.containsProperty("sourcefield") ? row.getString("sourcefield") : "";
                ppo.memberMapBySField.computeIfAbsent(sourceField == null ? "" : sourceField, f -> new HashMap<>(16)).put(key, target);
            }
        }
        return ppo;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    /**
     * 关联字段（映射按两个字段的值对照时的第二个字段），未设时为 null
     */
    public String getRefField() {
        return refField;
    }

    public boolean isCheckSourceField() {
        return checkSourceField;
    }

    public Map<String, Pair<String, String>> getMemberMap() {
        return memberMap;
    }

    /**
     * 某个源字段的映射行，没有时为空
     */
    public Map<String, Pair<String, String>> getMemberMapBySField(String sourceField) {
        Map<String, Pair<String, String>> map = memberMapBySField.get(sourceField == null ? "" : sourceField);
        // A field with no rows gives an immutable empty map.
        return map == null ? Collections.emptyMap() : map;
    }

    /**
     * 源值对照的目标编码（byName 时为目标名称），没有对照时为 null
     */
    public String getMemberMapVal(String sourceVal, boolean byName) {
        Pair<String, String> target = memberMap.get(sourceVal);
        if (target == null) {
            return null;
        }
        // p1 holds the target number and p2 the target name, in the order the factory built the
        // pair.
        return byName ? target.p2 : target.p1;
    }

    /**
     * 映射的全部目标编码（按源字段区分时只取该源字段的）
     */
    public Set<String> getTargetVal(String sourceField) {
        // When source fields are not checked, the argument is ignored and all rows count. Targets
        // repeated across rows appear once in the set.
        Map<String, Pair<String, String>> map = checkSourceField ? getMemberMapBySField(sourceField) : memberMap;
        Set<String> targets = new HashSet<>(map.size());
        for (Pair<String, String> target : map.values()) {
            targets.add(target.p1);
        }
        return targets;
    }
}
