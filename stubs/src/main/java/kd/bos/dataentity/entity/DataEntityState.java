// Stand-in for the host platform: the state of a data entity (whether it came from the store).
package kd.bos.dataentity.entity;

import java.io.Serializable;

public class DataEntityState implements Serializable {

	private static final long serialVersionUID = 1L;

	private boolean fromDatabase;
	private PkSnapshotSet pkSnapshotSet;

	public PkSnapshotSet getPkSnapshotSet() {
		return pkSnapshotSet;
	}

	public void setPkSnapshotSet(PkSnapshotSet pkSnapshotSet) {
		this.pkSnapshotSet = pkSnapshotSet;
	}

	public boolean getFromDatabase() {
		return fromDatabase;
	}

	public void setFromDatabase(boolean fromDatabase) {
		this.fromDatabase = fromDatabase;
	}
}
