/*
 * Describes one detail row of a period distribution: a page member id, dimension point strings,
 * the budget period member, an original value, an allocated value and a rate. Instances are held
 * in a summary row's detail list. The fluent setters store references as given, so lists and
 * members stay shared with the caller.
 */
package kd.epm.eb.common.perioddistribution.domain.v2;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

import kd.epm.eb.common.pojo.MemberPojo;

/**
 * 明细行pojo
 */
public class PeriodDisLeafPojo implements Serializable {

    /**
     * 页面维度成员id
     */
    private Long idLong;

    /**
     * 维度信息
     */
    private List<String> pointStringList;

    /**
     * 当前期间
     */
    private MemberPojo budgetPeriodMemberPojo;

    /**
     * 原始值
     */
    private BigDecimal originValueBigDecimal;

    /**
     * 分配值
     */
    private BigDecimal valueBigDecimal;

    /**
     * 比率
     */
    private BigDecimal rateBigDecimal;

    public Long getIdLong() {
        return idLong;
    }

    public PeriodDisLeafPojo setIdLong(Long idLong) {
        this.idLong = idLong;
        return this;
    }

    public List<String> getPointStringList() {
        return pointStringList;
    }

    /**
     * Keeps the passed list itself rather than a copy, so later changes made through the caller's
     * list also show up here.
     */
    public PeriodDisLeafPojo setPointStringList(List<String> pointStringList) {
        this.pointStringList = pointStringList;
        return this;
    }

    public MemberPojo getBudgetPeriodMemberPojo() {
        return budgetPeriodMemberPojo;
    }

    public PeriodDisLeafPojo setBudgetPeriodMemberPojo(MemberPojo budgetPeriodMemberPojo) {
        this.budgetPeriodMemberPojo = budgetPeriodMemberPojo;
        return this;
    }

    public BigDecimal getOriginValueBigDecimal() {
        return originValueBigDecimal;
    }

    /**
     * The original value and the allocated value are separate fields, so setting one leaves the
     * other unchanged, and nothing here links either of them to the rate.
     */
    public PeriodDisLeafPojo setOriginValueBigDecimal(BigDecimal originValueBigDecimal) {
        this.originValueBigDecimal = originValueBigDecimal;
        return this;
    }

    public BigDecimal getValueBigDecimal() {
        return valueBigDecimal;
    }

    public PeriodDisLeafPojo setValueBigDecimal(BigDecimal valueBigDecimal) {
        this.valueBigDecimal = valueBigDecimal;
        return this;
    }

    public BigDecimal getRateBigDecimal() {
        return rateBigDecimal;
    }

    public PeriodDisLeafPojo setRateBigDecimal(BigDecimal rateBigDecimal) {
        this.rateBigDecimal = rateBigDecimal;
        return this;
    }
}
