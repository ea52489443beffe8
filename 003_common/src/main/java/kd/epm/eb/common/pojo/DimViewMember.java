/*
 * Extends base data with the member's view, by id or number, so a member can be tied to one view.
 */
package kd.epm.eb.common.pojo;

/**
 * A member by id or number, with its view by id or number.
 */
public class DimViewMember extends BasedataPojo {

    private static final long serialVersionUID = 1L;

    private Long viewId;
    private String viewNumber;

    /**
     * Leaves both view fields null; the setters can fill them later.
     */
    public DimViewMember(Long id, String name, String number) {
        super(id, name, number);
    }

    public DimViewMember(Long id, String name, String number, Long viewId, String viewNumber) {
        super(id, name, number);
        this.viewId = viewId;
        this.viewNumber = viewNumber;
    }

    public Long getViewId() {
        return viewId;
    }

    public void setViewId(Long viewId) {
        this.viewId = viewId;
    }

    public String getViewNumber() {
        return viewNumber;
    }

    public void setViewNumber(String viewNumber) {
        this.viewNumber = viewNumber;
    }
}
