/* Stand-in for the host platform (kd.bos forms): a plain working replacement so the project builds and runs; not the platform's own code. */
package kd.bos.form.control.events;

/** Told about files uploaded to or removed from a control. */
public interface UploadListener {
	default void upload(UploadEvent evt) {
	}

	default void remove(UploadEvent evt) {
	}

	default void afterRemove(UploadEvent evt) {
	}
}
