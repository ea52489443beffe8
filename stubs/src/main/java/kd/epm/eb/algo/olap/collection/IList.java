package kd.epm.eb.algo.olap.collection;

/**
 * Stand-in for the platform's MDX calculation engine (kd.epm.eb.algo.olap, which can't be had): a list the
 * engine's expressions evaluate to.
 */
public interface IList extends Iterable<Object> {

	boolean isEmpty();

	/** a list over the given items, in order */
	static IList of(java.util.List<?> items) {
		java.util.List<Object> copy = new java.util.ArrayList<>(items);
		return new IList() {
			@Override
			public boolean isEmpty() {
				return copy.isEmpty();
			}

			@Override
			public java.util.Iterator<Object> iterator() {
				return copy.iterator();
			}
		};
	}
}
