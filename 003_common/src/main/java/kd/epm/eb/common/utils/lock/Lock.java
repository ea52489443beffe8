package kd.epm.eb.common.utils.lock;

import kd.bos.dlock.DLock;

/**
 * Runs work under a lock shared by every server of the application.
 */
public final class Lock {

    public static final String PREFIX_STRING = Lock.class.getName() + ".";

    private Lock() {
    }

    /**
     * Runs the work while holding the lock named by the key, waiting for it at most waitMillis
     * (0: not at all). Returns true when the work ran, false when another holder kept the lock.
     * The lock is released after the work, also when it throws.
     */
    public static boolean lock(Runnable work, String key, long waitMillis) {
        // Every key gets the same prefix, so equal keys from any caller name the same lock.
        DLock lock = DLock.create(PREFIX_STRING + key);
        // A zero or negative wait makes one attempt without waiting.
        boolean locked = waitMillis > 0 ? lock.tryLock(waitMillis) : lock.tryLock();
        if (!locked) {
            return false;
        }
        // The try starts only after the lock is held, so unlock is never called on a lock not
        // taken.
        try {
            work.run();
            return true;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Runs the handler's work, which takes its locks itself; what it took is released afterwards,
     * also when the work throws.
     */
    public static void doLock(LockHandler handler) {
        // unlock also runs when run throws before taking anything, so unlock must cope with
        // holding nothing.
        try {
            handler.run();
        } finally {
            handler.unlock();
        }
    }
}
