// Stand-in for the host platform: the business rules bound to operations of an entity, kept in the store as
// "bos_opbizruleset" rows (objecttype = entity, opbizrule = rule, entryentity rows with operationkey).
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.EntityStore;

public class OpBizRuleSetServiceHelper {

	private static final String ENTITY = "bos_opbizruleset";

	private static QFilter[] filters(String entityNumber, String rule) {
		return new QFilter[] {new QFilter("objecttype", "=", entityNumber), new QFilter("opbizrule", "=", rule)};
	}

	/** Replaces the rule set of (entity, rule) with one for the given operations. */
	public static void saveOpBizRuleSet(String entityNumber, String rule, List<String> operations) {
		EntityStore.get().delete(ENTITY, filters(entityNumber, rule));
		DynamicObject row = EntityStore.get().newObject(ENTITY);
		row.set("objecttype", entityNumber);
		row.set("opbizrule", rule);
		DynamicObjectCollection entries = row.getDynamicObjectCollection("entryentity");
		for (String op : operations) {
			entries.addNew().set("operationkey", op);
		}
		EntityStore.get().save(new DynamicObject[] {row});
	}

	public static void deleteOpBizRuleSet(String entityNumber, String rule) {
		EntityStore.get().delete(ENTITY, filters(entityNumber, rule));
	}
}
