/*
 * Filters a member list to the members whose named property value, compared as text, equals a
 * given value, keeping the list order.
 */
package kd.epm.eb.olap.impl.func.calc;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.epm.eb.algo.olap.Member;
import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.collection.IList;
import kd.epm.eb.algo.olap.mdx.Evaluator;
import kd.epm.eb.algo.olap.mdx.Exp;
import kd.epm.eb.algo.olap.mdx.calc.Calc;
import kd.epm.eb.algo.olap.mdx.calc.ListCalc;
import kd.epm.eb.algo.olap.mdx.calc.StringCalc;

/**
 * 集合中属性值等于给定值的成员，保持集合中的顺序；属性值按文本比较
 */
public class MemberPropertiesFilterCalc extends AbstractListFunCalc {

	private final ListCalc listCalc;

	private final StringCalc propertyCalc;

	private final StringCalc valueCalc;

	public MemberPropertiesFilterCalc(Exp exp, ListCalc listCalc, StringCalc propertyCalc, StringCalc valueCalc) {
		super(exp, new Calc[] { listCalc, propertyCalc, valueCalc });
		this.listCalc = listCalc;
		this.propertyCalc = propertyCalc;
		this.valueCalc = valueCalc;
	}

	@Override
	public IList evaluateList(Evaluator evaluator) throws OlapException {
		IList members = listCalc.evaluateList(evaluator);
		// The property name is taken as text through String.valueOf before any member is checked.
		String property = String.valueOf(propertyCalc.evaluate(evaluator));
		Object value = valueCalc.evaluate(evaluator);
		// A null value stays null, so it matches only members whose property is missing or null.
		String text = value == null ? null : value.toString();
		List<Member> result = new ArrayList<>(16);
		for (Object o : members) {
			Member member = (Member) o;
			Object propValue = member.getProperty(property);
			// Both sides are compared as toString text, so an Integer 5 matches the text "5" but
			// 5.0 does not.
			if (Objects.equals(propValue == null ? null : propValue.toString(), text)) {
				result.add(member);
			}
		}
		return IList.of(result);
	}
}
