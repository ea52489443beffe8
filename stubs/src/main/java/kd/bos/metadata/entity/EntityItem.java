/* Stand-in for the host platform (kd.bos forms): a plain working replacement so the project builds and runs; not the platform's own code. */
package kd.bos.metadata.entity;

import java.io.Serializable;

/** An item (field) of an entity's design-time description. */
public class EntityItem<T> implements Serializable {
	private static final long serialVersionUID = 1L;
	private String key;
	private String id;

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
}
