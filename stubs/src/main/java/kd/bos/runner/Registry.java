// Part of the host platform stand-in (stubs/, see README): not the platform's own code.
package kd.bos.runner;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.IOUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * Part of the host platform stand-in: the application's metadata that its sources do not carry —
 * which plug-ins belong to which entity operation and which form — read from every
 * {@code eb-registry.json} on the class path (one per part, in its src/main/resources). The format
 * is described in README.md ("Running a scenario").
 */
public final class Registry {

	/** One operation of an entity: its kind (what the store does) and its plug-ins in order. */
	public static final class Operation {
		public final String entity;
		public final String operation;
		public final String type;
		public final Map<String, Object> set;
		public final List<String> plugins;

		Operation(String entity, String operation, String type, Map<String, Object> set, List<String> plugins) {
			this.entity = entity;
			this.operation = operation;
			this.type = type;
			this.set = set;
			this.plugins = plugins;
		}
	}

	/** One entity's own settings: its application, whether it is base data, and its table when not named t_ + entity. */
	public static final class Entity {
		public final String entity;
		public final String app;
		public final boolean basedata;
		public final String table;

		Entity(String entity, String app, boolean basedata, String table) {
			this.entity = entity;
			this.app = app;
			this.basedata = basedata;
			this.table = table;
		}
	}

	private static volatile Registry instance;

	private final Map<String, Operation> operations = new LinkedHashMap<>();
	private final Map<String, List<String>> forms = new LinkedHashMap<>();
	private final Map<String, Entity> entities = new LinkedHashMap<>();
	private final Map<String, Map<String, String>> formControls = new LinkedHashMap<>();

	public static Registry get() {
		Registry r = instance;
		if (r == null) {
			synchronized (Registry.class) {
				r = instance;
				if (r == null) {
					r = new Registry();
					r.load(Thread.currentThread().getContextClassLoader());
					instance = r;
				}
			}
		}
		return r;
	}

	private static String key(String s) {
		return s == null ? "" : s.trim().toLowerCase(Locale.ROOT);
	}

	private void load(ClassLoader loader) {
		try {
			Enumeration<URL> urls = (loader == null ? Registry.class.getClassLoader() : loader).getResources("eb-registry.json");
			while (urls.hasMoreElements()) {
				URL url = urls.nextElement();
				try (InputStream in = url.openStream()) {
					read(JSON.parseObject(IOUtils.toString(in, StandardCharsets.UTF_8)), url.toString());
				}
			}
		} catch (IOException e) {
			throw new IllegalStateException("eb-registry.json: " + e.getMessage(), e);
		}
	}

	/** Adds one registry file's content; a second entry for the same operation adds its plug-ins after the first's. */
	private void read(JSONObject json, String source) {
		if (json == null) {
			return;
		}
		for (JSONObject e : objects(json.getJSONArray("entities"))) {
			String entity = e.getString("entity");
			entities.put(key(entity), new Entity(entity, e.getString("app"), e.getBooleanValue("basedata"), e.getString("table")));
		}
		for (JSONObject o : objects(json.getJSONArray("operations"))) {
			String entity = o.getString("entity");
			String op = o.getString("operation");
			if (entity == null || op == null) {
				throw new IllegalStateException(source + ": an operation needs \"entity\" and \"operation\"");
			}
			String k = key(entity) + "/" + key(op);
			List<String> plugins = strings(o.getJSONArray("plugins"));
			Map<String, Object> set = o.getJSONObject("set") == null ? Collections.emptyMap() : new LinkedHashMap<>(o.getJSONObject("set"));
			Operation old = operations.get(k);
			if (old != null) {
				List<String> all = new ArrayList<>(old.plugins);
				all.addAll(plugins);
				plugins = all;
				set = old.set.isEmpty() ? set : old.set;
			}
			String type = o.getString("type");
			if (type == null) {
				type = old != null ? old.type : defaultType(op);
			}
			operations.put(k, new Operation(entity, op, type, set, plugins));
		}
		for (JSONObject f : objects(json.getJSONArray("forms"))) {
			String form = f.getString("form");
			forms.computeIfAbsent(key(form), x -> new ArrayList<>()).addAll(strings(f.getJSONArray("plugins")));
			JSONObject controls = f.getJSONObject("controls");
			if (controls != null) {
				Map<String, String> types = formControls.computeIfAbsent(key(form), x -> new LinkedHashMap<>());
				for (String k : controls.keySet()) {
					types.put(k, controls.getString(k));
				}
			}
		}
	}

	/** What the store does for an operation named by a key the platform knows; anything else writes nothing. */
	static String defaultType(String operation) {
		switch (key(operation)) {
			case "save":
			case "submit":
			case "unsubmit":
			case "audit":
			case "unaudit":
				return "save";
			case "delete":
				return "delete";
			default:
				return "donothing";
		}
	}

	private static List<JSONObject> objects(JSONArray array) {
		List<JSONObject> list = new ArrayList<>();
		if (array != null) {
			for (int i = 0; i < array.size(); i++) {
				list.add(array.getJSONObject(i));
			}
		}
		return list;
	}

	private static List<String> strings(JSONArray array) {
		List<String> list = new ArrayList<>();
		if (array != null) {
			for (int i = 0; i < array.size(); i++) {
				list.add(array.getString(i));
			}
		}
		return list;
	}

	/** The registered operation, or one of the operation's default kind with no plug-ins. */
	public Operation operation(String entity, String operation) {
		Operation o = operations.get(key(entity) + "/" + key(operation));
		return o != null ? o : new Operation(entity, operation, defaultType(operation), Collections.emptyMap(), Collections.emptyList());
	}

	public List<String> formPlugins(String form) {
		List<String> list = forms.get(key(form));
		return list == null ? Collections.emptyList() : Collections.unmodifiableList(list);
	}

	/** The kind (class name) of a form's controls by key, as its registry entry declares them. */
	public Map<String, String> formControls(String form) {
		Map<String, String> types = formControls.get(key(form));
		return types == null ? Collections.emptyMap() : Collections.unmodifiableMap(types);
	}

	public Entity entity(String entity) {
		return entities.get(key(entity));
	}
}
