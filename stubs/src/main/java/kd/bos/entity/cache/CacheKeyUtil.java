package kd.bos.entity.cache;

import kd.bos.context.RequestContext;

/** Stand-in for the host platform's helper for cache keys: the account of the request and the page cache's lifetime. */
public class CacheKeyUtil {

	/** Seconds a page-cache entry lives. */
	private static final int PAGE_CACHE_TIMEOUT = 3600;

	public static int getPageCacheKeyTimeout() {
		return PAGE_CACHE_TIMEOUT;
	}

	public static String getAcctId() {
		return RequestContext.get().getAccountId();
	}
}
