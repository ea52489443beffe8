// Part of the host platform stand-in: the one embedded in-memory H2 database behind DB. On first use it runs
// every "eb-schema.sql" found on the classpath (statements split on ';').
package kd.bos.db;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Enumeration;

import org.apache.commons.io.IOUtils;

public final class H2Database {

	public static final String URL = System.getProperty("eb.h2.url", "jdbc:h2:mem:eb;DB_CLOSE_DELAY=-1;MODE=MSSQLServer");

	private static volatile boolean initialized;

	private H2Database() {
	}

	public static Connection open() {
		try {
			init();
			return DriverManager.getConnection(URL, "sa", "");
		} catch (SQLException e) {
			throw new IllegalStateException("cannot open the embedded database: " + e.getMessage(), e);
		}
	}

	private static synchronized void init() throws SQLException {
		if (initialized) {
			return;
		}
		try (Connection c = DriverManager.getConnection(URL, "sa", ""); Statement st = c.createStatement()) {
			Enumeration<URL> schemas = Thread.currentThread().getContextClassLoader().getResources("eb-schema.sql");
			while (schemas.hasMoreElements()) {
				URL url = schemas.nextElement();
				String text;
				try (InputStream in = url.openStream()) {
					text = IOUtils.toString(in, StandardCharsets.UTF_8);
				}
				for (String stmt : splitStatements(text)) {
					st.execute(stmt);
				}
			}
			// the entity store keeps entities and their tables in step (it counts the writes to each table)
			kd.bos.orm.store.EntityTables.installTriggers(c);
		} catch (IOException e) {
			throw new SQLException("cannot read eb-schema.sql: " + e.getMessage(), e);
		}
		initialized = true;
		// what the store saved before the database was first used goes into the tables now
		kd.bos.orm.store.EntityTables.writeStore();
	}

	/** Whether the database was used yet (the entity store writes its tables only from then on). */
	public static boolean isInitialized() {
		return initialized;
	}

	/** A value as the database takes it as a parameter (DB's, and the entity store's writes to its tables). */
	public static Object toParam(Object v) {
		if (v instanceof Date && !(v instanceof java.sql.Date) && !(v instanceof Timestamp)) {
			return new Timestamp(((Date) v).getTime());
		} else if (v instanceof Enum || v instanceof Character) {
			return v.toString();
		} else if (v instanceof Boolean) {
			// the platform keeps flags as '1'/'0' in CHAR(1) columns
			return ((Boolean) v) ? "1" : "0";
		} else if (v instanceof BigInteger) {
			return new BigDecimal((BigInteger) v);
		}
		return v;
	}

	private static java.util.List<String> splitStatements(String text) {
		java.util.List<String> list = new java.util.ArrayList<>();
		StringBuilder cur = new StringBuilder();
		for (String line : text.split("\\r?\\n")) {
			String t = line.trim();
			if (t.startsWith("--")) {
				continue;
			}
			cur.append(line).append('\n');
			if (t.endsWith(";")) {
				String s = cur.toString().trim();
				list.add(s.substring(0, s.length() - 1));
				cur.setLength(0);
			}
		}
		if (cur.toString().trim().length() > 0) {
			list.add(cur.toString().trim());
		}
		return list;
	}
}
