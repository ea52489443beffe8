/* Stand-in for the host platform (kd.bos forms): a plain working replacement so the project builds and runs; not the platform's own code. */
package kd.bos.form.control.events;

import java.util.EventObject;

/** An event on a tree node: the node id and its parent id. */
public class TreeNodeEvent extends EventObject {
	private static final long serialVersionUID = 1L;
	private final Object parentNodeId;
	private final Object nodeId;

	public TreeNodeEvent(Object source, Object parentNodeId, Object nodeId) {
		super(source);
		this.parentNodeId = parentNodeId;
		this.nodeId = nodeId;
	}

	public Object getParentNodeId() {
		return parentNodeId;
	}

	public Object getNodeId() {
		return nodeId;
	}
}
