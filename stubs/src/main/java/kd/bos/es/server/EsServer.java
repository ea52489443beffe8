/*
 * Indices, mappings and documents are kept only in memory, so they are gone when the process ends,
 * unlike Elasticsearch, which keeps them on disk. Any path or method other than those listed
 * above, such as a search, gets a 405 error here instead of being served.
 */
package kd.bos.es.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in Elasticsearch server (Elasticsearch can't be had here): listens on 127.0.0.1 and keeps
 * indices and documents in memory. It answers what the real REST high-level client sends for the
 * calls the code makes: the server info and product check (GET /), index exists (HEAD /index),
 * create index (PUT /index), put mapping (PUT /index/_mapping[/type]) and index a document
 * (POST /index/_doc, PUT /index/_doc/id; a missing index is created, as Elasticsearch does).
 * <p>
 * The code reads its address from the system property "elasticsearch.server.audit"
 * (properties text, e.g. "ip=127.0.0.1\nport=9201"); {@link #startFromSetting(String)} starts the
 * server on the port that setting names when its ip is this machine.
 */
public final class EsServer {

	public static final String VERSION = "7.17.29";

	private static final Map<Integer, EsServer> SERVERS = new ConcurrentHashMap<>();

	private final HttpServer http;
	private final Map<String, Index> indices = new LinkedHashMap<>();

	private EsServer(HttpServer http) {
		this.http = http;
	}

	/** Starts the server on 127.0.0.1 and this port (0: any free port), or gives the one already there. */
	public static synchronized EsServer start(int port) {
		EsServer running = port == 0 ? null : SERVERS.get(port);
		if (running != null) {
			return running;
		}
		try {
			HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
			EsServer server = new EsServer(http);
			http.createContext("/", server::handle);
			http.start();
			SERVERS.put(server.getPort(), server);
			return server;
		} catch (IOException e) {
			throw new IllegalStateException("elasticsearch stand-in could not listen on 127.0.0.1:" + port, e);
		}
	}

	/**
	 * Starts the server for the setting "elasticsearch.server." + region (its httpport, else its
	 * port); an ip other than 127.0.0.1 or localhost is refused.
	 */
	public static EsServer startFromSetting(String region) {
		String key = "elasticsearch.server." + region;
		String value = System.getProperty(key);
		if (value == null) {
			throw new IllegalStateException("system property " + key + " is not set");
		}
		Properties prop = new Properties();
		try {
			prop.load(new StringReader(value));
		} catch (IOException e) {
			throw new IllegalStateException("system property " + key + " is not properties text", e);
		}
		String ip = prop.getProperty("ip");
		if (!"127.0.0.1".equals(ip) && !"localhost".equalsIgnoreCase(ip)) {
			throw new IllegalStateException(key + " must point at this machine (ip=127.0.0.1), not " + ip);
		}
		String port = prop.getProperty("httpport", prop.getProperty("port"));
		return start(Integer.parseInt(port.trim()));
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public synchronized void stop() {
		SERVERS.remove(getPort());
		http.stop(0);
	}

	/** The sources of the documents of an index, in the order they were indexed. */
	public synchronized List<String> getDocuments(String index) {
		Index idx = indices.get(index);
		return idx == null ? Collections.emptyList() : new ArrayList<>(idx.docs.values());
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		// Only the path is read, and query parameters are ignored. So a PUT to an existing id with
		// op_type=create overwrites the document here, where Elasticsearch answers 409.
		String path = exchange.getRequestURI().getPath();
		String body = read(exchange.getRequestBody());
		List<String> parts = new ArrayList<>();
		for (String p : path.split("/")) {
			if (!p.isEmpty()) {
				parts.add(p);
			}
		}
		try {
			if (parts.isEmpty()) {
				JSONObject version = new JSONObject(true);
				version.put("number", VERSION);
				version.put("build_flavor", "default");
				version.put("build_type", "tar");
				version.put("build_hash", "standin");
				version.put("build_date", "2025-01-01T00:00:00.000Z");
				version.put("build_snapshot", false);
				version.put("lucene_version", "8.11.3");
				version.put("minimum_wire_compatibility_version", "6.8.0");
				version.put("minimum_index_compatibility_version", "6.0.0-beta1");
				JSONObject info = new JSONObject(true);
				info.put("name", "eb-standin");
				info.put("cluster_name", "elasticsearch");
				info.put("cluster_uuid", "eb-standin");
				info.put("version", version);
				info.put("tagline", "You Know, for Search");
				send(exchange, 200, info, method);
				return;
			}
			String indexName = parts.get(0);
			Index index = indices.get(indexName);
			if (parts.size() == 1) {
				if ("HEAD".equals(method)) {
					send(exchange, index == null ? 404 : 200, null, method);
				} else if ("PUT".equals(method)) {
					if (index != null) {
						error(exchange, 400, "resource_already_exists_exception", "index [" + indexName + "] already exists", method);
						return;
					}
					index = new Index();
					JSONObject request = body.isEmpty() ? new JSONObject() : JSON.parseObject(body);
					if (request.get("settings") != null) {
						index.settings.putAll(request.getJSONObject("settings"));
					}
					if (request.get("mappings") != null) {
						index.mappings.put("_doc", request.getJSONObject("mappings"));
					}
					indices.put(indexName, index);
					JSONObject ack = new JSONObject(true);
					ack.put("acknowledged", true);
					ack.put("shards_acknowledged", true);
					ack.put("index", indexName);
					send(exchange, 200, ack, method);
				} else {
					error(exchange, 405, "illegal_argument_exception", method + " /" + indexName + " is not supported", method);
				}
				return;
			}
			String action = parts.get(1);
			if ("_mapping".equals(action) && ("PUT".equals(method) || "POST".equals(method))) {
				if (index == null) {
					error(exchange, 404, "index_not_found_exception", "no such index [" + indexName + "]", method);
					return;
				}
				String type = parts.size() > 2 ? parts.get(2) : "_doc";
				index.mappings.put(type, body.isEmpty() ? new JSONObject() : JSON.parseObject(body));
				JSONObject ack = new JSONObject(true);
				ack.put("acknowledged", true);
				send(exchange, 200, ack, method);
				return;
			}
			// Only writes are served under _doc. A GET for one document gets 405 here, where
			// Elasticsearch returns its stored source.
			if ("_doc".equals(action) && parts.size() <= 3) {
				if (!"POST".equals(method) && !"PUT".equals(method)) {
					error(exchange, 405, "illegal_argument_exception", method + " " + path + " is not supported", method);
					return;
				}
				if (index == null) {
					index = new Index();
					indices.put(indexName, index);
				}
				String id = parts.size() > 2 ? parts.get(2) : UUID.randomUUID().toString().replace("-", "");
				// The body is only checked to parse as JSON and is then stored as sent. It is
				// never matched against the stored mappings, so a field of the wrong type is
				// accepted, where Elasticsearch rejects it with a mapping error.
				JSON.parseObject(body);
				boolean created = !index.docs.containsKey(id);
				index.docs.put(id, body);
				long version = index.versions.merge(id, 1L, Long::sum);
				JSONObject shards = new JSONObject(true);
				shards.put("total", 1);
				shards.put("successful", 1);
				shards.put("failed", 0);
				JSONObject result = new JSONObject(true);
				result.put("_index", indexName);
				result.put("_type", action);
				result.put("_id", id);
				result.put("_version", version);
				result.put("result", created ? "created" : "updated");
				result.put("_shards", shards);
				result.put("_seq_no", index.seqNo++);
				result.put("_primary_term", 1);
				send(exchange, created ? 201 : 200, result, method);
				return;
			}
			error(exchange, 405, "illegal_argument_exception", method + " " + path + " is not supported", method);
		} catch (RuntimeException e) {
			error(exchange, 400, "parse_exception", String.valueOf(e.getMessage()), method);
		}
	}

	private static void error(HttpExchange exchange, int status, String type, String reason, String method) throws IOException {
		JSONObject cause = new JSONObject(true);
		cause.put("type", type);
		cause.put("reason", reason);
		JSONObject error = new JSONObject(true);
		error.put("root_cause", Collections.singletonList(cause));
		error.put("type", type);
		error.put("reason", reason);
		JSONObject body = new JSONObject(true);
		body.put("error", error);
		body.put("status", status);
		send(exchange, status, body, method);
	}

	private static void send(HttpExchange exchange, int status, JSONObject json, String method) throws IOException {
		exchange.getResponseHeaders().set("X-Elastic-Product", "Elasticsearch");
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		byte[] body = json == null ? new byte[0] : json.toJSONString().getBytes(StandardCharsets.UTF_8);
		if ("HEAD".equals(method) || body.length == 0) {
			exchange.sendResponseHeaders(status, -1);
			exchange.close();
			return;
		}
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] chunk = new byte[4096];
		int n;
		while ((n = in.read(chunk)) >= 0) {
			buffer.write(chunk, 0, n);
		}
		in.close();
		return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
	}

	private static final class Index {
		final Map<String, Object> settings = new LinkedHashMap<>();
		final Map<String, Object> mappings = new LinkedHashMap<>();
		final Map<String, String> docs = new LinkedHashMap<>();
		final Map<String, Long> versions = new LinkedHashMap<>();
		long seqNo;
	}
}
