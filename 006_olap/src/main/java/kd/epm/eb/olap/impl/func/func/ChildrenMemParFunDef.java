/*
 * Registers the member form of Children and compiles each call into a ChildrenCalc, passing the
 * compiled member and null for the set argument.
 */
package kd.epm.eb.olap.impl.func.func;

import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.mdx.FunCall;
import kd.epm.eb.algo.olap.mdx.FunDefBase;
import kd.epm.eb.algo.olap.mdx.calc.Calc;
import kd.epm.eb.algo.olap.mdx.calc.ExpCompiler;
import kd.epm.eb.olap.impl.func.calc.ChildrenCalc;

/**
 * Returns the children of a member.
 */
public class ChildrenMemParFunDef extends FunDefBase {
	public static final ChildrenMemParFunDef instance = new ChildrenMemParFunDef();

	public ChildrenMemParFunDef() {
		super("Children", "Children(<Member>)", "Returns the children of a member.", "fxm");
	}

	public Calc compileCall(final FunCall call, final ExpCompiler compiler) throws OlapException {
		// The set overload builds the same calc type with the opposite slot filled, the member
		// here and null for the set.
		return new ChildrenCalc(call, compiler.compileMember(call.getArg(0)), null);
	}
}
