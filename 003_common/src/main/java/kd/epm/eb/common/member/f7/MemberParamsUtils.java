/*
 * Reads a model's member settings row once and keeps the parsed result in a static concurrent map
 * keyed by model id, so later calls reuse it until clearCache removes that model. load queries the
 * single row, splits the comma-separated dimension fields into trimmed lists and turns the F7
 * dimension ids into longs. A model with no row gets false and two empty lists.
 */
package kd.epm.eb.common.member.f7;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.jetbrains.annotations.NotNull;

/**
 * Member settings of a model (eb_memberparams: model, periouserdefine, longnamenumdims,
 * f7showleafdims; dimension lists are comma-separated), read once per model.
 */
public class MemberParamsUtils {

    public static final String ENTITY = "eb_memberparams";

    /**
     * Shared by all threads; an entry lives until clearCache, so changes to the settings row are
     * not seen before that is called.
     */
    private static final Map<Long, F7Params> CACHE = new ConcurrentHashMap<>(16);

    /**
     * Member F7 settings of a model.
     */
    public static class F7Params {

        private final boolean periodUserDefine;

        private final List<String> longNameNumDims;

        /**
         * Parsed from the f7showleafdims column as long ids.
         */
        private final List<Long> selectedDims;

        public F7Params(boolean periodUserDefine, List<String> longNameNumDims, List<Long> selectedDims) {
            this.periodUserDefine = periodUserDefine;
            this.longNameNumDims = longNameNumDims;
            this.selectedDims = selectedDims;
        }

        public boolean isPeriodUserDefine() {
            return periodUserDefine;
        }

        public List<String> getLongNameNumDims() {
            return longNameNumDims;
        }

        /**
         * Dimensions whose member F7 shows members of all levels.
         */
        public List<Long> getSelectedDims() {
            return selectedDims;
        }
    }

    public static F7Params getF7ParamsByCache(@NotNull Long modelId) {
        // computeIfAbsent runs load at most once per absent key even under concurrent calls; a
        // null modelId throws, as ConcurrentHashMap takes no null keys.
        return CACHE.computeIfAbsent(modelId, MemberParamsUtils::load);
    }

    /**
     * Dimensions whose members are shown by long number and name.
     */
    public static List<String> getLongNameNumDisplayParamsByCache(Long modelId) {
        return getF7ParamsByCache(modelId).getLongNameNumDims();
    }

    /**
     * Whether the budget period members of the model are defined by the user (with a start date).
     */
    public static boolean isPeriodUserDefine(long modelId) {
        // The long is boxed to a Long key, so it shares cache entries with the Long overloads.
        return getF7ParamsByCache(modelId).isPeriodUserDefine();
    }

    public static void clearCache(Long modelId) {
        CACHE.remove(modelId);
    }

    private static F7Params load(Long modelId) {
        DynamicObject row = QueryServiceHelper.queryOne(ENTITY, "periouserdefine, longnamenumdims, f7showleafdims",
                new QFilter("model", "=", modelId).toArray());
        List<String> longNameNumDims = new ArrayList<>(4);
        List<Long> selectedDims = new ArrayList<>(4);
        boolean periodUserDefine = false;
        if (row != null) {
            periodUserDefine = row.getBoolean("periouserdefine");
            split(row.getString("longnamenumdims"), longNameNumDims);
            List<String> dimIds = new ArrayList<>(4);
            split(row.getString("f7showleafdims"), dimIds);
            // A part that is not a number throws NumberFormatException out of load, and
            // computeIfAbsent then caches nothing for the model.
            dimIds.forEach(id -> selectedDims.add(Long.valueOf(id)));
        }
        return new F7Params(periodUserDefine, longNameNumDims, selectedDims);
    }

    private static void split(String value, List<String> into) {
        if (value != null) {
            // Example: " 12, ,34," gives [12, 34]; blank pieces and surrounding spaces are
            // dropped.
            for (String part : value.split(",")) {
                if (!part.trim().isEmpty()) {
                    into.add(part.trim());
                }
            }
        }
    }
}
