package kd.epm.eb.common.formula;

import java.util.HashMap;
import java.util.Map;

/**
 * Context over a general-ledger data row (name-to-value map); "att" is resolved through the account
 * type map, keyed by the row's "account" value.
 */
public class GlDataExpContext extends ExpressionContext {

    private Map<String, Object> rowData = new HashMap<>(16);
    /**
     * Account value to account info, read using the row's "account" value.
     */
    private Map<Object, Object> currentAccountInfo = new HashMap<>(16);

    public GlDataExpContext() {
    }

    public GlDataExpContext(Map<String, Object> rowData, Map<Object, Object> currentAccountInfo) {
        setRowData(rowData);
        setCurrentAccountInfo(currentAccountInfo);
    }

    public Map<String, Object> getRowData() {
        return rowData;
    }

    public void setRowData(Map<String, Object> rowData) {
        // Null becomes an empty map, so lookups by name never hit a null map.
        this.rowData = rowData == null ? new HashMap<>(16) : rowData;
    }

    public Map<Object, Object> getCurrentAccountInfo() {
        return currentAccountInfo;
    }

    public void setCurrentAccountInfo(Map<Object, Object> currentAccountInfo) {
        // Null becomes an empty map, for the same reason as the row data.
        this.currentAccountInfo = currentAccountInfo == null ? new HashMap<>(16) : currentAccountInfo;
    }
}
