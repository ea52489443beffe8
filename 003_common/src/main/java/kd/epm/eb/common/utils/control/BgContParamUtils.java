package kd.epm.eb.common.utils.control;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.param.BgParamUtils;

/**
 * The control parameters of a business bill for an org, as an array read with the is-methods:
 * whether the bill is controlled (an enabled control process scheme, eb_bgcontrolprocess, lists
 * it), whether the beyond-budget message is shown, and whether member permission is checked. The
 * latter two are application parameters (t_eb_param) set for the bill and org
 * ("BG_SHOW_BEYOND_MESSAGE_<bill>_<orgId>"), else for the bill ("BG_SHOW_BEYOND_MESSAGE_<bill>"),
 * else system-wide; off when not set.
 */
public final class BgContParamUtils {

    public static final String SHOW_BEYOND_MESSAGE = "BG_SHOW_BEYOND_MESSAGE";
    public static final String CHECK_MEM_PERMISSION = "BG_CHECK_MEM_PERMISSION";

    /**
     * These are positions in the array from getManagerParam. The is-methods read them and treat a
     * null or shorter array as false.
     */
    private static final int CONTROL = 0;
    private static final int BEYOND_MESSAGE = 1;
    private static final int CHECK_PERMISSION = 2;

    private BgContParamUtils() {
    }

    public static boolean[] getManagerParam(String entityNumber, Long orgId) {
        boolean[] param = new boolean[3];
        param[CONTROL] = isBillControlled(entityNumber);
        param[BEYOND_MESSAGE] = loadFlag(SHOW_BEYOND_MESSAGE, entityNumber, orgId);
        param[CHECK_PERMISSION] = loadFlag(CHECK_MEM_PERMISSION, entityNumber, orgId);
        return param;
    }

    public static boolean isControl(boolean[] param) {
        return param != null && param.length > CONTROL && param[CONTROL];
    }

    public static boolean isShowBeyondMessage(boolean[] param) {
        return param != null && param.length > BEYOND_MESSAGE && param[BEYOND_MESSAGE];
    }

    public static boolean isShowCheckMemPermission(boolean[] param) {
        return param != null && param.length > CHECK_PERMISSION && param[CHECK_PERMISSION];
    }

    private static boolean isBillControlled(String entityNumber) {
        // An empty bill number is never controlled.
        if (StringUtils.isEmpty(entityNumber)) {
            return false;
        }
        // Only schemes with enable '1' count. One entry of such a scheme naming the bill is
        // enough.
        QFilter filter = new QFilter("enable", "=", '1');
        filter.and(new QFilter("entryentity.bill.fieldtable", "=", entityNumber));
        return QueryServiceHelper.exists("eb_bgcontrolprocess", new QFilter[] {filter});
    }

    private static boolean loadFlag(String flag, String entityNumber, Long orgId) {
        String value = null;
        if (StringUtils.isNotEmpty(entityNumber)) {
            // For flag X, bill B and org 7 the keys tried are "X_B_7", "X_B", then "X". An empty
            // value falls through to the next key.
            if (orgId != null) {
                value = BgParamUtils.loadStringParam(flag + "_" + entityNumber + "_" + orgId);
            }
            if (StringUtils.isEmpty(value)) {
                value = BgParamUtils.loadStringParam(flag + "_" + entityNumber);
            }
        }
        if (StringUtils.isEmpty(value)) {
            value = BgParamUtils.loadStringParam(flag);
        }
        // "1" or "true" in any case, after trimming, turns the flag on. Anything else, or no
        // value, leaves it off.
        return value != null && ("1".equals(value.trim()) || Boolean.parseBoolean(value.trim()));
    }
}
