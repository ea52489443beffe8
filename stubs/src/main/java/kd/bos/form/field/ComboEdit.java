/* Stand-in for the host platform (kd.bos forms): a plain working replacement so the project builds and runs; not the platform's own code. */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

/** A drop-down field's edit control: the items it offers. */
public class ComboEdit extends FieldEdit {
	private List<ComboItem> comboItems = new ArrayList<>();

	public void setComboItems(List<ComboItem> items) {
		this.comboItems = items == null ? new ArrayList<>() : items;
		setState("comboItems", this.comboItems);
	}

	public List<ComboItem> getComboItems() {
		return comboItems;
	}
}
