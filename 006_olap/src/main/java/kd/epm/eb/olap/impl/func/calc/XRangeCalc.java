/*
 * Evaluates two member expressions and returns them, in argument order, as a two-element list.
 * Before returning, it checks that the two members do not belong to the same dimension.
 */
package kd.epm.eb.olap.impl.func.calc;

import java.util.Arrays;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.algo.olap.Member;
import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.collection.IList;
import kd.epm.eb.algo.olap.mdx.Evaluator;
import kd.epm.eb.algo.olap.mdx.Exp;
import kd.epm.eb.algo.olap.mdx.calc.Calc;
import kd.epm.eb.algo.olap.mdx.calc.MemberCalc;

/**
 * 两个不同维度成员组成的交叉范围（一个元组）
 */
public class XRangeCalc extends AbstractListFunCalc {

	private final MemberCalc firstCalc;

	private final MemberCalc secondCalc;

	public XRangeCalc(Exp exp, MemberCalc firstCalc, MemberCalc secondCalc) {
		super(exp, new Calc[] { firstCalc, secondCalc });
		this.firstCalc = firstCalc;
		this.secondCalc = secondCalc;
	}

	@Override
	public IList evaluateList(Evaluator evaluator) throws OlapException {
		Member first = firstCalc.evaluateMember(evaluator);
		Member second = secondCalc.evaluateMember(evaluator);
		// Both members are evaluated before this check. Equal dimensions raise a localized
		// OlapException. When the first member has no dimension the check is skipped and the pair
		// is returned as is.
		if (first.getDimension() != null && first.getDimension().equals(second.getDimension())) {
			throw new OlapException(ResManager.loadKDString("XRange函数选择的两个维度不能重复。", "XRangeCalc_0", "epm-eb-olap"));
		}
		return IList.of(Arrays.asList(first, second));
	}
}
