/* Stand-in for the host platform (kd.bos forms): a plain working replacement so the project builds and runs; not the platform's own code. */
package kd.bos.form;

/** Where a floating form is placed. */
public enum FloatingDirection {
	Left, Right, Top, Bottom, TopLeft, TopRight, BottomLeft, BottomRight, Center
}
