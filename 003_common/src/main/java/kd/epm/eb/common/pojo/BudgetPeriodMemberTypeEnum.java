/*
 * Lists the budget period member types, each with a fixed level running from 1 for BudgetPeriod to
 * 5 for M.
 */
package kd.epm.eb.common.pojo;

/**
 * 预算成员类型层级实体
 **/
public enum BudgetPeriodMemberTypeEnum {

    BudgetPeriod(1),
    FY(2),
    HF(3),
    Q(4),
    M(5);

    private Integer levelInteger;

    BudgetPeriodMemberTypeEnum(Integer levelInteger) {
        this.levelInteger = levelInteger;
    }

    public Integer getLevelInteger() {
        return levelInteger;
    }
}
