package kd.epm.eb.ebBusiness.sql;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.OlapDataReader;

/**
 * The rows of a cube query, read one at a time; a field is a measure or a dimension of the query
 * (each row comes as the measures, then the dimensions, in the query's order). Closing it closes
 * the connection too.
 */
public class MDResultSet implements AutoCloseable {

	private final OlapConnection connection;

	private final OlapDataReader reader;

	private final Map<String, Integer> index = new HashMap<>(16);

	private final Object[] values;

	public MDResultSet(OlapConnection connection, OlapDataReader reader, List<String> measures, List<String> dimensions) {
		this.connection = connection;
		this.reader = reader;
		// Positions follow the order the reader fills a row: measures first, then dimensions.
		// Measures [FMONEY] and dimensions [Entity, Account] give FMONEY 0, Entity 1, Account 2,
		// and values holds 3.
		int i = 0;
		// A name listed twice keeps its last position.
		for (String measure : measures)
			index.put(measure, i++);
		for (String dimension : dimensions)
			index.put(dimension, i++);
		this.values = new Object[i];
	}

	public boolean next() {
		if (!reader.next())
			return false;
		// The one array is refilled for each row, so reads show the current row only. Before the
		// first next() every value is null.
		reader.getValues(values);
		return true;
	}

	public Object getObject(String field) {
		Integer i = index.get(field);
		// An unknown name throws rather than answering null.
		if (i == null)
			throw new IllegalArgumentException("no field " + field + " in the query");
		return values[i];
	}

	public String getString(String field) {
		Object value = getObject(field);
		return value == null ? null : value.toString();
	}

	public BigDecimal getBigDecimal(String field) {
		Object value = getObject(field);
		if (value == null || value instanceof BigDecimal)
			return (BigDecimal) value;
		// Other values go through their text; text that is not a number throws
		// NumberFormatException.
		return new BigDecimal(value.toString());
	}

	@Override
	public void close() {
		// The connection is closed even when closing the reader throws.
		try {
			reader.close();
		} finally {
			connection.close();
		}
	}
}
