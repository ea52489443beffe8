/* Stand-in for the host platform (kd.bos forms): a plain working replacement so the project builds and runs; not the platform's own code. */
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Collection;

/** The rows picked in a list. */
public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {
	private static final long serialVersionUID = 1L;
	private boolean clearFlag;

	public ListSelectedRowCollection() {
	}

	public ListSelectedRowCollection(Collection<ListSelectedRow> rows) {
		super(rows);
	}

	/** Whether the list clears its selection before selecting these rows. */
	public boolean isClearFlag() {
		return clearFlag;
	}

	public void setClearFlag(boolean clearFlag) {
		this.clearFlag = clearFlag;
	}

	public Object[] getPrimaryKeyValues() {
		Object[] keys = new Object[size()];
		for (int i = 0; i < size(); i++) {
			keys[i] = get(i).getPrimaryKeyValue();
		}
		return keys;
	}
}
