package kd.epm.eb.common.enums.ruleFunctionEnums;

/**
 * Parameters of the Date function, in the order they are written.
 */
public enum DateFunctionParamEnum {
    /**
     * values() yields the written order, so a new parameter must go in its written position.
     */
    Date("date"),
    CurrMember("currmember"),
    BudgetPeriod("budgetperiod");

    private final String memberKey;

    DateFunctionParamEnum(String memberKey) {
        this.memberKey = memberKey;
    }

    public String getMemberKey() {
        return memberKey;
    }
}
