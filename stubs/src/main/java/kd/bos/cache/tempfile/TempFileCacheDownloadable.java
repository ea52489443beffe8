// Stand-in for the host platform: a temporary file store whose files are fetched by config key and id (the
// query parameters of the download URL).
package kd.bos.cache.tempfile;

import java.io.InputStream;

public interface TempFileCacheDownloadable {

	Content get(String configKey, String id);

	/** A stored file: its name and bytes. */
	interface Content {

		String getFilename();

		InputStream getInputStream();
	}
}
