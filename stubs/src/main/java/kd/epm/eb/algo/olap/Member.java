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

	/** the parent member, null for a root */
	Member getParent();

	/** the direct children, in order */
	java.util.List<Member> getChildren();
}
