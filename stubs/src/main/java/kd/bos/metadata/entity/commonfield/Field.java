/* Stand-in for the host platform (kd.bos forms): a plain working replacement so the project builds and runs; not the platform's own code. */
package kd.bos.metadata.entity.commonfield;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;

/** A field of an entity's design-time description. */
public class Field<T> extends EntityItem<T> {
	private static final long serialVersionUID = 1L;
	protected final Map<String, Object> props = new LinkedHashMap<>();
	private transient EntityMetadata entityMetadata;

	public EntityMetadata getEntityMetadata() {
		return entityMetadata;
	}

	public void setEntityMetadata(EntityMetadata entityMetadata) {
		this.entityMetadata = entityMetadata;
	}

	/** The field's metadata as sent to the client. */
	public Map<String, Object> createField() {
		Map<String, Object> meta = new LinkedHashMap<>();
		meta.put("type", getClass().getSimpleName());
		meta.put("key", getKey());
		meta.putAll(props);
		return meta;
	}
}
