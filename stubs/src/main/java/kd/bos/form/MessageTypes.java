/* Stand-in for the host platform (kd.bos forms): a plain working replacement so the project builds and runs; not the platform's own code. */
package kd.bos.form;

/** Kind of a message box. */
public enum MessageTypes {
	Default, Commit, Save, Delete
}
