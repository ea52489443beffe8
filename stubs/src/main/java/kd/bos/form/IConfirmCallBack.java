/* Stand-in for the host platform (kd.bos forms): a plain working replacement so the project builds and runs; not the platform's own code. */
package kd.bos.form;

import kd.bos.form.events.MessageBoxClosedEvent;

/** Called back when a confirm box is answered. */
public interface IConfirmCallBack {
	void confirmCallBack(MessageBoxClosedEvent e);
}
