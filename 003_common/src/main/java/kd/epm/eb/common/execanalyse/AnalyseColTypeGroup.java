/*
 * Sorts the column keys of an execution analysis into kinds as a caller registers them one by one,
 * then hands each kind back. The lists keep columns in the order they were added and accept
 * duplicates. The maps link a column key to its member or to a formula id, or, under a balance
 * column key, link column keys to the numbers of their preset column types. Each getter returns
 * the internal collection itself, so callers see later additions and can change it.
 */
package kd.epm.eb.common.execanalyse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The columns of an execution analysis by kind: balance, control (per balance column, column key
 * to its preset column type), data, user-defined, formula, preset formula and other columns.
 */
public class AnalyseColTypeGroup {

    private final List<String> balanceCols = new ArrayList<>(8);
    /**
     * A plain HashMap, so iterating it gives no defined order, unlike the control column map.
     */
    private final Map<String, String> colMemberMap = new HashMap<>(16);
    /**
     * The outer key is a balance column key and the inner key a column key, and the value is the
     * preset type's number. Both levels are LinkedHashMap, so the order of addition is kept.
     */
    private final Map<String, Map<String, String>> controlCols = new LinkedHashMap<>(8);
    private final List<String> dataCols = new ArrayList<>(8);
    private final List<String> defCols = new ArrayList<>(8);
    private final List<String> formulaCols = new ArrayList<>(8);
    private final Map<String, Long> formulaMap = new HashMap<>(8);
    private final List<String> preFormulaCols = new ArrayList<>(8);
    private final List<String> otherCols = new ArrayList<>(8);

    public void addBalanceCol(String key) {
        balanceCols.add(key);
    }

    public void addColMember(String key, String member) {
        colMemberMap.put(key, member);
    }

    public void addControlCol(String balanceKey, String key, AnalysePreColType preColType) {
        // Creates the inner map the first time a balance key is used, and a second call with the
        // same column key replaces its type. A null preColType throws a NullPointerException, but
        // only after the inner map for that balance key has been created.
        controlCols.computeIfAbsent(balanceKey, k -> new LinkedHashMap<>(8)).put(key, preColType.getNumber());
    }

    public void addDataCol(String key) {
        dataCols.add(key);
    }

    public void addDefCols(String key) {
        defCols.add(key);
    }

    public void addFormulaCol(String key) {
        formulaCols.add(key);
    }

    /**
     * A repeated key keeps only the last formula id.
     */
    public void addFormulaInfo(String key, long formulaId) {
        formulaMap.put(key, formulaId);
    }

    public void addOtherCol(String key) {
        otherCols.add(key);
    }

    public void addPreFormulaCol(String key) {
        preFormulaCols.add(key);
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

    public List<String> getDefCols() {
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

    public List<String> getOtherCols() {
        return otherCols;
    }
}
