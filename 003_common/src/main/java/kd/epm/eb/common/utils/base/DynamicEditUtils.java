/*
 * Opens the eb_dynamic_edit form as a child page of a given view, passing a DynamicEditPojo
 * serialized to JSON as a custom parameter. It follows the same steps as the alert opener: it
 * resolves the show type with a Modal default, sizes modal windows, and replaces blank title and
 * message strings in the caller's pojo. Unlike the alert opener, it does not fill the page title
 * from the title and instead falls back to a localized default caption.
 */
package kd.epm.eb.common.utils.base;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.pojo.DynamicEditPojo;
import kd.epm.eb.common.pojo.StylePojo;

import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * open对话框弹窗工具类
 */
public class DynamicEditUtils {

    private static final Log log = LogFactory.getLog(DynamicAlertUtils.class);

    public static final String eb_dynamic_edit = "eb_dynamic_edit";

    /**
     * Returns without opening anything when the view or pojo is null; closeCallBack is handed
     * straight to the form and may be null.
     */
    public static void open(IFormView currentFormView, DynamicEditPojo dynamicEditPojo, CloseCallBack closeCallBack) {
        if (currentFormView == null || dynamicEditPojo == null) {
            return;
        }

        // open弹窗
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(eb_dynamic_edit);
        formShowParameter.setParentPageId(currentFormView.getPageId());
        formShowParameter.setStatus(OperationStatus.ADDNEW);

        String showTypeEnumString = dynamicEditPojo.getShowTypeEnumString();
        // An absent or unmatched name yields null here and becomes Modal, which is stored back
        // into the pojo before serialization.
        ShowType showType = EnumUtils.getEnum(ShowType.class, showTypeEnumString);

        if (showType == null) {
            showType = ShowType.Modal;
            dynamicEditPojo.setShowTypeEnumString(showType.name());
        }

        formShowParameter.getOpenStyle().setShowType(showType);
        if (ShowType.Modal.equals(showType)) {
            // 模态框需设置大小
            StylePojo stylePojo = dynamicEditPojo.getStylePojo();

            StyleCss styleCss = new StyleCss();
            // Defaults are 460px wide and 400px high when there is no StylePojo or a value is
            // blank; supplied strings are used as-is.
            styleCss.setWidth(getWidthString(stylePojo));
            styleCss.setHeight(getHeightString(stylePojo));
            formShowParameter.getOpenStyle().setInlineStyleCss(styleCss);
        }

        if (StringUtils.isBlank(dynamicEditPojo.getTitleString())) {
            dynamicEditPojo.setTitleString("");
        }

        if (StringUtils.isBlank(dynamicEditPojo.getMessageString())) {
            dynamicEditPojo.setMessageString("");
        }

        // Serialized before the caption is chosen, so the fallback caption is not part of the
        // JSON, and the page title field keeps whatever the caller set.
        formShowParameter.setCustomParam(DynamicEditPojo.class.getName(), JsonUtils.getJsonString(dynamicEditPojo));
        if (StringUtils.isNotBlank(dynamicEditPojo.getPageTitleString())) {
            formShowParameter.setCaption(dynamicEditPojo.getPageTitleString());
        } else {
            formShowParameter.setCaption(ResManager.loadKDString("编辑", "DynamicEditPlugin_1", "epm-eb-formplugin"));
        }

        formShowParameter.setCloseCallBack(closeCallBack);

        currentFormView.showForm(formShowParameter);
    }

    private static String getHeightString(StylePojo stylePojo) {
        if (stylePojo == null || StringUtils.isBlank(stylePojo.getHeightString())) {
            return 400 + "px";
        } else {
            return stylePojo.getHeightString();
        }
    }

    private static String getWidthString(StylePojo stylePojo) {
        if (stylePojo == null || StringUtils.isBlank(stylePojo.getWidthString())) {
            return 460 + "px";
        } else {
            return stylePojo.getWidthString();
        }
    }
}
