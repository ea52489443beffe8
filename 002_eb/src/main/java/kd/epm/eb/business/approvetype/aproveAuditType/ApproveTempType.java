/*
 * Handles approval-type allocation when the scope is made of templates alone. Selected or stored
 * templates are gathered into one AllocateDetailRecord, kept as the first template record of an
 * AllocateRecord. From there they are written to the form's "entryentity_allocate" grid, to
 * persisted entry rows, or to member-quote records. Wherever a template id is written or read
 * back, the type code is compared with TemplateTypeEnum.APPLY's old code to choose between the
 * "applytemplate" and "template" fields. bindEntityCols returns 0 and loadOtherTree does nothing.
 */
package kd.epm.eb.business.approvetype.aproveAuditType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.approveBill.Entity.AllocateDetailRecord;
import kd.epm.eb.common.approveBill.Entity.AllocateRecord;
import kd.epm.eb.common.approvetype.ApproveTypeScope;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.pojo.TemplateEntryPojo;
import kd.epm.eb.common.templateperm.TemplateTypeEnum;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.IDUtils;

/**
 * 模板维度的审批绑定结构类型
 */
public class ApproveTempType extends ApproveMixType {


    public ApproveTempType(IFormView view, IDataModel model) {
        super(view, model);
    }

    /**
     * Appends one grid row per template of the first detail record, after any rows already in the
     * grid. Name, number and type come from templateBaseInfo, looked up by template id. The rows
     * are filled between beginInit and endInit, and then updateView refreshes the grid.
     */
    @Override
    public void addToHasAllocateRecordEntry(AllocateRecord toAllocateRecord, Map<Long, TemplateEntryPojo> templateBaseInfo, Long viewId) {
        List<AllocateDetailRecord> templateRecords = toAllocateRecord.getTemplateRecords();
        if (templateRecords.size() == 0) {
            return;
        }
        AllocateDetailRecord allocateDetailRecord = templateRecords.get(0);
        List<TemplateEntryPojo> templates = allocateDetailRecord.getTemplates();
        if (CollectionUtils.isEmpty(templates)) {
            return;
        }
        // The row count is read before the batch insert, so the new rows start at index count.
        // With 3 existing rows and 2 templates, the loop fills rows 3 and 4.
        int count = getModel().getEntryEntity("entryentity_allocate").getRowCount();
        getModel().beginInit();
        getModel().getDataEntity(true);
        getModel().batchCreateNewEntryRow("entryentity_allocate", templates.size());
        DynamicObjectCollection entry = getModel().getEntryEntity("entryentity_allocate");
        for (int i = 0; i < templates.size(); i++) {
            TemplateEntryPojo template = templates.get(i);
            TemplateEntryPojo templateInfo = templateBaseInfo.get(template.getId());
            DynamicObject object = entry.get(count + i);
            object.set("tempname", templateInfo.getName());
            object.set("tempnumber", templateInfo.getNumber());
            object.set("temptype", templateInfo.getType());
            // The sign joins id, type and a trailing "0" with "!". A template with id 1001 and
            // type T gives "1001!T!0", the same format bindAllocateRecord writes.
            object.set("allocatesign", template.getId() + "!" + template.getType() + "!" + "0");
        }
        getModel().endInit();
        getView().updateView("entryentity_allocate");
    }

    /**
     * Adds one row to records for each template in the first detail record, so at least one
     * template record must exist. Every row is stamped with the given audit type and data version.
     */
    @Override
    public void fillAllocateEntry(AllocateRecord allocateRecord, DynamicObjectCollection records, long curDataVersion, String type) {
        List<AllocateDetailRecord> detailRecords = allocateRecord.getTemplateRecords();
        AllocateDetailRecord detailRecord = detailRecords.get(0);
        List<TemplateEntryPojo> templates = detailRecord.getTemplates();
        for (TemplateEntryPojo template : templates) {
            DynamicObject newRow = records.addNew();
            String templateType = template.getType();
            // For apply templates the id goes into "applytemplate"; for every other type it goes
            // into "template". checkDetailDataChanged and getMemberQuotes read it back by the same
            // rule.
            if (TemplateTypeEnum.APPLY.getOldCode().equals(templateType)) {
                newRow.set("applytemplate", template.getId());
            } else {
                newRow.set("template", template.getId());
            }
            newRow.set("templatetype", templateType);
            newRow.set("audittype", type);
            newRow.set("dataversion", curDataVersion);
        }
    }

    /**
     * Wraps the templates selected on the form in a single detail record. It also narrows qFilter
     * to those template ids, so the query and the returned record cover the same templates.
     */
    @Override
    public AllocateRecord buildToAllocateRecordAndFilter(QFilter qFilter) {
        AllocateRecord record = new AllocateRecord();
        AllocateDetailRecord detailRecord = new AllocateDetailRecord();
        List<TemplateEntryPojo> templates = getSelectedTemplates(null);
        detailRecord.setTemplates(templates);
        record.addTemplateRecord(detailRecord);
        addTemplateQFilter(qFilter, templates.stream().map(template -> template.getId()).collect(Collectors.toList()));
        return record;
    }

    /**
     * Collects every template into the first detail record, creating that record and its list on
     * first use. Only templateId and templateType are used here; the entity and view arguments are
     * ignored.
     */
    @Override
    protected void buildDetailRecords(AllocateRecord record, Set<Long> toQueryTemplates, Set<Long> toQueryEntities,
                                      QFilter qFilter, Long templateId, String templateType, Long entityId, String entityRange, Long dimViewId) {
        List<AllocateDetailRecord> templateRecords = record.getTemplateRecords();
        AllocateDetailRecord detailRecord;
        if (templateRecords.size() == 0) {
            detailRecord = new AllocateDetailRecord();
            record.addTemplateRecord(detailRecord);
        } else {
            detailRecord = templateRecords.get(0);
        }
        List<TemplateEntryPojo> templates = detailRecord.getTemplates();
        if (templates == null) {
            templates = new ArrayList<>(16);
            detailRecord.setTemplates(templates);
        }
        templates.add(new TemplateEntryPojo(templateId, templateType));
        // A template id is queued for lookup only when a filter is present and IDUtils treats the
        // id as set.
        if (qFilter != null && IDUtils.isNotNull(templateId)) {
            toQueryTemplates.add(templateId);
        }
    }

    /**
     * Passes the template panel, the number and name columns, and tabap1 through changeVisible.
     */
    @Override
    protected void setPanelVisible(List<String> unVisiblePanels, List<String> visiblePanels) {
        changeVisible(unVisiblePanels, visiblePanels, "temp_panel");
        changeVisible(unVisiblePanels, visiblePanels, "tempnumber");
        changeVisible(unVisiblePanels, visiblePanels, "tempname");
        changeVisible(unVisiblePanels, visiblePanels, "tabap1");
    }

    @Override
    protected void loadOtherTree(Long bizModelId) {

    }

    /**
     * Groups database rows by pkId. The first row of each pk creates the detail record, registers
     * it in recordMap and allocateRecord, and sets its id, name and version. Later rows with the
     * same pk only append their template. For example, rows (pk 7, template 1), (pk 7, template 2)
     * and (pk 8, template 3) give two records holding [1, 2] and [3].
     */
    @Override
    public void buildAllocatedRecordFromDB(Map<Long, AllocateDetailRecord> recordMap, AllocateRecord allocateRecord,
                                           long pkId, long templateId, String templateType,
                                           long entityId, String range, String name, long dataVersion, Long dimViewId) {
        AllocateDetailRecord detailRecord = recordMap.get(pkId);
        if (detailRecord == null) {
            detailRecord = new AllocateDetailRecord();
            recordMap.put(pkId, detailRecord);
            allocateRecord.addTemplateRecord(detailRecord);
            detailRecord.setRecordId(pkId);
            detailRecord.setRecordName(name);
            detailRecord.setRecordVersion(dataVersion);
        }
        List<TemplateEntryPojo> templates = detailRecord.getTemplates();
        if (templates == null) {
            templates = new ArrayList<>(16);
            detailRecord.setTemplates(templates);
        }
        templates.add(new TemplateEntryPojo(templateId, templateType));
    }

    /**
     * There is no entity column in this scope, so 0 is returned for every row.
     */
    @Override
    protected Long bindEntityCols(DynamicObject entry, Long modelId, int row) {
        return 0L;
    }

    /**
     * A record counts as empty only when it is null or has no template records. A detail record
     * whose template list is empty still counts as data.
     */
    @Override
    public boolean isRecordEmpty(AllocateRecord allocateRecord) {
        return allocateRecord == null || allocateRecord.getTemplateRecords().size() == 0;
    }

    /**
     * With no detail records, the data has changed only if stored rows exist. Otherwise a change
     * in size means changed; when sizes match, each stored row's id must appear in the in-memory
     * list. For example, stored [5, 6] against memory [5, 7] have equal sizes, but 6 is missing,
     * so the result is true.
     */
    @Override
    public boolean checkDetailDataChanged(List<DynamicObject> curVersionRecords, AllocateRecord allocateRecord) {
        List<AllocateDetailRecord> detailRecords = allocateRecord.getTemplateRecords();
        if (detailRecords == null || detailRecords.size() == 0) {
            return curVersionRecords.size() != 0;
        }
        AllocateDetailRecord detailRecord = detailRecords.get(0);
        List<TemplateEntryPojo> templates = detailRecord.getTemplates();
        List<Long> templateIds = templates.stream().map(templateEntry -> templateEntry.getId()).collect(Collectors.toList());
        if (curVersionRecords.size() != templates.size()) {
            return true;
        }
        for (DynamicObject curVersionRecord : curVersionRecords) {
            // The stored id is taken from applytemplate.id or template.id, using the same type
            // test used when the rows were written.
            long template = TemplateTypeEnum.APPLY.getOldCode().equals(curVersionRecord.getString("templatetype"))
                    ? curVersionRecord.getLong("applytemplate.id") : curVersionRecord.getLong("template.id");
            if (!templateIds.contains(template)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds one MemberQuoteDao per row so that each referenced template is recorded as used by
     * this approve type (pkId). Apply templates are quoted as APPLYTEMPLATE and all others as
     * TEMPLATE.
     */
    @Override
    public List<MemberQuoteDao> getMemberQuotes(DynamicObjectCollection records, Long pkId, Long modelId) {
        List<MemberQuoteDao> memberQuotes = new ArrayList<>(16);
        for (DynamicObject record : records) {
            String templateType = record.getString("templatetype");
            Object template;
            MemberTypeEnum memberTypeEnum;
            if (TemplateTypeEnum.APPLY.getOldCode().equals(templateType)) {
                template = record.get("applytemplate");
                memberTypeEnum = MemberTypeEnum.APPLYTEMPLATE;
            } else {
                template = record.get("template");
                memberTypeEnum = MemberTypeEnum.TEMPLATE;
            }
            long templateId = 0L;
            // The template field may hold a loaded object or a bare id. Rows holding anything
            // else, such as null, are skipped and produce no quote.
            if (template instanceof DynamicObject) {
                templateId = ((DynamicObject)template).getLong("id");
            } else if (template instanceof Long) {
                templateId = ConvertUtils.toLong(template);
            } else {
                continue;
            }
            memberQuotes.add(new MemberQuoteDao(modelId, 0L, 0L, templateId, memberTypeEnum, MemberQuoteResourceEnum.APPROVE_TYPE, pkId));
        }

        return memberQuotes;
    }

    /**
     * Removes, in place, every template already found in the record built by
     * buildHasAllocateRecords(null). Matching relies on TemplateEntryPojo equality. If any record
     * or list along the way is missing, the to-allocate templates are left unchanged.
     */
    @Override
    public void removeHasAllocateRecords(AllocateRecord toAllocateRecord) {
        if (toAllocateRecord == null) {
            return;
        }
        List<AllocateDetailRecord> templateRecords = toAllocateRecord.getTemplateRecords();
        if (templateRecords == null || templateRecords.size() == 0) {
            return;
        }
        AllocateDetailRecord detailRecord = templateRecords.get(0);
        List<TemplateEntryPojo> templates = detailRecord.getTemplates();
        if (templates == null) {
            return;
        }
        AllocateRecord record = buildHasAllocateRecords(null);
        if (record == null) {
            return;
        }
        List<AllocateDetailRecord> otherTemplateRecords = record.getTemplateRecords();
        if (otherTemplateRecords == null || otherTemplateRecords.size() == 0) {
            return;
        }
        AllocateDetailRecord otherDetailRecord = otherTemplateRecords.get(0);
        List<TemplateEntryPojo> otherTemplates = otherDetailRecord.getTemplates();
        if (otherTemplates == null) {
            return;
        }
        templates.removeAll(otherTemplates);
    }

    /**
     * Rebuilds the allocation grid from entryEntity. A null or empty input returns before the grid
     * is cleared, so existing rows are kept.
     */
    @Override
    public void bindAllocateRecord(List<DynamicObject> entryEntity, Long modelId) {
        if (entryEntity == null || entryEntity.size() == 0) {
            return;
        }
        getModel().deleteEntryData("entryentity_allocate");
        for (DynamicObject entry : entryEntity) {
            int row = getModel().createNewEntryRow("entryentity_allocate");
            TemplateEntryPojo temp = bindTemplateCols(entry, row);
            // When bindTemplateCols returns null, the new row stays in the grid but gets no
            // allocatesign.
            if (temp == null) {
                continue;
            }
            getModel().setValue("allocatesign", temp.getId() + "!" + temp.getType() + "!" + "0", row);
        }
    }

    /**
     * Only the number, the audit type and the template ids are set on the scope. The number and
     * audit type are read from form values; the template ids come from getTempIds.
     */
    @Override
    public ApproveTypeScope buildApproveTypeScope() {
        ApproveTypeScope approveTypeScope = new ApproveTypeScope();
        approveTypeScope.setNumber((String)getValue("number", null));
        approveTypeScope.setAuditType((String)getValue("audittype", null));
        approveTypeScope.setTempIds(getTempIds());
        return approveTypeScope;
    }
}
