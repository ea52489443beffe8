/* Stand-in for the host platform (kd.bos forms): a plain working replacement so the project builds and runs; not the platform's own code. */
package kd.bos.form.control.events;

/** Told when a tree node is checked. */
public interface TreeNodeCheckListener {
	default void treeNodeCheck(TreeNodeCheckEvent evt) {
	}
}
