package kd.epm.eb.common.rule.ruleFunction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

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
		// The formula is "@Member[key](dimension,'fixed member')": key f1, dimension Entity,
		// member E001.
		assertEquals("@Member[f1](Entity,'E001')", function.genNewFunParseStr());
	}
}
