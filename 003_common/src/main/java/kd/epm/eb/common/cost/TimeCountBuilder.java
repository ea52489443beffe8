/*
 * Gives each thread its own TimeCount, created on the first getTimeCount. It lasts until remove,
 * so a pooled thread keeps its counts across tasks unless remove is called. addLog alternates for
 * each key between opening a span and closing it. Each close adds the elapsed milliseconds to the
 * key's total and one to its count. toString lists the keys in the order they were first logged.
 */
package kd.epm.eb.common.cost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Time counting of the current thread: a key logged twice marks the start and the end of a span,
 * and the spans of each key add up.
 */
public class TimeCountBuilder {

    private static final ThreadLocal<TimeCount> TIME_COUNT = ThreadLocal.withInitial(TimeCount::new);

    public static TimeCount getTimeCount() {
        return TIME_COUNT.get();
    }

    public static void remove() {
        TIME_COUNT.remove();
    }

    public static class TimeCount {

        private final Map<String, Long> started = new HashMap<>(16);

        private final Map<String, Long> totals = new HashMap<>(16);

        private final Map<String, Integer> counts = new HashMap<>(16);

        private final List<String> order = new ArrayList<>(16);

        public void addLog(String key) {
            long now = System.currentTimeMillis();
            // Removing the start makes the next call for this key open a new span. For example,
            // calls at 100, 130, 200 and 260 ms give a total of 90 and a count of 2.
            Long begin = started.remove(key);
            if (begin == null) {
                started.put(key, now);
                // Only the first opening registers the key. A later reopening keeps its total, its
                // count and its place in order.
                if (!totals.containsKey(key)) {
                    order.add(key);
                    totals.put(key, 0L);
                    counts.put(key, 0);
                }
            } else {
                totals.merge(key, now - begin, Long::sum);
                counts.merge(key, 1, Integer::sum);
            }
        }

        public long getTotal(String key) {
            // A span that was opened but never closed adds nothing here.
            return totals.getOrDefault(key, 0L);
        }

        public int getCount(String key) {
            return counts.getOrDefault(key, 0);
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            for (String key : order) {
                sb.append(key).append(':').append(getTotal(key)).append("ms/").append(getCount(key)).append(';');
            }
            return sb.toString();
        }
    }
}
