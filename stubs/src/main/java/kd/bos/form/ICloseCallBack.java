/* Stand-in for the host platform (kd.bos forms): a plain working replacement so the project builds and runs; not the platform's own code. */
package kd.bos.form;

import kd.bos.form.events.ClosedCallBackEvent;

/** Called back when a form opened with a close callback is closed. */
public interface ICloseCallBack {
	void closedCallBack(ClosedCallBackEvent e);
}
