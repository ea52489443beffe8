package kd.epm.eb.common.pojo;

/**
 * Thrown to show a dynamic alert to the user; it carries what the alert shows.
 */
public class DynamicAlertException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final DynamicEditPojo dynamicAlertPojo;

    public DynamicAlertException(DynamicEditPojo dynamicAlertPojo) {
        // A null pojo gives a null message instead of failing here.
        super(dynamicAlertPojo == null ? null : dynamicAlertPojo.getMessageString());
        this.dynamicAlertPojo = dynamicAlertPojo;
    }

    public DynamicEditPojo getDynamicAlertPojo() {
        return dynamicAlertPojo;
    }
}
