/* Stand-in for the host platform (kd.bos forms): a plain working replacement so the project builds and runs; not the platform's own code. */
package kd.bos.form;

/** The button a user answered a confirm box with. */
public enum MessageBoxResult {
	None(0), OK(1), Cancel(2), Abort(3), Retry(4), Ignore(5), Yes(6), No(7);

	private final int value;

	MessageBoxResult(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
