// Stand-in for the host platform's code rules: numbers for new entities of an entity kind, from a counter per
// entity kind (no rules are configured here): the entity name's last part, "-" and the counter.
package kd.bos.servicehelper.coderule;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {

	private static final Map<String, AtomicLong> COUNTERS = new ConcurrentHashMap<>();

	private static AtomicLong counter(String entityId) {
		return COUNTERS.computeIfAbsent(entityId, k -> new AtomicLong());
	}

	private static String format(String entityId, long n) {
		String prefix = entityId.contains("_") ? entityId.substring(entityId.lastIndexOf('_') + 1) : entityId;
		return prefix.toUpperCase() + "-" + String.format("%06d", n);
	}

	/** Takes the next number. */
	public static String getNumber(String entityId, DynamicObject dataEntity, String orgId) {
		return format(entityId, counter(entityId).incrementAndGet());
	}

	/** The number getNumber would give next, without taking it. */
	public static String readNumber(String entityId, DynamicObject dataEntity, String orgId) {
		return format(entityId, counter(entityId).get() + 1);
	}
}
