/*
 * Registers ToNumber and compiles each call into a ToNumberCalc. That calc turns numbers and
 * numeric text into BigDecimal and everything else into null.
 */
package kd.epm.eb.olap.impl.func.func;

import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.mdx.FunCall;
import kd.epm.eb.algo.olap.mdx.FunDefBase;
import kd.epm.eb.algo.olap.mdx.calc.Calc;
import kd.epm.eb.algo.olap.mdx.calc.ExpCompiler;
import kd.epm.eb.olap.impl.func.calc.ToNumberCalc;

/**
 * Returns a value as a number, null when it is not numeric.
 */
public class ToNumberFunDef extends FunDefBase {
	public static final ToNumberFunDef instance = new ToNumberFunDef();

	public ToNumberFunDef() {
		super("ToNumber", "ToNumber(<Value>)", "Returns a value as a number, null when it is not numeric.", "fnV");
	}

	public Calc compileCall(final FunCall call, final ExpCompiler compiler) throws OlapException {
		// The argument may be any expression; all type handling happens in ToNumberCalc.evaluate.
		return new ToNumberCalc(call, compiler.compile(call.getArg(0)));
	}
}
