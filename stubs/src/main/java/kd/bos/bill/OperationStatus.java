/* Stand-in for the host platform (kd.bos forms): a plain working replacement so the project builds and runs; not the platform's own code. */
package kd.bos.bill;

/** The state a form opens its data in. */
public enum OperationStatus {
	ADDNEW(0), EDIT(1), VIEW(2);

	private final int value;

	OperationStatus(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
