// Stand-in for the host platform: one row of a DataSet, read by column name or index.
package kd.bos.algo;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;

public interface Row {

	Object get(int index);

	Object get(String field);

	RowMeta getRowMeta();

	int size();

	String getString(String field);

	String getString(int index);

	Long getLong(String field);

	Long getLong(int index);

	Integer getInteger(String field);

	Integer getInteger(int index);

	Boolean getBoolean(String field);

	Boolean getBoolean(int index);

	BigDecimal getBigDecimal(String field);

	BigDecimal getBigDecimal(int index);

	Date getDate(String field);

	Date getDate(int index);

	Timestamp getTimestamp(String field);

	Timestamp getTimestamp(int index);
}
