package kd.epm.eb.ebBusiness.MutexRequest;

import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;

/**
 * Report locks kept in the application cache: under one mutex key, each locked report (its lock
 * key) maps to the id of the user holding it.
 */
public class AppCacheMutexRequestService {

	private static final String REGION = "epm";

	private final IFormView view;

	private final String mutexKey;

	public AppCacheMutexRequestService(IFormView view, String mutexKey) {
		this.view = view;
		this.mutexKey = mutexKey;
	}

	private DistributeSessionlessCache cache() {
		return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(REGION);
	}

	/**
	 * Clears every lock under the mutex key, or only those the current user holds.
	 */
	public void forceReleaseMutex(boolean all) {
		DistributeSessionlessCache cache = cache();
		// Each entry is a lock key and the id of the user holding it, as text; no entries means
		// nothing to release.
		Map<String, String> locks = cache.getAll(mutexKey);
		if (locks == null || locks.isEmpty())
			return;
		// The id is made text so it can equal the stored values; a Long would never equal a
		// String.
		String userId = String.valueOf(RequestContext.getOrCreate().getUserId());
		for (Map.Entry<String, String> lock : locks.entrySet()) {
			// With all set, the holder is not checked, so other users' locks go too.
			if (all || userId.equals(lock.getValue()))
				cache.remove(mutexKey, lock.getKey());
		}
	}

	public IFormView getView() {
		return view;
	}
}
