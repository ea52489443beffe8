package kd.epm.eb.algo.olap.mdx;

/**
 * Stand-in for the platform's MDX calculation engine (kd.epm.eb.algo.olap, which can't be had): a call of a
 * function in an expression, with its arguments.
 */
public interface FunCall extends Exp {

	Exp getArg(int index);
}
