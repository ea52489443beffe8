/*
 * Holds one dimension member as a serializable record. It carries the id, number, long number,
 * name, its DimensionPojo, a range string, view id, number and name, several Boolean flags and an
 * aggregation level. The static factory of copies the id, number and name, plus the dimension's
 * id, number and name, from a cached Member; every other field stays null until set.
 * setDimensionPojo and setMemberIdLong return void while the other setters return this, so chains
 * must avoid those two. BudgetPeriodMemberPojo extends this class.
 */
package kd.epm.eb.common.pojo;

import java.io.Serializable;

import kd.epm.eb.common.cache.impl.Member;

/**
 * 成员实体
 **/
public class MemberPojo implements Serializable {

    /**
     * 静态工厂方法
     * @param member 成员对象
     * @return 内存成员POJO对象
     */
    public static MemberPojo of(Member member){
        // A null member yields a null result instead of an exception, so callers must check the
        // return value before using it.
        if (member == null) return null;

        // Each call builds a new object. Only the fields copied below are filled; long number,
        // range, flags, view data and level remain null.
        MemberPojo pojo = new MemberPojo();

        // 成员id
        pojo.setMemberIdLong(member.getId());

        // 成员编码
        pojo.setMemberNumberString(member.getNumber());
        // 成员名称
        pojo.setMemberNameString(member.getName());

        // 维度
        pojo.setDimensionPojo(new DimensionPojo());

        // The DimensionPojo is created just above, so getDimensionPojo is not null here.
        // member.getDimension() must be non-null, though, or this line throws NullPointerException
        // after the id, number and name are already set.
        pojo.getDimensionPojo().setDimensionIdLong(member.getDimension().getId());

        pojo.getDimensionPojo().setDimensionNumberString(member.getDimension().getNumber());
        pojo.getDimensionPojo().setDimensionNameString(member.getDimension().getName());

        return pojo;
    }

    /**
     * 维度属性
     */
    private DimensionPojo dimensionPojo;

    public DimensionPojo getDimensionPojo() {
        return dimensionPojo;
    }

    /**
     * This setter returns void, so of sets the dimension as a separate statement rather than in a
     * chain.
     */
    public void setDimensionPojo(DimensionPojo dimensionPojo) {
        this.dimensionPojo = dimensionPojo;
    }


    /**
     * 成员id
     */
    private Long memberIdLong;

    public Long getMemberIdLong() {
        return memberIdLong;
    }

    /**
     * Like setDimensionPojo, this setter returns void and cannot be chained, unlike the setters
     * that follow it.
     */
    public void setMemberIdLong(Long memberIdLong) {
        this.memberIdLong = memberIdLong;
    }

    /**
     * 成员编码
     */
    private String memberNumberString;

    public String getMemberNumberString() {
        return memberNumberString;
    }

    public MemberPojo setMemberNumberString(String memberNumberString) {
        this.memberNumberString = memberNumberString;
        return this;
    }

    /**
     * 长编码
     */
    private String longMemberNumberString;

    public String getLongMemberNumberString() {
        return longMemberNumberString;
    }

    public MemberPojo setLongMemberNumberString(String longMemberNumberString) {
        this.longMemberNumberString = longMemberNumberString;
        return this;
    }

    /**
     * 成员名称
     */
    private String memberNameString;

    public String getMemberNameString() {
        return memberNameString;
    }

    public MemberPojo setMemberNameString(String memberNameString) {
        this.memberNameString = memberNameString;
        return this;
    }

    private String rangeString;

    public String getRangeString() {
        return rangeString;
    }

    public MemberPojo setRangeString(String rangeString) {
        this.rangeString = rangeString;
        return this;
    }

    /**
     * 是否基础轴
     */
    private Boolean variableBoolean;

    public Boolean getVariableBoolean() {
        return variableBoolean;
    }

    public MemberPojo setVariableBoolean(Boolean variableBoolean) {
        this.variableBoolean = variableBoolean;
        return this;
    }

    /**
     * 是否加载属性
     */
    private Boolean propBoolean;

    public Boolean getPropBoolean() {
        return propBoolean;
    }

    public MemberPojo setPropBoolean(Boolean propBoolean) {
        this.propBoolean = propBoolean;
        return this;
    }

    /**
     * 视图id
     */
    @Deprecated
    private String viewIdString;

    public String getViewIdString() {
        return viewIdString;
    }

    public MemberPojo setViewIdString(String viewIdString) {
        this.viewIdString = viewIdString;
        return this;
    }

    /**
     * Holds the view id as a Long, alongside the String viewIdString. The two are set separately
     * and nothing here keeps them in step.
     */
    private Long viewIdLong;

    public Long getViewIdLong() {
        return viewIdLong;
    }

    public MemberPojo setViewIdLong(Long viewIdLong) {
        this.viewIdLong = viewIdLong;
        return this;
    }

    /**
     * 视图 编码
     */
    private String viewNumberString;

    public String getViewNumberString() {
        return viewNumberString;
    }

    public MemberPojo setViewNumberString(String viewNumberString) {
        this.viewNumberString = viewNumberString;
        return this;
    }

    /**
     * 视图 名称
     */
    private String viewNameString;

    public String getViewNameString() {
        return viewNameString;
    }

    public MemberPojo setViewNameString(String viewNameString) {
        this.viewNameString = viewNameString;
        return this;
    }

    /**
     * 是否移除
     */
    private Boolean removeBoolean;

    public Boolean getRemoveBoolean() {
        return removeBoolean;
    }

    public MemberPojo setRemoveBoolean(Boolean removeBoolean) {
        this.removeBoolean = removeBoolean;
        return this;
    }

    /**
     * 成员的聚合级别
     */
    private Integer levelInteger;

    /**
     * This is a boxed Integer that of does not fill, so it is null until setLevelInteger is
     * called.
     */
    public Integer getLevelInteger() {
        return levelInteger;
    }

    public MemberPojo setLevelInteger(Integer levelInteger) {
        this.levelInteger = levelInteger;
        return this;
    }
}
