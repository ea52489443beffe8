/*
 * Provides the approval-type helpers for a budget model. It loads allocated approval-type rows
 * from eb_approvaltypeentity into an AllocateRecord, letting an ApproveBaseType subclass chosen by
 * audit-type code fill it. It then finds allocated records that clash with rows about to be
 * allocated, either by template id or by entity member ranges that share members, which it
 * resolves through the model cache. It also looks up or creates a model's default approval type,
 * resolves group-relation schemas for a submitting organisation, updates t_eb_approvalrelation
 * with direct SQL, and localises and constrains the Excel import template. The class keeps no
 * state apart from its singleton instance.
 */
package kd.epm.eb.business.approvetype;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.approvetype.aproveAuditType.ApproveBaseType;
import kd.epm.eb.business.approvetype.aproveAuditType.ApproveEntityType;
import kd.epm.eb.business.approvetype.aproveAuditType.ApproveMixType;
import kd.epm.eb.business.approvetype.aproveAuditType.ApproveTempType;
import kd.epm.eb.business.centralrelation.CentralRelationService;
import kd.epm.eb.common.applyTemplate.helper.ExcelHelper;
import kd.epm.eb.common.approveBill.Entity.AllocateDetailRecord;
import kd.epm.eb.common.approveBill.Entity.AllocateRecord;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.pojo.TemplateEntryPojo;
import kd.epm.eb.common.templateperm.TemplateTypeEnum;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;

import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.xssf.usermodel.XSSFDataValidationHelper;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Stateless helper reached through getInstance; each method works only on its arguments, the
 * database and the model caches.
 */
public class ApproveTypeUtils {
    /**
     * Eagerly created shared instance; it has no fields, so concurrent callers share no per-call
     * data.
     */
    private static final ApproveTypeUtils instance = new ApproveTypeUtils();

    public static ApproveTypeUtils getInstance() {
        return instance;
    }

    /**
     * 从审批类型中构建出 AllocatedRecord
     */
    public AllocateRecord buildAllocatedRecordFromDB(QFilter qFilter) {
        // Selecting entry fields alongside header fields returns one flat row per entry line, with
        // the header fields repeated on each row, so the loop below sees every entry separately.
        DynamicObjectCollection allocatedRecords = QueryServiceHelper.query("eb_approvaltypeentity",
                "id, name, dimview,audit_type, entryentity.template as template," +
                        " entryentity.applytemplate as applytemplate," +
                        " entryentity.templatetype as templatetype," +
                        "entryentity.entity as entity, entryentity.entity_range as range, curdataversion, entryentity.dataversion as dataversion, entryentity.audittype as audittype",
                new QFilter[]{qFilter});
        // Returns null rather than an empty record when nothing matches; matchingAllocateRecords
        // treats a null record as "no conflicts".
        if (CollectionUtils.isEmpty(allocatedRecords)) {
            return null;
        }
        // Shared by every row and every type instance in this call and handed to each subclass's
        // buildAllocatedRecordFromDB, which decides how rows are merged into allocateRecord.
        Map<Long, AllocateDetailRecord> recordMap = new HashMap<>(16);
        AllocateRecord allocateRecord = new AllocateRecord();
        // Caches one ApproveBaseType per header audit-type code, so rows of the same code reuse
        // one instance.
        Map<String, ApproveBaseType> approveTypeMap = new HashMap<>(16);
        for (DynamicObject allocatedRecord : allocatedRecords) {
            // A row is kept only when its entry's data version equals the header's current version
            // and the entry's audit type equals the header's; for example, curdataversion 3 with
            // entry dataversion 2 is skipped.
            long curDataVersion = allocatedRecord.getLong("curdataversion");
            long dataVersion = allocatedRecord.getLong("dataversion");
            String auditType = allocatedRecord.getString("audit_type");
            String audittype = allocatedRecord.getString("audittype");
            // 只取当前版本的审批类型
            if (curDataVersion != dataVersion || !auditType.equals(audittype)) {
                continue;
            }
            long pkId = allocatedRecord.getLong("id");

            String templateType = allocatedRecord.getString("templatetype");
            long templateId;
            // Apply-type entries keep their template id in applytemplate; every other template
            // type, including a null one, reads the template field.
            if (TemplateTypeEnum.APPLY.getOldCode().equals(templateType)) {
                templateId = allocatedRecord.getLong("applytemplate");
            } else {
                templateId = allocatedRecord.getLong("template");
            }
            long entityId = allocatedRecord.getLong("entity");
            String range = allocatedRecord.getString("range");
            String name = allocatedRecord.getString("name");
            Long viewId = allocatedRecord.getLong("dimview");

            // Instances created here get null view and model, because they only build records and
            // are not bound to a form.
            ApproveBaseType approveType = approveTypeMap.computeIfAbsent(auditType,
                    k -> getApproveType(auditType, null, null));
            // The view id is set again on each row, so a reused instance carries the view of the
            // most recent row it processed.
            approveType.setViewId(viewId);
            approveType.buildAllocatedRecordFromDB(recordMap, allocateRecord, pkId, templateId, templateType, entityId, range, name, dataVersion, viewId);
        }
        return allocateRecord;
    }

    /**
     * 匹配与待分配行冲突的已分配审批类型记录
     *
     * @param toAllocateMixRecords 当前选中的需要分配的行
     * @param allocatedRecord      某一个业务模型下已配置的审批类型的分配数据, 可能为空.
     */
    public List<AllocateDetailRecord> matchingAllocateRecords(List<AllocateDetailRecord> toAllocateMixRecords,
                                                              AllocateRecord allocatedRecord, Long modelId) {
        // The result is a plain list and can hold the same allocated record several times when it
        // clashes with more than one row.
        List<AllocateDetailRecord> matchingAllocateRecords = new ArrayList<>(16);
        if (allocatedRecord == null) {
            return matchingAllocateRecords;
        }

        List<AllocateDetailRecord> templateRecords = allocatedRecord.getTemplateRecords();
        List<AllocateDetailRecord> entityRecords = allocatedRecord.getEntityRecords();
        List<AllocateDetailRecord> mixRecords = allocatedRecord.getMixRecords();
        // Maps each template id to the record that lists it; if two template records list the same
        // id, put keeps the one seen later.
        Map<Long, AllocateDetailRecord> templateTypeNameMap = new HashMap<>(16);
        for (AllocateDetailRecord templateRecord : templateRecords) {
            List<TemplateEntryPojo> compareTemplates = templateRecord.getTemplates();
            if (CollectionUtils.isEmpty(compareTemplates)) {
                continue;
            }
            compareTemplates.forEach(e -> {
                AllocateDetailRecord record = templateTypeNameMap.put(e.getId(), templateRecord);
            });
        }

        // 成员类型
        // key: 成员ID + "!" + 范围
        Map<String, AllocateDetailRecord> entityTypeNameMap = new HashMap<>(16);
        // Keys join the entity id and the range index with "!", so entity 1001 with range 2
        // becomes "1001!2"; a duplicate key keeps the later record.
        for (AllocateDetailRecord entityRecord : entityRecords) {
            Map<Long, Integer> entityRangeMap = entityRecord.getEntityRangeMap();
            entityRangeMap.forEach((key, value) -> {
                AllocateDetailRecord record = entityTypeNameMap.put(key + "!" + value, entityRecord);
            });
        }

        // Each row is checked three ways: its template against template records, its entity range
        // against entity records, and both together against mix records.
        for (AllocateDetailRecord toAllocateMixRecord : toAllocateMixRecords) {
            Long template = toAllocateMixRecord.getTemplate();
            Long viewId = toAllocateMixRecord.getDimViewId();
            // The template lookup does not compare dimension views, so a template record clashes
            // whatever the row's view is.
            AllocateDetailRecord type = templateTypeNameMap.get(template);
            if (type != null) {
                matchingAllocateRecords.add(type);
            }
            Long entity = toAllocateMixRecord.getEntity();
            Integer range = toAllocateMixRecord.getRange();
            // Output buffer that the helper fills with the matching map key, so the clashing
            // entity record can be fetched; at most one entity record is added per row.
            StringBuilder conflictKey = new StringBuilder();
            if (checkMemberRangeConflict(entityTypeNameMap, entity, range, conflictKey, modelId, viewId)) {
                matchingAllocateRecords.add(entityTypeNameMap.get(conflictKey.toString()));
            }
            // A mix record clashes only when it has the same template, a matching or unset view,
            // and an entity range sharing at least one member with the row's range.
            for (AllocateDetailRecord mixRecord : mixRecords) {
                Long templateId = mixRecord.getTemplate();
                // The row's template is dereferenced here, so rows must carry a non-null template
                // id.
                if (!template.equals(templateId)) {
                    continue;
                }
                Long dimViewId = mixRecord.getDimViewId();
                // A mix record without a view id (per IDUtils.isNotNull) applies to every view;
                // one with a view id applies only to rows in the same view.
                if (IDUtils.isNotNull(dimViewId) && !dimViewId.equals(viewId)) {
                    continue;
                }
                Long entityId = mixRecord.getEntity();
                Integer rangeIndex = mixRecord.getRange();
                if (checkMemberRangeConflict(entity, range, entityId, rangeIndex, modelId, viewId)) {
                    matchingAllocateRecords.add(mixRecord);
                }
            }

        }
        return matchingAllocateRecords;
    }

    /**
     * Scans the entity-record keys in HashMap order and stops at the first clash, so when several
     * records overlap, which one is reported is not fixed.
     */
    private boolean checkMemberRangeConflict(Map<String, AllocateDetailRecord> entityTypeNameMap, Long entity, Integer range,
                                             StringBuilder conflictKey, Long modelId, Long viewId
    ) {
        if (CollectionUtils.isEmpty(entityTypeNameMap)) {
            return false;
        }
        for (Map.Entry<String, AllocateDetailRecord> entry : entityTypeNameMap.entrySet()) {
            String entityKey = entry.getKey();
            AllocateDetailRecord record = entry.getValue();
            Long dimViewId = record.getDimViewId();
            // Entity records bound to another view are skipped; records with no view id are
            // compared under the row's view.
            if (IDUtils.isNotNull(dimViewId) && !dimViewId.equals(viewId)) {
                continue;
            }
            // Turns the key back into its two parts, for example "1001!2" into entity 1001 and
            // range 2; a key without exactly one separator is ignored.
            String[] split = entityKey.split("!");
            if (split.length != 2) {
                continue;
            }
            if (checkMemberRangeConflict(entity, range, Long.parseLong(split[0]), Integer.parseInt(split[1]), modelId, viewId)) {
                conflictKey.append(entityKey);
                return true;
            }
        }
        return false;
    }

    /**
     * Expands both entity/range pairs into sets of member ids within the view and reports a clash
     * when they share any id; for example, {10, 11, 12} and {12} share 12, so the result is true.
     */
    private boolean checkMemberRangeConflict(Long entity, Integer range, Long entityId, Integer rangeIndex, Long modelId, Long viewId) {
        // Caches are fetched by model id on each pairwise check; the map scan above can call this
        // once per entity key.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelId);
        Set<Long> members = getMemberRange(entity, range, modelCacheHelper, memberPropCache, viewId);
        Set<Long> compareMembers = getMemberRange(entityId, rangeIndex, modelCacheHelper, memberPropCache, viewId);
        return CollectionUtils.checkIntersection(members, compareMembers);
    }

    /**
     * Resolves an entity id to a set of member ids in the Entity dimension of the given view.
     */
    private Set<Long> getMemberRange(Long entity, Integer range, IModelCacheHelper modelCacheHelper, MemberPropCache memberPropCache, Long viewId) {
        List<Member> members;
        String dimNumber = SysDimensionEnum.Entity.getNumber();
        Member member = modelCacheHelper.getMember(dimNumber, viewId, entity);
        // 单成员类型
        if (member == null) {
            Long dimId = modelCacheHelper.getDimension(dimNumber).getId();
            members = memberPropCache.getMembersByPropValues(dimId, viewId, entity);
        } else {
            // 标准成员类型
            members = modelCacheHelper.getMemberSort(dimNumber, viewId, member.getNumber(), range);
        }
        // Duplicate members collapse, because only membership matters to the intersection test.
        return members.stream().map(BaseCache::getId).collect(Collectors.toSet());
    }

    /**
     * Maps audit-type codes "0" (template), "1" (entity) and "2" (mix) to their subclasses; any
     * other value, null included, gets the base type. View and model may be null.
     */
    public ApproveBaseType getApproveType(String auditType, IFormView view, IDataModel model) {
        if ("0".equals(auditType)) {
            return new ApproveTempType(view, model);
        } else if ("1".equals(auditType)) {
            return new ApproveEntityType(view, model);
        } else if ("2".equals(auditType)) {
            return new ApproveMixType(view, model);
        } else {
            return new ApproveBaseType(view, model);
        }
    }

    /**
     * Finds the model's default approval type, meaning bizmodel 0, number "default" and status
     * "1". If none exists, it creates and saves one at once, and in both cases returns its id.
     */
    public Long getDefaultApproveType(Long modelId) {
        // 查询模型下是否存在默认的审批类型
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("bizmodel", "=", 0);
        qFilter.and("number", "=", "default");
        qFilter.and("status", "=", "1");
        DynamicObject approveType = QueryServiceHelper.queryOne("eb_approvaltypeentity", "id", new QFilter[]{qFilter});
        long defaultApproveType;
        if (approveType == null) {
            // The id is generated before saving so it can be returned without reloading the new
            // row.
            defaultApproveType = DB.genGlobalLongId();
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_approvaltypeentity");
            dynamicObject.set("id", defaultApproveType);
            dynamicObject.set("model", modelId);
            dynamicObject.set("number", "default");
            dynamicObject.set("name", ResManager.getLocaleString("默认审批类型", "ApproveTypeUtils_1", "epm-eb-business"));
            dynamicObject.set("desc", ResManager.getLocaleString("系统预置审批类型，适用于审核所有未关联审批类型的模板对应的报表；即，该类报表对应的审批单上都预置上该审批类型属性。", "ApproveTypeUtils_0", "epm-eb-business"));
            dynamicObject.set("status", "1");
            dynamicObject.set("versionstatus", "0");
            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        } else {
            defaultApproveType = approveType.getLong("id");
        }
        return defaultApproveType;
    }

    /**
     * Applies the same version and audit-type filter as buildAllocatedRecordFromDB, but the audit
     * type is given by the caller; input order is kept, and type must not be null.
     */
    public List<DynamicObject> filterCurVersionData(DynamicObjectCollection records, long curDataVersion, String type) {
        List<DynamicObject> curVersionRecords = new ArrayList<>(16);
        for (DynamicObject record : records) {
            long dataVersion = record.getLong("dataversion");
            String audittype = record.getString("audittype");
            if (curDataVersion != dataVersion || !type.equals(audittype)) {
                continue;
            }
            curVersionRecords.add(record);
        }
        return curVersionRecords;
    }

    /**
     * 获取集团关系方案关联的组织显示明细
     *
     * @param modelId          模型ID
     * @param centralSchemaIds 集团关系方案ID集合
     * @return {@code Map[centralSchemaId,显示字符串]}
     */
    public Map<Long, String> getCentralOrgMap(Long modelId, Set<Long> centralSchemaIds) {
        // The service returns the member set for each schema; only schemas present in that result
        // get an entry below.
        Map<Long, Set<Member>> centralRelationMap = CentralRelationService.getInstance().getCentralRelationEntities(modelId, centralSchemaIds);
        // 集团组织映射 {key: 集团关系方案ID value: 集团组织描述}
        Map<Long, String> centralOrgMap = new HashMap<>(centralRelationMap.size());
        for (Map.Entry<Long, Set<Member>> entry : centralRelationMap.entrySet()) {
            Long schemaId = entry.getKey();
            StringBuilder showName = new StringBuilder();
            for (Member member : entry.getValue()) {
                showName.append(member.getName()).append(";");
            }
            // Drops the trailing separator, so members A and B give "A;B;" and then "A;B".
            if (showName.length() > 0) {
                showName.deleteCharAt(showName.length() - 1);
            }
            String showNameStr = showName.toString();
            // Display text is cut to 75 characters and "..." is appended, so the stored value is
            // at most 78 characters long.
            if (showNameStr.length() > 75) {
                showNameStr = showNameStr.substring(0, 75) + "...";
            }
            centralOrgMap.put(schemaId, showNameStr);
        }
        return centralOrgMap;
    }

    /**
     * 获取会审的集团关系方案ID集合
     *
     * @param modelCacheHelper 缓存代理类
     * @param approveTypeId    审批类型ID
     * @param submitOrgId      当前填报单位Id
     * @param orgViewId        视图Id
     * @return 会审的集团关系方案ID集合
     */
    public Set<Long> getCentralSchemaIds(IModelCacheHelper modelCacheHelper, Long approveTypeId, Long submitOrgId, Long orgViewId) {
        // 审批类型不存在或者未配置集团主数据
        DynamicObject approveType = BusinessDataServiceHelper.loadSingleFromCache(approveTypeId, "eb_approvaltypeentity");
        // Returns null, not an empty set, when the type is missing or has no relation entries;
        // later paths can return an empty set, so callers must handle both.
        if (approveType == null) {
            return null;
        }
        DynamicObjectCollection centralRelationColl = approveType.getDynamicObjectCollection("entryentity_relation");
        if (CollectionUtils.isEmpty(centralRelationColl)) {
            return null;
        }
        // 集团层级和集团方案Id集合的映射(已启用的+相同维度视图)
        Map<Long, Set<Long>> budgetOrgSchemaMap = new HashMap<>(centralRelationColl.size());
        // 集团关系方案Id集合
        Set<Long> centralSchemaIds = new HashSet<>(centralRelationColl.size());

        // Builds a map from budget organisation to its schemas, limited to entries that are
        // enabled and in the requested view. It also directly collects the schemas configured for
        // the submitting organisation.
        for (DynamicObject centralRelation : centralRelationColl) {
            Long budgetOrgId = centralRelation.getLong("budgetorg.id");
            Long budgetOrgViewId = centralRelation.getLong("budgetorgview.id");
            Long schemaId = centralRelation.getLong("centralschema.id");
            boolean isValid = centralRelation.getBoolean("validstatus");
            // getLong yields a primitive boxed to a non-null Long, so equals is always safe here;
            // an entry with no view compares as 0.
            if (!isValid || !budgetOrgViewId.equals(orgViewId)) {
                continue;
            }
            Set<Long> schemaIds = budgetOrgSchemaMap.computeIfAbsent(budgetOrgId, v -> new HashSet<>(16));
            schemaIds.add(schemaId);

            // submitOrgId is dereferenced, so it must not be null.
            if (submitOrgId.equals(budgetOrgId)) {
                centralSchemaIds.add(schemaId);
            }
        }
        // 填报组织本身未配置方案时, 取最近的配置了方案的上级组织
        if (CollectionUtils.isNotEmpty(budgetOrgSchemaMap) && CollectionUtils.isEmpty(centralSchemaIds)) {
            // Only runs when the requested view has some enabled configuration but none belongs to
            // the submitting organisation itself.
            Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), orgViewId, submitOrgId);
            List<Member> parentOrgList = modelCacheHelper.getParents(orgViewId, member, false);
            // Takes the schemas of the first ancestor, in the order getParents returns them, that
            // appears in the map; ancestors further along are not merged.
            for (Member parentOrg : parentOrgList) {
                Long parentOrgId = parentOrg.getId();
                if (budgetOrgSchemaMap.containsKey(parentOrgId)) {
                    centralSchemaIds.addAll(budgetOrgSchemaMap.get(parentOrgId));
                    break;
                }
            }
        }

        // May be empty when neither the organisation nor any of its ancestors has an enabled
        // configuration in this view.
        return centralSchemaIds;
    }

    /**
     * 获取引用了集团审批关系的审批类型名称
     *
     * @param centralSchemaIds 审批关系ID集合
     * @return 审批类型名称集合
     */
    public Set<String> getApproveTypeNameByCentralSchema(Set<Long> centralSchemaIds) {
        // Matches approval types whose relation entries reference any of the given schemas; names
        // are collected into a set, so types with the same name give one entry.
        QFilter qFilter = new QFilter("entryentity_relation.centralschema.id", "in", centralSchemaIds);
        DynamicObjectCollection approveTypeColl = QueryServiceHelper.query("eb_approvaltypeentity", "id,name", qFilter.toArray());
        Set<String> resultSet = new HashSet<>(approveTypeColl.size());
        for (DynamicObject approveTypeEntry : approveTypeColl) {
            String approveTypeName = approveTypeEntry.getString("name");
            resultSet.add(approveTypeName);
        }
        return resultSet;
    }

    /**
     * 删除关联的集团审批关系
     *
     * @param centralSchemaIds 集团审批关系Id集合
     */
    public void deleteCentralRelation(Set<Long> centralSchemaIds) {
        // Returns early on null or empty input, so the statement never ends with an empty IN list.
        if (CollectionUtils.isEmpty(centralSchemaIds)) {
            return;
        }
        SqlBuilder sqlBuilder = new SqlBuilder();
        // Deletes relation entry rows for these schemas directly in the epm database, across every
        // approval type that references them, without loading any entity.
        sqlBuilder.append("delete from t_eb_approvalrelation where ");
        sqlBuilder.appendIn("fcentralschema", centralSchemaIds.toArray());
        DB.execute(DBRoute.of("epm"), sqlBuilder);
    }

    /**
     * 修改关联的集团审批关系状态
     *
     * @param centralSchemaIds 集团审批关系Id集合
     * @param isEnable         是否启用
     */
    public void updateCentralRelationStatus(Set<Long> centralSchemaIds, boolean isEnable) {
        if (CollectionUtils.isEmpty(centralSchemaIds)) {
            return;
        }
        SqlBuilder sqlBuilder = new SqlBuilder();
        // The status is bound as the string "1" or "0", the same column that getCentralSchemaIds
        // reads as validstatus through getBoolean.
        sqlBuilder.append("update t_eb_approvalrelation set fvalidstatus = ? ", (isEnable ? "1" : "0"));
        sqlBuilder.append("where ");
        sqlBuilder.appendIn("fcentralschema", centralSchemaIds.toArray());
        DB.execute(DBRoute.of("epm"), sqlBuilder);
    }

    /**
     * Renames and labels the four template sheets in the current locale; the workbook must already
     * contain sheets 0 to 3. Headers go on row index 2 of the first sheet.
     */
    public void supportMultiLangForTitle(XSSFWorkbook workBook, boolean isNewEB) {
        // 0:审批类型,1:预算模板范围,2:维度成员范围,3:模板使用说明

        workBook.setSheetName(0, ResManager.loadKDString("审批类型", "ApproveTypeUtils_19", "epm-eb-business"));
        XSSFSheet sheet = workBook.getSheetAt(0);
        ExcelHelper.setCellValue(sheet, null, 0, 0, ResManager.loadKDString("审批类型引入模板", "ApproveTypeUtils_2", "epm-eb-business"));
        ExcelHelper.setCellValue(sheet, null, 1, 0, ResManager.loadKDString("红色*必填", "ApproveTypeUtils_3", "epm-eb-business"));
        ExcelHelper.setCellValue(sheet, null, 2, 0, ResManager.loadKDString("*审批类型编码", "ApproveTypeUtils_4", "epm-eb-business"));
        ExcelHelper.setCellValue(sheet, null, 2, 1, ResManager.loadKDString("*审批类型名称", "ApproveTypeUtils_5", "epm-eb-business"));

        // Only the older layout has business-model columns; leaving them out moves every later
        // header two columns left, so "*审批范围" lands in column 2 instead of 4.
        if (!isNewEB) {
            ExcelHelper.setCellValue(sheet, null, 2, 2, ResManager.loadKDString("*业务模型编码", "ApproveTypeUtils_6", "epm-eb-business"));
            ExcelHelper.setCellValue(sheet, null, 2, 3, ResManager.loadKDString("业务模型名称", "ApproveTypeUtils_7", "epm-eb-business"));
        }
        ExcelHelper.setCellValue(sheet, null, 2, isNewEB ? 2 : 4, ResManager.loadKDString("*审批范围", "ApproveTypeUtils_22", "epm-eb-business"));

        ExcelHelper.setCellValue(sheet, null, 2, isNewEB ? 3 : 5, ResManager.loadKDString("预算模板编码", "ApproveTypeUtils_8", "epm-eb-business"));
        ExcelHelper.setCellValue(sheet, null, 2, isNewEB ? 4 : 6, ResManager.loadKDString("预算模板名称", "ApproveTypeUtils_9", "epm-eb-business"));
        ExcelHelper.setCellValue(sheet, null, 2, isNewEB ? 5 : 7, ResManager.loadKDString("维度视图编码", "ApproveTypeUtils_25", "epm-eb-business"));
        ExcelHelper.setCellValue(sheet, null, 2, isNewEB ? 6 : 8, ResManager.loadKDString("维度视图名称", "ApproveTypeUtils_26", "epm-eb-business"));
        ExcelHelper.setCellValue(sheet, null, 2, isNewEB ? 7 : 9, ResManager.loadKDString("维度成员编码", "ApproveTypeUtils_27", "epm-eb-business"));
        ExcelHelper.setCellValue(sheet, null, 2, isNewEB ? 8 : 10, ResManager.loadKDString("维度成员名称", "ApproveTypeUtils_28", "epm-eb-business"));
        ExcelHelper.setCellValue(sheet, null, 2, isNewEB ? 9 : 11, ResManager.loadKDString("维度成员范围", "ApproveTypeUtils_29", "epm-eb-business"));

        ExcelHelper.setCellValue(sheet, null, 2, isNewEB ? 10 : 12, ResManager.loadKDString("*状态", "ApproveTypeUtils_10", "epm-eb-business"));
        ExcelHelper.setCellValue(sheet, null, 2, isNewEB ? 11 : 13, ResManager.loadKDString("归口拆分流程", "ApproveTypeUtils_11", "epm-eb-business"));
        ExcelHelper.setCellValue(sheet, null, 2, isNewEB ? 12 : 14, ResManager.loadKDString("归口方案编码", "ApproveTypeUtils_12", "epm-eb-business"));
        ExcelHelper.setCellValue(sheet, null, 2, isNewEB ? 13 : 15, ResManager.loadKDString("归口方案名称", "ApproveTypeUtils_13", "epm-eb-business"));


        // The template-range sheet labels columns 0, 2 and 3 on row 0; column 1 gets no heading
        // here.
        workBook.setSheetName(1, ResManager.loadKDString("预算模板范围", "ApproveTypeUtils_20", "epm-eb-business"));
        XSSFSheet sheet1 = workBook.getSheetAt(1);
        ExcelHelper.setCellValue(sheet1, null, 0, 0, ResManager.loadKDString("模板范围", "ApproveTypeUtils_14", "epm-eb-business"));
        ExcelHelper.setCellValue(sheet1, null, 0, 2, ResManager.loadKDString("模板编码", "ApproveTypeUtils_15", "epm-eb-business"));
        ExcelHelper.setCellValue(sheet1, null, 0, 3, ResManager.loadKDString("模板名称", "ApproveTypeUtils_16", "epm-eb-business"));

        XSSFSheet sheet2 = workBook.getSheetAt(2);
        workBook.setSheetName(2, ResManager.loadKDString("维度成员范围", "ApproveTypeUtils_29", "epm-eb-business"));
        ExcelHelper.setCellValue(sheet2, null, 0, 0, ResManager.loadKDString("维度成员范围", "ApproveTypeUtils_29", "epm-eb-business"));

        workBook.setSheetName(3, ResManager.loadKDString("模板使用说明", "ApproveTypeUtils_21", "epm-eb-business"));
        XSSFSheet sheet3 = workBook.getSheetAt(3);
        ExcelHelper.setCellValue(sheet3, null, 0, 0, ResManager.loadKDString("模板使用说明信息", "ApproveTypeUtils_17", "epm-eb-business"));

        // Row 1 of the instructions sheet receives the first usage note, under the heading in row
        // 0.
        ExcelHelper.setCellValue(sheet3, null, 1, 0, ResManager.loadKDString("1. 审批类型编码相同，视为同一审批类型导入，编码不同视为不同审批类型据导入。", "ApproveTypeUtils_18", "epm-eb-business"));

    }


    /**
     * Adds an explicit-list validation to the first sheet only, over the zero-based inclusive
     * rectangle given. Any exception, including one from unboxing a null bound, is caught, and the
     * sheet is then left without the validation.
     */
    public void addDropDown(XSSFWorkbook workBook, String[] values, Integer firstRow, Integer lastRow, Integer firstCol, Integer lastCol) {
        try {

            XSSFSheet sheet0 = workBook.getSheetAt(0);

            DataValidationHelper helper = new XSSFDataValidationHelper(sheet0);
            // 创建一个规则
            DataValidationConstraint dvConstraint = helper.createExplicitListConstraint(values);

            //生效的区域的地址
            CellRangeAddressList addressList = new CellRangeAddressList(firstRow, lastRow, firstCol, lastCol);
            // 声明校验
            DataValidation validation = helper.createValidation(dvConstraint, addressList);
            validation.setSuppressDropDownArrow(true);
            // With the error box enabled, Excel rejects typed values that are not in the list.
            validation.setShowErrorBox(true);

            //设置数据效验
            sheet0.addValidationData(validation);
        } catch (Exception ex) {

        }


    }

    /**
     * Builds the localised label for an approval scope from two flags: both set gives the combined
     * label, one set gives its own label, and neither set returns an empty string.
     */
    public String getScopeName(boolean isUseTemp, boolean isUseDim) {

        String scopeName = "";
        if (isUseTemp && isUseDim) {
            scopeName = ResManager.loadKDString("编制主维度和预算模板", "ApprovalTypeListPluginNew_30", "epm-eb-formplugin");
        } else if (isUseTemp) {
            scopeName = ResManager.loadKDString("预算模板", "ApprovalTypeListPluginNew_28", "epm-eb-formplugin");
        } else if (isUseDim) {
            scopeName = ResManager.loadKDString("编制主维度", "ApprovalTypeListPluginNew_29", "epm-eb-formplugin");
        }
        return scopeName;
    }
}
