/*
 * Calls filterRulesRangeMember with a null model cache. It checks that the request's Entity range
 * shrinks from E01, E02 and E03 to the union of the Entity left members of its two rules.
 */
package kd.epm.eb.olap.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.service.request.AlgoCalcRequest;

/** The request's member range narrowed to what the rules calculate. */
class OlapManagerTest {

	@Test
	void rulesRangeKeepsTheLeftMembersOfEveryRule() {
		Map<String, Set<String>> memberInfo = new HashMap<>();
		memberInfo.put("Entity", new HashSet<>(Arrays.asList("E01", "E02", "E03")));
		// E03 is in the range but in no rule's left members, so it is the member expected to drop
		// out.
		AlgoCalcRequest request = new AlgoCalcRequest(1L, 2L, memberInfo, Arrays.asList(rule("E01"), rule("E02")));

		// every rule names its Entity members, so no model cache is needed
		OlapManager.getInstance().filterRulesRangeMember(request, null);

		assertEquals(new HashSet<>(Arrays.asList("E01", "E02")), request.getMemberInfo().get("Entity"));
	}

	private static RuleDto rule(String entity) {
		RuleDto rule = new RuleDto();
		Map<String, Set<String>> left = new HashMap<>();
		left.put("Entity", Collections.singleton(entity));
		rule.setLeftMembers(left);
		return rule;
	}
}
