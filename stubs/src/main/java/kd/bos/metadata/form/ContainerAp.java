/* Stand-in for the host platform (kd.bos forms): a plain working replacement so the project builds and runs; not the platform's own code. */
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** A control description that holds others. */
public class ContainerAp<T> extends ControlAp<T> {
	private static final long serialVersionUID = 1L;
	private final List<ControlAp<?>> items = new ArrayList<>();

	public List<ControlAp<?>> getItems() {
		return items;
	}

	@Override
	public Map<String, Object> createControl() {
		Map<String, Object> meta = super.createControl();
		List<Map<String, Object>> children = new ArrayList<>();
		for (ControlAp<?> item : items) {
			children.add(item.createControl());
		}
		meta.put("items", children);
		return meta;
	}
}
