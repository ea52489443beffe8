/* Stand-in for the host platform (kd.bos forms): a plain working replacement so the project builds and runs; not the platform's own code. */
package kd.bos.form.control.events;

/** Told when a tree node is clicked. */
public interface TreeNodeClickListener {
	default void treeNodeClick(TreeNodeEvent evt) {
	}

	default void treeNodeDoubleClick(TreeNodeEvent evt) {
	}
}
