package kd.epm.eb.common.execanalyse;

import java.util.List;
import java.util.Map;

public class AnalyseExportParameter {

    private Object enableRowIndex;
    private Map<String, List<String>> firstRowMemberMap;
    private String mainDimKey;
    private List<String> toReplaceQueryMembers;

    public AnalyseExportParameter() {
    }

    public Object getEnableRowIndex() {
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
