/* Stand-in for the host platform (kd.bos forms): a plain working replacement so the project builds and runs; not the platform's own code. */
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;

/** The list control of a list form: the bill form it lists and the rows the user selected. */
public class BillList extends Control {
	private String entityId;
	private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();

	public String getEntityId() {
		return entityId;
	}

	public void setEntityId(String entityId) {
		this.entityId = entityId;
	}

	public ListSelectedRowCollection getSelectedRows() {
		return selectedRows;
	}

	public void refresh() {
		invoke("refresh");
	}
}
