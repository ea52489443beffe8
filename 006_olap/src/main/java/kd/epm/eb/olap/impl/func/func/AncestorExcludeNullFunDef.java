/*
 * Registers the AncestorExcludeNull function and compiles each call into an
 * AncestorExcludeNullCalc. The first argument is compiled as a member expression and the second as
 * a general expression giving the number of levels.
 */
package kd.epm.eb.olap.impl.func.func;

import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.mdx.FunCall;
import kd.epm.eb.algo.olap.mdx.FunDefBase;
import kd.epm.eb.algo.olap.mdx.calc.Calc;
import kd.epm.eb.algo.olap.mdx.calc.ExpCompiler;
import kd.epm.eb.olap.impl.func.calc.AncestorExcludeNullCalc;

/**
 * Returns the ancestor a number of levels up, or the not-calc-null member when there is none.
 */
public class AncestorExcludeNullFunDef extends FunDefBase {
	/**
	 * Shared instance for registration; the class declares no instance fields of its own.
	 */
	public static final AncestorExcludeNullFunDef instance = new AncestorExcludeNullFunDef();

	public AncestorExcludeNullFunDef() {
		super("AncestorExcludeNull", "AncestorExcludeNull(<Member>,<Numeric>)", "Returns the ancestor a number of levels up, or the not-calc-null member when there is none.", "fmmn");
	}

	public Calc compileCall(final FunCall call, final ExpCompiler compiler) throws OlapException {
		// Argument 0 must compile as a member, while argument 1 goes through the generic compile
		// rather than a typed one.
		return new AncestorExcludeNullCalc(call, compiler.compileMember(call.getArg(0)), compiler.compile(call.getArg(1)));
	}
}
