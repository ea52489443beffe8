package kd.epm.eb.common.enums.ruleFunctionEnums;

/**
 * Parameters of the Member function, in the order they are written.
 */
public enum MemberFunctionParamEnum {
    /**
     * The keys keep their "btn_" prefix. Declaration order is the written order, so reordering
     * changes the parameter positions.
     */
    BTN_DIMGROUP("btn_dimgroup"),
    BTN_STRINGFUN("btn_stringfun"),
    BTN_FIXSTRING("btn_fixstring");

    private final String memberKey;

    MemberFunctionParamEnum(String memberKey) {
        this.memberKey = memberKey;
    }

    public String getMemberKey() {
        return memberKey;
    }
}
