/* Stand-in for the host platform (kd.bos forms): a plain working replacement so the project builds and runs; not the platform's own code. */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * A reference (base data) field's edit control. Its F7 opens a list of the referenced entity; the
 * listeners may change that list's parameter or cancel before it opens.
 */
public class BasedataEdit extends FieldEdit {
	private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();
	private final List<AfterF7SelectListener> afterF7SelectListeners = new ArrayList<>();
	private final List<TreeNodeClickListener> treeNodeClickListeners = new ArrayList<>();
	private List<QFilter> qFilters;
	private QFilter qFilter;
	private QFilter searchFilter;
	private String baseEntityId;

	public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
		beforeF7SelectListeners.add(listener);
	}

	public void addAfterF7SelectListener(AfterF7SelectListener listener) {
		afterF7SelectListeners.add(listener);
	}

	public void addTreeNodeClickListener(TreeNodeClickListener listener) {
		treeNodeClickListeners.add(listener);
	}

	public List<QFilter> getQFilters() {
		return qFilters;
	}

	public void setQFilters(List<QFilter> qFilters) {
		this.qFilters = qFilters;
	}

	public QFilter getQFilter() {
		return qFilter;
	}

	public void setQFilter(QFilter qFilter) {
		this.qFilter = qFilter;
	}

	/** The filter of what the user typed into the field, when the F7 comes from typing. */
	public QFilter getSearchFilter() {
		return searchFilter;
	}

	public void setSearchFilter(QFilter searchFilter) {
		this.searchFilter = searchFilter;
	}

	public String getBaseEntityId() {
		return baseEntityId;
	}

	public void setBaseEntityId(String baseEntityId) {
		this.baseEntityId = baseEntityId;
	}

	/**
	 * The user opens this field's F7 (on this row of its entry, or -1): the list parameter is built
	 * with the field's filters, the listeners are told, and unless one cancels the list is shown.
	 */
	public ListShowParameter showF7(int row, String sourceMethod) {
		ListShowParameter parameter = new ListShowParameter();
		parameter.setFormId("bos_listf7");
		parameter.setBillFormId(baseEntityId);
		parameter.setLookUp(true);
		if (qFilters != null) {
			parameter.getListFilterParameter().getQFilters().addAll(qFilters);
		}
		if (qFilter != null) {
			parameter.getListFilterParameter().getQFilters().add(qFilter);
		}
		Object value = getModel() == null ? null : row < 0 ? getModel().getValue(key) : getModel().getValue(key, row);
		BeforeF7SelectEvent e = new BeforeF7SelectEvent(this, getModel() == null ? null : getModel().getProperty(key), row,
				parameter, value, sourceMethod);
		for (BeforeF7SelectListener l : new ArrayList<>(beforeF7SelectListeners)) {
			l.beforeF7Select(e);
		}
		if (e.isCancel()) {
			return null;
		}
		if (view != null) {
			view.showForm(e.getFormShowParameter());
		}
		return (ListShowParameter) e.getFormShowParameter();
	}

	/** The user picked rows in the F7 list: the listeners are told. */
	public void afterF7Select(Object selected) {
		AfterF7SelectEvent e = new AfterF7SelectEvent(this, selected);
		for (AfterF7SelectListener l : new ArrayList<>(afterF7SelectListeners)) {
			l.afterF7Select(e);
		}
	}
}
