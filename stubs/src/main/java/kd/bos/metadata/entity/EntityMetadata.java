/* Stand-in for the host platform (kd.bos forms): a plain working replacement so the project builds and runs; not the platform's own code. */
package kd.bos.metadata.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** The design-time description of an entity: its items (fields). */
public class EntityMetadata implements Serializable {
	private static final long serialVersionUID = 1L;
	private final List<EntityItem<?>> items = new ArrayList<>();

	public List<EntityItem<?>> getItems() {
		return items;
	}
}
