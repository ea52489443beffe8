/*
 * Maps EBFIX to number "2" and DYNAMIC to "1", not in declaration order.
 */
package kd.epm.eb.common.enums;

public enum BgTemplateTypeEnum {
    EBFIX("2"),
    DYNAMIC("1");

    private final String number;

    BgTemplateTypeEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
