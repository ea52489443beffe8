/*
 * Checks that CollectionCache returns one shared instance for equal sets whatever their element
 * order, a different instance for an unequal set, and null for null. Each check runs with and
 * without its thread-safe flag.
 */
package kd.epm.eb.common.cache.utils;

import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

class CollectionCacheTest {

	@Test
	void equalCollectionsShareOneInstanceAndUnequalOnesDoNot() {
		for (boolean threadSafe : new boolean[] {false, true}) {
			CollectionCache<String, Set<String>> cache = new CollectionCache<>(threadSafe);
			Set<String> first = cache.valueOf(new HashSet<>(Arrays.asList("a", "b")));
			assertSame(first, cache.valueOf(new HashSet<>(Arrays.asList("b", "a"))));
			assertNotSame(first, cache.valueOf(new HashSet<>(Arrays.asList("a", "c"))));
			assertNull(cache.valueOf(null));
		}
	}
}
