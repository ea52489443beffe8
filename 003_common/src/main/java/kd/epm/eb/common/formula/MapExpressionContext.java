/*
 * Holds one row as a column-name-to-value map, kept as given rather than copied.
 */
package kd.epm.eb.common.formula;

import java.util.HashMap;
import java.util.Map;

/** Context over a row given as a name-to-value map. */
public class MapExpressionContext extends ExpressionContext {

    private Map<String, Object> rowDataValueMap = new HashMap<>(16);

    public MapExpressionContext() {
    }

    public MapExpressionContext(Map<String, Object> rowDataValueMap) {
        // Routed through the setter so a null map is replaced by an empty one and lookups never
        // meet a null map.
        setRowDataValueMap(rowDataValueMap);
    }

    public Map<String, Object> getRowDataValueMap() {
        return rowDataValueMap;
    }

    public void setRowDataValueMap(Map<String, Object> rowDataValueMap) {
        this.rowDataValueMap = rowDataValueMap == null ? new HashMap<>(16) : rowDataValueMap;
    }
}
