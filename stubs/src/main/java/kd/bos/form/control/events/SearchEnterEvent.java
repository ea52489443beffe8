/* Stand-in for the host platform (kd.bos forms): a plain working replacement so the project builds and runs; not the platform's own code. */
package kd.bos.form.control.events;

import java.util.EventObject;

/** Text entered into a search box. */
public class SearchEnterEvent extends EventObject {
	private static final long serialVersionUID = 1L;
	private final String text;

	public SearchEnterEvent(Object source, String text) {
		super(source);
		this.text = text;
	}

	public String getText() {
		return text;
	}
}
