/* Stand-in for the host platform (kd.bos forms): a plain working replacement so the project builds and runs; not the platform's own code. */
package kd.bos.form;

/** Buttons of a confirm box. */
public enum MessageBoxOptions {
	OK, OKCancel, YesNo, YesNoCancel, AbortRetryIgnore, RetryCancel, None
}
