/*
 * Describes one summary row of a period distribution and owns its detail rows through a list of
 * PeriodDisLeafPojo. Like a detail row, it has an id, a point list and a budget period. It also
 * holds the member list, a title, the allocated total, the distribution type, an edited flag, the
 * front-end sign string and sign set, a dimension-to-member-number map and a reason. The total is
 * stored as given and is not summed from the detail rows here, so it keeps whatever was last set
 * when detail values change. Setters return this for chaining and keep references without copying.
 */
package kd.epm.eb.common.perioddistribution.domain.v2;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.pojo.MemberPojo;

/**
 * 汇总行pojo
 */
public class PeriodDisNotLeafPojo implements Serializable {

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
     * 成员列表
     */
    private List<MemberPojo> memberPojoList;

    /**
     * 标题
     */
    private String titleString;

    /**
     * 已分配合计
     */
    private BigDecimal valueBigDecimal;

    /**
     * 类型：均分、比率
     */
    private PeriodDisTypeEnum periodDisTypeEnum;

    /**
     * 明细列表
     */
    private List<PeriodDisLeafPojo> periodDisLeafPojoList;

    /**
     * 汇总行是否经过编辑
     */
    private Boolean editedBoolean;

    /**
     * 前端维度标识，标识器拼接
     */
    private String signString;

    /**
     * 前端维度标识集合
     */
    private Set<String> signStringSet;

    /**
     * 维度成员编码
     */
    private Map<String, String> dimensionMemberNumberStringMap;

    /**
     * 预算期间理由
     */
    private String reasonString;

    public Long getIdLong() {
        return idLong;
    }

    public PeriodDisNotLeafPojo setIdLong(Long idLong) {
        this.idLong = idLong;
        return this;
    }

    public List<String> getPointStringList() {
        return pointStringList;
    }

    public PeriodDisNotLeafPojo setPointStringList(List<String> pointStringList) {
        this.pointStringList = pointStringList;
        return this;
    }

    public MemberPojo getBudgetPeriodMemberPojo() {
        return budgetPeriodMemberPojo;
    }

    public PeriodDisNotLeafPojo setBudgetPeriodMemberPojo(MemberPojo budgetPeriodMemberPojo) {
        this.budgetPeriodMemberPojo = budgetPeriodMemberPojo;
        return this;
    }

    public List<MemberPojo> getMemberPojoList() {
        return memberPojoList;
    }

    public PeriodDisNotLeafPojo setMemberPojoList(List<MemberPojo> memberPojoList) {
        this.memberPojoList = memberPojoList;
        return this;
    }

    public String getTitleString() {
        return titleString;
    }

    public PeriodDisNotLeafPojo setTitleString(String titleString) {
        this.titleString = titleString;
        return this;
    }

    public BigDecimal getValueBigDecimal() {
        return valueBigDecimal;
    }

    public PeriodDisNotLeafPojo setValueBigDecimal(BigDecimal valueBigDecimal) {
        this.valueBigDecimal = valueBigDecimal;
        return this;
    }

    public PeriodDisTypeEnum getPeriodDisTypeEnum() {
        return periodDisTypeEnum;
    }

    /**
     * Stores the type as given, including null; the fallback to average happens only when a value
     * is read through PeriodDisTypeEnum.getByValueString, not here.
     */
    public PeriodDisNotLeafPojo setPeriodDisTypeEnum(PeriodDisTypeEnum periodDisTypeEnum) {
        this.periodDisTypeEnum = periodDisTypeEnum;
        return this;
    }

    public List<PeriodDisLeafPojo> getPeriodDisLeafPojoList() {
        return periodDisLeafPojoList;
    }

    /**
     * The list is shared with the caller, so a detail row added to it afterwards also belongs to
     * this summary row.
     */
    public PeriodDisNotLeafPojo setPeriodDisLeafPojoList(List<PeriodDisLeafPojo> periodDisLeafPojoList) {
        this.periodDisLeafPojoList = periodDisLeafPojoList;
        return this;
    }

    public Boolean getEditedBoolean() {
        return editedBoolean;
    }

    /**
     * Boxed flag that is null until set, so callers must treat null apart from false before
     * unboxing it.
     */
    public PeriodDisNotLeafPojo setEditedBoolean(Boolean editedBoolean) {
        this.editedBoolean = editedBoolean;
        return this;
    }

    public String getSignString() {
        return signString;
    }

    public PeriodDisNotLeafPojo setSignString(String signString) {
        this.signString = signString;
        return this;
    }

    public Set<String> getSignStringSet() {
        return signStringSet;
    }

    /**
     * The single sign string and the sign set are independent fields; setting one neither adds to
     * nor clears the other.
     */
    public PeriodDisNotLeafPojo setSignStringSet(Set<String> signStringSet) {
        this.signStringSet = signStringSet;
        return this;
    }

    public Map<String, String> getDimensionMemberNumberStringMap() {
        return dimensionMemberNumberStringMap;
    }

    /**
     * Keeps the caller's map itself; its keys and values are plain strings whose form is not
     * checked here.
     */
    public PeriodDisNotLeafPojo setDimensionMemberNumberStringMap(Map<String, String> dimensionMemberNumberStringMap) {
        this.dimensionMemberNumberStringMap = dimensionMemberNumberStringMap;
        return this;
    }

	public String getReasonString() {
		return reasonString;
	}

	public PeriodDisNotLeafPojo setReasonString(String reasonString) {
		this.reasonString = reasonString;
		return this;
	}
}
