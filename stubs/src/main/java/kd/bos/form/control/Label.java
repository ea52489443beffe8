/* Stand-in for the host platform (kd.bos forms): a plain working replacement so the project builds and runs; not the platform's own code. */
package kd.bos.form.control;

/** A text label. */
public class Label extends Control {

	public void setText(String text) {
		setState("text", text);
	}

	public String getText() {
		return (String) getState("text");
	}
}
