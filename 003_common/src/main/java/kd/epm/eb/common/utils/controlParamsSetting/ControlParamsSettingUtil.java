package kd.epm.eb.common.utils.controlParamsSetting;

import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.param.BgParamUtils;

/**
 * Control settings of adjustment bills, kept as application parameters (t_eb_param). A setting is
 * read for the model and bill type ("ADJ_OPEN_REDUCE_BILL_<modelId>_<billType>"), then for the
 * model ("ADJ_OPEN_REDUCE_BILL_<modelId>"), then system-wide ("ADJ_OPEN_REDUCE_BILL"); when none is
 * set the default applies: settings off, and the audit trail member EntityInput.
 */
public final class ControlParamsSettingUtil {

    /** Submitted reduce values count in the balance. */
    public static final String OPEN_REDUCE_BILL = "ADJ_OPEN_REDUCE_BILL";
    /** Adjustments are checked against the largest reduction allowed. */
    public static final String SHOW_LIMIT_BALANCE = "ADJ_SHOW_LIMIT_BALANCE";
    /** Adjusted members are mapped through the business model's member mapping. */
    public static final String ADJUST_BY_MAPPING = "ADJ_ADJUST_BY_MAPPING";
    /** Bills of a type take effect in the order they were submitted. */
    public static final String ON_ORDER = "ADJ_ON_ORDER";
    /** Audit trail member the adjusted data are written to. */
    public static final String AUDIT_TRAIL = "ADJ_AUDIT_TRAIL";
    /** Audit trail member the balance of an adjustment is read from. */
    public static final String AUDIT_TRAIL_SHOW = "ADJ_AUDIT_TRAIL_SHOW";

    public static final String DEFAULT_AUDIT_TRAIL = "EntityInput";
    public static final String TOTAL_AUDIT_TRAIL = "ATTotal";

    private ControlParamsSettingUtil() {
    }

    public static boolean isOpenReduceBill(Long modelId, String billType) {
        return isTrue(loadSetting(OPEN_REDUCE_BILL, modelId, billType));
    }

    public static boolean isShowLimitBalance(Long modelId, String billType, boolean isEbModel) {
        return isTrue(loadSetting(SHOW_LIMIT_BALANCE, modelId, billType));
    }

    /** Set for the model and business model ("ADJ_ADJUST_BY_MAPPING_<modelId>_<bizModelId>") or for the model. */
    public static boolean isAdjustByMapping(Long modelId, Long bizModelId) {
        // For model 7 and business model 9 the keys tried are "ADJ_ADJUST_BY_MAPPING_7_9", then
        // "ADJ_ADJUST_BY_MAPPING_7", then "ADJ_ADJUST_BY_MAPPING". A null business model skips the
        // first key.
        return isTrue(loadSetting(ADJUST_BY_MAPPING, modelId, bizModelId == null ? null : String.valueOf(bizModelId)));
    }

    public static boolean isOnOrder(Long modelId, String billType) {
        return isTrue(loadSetting(ON_ORDER, modelId, billType));
    }

    public static String getAuditTrail(Long modelId, String billType, boolean isEbModel) {
        String value = loadSetting(AUDIT_TRAIL, modelId, billType);
        // An empty value also falls back to the default.
        return StringUtils.isEmpty(value) ? DEFAULT_AUDIT_TRAIL : value;
    }

    /** The audit trail member of the balance; the one the data are written to when not set apart. */
    public static String getAuditTrailShow(Long modelId, String billType, boolean isEbModel) {
        String value = loadSetting(AUDIT_TRAIL_SHOW, modelId, billType);
        // Falls back through the whole AUDIT_TRAIL lookup, so the shown and written members agree
        // unless the shown one is set.
        return StringUtils.isEmpty(value) ? getAuditTrail(modelId, billType, isEbModel) : value;
    }

    /**
     * The most specific non-empty value wins. A null model skips both scoped keys, and an empty
     * scope skips only the first. The value found is trimmed.
     */
    private static String loadSetting(String setting, Long modelId, String scope) {
        if (modelId != null) {
            if (StringUtils.isNotEmpty(scope)) {
                String value = BgParamUtils.loadStringParam(setting + "_" + modelId + "_" + scope);
                if (StringUtils.isNotEmpty(value)) {
                    return value.trim();
                }
            }
            String value = BgParamUtils.loadStringParam(setting + "_" + modelId);
            if (StringUtils.isNotEmpty(value)) {
                return value.trim();
            }
        }
        String value = BgParamUtils.loadStringParam(setting);
        // The system-wide value is returned as found after trimming, even when it is empty. A
        // missing value stays null.
        return value == null ? null : value.trim();
    }

    private static boolean isTrue(String value) {
        // Only "1" and "true" in any case count as on. "yes", "on" and null are off, unlike
        // Convert.toBool.
        return "1".equals(value) || Boolean.parseBoolean(value);
    }
}
