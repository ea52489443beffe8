package kd.epm.eb.common.utils.lock;

/**
 * Work that takes its locks itself once it reaches the part that needs them (tryLock) and gives
 * them back in unlock. Lock.doLock runs it (run) and always calls unlock afterwards. With needLock
 * false, tryLock takes nothing.
 */
public interface LockHandler extends Runnable {

    /**
     * Set before run. It decides whether tryLock takes anything.
     */
    void setNeedLock(boolean needLock);

    boolean isNeedLock();

    /** Takes the locks the work needs, when needLock is set; waits for them or fails. */
    void tryLock();

    /** Releases whatever tryLock took; safe when it took nothing. */
    void unlock();
}
