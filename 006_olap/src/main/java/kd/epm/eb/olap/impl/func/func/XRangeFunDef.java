/*
 * Registers XRange and compiles each call into an XRangeCalc, with both arguments compiled as
 * members. The calc returns the two members as a list and rejects two members of the same
 * dimension.
 */
package kd.epm.eb.olap.impl.func.func;

import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.mdx.FunCall;
import kd.epm.eb.algo.olap.mdx.FunDefBase;
import kd.epm.eb.algo.olap.mdx.calc.Calc;
import kd.epm.eb.algo.olap.mdx.calc.ExpCompiler;
import kd.epm.eb.olap.impl.func.calc.XRangeCalc;

/**
 * Returns the members of two different dimensions as one cross range.
 */
public class XRangeFunDef extends FunDefBase {
	public static final XRangeFunDef instance = new XRangeFunDef();

	public XRangeFunDef() {
		super("XRange", "XRange(<Member>,<Member>)", "Returns the members of two different dimensions as one cross range.", "fxmm");
	}

	public Calc compileCall(final FunCall call, final ExpCompiler compiler) throws OlapException {
		// The duplicate-dimension check is not made here at compile time; it runs each time the
		// calc is evaluated.
		return new XRangeCalc(call, compiler.compileMember(call.getArg(0)), compiler.compileMember(call.getArg(1)));
	}
}
