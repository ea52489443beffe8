// Stand-in for the host platform: adds the session to a download URL. The stand-in has no sessions, so the
// URL is used as it is.
package kd.bos.session;

public class EncreptSessionUtils {

	public static String encryptSession(String url) {
		return url;
	}
}
