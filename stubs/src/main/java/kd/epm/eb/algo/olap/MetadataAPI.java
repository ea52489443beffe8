package kd.epm.eb.algo.olap;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.algo.olap.mdx.FunDef;

/**
 * Stand-in for the platform's MDX calculation engine (kd.epm.eb.algo.olap, which can't be had): what a
 * connection calculates: member scopes, scoped member expressions (left := right within a scope,
 * for leaves, non-leaves or all) and the custom functions the expressions may call.
 */
public class MetadataAPI {

	private final Map<String, MemberScope> memberScopes = new LinkedHashMap<>();
	private final List<Object[]> scopedMemberExpressions = new ArrayList<>();
	private final Map<String, FunDef> funDefs = new LinkedHashMap<>();

	public void addMemberSope(MemberScope scope) {
		memberScopes.put(scope.getName(), scope);
	}

	public void addScopedMemberExpression(String left, String scopeName, String right, LeafFeature leafFeature) throws OlapException {
		if (!memberScopes.containsKey(scopeName)) {
			throw new OlapException("member scope " + scopeName + " not added");
		}
		scopedMemberExpressions.add(new Object[] { left, scopeName, right, leafFeature });
	}

	public void addFunDef(FunDef funDef) {
		funDefs.put(funDef.getName().toUpperCase(), funDef);
	}

	public Map<String, MemberScope> getMemberScopes() {
		return memberScopes;
	}

	/** Each {left, scope name, right, leaf feature}, in the order added. */
	public List<Object[]> getScopedMemberExpressions() {
		return scopedMemberExpressions;
	}

	/** The custom functions by upper-case name. */
	public Map<String, FunDef> getFunDefs() {
		return funDefs;
	}
}
