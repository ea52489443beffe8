/*
 * Holds one budget-period member. It inherits the member id, number, name and dimension from
 * MemberPojo and adds a period type code plus the year, half-year, quarter and month numbers as
 * nullable Integers. Every setter declared here returns this, so these fields can be filled in one
 * chain.
 */
package kd.epm.eb.common.pojo;

import java.io.Serializable;

/**
 * 预算期间行类
 **/
public class BudgetPeriodMemberPojo extends MemberPojo implements Serializable {
    /**
     * {FY, HF, Q, M}
     */
    private String typeString;

    /**
     * year_number，所属年
     */
    private Integer yearInteger;

    /**
     * half_number，所属年下的半年
     */
    private Integer halfYearInteger;

    /**
     * quarter_number，所属年下的季度
     */
    private Integer quarterInteger;

    /**
     * month_number，所属年下的月
     */
    private Integer monthInteger;

    public String getTypeString() {
        return typeString;
    }

    /**
     * Chaining keeps the subtype only through the setters of this class. Inherited MemberPojo
     * setters return MemberPojo or void, so call them last in a chain or on their own.
     */
    public BudgetPeriodMemberPojo setTypeString(String typeString) {
        this.typeString = typeString;
        return this;
    }

    public Integer getYearInteger() {
        return yearInteger;
    }

    public BudgetPeriodMemberPojo setYearInteger(Integer yearInteger) {
        this.yearInteger = yearInteger;
        return this;
    }

    public Integer getHalfYearInteger() {
        return halfYearInteger;
    }

    public BudgetPeriodMemberPojo setHalfYearInteger(Integer halfYearInteger) {
        this.halfYearInteger = halfYearInteger;
        return this;
    }

    public Integer getQuarterInteger() {
        return quarterInteger;
    }

    public BudgetPeriodMemberPojo setQuarterInteger(Integer quarterInteger) {
        this.quarterInteger = quarterInteger;
        return this;
    }

    public Integer getMonthInteger() {
        return monthInteger;
    }

    public BudgetPeriodMemberPojo setMonthInteger(Integer monthInteger) {
        this.monthInteger = monthInteger;
        return this;
    }
}
