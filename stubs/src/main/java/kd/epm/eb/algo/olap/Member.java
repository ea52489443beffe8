package kd.epm.eb.algo.olap;

/**
 * Stand-in for the platform's MDX calculation engine (kd.epm.eb.algo.olap, which can't be had): a member of
 * a dimension as expressions see it.
 */
public interface Member {

	String getName();

	Dimension getDimension();

	Hierarchy getHierarchy();

	Object getProperty(String name);
}
