/*
 * Base of one function's computation: it keeps the name and the argument expressions, which
 * subclasses evaluate in calc on the evaluator they receive. FunCalcFactory builds the subclasses.
 */
package kd.epm.eb.business.expr.calc;

import kd.epm.eb.business.expr.Evaluator;
import kd.epm.eb.business.expr.Type;
import kd.epm.eb.business.expr.face.IExpress;

/**
 * 一个函数的计算：参数表达式在同一个求值上下文上计算
 */
public abstract class FunCalc {
    private final String name;
    private final IExpress[] args;

    protected FunCalc(String name, IExpress[] args) {
        this.name = name;
        // A null argument array becomes empty, so getArgs never returns null.
        this.args = args == null ? new IExpress[0] : args;
    }

    public String getName() {
        return name;
    }

    public IExpress[] getArgs() {
        return args;
    }

    public abstract Object calc(Evaluator evaluator);

    public abstract Type getReturnType();
}
