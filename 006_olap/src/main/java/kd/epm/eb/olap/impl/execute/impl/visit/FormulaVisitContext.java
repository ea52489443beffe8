/*
 * Mutable nesting counter shared by one FormulaVisit pass; every enter needs a matching exit.
 */
package kd.epm.eb.olap.impl.execute.impl.visit;

/**
 * 公式还原时的上下文：当前所在的表达式层级，层级大于0的二元表达式需要加括号
 */
public class FormulaVisitContext {

    private int depth;

    public int getDepth() {
        return depth;
    }

    public void enter() {
        depth++;
    }

    public void exit() {
        depth--;
    }
}
