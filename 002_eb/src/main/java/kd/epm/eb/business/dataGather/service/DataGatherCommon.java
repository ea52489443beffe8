/*
 * Constants shared by the gather code, plus a helper that writes log lines with a millisecond
 * timestamp.
 */
package kd.epm.eb.business.dataGather.service;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.logging.Log;

/**
 * 数据采集公共常量与日志
 */
public class DataGatherCommon {
    /**
     * 集合的初始容量
     */
    public static final int initSize = 16;
    /**
     * 按 id 分批查询时每批的默认数量
     */
    public static final int sqlBatch = 1000;

    /**
     * 带时间戳输出采集日志；level 0 为 info，1 为 warn，其余为 error
     */
    public static void doLogWithTime(int level, String message, Log log) {
        // A new SimpleDateFormat is made on each call because that class is not thread-safe, and
        // one shared instance could garble timestamps under concurrent logging.
        String text = "DataGather[" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + "] " + message;
        if (level == 0) {
            log.info(text);
        } else if (level == 1) {
            log.warn(text);
        } else {
            log.error(text);
        }
    }
}
