/* Stand-in for the host platform (kd.bos forms): a plain working replacement so the project builds and runs; not the platform's own code. */
package kd.bos.form.control;

import kd.bos.form.container.Container;

/** A container split into panels that can be hidden or collapsed. */
public class SplitContainer extends Container {

	public void hidePanel(SplitDirection direction, boolean hidden) {
		setState("hidePanel." + direction, hidden);
	}

	public void setCollapse(String panelKey, boolean collapse) {
		setState("collapse." + panelKey, collapse);
	}
}
