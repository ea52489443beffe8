/* Stand-in for the host platform (kd.bos forms): a plain working replacement so the project builds and runs; not the platform's own code. */
package kd.bos.mvc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IFormView;

/** The open views of the session, by page id. */
public class SessionManager {
	private static final SessionManager CURRENT = new SessionManager();
	private final Map<String, IFormView> views = new ConcurrentHashMap<>();

	public static SessionManager getCurrent() {
		return CURRENT;
	}

	public IFormView getView(String pageId) {
		return pageId == null ? null : views.get(pageId);
	}

	public void put(String pageId, IFormView view) {
		views.put(pageId, view);
	}

	public void remove(String pageId) {
		views.remove(pageId);
	}
}
