package kd.epm.eb.common.cache.impl.perm;

import java.io.Serializable;

/**
 * One member (or property value) of a permission row, with the value the rows are sorted by.
 */
public class MemberRecord implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private boolean member;
    private Long viewId;
    private int sortVal;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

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
