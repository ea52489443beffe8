/*
 * Describes an alert to show: page title, title, description and message text, a show type, a
 * StylePojo, an operation type, a return parameter and a maximum length. Its title, message, show
 * type and style fields match those of OpenPojo. Only setMaxLengthInteger returns this; every
 * other setter returns void. A chain can therefore continue only after setMaxLengthInteger and
 * ends at the first void setter.
 */
package kd.epm.eb.common.pojo;

/**
 * dynamic alert
 **/
public class DynamicAlertPojo {

    private String pageTitleString;

    private String titleString;

    private String descriptionString;

    private String messageString;

    /**
     * Notification, Warning
     */
    private String showTypeEnumString;

    /**
     * Holds the style settings for the alert. It is set only through setStylePojo and stays null
     * if that is never called.
     */
    private StylePojo stylePojo;

    /**
     * 取消：cancel
     */
    private String operationTypeString;

    /**
     * CodeString
     */
    private String returnBackParamString;

    /**
     * This is a boxed Integer, so it is null until it is set, and unboxing it while null throws
     * NullPointerException.
     */
    private Integer maxLengthInteger;

    public String getPageTitleString() {
        return pageTitleString;
    }

    public void setPageTitleString(String pageTitleString) {
        this.pageTitleString = pageTitleString;
    }

    public String getTitleString() {
        return titleString;
    }

    public void setTitleString(String titleString) {
        this.titleString = titleString;
    }

    public String getDescriptionString() {
        return descriptionString;
    }

    public void setDescriptionString(String descriptionString) {
        this.descriptionString = descriptionString;
    }

    public String getMessageString() {
        return messageString;
    }

    public void setMessageString(String messageString) {
        this.messageString = messageString;
    }

    public String getShowTypeEnumString() {
        return showTypeEnumString;
    }

    public void setShowTypeEnumString(String showTypeEnumString) {
        this.showTypeEnumString = showTypeEnumString;
    }

    public StylePojo getStylePojo() {
        return stylePojo;
    }

    public void setStylePojo(StylePojo stylePojo) {
        this.stylePojo = stylePojo;
    }

    public String getOperationTypeString() {
        return operationTypeString;
    }

    public void setOperationTypeString(String operationTypeString) {
        this.operationTypeString = operationTypeString;
    }

    public String getReturnBackParamString() {
        return returnBackParamString;
    }

    public void setReturnBackParamString(String returnBackParamString) {
        this.returnBackParamString = returnBackParamString;
    }

    public Integer getMaxLengthInteger() {
        return maxLengthInteger;
    }

    /**
     * This is the only setter here that returns this, so it must come before any void setter in a
     * chained call.
     */
    public DynamicAlertPojo setMaxLengthInteger(Integer maxLengthInteger) {
        this.maxLengthInteger = maxLengthInteger;
        return this;
    }
}
