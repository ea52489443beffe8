/*
 * Serializable bean for one segment of an examine result panel: a key, a segment type, the text to
 * show and a value, plus an insertion-ordered dimension -> member map. The four-argument
 * constructor sets everything except the map, which starts empty with either constructor.
 */
package kd.epm.eb.business.examinev2.vo;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 审核结果面板（审核公式按段展示）中的一段：展示文本、值；成员段另有维度 -> 成员编码，
 * 用于按成员权限隐藏取数值。以 JSON 存入检查报告的 showpanel 字段。
 */
public class ExprPanel implements Serializable {

    private static final long serialVersionUID = 1L;

    private String key;

    private ExprPanelTypeEnum type;

    private String showString;

    private String value;

    /**
     * Starts empty rather than null. setDimMemberInfo replaces the map itself rather than copying
     * it, so a null passed there is kept as null.
     */
    private Map<String, String> dimMemberInfo = new LinkedHashMap<>(8);

    public ExprPanel() {
    }

    /**
     * Leaves dimMemberInfo as the empty map created by its initializer.
     */
    public ExprPanel(String key, ExprPanelTypeEnum type, String showString, String value) {
        this.key = key;
        this.type = type;
        this.showString = showString;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public ExprPanelTypeEnum getType() {
        return type;
    }

    public void setType(ExprPanelTypeEnum type) {
        this.type = type;
    }

    public String getShowString() {
        return showString;
    }

    public void setShowString(String showString) {
        this.showString = showString;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Map<String, String> getDimMemberInfo() {
        return dimMemberInfo;
    }

    public void setDimMemberInfo(Map<String, String> dimMemberInfo) {
        this.dimMemberInfo = dimMemberInfo;
    }
}
