package kd.epm.eb.algo.olap.mdx.calc;

import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.collection.IList;
import kd.epm.eb.algo.olap.mdx.Evaluator;

/**
 * Stand-in for the platform's MDX calculation engine (kd.epm.eb.algo.olap, which can't be had): a compiled
 * expression whose value is a list (a set of members).
 */
public interface ListCalc extends Calc {

	IList evaluateList(Evaluator evaluator) throws OlapException;
}
