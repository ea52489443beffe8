/*
 * Points at one row of an XSSF worksheet and a measure-name-to-column-index map, so an expression
 * can find a measure's cell position by name; the index map is never null, but the row may be.
 */
package kd.epm.eb.common.formula;

import java.util.HashMap;
import java.util.Map;

import org.apache.poi.xssf.usermodel.XSSFRow;

/** Context over an imported Excel row; measure columns are keyed by field name ("f" + key). */
public class SheetExpressionContext extends ExpressionContext {

    private XSSFRow row;
    private Map<String, Integer> measureIndex = new HashMap<>(16);

    public SheetExpressionContext() {
    }

    public SheetExpressionContext(XSSFRow row, Map<String, Integer> measureIndex) {
        this.row = row;
        // The setter turns a null index map into an empty one; because the map is not copied, one
        // map can serve many row contexts.
        setMeasureIndex(measureIndex);
    }

    public XSSFRow getRow() {
        return row;
    }

    public void setRow(XSSFRow row) {
        this.row = row;
    }

    public Map<String, Integer> getMeasureIndex() {
        return measureIndex;
    }

    public void setMeasureIndex(Map<String, Integer> measureIndex) {
        this.measureIndex = measureIndex == null ? new HashMap<>(16) : measureIndex;
    }
}
