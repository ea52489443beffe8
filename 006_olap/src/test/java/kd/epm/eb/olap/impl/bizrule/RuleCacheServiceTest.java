package kd.epm.eb.olap.impl.bizrule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.epm.eb.olap.impl.bizrule.entity.RuleCacheContext;

/** The rule cache of a business model: kept under a shared version, reloaded once the version is cleared. */
class RuleCacheServiceTest {

	@Test
	void clearingTheVersionReloadsTheCache() {
		RuleCacheService service = RuleCacheService.getInstance();
		// No rules are stored for this model, so the loaded list is empty.
		Long bizModelId = 9001L;
		RuleCacheContext first = service.listRuleFromLocalCache(bizModelId);
		assertTrue(first.getRuleDtoList().isEmpty());
		// Without a clear, a second read keeps the same version.
		assertEquals(first.getVersionId(), service.listRuleFromLocalCache(bizModelId).getVersionId());

		// Clearing drops the version, so the next read reloads under a new one.
		service.clearCache(bizModelId);
		RuleCacheContext second = service.listRuleFromLocalCache(bizModelId);
		assertNotEquals(first.getVersionId(), second.getVersionId());
	}
}
