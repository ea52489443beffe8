/*
 * Finds which budget models control a bill at its business time, and prepares the data the control
 * run needs from them. queryModel picks models by business time. filterModel keeps the models
 * whose control org range reaches the bill's org or one of its parents. It then registers each
 * kept model's start version in the parameter's data manager, whose map is shared with later
 * lookups. The other methods resolve the bill number field and load budget account records by ID.
 */
package kd.epm.eb.control.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.utils.CacheServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.control.StartVersionServiceHelper;
import kd.epm.eb.control.face.IControlParameter;
import kd.epm.eb.control.impl.model.BgControlData;

/**
 * 业务单元工具：单据在业务时间受哪些预算体系控制，以及单据的编号字段、预算科目资料
 */
public class BizUnitUtils {

	/**
	 * Used only by putScenVersion, to reach the data manager; it may be null, in which case no
	 * versions are registered.
	 */
	private final IControlParameter parameter;

	public BizUnitUtils(IControlParameter parameter) {
		this.parameter = parameter;
	}

	/**
	 * 在业务时间内生效（配置了起始版本）的体系
	 * @param anyTime 没有业务时间时，取所有配置了起始版本的体系
	 */
	public Collection<BizModel> queryModel(Date bizTime, boolean anyTime) {
		if (bizTime == null) {
			// With no business time, all models with a start version are returned only when
			// anyTime is set; otherwise the result is an empty list.
			return anyTime ? CacheServiceHelper.queryCacheByScenVerNoTime() : Collections.emptyList();
		}
		return CacheServiceHelper.queryCacheByScenVer(bizTime);
	}

	/**
	 * 留下控制组织范围包含单据组织（或其上级组织）的体系，并带出体系的控制维度；
	 * 没有设置控制组织范围的体系都留下
	 */
	public Collection<BizModel> filterModel(Collection<BizModel> models, BgControlData controlData) {
		if (models == null || models.isEmpty()) {
			return models;
		}
		// Control dimensions are filled in for every model passed in, including models the org
		// filter drops below.
		BgControlUtils.queryControlDimension(models);
		Set<Long> orgIds = controlData == null ? null : controlData.getParentIds();
		Set<Long> managerIds = new HashSet<>(models.size());
		for (BizModel model : models) {
			if (IDUtils.isNotEmptyLong(model.getControlManagerId())) {
				managerIds.add(model.getControlManagerId());
			}
		}
		Map<Long, Set<Long>> orgRanges = new HashMap<>(managerIds.size());
		if (!managerIds.isEmpty()) {
			// One query loads the org ranges of all models' control managers. The rows are then
			// grouped by manager ID.
			DynamicObjectCollection rows = QueryServiceHelper.query("eb_controlversionorg", "controlversionid,orgrange",
					new QFilter[] { new QFilter("controlversionid", "in", managerIds) });
			for (DynamicObject row : rows) {
				orgRanges.computeIfAbsent(IDUtils.toLong(row.get("controlversionid")), k -> new HashSet<>(16))
						.add(IDUtils.toLong(row.get("orgrange")));
			}
		}
		List<BizModel> result = new ArrayList<>(models.size());
		for (BizModel model : models) {
			Set<Long> range = orgRanges.get(model.getControlManagerId());
			// A model with no org range is kept. A model with a range is kept only when the range
			// shares an ID with the bill org's parent IDs, so a null parent set drops every model
			// that has a range. Example: range {10, 20} and parents {20, 30} keep the model.
			if (range == null || range.isEmpty()) {
				result.add(model);
			} else if (orgIds != null && !Collections.disjoint(range, orgIds)) {
				result.add(model);
			}
		}
		// Versions are registered only for models that passed the org filter.
		for (BizModel model : result) {
			putScenVersion(model);
		}
		return result;
	}

	/** 控制版本上取控制成员用到的字段 */
	private static final String SCEN_VERSION_FIELDS = "id,version.id,version.name,version.number,"
			+ "acversion.id,acversion.name,acversion.number,audittrail.id,audittrail.name,audittrail.number,"
			+ "datatype.id,datatype.name,datatype.number";

	/**
	 * 体系的控制版本（起始版本）登记到数据管理器（按 BgControlUtils.getSVKey），控制对象按它取预算、实际版本等成员
	 */
	private void putScenVersion(BizModel model) {
		DynamicObject startVersion = model.getStartVersion();
		if (parameter == null || startVersion == null) {
			return;
		}
		Map<String, DynamicObject> scenVersions = parameter.getDataManager().getScenVersion();
		String key = BgControlUtils.getSVKey(model);
		// One query per new key; a model whose version is already registered is not queried again.
		if (scenVersions.containsKey(key)) {
			return;
		}
		DynamicObject row = QueryServiceHelper.queryOne(StartVersionServiceHelper.ENTITY, SCEN_VERSION_FIELDS,
				new QFilter[] { new QFilter("id", "=", startVersion.getLong("id")) });
		if (row != null) {
			scenVersions.put(key, row);
		}
	}

	/**
	 * 单据编号字段
	 */
	public String getBillNumberField(String entityNumber) {
		MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
		// Bills with a "billno" property use it; every other entity falls back to "number".
		if (type != null && type.getProperties().containsKey("billno")) {
			return "billno";
		}
		return "number";
	}

	/**
	 * 单据预算科目字段引用的资料（与构造控制对象时的科目对象相同）
	 */
	public String getBizItemType(String entityNumber) {
		return SysDimensionEnum.Account.getMemberTreemodel();
	}

	/**
	 * 按ID加载预算科目资料：ID -> 资料
	 */
	public Map<Object, DynamicObject> queryBizItem(String bizItemType, Set<Long> itemIds) {
		if (itemIds == null || itemIds.isEmpty()) {
			return new HashMap<>(0);
		}
		// IDs 0 and null are removed from a copy, leaving the caller's set untouched. An empty
		// input returns a new empty map without any load.
		Set<Long> ids = new HashSet<>(itemIds);
		ids.remove(0L);
		ids.remove(null);
		return BusinessDataServiceHelper.loadFromCache(ids.toArray(), bizItemType);
	}
}
