// Stand-in for the host platform's id generator: ids unique within the process, increasing.
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

public class ID {

	private static final AtomicLong NEXT = new AtomicLong(System.currentTimeMillis() * 1000L);

	public static long genLongId() {
		return NEXT.incrementAndGet();
	}

	public static long[] genLongIds(int count) {
		long[] ids = new long[count];
		for (int i = 0; i < count; i++) {
			ids[i] = genLongId();
		}
		return ids;
	}

	public static String genStringId() {
		return String.valueOf(genLongId());
	}

	public static String[] genStringIds(int count) {
		String[] ids = new String[count];
		for (int i = 0; i < count; i++) {
			ids[i] = genStringId();
		}
		return ids;
	}
}
