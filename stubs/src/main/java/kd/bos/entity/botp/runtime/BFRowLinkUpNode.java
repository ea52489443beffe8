// Part of the host platform stand-in (stubs/, see README): not the platform's own code.
package kd.bos.entity.botp.runtime;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for the host platform's node of an upward business-flow tree: a bill and the source bills it was made from. */
public class BFRowLinkUpNode implements Serializable {

	private static final long serialVersionUID = 1L;

	private final BFRowId rowId;
	private final Map<BFRowId, BFRowLinkUpNode> sNodes = new LinkedHashMap<>();

	public BFRowLinkUpNode(BFRowId rowId) {
		this.rowId = rowId;
	}

	public BFRowId getRowId() {
		return rowId;
	}

	/** The source bills' nodes, by their row id. */
	public Map<BFRowId, BFRowLinkUpNode> getSNodes() {
		return sNodes;
	}
}
