// Stand-in for the host platform's thread pool: a fixed pool of daemon threads.
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;

public class ThreadPool {

	private final String name;
	private final ExecutorService executor;

	ThreadPool(String name, ExecutorService executor) {
		this.name = name;
		this.executor = executor;
	}

	public String getName() {
		return name;
	}

	public void execute(Runnable task) {
		executor.execute(task);
	}

	/** Runs task with ctx as the request context of the worker thread. */
	public void execute(Runnable task, RequestContext ctx) {
		executor.execute(() -> {
			RequestContext.set(ctx);
			task.run();
		});
	}

	public <T> Future<T> submit(Callable<T> task, RequestContext ctx) {
		return executor.submit(() -> {
			RequestContext.set(ctx);
			return task.call();
		});
	}

	public <T> Future<T> submit(Callable<T> task) {
		return executor.submit(task);
	}

	public Future<?> submit(Runnable task) {
		return executor.submit(task);
	}

	public void close() {
		executor.shutdown();
	}
}
