/*
 * Runs each task with the request context (user, account set, language) that was current in the
 * thread submitting it, and afterwards puts back whatever context the worker thread had. Each pool
 * names its daemon threads by pool number and thread number. A shared pool of 2 to 8 threads with
 * a queue of 1000 serves one-off tasks. Task failures are logged and rethrown.
 */
package kd.epm.eb.common.utils.threadpool;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 预算线程池：任务在提交者的请求上下文中运行（用户、账套、语言）
 */
public class EBThreadPoolExecutor extends ThreadPoolExecutor {
    private static final Log log = LogFactory.getLog(EBThreadPoolExecutor.class);

    private static final AtomicInteger POOL_SEQ = new AtomicInteger(0);

    /** executeOnce 用的公共线程池 */
    private static final EBThreadPoolExecutor ONCE_POOL = new EBThreadPoolExecutor(2, 8, 5, TimeUnit.MINUTES,
            new ArrayBlockingQueue<>(1000), new ThreadPoolExecutor.CallerRunsPolicy());

    public EBThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
                                BlockingQueue<Runnable> workQueue, RejectedExecutionHandler handler) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, daemonFactory(), handler);
    }

    public EBThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
                                BlockingQueue<Runnable> workQueue) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, daemonFactory(), new AbortPolicy());
    }

    private static ThreadFactory daemonFactory() {
        // Each pool takes the next number, so the third pool built names its threads eb-pool-3-1,
        // eb-pool-3-2, and so on.
        String prefix = "eb-pool-" + POOL_SEQ.incrementAndGet() + "-";
        AtomicInteger seq = new AtomicInteger(0);
        return r -> {
            Thread thread = new Thread(r, prefix + seq.incrementAndGet());
            // Daemon threads do not keep the JVM alive after other threads end.
            thread.setDaemon(true);
            return thread;
        };
    }

    /**
     * Runs the task in the pool with the submitter's request context.
     */
    @Override
    public void execute(Runnable command) {
        // Read in the submitting thread, before the hand-off; reading it inside the task would
        // give the worker's context.
        RequestContext ctx = RequestContext.get();
        super.execute(() -> {
            RequestContext previous = RequestContext.get();
            if (ctx != null) {
                RequestContext.set(ctx);
            }
            try {
                command.run();
            } catch (RuntimeException ex) {
                log.error("eb-pool-task-error", ex);
                throw ex;
            } finally {
                // Done in finally, so even a failing task does not leave its context on the worker
                // for the next task.
                RequestContext.set(previous);
            }
        });
    }

    /**
     * Runs a one-off task in the background (in the caller's thread when the pool is full).
     */
    public static void executeOnce(Runnable task) {
        // With CallerRunsPolicy, once 8 threads are busy and 1000 tasks wait, the task runs at
        // once in the caller's thread.
        ONCE_POOL.execute(task);
    }

    /**
     * As above; the name is logged with any failure of the task.
     */
    public static void executeOnce(Runnable task, String name) {
        ONCE_POOL.execute(() -> {
            try {
                task.run();
            } catch (RuntimeException ex) {
                log.error("task " + name + " failed", ex);
                throw ex;
            }
        });
    }
}
