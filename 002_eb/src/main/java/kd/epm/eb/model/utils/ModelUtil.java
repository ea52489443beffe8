package kd.epm.eb.model.utils;

import java.util.Set;

import kd.bos.form.IFormView;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.permission.FunPermissionHelper;
import kd.epm.eb.common.utils.StringUtils;

/**
 * 体系（模型）的应用归属与权限。
 */
public class ModelUtil {

    private ModelUtil() {
    }

    /**
     * 费用预算体系（旧费用预算或新预算应用）
     */
    public static boolean isEbOrBgModel(Long modelId) {
        String reportType = getReportType(modelId);
        // The legacy check is delegated to isEB. BG is matched by comparing its index string.
        return ApplicationTypeEnum.isEB(reportType) || ApplicationTypeEnum.BG.getIndex().equals(reportType);
    }

    /**
     * 新预算应用的体系
     */
    public static boolean isBGModel(Long modelId) {
        return ApplicationTypeEnum.BG.getIndex().equals(getReportType(modelId));
    }

    /**
     * The application the form was opened in; null when its app is none of {@link ApplicationTypeEnum}.
     */
    public static ApplicationTypeEnum queryApp(IFormView view) {
        String appId = getAppId(view);
        // Only app numbers listed in the enum are resolved. Other apps give null here and can be
        // read with getOtherAppNum.
        if (StringUtils.isEmpty(appId) || !ApplicationTypeEnum.getAllAppnum().contains(appId)) {
            return null;
        }
        return ApplicationTypeEnum.getEnumByNumber(appId, view);
    }

    /**
     * The app number of a form opened in an application outside {@link ApplicationTypeEnum}.
     */
    public static String getOtherAppNum(IFormView view) {
        // Returns the raw app ID even for apps in the enum. It is null when the view or its show
        // parameter is missing.
        return getAppId(view);
    }

    /**
     * Models of the application on which the current user holds the permission item of the entity.
     */
    public static Set<Long> getModelIdsWithPermItem(String entityType, ApplicationTypeEnum app, String permItemId) {
        return FunPermissionHelper.getEffectiveByPermItemModel(entityType, app, permItemId);
    }

    private static String getReportType(Long modelId) {
        // A null or zero ID gives a null type, so isBGModel returns false.
        if (modelId == null || modelId == 0L) {
            return null;
        }
        // A nonzero ID goes through the model cache, which creates an entry when none exists.
        return ModelCacheContext.getOrCreate(modelId).getModelobj().getReportType();
    }

    private static String getAppId(IFormView view) {
        if (view == null || view.getFormShowParameter() == null) {
            return null;
        }
        return view.getFormShowParameter().getAppId();
    }
}
