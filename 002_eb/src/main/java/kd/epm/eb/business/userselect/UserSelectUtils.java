package kd.epm.eb.business.userselect;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.epm.eb.common.utils.UserSelectServiceHelperNew;

/**
 * The user's remembered selections (epm_userselect) as seen from a page.
 */
public class UserSelectUtils {

    /**
     * The model the current user last selected in the application of the view, among the models
     * the user may see; 0 when there is none.
     */
    public static Long getUserSelectModelId(IFormView view) {
        DynamicObject userSelect = UserSelectServiceHelperNew.getUserSelect(view, null);
        // No remembered selection gives 0 rather than null, so callers can compare the id without
        // a null check.
        return userSelect == null ? Long.valueOf(0L) : Long.valueOf(userSelect.getLong(UserSelectServiceHelperNew.MODEL));
    }
}
