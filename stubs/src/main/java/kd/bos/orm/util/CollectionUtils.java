// Stand-in for the host platform's collection helper.
package kd.bos.orm.util;

import java.util.Collection;
import java.util.Map;

public class CollectionUtils {

	public static boolean isEmpty(Collection<?> c) {
		return c == null || c.isEmpty();
	}

	public static boolean isNotEmpty(Collection<?> c) {
		return !isEmpty(c);
	}

	public static boolean isEmpty(Map<?, ?> m) {
		return m == null || m.isEmpty();
	}

	public static boolean isNotEmpty(Map<?, ?> m) {
		return !isEmpty(m);
	}

	public static boolean containsAny(Collection<?> c1, Collection<?> c2) {
		if (c1 == null || c2 == null) {
			return false;
		}
		for (Object o : c2) {
			if (c1.contains(o)) {
				return true;
			}
		}
		return false;
	}
}
