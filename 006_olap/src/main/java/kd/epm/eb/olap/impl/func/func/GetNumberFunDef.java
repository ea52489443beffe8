/*
 * Registers GetNumber and compiles each call into a MemberTextCalc with the name flag cleared. The
 * result is Member.getName(), or null for a null member.
 */
package kd.epm.eb.olap.impl.func.func;

import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.mdx.FunCall;
import kd.epm.eb.algo.olap.mdx.FunDefBase;
import kd.epm.eb.algo.olap.mdx.calc.Calc;
import kd.epm.eb.algo.olap.mdx.calc.ExpCompiler;
import kd.epm.eb.olap.impl.func.calc.MemberTextCalc;

/**
 * Returns the number of a member.
 */
public class GetNumberFunDef extends FunDefBase {
	public static final GetNumberFunDef instance = new GetNumberFunDef();

	public GetNumberFunDef() {
		super("GetNumber", "GetNumber(<Member>)", "Returns the number of a member.", "fSm");
	}

	public Calc compileCall(final FunCall call, final ExpCompiler compiler) throws OlapException {
		// false skips the "name" property lookup entirely; GetName shares this calc and passes
		// true.
		return new MemberTextCalc(call, compiler.compileMember(call.getArg(0)), false);
	}
}
