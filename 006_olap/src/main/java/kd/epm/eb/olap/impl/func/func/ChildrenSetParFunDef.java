/*
 * Registers the set form of Children, which shares its function name with the member overload. It
 * compiles each call into a ChildrenCalc with a null member argument and the compiled list as the
 * set.
 */
package kd.epm.eb.olap.impl.func.func;

import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.mdx.FunCall;
import kd.epm.eb.algo.olap.mdx.FunDefBase;
import kd.epm.eb.algo.olap.mdx.calc.Calc;
import kd.epm.eb.algo.olap.mdx.calc.ExpCompiler;
import kd.epm.eb.olap.impl.func.calc.ChildrenCalc;

/**
 * Returns the children of every member of a set.
 */
public class ChildrenSetParFunDef extends FunDefBase {
	public static final ChildrenSetParFunDef instance = new ChildrenSetParFunDef();

	public ChildrenSetParFunDef() {
		super("Children", "Children(<Set>)", "Returns the children of every member of a set.", "fxx");
	}

	public Calc compileCall(final FunCall call, final ExpCompiler compiler) throws OlapException {
		// The argument order mirrors the member overload with the roles swapped, so both overloads
		// build the same calc type.
		return new ChildrenCalc(call, null, compiler.compileList(call.getArg(0)));
	}
}
