package kd.epm.eb.algo.olap.mdx.calc;

/**
 * Stand-in for the platform's MDX calculation engine (kd.epm.eb.algo.olap, which can't be had): a compiled
 * expression whose value is text.
 */
public interface StringCalc extends Calc {
}
