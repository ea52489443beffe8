package kd.epm.eb.common.pojo;

/**
 * A member by id or number, with its view by id or number.
 */
public class DimViewMember {

    private Long id;
    private Long viewId;
    private String number;
    private String viewNumber;

    public DimViewMember(Long id, Long viewId, String number) {
        this.id = id;
        this.viewId = viewId;
        this.number = number;
    }

    public DimViewMember(Long id, Long viewId, String number, Long viewIdOfNumber, String viewNumber) {
        this(id, viewId == null ? viewIdOfNumber : viewId, number);
        this.viewNumber = viewNumber;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getViewId() {
        return viewId;
    }

    public void setViewId(Long viewId) {
        this.viewId = viewId;
    }

    public String getNumber() {
        return number;
    }

    public String getViewNumber() {
        return viewNumber;
    }

    public void setViewNumber(String viewNumber) {
        this.viewNumber = viewNumber;
    }
}
