/* Stand-in for the host platform (kd.bos forms): a plain working replacement so the project builds and runs; not the platform's own code. */
package kd.bos.form.spread;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;

import kd.bos.form.control.Control;
import kd.bos.form.spread.event.ISpreadAction;
import kd.bos.form.spread.event.SpreadEvent;

/**
 * A spreadsheet control. Cell values the plug-in sends are recorded; an event the client posts
 * (by method name, e.g. updateCellValue, selectedSpread) goes to the form's ISpreadAction service.
 */
public class Spread extends Control {
	private SpreadPostDataInfo postDataInfo;

	/** The data posted with the event being handled, or null outside of one. */
	public SpreadPostDataInfo getPostDataInfo() {
		return postDataInfo;
	}

	/** Sends cell values ({"values": [{r, c, v}, ...]}) to the client. */
	public void updateValue(LinkedHashMap<String, Object> values) {
		invoke("updateValue", values);
	}

	/** The client posts an event of this spreadsheet: the form's spread service handles it by name. */
	public void post(String method, SpreadPostDataInfo data) {
		ISpreadAction action = view.getService(ISpreadAction.class);
		if (action == null) {
			throw new IllegalStateException("form " + view.getFormId() + " has no spreadsheet service");
		}
		this.postDataInfo = data;
		try {
			Method m = action.getClass().getMethod(method, SpreadEvent.class);
			m.invoke(action, new SpreadEvent(this, data));
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			}
			throw new IllegalStateException(cause);
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("spreadsheet service has no event " + method, e);
		} finally {
			this.postDataInfo = null;
		}
	}
}
