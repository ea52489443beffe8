// Stand-in for the host platform's settings: read from system properties.
package kd.bos.util;

public class ConfigurationUtil {

	public static Integer getInteger(String key, Integer defaultValue) {
		String v = System.getProperty(key);
		if (v == null || v.trim().isEmpty()) {
			return defaultValue;
		}
		return Integer.valueOf(v.trim());
	}

	public static String getString(String key) {
		return System.getProperty(key);
	}

	public static String getString(String key, String defaultValue) {
		return System.getProperty(key, defaultValue);
	}

	public static boolean getBoolean(String key, boolean defaultValue) {
		String v = System.getProperty(key);
		return v == null ? defaultValue : Boolean.parseBoolean(v.trim());
	}
}
