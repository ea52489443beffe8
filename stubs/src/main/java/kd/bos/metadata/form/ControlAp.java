/* Stand-in for the host platform (kd.bos forms): a plain working replacement so the project builds and runs; not the platform's own code. */
package kd.bos.metadata.form;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

/**
 * The design-time description of a control (key, id, name and its other settings), from which
 * the metadata map sent to the client is made (createControl).
 */
public class ControlAp<T> implements Serializable {
	private static final long serialVersionUID = 1L;
	protected final Map<String, Object> props = new LinkedHashMap<>();
	private String key;
	private String id;
	private LocaleString name;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public LocaleString getName() {
		return name;
	}

	public void setName(LocaleString name) {
		this.name = name;
	}

	/** The control's metadata as sent to the client. */
	public Map<String, Object> createControl() {
		Map<String, Object> meta = new LinkedHashMap<>();
		meta.put("type", getClass().getSimpleName());
		meta.put("key", key);
		if (id != null) {
			meta.put("id", id);
		}
		if (name != null) {
			meta.put("name", name.toString());
		}
		meta.putAll(props);
		return meta;
	}
}
