/*
 * Runs work while holding a distributed DLock whose key is this class's name plus a caller key,
 * and can also wrap that work in DbUtils.txHandle. It also stores mutex records as JSON in a
 * shared cache with a two-hour expiry. Every lock overload ends in lock(keyString, maxWait,
 * supplier). That method waits up to the default time when none is given, throws KDBizException if
 * the lock is not acquired, and releases only a lock it actually holds. The mutex helpers write,
 * read and remove cache entries, and removal is serialized under a caller-chosen lock key.
 */
package kd.epm.eb.common.utils.base;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.pojo.MutexPojo;
import kd.epm.eb.common.utils.cache.Cache;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class LockUtils {

	private static final Log log = LogFactory.getLog(LockUtils.class);
	
	/**
	 * Default wait passed to tryLock when the caller gives null or a non-positive value.
	 */
	public final static long MAX_TRY_LOCK_TIME_LONG   = 30 * 1000;
	
	/**
	 * Prepended to every DLock key here, so forceUnlock must be given the same bare keyString that
	 * was passed to lock.
	 */
	public final static String PREFIX_STRING = LockUtils.class.getName();

	/**
	 * Each mutex record written by setMutexList expires after 2 of MAX_MUTEX_TIME_UNIT, which is
	 * two hours.
	 */
	public final static int MAX_MUTEX_TIME_INT = 2;
	public final static TimeUnit MAX_MUTEX_TIME_UNIT = TimeUnit.HOURS;

	public static <T> T lockWithTxHandle(String keyString
			, Supplier<T> supplier
			, Consumer<Boolean> finallyConsumer) {
		// Becomes true only after both the lock and the transaction return normally, so
		// finallyConsumer receives false when the lock is not acquired or when the supplier or
		// transaction throws.
		boolean notRollbackBackBoolean = false;
		try {
			// The lock is taken first and the transaction runs entirely inside it.
			T t = lock(keyString, () -> {
				return DbUtils.txHandle(supplier);
			});
			notRollbackBackBoolean = true;
			return t;
		} finally {
			// Runs after the lock is released and also on exceptions, which still propagate to the
			// caller.
			if (finallyConsumer != null) {
				finallyConsumer.accept(notRollbackBackBoolean);
			}
		}
	}

	public static <T> T lockWithTxHandle(String keyString
			, Supplier<T> supplier) {
		return lockWithTxHandle(keyString, supplier, null);
	}

	public static void lockWithTxHandle(String keyString
			, Runnable runnable) {
		lockWithTxHandle(keyString, () -> {
			runnable.run();
			return null;
		});
	}

	public static void forceUnlock(String keyString) {
		DLock.forceUnlock(new String[] { PREFIX_STRING + keyString });
	}

	/**
	 * Returns null for null or empty input, otherwise the same list. Each record is stored as JSON
	 * under its own getKeyString with the two-hour expiry, and no lock is taken while writing.
	 */
	public static List<MutexPojo> setMutexList(List<MutexPojo> mutexPojoList) {
		if (CollectionUtils.isEmpty(mutexPojoList)) {
			return null;
		}
		for (MutexPojo mutexPojo : mutexPojoList) {
			Cache.get().set(mutexPojo.getKeyString()
					, JsonUtils.getJsonString(mutexPojo)
					, MAX_MUTEX_TIME_INT
					, MAX_MUTEX_TIME_UNIT);
		}
		return mutexPojoList;
	}

	/**
	 * Keys that are missing or blank in the cache, for example expired ones, are dropped. The
	 * result can therefore be shorter than the input, and it keeps the input order.
	 */
	public static List<MutexPojo> getMutexList(List<String> keyStringList) {
		if (CollectionUtils.isEmpty(keyStringList)) {
			return null;
		}
		return keyStringList.stream().map(item -> {
			String valueString = Cache.get().get(item);
			if (StringUtils.isBlank(valueString)) {
				return null;
			}
			return JsonUtils.readValue(valueString, MutexPojo.class);
		}).filter(Objects::nonNull).collect(Collectors.toList());
	}

	/**
	 * lockKeyString gets PREFIX_STRING through lock(), while the cache keys are removed exactly as
	 * given.
	 */
	public static void removeMutexPojoList(String lockKeyString, List<String> keyStringList) {
		if (CollectionUtils.isEmpty(keyStringList)) {
			return;
		}
		LockUtils.lock(lockKeyString, () -> {
			keyStringList.forEach(item -> {
				Cache.get().remove(item);
			});
		});
	}

	/**
	 * For prefix "plan" and keys [1, 2] this gives [PREFIX_STRING + "_plan_1", PREFIX_STRING +
	 * "_plan_2"]. A null key becomes "..._null" through string concatenation.
	 */
	public static <T> List<String> getPrefixKeyStringList(String prefixKeyString, List<T> keyStringList) {
	    return keyStringList.stream().map(item -> {
	    	return LockUtils.getPrefixKeyString(prefixKeyString, item);
		}).collect(Collectors.toList());
	}
	
	public static <T> String getPrefixKeyString(String prefixKeyString, T key) {
	    return LockUtils.PREFIX_STRING + "_" + prefixKeyString + "_" + ObjUtils.getString(key);
	}

	public static <T> T lock(String keyString, Long maxWaitTimeLong, Supplier<T> supplier) {
		DLock lock = DLock.create(PREFIX_STRING + keyString);
		lock.fastMode();
		boolean isLock = false;
		try {
			// Null or non-positive waits fall back to MAX_TRY_LOCK_TIME_LONG, so a wait of 0 is
			// never passed to tryLock.
			if (maxWaitTimeLong == null || maxWaitTimeLong <= 0) {
				maxWaitTimeLong = MAX_TRY_LOCK_TIME_LONG;
			}
			if (!lock.tryLock(maxWaitTimeLong)) {
				throw new KDBizException(ResManager.loadKDString("获取分布式锁失败,请稍后重试。", "MutexUtils_1", "epm-eb-common", new Object[0]));
			}
			// Set only after tryLock succeeds, so the finally block never unlocks a lock this call
			// did not obtain.
			isLock = true;
			return supplier.get();
		} finally {
			if (isLock) {
				lock.unlock();
			}
		}
	}

	public static <T> T lock(String keyString, Supplier<T> supplier) {
		return LockUtils.lock(keyString, null, supplier);
	}

	public static void lock(String keyString, Runnable runnable) {
		LockUtils.lock(keyString, null, () -> {
			runnable.run();
			return null;
		});
	}

}
