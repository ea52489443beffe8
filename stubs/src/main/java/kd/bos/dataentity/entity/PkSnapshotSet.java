// Stand-in for the host platform: the primary keys a data entity had when it was read (before changes).
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PkSnapshotSet implements Serializable {

	private static final long serialVersionUID = 1L;

	public List<PkSnapshot> Snapshots;

	public PkSnapshotSet() {
	}

	/** The keys of one table: its name and the old primary keys. */
	public static class PkSnapshot implements Serializable {

		private static final long serialVersionUID = 1L;

		public String TableName;
		public List<Object> Oids = new ArrayList<>();
	}
}
