/* Stand-in for the host platform (kd.bos forms): a plain working replacement so the project builds and runs; not the platform's own code. */
package kd.bos.metadata.form.control;

/** A field's column in an entry grid. */
public class EntryFieldAp extends FieldAp {
	private static final long serialVersionUID = 1L;

	public void setHyperlink(boolean hyperlink) {
		props.put("hyperlink", hyperlink);
	}
}
