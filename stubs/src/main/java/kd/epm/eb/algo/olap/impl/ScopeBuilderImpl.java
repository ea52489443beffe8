package kd.epm.eb.algo.olap.impl;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.algo.olap.MemberScope;

/**
 * Stand-in for the platform's MDX calculation engine (kd.epm.eb.algo.olap, which can't be had): builds a
 * member scope from one member expression per dimension.
 */
public class ScopeBuilderImpl {

	private String name;
	private final List<String[]> expressions = new ArrayList<>();

	public void addExpression(String dimension, String expression) {
		expressions.add(new String[] { dimension, expression });
	}

	public void setName(String name) {
		this.name = name;
	}

	public MemberScope build() {
		return new MemberScope(name, new ArrayList<>(expressions));
	}
}
