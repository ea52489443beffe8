// Stand-in for the host platform: a set safe for use by several threads (the same as
// kd.bos.extension.ConcurrentHashSet, under this package's name).
package kd.bos.xdb.util;

public class ConcurrentHashSet<E> extends kd.bos.extension.ConcurrentHashSet<E> {

	private static final long serialVersionUID = 1L;

	public ConcurrentHashSet() {
		super();
	}

	public ConcurrentHashSet(int initialCapacity) {
		super(initialCapacity);
	}
}
