package kd.epm.eb.algo.olap.impl;

import java.util.HashMap;
import java.util.Map;

import kd.epm.eb.algo.olap.Dimension;
import kd.epm.eb.algo.olap.Hierarchy;
import kd.epm.eb.algo.olap.Member;

/**
 * Stand-in for the platform's MDX calculation engine (kd.epm.eb.algo.olap, which can't be had): a member
 * with its dimension, hierarchy and named properties.
 */
public class MemberImpl implements Member {

	private final String name;
	private final Dimension dimension;
	private final Hierarchy hierarchy;
	private final Map<String, Object> properties = new HashMap<>();

	public MemberImpl(String name, Dimension dimension, Hierarchy hierarchy) {
		this.name = name;
		this.dimension = dimension;
		this.hierarchy = hierarchy;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public Dimension getDimension() {
		return dimension;
	}

	@Override
	public Hierarchy getHierarchy() {
		return hierarchy;
	}

	@Override
	public Object getProperty(String propertyName) {
		return properties.get(propertyName);
	}

	public void setProperty(String propertyName, Object value) {
		properties.put(propertyName, value);
	}

	private Member parent;

	private final java.util.List<Member> children = new java.util.ArrayList<>();

	@Override
	public Member getParent() {
		return parent;
	}

	@Override
	public java.util.List<Member> getChildren() {
		return children;
	}

	/** links a child under this member */
	public void addChild(MemberImpl child) {
		child.parent = this;
		children.add(child);
	}
}
