package kd.epm.eb.business.ebupgrades.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.utils.ModelServiceHelper;

/**
 * Permission data of models, as the upgrade and the rule messages need it.
 */
public class PermUpgradesUtil {

    private static final PermUpgradesUtil INSTANCE = new PermUpgradesUtil();

    public static PermUpgradesUtil getInstance() {
        return INSTANCE;
    }

    private PermUpgradesUtil() {
    }

    /**
     * The managers of each model (users, with the members of manager user groups), by model id.
     */
    public Map<Long, List<Long>> getModelManagers(Collection<Long> modelIds) {
        // Keeps the order of modelIds; a duplicate id ends with one entry. A null collection
        // throws here.
        Map<Long, List<Long>> managers = new LinkedHashMap<>(modelIds.size());
        for (Long modelId : modelIds) {
            // Copied into a new list, so callers can change it without touching the helper's
            // result.
            managers.put(modelId, new ArrayList<>(ModelServiceHelper.getManagersByModel(modelId)));
        }
        return managers;
    }
}
