/*
 * Models a table definition as an ordered map of Column objects keyed by column key, plus lazily
 * computed counts of the columns that map to the file and to the database.
 */
package kd.epm.eb.business.billimpexp;

import java.util.LinkedHashMap;

import kd.epm.eb.common.utils.Counter;

public class Table {

    private String tableName;

    /**
     * Insertion order is kept, and adding a column with an existing key replaces the earlier one
     * in its original position.
     */
    private LinkedHashMap<String, Column> columns = new LinkedHashMap<>(16);

    private int fileColumnCount = -1;

    private int dbColumnCount = -1;

    public Table() {

    }

    public Table(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return this.tableName;
    }

    public void addColumn(Column column) {
        this.columns.put(column.getKey(), column);
    }

    public LinkedHashMap<String, Column> getColumns() {
        return this.columns;
    }

    public Column getColumn(String key) {
        return this.columns.get(key);
    }

    public int getFileColumnCount() {
        // -1 marks the count as not yet computed; after the first call the stored result is
        // returned without rescanning the columns.
        if (this.fileColumnCount == -1) {
            // 计算
            final Counter counter = new Counter();
            this.columns.values().forEach(column -> {
                if (column.isRefFile()) {
                    counter.addOne();
                }
            });
            this.fileColumnCount = counter.getSize();
        }
        return this.fileColumnCount;
    }

    public int getDbColumnCount() {
        // Same lazy scheme as the file count, but it counts refDB columns instead.
        if (this.dbColumnCount == -1) {
            // 计算
            final Counter counter = new Counter();
            this.columns.values().forEach(column -> {
                if (column.isRefDB()) {
                    counter.addOne();
                }
            });
            this.dbColumnCount = counter.getSize();
        }
        return this.dbColumnCount;
    }
}
