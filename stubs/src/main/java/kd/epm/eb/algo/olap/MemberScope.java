package kd.epm.eb.algo.olap;

import java.util.List;

/**
 * Stand-in for the platform's MDX calculation engine (kd.epm.eb.algo.olap, which can't be had): a named set
 * of member expressions, one per dimension ({short dimension name, expression}), that limits
 * where a scoped member expression is calculated.
 */
public class MemberScope {

	private final String name;
	private final List<String[]> memberExpressions;

	public MemberScope(String name, List<String[]> memberExpressions) {
		this.name = name;
		this.memberExpressions = memberExpressions;
	}

	public String getName() {
		return name;
	}

	public List<String[]> getMemberExpressions() {
		return memberExpressions;
	}
}
