package kd.epm.eb.common.formula;

import java.math.BigDecimal;
import java.util.Set;

import kd.bos.entity.datamodel.IDataModel;

/**
 * Where an expression reads its values: by default a row of a form's data model; subclasses read an
 * array row, a sheet row, a map or a general-ledger row. Currency columns are multiplied by the unit.
 */
public class ExpressionContext {

    /**
     * Null when built with the no-argument constructor, which the subclasses use because they read
     * their rows elsewhere.
     */
    private IDataModel dataModel;
    private int currentRowIndex;
    /**
     * May be null; nothing here defaults it.
     */
    private Set<String> currencyColumnKeys;
    private BigDecimal unitData = BigDecimal.ONE;

    public ExpressionContext() {
    }

    public ExpressionContext(IDataModel dataModel, int currentRowIndex) {
        this.dataModel = dataModel;
        this.currentRowIndex = currentRowIndex;
    }

    public IDataModel getDataModel() {
        return dataModel;
    }

    public void setDataModel(IDataModel dataModel) {
        this.dataModel = dataModel;
    }

    public int getCurrentRowIndex() {
        return currentRowIndex;
    }

    public void setCurrentRowIndex(int currentRowIndex) {
        this.currentRowIndex = currentRowIndex;
    }

    public Set<String> getCurrencyColumnKeys() {
        return currencyColumnKeys;
    }

    public void setCurrencyColumnKeys(Set<String> currencyColumnKeys) {
        this.currencyColumnKeys = currencyColumnKeys;
    }

    /** The currency unit factor; never null (one when unset). */
    public BigDecimal getUnitData() {
        return unitData;
    }

    public void setUnitData(BigDecimal unitData) {
        // Null becomes one, so getUnitData never returns null and multiplying by the unit cannot
        // throw.
        this.unitData = unitData == null ? BigDecimal.ONE : unitData;
    }
}
