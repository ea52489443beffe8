/*
 * Four ledger business fields, each pairing the key used in ledger settings with the form number
 * of its base data.
 */
package kd.epm.eb.business.dataintegration.entity;

/**
 * 总账来源的业务字段类型：字段标识（总账设置 bizField 的取值）及其基础资料
 */
public enum GlBizFieldType {
    ACCOUNT("account", "bd_accountview"),
    ORG("org", "bos_org_structure"),
    PERIOD("period", "bd_period"),
    DIMENSION("dimension", "bd_asstacttype");

    private final String fieldKey;
    private final String fieldFormKey;

    GlBizFieldType(String fieldKey, String fieldFormKey) {
        this.fieldKey = fieldKey;
        this.fieldFormKey = fieldFormKey;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public String getFieldFormKey() {
        return fieldFormKey;
    }

    /**
     * 按字段标识取类型，没有对应时为 null
     */
    public static GlBizFieldType getTypeByFieldKey(String fieldKey) {
        // Linear scan over the four constants. The comparison is case-sensitive, and because the
        // constant's own key calls equals, a null key matches nothing and the method returns null.
        for (GlBizFieldType type : values()) {
            if (type.fieldKey.equals(fieldKey)) {
                return type;
            }
        }
        return null;
    }
}
