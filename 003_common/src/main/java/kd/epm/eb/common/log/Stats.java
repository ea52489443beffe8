/*
 * Times one piece of work and its steps in nanoseconds and reports them in whole milliseconds.
 * Steps come from createStatItem, which runs independently, or createLinearStatItem, where each
 * new step closes the still open linear one before it. close() ends every open step and then the
 * whole; toString may be called before that and then measures up to the current time. Every access
 * to the items list is made under a lock on that list, so steps can be added from several threads.
 */
package kd.epm.eb.common.log;

import java.util.ArrayList;
import java.util.List;

/**
 * 耗时统计：一次处理的名称、附加消息，以及其中各步骤的耗时
 */
public class Stats {

    private final String name;
    /**
     * Taken when the object is created, so timing starts at construction.
     */
    private final long begin = System.nanoTime();
    /**
     * -1 marks a timer still running; toString then measures against the current time.
     */
    private long end = -1L;
    private final List<String> messages = new ArrayList<>();
    private final List<StatItem> items = new ArrayList<>();

    public Stats(String name) {
        this.name = name;
    }

    public void appendMessage(String message) {
        messages.add(message);
    }

    /**
     * A step timed from now until it is closed.
     */
    public StatItem createStatItem(String itemName) {
        StatItem item = new StatItem(itemName);
        synchronized (items) {
            items.add(item);
        }
        return item;
    }

    /**
     * A step of a sequence: the previous open step of the sequence is closed when it starts.
     */
    public StatItem createLinearStatItem(String itemName) {
        synchronized (items) {
            for (StatItem item : items) {
                // Only linear items that are still open are closed; items from createStatItem keep
                // running.
                if (item.linear && item.end < 0) {
                    item.close();
                }
            }
            StatItem item = new StatItem(itemName);
            item.linear = true;
            items.add(item);
            return item;
        }
    }

    /**
     * Ends the timing (and any open step).
     */
    public void close() {
        synchronized (items) {
            for (StatItem item : items) {
                if (item.end < 0) {
                    item.close();
                }
            }
        }
        // Taken after the steps are closed, so the total is at least as long as any step.
        end = System.nanoTime();
    }

    public String toString(String prefix) {
        long stop = end < 0 ? System.nanoTime() : end;
        // A null prefix is treated as empty.
        StringBuilder sb = new StringBuilder(prefix == null ? "" : prefix);
        // Integer division truncates to whole milliseconds: 2,999,999 ns shows as 2ms.
        sb.append(name).append(" use=").append((stop - begin) / 1000000L).append("ms");
        for (String message : messages) {
            sb.append("; ").append(message);
        }
        synchronized (items) {
            for (StatItem item : items) {
                sb.append("; ").append(item);
            }
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return toString("");
    }

    /**
     * 一个步骤的耗时
     */
    public static class StatItem implements AutoCloseable {
        private final String name;
        private final long begin = System.nanoTime();
        private long end = -1L;
        private boolean linear = false;

        private final StringBuilder messages = new StringBuilder();

        StatItem(String name) {
            this.name = name;
        }

        /**
         * 记下这一步的说明
         */
        public void append(String message) {
            // Messages are joined with "; ": appending a then b gives "a; b".
            if (messages.length() > 0) {
                messages.append("; ");
            }
            messages.append(message);
        }

        public void append(Object message) {
            append(String.valueOf(message));
        }

        public void appendAndClose(String message) {
            append(message);
            close();
        }

        @Override
        public void close() {
            // A second close keeps the first end time, so closing twice, for example
            // appendAndClose followed by try-with-resources, does not move it.
            if (end < 0) {
                end = System.nanoTime();
            }
        }

        @Override
        public String toString() {
            long stop = end < 0 ? System.nanoTime() : end;
            // A step named load that ran 12 ms with the message rows=5 prints load=12ms(rows=5).
            return name + "=" + (stop - begin) / 1000000L + "ms" + (messages.length() > 0 ? "(" + messages + ")" : "");
        }
    }
}
