/*
 * Defines the MemberOfShowNumber overload whose first argument is any value, and compiles each
 * call into a MemberOfShowNumberValParCalc. compileCall compiles argument 0 generically, argument
 * 1 as a list and argument 2 as a member, in that order. Date-value conversion and string matching
 * happen later in the calc, which keeps its own set and cache for each compiled call.
 */
package kd.epm.eb.olap.impl.func.func;

import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.mdx.FunCall;
import kd.epm.eb.algo.olap.mdx.FunDefBase;
import kd.epm.eb.algo.olap.mdx.calc.Calc;
import kd.epm.eb.algo.olap.mdx.calc.ExpCompiler;
import kd.epm.eb.algo.olap.mdx.calc.ListCalc;
import kd.epm.eb.algo.olap.mdx.calc.MemberCalc;
import kd.epm.eb.olap.impl.func.calc.MemberOfShowNumberValParCalc;

public class MemberOfShowNumberValParFunDef extends FunDefBase {
	public static final MemberOfShowNumberValParFunDef instance = new MemberOfShowNumberValParFunDef();

	public MemberOfShowNumberValParFunDef() {
		super("MemberOfShowNumber", "MemberOfShowNumber(<Value>,<Set>,<Member>)",
				"Returns member of a value string equals shownumber.", "fmvxm");
	}

	public Calc compileCall(final FunCall call, final ExpCompiler compiler) throws OlapException {
		// The generic compile accepts an expression of any type, and the calc converts the result
		// to a string before matching.
		final Calc calc = compiler.compile(call.getArg(0));
		final ListCalc listcalc = compiler.compileList(call.getArg(1));
		final MemberCalc membercalc = compiler.compileMember(call.getArg(2));
		return new MemberOfShowNumberValParCalc(call, calc, listcalc, membercalc);
	}
}
