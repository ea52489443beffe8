/*
 * Serializable holder for settings used when an F7 is shown inside a container: target key, style,
 * page id, a node number to focus, the template's area and a set of control keys to hide. It only
 * stores and returns them.
 */
package kd.epm.eb.common.member.f7;

import java.io.Serializable;
import java.util.Set;

import kd.bos.form.StyleCss;

public class InContainerF7Param implements Serializable {

    /**
     * A fixed serialVersionUID keeps previously serialized instances readable after recompiling,
     * as long as the fields stay compatible.
     */
    private static final long serialVersionUID = -1152144351587781393L;
    private String targetKey;

    private StyleCss styleCss;

    private String pageId;

    /**
     * 联动定位节点
     */
    private String rowColFocusNodeNumber;

    /**
     * 模板的使用区域
     */
    private String templateArea;

    private Set<String> hideCtlKeys;

    public String getTargetKey() {
        return targetKey;
    }

    public void setTargetKey(String targetKey) {
        this.targetKey = targetKey;
    }

    public StyleCss getStyleCss() {
        return styleCss;
    }

    public void setStyleCss(StyleCss styleCss) {
        this.styleCss = styleCss;
    }

    public Set<String> getHideCtlKeys() {
        return hideCtlKeys;
    }

    /**
     * The set is kept by reference, so later changes made by the caller are seen through
     * getHideCtlKeys.
     */
    public void setHideCtlKeys(Set<String> hideCtlKeys) {
        this.hideCtlKeys = hideCtlKeys;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getRowColFocusNodeNumber() {
        return rowColFocusNodeNumber;
    }

    public void setRowColFocusNodeNumber(String rowColFocusNodeNumber) {
        this.rowColFocusNodeNumber = rowColFocusNodeNumber;
    }

    public String getTemplateArea() {
        return templateArea;
    }

    public void setTemplateArea(String templateArea) {
        this.templateArea = templateArea;
    }
}
