package kd.epm.eb.common.rule.ruleFunction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.store.EntityStore;
import kd.epm.eb.common.cache.ModelCacheContext;

class RuleFunctionFactoryTest {

	/**
	 * A Member function made from its saved configuration keeps that configuration (compressed)
	 * and writes itself into a rule formula with its key, its dimension and its fixed member.
	 */
	@Test
	void memberFunctionWritesItsFormulaFromItsConfiguration() {
		RuleFunction function = RuleFunctionFactory.getFunction("f1",
				"{\"dimensionlist\":\"Entity\",\"btn_fixstring\":\"E001\"}", "Member");

		assertTrue(function instanceof MemberRuleFunction);
		assertEquals("E001", function.<String>getValue("btn_fixstring"));
		assertEquals("@Member[f1](Entity,'E001')", function.genNewFunParseStr());
	}

	/**
	 * An Attribute function whose attribute value matches no property value of the dimension
	 * narrows its members to none.
	 */
	@Test
	void attributeFunctionWithAnUnknownValueMatchesNoMember() {
		DynamicObject model = EntityStore.get().newObject("epm_model");
		model.set("id", 890201L);
		model.set("number", "M890201");
		EntityStore.get().save(new DynamicObject[] {model});
		Map<String, Object> vals = new HashMap<>();
		vals.put("dimensionlist", "Entity");
		vals.put("childIsFun", true);
		vals.put("dimmemberrange", SerializationUtils.toJsonString(RuleFunctionFactory.getFunction("f2",
				"{\"dimensionlist\":\"Entity\",\"dimmember\":\"E001\"}", "IsChild")));
		vals.put("attribute", "Color");
		vals.put("attributeval", "Red");
		RuleFunction function = RuleFunctionFactory.getFunction("f3", SerializationUtils.toJsonString(vals), "Attribute");

		FunctionRefMember ref = function.genRefMember(new HashMap<>(), ModelCacheContext.getOrCreate(890201L), new HashMap<>(), new HashMap<>());
		assertEquals(Collections.emptySet(), ref.getFilterMembers());
	}
}
