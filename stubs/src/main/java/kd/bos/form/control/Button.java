/* Stand-in for the host platform (kd.bos forms): a plain working replacement so the project builds and runs; not the platform's own code. */
package kd.bos.form.control;

/** A button; clicking it tells its click listeners. */
public class Button extends Control {
}
