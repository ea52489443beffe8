/*
 * Registers MemberPropertiesFilter and compiles each call into a MemberPropertiesFilterCalc from
 * three arguments. The set to filter is compiled as a list, then a property key and a value are
 * each compiled as strings.
 */
package kd.epm.eb.olap.impl.func.func;

import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.mdx.FunCall;
import kd.epm.eb.algo.olap.mdx.FunDefBase;
import kd.epm.eb.algo.olap.mdx.calc.Calc;
import kd.epm.eb.algo.olap.mdx.calc.ExpCompiler;
import kd.epm.eb.olap.impl.func.calc.MemberPropertiesFilterCalc;

/**
 * Returns the members of a set whose property equals a value.
 */
public class MemberPropertiesFilterFunDef extends FunDefBase {
	public static final MemberPropertiesFilterFunDef instance = new MemberPropertiesFilterFunDef();

	public MemberPropertiesFilterFunDef() {
		super("MemberPropertiesFilter", "MemberPropertiesFilter(<Set>,<String>,<String>)", "Returns the members of a set whose property equals a value.", "fxxSS");
	}

	public Calc compileCall(final FunCall call, final ExpCompiler compiler) throws OlapException {
		// Arguments are read by position, so the order set, property, value in the syntax string
		// must match the order of the calc's constructor parameters.
		return new MemberPropertiesFilterCalc(call, compiler.compileList(call.getArg(0)), compiler.compileString(call.getArg(1)),
				compiler.compileString(call.getArg(2)));
	}
}
