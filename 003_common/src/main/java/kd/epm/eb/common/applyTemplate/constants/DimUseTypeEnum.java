/*
 * Codes for how an apply template uses a dimension, kept in ApplyTemplateDimCfgEntity.usetype: "0"
 * business plan, "1" statistics.
 */
package kd.epm.eb.common.applyTemplate.constants;

public enum DimUseTypeEnum {
    BUSINESS_PLAN("0"),
    STATISTICS("1");

    private final String value;

    DimUseTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
