/* Stand-in for the host platform (kd.bos forms): a plain working replacement so the project builds and runs; not the platform's own code. */
package kd.bos.mvc.list;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/** Attachments of a list or form: their preview addresses. */
public class AttachmentModel {

	/** The address that previews a temporary file. */
	public String getTempFilePreviewUrl(String tempUrl) {
		try {
			return "preview.do?url=" + URLEncoder.encode(tempUrl, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
