/* Stand-in for the host platform (kd.bos forms): a plain working replacement so the project builds and runs; not the platform's own code. */
package kd.bos.form.field.events;

/** Told before an F7 list opens. */
public interface BeforeF7SelectListener {
	void beforeF7Select(BeforeF7SelectEvent evt);
}
