/*
 * Mutable bean behind IDataRow. Each getter returns its field exactly as the matching setter
 * stored it, with no validation or copying.
 */
package kd.epm.eb.olap.impl.metadata;

import java.util.HashMap;
import java.util.Map;

import kd.epm.eb.olap.api.metadata.IDataRow;
import kd.epm.eb.olap.enums.DataRowEnum;

public class DataRow implements IDataRow {

    private String index;

    /**
     * Rows start as the EXPRESSION type until setDataRowType changes it.
     */
    private DataRowEnum dataRowType = DataRowEnum.EXPRESSION;

    private String lead;

    /**
     * Starts as an empty map, so getMetas is non-null until setMetas replaces it, possibly with
     * null. The setter keeps the caller's map, so later changes to that map show through.
     */
    private Map<String, ?> metas = new HashMap<>(4);

    private String expression;

    @Override
    public String getIndex() {
        return index;
    }

    public void setIndex(String index) {
        this.index = index;
    }

    @Override
    public DataRowEnum getDataRowType() {
        return dataRowType;
    }

    public void setDataRowType(DataRowEnum dataRowType) {
        this.dataRowType = dataRowType;
    }

    @Override
    public String getLead() {
        return lead;
    }

    public void setLead(String lead) {
        this.lead = lead;
    }

    @Override
    public Map<String, ?> getMetas() {
        return metas;
    }

    public void setMetas(Map<String, ?> metas) {
        this.metas = metas;
    }

    @Override
    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }
}
