package kd.epm.eb.common.perioddistribution.domain.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.bos.form.IPageCache;
import kd.bos.mvc.cache.PageCache;
import kd.epm.eb.common.perioddistribution.domain.v2.PeriodDisPageContext;

import org.junit.jupiter.api.Test;

class PeriodDisUtilsTest {

	/**
	 * The period distribution of a report process keeps its page context and its open mark in the
	 * page cache, reachable by the process id as a number or as text, until it is removed.
	 */
	@Test
	void pageContextAndOpenMarkLiveInThePageCacheUntilRemoved() {
		// A fresh page cache, so nothing from other tests is present.
		IPageCache pageCache = new PageCache("report-page");
		PeriodDisPageContext context = new PeriodDisPageContext().setModelIdLong(7L).setProcessIdLong(42L);

		PeriodDisUtils.cachePeriodDisPageContext(pageCache, context);
		PeriodDisUtils.addProcessIdSign(pageCache, 42L);
		// A second process id shows that removal acts on one id only.
		PeriodDisUtils.addProcessIdSign(pageCache, 43L);

		// Stored under the id as a number, found under it as text.
		assertEquals(Long.valueOf(7L), PeriodDisUtils.getPeriodDisPageContext(pageCache, "42").getModelIdLong());
		assertTrue(PeriodDisUtils.containProcessIdSign(pageCache, "42"));

		PeriodDisUtils.removeProcessIdSign(pageCache, 42L);
		PeriodDisUtils.removePeriodDisPageContext(pageCache, 42L);
		// Removing the mark leaves 43 marked.
		assertFalse(PeriodDisUtils.containProcessIdSign(pageCache, 42L));
		assertTrue(PeriodDisUtils.containProcessIdSign(pageCache, 43L));
		// After removal the context reads as null rather than throwing.
		assertNull(PeriodDisUtils.getPeriodDisPageContext(pageCache, 42L));
	}
}
