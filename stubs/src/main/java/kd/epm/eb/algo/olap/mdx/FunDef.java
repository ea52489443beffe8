package kd.epm.eb.algo.olap.mdx;

import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.mdx.calc.Calc;
import kd.epm.eb.algo.olap.mdx.calc.ExpCompiler;

/**
 * Stand-in for the platform's MDX calculation engine (kd.epm.eb.algo.olap, which can't be had): a function
 * expressions may call: its name, and how a call of it compiles.
 */
public interface FunDef {

	String getName();

	Calc compileCall(FunCall call, ExpCompiler compiler) throws OlapException;
}
