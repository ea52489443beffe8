/*
 * Forwards info, error and timing start to the common WatchLogger it wraps. Its constructor is
 * package-private, so instances come from BcmLogFactory.
 */
package kd.epm.eb.common.ebcommon.common.log;

/**
 * 带计时的日志：交给 kd.epm.eb.common.log.WatchLogger 记录
 */
public class WatchLogger {

    private final kd.epm.eb.common.log.WatchLogger logger;

    WatchLogger(kd.epm.eb.common.log.WatchLogger logger) {
        this.logger = logger;
    }

    public void info(String msg) {
        logger.info(msg);
    }

    public void startWatch() {
        logger.startWatch();
    }

    public void error(String msg) {
        logger.error(msg);
    }
}
