/* Stand-in for the host platform (kd.bos forms): a plain working replacement so the project builds and runs; not the platform's own code. */
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;

/** What a list is opened with: the bill form listed, its filter, and the look-up settings. */
public class ListShowParameter extends FormShowParameter {
	private static final long serialVersionUID = 1L;
	private String billFormId;
	private boolean lookUp;
	private boolean multiSelect;
	private boolean showUsed = true;
	private boolean showApproved = true;
	private ListFilterParameter listFilterParameter = new ListFilterParameter();
	private ListSelectedRowCollection listSelectedRowCollection = new ListSelectedRowCollection();

	public String getBillFormId() {
		return billFormId;
	}

	public void setBillFormId(String billFormId) {
		this.billFormId = billFormId;
	}

	public boolean isLookUp() {
		return lookUp;
	}

	public void setLookUp(boolean lookUp) {
		this.lookUp = lookUp;
	}

	public boolean isMultiSelect() {
		return multiSelect;
	}

	public void setMultiSelect(boolean multiSelect) {
		this.multiSelect = multiSelect;
	}

	public boolean isShowUsed() {
		return showUsed;
	}

	public void setShowUsed(boolean showUsed) {
		this.showUsed = showUsed;
	}

	public boolean isShowApproved() {
		return showApproved;
	}

	public void setShowApproved(boolean showApproved) {
		this.showApproved = showApproved;
	}

	public ListFilterParameter getListFilterParameter() {
		return listFilterParameter;
	}

	public void setListFilterParameter(ListFilterParameter listFilterParameter) {
		this.listFilterParameter = listFilterParameter;
	}

	public ListSelectedRowCollection getListSelectedRowCollection() {
		return listSelectedRowCollection;
	}

	@Override
	public String toString() {
		return super.toString() + "{billFormId=" + billFormId + ", lookUp=" + lookUp + ", multiSelect=" + multiSelect
				+ ", filter=" + listFilterParameter + ", selected=" + listSelectedRowCollection + "}";
	}
}
