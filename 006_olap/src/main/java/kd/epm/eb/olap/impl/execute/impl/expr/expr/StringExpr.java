/*
 * Represents a text constant read from a single- or double-quoted piece of a formula, storing the
 * text without its quotes. Each output adds its own quoting: double quotes for MDX, single quotes
 * for Shrek, the panel and toString, and none for the no-argument toMdx. As a constant it needs no
 * check and contributes the ignore range and no enlarge set.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.olap.impl.execute.RuleEnlargeEvaluator;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.expr.FunReturnType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanelType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;

/**
 * 字符常量，公式中写作 '文本' 或 "文本"
 */
public class StringExpr implements IExpress {

    private String value;

    public StringExpr() {
    }

    public StringExpr(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public FunReturnType getReturnType() {
        return FunReturnType.String;
    }

    /**
     * 不带引号的文本
     */
    public String toMdx() {
        return value;
    }

    @Override
    public String toMdx(Environment env) {
        // The stored text is wrapped as is, e.g. value ab gives "ab".
        return "\"" + value + "\"";
    }

    @Override
    public String toShrekString(Environment env) {
        return "'" + value + "'";
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        ExprPanel panel = new ExprPanel(env.createKey(), ExprPanelType.String, false);
        // Shown in single quotes whichever quote the formula used, since the value no longer
        // records which one it was.
        panel.addShowStringAndValue("'" + value + "'", null);
        return Lists.newArrayList(panel);
    }

    @Override
    public void doCheck(CheckEnvironment env) {
        // 字符常量无需校验
    }

    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
        return createIgnoreRange();
    }

    @Override
    public Set<String> checkRuleEnlarge(RuleEnlargeEvaluator evaluator) {
        // 常量不参与权限放大
        return null;
    }

    @Override
    public String toString() {
        return "'" + value + "'";
    }
}
