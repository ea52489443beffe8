// Stand-in for the host platform's DB: runs the project's own SQL on the embedded H2 database (H2Database),
// inside the transaction in force on this thread (kd.bos.db.tx.TX) or else on its own connection.
package kd.bos.db;

import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.MemDataSet;
import kd.bos.db.tx.TX;
import kd.bos.id.ID;

public class DB {

	private interface Work<T> {
		T run(Connection c) throws Exception;
	}

	private static <T> T withConnection(Work<T> work) {
		Connection tx = TX.currentConnection();
		try {
			if (tx != null) {
				return work.run(tx);
			}
			try (Connection c = H2Database.open()) {
				return work.run(c);
			}
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
		if (params == null) {
			return;
		}
		for (int i = 0; i < params.length; i++) {
			ps.setObject(i + 1, H2Database.toParam(params[i]));
		}
	}

	// ---------------------------------------------------------------- queries

	public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object... params) {
		// In this stub the algoKey and route arguments are not used, here and in every other
		// method that takes a route: all SQL runs on the one embedded H2 database. The platform's
		// DB instead uses the route to choose the database.
		return withConnection(c -> {
			try (PreparedStatement ps = c.prepareStatement(sql)) {
				bind(ps, params);
				try (ResultSet rs = ps.executeQuery()) {
					return read(rs);
				}
			}
		});
	}

	public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
		return queryDataSet(algoKey, route, sql.getSQL(), sql.getParams());
	}

	private static DataSet read(ResultSet rs) throws SQLException {
		ResultSetMetaData md = rs.getMetaData();
		int n = md.getColumnCount();
		Field[] fields = new Field[n];
		for (int i = 0; i < n; i++) {
			fields[i] = new Field(md.getColumnLabel(i + 1).toLowerCase(), typeOf(md.getColumnType(i + 1)));
		}
		List<Object[]> rows = new ArrayList<>();
		while (rs.next()) {
			Object[] row = new Object[n];
			for (int i = 0; i < n; i++) {
				row[i] = plain(rs.getObject(i + 1));
			}
			rows.add(row);
		}
		return new MemDataSet(new RowMeta(fields), rows);
	}

	private static Object plain(Object v) throws SQLException {
		if (v instanceof Clob) {
			Clob clob = (Clob) v;
			return clob.getSubString(1, (int) clob.length());
		}
		if (v instanceof Blob) {
			Blob blob = (Blob) v;
			return blob.getBytes(1, (int) blob.length());
		}
		if (v instanceof java.time.OffsetDateTime) {
			return Timestamp.from(((java.time.OffsetDateTime) v).toInstant());
		}
		return v;
	}

	private static DataType typeOf(int sqlType) {
		switch (sqlType) {
			case Types.BIGINT:
				return DataType.LongType;
			case Types.INTEGER:
			case Types.SMALLINT:
			case Types.TINYINT:
				return DataType.IntegerType;
			case Types.DECIMAL:
			case Types.NUMERIC:
			case Types.DOUBLE:
			case Types.FLOAT:
			case Types.REAL:
				return DataType.BigDecimalType;
			case Types.BOOLEAN:
			case Types.BIT:
				return DataType.BooleanType;
			case Types.DATE:
				return DataType.DateType;
			case Types.TIMESTAMP:
			case Types.TIMESTAMP_WITH_TIMEZONE:
				return DataType.TimestampType;
			case Types.CHAR:
			case Types.VARCHAR:
			case Types.NCHAR:
			case Types.NVARCHAR:
			case Types.LONGVARCHAR:
			case Types.CLOB:
			case Types.NCLOB:
				return DataType.StringType;
			default:
				return DataType.AnyType;
		}
	}

	public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
		return query(route, sql, null, handler);
	}

	public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
		return withConnection(c -> {
			try (PreparedStatement ps = c.prepareStatement(sql)) {
				bind(ps, params);
				try (ResultSet rs = ps.executeQuery()) {
					return handler.handle(rs);
				}
			}
		});
	}

	// ---------------------------------------------------------------- updates

	public static boolean execute(DBRoute route, String sql, Object... params) {
		return withConnection(c -> {
			try (PreparedStatement ps = c.prepareStatement(sql)) {
				bind(ps, params);
				return ps.execute();
			}
		});
	}

	public static boolean execute(DBRoute route, SqlBuilder sql) {
		return execute(route, sql.getSQL(), sql.getParams());
	}

	public static int update(DBRoute route, String sql, Object... params) {
		return withConnection(c -> {
			try (PreparedStatement ps = c.prepareStatement(sql)) {
				bind(ps, params);
				return ps.executeUpdate();
			}
		});
	}

	public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
		if (params == null || params.isEmpty()) {
			return new int[0];
		}
		return withConnection(c -> {
			try (PreparedStatement ps = c.prepareStatement(sql)) {
				for (Object[] p : params) {
					bind(ps, p);
					ps.addBatch();
				}
				return ps.executeBatch();
			}
		});
	}

	// ---------------------------------------------------------------- schema

	public static boolean exitsTable(DBRoute route, String table) {
		return withConnection(c -> {
			DatabaseMetaData md = c.getMetaData();
			try (ResultSet rs = md.getTables(null, null, null, new String[] {"TABLE"})) {
				while (rs.next()) {
					if (rs.getString("TABLE_NAME").equalsIgnoreCase(table)) {
						return true;
					}
				}
			}
			return false;
		});
	}

	public static boolean exitsIndex(DBRoute route, String table, String index) {
		return withConnection(c -> {
			try (PreparedStatement ps = c.prepareStatement(
					"select count(*) from information_schema.indexes where upper(table_name) = upper(?) and upper(index_name) = upper(?)")) {
				ps.setString(1, table);
				ps.setString(2, index);
				try (ResultSet rs = ps.executeQuery()) {
					return rs.next() && rs.getInt(1) > 0;
				}
			}
		});
	}

	public static List<String> getColumnNames(DBRoute route, String table) {
		return withConnection(c -> {
			List<String> names = new ArrayList<>();
			try (ResultSet rs = c.getMetaData().getColumns(null, null, null, null)) {
				while (rs.next()) {
					if (rs.getString("TABLE_NAME").equalsIgnoreCase(table)) {
						names.add(rs.getString("COLUMN_NAME").toLowerCase());
					}
				}
			}
			return names;
		});
	}

	// ---------------------------------------------------------------- ids

	public static long genGlobalLongId() {
		return ID.genLongId();
	}

	public static long[] genLongIds(String table, int count) {
		return ID.genLongIds(count);
	}

}
