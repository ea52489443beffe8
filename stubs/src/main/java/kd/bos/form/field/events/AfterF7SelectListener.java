/* Stand-in for the host platform (kd.bos forms): a plain working replacement so the project builds and runs; not the platform's own code. */
package kd.bos.form.field.events;

/** Told after rows were picked in an F7 list. */
public interface AfterF7SelectListener {
	void afterF7Select(AfterF7SelectEvent evt);
}
