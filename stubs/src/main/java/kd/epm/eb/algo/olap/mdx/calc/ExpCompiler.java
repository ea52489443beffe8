package kd.epm.eb.algo.olap.mdx.calc;

import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.mdx.Exp;

/**
 * Stand-in for the platform's MDX calculation engine (kd.epm.eb.algo.olap, which can't be had): compiles the
 * arguments of a function call, keeping their own type or as text, list or member.
 */
public interface ExpCompiler {

	Calc compile(Exp exp) throws OlapException;

	StringCalc compileString(Exp exp) throws OlapException;

	ListCalc compileList(Exp exp) throws OlapException;

	MemberCalc compileMember(Exp exp) throws OlapException;
}
