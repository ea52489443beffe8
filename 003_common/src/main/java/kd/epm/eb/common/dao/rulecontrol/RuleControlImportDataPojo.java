/*
 * Holds one imported rule-control row: its number, group name, account members, period
 * classification, control type, coefficient, beyond flag, organization range, description,
 * effective and invalid dates, group dimensions, member ranges, property ids, organization members
 * and member id groups. The object is a plain mutable holder with no checks. Getters return the
 * stored collections and dates themselves, so changes made through a getter are seen by every
 * holder of this object.
 */
package kd.epm.eb.common.dao.rulecontrol;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.central.OrgMemberDto;

public class RuleControlImportDataPojo {

    private String number;

    private String groupName;

    private List<Member> accountMemberList;

    private String periodClassify;

    /**
     * The control type, coefficient and beyond flag are kept as raw strings and are not parsed or
     * checked here.
     */
    private String controlType;

    private String coefficient;

    private String isBeyond;

    /**
     * This starts as an empty list, so import code can add to it through the getter without a null
     * check, unless a setter has replaced it.
     */
    private List<Member> orgRangeList = new ArrayList<>(16);

    private String illustrate;

    /**
     * The dates are java.util.Date objects stored by reference, so changing a passed-in Date later
     * also changes this row.
     */
    private Date effectiveDate;

    private Date invalidDate;

    /**
     * This list, and the member range list, property set, account list and organization member
     * list, start as null until they are set.
     */
    private List<GroupDimensionPojo> groupDimensions;

    private List<OboMemberRangePojo> oboMemberRanges;

    private Set<Long> propertyId;

    /**
     * This field has no access modifier, so code in the same package can read or replace it
     * directly, bypassing the accessors.
     */
    List<OrgMemberDto> orgMember;

    /**
     * Each inner list holds a group of member ids. The outer list starts empty like orgRangeList,
     * but the inner lists must be created by the caller.
     */
    private List<List<Long>> curGroupMemberIds = new ArrayList<>(16);

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public List<Member> getAccountMemberList() {
        return accountMemberList;
    }

    public void setAccountMemberList(List<Member> accountMemberList) {
        this.accountMemberList = accountMemberList;
    }

    public String getPeriodClassify() {
        return periodClassify;
    }

    public void setPeriodClassify(String periodClassify) {
        this.periodClassify = periodClassify;
    }

    public String getControlType() {
        return controlType;
    }

    public void setControlType(String controlType) {
        this.controlType = controlType;
    }

    public String getCoefficient() {
        return coefficient;
    }

    public void setCoefficient(String coefficient) {
        this.coefficient = coefficient;
    }

    public String getIsBeyond() {
        return isBeyond;
    }

    public void setIsBeyond(String isBeyond) {
        this.isBeyond = isBeyond;
    }

    public List<Member> getOrgRangeList() {
        return orgRangeList;
    }

    /**
     * The caller's list is stored as is, so passing null removes the empty default and later
     * getOrgRangeList calls return null.
     */
    public void setOrgRangeList(List<Member> orgRangeList) {
        this.orgRangeList = orgRangeList;
    }

    public List<OrgMemberDto> getOrgMember() {
        return orgMember;
    }

    public void setOrgMember(List<OrgMemberDto> orgMember) {
        this.orgMember = orgMember;
    }

    public String getIllustrate() {
        return illustrate;
    }

    public void setIllustrate(String illustrate) {
        this.illustrate = illustrate;
    }

    public Date getEffectiveDate() {
        return effectiveDate;
    }

    public void setEffectiveDate(Date effectiveDate) {
        this.effectiveDate = effectiveDate;
    }

    public Date getInvalidDate() {
        return invalidDate;
    }

    public void setInvalidDate(Date invalidDate) {
        this.invalidDate = invalidDate;
    }

    public List<GroupDimensionPojo> getGroupDimensions() {
        return groupDimensions;
    }

    public void setGroupDimensions(List<GroupDimensionPojo> groupDimensions) {
        this.groupDimensions = groupDimensions;
    }

    public List<OboMemberRangePojo> getOboMemberRanges() {
        return oboMemberRanges;
    }

    public void setOboMemberRanges(List<OboMemberRangePojo> oboMemberRanges) {
        this.oboMemberRanges = oboMemberRanges;
    }

    public Set<Long> getPropertyId() {
        return propertyId;
    }

    public void setPropertyId(Set<Long> propertyId) {
        this.propertyId = propertyId;
    }

    public List<List<Long>> getCurGroupMemberIds() {
        return curGroupMemberIds;
    }

    /**
     * The list of lists is stored by reference, and neither level is copied.
     */
    public void setCurGroupMemberIds(List<List<Long>> curGroupMemberIds) {
        this.curGroupMemberIds = curGroupMemberIds;
    }
}
