/*
 * Describes a page or dialog to open: page title, title, message text, a show type, a StylePojo
 * and a parameter string. CallbackPojo carries one of these through its openPojo field. Every
 * setter returns this, so a full description can be built in one chain. Any field that is never
 * set stays null.
 */
package kd.epm.eb.common.pojo;

/**
 * 打开类
 **/
public class OpenPojo {

    /**
     * Title2:收款核销操作（触发事件之后）
     */
    private String pageTitleString;

    /**
     * Title3:收款核销操作（列表页面）
     */
    private String titleString;

    /**
     * 描述
     */
    private String messageString;

    /**
     * {Modal Normal Notification Warning}
     */
    private String showTypeEnumString;

    /**
     * Holds the style settings for the opened page. It is null until setStylePojo is called.
     */
    private StylePojo stylePojo;

    /**
     * CodeString
     */
    private String paramString;

    public String getPageTitleString() {
        return pageTitleString;
    }

    public OpenPojo setPageTitleString(String pageTitleString) {
        this.pageTitleString = pageTitleString;
        return this;
    }

    public String getTitleString() {
        return titleString;
    }

    public OpenPojo setTitleString(String titleString) {
        this.titleString = titleString;
        return this;
    }

    public String getMessageString() {
        return messageString;
    }

    public OpenPojo setMessageString(String messageString) {
        this.messageString = messageString;
        return this;
    }

    public String getShowTypeEnumString() {
        return showTypeEnumString;
    }

    public OpenPojo setShowTypeEnumString(String showTypeEnumString) {
        this.showTypeEnumString = showTypeEnumString;
        return this;
    }

    public StylePojo getStylePojo() {
        return stylePojo;
    }

    public OpenPojo setStylePojo(StylePojo stylePojo) {
        this.stylePojo = stylePojo;
        return this;
    }

    public String getParamString() {
        return paramString;
    }

    /**
     * The parameter text is stored as given and is not parsed or checked here.
     */
    public OpenPojo setParamString(String paramString) {
        this.paramString = paramString;
        return this;
    }
}
