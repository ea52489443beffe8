// Part of the host platform stand-in (stubs/, see README): not the platform's own code.
package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the host platform's cache of applications. There is no application metadata here:
 * an application is known by its number, which also serves as its id, and one AppInfo is kept per
 * number.
 */
public class AppMetadataCache {

	private static final Map<String, AppInfo> APPS = new ConcurrentHashMap<>();

	/** The application of that id or number (both are the same here); null for none. */
	public static AppInfo getAppInfo(String appIdOrNumber) {
		if (appIdOrNumber == null || appIdOrNumber.isEmpty()) {
			return null;
		}
		return APPS.computeIfAbsent(appIdOrNumber, AppInfo::new);
	}

	public static AppInfo getAppInfoByNumber(String appNumber) {
		return getAppInfo(appNumber);
	}
}
