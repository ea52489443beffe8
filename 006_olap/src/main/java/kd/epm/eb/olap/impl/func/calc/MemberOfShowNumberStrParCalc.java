/*
 * Finds a member by matching a string against the "shownumber" property of the members in a set,
 * and falls back to the not-calc-null member of a reference member's hierarchy when nothing
 * matches. On the first call, evaluateMember evaluates the set and keeps it in memberList. On
 * every call it then evaluates the string and the reference member, and checks showNumberMemberMap
 * before scanning the set. Each result, match or fallback, is cached under the string, so both the
 * set and the cache last for the life of this calc object.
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
import kd.epm.eb.algo.olap.mdx.calc.StringCalc;
import kd.epm.eb.algo.olap.mdx.calc.impl.AbstractMemberCalc;
import kd.epm.eb.common.utils.StringUtils;

public class MemberOfShowNumberStrParCalc extends AbstractMemberCalc {

	public MemberOfShowNumberStrParCalc(Exp exp, Calc[] calcs) {
		super(exp, calcs);
	}

	public MemberOfShowNumberStrParCalc(Exp exp, StringCalc calc, ListCalc listCalc, MemberCalc memberCalc) {
		super(exp, new Calc[] { calc, listCalc, memberCalc });
		this.calc = calc;
		this.listCalc = listCalc;
		this.memberCalc = memberCalc;
	}

	private StringCalc calc;

	private ListCalc listCalc;

	private MemberCalc memberCalc;

	/**
	 * Maps an evaluated string to its first matching member, or to the fallback after a miss. A
	 * repeated string is answered here without scanning the set.
	 */
	private Map<String, Member> showNumberMemberMap = new HashMap<>(16);
	
	/**
	 * Stays null until the first evaluateMember call, and the set is evaluated only while it is
	 * null. Setting it back to null through setMemberList forces the set to be evaluated again.
	 */
	private IList memberList;

	public StringCalc getCalc() {
		return calc;
	}

	public void setCalc(StringCalc calc) {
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
		IList memberList=getMemberList();
		if (memberList==null) {
			memberList=listCalc.evaluateList(evaluator);
			setMemberList(memberList);
		}
		String number = (String) calc.evaluate(evaluator);
		Member member = memberCalc.evaluateMember(evaluator);
		// memberCalc must give a non-null member, because its hierarchy supplies the fallback. The
		// fallback is computed even on calls that end at the empty checks below.
		Member notCalcNullMember = member.getHierarchy().getNotCalcNullMember();
		// A null or empty string, or an empty set, returns the fallback without reading or writing
		// the cache.
		if (StringUtils.isEmpty(number) || memberList.isEmpty()) {
			return notCalcNullMember;
		}
		// For example, the first call with "A01" scans the set and caches the result, and a second
		// call with "A01" returns it from here.
		Member resultMem = showNumberMemberMap.get(number);
		if (resultMem!=null) {
			return resultMem;
		}
		Iterator it = memberList.iterator();
		while (it.hasNext()) {
			Object o = it.next();
			Member obj = (Member) o;
			// Only String-valued shownumber properties are compared. The first match in iteration
			// order wins, so if two members both have "A01", the earlier one is cached.
			if (obj.getProperty("shownumber") != null && obj.getProperty("shownumber") instanceof String) {
				String showNumber = (String) obj.getProperty("shownumber");
				if (number.equals(showNumber)) {
					showNumberMemberMap.put(number, obj);
					return obj;
				}
			}
		}
		// A miss is cached as well, so the same string later returns the fallback at once.
		showNumberMemberMap.put(number, notCalcNullMember);
		return notCalcNullMember;
	}

}
