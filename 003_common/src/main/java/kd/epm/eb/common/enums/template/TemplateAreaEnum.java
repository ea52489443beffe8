/*
 * Names three template areas, each with a numeric string code and a lowercase description;
 * getTypeByNumber maps a code back to its area.
 */
package kd.epm.eb.common.enums.template;

public enum TemplateAreaEnum {

    PAGE("0", "page"),
    ROW("1", "row"),
    COL("2", "col");

    private final String number;

    private final String desc;

    TemplateAreaEnum(String number, String desc) {
        this.number = number;
        this.desc = desc;
    }

    public String getValue() {
        return desc;
    }

    public String getNumber(){
        return number;
    }

    /**
     * Exact match on the code; an unknown code such as "3", or null, returns null.
     */
    public static TemplateAreaEnum getTypeByNumber(String number) {
        for (TemplateAreaEnum value : values()) {
            if (value.number.equals(number)) {
                return value;
            }
        }
        return null;
    }
}
