/*
 * Wraps a collection so it can be a pool entry whose hash and equality come from the wrapped
 * collection's content.
 */
package kd.epm.eb.common.cache.utils;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public class ImmutableCollection<E, T extends Collection<E>>{

	private final T collection;

	public ImmutableCollection(@NotNull T collection){
		this.collection = collection;
	}

	public T getCollection(){
		return collection;
	}

	public int size(){
		return collection.size();
	}

	private int hashCode = 0;

	@Override
	public int hashCode() {
		// The content hash is cached on first use, so the collection must not change afterwards; a
		// content hash that really is 0 is recomputed on each call.
		if(hashCode == 0){
			hashCode = collection.hashCode();
		}
		return hashCode;
	}

	@Override
	public boolean equals(Object obj) {
		if(obj instanceof ImmutableCollection){
			return this.getCollection().equals(((ImmutableCollection<?, ?>) obj).getCollection());
		}
		return false;
	}
}
