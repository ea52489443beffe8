/* Stand-in for the host platform (kd.bos forms): a plain working replacement so the project builds and runs; not the platform's own code. */
package kd.bos.form.control.events;

/** A node checked or unchecked in a tree. */
public class TreeNodeCheckEvent extends TreeNodeEvent {
	private static final long serialVersionUID = 1L;
	private final boolean checked;

	public TreeNodeCheckEvent(Object source, Object parentNodeId, Object nodeId, boolean checked) {
		super(source, parentNodeId, nodeId);
		this.checked = checked;
	}

	public boolean getChecked() {
		return checked;
	}
}
