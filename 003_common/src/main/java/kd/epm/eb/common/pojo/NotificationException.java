package kd.epm.eb.common.pojo;

/**
 * Thrown to show a notification message to the user.
 */
public class NotificationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, so it passes up through callers without a throws clause.
     */
    public NotificationException(String message) {
        super(message);
    }
}
