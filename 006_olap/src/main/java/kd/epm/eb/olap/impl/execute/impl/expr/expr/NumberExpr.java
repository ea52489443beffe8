/*
 * Numeric literal in rule expressions, parsed into a BigDecimal from text, where a trailing
 * percent sign divides the value by 100. It renders the same plain number for panels, MDX and
 * Shrek output, and reports an ignore range because it refers to no members. doCheck rejects
 * values at or beyond the configured bounds and values with more than 15 decimal places.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.constant.BgConstant;
import kd.epm.eb.olap.impl.execute.RuleEnlargeEvaluator;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.expr.FunReturnType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanelType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.ParseException;

public class NumberExpr implements IExpress  {

    public NumberExpr() {
    }

    /**
     * Example: "12.5%" becomes 12.5 / 100 = 0.125. The division has no MathContext, so its result
     * is exact, and text that is not a number throws NumberFormatException.
     */
    public NumberExpr(String numeric) {
        if(numeric.endsWith("%")){
            numeric=numeric.substring(0,numeric.length()-1);
            number = new BigDecimal(numeric).divide(new BigDecimal(100));
        }else {
            number = new BigDecimal(numeric);
        }
    }

    /**
     * Stays null when the no-arg constructor is used; every other method here reads it as a
     * BigDecimal or calls methods on it.
     */
    private Number number = null;

    public Number getNumber() {
        return number;
    }

    @Override
    public String toString() {
        if (number instanceof BigDecimal) {
            // Trailing zeros are stripped and exponent form avoided: "1.50" prints as "1.5", and
            // "100" prints as "100" rather than "1E+2".
            return ((BigDecimal) number).stripTrailingZeros().toPlainString();
        }
        return String.valueOf(number.toString());
    }

    @Override
    public FunReturnType getReturnType() {
        return FunReturnType.Numeric;
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        List<ExprPanel> panels = Lists.newLinkedList();
        ExprPanel panel = new ExprPanel(env.createKey(), ExprPanelType.String, false);
        panel.addShowStringAndValue(this.toString(), null);
        panels.add(panel);
        return panels;
    }

    @Override
    public String toMdx(Environment env) {
        return toMdx();
    }

    @Override
    public String toShrekString(Environment env) {
        return toMdx();
    }

    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
        return createIgnoreRange();
    }

    @Override
    public void doCheck(CheckEnvironment env) {
        // 数值最大精度为15位
        BigDecimal num = (BigDecimal) number;
        // Both bounds are exclusive for accepted values, so a number equal to MAX_VALUE or
        // MIN_VALUE is already rejected.
        if (num.compareTo(BgConstant.MAX_VALUE) >= 0 ||
                num.compareTo(BgConstant.MIN_VALUE) <= 0) {
            throw new ParseException(ResManager.loadResFormat("解析出错,字段超长：%1。",
                    "RuleManagePlugin2_41", "epm-eb-formplugin", number));
        }
        // Scale counts decimal places after parsing, so percent input gains two.
        // "1.23456789012345%" has scale 14 as typed but becomes 0.0123456789012345, scale 16, and
        // is rejected.
        if (num.scale() > 15) {
            throw new ParseException(ResManager.loadResFormat("数值值（%1）精度（%2）超过15位。",
                    "RuleManagePlugin2_12", "epm-eb-formplugin", number,num.scale()));
        }
    }

    public String toMdx() {
        if (number instanceof BigDecimal) {
            return ((BigDecimal) number).stripTrailingZeros().toPlainString();
        }
        return String.valueOf(number.toString());
    }

    @Override
    public boolean checkRightHasNumber() {
        return true;
    }

    @Override
    public Set<String> checkRuleEnlarge(RuleEnlargeEvaluator evaluator) {
        // Returns null rather than an empty set.
        return null;
    }
}
