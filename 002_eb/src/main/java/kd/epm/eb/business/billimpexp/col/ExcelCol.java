/*
 * Describes one import or export column and reads its value from a row. realKey starts equal to
 * key and can be pointed at another field, so the column key and the field that is read may
 * differ. Subclasses override getVal to turn this base value into something else.
 */
package kd.epm.eb.business.billimpexp.col;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.Pair;

/**
 * 单据导入导出的一列：字段标识、取数用的字段（realKey）、列标题及所属的列分组。
 * 引用（基础资料）字段的值为 Pair(编码, 名称)。
 */
public class ExcelCol {
    private final String key;
    private String realKey;
    private String title;
    private String colGroupKey;

    public ExcelCol(String key, String title) {
        this.key = key;
        this.realKey = key;
        this.title = title;
    }

    public String getKey() {
        return key;
    }

    public String getRealKey() {
        return realKey;
    }

    public void setRealKey(String realKey) {
        this.realKey = realKey;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getColGroupKey() {
        return colGroupKey;
    }

    public void setColGroupKey(String colGroupKey) {
        this.colGroupKey = colGroupKey;
    }

    /**
     * 该列在一行数据上的值
     */
    public Object getVal(DynamicObject row) {
        // Returns null both for a null row and for a row that lacks the field, so a column that
        // does not apply to a row stays empty.
        if (row == null || !row.containsProperty(realKey)) {
            return null;
        }
        Object value = row.get(realKey);
        if (value instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) value;
            // A referenced object without a number property uses its primary key as text. Without
            // a name, the number doubles as the name. For example, a reference with only pk 42
            // gives Pair("42", "42").
            String number = ref.containsProperty("number") ? ref.getString("number") : String.valueOf(ref.getPkValue());
            String name = ref.containsProperty("name") ? ref.getString("name") : number;
            return new Pair<>(number, name);
        }
        return value;
    }
}
