// Stand-in for the host platform: an action on one value.
package kd.bos.dataentity;

@FunctionalInterface
public interface Consumer<T> {

	void accept(T t);
}
