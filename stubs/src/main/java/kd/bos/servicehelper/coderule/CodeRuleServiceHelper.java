// Stand-in for the host platform's code rules. An entity has a code rule only where a "bos_coderule" row of the
// store names it (entity = the entity's name, prefix, digits, serial = the last serial taken); its numbers are
// the prefix and the next serial, padded to digits. Without a rule there is no number (null): the number that
// the user typed stays.
package kd.bos.servicehelper.coderule;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.EntityStore;

public class CodeRuleServiceHelper {

	private static final String ENTITY = "bos_coderule";

	private static DynamicObject rule(String entityId) {
		List<DynamicObject> rules = EntityStore.get().load(ENTITY, new QFilter[] {new QFilter("entity", "=", entityId)});
		return rules.isEmpty() ? null : rules.get(0);
	}

	private static String format(DynamicObject rule, long serial) {
		String prefix = rule.getString("prefix") == null ? "" : rule.getString("prefix");
		int digits = Math.max(rule.getInt("digits"), 1);
		return prefix + String.format("%0" + digits + "d", serial);
	}

	/** Takes the next number of the entity's code rule; null when it has none. */
	public static synchronized String getNumber(String entityId, DynamicObject dataEntity, String orgId) {
		DynamicObject rule = rule(entityId);
		if (rule == null) {
			return null;
		}
		long serial = rule.getLong("serial") + 1;
		rule.set("serial", serial);
		EntityStore.get().save(new DynamicObject[] {rule});
		return format(rule, serial);
	}

	/** The number getNumber would give next, without taking it; null when the entity has no code rule. */
	public static String readNumber(String entityId, DynamicObject dataEntity, String orgId) {
		DynamicObject rule = rule(entityId);
		return rule == null ? null : format(rule, rule.getLong("serial") + 1);
	}
}
