/*
 * Applies an OpenPojo to a FormShowParameter by setting the show type, a modal size and the
 * caption. It also writes defaults back into the pojo: the show type name and empty title and
 * message. When openPojo is null, the shared DEFAULT_OPENPOJO is used, so those writes land on
 * that shared instance.
 */
package kd.epm.eb.common.utils.base;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.epm.eb.common.pojo.OpenPojo;
import kd.epm.eb.common.pojo.StylePojo;

import org.apache.commons.lang3.StringUtils;

public class OpenUtils {

	/**
	 * Shared by every setParam call that passes null, and setParam may modify it.
	 */
	public static final OpenPojo DEFAULT_OPENPOJO = new OpenPojo();

    public static void setParam(FormShowParameter formShowParameter, OpenPojo openPojo) {
    	if (openPojo == null) {
    		openPojo = DEFAULT_OPENPOJO;
    	}
        String showTypeEnumString = openPojo.getShowTypeEnumString();
        // EnumUtils.getEnum returns null for a null or unmatched name, and the name must match
        // exactly. That case falls back to Modal, and "Modal" is stored back into the pojo.
        ShowType showType = org.apache.commons.lang3.EnumUtils.getEnum(ShowType.class, showTypeEnumString);
        if (showType == null) {
        	showType = ShowType.Modal;
        	openPojo.setShowTypeEnumString(showType.name());
        }
        formShowParameter.getOpenStyle().setShowType(showType);
        // Only modal forms get an inline size, which defaults to 1200px by 750px when the
        // StylePojo or its value is missing or blank.
        if (ShowType.Modal.equals(showType)) {
        	StylePojo stylePojo = openPojo.getStylePojo();
	        StyleCss styleCss = new StyleCss();
	        styleCss.setWidth(OpenUtils.getWidthString(stylePojo));
	        styleCss.setHeight(OpenUtils.getHeightString(stylePojo));
	        formShowParameter.getOpenStyle().setInlineStyleCss(styleCss);
        }
        if (StringUtils.isBlank(openPojo.getTitleString())) {
        	openPojo.setTitleString("");
        }
        if (StringUtils.isBlank(openPojo.getMessageString())) {
        	openPojo.setMessageString("");
        }
        // The caption is set only for a non-blank page title, and otherwise the form keeps its
        // existing caption.
        if (StringUtils.isNotBlank(openPojo.getPageTitleString())) {
            formShowParameter.setCaption(openPojo.getPageTitleString());
        }
    }

	private static String getHeightString(StylePojo stylePojo) {
		if (stylePojo == null || StringUtils.isBlank(stylePojo.getHeightString())) {
			return "750px";
        }
		return stylePojo.getHeightString();
	}

	private static String getWidthString(StylePojo stylePojo) {
		if (stylePojo == null || StringUtils.isBlank(stylePojo.getWidthString())) {
			return "1200px";
        }
		return stylePojo.getWidthString();
	}

}
