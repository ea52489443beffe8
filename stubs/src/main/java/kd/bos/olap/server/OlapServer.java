package kd.bos.olap.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import kd.bos.olap.common.CommandTypes;
import kd.bos.olap.dataSources.MetadataCommandInfo;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.olap.metadata.MetadataTypes;

/**
 * Stand-in OLAP server (replaces the host platform's OLAP server, which can't be had): listens on
 * 127.0.0.1 only and keeps cubes, dimensions, members and cells in memory ({@link OlapEngine}).
 * <ul>
 * <li>POST {@value #COMMAND_PATH}: one serialized {@link OlapRequest}, answered by a serialized
 * {@link OlapResponse} (what {@code kd.bos.olap.dataSources.OlapConnection} sends);</li>
 * <li>POST {@value #READY_PATH}: answers "true" (the readiness check).</li>
 * </ul>
 * The port comes from the data source the code reads (the data source row's address and port,
 * pointed at 127.0.0.1), or for {@link #start()} from the system property {@value #PORT_PROPERTY}
 * (default {@value #DEFAULT_PORT}). A connection to 127.0.0.1 or localhost starts the server on
 * its port when nothing listens there yet.
 */
public final class OlapServer {

	public static final String PORT_PROPERTY = "olap.server.port";
	public static final int DEFAULT_PORT = 8989;
	public static final String COMMAND_PATH = "/bos-olap-webserver/services/httpolap";
	public static final String READY_PATH = "/bos-olap-webserver/services/dbmanage/isReady";

	private static final Map<Integer, OlapServer> SERVERS = new ConcurrentHashMap<>();

	private final HttpServer http;
	private final OlapEngine engine = new OlapEngine();

	private OlapServer(HttpServer http) {
		this.http = http;
	}

	/** Starts the server on the port of the system property, or gives the one already there. */
	public static OlapServer start() {
		return start(Integer.getInteger(PORT_PROPERTY, DEFAULT_PORT));
	}

	/** Starts the server on 127.0.0.1 and this port (0: any free port), or gives the one already there. */
	public static synchronized OlapServer start(int port) {
		OlapServer running = port == 0 ? null : SERVERS.get(port);
		if (running != null) {
			return running;
		}
		try {
			HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
			OlapServer server = new OlapServer(http);
			http.createContext(COMMAND_PATH, server::handleCommand);
			http.createContext(READY_PATH, OlapServer::handleReady);
			http.start();
			SERVERS.put(server.getPort(), server);
			return server;
		} catch (IOException e) {
			throw new IllegalStateException("olap server could not listen on 127.0.0.1:" + port, e);
		}
	}

	/** Starts the server when host is this machine and nothing listens on the port yet. */
	public static void startIfLocal(String host, int port) {
		boolean local = "127.0.0.1".equals(host) || "localhost".equalsIgnoreCase(host) || "[::1]".equals(host);
		if (!local || port <= 0 || SERVERS.containsKey(port)) {
			return;
		}
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 500);
		} catch (IOException nobodyListens) {
			start(port);
		}
	}

	/**
	 * Seeds cubes (the runner's "cubes" of a scenario) into the server of the port setting, started
	 * if need be: {"CUBE1": {"dimensions": {"Account": ["A", {"name": "A1", "parent": "A",
	 * "aggType": "+"}], ...}, "measures": ["FMONEY"], "cells": [{"Account": "A1", ..., "FMONEY": 100}]}}.
	 * A key of a cell that is a measure is its value; the others name its members.
	 */
	public static void seed(String json) {
		OlapServer server = start();
		JSONObject cubes = JSON.parseObject(json);
		for (String cubeName : cubes.keySet()) {
			JSONObject cube = cubes.getJSONObject(cubeName);
			server.seedMetadata(null, MetadataTypes.Cube, null, cubeName, null);
			JSONObject dims = cube.getJSONObject("dimensions");
			if (dims != null) {
				for (String dim : dims.keySet()) {
					server.seedMetadata(cubeName, MetadataTypes.Dimension, cubeName, dim, null);
					for (Object member : dims.getJSONArray(dim)) {
						JSONObject m = member instanceof JSONObject ? (JSONObject) member : new JSONObject();
						String name = member instanceof JSONObject ? m.getString("name") : String.valueOf(member);
						server.seedMetadata(cubeName, MetadataTypes.Member, dim, name, m);
					}
				}
			}
			List<String> measures = new ArrayList<>();
			JSONArray measureList = cube.getJSONArray("measures");
			if (measureList != null) {
				for (Object measure : measureList) {
					measures.add(String.valueOf(measure));
					server.seedMetadata(cubeName, MetadataTypes.Measure, cubeName, String.valueOf(measure), null);
				}
			}
			JSONArray cells = cube.getJSONArray("cells");
			if (cells != null && !measures.isEmpty()) {
				for (Object c : cells) {
					JSONObject cell = (JSONObject) c;
					SaveCommandInfo save = new SaveCommandInfo();
					List<Object> row = new ArrayList<>();
					for (String key : cell.keySet()) {
						if (!measures.contains(key)) {
							save.addDimensions(key);
							row.add(cell.getString(key));
						}
					}
					save.setMeasures(measures.toArray(new String[0]));
					for (String measure : measures) {
						Object value = cell.get(measure);
						row.add(value instanceof Number ? new BigDecimal(value.toString()) : value);
					}
					server.check(server.engine.execute(new OlapRequest(OlapRequest.SAVE, cubeName, null, null, save,
							Collections.singletonList(row.toArray()))));
				}
			}
		}
	}

	private void seedMetadata(String catalog, MetadataTypes type, String owner, String name, JSONObject props) {
		MetadataCommandInfo info = new MetadataCommandInfo();
		info.setMetadataType(type);
		info.setAction(CommandTypes.create);
		info.setOwnerUniqueName(owner);
		info.setName(name);
		if (props != null) {
			for (String key : new String[] { "parent", "aggType", "storageType" }) {
				if (props.getString(key) != null) {
					info.getProperties().set(key, props.getString(key));
				}
			}
		}
		check(engine.execute(new OlapRequest(OlapRequest.METADATA, catalog, null, null, info, null)));
	}

	private void check(OlapResponse response) {
		if (response.getError() != null) {
			throw new IllegalArgumentException("olap seed: " + response.getError());
		}
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public OlapEngine getEngine() {
		return engine;
	}

	public synchronized void stop() {
		SERVERS.remove(getPort());
		http.stop(0);
	}

	private static void handleReady(HttpExchange exchange) throws IOException {
		drain(exchange.getRequestBody());
		byte[] body = "true".getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private void handleCommand(HttpExchange exchange) throws IOException {
		OlapResponse response;
		try (InputStream in = exchange.getRequestBody(); ObjectInputStream ois = OlapWire.input(in)) {
			response = engine.execute((OlapRequest) ois.readObject());
		} catch (Exception | LinkageError e) {
			response = OlapResponse.error(e.toString());
		}
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		try (ObjectOutputStream oos = new ObjectOutputStream(buffer)) {
			oos.writeObject(response);
		}
		byte[] body = buffer.toByteArray();
		exchange.getResponseHeaders().set("Content-Type", OlapWire.CONTENT_TYPE);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static void drain(InputStream in) throws IOException {
		byte[] buffer = new byte[1024];
		while (in.read(buffer) >= 0) {
			// the readiness check's body says nothing
		}
		in.close();
	}
}
