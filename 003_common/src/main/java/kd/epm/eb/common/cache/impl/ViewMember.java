/*
 * Adds to a member the view member row id (vid) and the owning view's id; both stay null until
 * set, and View.createMember sets the view id.
 */
package kd.epm.eb.common.cache.impl;

/**
 * 视图成员：视图树上的成员，id 为维度成员ID，vid 为视图成员行ID
 */
public class ViewMember extends Member {
    private static final long serialVersionUID = 7093436618317127331L;

    private Long vid = null;
    private Long viewId = null;

    public Long getVid() {
        return vid;
    }
    public void setVId(Long vid) {
        this.vid = vid;
    }

    public Long getViewId() {
        return viewId;
    }
    public void setViewId(Long viewId) {
        this.viewId = viewId;
    }
}
