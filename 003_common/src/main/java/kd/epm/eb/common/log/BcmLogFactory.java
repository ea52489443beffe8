package kd.epm.eb.common.log;

/**
 * 带计时的日志（WatchLogger）
 */
public class BcmLogFactory {

    /**
     * With isSyncro the stopwatch is kept per thread, so one logger can be shared by threads.
     */
    public static WatchLogger getWatchLogInstance(boolean isSyncro, Class<?> clazz) {
        // Each call asks WatchLogger for the logger; the flag and class are passed on unchanged.
        return WatchLogger.getInstanceLog(isSyncro, clazz);
    }
}
