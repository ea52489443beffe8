package kd.bos.olap.dataSources;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the OLAP server client (host platform): builds the text that opens a connection,
 * "Key=value;..." pairs.
 */
public class OlapConnectionStringBuilder {

	static final String PROVIDER = "Provider";
	static final String DATA_SOURCE = "Data Source";
	static final String TIMEOUT = "Timeout";
	static final String LANGUAGE = "Language";
	static final String INITIAL_CATALOG = "Initial Catalog";
	static final String PERSISTENT_SANDBOX = "Persistent Sandbox";

	private final Map<String, String> values = new LinkedHashMap<>();

	public void setProvider(String provider) {
		values.put(PROVIDER, provider);
	}

	/** The server's address, e.g. http://127.0.0.1:8989/bos-olap-webserver/services/httpolap. */
	public void setDataSource(String dataSource) {
		values.put(DATA_SOURCE, dataSource);
	}

	/** Milliseconds. */
	public void setTimeout(int timeout) {
		values.put(TIMEOUT, String.valueOf(timeout));
	}

	public void setLanguage(String language) {
		values.put(LANGUAGE, language);
	}

	public void setInitialCatalog(String catalog) {
		values.put(INITIAL_CATALOG, catalog);
	}

	/** Reads and writes of the connection go to this sandbox of the catalog cube. */
	public void setPersistentSandboxName(String sandboxName) {
		values.put(PERSISTENT_SANDBOX, sandboxName);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> entry : values.entrySet()) {
			if (entry.getValue() == null) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append(';');
			}
			sb.append(entry.getKey()).append('=').append(entry.getValue());
		}
		return sb.toString();
	}

	static Map<String, String> parse(String connectionString) {
		Map<String, String> map = new LinkedHashMap<>();
		if (connectionString == null) {
			return map;
		}
		for (String part : connectionString.split(";")) {
			int eq = part.indexOf('=');
			if (eq > 0) {
				map.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
			}
		}
		return map;
	}
}
