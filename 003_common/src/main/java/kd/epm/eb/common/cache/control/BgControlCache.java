package kd.epm.eb.common.cache.control;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.epm.eb.common.utils.CentralizedServiceHelper;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.control.Centralized;

/**
 * Control settings that budget control reads per business model.
 */
public final class BgControlCache {

    /**
     * Only static methods; the class is never instantiated.
     */
    private BgControlCache() {
    }

    /**
     * The enabled centralized control settings of a model that apply to a business model, for the
     * key "modelId@busModelId"; empty for a key of another form.
     */
    public static List<Centralized> getCentralized(String centralizedKey) {
        if (centralizedKey == null) {
            return Collections.emptyList();
        }
        // A key with no "@" or more than one "@" splits into a different count and yields an empty
        // list.
        String[] ids = centralizedKey.split("@");
        if (ids.length != 2) {
            return Collections.emptyList();
        }
        Long modelId;
        Long busModelId;
        try {
            modelId = Long.valueOf(ids[0].trim());
            // The text "null" stands for no business model, so "12@null" queries model 12 with
            // busModelId null.
            busModelId = "null".equals(ids[1].trim()) ? null : Long.valueOf(ids[1].trim());
        } catch (NumberFormatException e) {
            return Collections.emptyList();
        }
        // Returned as a new list, so callers may change it without touching the helper's result.
        return new ArrayList<>(CentralizedServiceHelper.queryCentralized(modelId, busModelId, new LogStats("getCentralized")));
    }
}
