package kd.epm.eb.common.utils;

import java.util.HashMap;
import java.util.Map;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Dimension;

/**
 * The change type members that budget control records are written under: "Occupation" for
 * occupied and "Execute" for executed amounts. Looked up in the model's cache and kept per model id
 * in the map the caller holds (model id, member number, member values).
 */
public class ChangeTypeServiceHelper {

    public static final String OCCUPATION = "Occupation";
    public static final String EXECUTE = "Execute";

    /**
     * Looks up the occupation change type member, using the caller's per-model map as a cache.
     */
    public static Map<String, Object> getOccupation(BizModel bizModel, Map<Long, Map<String, Map<String, Object>>> changeTypes) {
        return getChangeType(bizModel, OCCUPATION, changeTypes);
    }

    public static Map<String, Object> getExecuted(BizModel bizModel, Map<Long, Map<String, Map<String, Object>>> changeTypes) {
        return getChangeType(bizModel, EXECUTE, changeTypes);
    }

    /**
     * Values (id, number, name, dimension id/number/name) of the change type member of the biz
     * model's model; null when the model has no such member.
     */
    public static Map<String, Object> getChangeType(BizModel bizModel, String number,
            Map<Long, Map<String, Map<String, Object>>> changeTypes) {
        if (bizModel == null || number == null) {
            return null;
        }
        IModelCacheHelper modelCache = bizModel.getModelCache();
        Long modelId = modelCache.getModelobj().getId();
        // With no map given, a throwaway map is used, so nothing is cached between calls.
        Map<String, Map<String, Object>> ofModel = changeTypes == null ? new HashMap<>(4)
                : changeTypes.computeIfAbsent(modelId, k -> new HashMap<>(4));
        // This checks containsKey rather than get, so a member found missing is stored as null and
        // is not looked up again.
        if (ofModel.containsKey(number)) {
            return ofModel.get(number);
        }
        String dimNumber = SysDimensionEnum.ChangeType.getNumber();
        Member member = modelCache.getMember(dimNumber, 0L, number);
        Map<String, Object> values = null;
        if (member != null) {
            kd.epm.eb.common.cache.impl.Dimension dimension = modelCache.getDimension(dimNumber);
            values = new HashMap<>(8);
            values.put("id", member.getId());
            values.put("number", member.getNumber());
            values.put("name", member.getName());
            // The dimension id and name are null when the model cache has no change type
            // dimension; the number is always filled.
            values.put("dimension.id", dimension == null ? null : dimension.getId());
            values.put("dimension.number", dimNumber);
            values.put("dimension.name", dimension == null ? null : dimension.getName());
        }
        // The cache holds this same map instance, so a caller that changes the returned map
        // changes the cached entry too.
        ofModel.put(number, values);
        return values;
    }

    /** The member (with its dimension) from values of getChangeType; null for null. */
    public static kd.epm.eb.common.model.Member loadChangeType(Map<String, Object> changeType) {
        if (changeType == null) {
            return null;
        }
        // The casts expect the value types getChangeType stores, with Long ids and String texts; a
        // map holding other types throws ClassCastException.
        Dimension dimension = new Dimension((Long) changeType.get("dimension.id"), (String) changeType.get("dimension.name"),
                (String) changeType.get("dimension.number"));
        kd.epm.eb.common.model.Member member = new kd.epm.eb.common.model.Member(dimension);
        member.setId((Long) changeType.get("id"));
        member.setNumber((String) changeType.get("number"));
        member.setName((String) changeType.get("name"));
        return member;
    }
}
