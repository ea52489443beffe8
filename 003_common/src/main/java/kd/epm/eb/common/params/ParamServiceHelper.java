package kd.epm.eb.common.params;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.utils.StringUtils;

/**
 * System-wide parameters of the application: the table t_eb_param (fnumber, fvalue).
 */
public class ParamServiceHelper {

    /** The value of the parameter with the number; defaultValue when it is not set or blank. */
    public static String queryParam(String number, String defaultValue) {
        // A null number returns the default without querying.
        if (number == null) {
            return defaultValue;
        }
        // try-with-resources closes the data set on every path.
        try (DataSet ds = DB.queryDataSet("queryEbParam", BgBaseConstant.epm,
                "select fvalue from t_eb_param where fnumber = ?", new Object[]{number})) {
            // Only the first row is read if several share the number.
            if (ds != null && ds.hasNext()) {
                String value = ds.next().getString(0);
                // A whitespace-only value counts as unset. Values come back trimmed, so " 10 "
                // gives "10".
                if (StringUtils.isNotEmpty(value) && !value.trim().isEmpty()) {
                    return value.trim();
                }
            }
        }
        return defaultValue;
    }
}
