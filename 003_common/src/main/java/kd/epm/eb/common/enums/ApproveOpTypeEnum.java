/*
 * Pairs the approve and reject operations with the string codes "0" and "1".
 */
package kd.epm.eb.common.enums;

public enum ApproveOpTypeEnum {
    APPROVE("0"),
    REJECT("1");

    private final String opType;

    ApproveOpTypeEnum(String opType) {
        this.opType = opType;
    }

    public String getOpType() {
        return opType;
    }
}
