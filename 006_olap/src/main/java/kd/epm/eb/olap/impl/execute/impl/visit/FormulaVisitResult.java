/*
 * Immutable holder for the formula text produced by FormulaVisit.visit, exposed through a single
 * getter.
 */
package kd.epm.eb.olap.impl.execute.impl.visit;

/**
 * 由表达式还原出的公式文本
 */
public class FormulaVisitResult {

    private final String formulaStr;

    public FormulaVisitResult(String formulaStr) {
        this.formulaStr = formulaStr;
    }

    public String getFormulaStr() {
        return formulaStr;
    }
}
