/*
 * Returns the first member of a list. For an empty list it falls back to the not-calculated null
 * member of a hierarchy taken from a separate dimension argument.
 */
package kd.epm.eb.olap.impl.func.calc;

import java.util.Iterator;

import kd.epm.eb.algo.olap.Member;
import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.collection.IList;
import kd.epm.eb.algo.olap.mdx.Evaluator;
import kd.epm.eb.algo.olap.mdx.Exp;
import kd.epm.eb.algo.olap.mdx.calc.Calc;
import kd.epm.eb.algo.olap.mdx.calc.ListCalc;
import kd.epm.eb.algo.olap.mdx.calc.MemberCalc;
import kd.epm.eb.algo.olap.mdx.calc.impl.AbstractMemberCalc;

/**
 * 集合的第一个成员；空集合时为该维度层级的不参与计算的空成员
 */
public class FirstMemberCalc extends AbstractMemberCalc {

	private final ListCalc listCalc;

	private final MemberCalc dimensionCalc;

	public FirstMemberCalc(Exp exp, ListCalc listCalc, MemberCalc dimensionCalc) {
		super(exp, new Calc[] { listCalc, dimensionCalc });
		this.listCalc = listCalc;
		this.dimensionCalc = dimensionCalc;
	}

	@Override
	public Member evaluateMember(Evaluator evaluator) throws OlapException {
		IList list = listCalc.evaluateList(evaluator);
		Iterator<Object> it = list.iterator();
		if (it.hasNext()) {
			// Elements are cast to Member, so a list holding other objects fails here.
			return (Member) it.next();
		}
		// The dimension argument is evaluated only for an empty list, where no list member exists
		// to provide a hierarchy.
		return dimensionCalc.evaluateMember(evaluator).getHierarchy().getNotCalcNullMember();
	}
}
