/*
 * Chooses between two branches by a condition. calc turns the condition's value into a boolean
 * with FunCalcFactory.toBoolean and computes only the first expression of the chosen list. init
 * reaches every expression of both lists. Return type, show string and panels are built from the
 * condition and the first entry of each list.
 */
package kd.epm.eb.business.expr.expr;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.business.examinev2.PanelEnvironment;
import kd.epm.eb.business.examinev2.vo.ExprPanel;
import kd.epm.eb.business.examinev2.vo.ExprPanelTypeEnum;
import kd.epm.eb.business.expr.Evaluator;
import kd.epm.eb.business.expr.Type;
import kd.epm.eb.business.expr.calc.FunCalcFactory;
import kd.epm.eb.business.expr.face.IExpress;

/**
 * 条件表达式：条件成立时取 lefts 的第一个表达式，否则取 rights 的第一个（没有时为空）
 */
public class ConditionExpr implements IExpress {
    private final IExpress condition;
    private final List<IExpress> lefts;
    private final List<IExpress> rights;

    public ConditionExpr(IExpress condition, List<IExpress> lefts, List<IExpress> rights) {
        this.condition = condition;
        // Null lists become empty, so the methods test isEmpty rather than null.
        this.lefts = lefts == null ? new ArrayList<>(1) : lefts;
        this.rights = rights == null ? new ArrayList<>(1) : rights;
    }

    public IExpress getCondition() {
        return condition;
    }

    public List<IExpress> getLefts() {
        return lefts;
    }

    public List<IExpress> getRights() {
        return rights;
    }

    @Override
    public void init(Evaluator evaluator) {
        condition.init(evaluator);
        lefts.forEach(expr -> expr.init(evaluator));
        rights.forEach(expr -> expr.init(evaluator));
    }

    @Override
    public Object calc(Evaluator evaluator) {
        // Only Boolean true or the text "true" selects lefts; a number such as 1 selects rights.
        List<IExpress> branch = FunCalcFactory.toBoolean(condition.calc(evaluator)) ? lefts : rights;
        // Entries after the first are never computed.
        return branch.isEmpty() ? null : branch.get(0).calc(evaluator);
    }

    @Override
    public Type getReturnType() {
        // An empty side defers to the other, e.g. empty lefts with Number rights gives Number;
        // both empty gives All.
        if (lefts.isEmpty()) {
            return rights.isEmpty() ? Type.All : rights.get(0).getReturnType();
        }
        // Number on one side and Boolean on the other gives All.
        if (rights.isEmpty() || lefts.get(0).getReturnType() == rights.get(0).getReturnType()) {
            return lefts.get(0).getReturnType();
        }
        return Type.All;
    }

    @Override
    public String getShowString(Evaluator evaluator) {
        // An empty branch leaves a blank between the commas, e.g. IF(c,a,).
        return "IF(" + condition.getShowString(evaluator) + "," + (lefts.isEmpty() ? "" : lefts.get(0).getShowString(evaluator))
                + "," + (rights.isEmpty() ? "" : rights.get(0).getShowString(evaluator)) + ")";
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        // Each punctuation panel gets its own key from env.createKey, and an empty branch adds no
        // panels between its commas.
        List<ExprPanel> panels = new ArrayList<>(8);
        panels.add(new ExprPanel(env.createKey(), ExprPanelTypeEnum.String, "IF(", null));
        panels.addAll(condition.toPanel(env));
        panels.add(new ExprPanel(env.createKey(), ExprPanelTypeEnum.String, ",", null));
        if (!lefts.isEmpty()) {
            panels.addAll(lefts.get(0).toPanel(env));
        }
        panels.add(new ExprPanel(env.createKey(), ExprPanelTypeEnum.String, ",", null));
        if (!rights.isEmpty()) {
            panels.addAll(rights.get(0).toPanel(env));
        }
        panels.add(new ExprPanel(env.createKey(), ExprPanelTypeEnum.String, ")", null));
        return panels;
    }

    @Override
    public String toString() {
        return "IF(" + condition + "," + (lefts.isEmpty() ? "" : lefts.get(0)) + "," + (rights.isEmpty() ? "" : rights.get(0)) + ")";
    }
}
