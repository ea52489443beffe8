// Stand-in for the host platform: the state of a data entity (the primary keys it was read with).
package kd.bos.dataentity.entity;

import java.io.Serializable;

public class DataEntityState implements Serializable {

	private static final long serialVersionUID = 1L;

	private PkSnapshotSet pkSnapshotSet;

	public PkSnapshotSet getPkSnapshotSet() {
		return pkSnapshotSet;
	}

	public void setPkSnapshotSet(PkSnapshotSet pkSnapshotSet) {
		this.pkSnapshotSet = pkSnapshotSet;
	}
}
