// Stand-in for the host platform's thread pool factory.
package kd.bos.threads;

import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPools {

	public static ThreadPool newFixedThreadPool(String name, int size) {
		AtomicInteger n = new AtomicInteger();
		return new ThreadPool(name, Executors.newFixedThreadPool(size, r -> {
			Thread t = new Thread(r, name + "-" + n.incrementAndGet());
			t.setDaemon(true);
			return t;
		}));
	}

	public static ThreadPool newFixedThreadPool(String name, int size, String appName) {
		return newFixedThreadPool(name, size);
	}
}
