/* Stand-in for the host platform (kd.bos forms): a plain working replacement so the project builds and runs; not the platform's own code. */
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ContainerAp;

/** An entry grid on a form, with its field columns as items. */
public class EntryAp extends ContainerAp<EntryAp> {
	private static final long serialVersionUID = 1L;
}
