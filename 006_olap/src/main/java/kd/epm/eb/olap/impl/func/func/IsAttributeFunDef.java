/*
 * Registers IsAttribute, which takes one logical argument, and compiles each call into an
 * IsAttributeCalc over that argument.
 */
package kd.epm.eb.olap.impl.func.func;

import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.mdx.FunCall;
import kd.epm.eb.algo.olap.mdx.FunDefBase;
import kd.epm.eb.algo.olap.mdx.calc.Calc;
import kd.epm.eb.algo.olap.mdx.calc.ExpCompiler;
import kd.epm.eb.olap.impl.func.calc.IsAttributeCalc;

/**
 * Returns whether a member property comparison holds; a missing property does not.
 */
public class IsAttributeFunDef extends FunDefBase {
	public static final IsAttributeFunDef instance = new IsAttributeFunDef();

	public IsAttributeFunDef() {
		super("IsAttribute", "IsAttribute(<Logical>)", "Returns whether a member property comparison holds; a missing property does not.", "fbb");
	}

	public Calc compileCall(final FunCall call, final ExpCompiler compiler) throws OlapException {
		// The argument is compiled with the generic compile rather than a boolean-typed one.
		// Evaluating the comparison is left entirely to IsAttributeCalc.
		return new IsAttributeCalc(call, compiler.compile(call.getArg(0)));
	}
}
