/* Stand-in for the host platform (kd.bos forms): a plain working replacement so the project builds and runs; not the platform's own code. */
package kd.bos.form.control.events;

import java.util.List;

/** Told when tree nodes are opened or closed. */
public interface TreeViewListener {
	default void changeFoldingStatus(List<String> openIds, List<String> closeIds) {
	}
}
