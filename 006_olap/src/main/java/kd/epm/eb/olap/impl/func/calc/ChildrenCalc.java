/*
 * Collects the direct children of one member, or of every member in a list, into one list with
 * duplicates removed in first-seen order.
 */
package kd.epm.eb.olap.impl.func.calc;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.algo.olap.Member;
import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.collection.IList;
import kd.epm.eb.algo.olap.mdx.Evaluator;
import kd.epm.eb.algo.olap.mdx.Exp;
import kd.epm.eb.algo.olap.mdx.calc.Calc;
import kd.epm.eb.algo.olap.mdx.calc.ListCalc;
import kd.epm.eb.algo.olap.mdx.calc.MemberCalc;

/**
 * 成员（或集合中每个成员）的直接下级，按出现顺序去重
 */
public class ChildrenCalc extends AbstractListFunCalc {

	private final MemberCalc memberCalc;

	private final ListCalc listCalc;

	public ChildrenCalc(Exp exp, MemberCalc memberCalc, ListCalc listCalc) {
		// Only one source is recorded as an argument calculation: the member calculation when
		// present, otherwise the list calculation.
		super(exp, new Calc[] { memberCalc != null ? memberCalc : listCalc });
		this.memberCalc = memberCalc;
		this.listCalc = listCalc;
	}

	@Override
	public IList evaluateList(Evaluator evaluator) throws OlapException {
		List<Member> parents = new ArrayList<>(16);
		if (memberCalc != null) {
			parents.add(memberCalc.evaluateMember(evaluator));
		} else {
			for (Object o : listCalc.evaluateList(evaluator)) {
				parents.add((Member) o);
			}
		}
		List<Member> children = new ArrayList<>(16);
		for (Member parent : parents) {
			// Null parents are skipped, so a null single member yields an empty list.
			if (parent == null) {
				continue;
			}
			for (Member child : parent.getChildren()) {
				// A child shared by two parents appears once, at its first position. contains is a
				// linear search, so building the list grows quadratically with the child count.
				if (!children.contains(child)) {
					children.add(child);
				}
			}
		}
		return IList.of(children);
	}
}
