/*
 * Interns collections: valueOf returns one shared instance per distinct content, so an equal
 * collection passed in later is replaced by the first one pooled. Each input is wrapped in
 * ImmutableCollection, put in a bucket by its content hash, and matched against that bucket's
 * entries by size and then equals. Thread-safe mode uses a ConcurrentHashMap and locks each bucket
 * while searching and extending it; otherwise a plain HashMap is used without locking.
 */
package kd.epm.eb.common.cache.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CollectionCache<E, T extends Collection<E>> {
	private final Map<Integer, List<ImmutableCollection<E, T>>> pool;
	private final boolean threadSafe;

	public CollectionCache() {
		this(false);
	}

	public CollectionCache(boolean threadSafe) {
		this.threadSafe = threadSafe;
		if (threadSafe) {
			pool = new ConcurrentHashMap<>();
		}else{
			pool = new HashMap<>();
		}
	}

	/**
	 * Example: after valueOf(list [1,2]), passing a different list [1,2] returns the first list;
	 * null is returned as null without touching the pool.
	 */
	public T valueOf(T collection) {
		if (collection == null) {
			return null;
		}
		ImmutableCollection<E, T> immCols = new ImmutableCollection<>(collection);
		if (threadSafe) {
			return internThreadSafe(immCols).getCollection();
		}
		return internSingleThread(immCols).getCollection();
	}

	private ImmutableCollection<E, T> internSingleThread(ImmutableCollection<E, T> collection) {
		List<ImmutableCollection<E, T>> cols = pool.computeIfAbsent(collection.hashCode(), k -> new ArrayList<>());
		for (ImmutableCollection<E, T> existingSet : cols) {
			if (equal(existingSet, collection)) {
				return existingSet;
			}
		}
		cols.add(collection);
		return collection;
	}

	private ImmutableCollection<E, T> internThreadSafe(ImmutableCollection<E, T> collection) {
		List<ImmutableCollection<E, T>> cols = pool.computeIfAbsent(collection.hashCode(), k -> new ArrayList<>());
		// Locking the bucket stops two threads from both adding equal collections under one hash.
		synchronized (cols) {
			for (ImmutableCollection<E, T> existingSet : cols) {
				if (equal(existingSet, collection)) {
					return existingSet;
				}
			}
			cols.add(collection);
			return collection;
		}
	}

	private boolean equal(ImmutableCollection<E, T> coll1, ImmutableCollection<E, T> coll2) {
		if (coll1 == coll2) {
			return true;
		}

		if (coll1 == null || coll2 == null) {
			return false;
		}

		if (coll1.size() != coll2.size()) {
			return false;
		}

		return coll1.equals(coll2);
	}

	public void clear(){
		pool.clear();
	}
}
