package kd.epm.eb.algo.olap.collection;

/**
 * Stand-in for the platform's MDX calculation engine (kd.epm.eb.algo.olap, which can't be had): a list the
 * engine's expressions evaluate to.
 */
public interface IList extends Iterable<Object> {

	boolean isEmpty();
}
