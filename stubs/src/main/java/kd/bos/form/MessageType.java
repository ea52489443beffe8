/* Stand-in for the host platform (kd.bos forms): a plain working replacement so the project builds and runs; not the platform's own code. */
package kd.bos.form;

/** Kind of a message shown to the user. */
public enum MessageType {
	Default(0), Notice(1), Success(2), Warning(3), Error(4), Tip(5);

	private final int value;

	MessageType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
