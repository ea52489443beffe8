package kd.epm.eb.common.analysereport.pojo.formula;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Map;

/**
 * A node of an analysis report formula: it writes its part of the formula text and calculates its
 * value from the values of the dimension combinations.
 */
public abstract class FormulaNode implements Serializable {

    private static final long serialVersionUID = 1L;

    public String toFormulaString() {
        // A new builder on each call, so the text is rebuilt every time.
        StringBuilder formulaString = new StringBuilder();
        addCurFormulaString(formulaString);
        return formulaString.toString();
    }

    /**
     * Each node appends its own text, and that of any child it holds, to the one shared builder.
     */
    protected abstract void addCurFormulaString(StringBuilder formulaString);

    public abstract BigDecimal calculateCurNode(Map<Long, DimGroupResult> dimGroupValues, int calDigit);
}
