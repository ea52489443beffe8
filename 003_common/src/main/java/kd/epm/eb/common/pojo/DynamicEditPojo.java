/*
 * Holds what a dynamic dialog shows: message, title, page title, show type and size style.
 * Message, title and show type have setters, while page title and style can only be read here.
 */
package kd.epm.eb.common.pojo;

public class DynamicEditPojo extends DynamicAlertPojo {

    private String messageString;
    private String showTypeEnumString;
    private String titleString;
    private String pageTitleString;
    private StylePojo stylePojo;

    public DynamicEditPojo() {
    }

    /**
     * DynamicAlertException uses this message as its own exception message.
     */
    public String getMessageString() {
        return messageString;
    }

    public String getPageTitleString() {
        return pageTitleString;
    }

    public String getShowTypeEnumString() {
        return showTypeEnumString;
    }

    public StylePojo getStylePojo() {
        return stylePojo;
    }

    public String getTitleString() {
        return titleString;
    }

    public void setMessageString(String messageString) {
        this.messageString = messageString;
    }

    public void setShowTypeEnumString(String showTypeEnumString) {
        this.showTypeEnumString = showTypeEnumString;
    }

    public void setTitleString(String titleString) {
        this.titleString = titleString;
    }

}
