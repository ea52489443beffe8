/*
 * Checks that publishing a template-model invalidation drops the value cached under a key, and
 * that repeating the message in the same thread leaves the rebuilt value in place.
 */
package kd.epm.eb.ebBusiness.mq;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.ThreadCache;
import kd.epm.eb.common.cache.GlobalCacheServiceHelper;

class MQMessagePublisherServiceHelperTest {

	/**
	 * Clearing the thread cache keeps per-thread state from one test out of the next.
	 */
	@AfterEach
	void clearThread() {
		ThreadCache.clear();
	}

	@Test
	void templateInvalidationReachesTheCacheOncePerThread() {
		// A nanoTime suffix gives a key no earlier run has cached.
		String key = "tmpl-" + System.nanoTime();
		assertEquals("v1", GlobalCacheServiceHelper.getImmutableTemplateModelOn(key, () -> "v1"));

		MQMessagePublisherServiceHelper.publishInvalidateTemplateModel(Collections.singletonList(key));
		assertEquals("v2", GlobalCacheServiceHelper.getImmutableTemplateModelOn(key, () -> "v2"));

		// the same message again in this thread is not handled a second time
		MQMessagePublisherServiceHelper.publishInvalidateTemplateModel(Collections.singletonList(key));
		assertEquals("v2", GlobalCacheServiceHelper.getImmutableTemplateModelOn(key, () -> "v3"));
	}
}
