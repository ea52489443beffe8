package kd.bos.entity;

/** Stand-in for the host platform's type of a base-data entity: one whose number is in its "number" field. */
public class BasedataEntityType extends MainEntityType {

	private static final long serialVersionUID = 1L;

	public BasedataEntityType() {
	}

	public BasedataEntityType(String name) {
		super(name);
	}

	public String getNumberProperty() {
		return "number";
	}
}
