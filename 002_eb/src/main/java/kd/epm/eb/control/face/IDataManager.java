package kd.epm.eb.control.face;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.model.BizModel;

/**
 * Data gathered for one control call and shared by its steps: the bill's upstream and source bills,
 * the control models, their scenario versions and members, the bill fields that carry amounts, and
 * the models whose deduction goes negative.
 */
public interface IDataManager {

	void setUpstreamId(String upstreamId);

	String getUpstreamId();

	/**
	 * Source bills by entity number.
	 */
	void setSourceBizUnit(Map<String, HashSet<Long>> sourceBizUnit);

	Map<String, HashSet<Long>> getSourceBizUnit();

	/**
	 * Control models by key.
	 */
	Map<Long, BizModel> getModel();

	/**
	 * Control version of each model, keyed by BgControlUtils.getSVKey.
	 */
	Map<String, DynamicObject> getScenVersion();

	/**
	 * Members of a model by dimension number and member number.
	 */
	void addModelMembers(Long modelId, Map<String, Map<String, Member>> members);

	/**
	 * The bill fields whose amounts the current pass reads.
	 */
	Set<String> getApplyFields();

	/**
	 * The bill fields that carry executed amounts.
	 */
	Set<String> getExeApplyFields();

	/**
	 * The bill fields that carry occupied amounts.
	 */
	Set<String> getOccApplyFields();

	void setNegativeOcc(Set<String> negativeOcc);

	Set<String> getNegativeOcc();
}
