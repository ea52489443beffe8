/*
 * Reads a budget approval-type form's trees and allocation rows and turns them into selection
 * sets, query filters and scope objects. Template choices come from the "temp_tree" control, and
 * dimension-member choices from "member_tree". Properties checked in "custom_tree" expand into the
 * dimension members that carry them, and members checked directly take priority. Each
 * "entryentity_allocate" row holds a "!"-joined sign of template id, template type and entity id,
 * and is parsed into either an AllocateRecord with a template filter or an ApproveTypeScope.
 * Entity filters pull in every ancestor of each chosen member, resolved in the dimension view
 * stored by setViewId.
 */
package kd.epm.eb.business.approvetype.aproveAuditType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.approveBill.Entity.AllocateDetailRecord;
import kd.epm.eb.common.approveBill.Entity.AllocateRecord;
import kd.epm.eb.common.approvetype.ApproveTypeMainDim;
import kd.epm.eb.common.approvetype.ApproveTypeScope;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.ApprovalTypeScopeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.pojo.TemplateEntryPojo;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.CommonMethod;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.convert.Convert;

public class ApproveBaseType implements CommonMethod {

    private IFormView view;
    private IDataModel model;
    /**
     * Dimension view id used when entity members are resolved in addEntityQFilter and passed on by
     * buildHasAllocateRecords(QFilter); it stays null until setViewId is called.
     */
    private Long viewId;

    public ApproveBaseType(IFormView view, IDataModel model) {
        this.view = view;
        this.model = model;
    }

    public IFormView getView() {
        return this.view;
    }

    public IDataModel getModel() {
        return model;
    }

    public IPageCache getPageCache() {
        return getView().getPageCache();
    }

    /**
     * The cast is unchecked, so a control of another type fails with ClassCastException at the
     * caller's assignment, not here.
     */
    public <T extends Control> T getControl(String key) {
        return (T) getView().getControl(key);
    }

    public Long getModelId() {
        // A null id is turned into 0L so callers can pass the result straight to the model cache
        // lookups.
        Long modelId = (Long) getValue("model", "id");
        if (modelId == null) {
            modelId = 0L;
        }
        return modelId;
    }

    public void fillAllocateEntry(AllocateRecord allocateRecord, DynamicObjectCollection records, long curDataVersion, String type) {

    }

    public AllocateRecord buildToAllocateRecordAndFilter(QFilter qFilter) {
        return new AllocateRecord();
    }

    /**
     * 构造体系记录
     */
    protected void buildDetailRecords(AllocateRecord record, Set<Long> toQueryTemplates, Set<Long> toQueryEntities,
                                      QFilter qFilter, Long templateId, String template, Long entityId, String entityRange, Long dimViewId) {

    }

    protected void setPanelVisible(List<String> unVisiblePanels, List<String> visiblePanels) {
        changeVisible(unVisiblePanels, visiblePanels, "temp_panel");
    }

    public void loadTree(Long bizModelId) {

    }

    public void buildAllocatedRecordFromDB(Map<Long, AllocateDetailRecord> recordMap, AllocateRecord allocateRecord, long pkId, long templateId, String templateType, long entityId, String range, String name, long dataVersion, Long dimViewId) {

    }

    public void bindAllocateRecord(List<DynamicObject> entryEntity, Long modelId) {

    }

    public void updateTreeShowType(String showType) {

    }

    public void addToHasAllocateRecordEntry(AllocateRecord toAllocateRecord, Map<Long, TemplateEntryPojo> templateBaseInfo, Long viewId) {

    }

    public boolean isRecordEmpty(AllocateRecord allocateRecord) {
        return false;
    }

    public boolean checkDetailDataChanged(List<DynamicObject> curVersionRecords, AllocateRecord allocateRecord) {
        return true;
    }

    public List<MemberQuoteDao> getMemberQuotes(DynamicObjectCollection records, Long pkId, Long modelId) {
        return new ArrayList<>(16);
    }

    public void removeHasAllocateRecords(AllocateRecord toAllocateRecord) {

    }

    /**
     * Collects only leaf templates that are checked in "temp_tree" and found in the cached tree. A
     * node is skipped when it is absent from the cache, when its id is "0", when it is flagged
     * isParent or has no parent id, when it carries no data, or when its data marks noDetail
     * "true". If no cached tree exists, an empty list is returned.
     */
    public List<TemplateEntryPojo> getSelectedTemplates(Map<Long, TemplateEntryPojo> templateBaseInfo) {
        TreeView treeView = getControl("temp_tree");
        List<Map<String, Object>> checkedNodes = treeView.getTreeState().getCheckedNodes();
        List<TemplateEntryPojo> templateList = new ArrayList<>(16);
        TreeNode tempRoot = getTreeNodeCache("temp_tree");
        if (tempRoot == null) {
            return templateList;
        }
        for (Map<String, Object> checkedNode : checkedNodes) {
            String pkId = checkedNode.get("id").toString();
            String parentId = checkedNode.get("parentid").toString();
            Long id = ConvertUtils.toLong(pkId);
            TreeNode treeNode = tempRoot.getTreeNode(pkId, 10);
            if (treeNode == null || "0".equals(treeNode.getId())
                    || Convert.toBool(checkedNode.get("isParent"), false) ||
                    StringUtils.isEmpty(parentId)) {
                continue;
            }

            Object data = treeNode.getData();
            if (data == null) {
                continue;
            }
            // Node data is expected to be a string map; number and name default to "" and
            // templatetype to "0" when missing.
            Map<String, String> baseInfo = (Map<String, String>) data;
            String noDetail = baseInfo.getOrDefault("noDetail", "false");
            if ("true".equals(noDetail)) {
                continue;
            }
            TemplateEntryPojo template = new TemplateEntryPojo(id,
                    baseInfo.getOrDefault("number", ""),
                    baseInfo.getOrDefault("name", ""),
                    baseInfo.getOrDefault("templatetype", "0"));
            // templateBaseInfo is an optional output map keyed by template id, so a second node
            // with the same id replaces the earlier entry.
            if (templateBaseInfo != null) {
                templateBaseInfo.put(id, template);
            }
            templateList.add(template);
        }
        return templateList;
    }

    /**
     * Restricts entry rows to the given templates, plus template 0, so rows stored with template
     * id 0 also match. A null filter is a no-op.
     */
    public void addTemplateQFilter(QFilter qFilter, Collection<Long> templates) {
        if (qFilter == null) {
            return;
        }
        // The ids are copied first so that appending 0L never changes the caller's collection.
        List<Long> queryTemplates = new ArrayList<>(templates);
        queryTemplates.add(0L);
        qFilter.and("entryentity.template", "in", queryTemplates);
    }

    /**
     * Restricts entry rows to the given entity members and all of their ancestors in the Entity
     * dimension, plus id 0. For example, selecting member 5 whose parent chain is 3 then 1 then 0
     * gives the filter list [5, 3, 1, 0].
     */
    public void addEntityQFilter(Collection<Long> memberIds, QFilter qFilter) {
        if (qFilter == null) {
            return;
        }
        // Seeding the set with the selected ids keeps a selected member that is also another
        // member's ancestor from being queried twice.
        Set<Long> ancestors = new HashSet<>(memberIds);
        List<Long> toQuery = new ArrayList<>(memberIds);
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        Dimension dimension = modelCacheHelper.getDimension(SysDimensionEnum.Entity.getNumber());
        for (Long memberId : memberIds) {
            addAncestors(ancestors, dimension, toQuery, viewId, memberId);
        }
        toQuery.add(0L);
        qFilter.and("entryentity.entity", "in", toQuery);

    }

    /**
     * Walks up the parent chain one member at a time and stops at a missing member, a null parent
     * or a parent id of 0.
     */
    private static void addAncestors(Set<Long> ancestors, Dimension dimension, List<Long> toQueryEntityIds,
                                     Long viewId, Long memberId) {
        Member member = dimension.getMember(viewId, memberId);
        if (member == null) {
            return;
        }
        Long parentId = member.getParentId();
        if (parentId == null || parentId == 0) {
            return;
        }
        // Set.add returns false for an id already seen, which ends the walk there, so shared
        // ancestors are added once and a cyclic parent chain cannot recurse forever.
        if (ancestors.add(parentId)) {
            toQueryEntityIds.add(parentId);
            //添加祖先
            addAncestors(ancestors, dimension, toQueryEntityIds, viewId, parentId);
        }
    }

    /**
     * Returns null when the allocation entry is empty. Otherwise each row with a well-formed sign
     * is handed to buildDetailRecords, together with the shared template and entity sets that
     * method may fill.
     */
    public AllocateRecord buildHasAllocateRecords(QFilter qFilter) {
        DynamicObjectCollection allocatedEntity = getModel().getEntryEntity("entryentity_allocate");
        if (CollectionUtils.isEmpty(allocatedEntity)) {
            return null;
        }
        AllocateRecord record = new AllocateRecord();
        Set<Long> toQueryTemplates = new HashSet<>(16);
        Set<Long> toQueryEntities = new HashSet<>(16);
        for (DynamicObject allocateEntry : allocatedEntity) {
            String allocateSign = allocateEntry.getString("allocatesign");
            // A sign must split into exactly three parts, for example "1001!0!2002" gives template
            // 1001, type "0" and entity 2002. Rows in any other shape are ignored.
            String[] split = allocateSign.split("!");
            if (split.length != 3) {
                continue;
            }
            Long templateId = IDUtils.toLong(split[0]);
            String templateType = split[1];
            Long entityId = IDUtils.toLong(split[2]);

            String entityRange = allocateEntry.getString("entityrange");
            buildDetailRecords(record, toQueryTemplates, toQueryEntities, qFilter, templateId, templateType, entityId, entityRange, viewId);

        }

        // Only the collected template ids are added to the filter here; the entity set gathered
        // alongside is not applied by this method.
        addTemplateQFilter(qFilter, toQueryTemplates);
        return record;
    }

    /**
     * With no business model, meaning null or 0, the "auditrange" panel is made visible; otherwise
     * "temp_panel" is made visible through the two-argument overload.
     */
    public void setPanelVisible(List<String> unVisiblePanels, List<String> visiblePanels, Long bizModelId) {
        if (bizModelId == null || bizModelId == 0L) {
            changeVisible(unVisiblePanels, visiblePanels, "auditrange");
        } else {
            setPanelVisible(unVisiblePanels, visiblePanels);
        }
    }

    /**
     * Remove-then-add moves the key from the hidden list to the visible list. remove drops only
     * the first match, and add does not check whether the visible list already holds the key.
     */
    protected void changeVisible(List<String> unVisiblePanels, List<String> visiblePanels, String movePanelKey) {
        unVisiblePanels.remove(movePanelKey);
        visiblePanels.add(movePanelKey);
    }

    /**
     * Shows the count on the label and also records it through putCache under the same key. An
     * empty key does nothing.
     */
    protected void updateLabelValue(String labelKey, int count) {
        if (StringUtils.isEmpty(labelKey)) {
            return;
        }
        Label label = getControl(labelKey);
        label.setText(String.valueOf(count));
        putCache(labelKey, count);
    }

    public Long getViewId() {
        return viewId;
    }

    public void setViewId(Long viewId) {
        this.viewId = viewId;
    }

    /**
     * Builds one ApproveTypeMainDim per selected member, keyed by member id, each carrying the
     * form's current showscope value. Both lists here are bounded only by the trees' checked
     * nodes.
     */
    public Map<Long, ApproveTypeMainDim> getSelectedEntityRangeFromEntry() {
        Map<Long, ApproveTypeMainDim> mainDimMap = new HashMap<>(16);
        DynamicObject dimObj = (DynamicObject) getModel().getValue("dimlist");
        Long dimId = dimObj.getLong("id");
        String dimNumber = dimObj.getString("number");
        Long dimViewId = (Long) getValue("dimview", "id");
        Long modelId = getModelId();
        // showscope is read as text and parsed, so a non-numeric value throws
        // NumberFormatException.
        int showScope = Integer.parseInt(getValue("showscope", null).toString());

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);

        //所有选中的节点
        TreeView memberTree = getControl("member_tree");
        List<String> checkedMemberIds = memberTree.getTreeState().getCheckedNodeIds();
        if (CollectionUtils.isNotEmpty(checkedMemberIds)) {
            for (String id : checkedMemberIds) {
                Long memberId = IDUtils.toLong(id);
                // Ids from the member tree that cannot be resolved in the chosen dimension and
                // view are dropped.
                Member member = modelCacheHelper.getMember(dimNumber, dimViewId, memberId);
                if (member == null) {
                    continue;
                }
                ApproveTypeMainDim mainDim = new ApproveTypeMainDim();
                mainDim.setMemberId(memberId);
                mainDim.setMemberNumber(member.getNumber());
                mainDim.setMemberName(member.getName());
                mainDim.setScope(showScope);
                mainDimMap.put(memberId, mainDim);
            }
        }

        TreeView customTree = getControl("custom_tree");
        List<String> checkedCustomIds = customTree.getTreeState().getCheckedNodeIds();
        if (CollectionUtils.isNotEmpty(checkedCustomIds)) {
            MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelId);
            for (String customId : checkedCustomIds) {
                Long propId = IDUtils.toLong(customId);
                CustomPropertyValue propertyValue = memberPropCache.getPropertyValue(propId);
                if (propertyValue == null) {
                    continue;
                }
                // Each checked property id is resolved to its value, then expanded to every member
                // of this dimension and view that has that value.
                List<Member> memberList = memberPropCache.getMembersByPropValues(dimId, dimViewId, propertyValue.getId());
                for (Member member : memberList) {
                    Long memberId = member.getId();
                    // Members checked directly were added first, so the property expansion never
                    // overwrites them.
                    if (mainDimMap.containsKey(memberId)) {
                        //当前维度成员已在选中的维度成员中，此处不需要构造
                        continue;
                    }
                    //当前维度成员不在已选中的维度成员中
                    ApproveTypeMainDim mainDim = new ApproveTypeMainDim();
                    mainDim.setMemberId(memberId);
                    mainDim.setMemberNumber(member.getNumber());
                    mainDim.setMemberName(member.getName());
                    mainDim.setScope(showScope);
                    mainDimMap.put(memberId, mainDim);
                }
            }

        }

        return mainDimMap;

    }

    public ApproveTypeScope buildApproveTypeScope() {
        return null;
    }

    /**
     * Applies the same leaf filtering as getSelectedTemplates but returns only the ids.
     */
    public Set<Long> getTempIds() {
        Set<Long> tempIds = new HashSet<>(16);
        TreeView treeView = getControl("temp_tree");
        List<Map<String, Object>> checkedNodes = treeView.getTreeState().getCheckedNodes();
        TreeNode tempRoot = getTreeNodeCache("temp_tree");
        if (tempRoot == null) {
            return tempIds;
        }
        for (Map<String, Object> checkedNode : checkedNodes) {
            String pkId = checkedNode.get("id").toString();
            String parentId = checkedNode.get("parentid").toString();
            Long id = ConvertUtils.toLong(pkId);
            TreeNode treeNode = tempRoot.getTreeNode(pkId, 10);
            if (treeNode == null || "0".equals(treeNode.getId())
                    || Convert.toBool(checkedNode.get("isParent"), false) ||
                    StringUtils.isEmpty(parentId)) {
                continue;
            }

            Object data = treeNode.getData();
            if (data == null) {
                continue;
            }
            Map<String, String> baseInfo = (Map<String, String>) data;
            String noDetail = baseInfo.getOrDefault("noDetail", "false");
            if ("true".equals(noDetail)) {
                continue;
            }
            // The size is checked before each insert, so up to 100001 ids are accepted. The next
            // eligible node after that throws, and repeated ids still pass through the check.
            if (tempIds.size() > 100000) {
                throw new KDBizException(ResManager.loadKDString("待添加记录数量不能超过10万，请缩小范围。", "ApproveTypeUtils_30",
                        "epm-eb-business"));
            }
            tempIds.add(id);
        }
        return tempIds;
    }


    /**
     * Maps each selected member id to the current showscope value, covering members checked in
     * "member_tree" plus members reached through checked properties in "custom_tree". Unlike
     * getSelectedEntityRangeFromEntry, directly checked ids are not validated against the member
     * cache.
     */
    public Map<Long, Integer> getDimMemMap() {
        DynamicObject dimObj = (DynamicObject) getModel().getValue("dimlist");
        Long dimId = dimObj.getLong("id");
        Long dimViewId = (Long) getValue("dimview", "id");
        int showScope = Integer.parseInt(getValue("showscope", null).toString());

        Map<Long, Integer> dimMemMap = new HashMap<>(16);
        //所有选中的节点
        TreeView memberTree = getControl("member_tree");
        List<String> checkedMemberIds = memberTree.getTreeState().getCheckedNodeIds();
        if (CollectionUtils.isNotEmpty(checkedMemberIds)) {
            for (String id : checkedMemberIds) {
                Long memberId = IDUtils.toLong(id);
                if (dimMemMap.size() > 100000) {
                    throw new KDBizException(ResManager.loadKDString("待添加记录数量不能超过10万，请缩小范围。", "ApproveTypeUtils_30",
                            "epm-eb-business"));
                }
                dimMemMap.put(memberId, showScope);
            }
        }

        TreeView customTree = getControl("custom_tree");
        List<String> checkedCustomIds = customTree.getTreeState().getCheckedNodeIds();
        if (CollectionUtils.isNotEmpty(checkedCustomIds)) {
            MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(getModelId());
            for (String customId : checkedCustomIds) {
                Long propId = IDUtils.toLong(customId);
                CustomPropertyValue propertyValue = memberPropCache.getPropertyValue(propId);
                if (propertyValue == null) {
                    continue;
                }
                List<Member> memberList = memberPropCache.getMembersByPropValues(dimId, dimViewId, propertyValue.getId());
                for (Member member : memberList) {
                    Long memberId = member.getId();
                    // A member that is already present keeps its entry, and the property expansion
                    // shares the same size limit as the direct selections.
                    if (dimMemMap.containsKey(memberId)) {
                        continue;
                    }
                    if (dimMemMap.size() > 100000) {
                        throw new KDBizException(ResManager.loadKDString("待添加记录数量不能超过10万，请缩小范围。", "ApproveTypeUtils_30",
                                "epm-eb-business"));
                    }
                    dimMemMap.put(memberId, showScope);
                }
            }

        }

        return dimMemMap;
    }

    /**
     * Builds an ApproveTypeScope from the allocation rows and the form's number, audit type, main
     * dimension and dimension view. It returns null for an empty entry and throws when there are
     * more than 100000 rows.
     */
    public ApproveTypeScope buildHasAllocateRecords() {
        DynamicObjectCollection allocatedEntity = getModel().getEntryEntity("entryentity_allocate");
        if (CollectionUtils.isEmpty(allocatedEntity)) {
            return null;
        }
        if (allocatedEntity.size() > 100000) {
            throw new KDBizException(ResManager.loadKDString("已选范围记录数量不能超过10万，请缩小范围。", "ApproveTypeUtils_31",
                    "epm-eb-business"));
        }
        ApproveTypeScope approveTypeScope = new ApproveTypeScope();
        approveTypeScope.setNumber((String) getValue("number", null));
        approveTypeScope.setAuditType((String) getValue("audittype", null));
        approveTypeScope.setMainDim((String) getValue("dimlist", "number"));
        approveTypeScope.setDimViewId((Long) getValue("dimview", "id"));

        Set<Long> tempIds = new HashSet<>(16);
        Map<Long, Integer> dimMemMap = new HashMap<>(16);
        Set<String> tempMembers = new HashSet<>(16);
        for (DynamicObject allocateEntry : allocatedEntity) {
            String allocateSign = allocateEntry.getString("allocatesign");
            // Only the template id and entity id are used from the sign; the middle template-type
            // part is ignored in this method.
            String[] split = allocateSign.split("!");
            if (split.length != 3) {
                continue;
            }
            Long templateId = IDUtils.toLong(split[0]);
            if (IDUtils.isNotNull(templateId)) {
                tempIds.add(templateId);
            }
            Long entityId = IDUtils.toLong(split[2]);
            String entityRange = allocateEntry.getString("entityrange");
            if (IDUtils.isNotNull(entityId)) {
                // entityrange must parse as an int, and a later row with the same entity id
                // replaces the earlier range.
                dimMemMap.put(entityId, Integer.parseInt(entityRange));
            }
            // Only for the TEMP_ORG audit type, each row is also kept as a "template!entity!range"
            // key, so the pairing of template and entity is preserved alongside the separate id
            // sets.
            if (ApprovalTypeScopeEnum.TEMP_ORG.getCode().equals(approveTypeScope.getAuditType())) {
                tempMembers.add(templateId + "!" + entityId + "!" + entityRange);
                approveTypeScope.setTempMembers(tempMembers);
            }
        }
        approveTypeScope.setTempIds(tempIds);
        approveTypeScope.setDimMemMap(dimMemMap);
        return approveTypeScope;
    }
}
