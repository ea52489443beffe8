/*
 * Holds the shared data of one control run: the upstream bill id, source business units, models by
 * id, scenario versions, members per model, three sets of apply fields and the negative-occupation
 * set. The collections created here are returned as live references for callers to fill.
 * upstreamId, sourceBizUnit and negativeOcc stay null until their setters run. scenVersion and
 * modelMembers are transient, so they are not serialized.
 */
package kd.epm.eb.control.impl;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.control.face.IDataManager;

public class DataManagerImpl implements IDataManager, Serializable {

	private static final long serialVersionUID = 1L;

	private String upstreamId = null;

	/**
	 * This map is stored by reference, so changes the caller makes after setting it show here.
	 */
	private Map<String, HashSet<Long>> sourceBizUnit = null;

	private final Map<Long, BizModel> model = new HashMap<>(4);

	private final transient Map<String, DynamicObject> scenVersion = new HashMap<>(4);

	/**
	 * Maps model id to dimension key to members by key. It is filled through addModelMembers.
	 */
	private final transient Map<Long, Map<String, Map<String, Member>>> modelMembers = new HashMap<>(4);

	/**
	 * LinkedHashSet keeps fields in the order they were added and drops duplicates. The same holds
	 * for the two sets below.
	 */
	private final Set<String> applyFields = new LinkedHashSet<>(8);

	private final Set<String> exeApplyFields = new LinkedHashSet<>(8);

	private final Set<String> occApplyFields = new LinkedHashSet<>(8);

	/**
	 * This stays null, not empty, until setNegativeOcc is called.
	 */
	private Set<String> negativeOcc = null;

	@Override
	public void setUpstreamId(String upstreamId) {
		this.upstreamId = upstreamId;
	}

	@Override
	public String getUpstreamId() {
		return upstreamId;
	}

	@Override
	public void setSourceBizUnit(Map<String, HashSet<Long>> sourceBizUnit) {
		this.sourceBizUnit = sourceBizUnit;
	}

	@Override
	public Map<String, HashSet<Long>> getSourceBizUnit() {
		return sourceBizUnit;
	}

	@Override
	public Map<Long, BizModel> getModel() {
		return model;
	}

	@Override
	public Map<String, DynamicObject> getScenVersion() {
		return scenVersion;
	}

	/**
	 * Members are merged into those already held for the model, dimension by dimension.
	 */
	@Override
	public void addModelMembers(Long modelId, Map<String, Map<String, Member>> members) {
		if (members == null) {
			return;
		}
		// A model's dimension map is created on its first add.
		Map<String, Map<String, Member>> held = modelMembers.computeIfAbsent(modelId, k -> new HashMap<>(16));
		for (Map.Entry<String, Map<String, Member>> entry : members.entrySet()) {
			// Members are merged per dimension. Adding {Account:{A1}} and then {Account:{A2}}
			// leaves Account holding both. A second A1 replaces the first.
			held.computeIfAbsent(entry.getKey(), k -> new HashMap<>(16)).putAll(entry.getValue());
		}
	}

	@Override
	public Set<String> getApplyFields() {
		return applyFields;
	}

	@Override
	public Set<String> getExeApplyFields() {
		return exeApplyFields;
	}

	@Override
	public Set<String> getOccApplyFields() {
		return occApplyFields;
	}

	@Override
	public void setNegativeOcc(Set<String> negativeOcc) {
		this.negativeOcc = negativeOcc;
	}

	@Override
	public Set<String> getNegativeOcc() {
		return negativeOcc;
	}
}
