package kd.epm.eb.common.utils;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.epm.eb.common.params.ParamServiceHelper;

/**
 * Budget data helpers for control and adjustment.
 */
public class BgDataUtils {

    /** Parameter (t_eb_param) that names, comma-separated, the dimensions budget control leaves out of its keys. */
    public static final String IGNORE_DIM_PARAM = "BG_CONTROL_IGNORE_DIMS";

    /** The configured dimensions to ignore; empty when none are set. */
    public static Set<String> getIgnDimNumbers() {
        Set<String> dims = new LinkedHashSet<>(4);
        String value = ParamServiceHelper.queryParam(IGNORE_DIM_PARAM, null);
        if (value != null) {
            // Spaces are trimmed and blank entries dropped: "a, ,b" gives [a, b]. Duplicates
            // collapse and order is kept.
            for (String dim : value.split(",")) {
                if (!dim.trim().isEmpty()) {
                    dims.add(dim.trim());
                }
            }
        }
        return dims;
    }
}
