/* Stand-in for the host platform (kd.bos forms): a plain working replacement so the project builds and runs; not the platform's own code. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;

/** A search box; entering text tells its listeners. */
public class Search extends Control {
	private final List<SearchEnterListener> enterListeners = new ArrayList<>();
	private String searchKey;

	public void addEnterListener(SearchEnterListener listener) {
		enterListeners.add(listener);
	}

	public String getSearchKey() {
		return searchKey;
	}

	/** The user enters this text. */
	public void enter(String text) {
		this.searchKey = text;
		SearchEnterEvent e = new SearchEnterEvent(this, text);
		for (SearchEnterListener l : new ArrayList<>(enterListeners)) {
			l.search(e);
		}
	}
}
