/* Stand-in for the host platform (kd.bos forms): a plain working replacement so the project builds and runs; not the platform's own code. */
package kd.bos.form.control;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/** Reads parameters of a URL. */
public class UrlUtil {

	private UrlUtil() {
	}

	/** The decoded value of a query parameter of the URL, or null. */
	public static String getParam(String url, String name) {
		if (url == null || name == null) {
			return null;
		}
		int q = url.indexOf('?');
		String query = q < 0 ? url : url.substring(q + 1);
		int hash = query.indexOf('#');
		if (hash >= 0) {
			query = query.substring(0, hash);
		}
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			if (name.equals(key)) {
				String value = eq < 0 ? "" : pair.substring(eq + 1);
				try {
					return URLDecoder.decode(value, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					return value;
				}
			}
		}
		return null;
	}
}
