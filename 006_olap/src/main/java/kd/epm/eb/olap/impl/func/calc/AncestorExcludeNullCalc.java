/*
 * Walks a member up a given number of parent levels and never returns null.
 */
package kd.epm.eb.olap.impl.func.calc;

import kd.epm.eb.algo.olap.Member;
import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.mdx.Evaluator;
import kd.epm.eb.algo.olap.mdx.Exp;
import kd.epm.eb.algo.olap.mdx.calc.Calc;
import kd.epm.eb.algo.olap.mdx.calc.MemberCalc;
import kd.epm.eb.algo.olap.mdx.calc.impl.AbstractMemberCalc;

/**
 * 向上若干级的祖先；级数超出根时不返回空，而返回层级的不参与计算的空成员
 */
public class AncestorExcludeNullCalc extends AbstractMemberCalc {

	private final MemberCalc memberCalc;

	private final Calc distanceCalc;

	public AncestorExcludeNullCalc(Exp exp, MemberCalc memberCalc, Calc distanceCalc) {
		super(exp, new Calc[] { memberCalc, distanceCalc });
		this.memberCalc = memberCalc;
		this.distanceCalc = distanceCalc;
	}

	@Override
	public Member evaluateMember(Evaluator evaluator) throws OlapException {
		Member member = memberCalc.evaluateMember(evaluator);
		Object distanceValue = distanceCalc.evaluate(evaluator);
		// The distance may arrive as any Number, truncated by intValue so 2.7 becomes 2, or as
		// text parsed after trimming; non-numeric text throws NumberFormatException.
		int distance = distanceValue instanceof Number ? ((Number) distanceValue).intValue()
				: Integer.parseInt(String.valueOf(distanceValue).trim());
		Member ancestor = member;
		// A zero or negative distance returns the member itself, and the loop stops as soon as a
		// null parent is reached.
		for (int i = 0; i < distance && ancestor != null; i++) {
			ancestor = ancestor.getParent();
		}
		// Past the root, for example distance 3 from a member two levels below it, the hierarchy's
		// not-calculated null member is returned; this requires the starting member to be
		// non-null.
		return ancestor != null ? ancestor : member.getHierarchy().getNotCalcNullMember();
	}
}
