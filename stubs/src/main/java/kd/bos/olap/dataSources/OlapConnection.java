package kd.bos.olap.dataSources;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import kd.bos.olap.server.OlapRequest;
import kd.bos.olap.server.OlapResponse;
import kd.bos.olap.server.OlapServer;
import kd.bos.olap.server.OlapWire;

/**
 * Stand-in for the OLAP server client (host platform): a connection to the OLAP server named by
 * the connection text's data source. Each command is one HTTP POST to that address, the request
 * and the answer in Java serialization (see {@link OlapWire}). A data source on this machine
 * (127.0.0.1, localhost) whose port nobody listens on gets the replacement server started there
 * ({@link OlapServer}).
 */
public class OlapConnection implements AutoCloseable {

	private final Map<String, String> settings;
	private String userName;
	private String password;
	private boolean open;
	private String tempSandbox;

	public OlapConnection(String connectionString) {
		this.settings = OlapConnectionStringBuilder.parse(connectionString);
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getCatalog() {
		return settings.get(OlapConnectionStringBuilder.INITIAL_CATALOG);
	}

	public void Open() {
		URL url = url();
		OlapServer.startIfLocal(url.getHost(), url.getPort());
		open = true;
		send(OlapRequest.OPEN, null, null);
	}

	public void Close() {
		open = false;
	}

	public void close() {
		Close();
	}

	public boolean isClosed() {
		return !open;
	}

	/** True when reads and writes go to a sandbox, persistent or made by createSandbox. */
	public boolean isSandboxEnv() {
		return tempSandbox != null || settings.get(OlapConnectionStringBuilder.PERSISTENT_SANDBOX) != null;
	}

	/**
	 * Opens a sandbox of the catalog cube for this connection: later writes stay in it and reads see
	 * them over the cube's cells. Closing what this gives back drops the sandbox.
	 */
	public Closeable createSandbox() {
		OlapResponse response = send(OlapRequest.CREATE_SANDBOX, null, null);
		final String name = response.getText();
		tempSandbox = name;
		return () -> {
			if (name.equals(tempSandbox)) {
				send(OlapRequest.DROP_SANDBOX, null, null);
				tempSandbox = null;
			}
		};
	}

	OlapResponse send(String op, CommandInfo command, java.util.List<Object[]> rows) {
		if (!open && !OlapRequest.OPEN.equals(op)) {
			// a command on a connection not yet opened opens it first
			Open();
		}
		OlapRequest request = new OlapRequest(op, getCatalog(),
				settings.get(OlapConnectionStringBuilder.PERSISTENT_SANDBOX), tempSandbox, command, rows);
		HttpURLConnection http = null;
		try {
			http = (HttpURLConnection) url().openConnection();
			int timeout = timeout();
			http.setConnectTimeout(timeout);
			http.setReadTimeout(timeout);
			http.setRequestMethod("POST");
			http.setDoOutput(true);
			http.setRequestProperty("Content-Type", OlapWire.CONTENT_TYPE);
			if (userName != null) {
				String auth = userName + ":" + (password == null ? "" : password);
				http.setRequestProperty("Authorization",
						"Basic " + Base64.getEncoder().encodeToString(auth.getBytes(StandardCharsets.UTF_8)));
			}
			try (OutputStream out = http.getOutputStream(); ObjectOutputStream oos = new ObjectOutputStream(out)) {
				oos.writeObject(request);
			}
			if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new OlapServerRuntimeException("olap server answered HTTP " + http.getResponseCode());
			}
			OlapResponse response;
			try (InputStream in = http.getInputStream(); ObjectInputStream ois = OlapWire.input(in)) {
				response = (OlapResponse) ois.readObject();
			}
			if (response.getError() != null) {
				throw new OlapServerRuntimeException(response.getError());
			}
			return response;
		} catch (IOException | ClassNotFoundException e) {
			throw new OlapServerRuntimeException("olap server " + settings.get(OlapConnectionStringBuilder.DATA_SOURCE)
					+ " not reachable: " + e.getMessage(), e);
		} finally {
			if (http != null) {
				http.disconnect();
			}
		}
	}

	private URL url() {
		String dataSource = settings.get(OlapConnectionStringBuilder.DATA_SOURCE);
		try {
			return new URL(dataSource);
		} catch (IOException e) {
			throw new OlapServerRuntimeException("bad olap data source: " + dataSource, e);
		}
	}

	private int timeout() {
		String timeout = settings.get(OlapConnectionStringBuilder.TIMEOUT);
		return timeout == null ? 0 : Integer.parseInt(timeout);
	}
}
