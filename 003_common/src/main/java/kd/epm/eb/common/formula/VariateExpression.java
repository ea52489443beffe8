/*
 * Leaf formula expression that returns the numeric value of one named column for the current row.
 * getResult chooses the source by the runtime type of the context: a positional row array, a
 * spreadsheet row, a key-value map, general-ledger row data, or by default the form data model at
 * the current row index. The raw value becomes a BigDecimal at scale 10. A missing value counts as
 * zero, a non-numeric value throws KDBizException, and columns the context lists as currency
 * columns are multiplied by its unit.
 */
package kd.epm.eb.common.formula;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.utils.ConvertUtils;

import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;

public class VariateExpression extends Expression {

    private String indexName;

    public VariateExpression(String indexName) {
        // Builds the expression with no operands and the operator "self". All evaluation happens
        // in getResult.
        super(null, null, "self");
        this.indexName = indexName;
    }

    @Override
    protected BigDecimal getResult() {
        BigDecimal result = null;
        ExpressionContext context = getContext();
        Object val = null;
        if (context instanceof ExpressionContextNoPage) {
            ExpressionContextNoPage contextNoPage = (ExpressionContextNoPage) context;
            Object[] rowData = contextNoPage.getRowData();
            Map<String, Integer> columnIndex = contextNoPage.getColumnIndex();
            // An unknown column name leaves val null, which later becomes zero.
            if (columnIndex.containsKey(indexName)) {
                int index = columnIndex.get(indexName);
                val = rowData[index];
            }
        } else if (context instanceof SheetExpressionContext) {
            SheetExpressionContext sheetExpressionContext = (SheetExpressionContext) context;
            XSSFRow row = sheetExpressionContext.getRow();
            Map<String, Integer> measureIndex = sheetExpressionContext.getMeasureIndex();
            // Spreadsheet measure indexes are keyed by the column name with an "f" prefix, so
            // indexName "123" is looked up as "f123".
            Integer index = measureIndex.get("f" + indexName);
            if (index != null) {
                XSSFCell cell = row.getCell(index);
                if (cell != null) {
                    String cellValue = cell.getStringCellValue();
                    val = ConvertUtils.toDecimal(cellValue);
                }
            }
        } else if (context instanceof MapExpressionContext) {
            MapExpressionContext mapExpressionContext = (MapExpressionContext) context;
            Map<String, Object> rowDataValueMap = mapExpressionContext.getRowDataValueMap();
            val = rowDataValueMap.get(indexName);
        } else if (context instanceof GlDataExpContext) {
            val = execGlData((GlDataExpContext) context);
        } else {
            IDataModel dataModel = context.getDataModel();
            int index = context.getCurrentRowIndex();
            val = dataModel.getValue(indexName, index);
        }
        // Zero is returned as BigDecimal.ZERO at scale 0; it is not rescaled to 10 places.
        if (val == null) {
            result = BigDecimal.ZERO;
        } else {
            result = ConvertUtils.toDecimal(val);
            // ConvertUtils.toDecimal returning null is taken to mean the value is not numeric.
            if (result == null) {
                throw new KDBizException(ResManager.loadKDString("当前列值非数值类型。", "VariateExpression_1", "epm-eb-common", new Object[0]));
            }
            // Rounds half up to 10 decimal places; for example, 2.12345678905 becomes
            // 2.1234567891.
            result = result.setScale(10, RoundingMode.HALF_UP);
        }
        // The unit is applied after rounding, so the product can have more than 10 decimal places.
        // A zero value stays zero.
        if (context.getCurrencyColumnKeys() != null && context.getCurrencyColumnKeys().contains(indexName)) {
            result = result.multiply(context.getUnitData());
        }
        return result;
    }

    /**
     * The name "att" is special: it looks up the row's "account" value in the current account info
     * map and returns that entry, cast to Integer. A non-Integer entry throws ClassCastException,
     * and a missing one gives null, which becomes zero. Any other name is read straight from the
     * row data.
     */
    private Object execGlData(GlDataExpContext context) {
        Object result = null;
        if ("att".equals(indexName)) {
            Object account = context.getRowData().get("account");
            Integer accountType = (Integer) context.getCurrentAccountInfo().get(account);
            if (accountType != null) {
                result = accountType;
            }
        } else {
            result = context.getRowData().get(indexName);
        }

        return result;
    }

    public String toString() {
        return indexName;
    }

    /**
     * @return the indexName
     */
    public String getIndexName() {
        return indexName;
    }

}
