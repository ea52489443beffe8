/*
 * Finds a member whose "shownumber" property equals the string form of an arbitrary value, and
 * otherwise returns the not-calc-null member of a reference member's hierarchy. The value first
 * passes through RuleFunctionUtils.getDateMemberValueObject, and the converted result is used for
 * the null check, the match and the cache key. The set is evaluated once, on the first call, and
 * kept in memberList. Results, including misses, are cached in showNumberMemberMap under that
 * string, so repeated values skip the scan.
 */
package kd.epm.eb.olap.impl.func.calc;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.epm.eb.algo.olap.Member;
import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.collection.IList;
import kd.epm.eb.algo.olap.mdx.Evaluator;
import kd.epm.eb.algo.olap.mdx.Exp;
import kd.epm.eb.algo.olap.mdx.calc.Calc;
import kd.epm.eb.algo.olap.mdx.calc.ListCalc;
import kd.epm.eb.algo.olap.mdx.calc.MemberCalc;
import kd.epm.eb.algo.olap.mdx.calc.impl.AbstractMemberCalc;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionUtils;

public class MemberOfShowNumberValParCalc extends AbstractMemberCalc {

	public MemberOfShowNumberValParCalc(Exp exp, Calc[] calcs) {
		super(exp, calcs);
	}

	public MemberOfShowNumberValParCalc(Exp exp, Calc calc, ListCalc listCalc, MemberCalc memberCalc) {
		super(exp, new Calc[] { calc, listCalc, memberCalc });
		this.calc = calc;
		this.listCalc = listCalc;
		this.memberCalc = memberCalc;
	}

	private Calc calc;

	private ListCalc listCalc;

	private MemberCalc memberCalc;

	/**
	 * Keys are the toString of the converted value, and values are the first matching member or
	 * the fallback after a miss.
	 */
	private Map<String, Member> showNumberMemberMap = new HashMap<>(16);

	/**
	 * Null until the first evaluation, and after that reused on every call unless it is reset to
	 * null.
	 */
	private IList memberList;

	public Calc getCalc() {
		return calc;
	}

	public void setCalc(Calc calc) {
		this.calc = calc;
	}

	public ListCalc getListCalc() {
		return listCalc;
	}

	public void setListCalc(ListCalc listCalc) {
		this.listCalc = listCalc;
	}

	public MemberCalc getMemberCalc() {
		return memberCalc;
	}

	public void setMemberCalc(MemberCalc memberCalc) {
		this.memberCalc = memberCalc;
	}

	public Map<String, Member> getShowNumberMemberMap() {
		return showNumberMemberMap;
	}

	public void setShowNumberMemberMap(Map<String, Member> showNumberMemberMap) {
		this.showNumberMemberMap = showNumberMemberMap;
	}

	public IList getMemberList() {
		return memberList;
	}

	public void setMemberList(IList memberList) {
		this.memberList = memberList;
	}

	@Override
	public Member evaluateMember(Evaluator evaluator) throws OlapException {
		IList memberList = getMemberList();
		if (memberList == null) {
			memberList = listCalc.evaluateList(evaluator);
			setMemberList(memberList);
		}
		Object evaluate = calc.evaluate(evaluator);
		//取日期成员的值
		evaluate = RuleFunctionUtils.getDateMemberValueObject(calc, evaluator, evaluate);
		Member member = memberCalc.evaluateMember(evaluator);
		Member notCalcNullMember = member.getHierarchy().getNotCalcNullMember();
		// Only a null value or an empty set short-circuits here. An empty string is not rejected,
		// so "" is still looked up and compared with each shownumber.
		if (evaluate == null || memberList.isEmpty()) {
			return notCalcNullMember;
		}
		// Matching uses toString, so an Integer 5 matches a shownumber of "5", and "5" also
		// becomes the cache key.
		String number = evaluate.toString();
		Member resultMem = showNumberMemberMap.get(number);
		if (resultMem!=null) {
			return resultMem;
		}
		Iterator it = memberList.iterator();
		while (it.hasNext()) {
			Object o = it.next();
			Member obj = (Member) o;
			// Members whose shownumber is missing or not a String are skipped, and the first match
			// in iteration order is returned.
			if (obj.getProperty("shownumber") != null && obj.getProperty("shownumber") instanceof String) {
				String showNumber = (String) obj.getProperty("shownumber");
				if (number.equals(showNumber)) {
					showNumberMemberMap.put(number, obj);
					return obj;
				}
			}
		}
		// A miss is cached under the same string, so the next identical value returns the fallback
		// without scanning.
		showNumberMemberMap.put(number, notCalcNullMember);
		return notCalcNullMember;
	}

}
