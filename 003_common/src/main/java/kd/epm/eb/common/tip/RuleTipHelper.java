/*
 * Builds localized messages refusing deletion or modification of rules. Each message fills its
 * single %1 placeholder with the given rule numbers joined by commas. The varargs overloads wrap
 * their arrays as lists and delegate.
 */
package kd.epm.eb.common.tip;

import java.util.Arrays;
import java.util.Collection;

import kd.bos.dataentity.resource.ResManager;

public class RuleTipHelper {
	
	public static String canNotDeleteControlRule(Collection<String> ruleNumberStringCollection) {
		// Example: ["R1","R2"] fills %1 with "R1,R2"; an empty collection leaves the placeholder
		// empty.
		return ResManager.loadResFormat("集团下发业务规则(%1)，禁止删除。", "RuleTipHelper_1",
				"epm-eb-common", new Object[]{String.join(",", ruleNumberStringCollection)});
	}
	
	public static String canNotDeleteControlRule(String... ruleNumberStringArray) {
		return canNotDeleteControlRule(Arrays.asList(ruleNumberStringArray));
	}
	
	public static String canNotModifyControlRule(Collection<String> ruleNumberStringCollection) {
		return ResManager.loadResFormat("集团下发业务规则(%1)，禁止修改。", "RuleTipHelper_2",
				"epm-eb-common", new Object[]{String.join(",", ruleNumberStringCollection)});
	}
	
	public static String canNotModifyControlRule(String... ruleNumberStringArray) {
		return canNotModifyControlRule(Arrays.asList(ruleNumberStringArray));
	}
}
