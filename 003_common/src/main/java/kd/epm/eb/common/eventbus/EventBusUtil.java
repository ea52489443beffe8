package kd.epm.eb.common.eventbus;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.google.common.eventbus.AsyncEventBus;
import com.google.common.eventbus.EventBus;

/**
 * The application's event bus: events posted here go to the subscribers registered on it, in the
 * posting thread (post) or in a background thread (asyncPost).
 */
public class EventBusUtil {

    private static final EventBus SYNC_BUS = new EventBus("eb-event-bus");

    /**
     * These are two daemon threads. They don't keep the JVM alive, and two async events may run at
     * once or out of posting order.
     */
    private static final ExecutorService ASYNC_EXECUTOR = Executors.newFixedThreadPool(2, runnable -> {
        Thread thread = new Thread(runnable, "eb-event-bus-async");
        thread.setDaemon(true);
        return thread;
    });

    private static final AsyncEventBus ASYNC_BUS = new AsyncEventBus("eb-event-bus-async", ASYNC_EXECUTOR);

    /**
     * The subscriber is registered on both buses, so it gets events from both post and asyncPost.
     */
    public static void register(Object subscriber) {
        SYNC_BUS.register(subscriber);
        ASYNC_BUS.register(subscriber);
    }

    /**
     * Guava throws IllegalArgumentException when the object was never registered.
     */
    public static void unregister(Object subscriber) {
        SYNC_BUS.unregister(subscriber);
        ASYNC_BUS.unregister(subscriber);
    }

    public static void post(Object event) {
        // Subscribers finish before this returns. Guava logs their exceptions rather than passing
        // them to the caller.
        SYNC_BUS.post(event);
    }

    public static void asyncPost(Object event) {
        ASYNC_BUS.post(event);
    }
}
