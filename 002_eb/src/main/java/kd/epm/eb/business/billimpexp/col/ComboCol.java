/*
 * An ExcelCol for drop-down fields that holds a map from value to title. When showTitle is set, it
 * reads the stored value and returns the matching title instead.
 */
package kd.epm.eb.business.billimpexp.col;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 下拉列：值与标题的对照；showTitle 时取出标题而不是存储的值
 */
public class ComboCol extends ExcelCol {
    /**
     * The constructor copies the given map into this one, so later changes to the caller's map do
     * not reach it; a null argument leaves it empty.
     */
    private final Map<String, String> items = new LinkedHashMap<>(8);
    private boolean showTitle;

    public ComboCol(String key, String title, Map<String, String> items) {
        super(key, title);
        if (items != null) {
            this.items.putAll(items);
        }
    }

    public Map<String, String> getItems() {
        return items;
    }

    public boolean isShowTitle() {
        return showTitle;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    @Override
    public Object getVal(DynamicObject row) {
        Object value = super.getVal(row);
        // The lookup key is String.valueOf(value), so a stored 1 matches the key "1". A value with
        // no entry comes back unchanged.
        if (showTitle && value != null) {
            String title = items.get(String.valueOf(value));
            return title == null ? value : title;
        }
        return value;
    }
}
