package kd.epm.eb.common.analysereport.pojo.formula;

import java.math.BigDecimal;

/**
 * Value of a dimension combination (indicator) read for an analysis report formula.
 */
public class DimGroupResult {

    private final Object rowResult;

    public DimGroupResult(Object rowResult) {
        this.rowResult = rowResult;
    }

    public Object getRowResult() {
        return rowResult;
    }

    public boolean isNumberType() {
        // Null counts as a number, since getToCalculateResult turns it into zero.
        if (rowResult == null || rowResult instanceof Number) {
            return true;
        }
        try {
            // Surrounding spaces are allowed: " 12.5 " parses.
            new BigDecimal(rowResult.toString().trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * The value as a number; an empty value counts as zero.
     */
    public BigDecimal getToCalculateResult() {
        // Call this only when isNumberType is true; other text throws NumberFormatException below.
        if (rowResult == null) {
            return BigDecimal.ZERO;
        }
        if (rowResult instanceof BigDecimal) {
            return (BigDecimal) rowResult;
        }
        // Non-BigDecimal numbers go through their text, e.g. an Integer 7 becomes 7.
        return new BigDecimal(rowResult.toString().trim());
    }
}
