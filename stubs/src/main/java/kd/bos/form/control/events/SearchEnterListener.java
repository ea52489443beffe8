/* Stand-in for the host platform (kd.bos forms): a plain working replacement so the project builds and runs; not the platform's own code. */
package kd.bos.form.control.events;

/** Told when text is entered into a search box. */
public interface SearchEnterListener {
	void search(SearchEnterEvent evt);
}
