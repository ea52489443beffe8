/*
 * Holds one piece of panel output: a key, a type, a member flag, display texts and values added in
 * pairs, plus an optional back-stage key and sequence.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.panel;

import java.util.ArrayList;
import java.util.List;

/**
 * 规则组件格式输出的一段：展示文本、运算值，以及它所属函数的后台key与序号
 */
public class ExprPanel {

    private String key;

    private ExprPanelType type;

    private boolean member;

    /**
     * showStrings and values stay the same length as long as only addShowStringAndValue adds to
     * them; getValues hands out the live list. A value may be null.
     */
    private final List<String> showStrings = new ArrayList<>(2);

    private final List<String> values = new ArrayList<>(2);

    private String backStageKey;

    private int seq;

    public ExprPanel(String key, ExprPanelType type, boolean member) {
        this.key = key;
        this.type = type;
        this.member = member;
    }

    public void addShowStringAndValue(String showString, String value) {
        showStrings.add(showString);
        values.add(value);
    }

    public void addBackStageKeyAndSeq(String backStageKey, int seq) {
        this.backStageKey = backStageKey;
        this.seq = seq;
    }

    public String getKey() {
        return key;
    }

    public ExprPanelType getType() {
        return type;
    }

    public boolean isMember() {
        return member;
    }

    public String getShowString() {
        // Joins all display pieces with no separator, e.g. "a" and "b" give "ab".
        return String.join("", showStrings);
    }

    public List<String> getValues() {
        return values;
    }

    public String getBackStageKey() {
        return backStageKey;
    }

    public int getSeq() {
        // 0 until addBackStageKeyAndSeq is called.
        return seq;
    }
}
