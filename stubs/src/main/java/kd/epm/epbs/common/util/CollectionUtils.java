package kd.epm.epbs.common.util;

import java.util.Collection;

/**
 * Stand-in for the other application (epbs, which can't be had): null-safe emptiness of
 * collections.
 */
public final class CollectionUtils {

	private CollectionUtils() {
	}

	public static boolean isEmpty(Collection<?> collection) {
		return collection == null || collection.isEmpty();
	}

	public static boolean isNotEmpty(Collection<?> collection) {
		return !isEmpty(collection);
	}
}
