// Stand-in for the host platform's distributed lock: a named lock within this process. create gives a lock
// held by the DLock object; createReentrant one held by the thread, which may take it again.
package kd.bos.dlock;

import java.util.HashMap;
import java.util.Map;

public class DLock implements AutoCloseable {

	private static final Map<String, Holder> HELD = new HashMap<>();

	private static final class Holder {
		Object owner;
		int count;
	}

	private final String key;
	private final String description;
	private final boolean reentrant;

	private DLock(String key, String description, boolean reentrant) {
		this.key = key;
		this.description = description;
		this.reentrant = reentrant;
	}

	public static DLock create(String key) {
		return new DLock(key, null, false);
	}

	public static DLock create(String key, String description) {
		return new DLock(key, description, false);
	}

	public static DLock createReentrant(String key) {
		return new DLock(key, null, true);
	}

	public static DLock createReentrant(String key, String description) {
		return new DLock(key, description, true);
	}

	/** Releases the named locks whoever holds them. */
	public static void forceUnlock(String[] keys) {
		synchronized (HELD) {
			for (String k : keys) {
				HELD.remove(k);
			}
			HELD.notifyAll();
		}
	}

	public String getKey() {
		return key;
	}

	public String getDescription() {
		return description;
	}

	/** Kept for the callers; the in-process lock has a single mode. */
	public DLock fastMode() {
		return this;
	}

	private Object owner() {
		return reentrant ? Thread.currentThread() : this;
	}

	public void lock() {
		tryLock(Long.MAX_VALUE);
	}

	public boolean tryLock() {
		return tryLock(0L);
	}

	public boolean tryLock(long waitMillis) {
		long deadline = waitMillis == Long.MAX_VALUE ? Long.MAX_VALUE : System.currentTimeMillis() + waitMillis;
		synchronized (HELD) {
			while (true) {
				Holder h = HELD.get(key);
				if (h == null) {
					h = new Holder();
					h.owner = owner();
					h.count = 1;
					HELD.put(key, h);
					return true;
				}
				if (h.owner == owner()) {
					h.count++;
					return true;
				}
				long left = deadline - System.currentTimeMillis();
				if (left <= 0) {
					return false;
				}
				try {
					HELD.wait(Math.min(left, 1000L));
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return false;
				}
			}
		}
	}

	public void unlock() {
		synchronized (HELD) {
			Holder h = HELD.get(key);
			if (h != null && h.owner == owner() && --h.count <= 0) {
				HELD.remove(key);
				HELD.notifyAll();
			}
		}
	}

	@Override
	public void close() {
		unlock();
	}
}
