/*
 * Serializable data holder for one dimension row of an examine category group. The DynamicObject
 * constructor fills the group id, dimension number and name, sequence, member scope text, modifier
 * id and modify time. The no-argument constructor plus setters builds the same row by hand.
 */
package kd.epm.eb.business.erp.dto;

import java.io.Serializable;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public class ExamineCategoryDimDto implements Serializable {
    private static final long serialVersionUID = 1L;


    /**
     * Leaves every object field null and seq at 0.
     */
    public ExamineCategoryDimDto() {
    }

    /**
     * scopemodifier.id reads the id through the modifier reference. memberscopejson is kept as raw
     * text, not parsed.
     */
    public ExamineCategoryDimDto(final DynamicObject dynamicObject) {
        this.groupId = dynamicObject.getLong("id");
        this.dimNumber = dynamicObject.getString("dimnumber");
        this.dimName = dynamicObject.getString("dimname");
        // seq is a primitive, so it cannot be null and defaults to 0 when never set.
        this.seq = dynamicObject.getInt("seq");
        this.memberScope = dynamicObject.getString("memberscopejson");
        this.modifier = dynamicObject.getLong("scopemodifier.id");
        this.modifyDate = dynamicObject.getDate("scopemodifytime");
    }

    /**
     * 受审核分组Id
     */
    private Long groupId;

    /**
     * 审核范围编码
     */
    private String dimNumber;

    /**
     * 审核范围名称
     */
    private String dimName;

    /**
     * 排序
     */
    private int seq;

    /**
     * 审核范围
     */
    private String memberScope;

    /**
     * 审核范围变更人
     */
    private Long modifier;

    /**
     * 审核范围变更时间
     */
    private Date modifyDate;

    public Long getGroupId() {
        return groupId;
    }

    public void setGroupId(final Long groupId) {
        this.groupId = groupId;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(final String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public String getDimName() {
        return dimName;
    }

    public void setDimName(final String dimName) {
        this.dimName = dimName;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(final int seq) {
        this.seq = seq;
    }

    public String getMemberScope() {
        return memberScope;
    }

    public void setMemberScope(final String memberScope) {
        this.memberScope = memberScope;
    }

    public Long getModifier() {
        return modifier;
    }

    public void setModifier(final Long modifier) {
        this.modifier = modifier;
    }

    public Date getModifyDate() {
        return modifyDate;
    }

    public void setModifyDate(final Date modifyDate) {
        this.modifyDate = modifyDate;
    }
}
