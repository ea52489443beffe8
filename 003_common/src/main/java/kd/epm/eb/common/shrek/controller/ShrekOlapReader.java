/*
 * Iterates the rows of an OLAP query result, looking one row ahead and caching whether that row
 * exists.
 */
package kd.epm.eb.common.shrek.controller;

import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.OlapDataReader;
import kd.epm.eb.common.shrek.util.ShrekOlapUtils;

/**
 * 查询结果读取器：逐行给出一行的值（先度量，后各查询维度的成员），关闭时关闭连接
 */
public class ShrekOlapReader implements AutoCloseable {

    private final OlapConnection conn;
    private final OlapDataReader reader;
    /**
     * Null means the next row has not been looked for yet; next sets it back to null after each
     * row is taken.
     */
    private Boolean hasNext = null;

    public ShrekOlapReader(OlapConnection conn, OlapDataReader reader) {
        this.conn = conn;
        this.reader = reader;
    }

    public boolean hasNext() {
        // A null reader behaves as an empty result.
        if (reader == null) {
            return false;
        }
        if (hasNext == null) {
            hasNext = reader.next();
        }
        return hasNext;
    }

    public Object[] next() {
        if (!hasNext()) {
            return null;
        }
        // Cleared so the following hasNext call advances the reader. The values are still read
        // from the current row.
        hasNext = null;
        Object[] values = new Object[reader.getFieldCount()];
        reader.getValues(values);
        return values;
    }

    @Override
    public void close() {
        ShrekOlapUtils.close(reader, conn);
    }
}
