/*
 * Seven kinds of quoted object, from variable to attribute value, each with a string type from "0"
 * to "6".
 */
package kd.epm.eb.common.enums.memberQuote;

public enum MemberTypeEnum {
    VARIABLE("0"),
    MEMBER("1"),
    APPLYTEMPLATE("2"),
    TEMPLATE("3"),
    BUSINESS_MODEL("4"),
    ATTRIBUTE("5"),
    ATTRIBUTEVALUE("6");

    private final String type;

    MemberTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
