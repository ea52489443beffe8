/*
 * Represents one operator node of a parsed rule and walks its two operands in every pass: type
 * checking, range analysis, rule-enlarge checking, MDX and shadow formula output, and panel
 * display. Each pass handles this node's operator and delegates to left and right, so a whole rule
 * is processed by recursing down the tree. Arithmetic, logic and comparison operators differ in
 * return type, in the checks they impose and in how their ranges combine.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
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
import kd.epm.eb.olap.impl.execute.impl.expr.parse.ParseException;

/**
 * 二元表达式：算术（+ - * /）、比较（= <> > < >= <=）、逻辑（and or）。规则公式本身是左侧成员 = 右侧表达式。
 */
public class BinaryExpr implements IExpress {

    private String operator;

    private IExpress left;

    private IExpress right;

    public BinaryExpr() {
    }

    public BinaryExpr(String operator, IExpress left, IExpress right) {
        this.operator = operator;
        this.left = left;
        this.right = right;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public IExpress getLeft() {
        return left;
    }

    public void setLeft(IExpress left) {
        this.left = left;
    }

    public IExpress getRight() {
        return right;
    }

    public void setRight(IExpress right) {
        this.right = right;
    }

    public boolean isArithmetic() {
        // Only + - * / count as arithmetic; every other operator, comparisons included, is treated
        // as a condition elsewhere in this class.
        return "+".equals(operator) || "-".equals(operator) || isMulDiv();
    }

    public boolean isMulDiv() {
        return "*".equals(operator) || "/".equals(operator);
    }

    public boolean isLogic() {
        return "and".equalsIgnoreCase(operator) || "or".equalsIgnoreCase(operator);
    }

    @Override
    public FunReturnType getReturnType() {
        // Anything not arithmetic returns Boolean, comparisons and logic alike.
        return isArithmetic() ? FunReturnType.Numeric : FunReturnType.Boolean;
    }

    private String mdxOperator() {
        // Logic words match in any case and are written upper case, so 'and' becomes AND; == and
        // != become MDX = and <>, and other operators pass unchanged.
        if (isLogic()) {
            return operator.toUpperCase();
        }
        if ("==".equals(operator)) {
            return "=";
        }
        if ("!=".equals(operator)) {
            return "<>";
        }
        return operator;
    }

    @Override
    public String toMdx(Environment env) {
        // Each node is wrapped in parentheses so the tree's grouping survives: a multiply node
        // whose left operand is a + b gives ((a + b) * c).
        return "(" + left.toMdx(env) + " " + mdxOperator() + " " + right.toMdx(env) + ")";
    }

    @Override
    public String toShrekString(Environment env) {
        String op;
        // Reverses the MDX mapping: and/or become && and ||, while = and <> become == and !=.
        // Operators already written as == or != pass through.
        if ("and".equalsIgnoreCase(operator)) {
            op = "&&";
        } else if ("or".equalsIgnoreCase(operator)) {
            op = "||";
        } else if ("=".equals(operator)) {
            op = "==";
        } else if ("<>".equals(operator)) {
            op = "!=";
        } else {
            op = operator;
        }
        return "(" + left.toShrekString(env) + " " + op + " " + right.toShrekString(env) + ")";
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        // Panels come out in reading order: left operand, the raw operator padded with spaces,
        // then right operand.
        List<ExprPanel> panels = Lists.newLinkedList();
        panels.addAll(left.toPanel(env));
        ExprPanel panel = new ExprPanel(env.createKey(), ExprPanelType.String, false);
        panel.addShowStringAndValue(" " + operator + " ", null);
        panels.add(panel);
        panels.addAll(right.toPanel(env));
        return panels;
    }

    @Override
    public void doCheck(CheckEnvironment env) {
        // Types are checked at this node before its children are checked; comparison operators get
        // no type check here.
        if (isArithmetic()) {
            FunReturnType leftType = left.getReturnType(env);
            FunReturnType rightType = right.getReturnType(env);
            if (leftType == FunReturnType.Boolean || rightType == FunReturnType.Boolean) {
                throw new ParseException(ResManager.loadResFormat("解析出错,运算符“%1”两边不能是逻辑表达式。",
                        "BinaryExpr_1", "epm-eb-olap", operator));
            }
        } else if (isLogic()) {
            // Both operands of and/or must be Boolean, so a comparison qualifies while a bare
            // number does not.
            if (left.getReturnType(env) != FunReturnType.Boolean || right.getReturnType(env) != FunReturnType.Boolean) {
                throw new ParseException(ResManager.loadResFormat("解析出错,运算符“%1”两边必须是逻辑表达式。",
                        "BinaryExpr_2", "epm-eb-olap", operator));
            }
        }
        left.doCheck(env);
        right.doCheck(env);
    }

    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
        Map<String, Set<String>> newLeftRange = getNewLeftRange(leftRange);
        // 规则本身：左侧是赋值目标，范围由右侧决定
        if ("=".equals(operator) && left instanceof MdxMemberExpr && !isCondition(right)) {
            return right.analyzeRange(newLeftRange, evaluator);
        }
        Map<String, Set<String>> leftMap = left.analyzeRange(newLeftRange, evaluator);
        Map<String, Set<String>> rightMap = right.analyzeRange(newLeftRange, evaluator);
        // 乘除两边都有值才有结果，其余运算任一边有值即有结果
        if (isMulDiv()) {
            return RangeMapUtils.intersection(evaluator.getDimensionNum(), leftMap, rightMap);
        }
        return RangeMapUtils.union(evaluator.getDimensionNum(), leftMap, rightMap);
    }

    private boolean isCondition(IExpress express) {
        return express instanceof BinaryExpr && !((BinaryExpr) express).isArithmetic();
    }

    @Override
    public Set<String> checkRuleEnlarge(RuleEnlargeEvaluator evaluator) {
        Set<String> leftDim = left.checkRuleEnlarge(evaluator);
        Set<String> rightDim = right.checkRuleEnlarge(evaluator);
        Set<String> ruleEnlarge = getRuleEnlarge(leftDim, rightDim);
        // Only multiply and divide add their enlarge dimensions to the evaluator's collection, and
        // only when both the result and that collection are non-null.
        if (isMulDiv() && ruleEnlarge != null && evaluator.getMulDivEnlargeDimNumbers() != null) {
            evaluator.getMulDivEnlargeDimNumbers().addAll(ruleEnlarge);
        }
        return ruleEnlarge;
    }

    @Override
    public boolean checkRightHasNumber() {
        // True when either operand reports it, so the answer covers the whole subtree.
        return left.checkRightHasNumber() || right.checkRightHasNumber();
    }

    @Override
    public boolean checkRightHasCalcFuncValue() {
        return left.checkRightHasCalcFuncValue() || right.checkRightHasCalcFuncValue();
    }

    @Override
    public String toString() {
        // Plain text without parentheses, so nesting is not visible as it is in toMdx.
        return left + " " + operator + " " + right;
    }
}
