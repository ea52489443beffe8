/* Stand-in for the host platform (kd.bos forms): a plain working replacement so the project builds and runs; not the platform's own code. */
package kd.bos.form.control.events;

/** Told when an item of a toolbar or menu is clicked. */
public interface ItemClickListener {
	default void itemClick(ItemClickEvent evt) {
	}
}
