package kd.epm.eb.algo.olap;

/**
 * Stand-in for the platform's MDX calculation engine (kd.epm.eb.algo.olap, which can't be had): the member
 * tree of a dimension, with the member that stands for "no member" in calculations.
 */
public interface Hierarchy {

	Member getNotCalcNullMember();
}
