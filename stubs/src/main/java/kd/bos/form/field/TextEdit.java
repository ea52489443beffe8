/* Stand-in for the host platform (kd.bos forms): a plain working replacement so the project builds and runs; not the platform's own code. */
package kd.bos.form.field;

/** A text field's edit control. */
public class TextEdit extends FieldEdit {
}
