package kd.bos.olap.common;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the OLAP server client (host platform): named text values sent with a command or
 * given back by a function command.
 */
public class PropertyBag implements Serializable {

	private static final long serialVersionUID = 1L;

	private final LinkedHashMap<String, String> values = new LinkedHashMap<>();

	public void set(String name, String value) {
		values.put(name, value);
	}

	public String get(String name) {
		return values.get(name);
	}

	public Map<String, String> asMap() {
		return Collections.unmodifiableMap(values);
	}
}
