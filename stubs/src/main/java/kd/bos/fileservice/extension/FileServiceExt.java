/* Stand-in for the host platform (kd.bos forms): a plain working replacement so the project builds and runs; not the platform's own code. */
package kd.bos.fileservice.extension;

import kd.bos.form.control.UrlUtil;

/** Turns a file id into the path of the file in the file store. */
public class FileServiceExt {

	/** A file id is its path, or a download URL that names it in its path parameter. */
	public String getRealPath(String fileId) {
		if (fileId == null) {
			return null;
		}
		return fileId.contains("path=") ? UrlUtil.getParam(fileId, "path") : fileId;
	}
}
