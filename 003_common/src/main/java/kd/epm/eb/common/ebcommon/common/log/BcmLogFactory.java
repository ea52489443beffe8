/*
 * Hands out this package's WatchLogger, each one wrapping a new common watch logger for the class.
 */
package kd.epm.eb.common.ebcommon.common.log;

/**
 * 带计时的日志（WatchLogger），按线程计时
 */
public class BcmLogFactory {

    public static WatchLogger getWatchLogInstance(Class<?> clazz) {
        return new WatchLogger(kd.epm.eb.common.log.WatchLogger.getInstanceLog(true, clazz));
    }
}
