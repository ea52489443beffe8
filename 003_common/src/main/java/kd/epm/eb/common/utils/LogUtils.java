package kd.epm.eb.common.utils;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 日志与耗时
 */
public class LogUtils {

    private final Log log;

    private LogUtils(Class<?> clazz) {
        this.log = LogFactory.getLog(clazz);
    }

    public static LogUtils getInstance(Class<?> clazz) {
        // A new wrapper on every call. Nothing is cached here.
        return new LogUtils(clazz);
    }

    /**
     * Milliseconds from begin (System.nanoTime) to now.
     */
    public static long use(long begin) {
        return use(begin, System.nanoTime());
    }

    /**
     * Milliseconds from begin to end (both System.nanoTime).
     */
    public static long use(long begin, long end) {
        // Nanoseconds to whole milliseconds, truncated: 1,999,999 ns gives 1.
        return (end - begin) / 1000000L;
    }

    /**
     * Logs the error under a tag.
     */
    public void error(String tag, String message, Throwable ex) {
        // The tag and message are joined with no separator.
        log.error(tag + message, ex);
    }
}
