/*
 * Aggregation operators add, skip and subtract, each with a sign text equal to its constant name.
 */
package kd.epm.eb.common.enums;

public enum AggOprtEnum {
    ADD("ADD"),
    SKIP("SKIP"),
    SUBSTRACT("SUBSTRACT");

    private final String sign;

    AggOprtEnum(String sign) {
        this.sign = sign;
    }

    public String getSign() {
        return sign;
    }
}
