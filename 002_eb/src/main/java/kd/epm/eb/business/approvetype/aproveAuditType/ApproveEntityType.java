/*
 * Implements the entity variant of an approval type, where the allocation is a set of dimension
 * members each paired with an integer range code, not templates. The entity-to-range pairs travel
 * in each AllocateDetailRecord's entityRangeMap: they are built from the form's selection, from
 * saved rows grouped by record id, or from queried detail rows, and are written out as entry rows,
 * grid rows or member quotes. The range is stored as a string and read back with Integer.parseInt.
 * loadTree fills a member tree and a custom property tree and keeps their gzip-compressed JSON and
 * node counts in the page cache. Several methods read the chosen dimension from the model's
 * dimlist field.
 */
package kd.epm.eb.business.approvetype.aproveAuditType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.approveBill.Entity.AllocateDetailRecord;
import kd.epm.eb.common.approveBill.Entity.AllocateRecord;
import kd.epm.eb.common.approvetype.ApproveTypeMainDim;
import kd.epm.eb.common.approvetype.ApproveTypeScope;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.entity.property.CustomProperty;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.pojo.TemplateEntryPojo;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.compress.NewGzipUtils;

public class ApproveEntityType extends ApproveMixType {

	public ApproveEntityType(IFormView view, IDataModel model) {
		super(view, model);
	}

	/**
	 * Adds one row to records for each entity in the map, stamping every row with the same audit
	 * type and data version.
	 */
	@Override
	public void fillAllocateEntry(AllocateRecord allocateRecord, DynamicObjectCollection records, long curDataVersion,
			String type) {
		List<AllocateDetailRecord> detailRecords = allocateRecord.getEntityRecords();
		// Only the first detail record is read, so the list must hold at least one record.
		AllocateDetailRecord detailRecord = detailRecords.get(0);
		Map<Long, Integer> entityRangeMap = detailRecord.getEntityRangeMap();
		entityRangeMap.forEach((key, value) -> {
			DynamicObject newRow = records.addNew();
			newRow.set("entity", key);
			// The range is saved as text, and buildDetailRecords and buildAllocatedRecordFromDB
			// parse it back; for example, 2 is stored as "2".
			newRow.set("entity_range", value.toString());
			newRow.set("audittype", type);
			newRow.set("dataversion", curDataVersion);
		});
	}


	/**
	 * Returns one quote per record, all pointing at the currently chosen dimension, or an empty
	 * list when no dimension is chosen.
	 */
	@Override
	public List<MemberQuoteDao> getMemberQuotes(DynamicObjectCollection records, Long pkId, Long modelId) {
		List<MemberQuoteDao> memberQuotes = new ArrayList<>(16);
		DynamicObject dimObj = (DynamicObject) getModel().getValue("dimlist");
		if (dimObj != null) {
			Long dimId = dimObj.getLong("id");
			for (DynamicObject record : records) {
				memberQuotes.add(new MemberQuoteDao(modelId, 0L,  dimId, record.getLong("entity"),
						MemberTypeEnum.MEMBER, MemberQuoteResourceEnum.APPROVE_TYPE, pkId));
			}
		}
		return memberQuotes;
	}

	/**
	 * Unlike buildDetailRecords, which gathers every entity into one detail record, this makes one
	 * detail record per selected entity, each with a one-entry range map.
	 */
	@Override
	public AllocateRecord buildToAllocateRecordAndFilter(QFilter qFilter) {
		AllocateRecord record = new AllocateRecord();
		Map<Long, ApproveTypeMainDim> entityRange = getSelectedEntityRangeFromEntry();
		entityRange.forEach((key, value) -> {
			AllocateDetailRecord detailRecord = new AllocateDetailRecord();
			detailRecord.setEntity(key);
			detailRecord.setRange(value.getScope());
			detailRecord.setMemberNumber(value.getMemberNumber());
			detailRecord.setMemberName(value.getMemberName());
			detailRecord.setDimViewId(this.getViewId());
			record.addEntityRecord(detailRecord);
			Map<Long, Integer> entityRangeMap = detailRecord.getEntityRangeMap();
			if (entityRangeMap == null) {
				// A freshly built detail record may have no map yet, so one is created before the
				// entity's range is recorded.
				entityRangeMap = new HashMap<>(16);
				detailRecord.setEntityRangeMap(entityRangeMap);
			}
			entityRangeMap.put(key, value.getScope());
		});
		// Narrows the caller's filter to the selected entity ids.
		addEntityQFilter(entityRange.keySet(), qFilter);
		return record;
	}

	@Override
	protected void buildDetailRecords(AllocateRecord record, Set<Long> toQueryTemplates, Set<Long> toQueryEntities,
			QFilter qFilter, Long templateId, String templateType, Long entityId, String entityRange, Long dimViewId) {
		List<AllocateDetailRecord> entityRecords = record.getEntityRecords();
		AllocateDetailRecord detailRecord;
		// The first call creates the single detail record, and later calls reuse it, so all
		// entities end up in one map.
		if (entityRecords.size() == 0) {
			detailRecord = new AllocateDetailRecord();
			detailRecord.setDimViewId(dimViewId);
			record.addEntityRecord(detailRecord);
		} else {
			detailRecord = entityRecords.get(0);
		}
		Map<Long, Integer> entityRangeMap = detailRecord.getEntityRangeMap();
		if (entityRangeMap == null) {
			// A LinkedHashMap keeps the entities in the order they are passed in.
			entityRangeMap = new LinkedHashMap<>(16);
			detailRecord.setEntityRangeMap(entityRangeMap);
		}
		// entityRange must be a numeric string, or parseInt throws NumberFormatException; a
		// repeated entityId overwrites its earlier range.
		entityRangeMap.put(entityId, Integer.parseInt(entityRange));
		// Entities are queued for lookup only when a filter is given and the id is set.
		if (qFilter != null && IDUtils.isNotNull(entityId)) {
			toQueryEntities.add(entityId);
		}
	}

	/**
	 * Passes each entity-specific control through changeVisible, which sorts it into the visible
	 * or hidden list.
	 */
	@Override
	protected void setPanelVisible(List<String> unVisiblePanels, List<String> visiblePanels) {
		changeVisible(unVisiblePanels, visiblePanels, "entity_panel1");
		changeVisible(unVisiblePanels, visiblePanels, "entity_number");
		changeVisible(unVisiblePanels, visiblePanels, "entity_name");
		changeVisible(unVisiblePanels, visiblePanels, "entityrange");
		changeVisible(unVisiblePanels, visiblePanels, "type");
	}

	@Override
	public void loadTree(Long bizModelId) {
		// 加载维度成员
		DynamicObject dimObj = (DynamicObject) getModel().getValue("dimlist");
		String dimNumber = dimObj == null ? null : dimObj.getString("number");
		// With no dimension chosen, neither tree is touched.
		if (dimNumber == null) {
			return;
		}
		Long modelId = getModelId();
		DynamicObject viewObj = (DynamicObject) getModel().getValue("dimview");
		Long viewId = viewObj == null ? 0L : viewObj.getLong("id");
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
		Member rootMember = modelCacheHelper.getRootMember(dimNumber, viewId);

		String showType = (String) getValue("showtype", null);

		Map<String, List<String>> disableNodeMap = new HashMap<>(16);
		// The synthetic root "0" is disabled and cannot be checked, so only real members can be
		// picked.
		TreeNode root = new TreeNode();
		root.setId("0");
		root.setParentid("");
		root.setText(getShowValue(rootMember, showType));
		root.setDisabled(true);
		root.setCheckable(false);
		Map<String, String> dataMap_root = new HashMap<>(16);
		dataMap_root.put("name", rootMember.getName());
		dataMap_root.put("number", rootMember.getNumber());
		root.setData(dataMap_root);
		// singletonList is immutable, so the member_tree entry in this map cannot be appended to
		// later.
		disableNodeMap.put("member_tree", Collections.singletonList("0"));

		int count = 0;
		List<TreeNode> childNodes = new ArrayList<>(16);
		List<Member> children = rootMember.getChildrenNotWithCosmic(true);
		for (Member child : children) {
			// count collects every member node built under the root; the root itself is not
			// counted.
			count += buildMemberTreeNodes(childNodes, child, showType, "0");
		}

		if (childNodes.size() != 0) {
			root.setChildren(childNodes);
		}

		TreeView memberTree = getControl("member_tree");
		memberTree.deleteAllNodes();
		memberTree.addNode(root);
		memberTree.expand("0");

		String cacheMemberTreeNode = SerializationUtils.toJsonString(root);
		// The tree JSON is compressed before it goes into the page cache under the control's key.
		getView().getPageCache().put("member_tree", NewGzipUtils.compress(cacheMemberTreeNode));
		int memberCount = count;
		// The member count is saved here because count keeps growing with property values below.
		putCache("label_entity_all_member", memberCount);

		// 加载自定义属性
		MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelId);
		TreeNode propRoot = new TreeNode();
		propRoot.setId("0");
		propRoot.setParentid("");
		propRoot.setText(ResManager.loadKDString("全部", "", "", new Object[0]));

		// Each property id is added to this list, so property nodes render disabled while their
		// values stay selectable.
		List<String> disableNodes = disableNodeMap.computeIfAbsent("custom_tree", k -> new ArrayList<>(16));
		List<TreeNode> propertyChildren = new ArrayList<>(16);
		List<CustomProperty> properties = memberPropCache.getPropertiesByDim(dimNumber);

		// Groups the dimension's property values by owning property id, so each property node can
		// find its values in one lookup.
		Map<Long, List<CustomPropertyValue>> propertyRelateMap = new HashMap<>(16);
		Map<Long, CustomPropertyValue> propertyValuesMap = memberPropCache.getPropertyValues(dimNumber);
		for (CustomPropertyValue propertyValue : propertyValuesMap.values()) {
			Long propertyId = propertyValue.getProp().getId();
			List<CustomPropertyValue> customPropertyValues = propertyRelateMap.computeIfAbsent(propertyId, k -> new ArrayList<>(16));
			customPropertyValues.add(propertyValue);
		}
		for (CustomProperty property : properties) {
			TreeNode propertyNode = new TreeNode();
			String propertyId = property.getId().toString();
			propertyNode.setId(propertyId);
			propertyNode.setParentid("0");
			propertyNode.setText(getShowValue(property, showType));
			propertyNode.setDisabled(true);
			propertyNode.setCheckable(false);
			Map<String, String> dataMap = new HashMap<>(16);
			dataMap.put("name", property.getName());
			dataMap.put("number", property.getNumber());
			propertyNode.setData(dataMap);
			disableNodes.add(propertyId);
			propertyChildren.add(propertyNode);

			List<CustomPropertyValue> propertyValues = propertyRelateMap.get(property.getId());
			// A property with no values stays a childless, disabled node.
			if (propertyValues == null || propertyValues.size() == 0) {
				continue;
			}
			List<TreeNode> valueChildren = new ArrayList<>(16);
			for (CustomPropertyValue propertyValue : propertyValues) {
				TreeNode valueNode = new TreeNode();
				valueNode.setId(propertyValue.getId().toString());
				valueNode.setParentid(propertyId);
				valueNode.setText(getShowValue(propertyValue, showType));
				Map<String, String> dataMap_value = new HashMap<>(16);
				dataMap_value.put("name", propertyValue.getName());
				dataMap_value.put("number", propertyValue.getNumber());
				valueNode.setData(dataMap_value);
				valueChildren.add(valueNode);
				// Only value nodes are counted; property nodes are not.
				count++;
			}
			propertyNode.setChildren(valueChildren);
		}
		propRoot.setChildren(propertyChildren);
		TreeView propTree = getControl("custom_tree");
		propTree.deleteAllNodes();
		propTree.addNode(propRoot);
		propTree.expand("0");
		putCache("disableNodes", disableNodeMap);
		String cacheCustomTreeNode = SerializationUtils.toJsonString(propRoot);
		getView().getPageCache().put("custom_tree", NewGzipUtils.compress(cacheCustomTreeNode));
		// For example, 5 members and 3 property values give count 8, so the custom count is 8 - 5
		// = 3 and label_member_all shows 8.
		putCache("label_entity_all_custom", count - memberCount);

		updateLabelValue("label_member_all", count);
		updateLabelValue("label_member_focus", 0);

		updateLabelValue("label_member_all", count);
		updateLabelValue("label_member_focus", 0);
	}

	/**
	 * Groups saved rows by pkId: the first row of a record creates its detail record, and each
	 * later row only adds its entity and range.
	 */
	@Override
	public void buildAllocatedRecordFromDB(Map<Long, AllocateDetailRecord> map, AllocateRecord allocateRecord, long pkId,
			long templateId, String templateType, long entityId, String entityRange, String name, long dataVersion, Long dimViewId) {
		AllocateDetailRecord detailRecord = map.get(pkId);
		if (detailRecord == null) {
			detailRecord = new AllocateDetailRecord();
			// The record goes into both the lookup map and allocateRecord, so later rows with the
			// same pkId reach the same object.
			map.put(pkId, detailRecord);
			allocateRecord.addEntityRecord(detailRecord);
			detailRecord.setRecordId(pkId);
			detailRecord.setRecordName(name);
			detailRecord.setRecordVersion(dataVersion);
			detailRecord.setDimViewId(dimViewId);
		}
		Map<Long, Integer> entityRangeMap = detailRecord.getEntityRangeMap();
		if (entityRangeMap == null) {
			entityRangeMap = new HashMap<>(16);
			detailRecord.setEntityRangeMap(entityRangeMap);
		}
		// A repeated entityId within one record keeps the last range read.
		entityRangeMap.put(entityId, Integer.parseInt(entityRange));

	}

	/**
	 * Appends one grid row per detail record after the rows already present, then refreshes the
	 * grid.
	 */
	@Override
	public void addToHasAllocateRecordEntry(AllocateRecord toAllocateRecord,
			Map<Long, TemplateEntryPojo> templateBaseInfo, Long viewId) {
		List<AllocateDetailRecord> entityRecords = toAllocateRecord.getEntityRecords();
		if (CollectionUtils.isEmpty(entityRecords)) {
			return ;
		}
		// The row count is read before the batch insert, so count + i addresses exactly the new
		// rows.
		int count = getModel().getEntryEntity("entryentity_allocate").getRowCount();
		getModel().beginInit();
		getModel().getDataEntity(true);
		getModel().batchCreateNewEntryRow("entryentity_allocate", entityRecords.size());

		DynamicObjectCollection entry = getModel().getEntryEntity("entryentity_allocate");

		for (int i = 0; i < entityRecords.size(); i++) {
			AllocateDetailRecord entityRecord = entityRecords.get(i);
			Long entityId = entityRecord.getEntity();
			Integer range = entityRecord.getRange();
			DynamicObject object = entry.get(count + i);
			object.set("entity_name", entityRecord.getMemberName());
			object.set("entity_number", entityRecord.getMemberNumber());
			object.set("entityrange", range.toString());
			// The sign has three "!"-separated parts, with zeros in the first two and the entity
			// id last; for example, entity 1001 gives "0!0!1001".
			object.set("allocatesign", "0!0!" + entityId);
		}
		getModel().endInit();
		getView().updateView("entryentity_allocate");
	}

	/**
	 * Entity approval types bind no template columns, so an empty pojo is returned.
	 */
	@Override
	protected TemplateEntryPojo bindTemplateCols(DynamicObject entry, int row) {
		return new TemplateEntryPojo();
	}

	@Override
	public boolean isRecordEmpty(AllocateRecord allocateRecord) {
		// Null and a record with no entity records are both treated as empty.
		return allocateRecord == null || allocateRecord.getEntityRecords().size() == 0;
	}

	@Override
	public boolean checkDetailDataChanged(List<DynamicObject> curVersionRecords, AllocateRecord allocateRecord) {
		// Compares the current version's rows against the first detail record's map.
		List<AllocateDetailRecord> entityRecords = allocateRecord.getEntityRecords();
		Map<Long, Integer> entityRangeMap = entityRecords.get(0).getEntityRangeMap();

		// Reports a change when the number of detail records differs from the number of entities
		// in the first record's map.
		if (entityRecords.size() != entityRangeMap.size()) {
			return true;
		}

		// Each current row must find its entity in the map with the same range, or a change is
		// reported.
		for (DynamicObject curVersionRecord : curVersionRecords) {
			long entityId = curVersionRecord.getLong("entity.id");
			int range = Integer.parseInt(curVersionRecord.getString("entity_range"));

			Integer rangeIndex = entityRangeMap.get(entityId);
			if (rangeIndex == null) {
				return true;
			} else {
				// rangeIndex is unboxed here, so the comparison is by value, not by reference.
				if (rangeIndex != range) {
					return true;
				}

			}
		}

		return false;
	}

	/**
	 * 递归构建成员树节点数据
	 *
	 * @param childNodes 节点数据
	 * @param child 当前成员
	 * @return 加载的成员数量
	 */
	protected int buildMemberTreeNodes(List<TreeNode> childNodes, Member child, String showType, String parentId) {
		// Adds the node to the caller's list before recursing, so parents always come before their
		// children.
		TreeNode node = new TreeNode();
		String memberId = child.getId().toString();
		node.setId(memberId);
		node.setParentid(parentId);
		node.setText(getShowValue(child, showType));
		Map<String, String> dataMap = new HashMap<>(16);
		dataMap.put("name", child.getName());
		dataMap.put("number", child.getNumber());
		node.setData(dataMap);
		childNodes.add(node);
		// The count includes this node; for example, a member with two leaf children returns 1 + 1
		// + 1 = 3.
		int count = 1;
		// Leaves return at once and get no child list.
		if (child.isLeaf()) {
			return count;
		}
		List<TreeNode> memberChildren = new ArrayList<>(16);
		List<Member> children = child.getChildrenNotWithCosmic(true);
		for (Member member : children) {
			count += buildMemberTreeNodes(memberChildren, member, showType, memberId);
		}
		node.setChildren(memberChildren);
		return count;
	}

	@Override
	public ApproveTypeScope buildApproveTypeScope() {
		DynamicObject dimObj = (DynamicObject) getModel().getValue("dimlist");
		// A dimension must already be chosen here, or getString is called on null.
		String dimNumber = dimObj.getString("number");
		Long dimViewId = (Long) getValue("dimview", "id");

		ApproveTypeScope approveTypeScope = new ApproveTypeScope();
		approveTypeScope.setNumber((String) getValue("number", null));
		approveTypeScope.setAuditType((String) getValue("audittype", null));
		approveTypeScope.setMainDim(dimNumber);
		approveTypeScope.setDimViewId(dimViewId);
		// The member map comes from getDimMemMap in the parent class.
		approveTypeScope.setDimMemMap(getDimMemMap());
		return approveTypeScope;
	}

}
