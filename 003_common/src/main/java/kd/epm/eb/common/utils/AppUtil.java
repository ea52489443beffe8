package kd.epm.eb.common.utils;

import kd.bos.form.IFormView;
import kd.epm.eb.common.enums.ApplicationTypeEnum;

/**
 * 应用工具
 */
public class AppUtil {

    /**
     * The app id the view was opened in (looking up the parent views when it has none); null
     * without a view.
     */
    public static String getAppId(IFormView view) {
        IFormView v = view;
        // Walks up to the root. The first view with a non-empty app id wins, so a child's own id
        // overrides its parents'.
        while (v != null) {
            String appId = v.getFormShowParameter() == null ? null : v.getFormShowParameter().getAppId();
            if (StringUtils.isNotEmpty(appId)) {
                return appId;
            }
            v = v.getParentView();
        }
        return null;
    }

    /**
     * Whether the app number is one of the budget applications.
     */
    public static boolean isEpmAppId(String appNumber) {
        // Null gives false.
        return appNumber != null && ApplicationTypeEnum.getAllAppnum().contains(appNumber);
    }
}
