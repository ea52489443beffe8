// Stand-in for the host platform's temporary file store: a file kept for a while under a download URL.
package kd.bos.cache;

import java.io.InputStream;

public interface TempFileCache {

	String saveAsUrl(String fileName, InputStream in, int timeoutSeconds);

	String saveAsUrl(String fileName, byte[] data, int timeoutSeconds);

	InputStream getInputStream(String url);

	boolean exists(String url);

	void remove(String url);
}
