/*
 * Decides whether a form view, a model or a page key belongs to the new EB mode, and loads
 * per-model default records. A form counts as new-EB if its show parameter or page cache carries
 * "newEbForm" set to the string "true", or if its form id is in newEbFormKeys. isNewEbApp applies
 * that test to the view and then to its parent view, but only for the EB, BGBD and BGC apps. Model
 * checks compare a model's reporttype value with the index of an ApplicationTypeEnum value, and
 * the special-app helpers read the "app_special" custom parameter.
 */
package kd.epm.eb.common.utils;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.enums.ApplicationScenarioEnum;
import kd.epm.eb.common.enums.ApplicationTypeEnum;

/**
 * 根据新编报应用控制
 *
 */
public class NewEbAppUtil {

    /**
     * Form ids that isNewEbForm treats as new-EB even when no flag is set.
     */
    public static final Set<String> newEbFormKeys = Sets.newHashSet("eb_ebrptschemelist_nbg",
            "eb_templatelist_nbg", "eb_bizrulegrouplist2_nbg", "eb_examinelist_nbg", "epm_dimensionmanager_nbg");

    /**
     * Looked up both as a custom parameter and in the page cache; only the string "true" counts.
     */
    public static final String newEbFormSign = "newEbForm";

    /**
     * Custom parameter naming a parent page id, which isNewEbApp prefers over the framework's own
     * parent page id when it is non-empty.
     */
    public static final String realParentPageId = "RealParentPageId";

    /**
     * Custom parameter holding the app number of a special caller, read by isSpecialBGRPApp and
     * getSpecialApp.
     */
    public static final String specialAppId = "app_special";

    /**
     * 使用新编报的，特殊指定的页面（这些页面由主页面指定使用新编报，都是从主页面带出的功能单据或页面）
     */
    private static final List<String> specialNewEbPage = Arrays.asList("bgm_adjustrule", "eb_approvebill",
            "eb_currconvertupdate", "bgm_adjustbill", "bgm_adjpstbill", "eb_approvaltypelist_new", "eb_centralrela_setting",
            "eb_bailorg_modify", "bgc_recipientmapping", "bgc_controlwarnningscheme",
            "eb_predict_param", "bgm_rptpreparation", "eb_executeanalyselist", "bgm_report_share_list", "eb_execanalysereport",
            "eb_diffanalysis", "eb_relexecuterecord", "eb_approvebill_manage", "eb_rule_error_log", "eb_ruleexeccaselist");

    public static final Set<String> bgrpNewEbPage = Sets.newHashSet("bgm_rptpreparation",
            "eb_approvebill", "eb_execanalysereport", "eb_diffanalysis", "eb_relexecuterecord",
            "eb_executeanalyselist", "bgm_report_share_list", "bgm_adjustbill", "bgm_adjpstbill");

    /**
     * EB模型下的BG集成（汇总计算参数设置界面单据）
     */
    public static final Set<String> bgrpEbModelPage = Sets.newHashSet("eb_executetask",
            "eb_approvebill", "eb_execanalysereport", "eb_diffanalysis", "eb_relexecuterecord", "bgm_rptpreparation",
            "bgm_report_share_list", "eb_executeanalyselist", "bgm_adjustbill", "bgm_adjpstbill");


    public static final List<String> allEbPage = Arrays.asList("bgc_controlwarnningscheme", "bgc_controlwarnningscheme", "bgc_recipientmapping");



    public static boolean isNewEbForm(IFormView view) {
        // A null view gives false, which also covers a parent view that could not be found in
        // isNewEbApp.
        if (view == null) {
            return false;
        }

        // 新编报标识
        FormShowParameter formShowParameter = view.getFormShowParameter();
        String formId = formShowParameter.getFormId();
        // The custom parameter is cast to String, so it must be a string or absent.
        String newEb = (String) formShowParameter.getCustomParam(newEbFormSign);
        String cacheSign = view.getPageCache().get(newEbFormSign);

        return "true".equals(newEb) || newEbFormKeys.contains(formId) || "true".equals(cacheSign);
    }

    /**
     * 判断单据是否属于新编报简单预算
     * @param view
     * @return
     */
    public static boolean isNewEbApp(IFormView view) {
        boolean result = false;

        if (view != null) {

            // 判断主界面是否正确打开
            String appNum = view.getFormShowParameter().getAppId();
            // For any other app id the result stays false, even if the form itself is flagged.
            if (ApplicationTypeEnum.EB.getAppnum().equals(appNum) || ApplicationTypeEnum.BGBD.getAppnum().equals(appNum)
            || ApplicationTypeEnum.BGC.getAppnum().equals(appNum)) {
                result = isNewEbForm(view);
                // 如果当前页面不是新编报的页面，是否是从新编报跳转过来的页面
                if (!result) {
                    String parentPageId = (String) view.getFormShowParameter().getCustomParam(realParentPageId);
                    if (StringUtils.isEmpty(parentPageId)) {
                        parentPageId = view.getFormShowParameter().getParentPageId();
                    }
                    // If the page itself is not flagged, it counts as new-EB when the page it was
                    // opened from is.
                    IFormView parentView = view.getViewNoPlugin(parentPageId);
                    result = isNewEbForm(parentView);
                }
            }
        }

        return result;
    }

    /**
     * 是否是从新编报BGRP中跳转的
     *
     * @param view
     * @return
     */
    public static boolean isSpecialBGRPApp(IFormView view) {
        Object specialApp = view.getFormShowParameter().getCustomParam(specialAppId);
        if (specialApp == null) {
            return false;
        }
        // The parameter's string form must equal the BGRP app number; an absent parameter gives
        // false.
        return ApplicationTypeEnum.BGRP.getAppnum().equals(specialApp.toString());
    }

    /**
     * 返回是特殊传入的应用
     *
     * @param view
     * @return
     */
    public static String getSpecialApp(IFormView view) {
        Object specialApp = view.getFormShowParameter().getCustomParam(specialAppId);
        if (specialApp == null) {
            return null;
        }
        return specialApp.toString();
    }


    public static Long getDefaultDatasetId(Long modelId) {
        DynamicObject defaultObj = getDefaultObj("eb_dataset", modelId);
        // A model without a default dataset yields 0L rather than null.
        return  defaultObj == null ? 0L : defaultObj.getLong("id");
    }


    public static DynamicObject getDefaultObj(String formKey, Long modelId) {
      return getDefaultObj(formKey, modelId, null, null);
    }

    /**
     * Always selects id, number and name, plus specialProperty when it is non-empty, and always
     * restricts the records to the given model.
     */
    public static DynamicObject getDefaultObj(String formKey, Long modelId, String specialProperty, QFilter qFilter) {
        StringBuilder selectProperty = new StringBuilder("id,number,name");
        if (StringUtils.isNotEmpty(specialProperty)) {
            selectProperty.append(",").append(specialProperty);
        }

        QFilter qf = new QFilter("model", "=", modelId);
        if (qFilter != null) {
            qf.and(qFilter);
        }
        // Application scenarios are also narrowed to the YEARBUDGET number, so one scenario per
        // model is expected.
        if ("eb_applicationscenario".equals(formKey)) {
            qf.and("number", "=", ApplicationScenarioEnum.YEARBUDGET.getNumber());
        }

        return BusinessDataServiceHelper.loadSingleFromCache(formKey, selectProperty.toString(), new QFilter[]{qf});
    }

    /**
     * 是否新版EB模型
     * @param modelId 模型ID
     * @return
     */
    public static boolean isNewEbModel(Long modelId) {
        return checkAppByModel(modelId, ApplicationTypeEnum.BG);
    }

    /**
     * 是否新版EB模型
     * @param model
     * @return
     */
    public static boolean isNewEbModel(DynamicObject model) {
        // Reads reporttype from the object passed in without loading anything, so that property
        // must be present on it.
        return StringUtils.equals(ApplicationTypeEnum.BG.getIndex(), model.getString("reporttype"));
    }

    /**
     * 是否旧版EB模型
     * @param modelId
     * @return
     */
    public static boolean isOldEbModel(Long modelId) {
        return checkAppByModel(modelId, ApplicationTypeEnum.EB);
    }

    /**
     * 通过模型是否是{application}
     * @param modelId
     * @return
     */
    public static boolean checkAppByModel(Long modelId, ApplicationTypeEnum application) {
        // A null or 0 model id short-circuits to false without a load.
        if (modelId == null || modelId == 0) {
            return false;
        }

        // Loads only reporttype; a missing model or a different type gives false.
        DynamicObject modelObj = BusinessDataServiceHelper.loadSingleFromCache(modelId, "epm_model", "reporttype");
        if (modelObj != null && application.getIndex().equals(modelObj.getString("reporttype"))){
            return true;
        }

        return false;
    }


    /**
     * 是否启用新编报页面
     * @param entityId 表单id
     * @return true-是新编报页面
     */
    public static boolean isNewEbPage(String entityId) {
      // entityId must be non-null; ids ending in "_nbg" or listed in specialNewEbPage count as
      // new-EB pages.
      return entityId.endsWith("_nbg") || specialNewEbPage.contains(entityId);
    }
}
