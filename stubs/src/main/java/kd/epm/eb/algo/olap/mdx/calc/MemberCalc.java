package kd.epm.eb.algo.olap.mdx.calc;

import kd.epm.eb.algo.olap.Member;
import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.mdx.Evaluator;

/**
 * Stand-in for the platform's MDX calculation engine (kd.epm.eb.algo.olap, which can't be had): a compiled
 * expression whose value is a member.
 */
public interface MemberCalc extends Calc {

	Member evaluateMember(Evaluator evaluator) throws OlapException;
}
