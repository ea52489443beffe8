/* Stand-in for the host platform (kd.bos forms): a plain working replacement so the project builds and runs; not the platform's own code. */
package kd.bos.form.control.events;

/** Asked for the children of a tree node being expanded. */
public interface TreeNodeQueryListener {
	default void queryTreeNodeChildren(TreeNodeEvent evt) {
	}
}
