/*
 * Represents an unquoted or back-quoted word from a formula, such as null, a dimension number or a
 * member number, kept as written. Only the word null, matched in any case, is rewritten on output:
 * to NULL in MDX and to null in Shrek. Other words pass through unchanged. The parser treats a
 * word as a dimension number, a member number or text depending on the argument position.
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
 * 公式中的单词：null、维度编码或其他不带引号的标识
 */
public class WordExpr implements IExpress {

    private String name;

    public WordExpr() {
    }

    public WordExpr(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isNull() {
        // The comparison ignores case, so Null and NULL count too; a null name gives false.
        return "null".equalsIgnoreCase(name);
    }

    @Override
    public FunReturnType getReturnType() {
        return FunReturnType.Word;
    }

    @Override
    public String toMdx(Environment env) {
        return isNull() ? "NULL" : name;
    }

    @Override
    public String toShrekString(Environment env) {
        return isNull() ? "null" : name;
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        ExprPanel panel = new ExprPanel(env.createKey(), ExprPanelType.String, false);
        // The panel shows the name as written, so a null word keeps its original casing here.
        panel.addShowStringAndValue(name, null);
        return Lists.newArrayList(panel);
    }

    @Override
    public void doCheck(CheckEnvironment env) {
        // 单词无需校验
    }

    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
        return createIgnoreRange();
    }

    @Override
    public Set<String> checkRuleEnlarge(RuleEnlargeEvaluator evaluator) {
        return null;
    }

    @Override
    public String toString() {
        return name;
    }
}
