/* Stand-in for the host platform (kd.bos forms): a plain working replacement so the project builds and runs; not the platform's own code. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;

/** An attachment panel; uploading files tells its listeners. */
public class AttachmentPanel extends Control {
	private final List<UploadListener> uploadListeners = new ArrayList<>();

	public void addUploadListener(UploadListener listener) {
		uploadListeners.add(listener);
	}

	/** The user removes these uploaded files (each as the panel gives them, e.g. a map with its url). */
	public void remove(Object... urls) {
		UploadEvent e = new UploadEvent(this, urls, null);
		for (UploadListener l : new ArrayList<>(uploadListeners)) {
			l.remove(e);
		}
		for (UploadListener l : new ArrayList<>(uploadListeners)) {
			l.afterRemove(e);
		}
	}

	/** The user uploads files (each as the panel gives them: a map with its url, name, size). */
	public void upload(Object... urls) {
		UploadEvent e = new UploadEvent(this, urls, null);
		for (UploadListener l : new ArrayList<>(uploadListeners)) {
			l.upload(e);
		}
	}
}
