// Part of the host platform stand-in (stubs/, see README): not the platform's own code.
package kd.bos.entity.operate;

import kd.bos.form.IFormView;
import kd.bos.form.operate.FormOperate;

/** Stand-in for the host platform's save operation started from a form: the source of its events. */
public class Save extends FormOperate {

	public Save(String entityId, IFormView view) {
		super("save", entityId, view);
	}
}
