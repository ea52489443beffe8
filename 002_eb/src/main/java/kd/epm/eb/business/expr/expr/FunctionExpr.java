/*
 * Calls a named function on a list of parameter expressions. init prepares the parameters and asks
 * the evaluator for the FunCalc, which calc then runs. If init was not called, calc initializes on
 * first use. When no FunCalc has been obtained, getReturnType falls back to FunCalcFactory.
 */
package kd.epm.eb.business.expr.expr;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.epm.eb.business.examinev2.PanelEnvironment;
import kd.epm.eb.business.examinev2.vo.ExprPanel;
import kd.epm.eb.business.examinev2.vo.ExprPanelTypeEnum;
import kd.epm.eb.business.expr.Evaluator;
import kd.epm.eb.business.expr.Type;
import kd.epm.eb.business.expr.calc.FunCalc;
import kd.epm.eb.business.expr.calc.FunCalcFactory;
import kd.epm.eb.business.expr.face.IExpress;

/**
 * 函数调用：函数的计算在 init 时按当前参数取得（参数替换后需重新 init）
 */
public class FunctionExpr implements IExpress {
    private final String functionName;
    private final List<IExpress> params;
    /**
     * Cached by init and reused by every later calc.
     */
    private FunCalc funCalc;

    public FunctionExpr(String functionName, List<IExpress> params) {
        this.functionName = functionName;
        this.params = params == null ? new ArrayList<>(2) : params;
    }

    public String getFunctionName() {
        return functionName;
    }

    public List<IExpress> getParams() {
        return params;
    }

    @Override
    public void init(Evaluator evaluator) {
        params.forEach(param -> param.init(evaluator));
        // toArray passes a snapshot, so later changes to params reach the FunCalc only after init
        // runs again.
        funCalc = evaluator.getFunCalc(functionName, params.toArray(new IExpress[0]));
    }

    @Override
    public Object calc(Evaluator evaluator) {
        // A calc without a prior init still works and initializes here once.
        if (funCalc == null) {
            init(evaluator);
        }
        return funCalc.calc(evaluator);
    }

    @Override
    public Type getReturnType() {
        // Without init, the factory builds a new FunCalc on each call, so an unknown name or a
        // wrong argument count throws here.
        FunCalc calc = funCalc != null ? funCalc : FunCalcFactory.getInstance().getFunCalc(functionName, params.toArray(new IExpress[0]));
        return calc.getReturnType();
    }

    @Override
    public String getShowString(Evaluator evaluator) {
        return functionName + "(" + params.stream().map(param -> param.getShowString(evaluator)).collect(Collectors.joining(",")) + ")";
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        List<ExprPanel> panels = new ArrayList<>(8);
        panels.add(new ExprPanel(env.createKey(), ExprPanelTypeEnum.String, functionName + "(", null));
        for (int i = 0; i < params.size(); i++) {
            // Commas go only between parameters, e.g. SUM(a,b) gets one.
            if (i > 0) {
                panels.add(new ExprPanel(env.createKey(), ExprPanelTypeEnum.String, ",", null));
            }
            panels.addAll(params.get(i).toPanel(env));
        }
        panels.add(new ExprPanel(env.createKey(), ExprPanelTypeEnum.String, ")", null));
        return panels;
    }

    @Override
    public String toString() {
        return functionName + "(" + params.stream().map(String::valueOf).collect(Collectors.joining(",")) + ")";
    }
}
