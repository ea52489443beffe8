/*
 * Opens the eb_dynamic_alert form as a child page of a given view, configured from a
 * DynamicAlertPojo. openDynamicAlert first resolves the show type and sizes modal windows through
 * the two size helpers. It then fills in the pojo's text fields and serializes the whole pojo to
 * JSON as a custom parameter, so the opened form can read it back. These defaults are written into
 * the caller's pojo, so afterwards the caller sees the resolved show type and the filled-in
 * strings.
 */
package kd.epm.eb.common.utils.base;

import kd.bos.bill.OperationStatus;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.pojo.DynamicAlertPojo;
import kd.epm.eb.common.pojo.StylePojo;

import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * open对话框弹窗工具类
 */
public class DynamicAlertUtils {

    private static final Log log = LogFactory.getLog(DynamicAlertUtils.class);

    public static final String read_more = "read_more";

    public static final String know = "know";

    public static final String eb_dynamic_alert = "eb_dynamic_alert";

    /**
     * Does nothing when either the view or the pojo is null; closeCallBack may be null, as the
     * two-argument overload passes it.
     */
    public static void openDynamicAlert(IFormView currentFormView, DynamicAlertPojo dynamicAlertPojo, CloseCallBack closeCallBack) {
        if (currentFormView == null || dynamicAlertPojo == null) {
            return;
        }

        // open弹窗
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(eb_dynamic_alert);
        formShowParameter.setParentPageId(currentFormView.getPageId());
        formShowParameter.setStatus(OperationStatus.ADDNEW);

        String showTypeEnumString = dynamicAlertPojo.getShowTypeEnumString();
        // EnumUtils.getEnum matches by exact constant name and returns null for a null or
        // unmatched name, which the next step turns into Modal.
        ShowType showType = EnumUtils.getEnum(ShowType.class, showTypeEnumString);

        if (showType == null) {
            showType = ShowType.Modal;
            // Written back so the serialized JSON carries the show type actually used.
            dynamicAlertPojo.setShowTypeEnumString(showType.name());
        }

        formShowParameter.getOpenStyle().setShowType(showType);
        if (ShowType.Modal.equals(showType)) {
            // 模态框需设置大小
            StylePojo stylePojo = dynamicAlertPojo.getStylePojo();

            StyleCss styleCss = new StyleCss();
            // With no StylePojo or blank values the modal is 460px wide and 400px high; supplied
            // values are passed through unchanged, so they must carry their own unit.
            styleCss.setWidth(getWidthString(stylePojo));
            styleCss.setHeight(getHeightString(stylePojo));
            formShowParameter.getOpenStyle().setInlineStyleCss(styleCss);
        }

        // Blank includes whitespace-only text, which is also replaced by "".
        if (StringUtils.isBlank(dynamicAlertPojo.getTitleString())) {
            dynamicAlertPojo.setTitleString("");
        }

        if (StringUtils.isBlank(dynamicAlertPojo.getDescriptionString())) {
            dynamicAlertPojo.setDescriptionString("");
        }

        if (StringUtils.isBlank(dynamicAlertPojo.getMessageString())) {
            dynamicAlertPojo.setMessageString("");
        }

        // Runs after the title was normalized, so a blank title leaves the page title as "" and
        // the caption step below is skipped.
        if (StringUtils.isBlank(dynamicAlertPojo.getPageTitleString())) {
            dynamicAlertPojo.setPageTitleString(dynamicAlertPojo.getTitleString());
        }

        // The key is the pojo's fully qualified class name; the receiving form must read the
        // parameter under that same key.
        formShowParameter.setCustomParam(DynamicAlertPojo.class.getName(), JsonUtils.getJsonString(dynamicAlertPojo));
        if (StringUtils.isNotBlank(dynamicAlertPojo.getPageTitleString())) {
            formShowParameter.setCaption(dynamicAlertPojo.getPageTitleString());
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

    public static void openDynamicAlert(IFormView currentFormView, DynamicAlertPojo dynamicAlertPojo) {
        openDynamicAlert(currentFormView, dynamicAlertPojo, null);
    }

}
