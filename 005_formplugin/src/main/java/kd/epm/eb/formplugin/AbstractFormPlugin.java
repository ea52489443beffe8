package kd.epm.eb.formplugin;

import kd.bos.form.IPageCache;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;

/**
 * The application's base of a form plug-in: the platform's form plug-in with the form's model, the
 * current user and the application the form was opened in.
 */
public abstract class AbstractFormPlugin extends kd.bos.form.plugin.AbstractFormPlugin {

    /**
     * The model of the form: the one kept in the page cache ("model"), else the one the form was
     * opened with (custom parameter "model"), else 0 (no model).
     */
    public Long getModelId() {
        IPageCache pageCache = getPageCache();
        // A null page cache counts as no cached model.
        String cached = pageCache == null ? null : pageCache.get("model");
        Long modelId = IDUtils.toLong(cached);
        // The show parameter is read only when the cache gives no id or an empty one.
        if (IDUtils.isEmptyLong(modelId) && getView() != null) {
            modelId = IDUtils.toLong(getView().getFormShowParameter().getCustomParam("model"));
        }
        // Never returns null: no model is reported as 0.
        return modelId == null ? 0L : modelId;
    }

    public Long getUserId() {
        return UserUtils.getUserId();
    }

    /** Whether the form was opened in the EB application (app number "eb"). */
    public boolean isEB() {
        // Without a view the app id is null, so the check is false.
        String appId = getView() == null ? null : getView().getFormShowParameter().getAppId();
        return ApplicationTypeEnum.EB.getAppnum().equals(appId);
    }
}
