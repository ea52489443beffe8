/*
 * Represents a date constant in a rule formula, which Parse2RPN builds from a Date call with one
 * text argument. doCheck validates the stored text as an ISO local date. The render methods wrap
 * the same text, as a CDate call in MDX and as @Date('...') in the panel output. It has no
 * children and, like the other constants, contributes only the ignore range and no rule-enlarge
 * set.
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
 * 日期常量，公式中写作 @Date[key]('yyyy-MM-dd')
 */
public class DateExpr extends AbstractFun {

    private String date;

    public DateExpr() {
    }

    public DateExpr(String date) {
        this.date = date;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    @Override
    public List<IExpress> getChildren() {
        return null;
    }

    @Override
    public FunReturnType getReturnType() {
        return FunReturnType.Date;
    }

    @Override
    public String toMdx(Environment env) {
        // The stored text goes in unchanged between double quotes, e.g. text t gives CDate("t").
        return "CDate(\"" + date + "\")";
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        ExprPanel panel = new ExprPanel(env.createKey(), ExprPanelType.String, false);
        panel.addShowStringAndValue("@Date('" + date + "')", null);
        return Lists.newArrayList(panel);
    }

    @Override
    public void doCheck(CheckEnvironment env) {
        try {
            // LocalDate.parse expects the ISO yyyy-MM-dd form, so text in another order or with
            // other separators fails here. Only DateTimeParseException is turned into the
            // localized ParseException; any other exception propagates as it is.
            java.time.LocalDate.parse(date);
        } catch (java.time.format.DateTimeParseException e) {
            throw new kd.epm.eb.olap.impl.execute.impl.expr.parse.ParseException(
                    kd.epm.eb.olap.impl.execute.impl.ParseExceptionCatcher.loadDateParamError());
        }
    }

    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
        return createIgnoreRange();
    }

    @Override
    public Set<String> checkRuleEnlarge(RuleEnlargeEvaluator evaluator) {
        return null;
    }
}
