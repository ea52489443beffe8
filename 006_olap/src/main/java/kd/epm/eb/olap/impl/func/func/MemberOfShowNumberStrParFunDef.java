/*
 * Defines the MemberOfShowNumber MDX function for a string, a set and a member, and compiles each
 * call into a MemberOfShowNumberStrParCalc. compileCall compiles argument 0 as a string, argument
 * 1 as a list and argument 2 as a member, in that order, and hands all three to the calc. The set
 * and the lookup cache then live in that calc object, so they belong to each compiled call.
 */
package kd.epm.eb.olap.impl.func.func;

import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.mdx.FunCall;
import kd.epm.eb.algo.olap.mdx.FunDefBase;
import kd.epm.eb.algo.olap.mdx.calc.Calc;
import kd.epm.eb.algo.olap.mdx.calc.ExpCompiler;
import kd.epm.eb.algo.olap.mdx.calc.ListCalc;
import kd.epm.eb.algo.olap.mdx.calc.MemberCalc;
import kd.epm.eb.algo.olap.mdx.calc.StringCalc;
import kd.epm.eb.olap.impl.func.calc.MemberOfShowNumberStrParCalc;

public class MemberOfShowNumberStrParFunDef extends FunDefBase {
	/**
	 * A shared instance for registration, built with the no-argument constructor.
	 */
	public static final MemberOfShowNumberStrParFunDef instance = new MemberOfShowNumberStrParFunDef();

	public MemberOfShowNumberStrParFunDef() {
		super("MemberOfShowNumber", "MemberOfShowNumber(<String>,<Set>,<Member>)",
				"Returns member of a string equals shownumber.", "fmSxm");
	}

	public Calc compileCall(final FunCall call, final ExpCompiler compiler) throws OlapException {
		// The string compile path requires the first argument to be a string expression, unlike
		// the value overload, which accepts any expression.
		final StringCalc calc = compiler.compileString(call.getArg(0));
		final ListCalc listcalc = compiler.compileList(call.getArg(1));
		final MemberCalc membercalc = compiler.compileMember(call.getArg(2));
		return new MemberOfShowNumberStrParCalc(call, calc, listcalc, membercalc);
	}
}
