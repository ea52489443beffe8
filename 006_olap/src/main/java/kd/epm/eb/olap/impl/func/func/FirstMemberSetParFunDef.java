package kd.epm.eb.olap.impl.func.func;

import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.mdx.FunCall;
import kd.epm.eb.algo.olap.mdx.FunDefBase;
import kd.epm.eb.algo.olap.mdx.calc.Calc;
import kd.epm.eb.algo.olap.mdx.calc.ExpCompiler;
import kd.epm.eb.olap.impl.func.calc.FirstMemberCalc;

/**
 * Returns the first member of a set, or the not-calc-null member of the dimension when the set is empty.
 */
public class FirstMemberSetParFunDef extends FunDefBase {
	public static final FirstMemberSetParFunDef instance = new FirstMemberSetParFunDef();

	public FirstMemberSetParFunDef() {
		super("FirstMember", "FirstMember(<Set>,<Dimension>)", "Returns the first member of a set, or the not-calc-null member of the dimension when the set is empty.", "fmxd");
	}

	public Calc compileCall(final FunCall call, final ExpCompiler compiler) throws OlapException {
		// The set is compiled as a list and the dimension as a member. The member is used only
		// when the set is empty.
		return new FirstMemberCalc(call, compiler.compileList(call.getArg(0)), compiler.compileMember(call.getArg(1)));
	}
}
