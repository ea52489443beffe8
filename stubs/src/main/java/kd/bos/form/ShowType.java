/* Stand-in for the host platform (kd.bos forms): a plain working replacement so the project builds and runs; not the platform's own code. */
package kd.bos.form;

/** How a form is opened. */
public enum ShowType {
	Default(0), Modal(1), NonModal(2), Floating(3), InContainer(4), MainNewTabPage(5), NewWindow(6), NewTabPage(7), InCurrentForm(8), ConfirmModal(9);

	private final int value;

	ShowType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
