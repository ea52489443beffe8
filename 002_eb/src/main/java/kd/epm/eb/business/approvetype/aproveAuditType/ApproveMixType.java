/*
 * Configures an approval scheme type that pairs budget or apply templates with main-entity
 * members, each pair carrying a member range. Selections are read from the form model and expanded
 * into a template-by-entity cross product of AllocateDetailRecord objects inside an
 * AllocateRecord. Those records are then written to allocation entry rows, to persisted records,
 * or to an ApproveTypeScope of "template!member!range" keys capped at 100000. The template
 * selection tree is built from budget catalogs plus a separate apply-template branch and cached
 * compressed in the page cache. Member trees are rebuilt when the display mode switches among
 * number, name or both, and entity tree loading is delegated to ApproveEntityType over the same
 * view and model.
 */
package kd.epm.eb.business.approvetype.aproveAuditType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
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
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.pojo.BasedataPojo;
import kd.epm.eb.common.pojo.TemplateEntryPojo;
import kd.epm.eb.common.templateperm.TemplateTypeEnum;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.compress.NewGzipUtils;

/**
 * 混合型审批方案类型
 */
public class ApproveMixType extends ApproveBaseType {

    /**
     * The view and model are handed to the base type; the methods here read them back through
     * getView, getModel and getControl.
     */
    public ApproveMixType(IFormView view, IDataModel model) {
        super(view, model);
    }

    /**
     * Writes one new row per mix record into records. The audittype and dataversion values are the
     * same for every row. The range integer is stored as its string form, e.g. range 3 becomes
     * "3", which checkDetailDataChanged later parses back with Integer.parseInt.
     */
    @Override
    public void fillAllocateEntry(AllocateRecord allocateRecord, DynamicObjectCollection records, long curDataVersion, String type) {
        List<AllocateDetailRecord> detailRecords = allocateRecord.getMixRecords();
        for (AllocateDetailRecord detailRecord : detailRecords) {
            DynamicObject newRow = records.addNew();
            newRow.set("template", detailRecord.getTemplate());
            newRow.set("entity", detailRecord.getEntity());
            newRow.set("entity_range", detailRecord.getRange().toString());
            newRow.set("audittype", type);
            newRow.set("dataversion", curDataVersion);
        }
    }

    /**
     * Produces one member-quote entry for each record whose entity id is neither null nor 0. All
     * entries are tied to the dimension chosen in dimlist, the given model and the APPROVE_TYPE
     * resource keyed by pkId. With no dimension selected the list comes back empty.
     */
    @Override
    public List<MemberQuoteDao> getMemberQuotes(DynamicObjectCollection records, Long pkId, Long modelId) {
        List<MemberQuoteDao> memberQuotes = new ArrayList<>(16);
        DynamicObject dimObj = (DynamicObject) this.getModel().getValue("dimlist");
        if (dimObj != null) {
            Long dimId = dimObj.getLong("id");
            for (DynamicObject record : records) {
                Long orgId = record.getLong("entity");
                if (orgId != null && !orgId.equals(0L)) {
                    memberQuotes.add(new MemberQuoteDao(modelId, 0L, dimId, orgId, MemberTypeEnum.MEMBER,
                            MemberQuoteResourceEnum.APPROVE_TYPE, pkId));
                }
            }
        }
        return memberQuotes;
    }

    /**
     * Expands the selected templates and entity ranges into their full cross product, e.g. 2
     * templates and 3 entity ranges give 6 mix records. It also adds template-id and entity-id
     * conditions to the caller's qFilter.
     */
    @Override
    public AllocateRecord buildToAllocateRecordAndFilter(QFilter qFilter) {
        AllocateRecord record = new AllocateRecord();
        // 从明细分录中获取已选模板、主实体成员范围
        List<TemplateEntryPojo> templates = getSelectedTemplates(null);
        Map<Long, ApproveTypeMainDim> entityRange = getSelectedEntityRangeFromEntry();
        for (TemplateEntryPojo template : templates) {
            // Each pass of the inner loop creates a fresh detail record, so the same entity key
            // appears once per template. The map key is the entity member id, and the value
            // supplies scope, number and name.
            entityRange.forEach((key, value) -> {
                AllocateDetailRecord detailRecord = new AllocateDetailRecord();
                // 使用类型关联主实体成员
                detailRecord.setEntity(key);
                detailRecord.setRange(value.getScope());
                detailRecord.setMemberNumber(value.getMemberNumber());
                detailRecord.setMemberName(value.getMemberName());
                detailRecord.setTemplate(template.getId());
                detailRecord.setDimViewId(this.getViewId());
                record.addMixRecord(detailRecord);
                // 同时记录成员范围
                Map<Long, Integer> entityRangeMap = detailRecord.getEntityRangeMap();
                if (entityRangeMap == null) {
                    entityRangeMap = new HashMap<>(16);
                    detailRecord.setEntityRangeMap(entityRangeMap);
                }
                entityRangeMap.put(key, value.getScope());
            });
        }
        // 添加模板过滤条件
        addTemplateQFilter(qFilter, templates.stream().map(template -> template.getId()).collect(Collectors.toList()));
        // 添加实体成员过滤条件
        addEntityQFilter(entityRange.keySet(), qFilter);
        return record;
    }

    /**
     * Adds one mix record for a stored template/entity pair and collects the non-null template and
     * entity ids into the two sets the caller passes in. The entityRange argument must be a
     * numeric string, otherwise Integer.parseInt throws NumberFormatException.
     */
    @Override
    protected void buildDetailRecords(AllocateRecord record, Set<Long> toQueryTemplates, Set<Long> toQueryEntities, QFilter qFilter, Long templateId, String templateType, Long entityId, String entityRange, Long dimViewId) {
        AllocateDetailRecord detailRecord = new AllocateDetailRecord();
        detailRecord.setDimViewId(dimViewId);
        detailRecord.setTemplate(templateId);
        detailRecord.setEntity(entityId);
        detailRecord.setRange(Integer.parseInt(entityRange));
        record.addMixRecord(detailRecord);
        if (IDUtils.isNotNull(templateId)) {
            toQueryTemplates.add(templateId);
        }
        if (IDUtils.isNotNull(entityId)) {
            toQueryEntities.add(entityId);
        }
    }

    /**
     * Passes seven control keys, covering the template and entity panels and the allocate entry
     * columns, to changeVisible together with both lists.
     */
    @Override
    protected void setPanelVisible(List<String> unVisiblePanels, List<String> visiblePanels) {
        changeVisible(unVisiblePanels, visiblePanels, "temp_panel");
        changeVisible(unVisiblePanels, visiblePanels, "entity_panel2");
        changeVisible(unVisiblePanels, visiblePanels, "showwaypanel");
        changeVisible(unVisiblePanels, visiblePanels, "tempnumber");
        changeVisible(unVisiblePanels, visiblePanels, "tempname");
        changeVisible(unVisiblePanels, visiblePanels, "entity_name");
        changeVisible(unVisiblePanels, visiblePanels, "entityrange");
    }

    /**
     * Loads the template tree first, then the entity tree through a separate ApproveEntityType
     * bound to the same view and model.
     */
    @Override
    public void loadTree(Long bizModelId) {
        loadTemplateTree(bizModelId);
        loadOtherTree(bizModelId);
    }

    /**
     * Builds an ApproveEntityType over this type's view and model only to reuse its tree loading.
     */
    protected void loadOtherTree(Long bizModelId) {
        ApproveEntityType approveEntityType = new ApproveEntityType(this.getView(), this.getModel());
        approveEntityType.loadTree(bizModelId);
    }

    /**
     * Rebuilds one persisted mix record, keeping its record id, name and version alongside
     * template, entity and range. The range is stored as text and is parsed back to an integer
     * here.
     */
    @Override
    public void buildAllocatedRecordFromDB(Map<Long, AllocateDetailRecord> recordMap, AllocateRecord allocateRecord, long pkId, long templateId, String templateType, long entityId, String range, String name, long dataVersion, Long dimViewId) {
        AllocateDetailRecord detailRecord = new AllocateDetailRecord();
        detailRecord.setRecordId(pkId);
        detailRecord.setRecordName(name);
        detailRecord.setTemplate(templateId);
        detailRecord.setEntity(entityId);
        detailRecord.setRecordVersion(dataVersion);
        detailRecord.setRange(Integer.parseInt(range));
        detailRecord.setDimViewId(dimViewId);
        allocateRecord.addMixRecord(detailRecord);
    }

    /**
     * Appends one allocate entry row per mix record after the rows already present. The
     * templateBaseInfo map must hold an entry for every template id in the records, since the
     * template name, number and type are read from it.
     */
    @Override
    public void addToHasAllocateRecordEntry(AllocateRecord toAllocateRecord, Map<Long, TemplateEntryPojo> templateBaseInfo, Long viewId) {
        List<AllocateDetailRecord> fixRecords = toAllocateRecord.getMixRecords();
        if (CollectionUtils.isEmpty(fixRecords)) {
            return;
        }
        // The row count is taken before the batch insert, so new row i lands at index count + i.
        // For example, with 4 existing rows and 3 records the new rows are 4, 5 and 6.
        int count = this.getModel().getEntryEntity("entryentity_allocate").getRowCount();
        // Values are set directly on the entry objects between beginInit and endInit, and the
        // entry grid is refreshed once afterwards with updateView.
        this.getModel().beginInit();
        this.getModel().getDataEntity(true);
        this.getModel().batchCreateNewEntryRow("entryentity_allocate", fixRecords.size());
        DynamicObjectCollection entry = this.getModel().getEntryEntity("entryentity_allocate");
        for (int i = 0; i < fixRecords.size(); i++) {
            AllocateDetailRecord fixRecord = fixRecords.get(i);
            Long template = fixRecord.getTemplate();
            Long entityId = fixRecord.getEntity();
            Integer range = fixRecord.getRange();
            TemplateEntryPojo basedataPojo = templateBaseInfo.get(template);
            DynamicObject object = entry.get(count + i);
            object.set("tempname", basedataPojo.getName());
            object.set("tempnumber", basedataPojo.getNumber());
            object.set("temptype", basedataPojo.getType());
            object.set("entity_name", fixRecord.getMemberName());
            object.set("entity_number", fixRecord.getMemberNumber());
            object.set("entityrange", range.toString());
            // The allocatesign value joins template id, template type and entity id with "!", e.g.
            // template 11, type T and entity 22 give "11!T!22". The bindAllocateRecord method
            // builds the same key.
            object.set("allocatesign", template + "!" + basedataPojo.getType() + "!" + entityId);
        }
        this.getModel().endInit();
        getView().updateView("entryentity_allocate");
    }

    /**
     * Replaces the allocate entry rows with one row per stored entry. A null or empty list returns
     * early and leaves the existing rows untouched.
     */
    @Override
    public void bindAllocateRecord(List<DynamicObject> entryEntity, Long modelId) {
        if (entryEntity == null || entryEntity.size() == 0) {
            return;
        }
        this.getModel().deleteEntryData("entryentity_allocate");
        for (DynamicObject entry : entryEntity) {
            int row = this.getModel().createNewEntryRow("entryentity_allocate");
            // 分录里没有类型默认为预算模板
            TemplateEntryPojo temp = bindTemplateCols(entry, row);
            if (temp == null) {continue;}
            Long entityId = bindEntityCols(entry, modelId, row);
            this.getModel().setValue("allocatesign", temp.getId() + "!" + temp.getType() + "!" + entityId, row);
        }
    }

    /**
     * Treats a null record and a record with no mix records alike as empty.
     */
    @Override
    public boolean isRecordEmpty(AllocateRecord allocateRecord) {
        return allocateRecord == null || allocateRecord.getMixRecords().size() == 0;
    }

    /**
     * Reports a change when the counts differ, or when any current-version row has no mix record
     * with the same entity, template and range; otherwise it returns false. The entity_range
     * column must hold a numeric string.
     */
    @Override
    public boolean checkDetailDataChanged(List<DynamicObject> curVersionRecords, AllocateRecord allocateRecord) {
        List<AllocateDetailRecord> mixRecords = allocateRecord.getMixRecords();
        if (mixRecords.size() != curVersionRecords.size()) {
            return true;
        }
        for (DynamicObject curVersionRecord : curVersionRecords) {
            long entity = curVersionRecord.getLong("entity");
            long template = curVersionRecord.getLong("template");
            int range = Integer.parseInt(curVersionRecord.getString("entity_range"));
            boolean contain = false;
            for (AllocateDetailRecord mixRecord : mixRecords) {
                if (entity == mixRecord.getEntity() && template == mixRecord.getTemplate() && range == mixRecord.getRange()) {
                    contain = true;
                    break;
                }
            }
            if (!contain) {
                return true;
            }
        }
        return false;
    }

    /**
     * Picks the template column by type: an empty templatetype counts as the budget code, the
     * apply code reads applytemplate, and any other code reads template. It writes number, name
     * and type into the row and returns the id together with the resolved type.
     */
    protected TemplateEntryPojo bindTemplateCols(DynamicObject entry, int row) {
        String templateType = (StringUtils.isEmpty(entry.getString("templatetype"))) ? TemplateTypeEnum.BUDGET.getOldCode()
            : entry.getString("templatetype");
        DynamicObject template;
        if (TemplateTypeEnum.APPLY.getOldCode().equals(templateType)) {
            template = entry.getDynamicObject("applytemplate");
        } else {
            template = entry.getDynamicObject("template");
        }
        if (template == null) {return null;}
        this.getModel().setValue("tempnumber", template.getString("number"), row);
        this.getModel().setValue("tempname", template.getString("name"), row);
        this.getModel().setValue("temptype", templateType, row);
        return new TemplateEntryPojo(template.getLong("id"), templateType);
    }

    /**
     * Resolves the entity id first as a member of the Entity dimension in the current dimension
     * view, marking type "0", and failing that as a custom property value of the model, marking
     * type "1". When neither matches, name, number and type stay unset, but the range is still
     * written and the id is still returned.
     */
    protected Long bindEntityCols(DynamicObject entry, Long modelId, int row) {
        Long dimViewId = (Long) this.getValue("dimview", "id");
        long entityId = entry.getLong("entity");
        String entityRange = entry.getString("entity_range");
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), dimViewId, entityId);
        if (member != null) {
            this.getModel().setValue("entity_name", member.getName(), row);
            this.getModel().setValue("entity_number", member.getNumber(), row);
            this.getModel().setValue("type", "0", row);
        } else {
            MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelId);
            CustomPropertyValue propertyValue = memberPropCache.getPropertyValue(entityId);
            if (propertyValue != null) {
                this.getModel().setValue("entity_name", propertyValue.getName(), row);
                this.getModel().setValue("entity_number", propertyValue.getNumber(), row);
                this.getModel().setValue("type", "1", row);
            }
        }
        this.getModel().setValue("entityrange", entityRange, row);
        return entityId;
    }

    // 加载模板树
    protected void loadTemplateTree(Long bizModelId) {
        // Skips the whole build when the cached hasLoad_temp flag reads true; when the flag is
        // absent, the supplier yields false.
        if (getCache("hasLoad_temp", Boolean.class, () -> false)) {return;}

        Long modelId = this.getModelId();
        QFilter qFilter = new QFilter("model", "=", modelId);
        DynamicObjectCollection templateCatalogs = QueryServiceHelper.query("eb_templatecatalog",
                "id, number, name, parent, sequence", new QFilter[] {qFilter});
        Map<Long, List<Long>> relateMap = new HashMap<>(16);
        Map<Long, BasedataPojo> catalogInfos = new HashMap<>(16);
        List<Long> topCatalogs = new ArrayList<>(16);
        List<Long> catalogs = new ArrayList<>(16);
        Map<Long, Integer> catalogSeq = new HashMap<>(16);
        long rootCatalog = 0L;
        // The catalog with parent 0 and number "root" is only remembered, never indexed, so it
        // never becomes a node. Every other catalog is registered under its parent in relateMap,
        // with its name, number and sequence.
        for (DynamicObject templateCatalog : templateCatalogs) {
            long pkId = templateCatalog.getLong("id");
            long parentId = templateCatalog.getLong("parent");
            String number = templateCatalog.getString("number");
            if (parentId == 0L && "root".equals(number)) {
                rootCatalog = pkId;
                continue;
            }
            List<Long> childCatalogs = relateMap.computeIfAbsent(parentId, k -> new ArrayList<>(16));
            if (!childCatalogs.contains(pkId)) {childCatalogs.add(pkId);}
            catalogInfos.put(pkId, new BasedataPojo(pkId, templateCatalog.getString("name"), number));
            catalogs.add(pkId);
            catalogSeq.put(pkId, templateCatalog.getInt("sequence"));
        }

        // 获取业务场景关联的 数据集
        QFilter qFilter1 = new QFilter("businessmodel", "=", bizModelId);
        // Templates are limited to datasets of this model linked to bizModelId and to status "B"
        // or empty, ordered by number. Each one is appended to its catalog's list in relateMap, so
        // relateMap children mix catalog ids and template ids.
        DynamicObjectCollection datasets = QueryServiceHelper.query("eb_dataset", "id",
                new QFilter[] {qFilter, qFilter1});
        Set<Long> datasetIds = datasets.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
        QFilter qFilter2 = new QFilter("dataset", "in", datasetIds);
        qFilter2.and("templatestatus", "in", Arrays.asList("B", ""));
        DynamicObjectCollection templates = QueryServiceHelper.query("eb_templateentity",
                "id, number, name, templatecatalog, templatestatus", new QFilter[] {qFilter, qFilter2}, "number");
        Map<Long, BasedataPojo> templateInfos = new HashMap<>(16);
        templates.forEach(e -> {
            long pkId = e.getLong("id");
            long catalogId = e.getLong("templatecatalog");
            List<Long> containTemplates = relateMap.computeIfAbsent(catalogId, k -> new ArrayList<>(16));
            if (!containTemplates.contains(pkId)) {containTemplates.add(pkId);}
            templateInfos.put(pkId, new BasedataPojo(pkId, e.getString("name"), e.getString("number")));
        });

        // 根目录视为虚拟目录
        if (rootCatalog != 0L) {
            List<Long> rootRelates = relateMap.get(rootCatalog);
            if (rootRelates != null) {topCatalogs.addAll(rootRelates);}
        }
        int count = 0;
        TreeNode root = new TreeNode();
        root.setId("0");
        root.setParentid("");
        // The tree has node "0" at the top and budget node "1" always first below it. The apply
        // branch comes second, and only when getApplyTemplateNode returns one.
        root.setText(ResManager.loadKDString("全部", "ExecuteAnalyseUtil_2", "epm-eb-business", new Object[0]));
        List<TreeNode> children = new ArrayList<>(2);

        TreeNode budgetTreeNode = new TreeNode();
        // 为了确保 预算模板 在最上方
        budgetTreeNode.setId("1");
        budgetTreeNode.setText(ResManager.loadKDString("预算模板", "ReportSchemeEditPlugin_24",
                "epm-eb-formplugin", new Object[0]));
        children.add(budgetTreeNode);
        /*获取申报模板树*/
        TreeNode applyTreeNode = getApplyTemplateNode(modelId, bizModelId);
        int applyTempCount = 0;
        if (applyTreeNode != null) {
            Map<String, String> data = (Map<String, String>) applyTreeNode.getData();
            // The count that getApplyTemplateNode stores as a string on its root node data is
            // parsed back to an int here.
            applyTempCount = Integer.parseInt(data.get("templateCount"));
            applyTreeNode.setText(ResManager.loadKDString("申报模板", "ReportSchemeEditPlugin_25",
                    "epm-eb-formplugin", new Object[0]));
            children.add(applyTreeNode);
        }
        root.setChildren(children);

        // 按目录序号排序后放到末尾
        List<Long> _catalogs = catalogs.stream().filter(topCatalogs::contains).sorted((o1, o2) -> {
            Integer seq1 = catalogSeq.get(o1);
            Integer seq2 = catalogSeq.get(o2);
            if (seq1 == null) {return seq2 == null ? 0 : -1;}
            if (seq2 == null) {return 1;}
            return seq1.compareTo(seq2);
        }).collect(Collectors.toList());

        topCatalogs.removeAll(_catalogs);
        topCatalogs.addAll(_catalogs);
        List<TreeNode> budgetChildren = new ArrayList<>(16);
        // Each template reached adds one to count; catalogs with no templates beneath them are
        // dropped by buildTreeNodes.
        for (Long catalog : topCatalogs) {
            count += buildTreeNodes(budgetChildren, relateMap, catalogInfos, templateInfos, "0", catalog);
        }
        if (budgetChildren.size() != 0) {
            budgetTreeNode.setChildren(budgetChildren);
        }

        TreeView tempTree = this.getControl("temp_tree");
        tempTree.deleteAllNodes();
        tempTree.addNode(root);
        tempTree.expand("0");
        // The label_temp_all label shows the budget plus apply template counts, and
        // label_temp_focus resets to 0. The whole tree, including the apply branch, is cached as
        // gzip-compressed JSON under "temp_tree".
        updateLabelValue("label_temp_all", count + applyTempCount);
        updateLabelValue("label_temp_focus", 0);
        String cacheTreeNode = SerializationUtils.toJsonString(root);
        this.getView().getPageCache().put("temp_tree", NewGzipUtils.compress(cacheTreeNode));
    }

    /**
     * Recursively appends the node for curNodeId to children and returns how many templates lie at
     * or below it. Catalog ids are tried before template ids. A catalog is added only when its
     * subtree holds at least one template, so empty catalog chains vanish, and an id found in
     * neither map adds nothing and returns 0. Both node kinds carry templatetype "0" in their
     * data.
     */
    private int buildTreeNodes(List<TreeNode> children, Map<Long, List<Long>> relateMap,
        Map<Long, BasedataPojo> catalogInfos, Map<Long, BasedataPojo> templateInfos, String parentId, Long curNodeId) {
        TreeNode treeNode = new TreeNode();
        BasedataPojo basedataPojo = catalogInfos.get(curNodeId);
        if (basedataPojo != null) {
            treeNode.setId(String.valueOf(curNodeId));
            treeNode.setParentid(parentId);
            treeNode.setText(basedataPojo.getNumber() + " " + basedataPojo.getName());
            treeNode.setLeaf(false);
            Map<String, String> data = new HashMap<>(16);
            data.put("name", basedataPojo.getName());
            data.put("number", basedataPojo.getNumber());
            data.put("templatetype", "0");
            treeNode.setData(data);
            int count = 0;
            List<TreeNode> children_new = new ArrayList<>(16);
            List<Long> relates = relateMap.get(curNodeId);
            if (relates != null) {
                for (Long relate : relates) {
                    count += buildTreeNodes(children_new, relateMap, catalogInfos, templateInfos, String.valueOf(curNodeId),
                        relate);
                }
            }
            if (count != 0) {
                treeNode.setChildren(children_new);
                children.add(treeNode);
            }
            return count;
        }
        basedataPojo = templateInfos.get(curNodeId);
        if (basedataPojo != null) {
            treeNode.setId(String.valueOf(curNodeId));
            treeNode.setParentid(parentId);
            treeNode.setText(basedataPojo.getNumber() + " " + basedataPojo.getName());
            treeNode.setLeaf(true);
            Map<String, String> data = new HashMap<>(16);
            data.put("name", basedataPojo.getName());
            data.put("number", basedataPojo.getNumber());
            data.put("templatetype", "0");
            treeNode.setData(data);
            children.add(treeNode);
            return 1;
        }
        return 0;
    }

    /**
     * Builds a label from the name and number of a Member, CustomProperty, CustomPropertyValue, or
     * a name/number map such as the tree node data built here. Show type "1" gives the number, "2"
     * the name, and "3" both joined by a space. Any other show type, or any other object type,
     * gives an empty string.
     */
    protected String getShowValue(Object object, String showType) {
        String showValue = "";
        String name = "";
        String number = "";
        if (object instanceof Member) {
            Member member = (Member) object;
            name = member.getName();
            number = member.getNumber();
        } else if (object instanceof CustomProperty) {
            CustomProperty property = (CustomProperty) object;
            name = property.getName();
            number = property.getNumber();
        } else if (object instanceof CustomPropertyValue) {
            CustomPropertyValue propertyValue = (CustomPropertyValue) object;
            name = propertyValue.getName();
            number = propertyValue.getNumber();
        } else if (object instanceof Map) {
            Map<String, String> baseInfo = (Map<String, String>) object;
            name = baseInfo.getOrDefault("name", "");
            number = baseInfo.getOrDefault("number", "");
        }
        switch (showType) {
            case "1": showValue = number; break;
            case "2": showValue = name; break;
            case "3": showValue = number + " " + name; break;
        }
        return showValue;
    }

    /**
     * Builds the apply-template branch from templates with status "1" in the model and in the
     * datasets of bizRangeId. The templates are grouped by their templatetype column, which is
     * read under the alias templatecatalog and used as the catalog id. They are then hung under
     * catalog nodes loaded from eb_applytemplatelog. Returns null when no template matches, or
     * when no catalog has an empty or "0" parent.
     */
    private TreeNode getApplyTemplateNode(Long modelId, Long bizRangeId) {
        int templateCount = 0;
        List<Long> datasetIds = BusinessModelServiceHelper.getInstance().queryDataSetIds(bizRangeId);
        QFilter modelQf = new QFilter("model", "=", modelId);
        QFilter tempStatusQf = new QFilter("templatestatus", "=", "1");
        QFilter datasetQf = new QFilter("dataset", "in", datasetIds);
        Map<String, List<TreeNode>> map = new HashMap<>(16);
        boolean hasApplyTemplate = false;
        try (
            DataSet templateDataSet = QueryServiceHelper.queryDataSet("queryApplyTemplate", "eb_applytemplate",
                "id,name,number,templatetype as templatecatalog,templatestatus", new QFilter[] {modelQf, tempStatusQf, datasetQf}, "number")) {
            while(templateDataSet.hasNext()) {
                hasApplyTemplate = true;
                Row next = templateDataSet.next();
                TreeNode treeNode = new TreeNode();
                treeNode.setId(next.getString("id"));
                treeNode.setLongNumber(next.getString("number"));
                treeNode.setText(next.getString("number") + " " + next.getString("name"));
                Map<String, String> dataMap = new HashMap<>(3);
                dataMap.put("number", next.getString("number"));
                dataMap.put("name", next.getString("name"));
                dataMap.put("templatetype", "1");
                treeNode.setData(dataMap);
                List<TreeNode> treeNodes = map.get(next.getString("templatecatalog"));
                treeNode.setParentid(next.getString("templatecatalog"));
                if (treeNodes == null) {
                    treeNodes = new ArrayList<>(16);
                    map.put(next.getString("templatecatalog"), treeNodes);
                }
                treeNodes.add(treeNode);
                templateCount++;
            }
        }
        // 这里没有任何申报模板时，对申报模板的分类不需要展示在树中
        if (!hasApplyTemplate) {
            return null;
        }
        TreeNode rootNode = null;
        Map<String, TreeNode> catalogMap = new HashMap<>(16);
        try(
            DataSet catalogDataSet = QueryServiceHelper.queryDataSet("queryApplyTemplateCatalog", "eb_applytemplatelog",
            "id,name,number,parent", modelQf.toArray(), "level,sequence")) {
            while(catalogDataSet.hasNext()) {
                Row next = catalogDataSet.next();
                TreeNode treeNode = new TreeNode();
                treeNode.setId(next.getString("id"));
                treeNode.setLongNumber(next.getString("number"));
                treeNode.setText(next.getString("name"));
                Map<String, String> dataMap = new HashMap<>(16);
                dataMap.put("number", next.getString("number"));
                dataMap.put("name", next.getString("name"));
                dataMap.put("templatetype", "1");
                dataMap.put("noDetail", "true");
                treeNode.setData(dataMap);
                catalogMap.put(next.getString("id"),treeNode);
                String parent = next.getString("parent");
                if (StringUtils.isEmpty(parent) || "0".equals(parent)) {
                    // If several catalogs have an empty or "0" parent, the last one read becomes
                    // the returned root.
                    rootNode = treeNode;
                } else {
                    treeNode.setParentid(parent);
                    TreeNode treeNode1 = catalogMap.get(parent);
                    List<TreeNode> children = treeNode1.getChildren();
                    if (children == null) {
                        children = new ArrayList<>(16);
                        treeNode1.setChildren(children);
                    }
                    children.add(treeNode);
                }
                // Template lists attach by catalog id, and subcatalogs read later are appended to
                // this same list through getChildren.
                if (map.containsKey(next.getString("id"))) {
                    List<TreeNode> treeNodes = map.get(next.getString("id"));
                    treeNode.setChildren(treeNodes);
                }
            }
        }
        if (rootNode != null) {
            Map<String, String> data = (Map<String, String>) rootNode.getData();
            // The templateCount value counts every matching template, including templates whose
            // catalog id is not among the queried catalogs.
            data.put("templateCount", String.valueOf(templateCount));
        }
        return rootNode;
    }

    /**
     * Gathers the scheme number, audit type, main dimension number, dimension view, template ids
     * and member-to-range map into one scope, then precomputes every template-member-range key.
     * The product of template and member counts may not exceed 100000. For example, 400 templates
     * by 300 members is 120000 and throws KDBizException before any keys are built.
     */
    @Override
    public ApproveTypeScope buildApproveTypeScope() {
        DynamicObject dimObj = (DynamicObject) this.getModel().getValue("dimlist");
        String dimNumber = dimObj.getString("number");
        Long dimViewId = (Long)this.getValue("dimview", "id");
        ApproveTypeScope approveTypeScope = new ApproveTypeScope();
        approveTypeScope.setNumber((String) this.getValue("number", null));
        approveTypeScope.setAuditType((String) this.getValue("audittype", null));
        approveTypeScope.setMainDim(dimNumber);
        approveTypeScope.setDimViewId(dimViewId);
        Set<Long> tempIds = getTempIds();
        approveTypeScope.setTempIds(tempIds);
        Map<Long, Integer> dimMemMap = getDimMemMap();
        approveTypeScope.setDimMemMap(dimMemMap);
        int totalSize = tempIds.size() * dimMemMap.size();
        if (totalSize > 100000) {
            throw new KDBizException(ResManager.loadKDString("待添加记录数量不能超过10万，请缩小范围。",
                "ApproveTypeUtils_30", "epm-eb-business", new Object[0]));
        }
        Set<String> tempMembers = getTempMembers(tempIds, dimMemMap);
        approveTypeScope.setTempMembers(tempMembers);
        return approveTypeScope;
    }

    /**
     * Refreshes both the member tree and the custom-property tree with the new show type.
     */
    @Override
    public void updateTreeShowType(String showType) {
        updateTreeViewShowType("member_tree", showType);
        updateTreeViewShowType("custom_tree", showType);
    }

    /**
     * Works from the cached tree root rather than from the control, and returns silently when
     * nothing is cached. The checked ids are read before the nodes are deleted. The relabelled
     * tree is then re-added, matching nodes are re-checked and node "0" is expanded.
     */
    public void updateTreeViewShowType(String treeViewKey, String showType) {
        TreeNode memberRoot = getTreeNodeCache(treeViewKey);
        if (memberRoot == null) {return;}
        TreeView treeView = this.getControl(treeViewKey);
        // 重建树后按原选中节点恢复选中状态
        List<String> checkedNodeIds = treeView.getTreeState().getCheckedNodeIds();
        List<TreeNode> toCheckNodes = new ArrayList<>(16);
        updateNodeShowType(toCheckNodes, checkedNodeIds, memberRoot, showType, true);
        treeView.deleteAllNodes();
        treeView.addNode(memberRoot);
        treeView.checkNodes(toCheckNodes);
        treeView.expand("0");
    }

    /**
     * Relabels the node and its descendants depth-first; a node without data stops the walk, so
     * its children keep their old text. Once a node is queued for checking, needCheck turns false
     * for its subtree, so checked descendants of a checked node are not queued again.
     */
    public void updateNodeShowType(List<TreeNode> toCheckNodes, List<String> checkedNodeIds, TreeNode node, String showType, Boolean needCheck) {
        if (node == null) {return;}
        Object data = node.getData();
        if (data == null) {return;}
        node.setText(getShowValue(data, showType));
        if (needCheck && checkedNodeIds.contains(node.getId())) {
            toCheckNodes.add(node);
            needCheck = false;
        }
        List<TreeNode> children = node.getChildren();
        if (children != null) {
            for (TreeNode child : children) {
                updateNodeShowType(toCheckNodes, checkedNodeIds, child, showType, needCheck);
            }
        }
    }

    /**
     * Emits one key per template and member pair as "template!member!range", e.g. templates {5, 6}
     * and map {9→2} give "5!9!2" and "6!9!2". The set drops exact duplicates.
     */
    private Set<String> getTempMembers(Set<Long> tempIds, Map<Long, Integer> dimMemMap) {
        Set<String> tempMembers = new HashSet<>(16);
        tempIds.forEach(tempId -> {
            dimMemMap.forEach((memId, range) -> {
                tempMembers.add(tempId + "!" + memId + "!" + range);
            });
        });
        return tempMembers;
    }
}
