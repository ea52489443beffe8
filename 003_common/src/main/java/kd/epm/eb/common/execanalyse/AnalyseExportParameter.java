/*
 * Carries export settings for an execution analysis: the indexes of enabled rows, the first-row
 * members per key, a main dimension key, and the query members to replace.
 */
package kd.epm.eb.common.execanalyse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AnalyseExportParameter {

    /**
     * Starts as an empty list, while the other fields start null.
     */
    private List<Integer> enableRowIndex = new ArrayList<>(16);
    private Map<String, List<String>> firstRowMemberMap;
    private String mainDimKey;
    private List<String> toReplaceQueryMembers;

    public AnalyseExportParameter() {
    }

    public List<Integer> getEnableRowIndex() {
        return enableRowIndex;
    }

    public Map<String, List<String>> getFirstRowMemberMap() {
        return firstRowMemberMap;
    }

    public String getMainDimKey() {
        return mainDimKey;
    }

    public List<String> getToReplaceQueryMembers() {
        return toReplaceQueryMembers;
    }
}
