/*
 * Holds any rule function the parser has no dedicated class for, keeping its name, key, original
 * text and parsed arguments. MDX and Shrek output rebuild the call as name(arg,...) from the
 * arguments' own output. The panel shows the original text as one piece and looks up a simulated
 * value by function key. Checking, range analysis, rule-enlarge and calc-value checks recurse into
 * each non-null argument, since the parser stores empty arguments as null.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Sets;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.olap.impl.execute.RuleEnlargeEvaluator;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.RangeMapUtils;
import kd.epm.eb.olap.impl.execute.impl.expr.FunReturnType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanelType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;

/**
 * 没有专门表达式类的规则函数（如 Sum、Children、Ancestor）：保留公式原文，输出时按"函数名(参数...)"转成 mdx
 */
public class OtherFun implements IExpress {

    /** 对其他数据集、其他规则或排序取值的函数 */
    private static final Set<String> CALC_VALUE_FUNS = Sets.newHashSet("aggr", "getlevels", "value", "$account", "rank", "dense_rank");

    private final String functionName;

    /**
     * May be null when the formula gave no [key]; toPanel then falls back to a fresh key and no
     * value.
     */
    private final String functionKey;

    /** 函数在公式中的原文 */
    private final String baseStr;

    private final List<IExpress> args;

    public OtherFun(String functionName, String functionKey, String baseStr, List<IExpress> args) {
        this.functionName = functionName;
        this.functionKey = functionKey;
        this.baseStr = baseStr;
        this.args = args;
    }

    public String getFunctionName() {
        return functionName;
    }

    public String getFunctionKey() {
        return functionKey;
    }

    public String getBaseStr() {
        return baseStr;
    }

    public List<IExpress> getArgs() {
        return args;
    }

    @Override
    public FunReturnType getReturnType() {
        return FunReturnType.Numeric;
    }

    @Override
    public String toMdx(Environment env) {
        // Empty arguments keep their comma but add no text, e.g. Sum(a,,b) renders as Sum(A,,B),
        // where A and B are the arguments' MDX.
        StringBuilder sb = new StringBuilder(functionName).append('(');
        for (int i = 0; i < args.size(); i++) {
            if (i > 0) {
                sb.append(',');
            }
            IExpress arg = args.get(i);
            if (arg != null) {
                sb.append(arg.toMdx(env));
            }
        }
        return sb.append(')').toString();
    }

    @Override
    public String toShrekString(Environment env) {
        StringBuilder sb = new StringBuilder(functionName).append('(');
        for (int i = 0; i < args.size(); i++) {
            if (i > 0) {
                sb.append(',');
            }
            IExpress arg = args.get(i);
            if (arg != null) {
                sb.append(arg.toShrekString(env));
            }
        }
        return sb.append(')').toString();
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        List<ExprPanel> panels = Lists.newLinkedList();
        // The whole call, arguments included, becomes one String panel, so the arguments' own
        // toPanel is not used here.
        ExprPanel panel = new ExprPanel(functionKey == null ? env.createKey() : functionKey, ExprPanelType.String, false);
        // The value comes from funcValueMap by function key; a missing entry or a null key gives
        // null.
        String value = functionKey == null ? null : env.getFuncValueMap().get(functionKey);
        panel.addShowStringAndValue(baseStr, value);
        panels.add(panel);
        return panels;
    }

    @Override
    public void doCheck(CheckEnvironment env) {
        for (IExpress arg : args) {
            if (arg != null) {
                arg.doCheck(env);
            }
        }
    }

    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
        // Arguments are analysed against the adjusted left range from getNewLeftRange, and their
        // ranges are unioned across all dimensions. The union starts from the ignore range, so a
        // call with no non-null argument yields just that range.
        Map<String, Set<String>> newLeftRange = getNewLeftRange(leftRange);
        Map<String, Set<String>> result = createIgnoreRange();
        for (IExpress arg : args) {
            if (arg != null) {
                result = RangeMapUtils.union(evaluator.getDimensionNum(), result, arg.analyzeRange(newLeftRange, evaluator));
            }
        }
        return result;
    }

    @Override
    public Set<String> checkRuleEnlarge(RuleEnlargeEvaluator evaluator) {
        // Starts as null and folds each argument's set in through getRuleEnlarge.
        Set<String> enlarge = null;
        for (IExpress arg : args) {
            if (arg != null) {
                enlarge = getRuleEnlarge(enlarge, arg.checkRuleEnlarge(evaluator));
            }
        }
        return enlarge;
    }

    @Override
    public boolean checkRightHasNumber() {
        return false;
    }

    @Override
    public boolean checkRightHasCalcFuncValue() {
        // The name match is case-insensitive, e.g. Aggr or RANK counts. Otherwise, any argument
        // containing such a call makes this call count as well.
        if (functionName != null && CALC_VALUE_FUNS.contains(functionName.toLowerCase())) {
            return true;
        }
        for (IExpress arg : args) {
            if (arg != null && arg.checkRightHasCalcFuncValue()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        // Returns the original text, which still holds any SimpleMemberSetFun word that the parser
        // replaced in args.
        return baseStr;
    }
}
