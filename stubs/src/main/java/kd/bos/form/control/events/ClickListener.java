/* Stand-in for the host platform (kd.bos forms): a plain working replacement so the project builds and runs; not the platform's own code. */
package kd.bos.form.control.events;

import java.util.EventObject;

/** Told when a button or other control is clicked. */
public interface ClickListener {
	default void click(EventObject evt) {
	}
}
