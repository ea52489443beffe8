package kd.epm.eb.common.utils.base;

import kd.bos.form.IFormView;
import kd.epm.eb.common.pojo.NotificationException;

/**
 * Shows a NotificationException's message on a form as a tip notification.
 */
public class NotificationUtils {

    public static void showNotification(IFormView formView, NotificationException notificationException) {
        // A null view or exception shows nothing.
        if (formView == null || notificationException == null) {
            return;
        }
        formView.showTipNotification(notificationException.getMessage());
    }
}
