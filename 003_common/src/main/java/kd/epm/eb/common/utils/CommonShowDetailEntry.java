/*
 * One table of a detail: an ordered list of columns, and rows stored as object arrays whose
 * positions follow the column order. It also keeps three sets of column keys (hideColumnKey,
 * noShowMsgColumnKey, nullNoShowMsgColumnKey), which this class only stores. The lists and sets
 * are returned directly, so callers fill rows and keys through the getters.
 */
package kd.epm.eb.common.utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 明细分录：列（键、名称、类型）、数据行，以及隐藏的列、不进提示的列
 */
public class CommonShowDetailEntry implements Serializable {
    private static final long serialVersionUID = 1L;

    private String key;
    private String alias;
    private List<Column> columns = new ArrayList<>();
    private List<Object[]> datas = new ArrayList<>();
    private Set<String> hideColumnKey = new HashSet<>();
    private Set<String> noShowMsgColumnKey = new HashSet<>();
    private Set<String> nullNoShowMsgColumnKey = new HashSet<>();

    public CommonShowDetailEntry() {
    }

    public CommonShowDetailEntry(String key, String alias) {
        this.key = key;
        this.alias = alias;
    }

    public String getKey() {
        return key;
    }

    public String getAlias() {
        return alias;
    }

    /**
     * This overload adds a column with no type and returns nothing. Use the three-argument form to
     * get the column back and set its field or maximum length.
     */
    public void addColumn(String columnKey, String name) {
        columns.add(new Column(columnKey, name, null));
    }

    public Column addColumn(String columnKey, String name, String type) {
        Column column = new Column(columnKey, name, type);
        columns.add(column);
        return column;
    }

    public List<Column> getColumns() {
        return columns;
    }

    /**
     * Column key to its position in the rows.
     */
    public Map<String, Integer> getColumnIndex() {
        // The map is rebuilt on each call from the current columns. If two columns share a key,
        // the later position wins, so columns a, b, a give a→2 and b→1.
        Map<String, Integer> index = new LinkedHashMap<>();
        for (int i = 0; i < columns.size(); i++) {
            index.put(columns.get(i).getKey(), i);
        }
        return index;
    }

    /**
     * Rows are read by the positions from getColumnIndex; nothing here checks a row's length
     * against the column count.
     */
    public List<Object[]> getDatas() {
        return datas;
    }

    public Set<String> getHideColumnKey() {
        return hideColumnKey;
    }

    public Set<String> getNoShowMsgColumnKey() {
        return noShowMsgColumnKey;
    }

    public Set<String> getNullNoShowMsgColumnKey() {
        return nullNoShowMsgColumnKey;
    }

    /**
     * 列：键、名称、类型，及对应的字段
     */
    public static class Column implements Serializable {
        private static final long serialVersionUID = 1L;

        private String key;
        private String name;
        private String type;
        private String columnField;
        /** the longest text a cell of the column shows; 0 for no limit */
        private int maxShowLength;

        public Column() {
        }

        public Column(String key, String name, String type) {
            this.key = key;
            this.name = name;
            this.type = type;
        }

        public String getKey() {
            return key;
        }

        public String getName() {
            return name;
        }

        public String getType() {
            return type;
        }

        /**
         * getColumnKey, getColumnAlias and getColumnType read the same fields as getKey, getName
         * and getType, and setColumnAlias replaces the name.
         */
        public String getColumnKey() {
            return key;
        }

        /** the column's header */
        public String getColumnAlias() {
            return name;
        }

        public void setColumnAlias(String columnAlias) {
            this.name = columnAlias;
        }

        public String getColumnType() {
            return type;
        }

        public String getColumnField() {
            return columnField;
        }

        public void setColumnField(String columnField) {
            this.columnField = columnField;
        }

        public int getMaxShowLength() {
            return maxShowLength;
        }

        public void setMaxShowLength(int maxShowLength) {
            this.maxShowLength = maxShowLength;
        }
    }
}
