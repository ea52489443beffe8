/*
 * Calls checkRelate with member sets per dimension for the data and for the rule, changing the
 * rule between calls to give one overlapping case and two failing ones.
 */
package kd.epm.eb.business.bizrule;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * A rule relates to data only when every listed dimension overlaps; a dimension missing on one
 * side is unrestricted.
 */
public class RuleRelationServiceTest {

	private static Set<String> set(String... members) {
		return new HashSet<>(Arrays.asList(members));
	}

	@Test
	public void relatesOnlyWhenEveryDimensionOverlaps() {
		List<String> dims = Arrays.asList("Entity", "Account");
		Map<String, Set<String>> data = new HashMap<>();
		data.put("Entity", set("E1", "E2"));
		data.put("Account", set("A1"));
		Map<String, Set<String>> rule = new HashMap<>();
		rule.put("Entity", set("E2"));

		RuleRelationService service = RuleRelationService.getInstance();
		assertTrue(service.checkRelate(data, rule, dims));
		rule.put("Account", set("A2"));
		// Entity still overlaps on E2, but Account A2 does not meet A1, so one dimension without
		// overlap gives false.
		assertFalse(service.checkRelate(data, rule, dims));
		rule.put("Account", Collections.<String>emptySet());
		// Even with nothing listed on the data side, an empty Account set on the rule gives false.
		assertFalse(service.checkRelate(Collections.<String, Set<String>>emptyMap(), rule, dims));
	}
}
