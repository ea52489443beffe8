/*
 * Represents a conditional expression node with a condition and two optional outputs: left when
 * the condition holds, right when it does not. It renders that node in three forms: an MDX IIF
 * call, a "(condition ? left : right)" string, and a list of display panels. doCheck limits the
 * condition to boolean-typed binary, OtherFun or IsAttributeFun nodes, and limits the outputs to
 * number-or-null results. The enlarge checks share state through a RuleEnlargeEvaluator:
 * checkRuleEnlarge first lets a binary condition raise the evaluator's condition flag, then reads
 * that flag when deciding whether to empty the outputs' dimension set. Range analysis and
 * return-type inference look only at the outputs, never at the condition.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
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
import kd.epm.eb.olap.impl.execute.impl.expr.ParseUtils;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanelType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.ParseException;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.BooleanUtils;

public class IfExpr implements IExpress {

    private IExpress condition = null; // 条件
    /**
     * Either output may be null. Each rendering method then fills the gap with its own empty
     * handling, and the range, type and enlarge logic fall back to the other output.
     */
    private IExpress left = null; // 左值
    private IExpress right = null; // 右值

    public IExpress getCondition() {
        return condition;
    }

    public void setCondition(IExpress condition) {
        this.condition = condition;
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

    /**
     *  IIF(成员1, 值1,IIF(成员2, 值2,IIF(成员3, 值3,...)))
     * @param env 环境信息
     */
    @Override
    public String toMdx(Environment env) {
        StringBuilder mdx = new StringBuilder();
        mdx.append("IIF(");

        // Builds a copy of env with the condition flag inverted. If the BeanUtils copy throws, the
        // exception is swallowed and the copy keeps only its default properties plus the flipped
        // flag.
        Environment environment = new Environment();
        try {
            BeanUtils.copyProperties(environment, env);
        } catch (Exception ignored) {
        }

        // 条件相反
        environment.setCondition(!env.isCondition());
        Environment trueEnv;
        Environment falseEnv;
        // Whichever environment has the flag set renders the condition, and the other renders the
        // outputs. For example, when env.isCondition() is false, the copy (flag true) renders the
        // condition and env itself renders both outputs.
        if(env.isCondition()){
            trueEnv = env;
            falseEnv = environment;
        }else{
            trueEnv = environment;
            falseEnv = env;
        }

        mdx.append(this.condition.toMdx(trueEnv));
        mdx.append(',');

        if (left != null) {
            mdx.append(this.left.toMdx(falseEnv));
        } else { // 空处理
            // A missing output is filled using env, the caller's own environment, not falseEnv.
            mdx.append(handleMainMemMdxByFunVirtualMem(env));
        }

        mdx.append(',');

        if (right != null) {
            mdx.append(this.right.toMdx(falseEnv));
        } else { // 空处理
            mdx.append(handleMainMemMdxByFunVirtualMem(env));
        }

        mdx.append(')');

        return mdx.toString();

    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        // Emits panels in reading order IF( condition , left , right ), each separator taking a
        // fresh key from env. A missing output becomes an empty-string panel, so both commas are
        // always present.
        List<ExprPanel> panels = Lists.newLinkedList();

        // IF(
        ExprPanel panel = new ExprPanel(env.createKey(),ExprPanelType.String,false);
        panel.addShowStringAndValue("IF(",null);
        panels.add(panel);


        // condition
        panels.addAll(this.condition.toPanel(env));


        // ,
        panel = new ExprPanel(env.createKey(),ExprPanelType.String,false);
        panel.addShowStringAndValue(",",null);
        panels.add(panel);

        // left
        if(this.left == null) {
            // 空处理
            panel = new ExprPanel(env.createKey(),ExprPanelType.String,false);
            panel.addShowStringAndValue("",null);
            panels.add(panel);
        }else{
            panels.addAll(this.left.toPanel(env));
        }

        // ,
        panel = new ExprPanel(env.createKey(),ExprPanelType.String,false);
        panel.addShowStringAndValue(",",null);
        panels.add(panel);

        // right
        if(this.right == null) {
            // 空处理
            panel = new ExprPanel(env.createKey(),ExprPanelType.String,false);
            panel.addShowStringAndValue("",null);
            panels.add(panel);
        }else{
            panels.addAll(this.right.toPanel(env));
        }

        // )
        panel = new ExprPanel(env.createKey(),ExprPanelType.String,false);
        panel.addShowStringAndValue(")",null);
        panels.add(panel);

        return panels;
    }

    /**
     * (条件 ? 值1 : 值2)
     * @param env 环境信息
     */
    @Override
    public String toShrekString(Environment env) {
        StringBuilder mdx = new StringBuilder();
        mdx.append("(");
        // 条件
        mdx.append(this.condition.toShrekString(env));
        mdx.append(" ? ");

        // 成立
        if (left != null) {
            mdx.append(this.left.toShrekString(env));
        } else { // 空处理
            // This handler appends into mdx itself, whereas the MDX path appends the string the
            // handler returns.
            handleMainMemShrekStringByFunVirtualMem(env, mdx);
        }

        mdx.append(" : ");
        if (right != null) {
            mdx.append(this.right.toShrekString(env));
        } else { // 空处理
            handleMainMemShrekStringByFunVirtualMem(env, mdx);
        }

        mdx.append(')');

        return mdx.toString();
    }

    /**
     * if(条件){
     * 		output1
     * }else{
     * 		output2
     * }
     *
     */
    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
        // The new range is computed before the null checks. With no outputs the result is null;
        // with one output that output's range is returned as is; with both, the two ranges are
        // united over the evaluator's dimension count.
        Map<String, Set<String>> newLeftRange = getNewLeftRange(leftRange);
        if (left == null && right == null){
            return null;
        }
        if (left == null) {
            return  right.analyzeRange(newLeftRange, evaluator);
        }
        if (right == null) {
            return   left.analyzeRange(newLeftRange, evaluator);
        }
        Map<String, Set<String>> leftMap = left.analyzeRange(newLeftRange, evaluator);
        Map<String, Set<String>> rightMap = right.analyzeRange(newLeftRange, evaluator);
        return RangeMapUtils.union(evaluator.getDimensionNum(), leftMap, rightMap);
    }

    @Override
    public Set<String> checkRuleEnlarge(RuleEnlargeEvaluator evaluator) {
        //验证条件中各维含扩展性
        if(condition instanceof BinaryExpr) {
            IExpress conditionLeft = ((BinaryExpr) condition).getLeft(), conditionRight = ((BinaryExpr) condition).getRight();
            handleConditionEnlarge(evaluator, conditionLeft, conditionRight);
        }
        if(left!=null&&right!=null){
            Set<String> leftDim = left.checkRuleEnlarge(evaluator);
            Set<String> rightDim = right.checkRuleEnlarge(evaluator);
            Set<String> ruleEnlarge = getRuleEnlarge(leftDim, rightDim);
            // May clear ruleEnlarge in place, so the set that is returned and used for the
            // ifHasLarge flag can come back empty.
            checkRuleRealEnlarge(evaluator, ruleEnlarge);
            evaluator.setIfHasLarge(CollectionUtils.isNotEmpty(ruleEnlarge));
            return ruleEnlarge;
        }else if(left==null&&right==null) {
            return null;
        }
        // Exactly one output is present here, and it alone decides the dimension set.
        IExpress checkExpr = left == null ? right : left;
        Set<String> ruleEnlarge = checkExpr.checkRuleEnlarge(evaluator);
        checkRuleRealEnlarge(evaluator, ruleEnlarge);
        evaluator.setIfHasLarge(CollectionUtils.isNotEmpty(ruleEnlarge));
        return ruleEnlarge;
    }

    private void checkRuleRealEnlarge(RuleEnlargeEvaluator evaluator, Set<String> ruleEnlarge) {
        // Returns early on a null evaluator or an empty set, so there is nothing to discard in
        // either case.
        if(evaluator == null || CollectionUtils.isEmpty(ruleEnlarge))
            return;

        boolean ifConditionHasLarge = evaluator.isIfConditionHasLarge();
        // 输出中都不存在含扩展性的，直接作废规则
        boolean leftHasNullOrZero = getExpressHasNullOrZero(left),
                rightHasNullOrZero = getExpressHasNullOrZero(right);
        Set<String> leftEnlarge = handleOutputEnlarge(evaluator, left, leftHasNullOrZero),
                rightEnlarge = handleOutputEnlarge(evaluator, right, rightHasNullOrZero);
        // Each output's dimensions are fetched again here, independently of the sets that were
        // passed in.
        boolean outputAllNotEnlarge = leftEnlarge.isEmpty() && rightEnlarge.isEmpty();
        if(outputAllNotEnlarge){
            ruleEnlarge.clear();
            return;
        }
        // 条件中不含扩展性，且输出存在null或0,作废规则
        if(!ifConditionHasLarge && (leftHasNullOrZero || rightHasNullOrZero)) {
            ruleEnlarge.clear();
            return;
        }
    }

    private Set<String> handleOutputEnlarge(RuleEnlargeEvaluator evaluator, IExpress output, boolean hasNullOrZero) {
        Set<String> outputEnlarge = Sets.newLinkedHashSet();
        if(evaluator == null || output == null || hasNullOrZero) {
            return outputEnlarge;
        }
        Set<String> enlarge = output.checkRuleEnlarge(evaluator);
        if(CollectionUtils.isNotEmpty(enlarge)){
            outputEnlarge.addAll(enlarge);
        }
        return outputEnlarge;
    }

    private boolean getExpressHasNullOrZero(IExpress express){
        if(express == null){
            return false;
        }
        // Matches a word literal named null in any letter case, or a BigDecimal number equal to
        // zero by compareTo, so 0 and 0.00 both match. Numbers held in any other type never match.
        return express instanceof WordExpr && ((WordExpr)express).getName().equalsIgnoreCase("null")
                || express instanceof NumberExpr &&  ((NumberExpr)express).getNumber() instanceof BigDecimal
                && ((BigDecimal)((NumberExpr)express).getNumber()).compareTo(BigDecimal.ZERO) == 0;
    }

    @Override
    public void checkRuleRealEnlarge(RuleEnlargeEvaluator evaluator) {
        // Adds enlarge dimensions from the binary condition's sides and from both outputs into the
        // evaluator's shared set, then descends into outputs that are themselves IfExpr or
        // BinaryExpr nodes.
        Set<String> ifEnlargeDimNumbers = evaluator.getIfEnlargeDimNumbers();
        if(condition instanceof BinaryExpr) {
            IExpress conditionLeft = ((BinaryExpr) condition).getLeft(), conditionRight = ((BinaryExpr) condition).getRight();

            //验证条件中各维含扩展性
            addRuleEnlargeDims(evaluator, ifEnlargeDimNumbers, conditionLeft);
            addRuleEnlargeDims(evaluator, ifEnlargeDimNumbers, conditionRight);
        }
        //左右中各维含扩展性
        addRuleEnlargeDims(evaluator, ifEnlargeDimNumbers, left);
        addRuleEnlargeDims(evaluator, ifEnlargeDimNumbers, right);

        checkRuleRealEnlargeByOutput(evaluator, left);
        checkRuleRealEnlargeByOutput(evaluator, right);
    }

    private void checkRuleRealEnlargeByOutput(RuleEnlargeEvaluator evaluator, IExpress output){
        // Literals, functions and null outputs stop the descent here.
        if (!(output instanceof IfExpr) && !(output instanceof BinaryExpr))
            return;
        output.checkRuleRealEnlarge(evaluator);
    }

    private void handleConditionEnlarge(RuleEnlargeEvaluator evaluator, IExpress conditionLeft, IExpress conditionRight) {
        if(evaluator == null)
            return;
        // 对左右值判断，若均为函数，判断其均不含扩展性，扩展标记不变；否则，整个表达式可扩展标记设true
        Set<String> conditionLeftEnlarge = getExpressEnlarge(evaluator, conditionLeft);
        Set<String> conditionRightEnlarge = getExpressEnlarge(evaluator, conditionRight);
        boolean conditionLeftIsNumOrStr = isConditionIsNumOrStr(conditionLeft),
                conditionRightIsNumOrStr = isConditionIsNumOrStr(conditionRight);

        // The flag is raised when one side is a number or word literal and the other side has
        // enlarge dimensions, or when both sides have them. For example, a function with {A}
        // compared to a literal raises it, while a function with {A} compared to a function with
        // none does not. It is never reset to false here.
        boolean conditionLarge = conditionLeftIsNumOrStr && !conditionRightEnlarge.isEmpty() ||
                        !conditionLeftEnlarge.isEmpty() && conditionRightIsNumOrStr ||
                        !conditionLeftEnlarge.isEmpty() && !conditionRightEnlarge.isEmpty();
        if(conditionLarge){
            evaluator.setIfConditionHasLarge(true);
        }
    }

    private boolean isConditionIsNumOrStr(IExpress condition){
        return condition instanceof NumberExpr || condition instanceof WordExpr;
    }

    private Set<String> getExpressEnlarge(RuleEnlargeEvaluator evaluator, IExpress condition){
        Set<String> conditionEnlarge = Sets.newLinkedHashSet();
        if(condition != null){
            Set<String> enlarge = condition.checkRuleEnlarge(evaluator);
            if(CollectionUtils.isNotEmpty(enlarge)){
                conditionEnlarge.addAll(enlarge);
            }
        }
        return conditionEnlarge;
    }

    /**
     * 判断条件是否为 = > < != ... 非基础类型(参数,维度属性,常量)
     * 判断输出类型
     * 验证是否存在参数||维度属性
     */
    @Override
    public void doCheck(CheckEnvironment env) {
        // Any other condition node type is rejected before its return type is even asked for.
        if (!(this.getCondition() instanceof BinaryExpr) && !(this.getCondition() instanceof OtherFun) && !(this.getCondition() instanceof IsAttributeFun)) {
            throw new ParseException(ResManager.loadKDString("解析出错,IF表达式的条件不是二元表达式。", "RuleManagePlugin2_45", "epm-eb-formplugin"));
        }

        FunReturnType returnType = this.getCondition().getReturnType(env);
        if (returnType != FunReturnType.Boolean) {
            throw new ParseException(
                ResManager.loadResFormat("解析出错,IF表达式的条件表达式不是逻辑比较符：“%1”。",
                    "RuleManagePlugin2_43", "epm-eb-formplugin", new Object[0]));
        }
        // The ifCondition flag is set only around the condition's own check, so the outputs are
        // checked with it false.
        env.setIfCondition(true);
        this.getCondition().doCheck(env);
        env.setIfCondition(false);

        if (this.getLeft() != null) {
            ParseUtils.checkReturnIsNumberORNull(this.getLeft(), env);
            this.getLeft().doCheck(env);
        }

        if (this.getRight() != null) {
            ParseUtils.checkReturnIsNumberORNull(this.getRight(), env);
            this.getRight().doCheck(env);
        }
        // A missing output marks the environment's ifHasNotParam flag. This method only ever sets
        // that flag to true.
        if(BooleanUtils.isFalse(env.isIfHasNotParam()) && (this.getLeft() == null || this.getRight() == null) ){
            env.setIfHasNotParam(true);
        }
    }

    // 根据表达式类型推算表达式的返回值类型
    @Override
    public FunReturnType getReturnType(CheckEnvironment env) {
        if(this.left == null && this.right == null) {
            return FunReturnType.Numeric;
        }else if(this.left != null && this.right != null) {
            FunReturnType returnType = this.left.getReturnType(env);
            // A Word-typed left yields to the right's type, so IF(c, w, 5) with a Word-typed w
            // reports the right side's type.
            if(FunReturnType.Word == returnType) {
                return this.right.getReturnType(env);
            }
            return returnType;
        }else {
            IExpress express = this.left == null ? this.right : this.left;
            return express.getReturnType(env);
        }
    }

    @Override
    public FunReturnType getReturnType() {
        // As in the env overload, a missing output defers to the other one, and no outputs give Numeric.
        if(this.left == null || this.right == null) {
            IExpress express = this.left == null ? this.right : this.left;
            return express == null ? FunReturnType.Numeric : express.getReturnType();
        }
        // With both outputs present, the result is Word only when both outputs report Word.
        FunReturnType returnType = this.left.getReturnType();
        if(FunReturnType.Word == returnType) {
            return this.right.getReturnType();
        }
        return returnType;
    }

    @Override
    public boolean checkRightHasNumber() {
        // Null outputs count as false, and the condition is never consulted.
        boolean leftHave = getLeft() != null  && getLeft().checkRightHasNumber();
        boolean rightHave = getRight() != null && getRight().checkRightHasNumber();

        return leftHave || rightHave;
    }
}
