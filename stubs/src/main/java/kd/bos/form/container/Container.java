/* Stand-in for the host platform (kd.bos forms): a plain working replacement so the project builds and runs; not the platform's own code. */
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

/** A control that holds other controls. */
public class Container extends Control {
	protected final List<Control> items = new ArrayList<>();

	public List<Control> getItems() {
		return items;
	}
}
