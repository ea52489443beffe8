package kd.epm.eb.common.execanalyse;

import java.util.List;
import java.util.Map;

public class AnalyseColTypeGroup {

    private List<String> balanceCols;
    private Map<String, String> colMemberMap;
    private Map<String, Map<String, String>> controlCols;
    private List<String> dataCols;
    private List<Object> defCols;
    private List<String> formulaCols;
    private Map<String, Long> formulaMap;
    private List<String> preFormulaCols;

    public AnalyseColTypeGroup() {
    }

    public List<String> getBalanceCols() {
        return balanceCols;
    }

    public Map<String, String> getColMemberMap() {
        return colMemberMap;
    }

    public Map<String, Map<String, String>> getControlCols() {
        return controlCols;
    }

    public List<String> getDataCols() {
        return dataCols;
    }

    public List<Object> getDefCols() {
        return defCols;
    }

    public List<String> getFormulaCols() {
        return formulaCols;
    }

    public Map<String, Long> getFormulaMap() {
        return formulaMap;
    }

    public List<String> getPreFormulaCols() {
        return preFormulaCols;
    }
}
