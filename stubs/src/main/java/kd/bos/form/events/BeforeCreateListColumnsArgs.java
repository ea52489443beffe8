/* Stand-in for the host platform (kd.bos forms): a plain working replacement so the project builds and runs; not the platform's own code. */
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.list.ListColumn;

/** The columns of a list about to be built; a plug-in may add or remove some. */
public class BeforeCreateListColumnsArgs extends EventObject {
	private static final long serialVersionUID = 1L;
	private final List<ListColumn> listColumns;

	public BeforeCreateListColumnsArgs(Object source, List<ListColumn> listColumns) {
		super(source);
		this.listColumns = listColumns == null ? new ArrayList<>() : listColumns;
	}

	public List<ListColumn> getListColumns() {
		return listColumns;
	}

	public void addListColumn(ListColumn column) {
		listColumns.add(column);
	}
}
