/*
 * Wraps a member reference with a period offset; args holds the member first and a numeric offset
 * second. MDX and Shrek rendering set the offset on the shared Environment only while the member
 * renders, then restore the previous value, so the member's own rendering is what applies the
 * shift. Return type, range analysis and rule-enlarge checks all delegate to the member.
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
import kd.epm.eb.olap.impl.execute.impl.ParseExceptionCatcher;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.ParseException;

/**
 * 期间偏移：PeriodShift(成员, 偏移期数)，取成员在预算期间上偏移后的值
 */
public class PeriodShiftFun extends AbstractFun {

    private final List<IExpress> args;

    public PeriodShiftFun(List<IExpress> args) {
        this.args = args;
    }

    public List<IExpress> getArgs() {
        return args;
    }

    @Override
    public List<IExpress> getChildren() {
        return args;
    }

    private Integer getOffset() {
        // Assumes at least two arguments. The offset must be a literal NumberExpr, so an
        // expression such as 1+1 is rejected with the PeriodShift error; the number is converted
        // with intValue.
        IExpress offset = args.get(1);
        if (!(offset instanceof NumberExpr)) {
            throw new ParseException(ParseExceptionCatcher.loadPeriodShift2Error());
        }
        return ((NumberExpr) offset).getNumber().intValue();
    }

    @Override
    public FunReturnType getReturnType() {
        return args.get(0).getReturnType();
    }

    @Override
    public FunReturnType getReturnType(CheckEnvironment env) {
        return args.get(0).getReturnType(env);
    }

    @Override
    public String toMdx(Environment env) {
        // The member is rendered with the period lagged by the offset, then the shift is cleared.
        Integer old = env.getPeriodShift();
        // getOffset runs before the environment is changed, so a bad offset throws with the old
        // shift still in place.
        env.setPeriodShift(getOffset());
        try {
            return args.get(0).toMdx(env);
        } finally {
            // Restoring in finally keeps an outer shift intact for the rest of rendering, even
            // when the member throws.
            env.setPeriodShift(old);
        }
    }

    @Override
    public String toShrekString(Environment env) {
        Integer old = env.getPeriodShift();
        env.setPeriodShift(getOffset());
        try {
            return args.get(0).toShrekString(env);
        } finally {
            env.setPeriodShift(old);
        }
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        List<ExprPanel> panels = Lists.newLinkedList();
        ExprPanel panel = new ExprPanel(env.createKey(), ExprPanelType.String, false);
        // Panels are the literal prefix, then the member's own panels, then the offset and closing
        // parenthesis, e.g. ",2)" for offset 2.
        panel.addShowStringAndValue("PeriodShift(", null);
        panels.add(panel);
        panels.addAll(args.get(0).toPanel(env));
        panel = new ExprPanel(env.createKey(), ExprPanelType.String, false);
        panel.addShowStringAndValue("," + getOffset() + ")", null);
        panels.add(panel);
        return panels;
    }

    @Override
    public void doCheck(CheckEnvironment env) {
        // Size is checked before getOffset reads the second argument, so a one-argument call fails
        // with the PeriodShift error rather than an index exception. The member must be an
        // MdxMemberExpr.
        if (args.size() != 2 || !(args.get(0) instanceof MdxMemberExpr)) {
            throw new ParseException(ParseExceptionCatcher.loadPeriodShift2Error());
        }
        getOffset();
        args.get(0).doCheck(env);
    }

    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
        return args.get(0).analyzeRange(getNewLeftRange(leftRange), evaluator);
    }

    @Override
    public Set<String> checkRuleEnlarge(RuleEnlargeEvaluator evaluator) {
        return args.get(0).checkRuleEnlarge(evaluator);
    }
}
