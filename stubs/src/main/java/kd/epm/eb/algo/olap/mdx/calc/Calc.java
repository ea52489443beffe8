package kd.epm.eb.algo.olap.mdx.calc;

import kd.epm.eb.algo.olap.mdx.Evaluator;

/**
 * Stand-in for the platform's MDX calculation engine (kd.epm.eb.algo.olap, which can't be had): a compiled
 * expression and the compiled expressions it is made of.
 */
public interface Calc {

	Object evaluate(Evaluator evaluator);

	Calc[] getCalcs();
}
