// Stand-in for the host platform: trace ids as text.
package kd.bos.trace.util;

public class TraceIdUtil {

	public static String idToHex(long id) {
		return Long.toHexString(id);
	}
}
