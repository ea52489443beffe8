/*
 * Collects timestamped milestone lines for one operation and renders them, with the total elapsed
 * time, through toString. When a line is timed, add stores the time since the previous timed line,
 * so successive timed calls split the run into consecutive spans. logTime keeps a separate per-key
 * running total in milliseconds. The logs and controllogs lists are optional holders, and a set
 * controllogs list switches detail logging on.
 */
package kd.epm.eb.common.utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.sdk.annotation.SdkDeprecated;

/**
 * 里程碑 日志,最优使用方式:单环节使用,接口调用结束后输出日志;
 */
public class LogStats implements Serializable {

    private static final long serialVersionUID = 4889400904164924048L;

    /**
     * Synchronized so several threads may add lines to one instance.
     */
    private List<LogItem> items = Collections.synchronizedList(new LinkedList<>());

    private String tag;

    // 开始
    private long begin = System.nanoTime();

    /**
     * Time of the last timed line, which is where the next timed line's span starts; it begins at
     * construction time.
     */
    private long end = begin;


    @SdkDeprecated
    public LogStats(String tag) {
        this.tag = tag;
    }

    public void add(String logStr) {
        this.add(logStr, true);
    }

    @SdkDeprecated
    public void addInfo(String logStr) {
        this.add(logStr, false);
    }

    /**
     * Null or blank text is ignored. Example: created at t0, add("a") at t1 and add("b") at t2
     * report t1−t0 and t2−t1; an untimed line between them does not move end.
     */
    public void add(String logStr, boolean showTime) {
        if (logStr == null || logStr.trim().isEmpty()) {
            return;
        }
        LogItem item = new LogItem(logStr, showTime, end);
        items.add(item);
        if (showTime) {
            end = item.getTime();
        }
    }

    @Override
    @SdkDeprecated
    public String toString() {
        StringBuilder log = new StringBuilder();
        if (tag != null) {
            log.append(tag).append("\r\n");
        }
        // 记录总耗时
        log.append("all-use-time = ").append(LogUtils.use(begin)).append("ms.").append("\r\n");
        // Copies the list first, so the loop runs over a snapshot instead of over the synchronized
        // list itself.
        List<LogItem> _logs = new ArrayList<>(items);
        for (LogItem item : _logs) {
            log.append(item.toString()).append("\r\n");
        }
        return log.toString();
    }

    public static class LogItem implements Serializable {

        private String logStr;
        private boolean showTime;
        private long time;
        /**
         * Start of this line's span: the time of the previous timed line.
         */
        private long before;

        public LogItem(String logStr, boolean showTime, long before) {
            this.logStr = logStr;
            this.showTime = showTime;
            this.before = before;
            this.time = System.nanoTime();
        }

        public long getTime() {
            return time;
        }

        @Override
        public String toString() {
            if (showTime) {
                return logStr + "; use = " + LogUtils.use(before, time) + "ms.";
            }
            return logStr;
        }

    }

    private Map<String, Long> useTime = new HashMap<>(10);
    private Map<String, Long> startTime = new HashMap<>(10);
    private String prev = null;

    /**
     * Closes the previous key's span by adding now minus its start to that key's total, then
     * starts timing logKey. Calling again with the same key keeps adding to its total, and the
     * last key's span stays open until the next call.
     */
    public void logTime(String logKey) {
        if (prev != null) {
            Long _useTime = System.currentTimeMillis() - startTime.get(prev);
            Long oldUseTime = useTime.get(prev);
            if (oldUseTime != null) {
                _useTime += oldUseTime;
            }
            useTime.put(prev, _useTime);
        }
        startTime.put(logKey, System.currentTimeMillis());
        prev = logKey;
    }


    private List<String> logs = null;
    private List<ControlLog> controllogs = null;

    public List<String> getLogs() {
        return logs;
    }

    /**
     * A null argument installs a new empty synchronized list instead of clearing; isNeedDetailLog
     * then treats the controllogs variant as enabled.
     */
    public void setLogs(List<String> logs) {
        if (logs != null) {
            this.logs = logs;
        } else {
            this.logs = Collections.synchronizedList(new ArrayList<String>(100));
        }
    }

    public List<ControlLog> getControllogs() {
        return controllogs;
    }

    public void setControllogs(List<ControlLog> controllogs) {
        if (controllogs != null) {
            this.controllogs = controllogs;
        } else {
            this.controllogs = Collections.synchronizedList(new ArrayList<ControlLog>(100));
        }
    }

    /*===============static utils==================*/
    /**
     * 判断是否需要记录详细日志
     *
     * @return T需要记录，F不需
     */
    public static boolean isNeedDetailLog(LogStats logStats) {
        // True only when the instance exists and its controllogs list has been set.
        return !(logStats == null || logStats.getControllogs() == null);
    }


}
