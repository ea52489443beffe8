/*
 * Serializable holder for one dimension's value on a permission row; each field is set through its
 * setter.
 */
package kd.epm.eb.common.cache.impl.perm;

import java.io.Serializable;

/**
 * 权限行上一个维度的取值：成员或属性值（ID），所在视图，排序值（范围大的在前）
 */
public class MemberRecord implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    /**
     * Defaults to true, so a record counts as a member unless setMember(false) is called, after
     * which the id is read as a property value.
     */
    private boolean member = true;
    private Long viewId;
    private int sortVal;

    public Long getId() {
        return id;
    }
    public void setId(Long id) {
        this.id = id;
    }

    /** true: a member; false: a property value */
    public boolean isMember() {
        return member;
    }
    public void setMember(boolean member) {
        this.member = member;
    }

    public Long getViewId() {
        return viewId;
    }
    public void setViewId(Long viewId) {
        this.viewId = viewId;
    }

    public int getSortVal() {
        return sortVal;
    }
    public void setSortVal(int sortVal) {
        this.sortVal = sortVal;
    }
}
