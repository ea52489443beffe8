package kd.epm.eb.algo.olap.mdx;

/**
 * Stand-in for the platform's MDX calculation engine (kd.epm.eb.algo.olap, which can't be had): the context
 * (current cell) a compiled expression is evaluated in.
 */
public interface Evaluator {
}
