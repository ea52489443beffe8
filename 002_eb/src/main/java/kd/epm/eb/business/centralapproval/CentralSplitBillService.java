/*
 * Splits a budget approval bill into child bills, one for each central organization whose central
 * relation conditions overlap a template area of the bill and for which the OLAP cube holds data
 * in that overlap. splitBill drives the whole flow: it checks that splitting is allowed, resolves
 * the central schema ids, turns the relations into dimension-to-member sets per central
 * organization, turns each template into dimension-to-member sets per area, intersects the two and
 * probes OLAP for each candidate pair. It then reuses or creates child bills, saves and submits
 * them, updates the main bill and stores a relation snapshot for the children. Whenever an
 * intermediate result comes back empty, the main bill is saved as a Normal bill and the method
 * stops. The mainBillNo field is set by splitBill and read by the logs and by the child bill
 * numbering, so one instance serves one split at a time.
 */
package kd.epm.eb.business.centralapproval;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.approvetype.ApproveTypeUtils;
import kd.epm.eb.business.bailorg.BailOrgService;
import kd.epm.eb.business.bailorg.pojo.BailOrgRelation;
import kd.epm.eb.business.centralrelation.CentralRelationService;
import kd.epm.eb.business.centralrelation.CentralRelationShotService;
import kd.epm.eb.common.approveBill.Entity.CentralBillType;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.centralapproval.AppBillStatusEnum;
import kd.epm.eb.common.centralrelation.CentralRelation;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.AuditTypeEnum;
import kd.epm.eb.common.enums.BgTemplateTypeEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.olapdao.BgmdOlapReader;
import kd.epm.eb.common.reportprocess.helper.ApproveBillHelper;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.param.BgParamUtils;
import kd.epm.eb.olap.service.OlapManager;
import kd.epm.eb.olap.service.request.QueryRequest;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.partition.RowColPartition;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;

import org.apache.commons.lang3.StringUtils;

public class CentralSplitBillService {
    private static final Log log = LogFactory.getLog(CentralSplitBillService.class);
    /**
     * Holds the bill number of the main bill being split. It is null until splitBill assigns it,
     * and setBillHeadValue builds child bill numbers from it, so createCentralBillObj depends on
     * splitBill having run on the same instance.
     */
    private String mainBillNo;

    /**
     * Returns a new instance on every call, so the mainBillNo state is never shared between two
     * callers that each obtain their own instance.
     */
    public static CentralSplitBillService getInstance(){
        return new CentralSplitBillService();
    }

    /**
     * Maps the numbers of the Entity, Version and DataType system dimensions to main bill field
     * names. A page dimension found here takes its single member from the bill (field name plus
     * ".number") instead of from the template's page members.
     */
    private static final Map<String, String> PAGE_DIM_MAP = new HashMap<>(3);

    static {
        PAGE_DIM_MAP.put(SysDimensionEnum.Entity.getNumber(), "eborgid");
        PAGE_DIM_MAP.put(SysDimensionEnum.Version.getNumber(), "dim_version");
        PAGE_DIM_MAP.put(SysDimensionEnum.DataType.getNumber(), "dim_datatype");
    }

    /**
     * 拆分主单据
     * @param mainApproveBill 主单据实体
     */
    public void splitBill(DynamicObject mainApproveBill, Map<Long, String> centralSchemaMap, boolean allowMultiSplit) {
        // Assigned first because every later log line and every child bill number built in
        // setBillHeadValue reads this field.
        this.mainBillNo = mainApproveBill.getString("billno");
        log.info("splitBill==>mainBillNo={},start", mainBillNo);
        // 如果是已拆分的子单据，则不能再次拆分
        String centralBillType = mainApproveBill.getString("centralbilltype");
        // A bill already marked Child is refused before anything is saved, unless the caller
        // passes allowMultiSplit.
        if (CentralBillType.Child.getNumber().equals(centralBillType) && !allowMultiSplit ) {
            throw new KDBizException(ResManager.loadKDString("已拆分过的子单不能再次拆分，请检查主单的工作流启动条件配置。",
                    "CentralSplitBillService_2", "epm-eb-business", new Object[0]));
        }
        //审批类型是否开启中央拆分
        Long approveTypeId = mainApproveBill.getLong("approvetype.id");
        // isCentralSplit also returns false when the approval type cannot be loaded. Like every
        // early exit below, this path saves the main bill as a Normal bill before returning.
        if (!isCentralSplit(approveTypeId)) {
            updateCentralAuditPass(mainApproveBill);
            log.error("splitBill==>mainBillNo={},central split switch is closed", mainBillNo);
            return;
        }

        // The model, submitting organization and organization view read here drive the schema
        // lookup and the member cache used by the rest of the split.
        Long modelId = mainApproveBill.getLong("modelid.id");
        Long submitOrgId = mainApproveBill.getLong("eborgid.id");
        Long orgViewId = mainApproveBill.getLong("orgviewid.id");
        // One model cache helper is reused for the template and intersection steps.
        // getCentralDimMap obtains its own helper from the same modelId.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        Set<Long> centralSchemaIds;
        // 指定了中央表间关系时，只按指定的关系拆分
        if (CollectionUtils.isEmpty(centralSchemaMap)) {
            // 获取中央审批方案ids
            centralSchemaIds = ApproveTypeUtils.getInstance()
                    .getCentralSchemaIds(modelCacheHelper, approveTypeId, submitOrgId, orgViewId);
        } else {
            // When the caller names the relations, only those that apply to the submitting
            // organization's hierarchy in this organization view are kept, so the result can be
            // empty even when the caller's map is not.
            centralSchemaIds = getAppointedCentralSchemaIds(modelCacheHelper, centralSchemaMap, submitOrgId, orgViewId);
        }
        // An empty schema set means no central relation applies, so the bill passes without any
        // children.
        if (CollectionUtils.isEmpty(centralSchemaIds)) {
            updateCentralAuditPass(mainApproveBill);
            log.error("splitBill==>mainBillNo={},centralSchemaIds is empty", mainBillNo);
            return;
        }
        log.info("splitBill==>mainBillNo={},centralSchemaIds: {}", mainBillNo, SerializationUtils.toJsonString(centralSchemaIds));

        // 获取中央表间关系维度成员: key=centralOrgId, value=List<Map<dimNumber, Set<memberNumber>>>
        Map<Long, List<Map<String, Set<String>>>> centralDimMap = getCentralDimMap(modelId, centralSchemaIds);
        // The map is empty only when the relation service returns no relations at all. An
        // organization whose relation has no conditions still appears here with an empty or
        // partial list.
        if (CollectionUtils.isEmpty(centralDimMap)) {
            updateCentralAuditPass(mainApproveBill);
            log.error("splitBill==>mainBillNo={},centralDimMap is empty", mainBillNo);
            return;
        }
        log.info("splitBill==>mainBillNo={},centralDimMap: {}", mainBillNo, SerializationUtils.toJsonString(centralDimMap));

        // 获取模板加维度成员 key=templateId!datasetId
        Map<String, List<Map<String, Set<String>>>> templateWithDimMap = getTemplateWithDimMap(modelCacheHelper, mainApproveBill);
        // This map is empty when every template on the bill has no data or cannot be parsed into a
        // model.
        if (CollectionUtils.isEmpty(templateWithDimMap)) {
            updateCentralAuditPass(mainApproveBill);
            log.error("splitBill==>mainBillNo={},templateWithDimMap is empty", mainBillNo);
            return;
        }
        // The template member map can be large, so it is logged only when the OPEN_SPLIT_BILL_LOG
        // parameter is on.
        if (BgParamUtils.loadBooleanParam("OPEN_SPLIT_BILL_LOG")) {
            log.info("splitBill==>mainBillNo={},templateWithDimMap: {}", mainBillNo, SerializationUtils.toJsonString(templateWithDimMap));
        }
        // 获取拆分的中央单位与模板的关系
        Map<Long, Set<Long>> centralOrgTempMap = getCentralOrgTempMap(modelCacheHelper, modelId, centralDimMap,
                templateWithDimMap);
        // Empty here means no central organization had a matching area backed by OLAP data, so no
        // child bill is needed.
        if (CollectionUtils.isEmpty(centralOrgTempMap)) {
            updateCentralAuditPass(mainApproveBill);
            log.error("splitBill==>mainBillNo={},centralOrgTempMap is empty", mainBillNo);
            return;
        }
        log.info("splitBill==>mainBillNo={},centralOrgTempMap: {}", mainBillNo, SerializationUtils.toJsonString(centralOrgTempMap));

        // 获取中央单位与关联的中央表间关系ids map
        Map<Long, Set<Long>> centralOrgSchemaMap = CentralRelationService.getInstance()
                .getCentralOrgSchemaMap(centralSchemaIds);
        log.info("splitBill==>mainBillNo={},centralOrgSchemaMap: {}", mainBillNo, SerializationUtils.toJsonString(centralOrgSchemaMap));

        // 创建子单据
        DynamicObject[] subApproveBills = createSubApproveBill(mainApproveBill, centralOrgTempMap, centralOrgSchemaMap);

        // 保存中央表间关系快照
        saveCentralDimSnapshot(subApproveBills, centralSchemaIds);
        // Reached only when children were created. The earlier returns never reach the snapshot
        // step.
        log.info("splitBill==>mainBillNo={},finished", mainBillNo);
    }

    /**
     * Keeps the schema ids whose value has the form "budgetOrgId!orgViewId" and whose budget
     * organization is among the members returned by getParents for the submitting organization
     * with the flag true, in the same organization view. Example: with orgViewId 7 and 101 among
     * those members, "101!7" is kept while "101!8" and "999!7" are dropped.
     */
    private Set<Long> getAppointedCentralSchemaIds(IModelCacheHelper modelCacheHelper, Map<Long, String> centralSchemaMap,
            Long submitOrgId, Long orgViewId) {
        // 将指定中央关系筛选出来
        Member entityMember = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), orgViewId, submitOrgId);
        // The flag passed as true controls what getParents includes. The ids are collected into a
        // list and checked with contains for each entry.
        List<Member> memberList = modelCacheHelper.getParents(orgViewId, entityMember, true);
        List<Long> memberIds = memberList.stream().map(member -> member.getId()).collect(Collectors.toList());
        Set<Long> centralSchemaIds = new HashSet<>(centralSchemaMap.size());
        for (Map.Entry<Long, String> entry : centralSchemaMap.entrySet()) {
            Long centralSchemaId = entry.getKey();
            String dimStr = entry.getValue();
            // dimStr约定：预算单位 + ！ +  预算组织视图
            String[] dimArr = dimStr.split("!");
            Long budgetOrgId = IDUtils.toLong(dimArr[0]);
            Long budgetOrgViewId = IDUtils.toLong(dimArr[1]);
            // Both the organization and the view must match. The same organization under another
            // view never selects the schema.
            if (memberIds.contains(budgetOrgId) && budgetOrgViewId.equals(orgViewId)) {
                centralSchemaIds.add(centralSchemaId);
            }
        }
        return centralSchemaIds;
    }

    /**
     * 获取模板区域维度成员
     * @param modelCacheHelper 模型缓存
     * @param mainApproveBill 主单据
     * @return key = templateId!datasetId value = list(dimNumber-members)
     */
    private Map<String, List<Map<String, Set<String>>>> getTemplateWithDimMap(IModelCacheHelper modelCacheHelper, DynamicObject mainApproveBill) {
        // 加载变量值
        Map<String, Map<String, String>> varValues = getVarValueMap(mainApproveBill);
        // Each row of the bill's template entry points to one template. Rows that repeat a
        // template collapse into one id in the set below.
        DynamicObjectCollection templateEntity = mainApproveBill.getDynamicObjectCollection("entryentity");
        Set<Long> templateIds = new HashSet<>(templateEntity.size());
        templateEntity.forEach(e -> {
            long templateId = e.getLong("tempid.id");
            templateIds.add(templateId);
        });
        Map<String, List<Map<String, Set<String>>>> templateWithDimMap = new HashMap<>(templateIds.size());
        // Only the templates returned by this cache load are examined, and there is one map entry
        // per template id.
        Map<Object, DynamicObject> templateObjMap = BusinessDataServiceHelper.loadFromCache(templateIds.toArray(), "eb_templateentity");
        for (DynamicObject templateObj : templateObjMap.values()) {
            Long templateId = templateObj.getLong("id");
            Long datasetId = templateObj.getLong("dataset.id");
            String data = templateObj.getString("data");
            // A template with empty data or a model that fails to parse gets no key, so it can
            // never be assigned to any central organization.
            if (StringUtils.isEmpty(data)) {
                continue;
            }
            ITemplateModel templateModel = TemplateModelJSONUtil.parseITemplateModel(data);
            if (templateModel == null) {
                continue;
            }
            // 获取动态模板区域维度成员
            List<Map<String, Set<String>>> templateDimMemList;
            // The type stored in the model's base info takes precedence. The templatetype column
            // is used only when the base info is absent.
            if (isFixTemplate(templateModel, templateObj.getInt("templatetype"))) {
                // 获取固定模板区域维度成员
                templateDimMemList = getFixTemplateDimMemList(modelCacheHelper, templateModel, mainApproveBill, varValues);
            } else {
                // A dynamic template always yields a one-element list, so the whole template is
                // treated as a single area.
                templateDimMemList = getDynamicTemplateDimMemList(modelCacheHelper, templateModel, mainApproveBill, varValues);
            }
            // 解析自定义维度成员
            for (Map<String, Set<String>> dimMemMap : templateDimMemList) {
                // Runs after the area members are collected, so only dataset dimensions that are
                // still empty receive the dimension's none member.
                syncCustomDimMem(modelCacheHelper, datasetId, dimMemMap);
            }
            // The key packs both ids as "templateId!datasetId". getCentralOrgTempMap splits it to
            // get the template id for the result and the dataset id for the OLAP query.
            templateWithDimMap.put(templateId + "!" + datasetId, templateDimMemList);
        }
        return templateWithDimMap;
    }

    /**
     * 获取拆分的中央单位与模板的关系（区域一致）
     * @param centralDimMap key=中央单位，value=中央表间关系维度成员
     * @param templateWithDimMap key=templateId!datasetId value = list(dimNumber-members)
     */
    private Map<Long, Set<Long>> getCentralOrgTempMap(IModelCacheHelper modelCacheHelper, Long modelId,
            Map<Long, List<Map<String, Set<String>>>> centralDimMap, Map<String, List<Map<String, Set<String>>>> templateWithDimMap) {
        // The result holds an entry only for organizations that got at least one template, either
        // by having no conditions or by an OLAP hit.
        Map<Long, Set<Long>> centralOrgTempMap = new HashMap<>(centralDimMap.size());
        // 遍历中央表间关系的维度成员
        for (Map.Entry<Long, List<Map<String, Set<String>>>> centralDimEntry : centralDimMap.entrySet()) {
            Long centralOrgId = centralDimEntry.getKey();
            List<Map<String, Set<String>>> rowDimMemberList = centralDimEntry.getValue();
            // An organization with no condition rows gets every template id, and no OLAP check is
            // made for it.
            if (CollectionUtils.isEmpty(rowDimMemberList)) {
                // 中央关系未限定，则表示所有模板都需要拆分
                Set<String> idKeys = templateWithDimMap.keySet();
                Set<Long> templateIds = new HashSet<>(templateWithDimMap.size());
                for (String idKey : idKeys) {
                    Long templateId = IDUtils.toLong(idKey.split("!")[0]);
                    templateIds.add(templateId);
                }
                centralOrgTempMap.put(centralOrgId, templateIds);
                continue;
            }
            // 遍历中央关系的条件
            for (Map<String, Set<String>> rowDimMemberMap : rowDimMemberList) {
                // 遍历模板对应的维度
                Set<Long> templateIdSet = centralOrgTempMap.get(centralOrgId);
                // Once an organization already holds as many templates as there are template keys,
                // the remaining condition rows cannot add anything and are skipped.
                if (CollectionUtils.isNotEmpty(templateIdSet) && templateIdSet.size() == templateWithDimMap.size()) {
                    // 当前主体已关联所有模板
                    continue;
                }
                // An area matches a condition row only when every dimension in the row produces a
                // non-empty intersection. Example: row {Entity:{A,B}, Account:{X}} with area
                // {Entity:{B,C}, Account:{X,Y}} gives {Entity:{B}, Account:{X}}, size 2 equal to
                // dimCount 2, which leads to a probe. If the area's Account is {Y}, the size is 1
                // and the area is rejected. A row with no dimensions gives 0 equal to 0, so it
                // reaches the probe whenever an area exists.
                int dimCount = rowDimMemberMap.size();
                for (Map.Entry<String, List<Map<String, Set<String>>>> templateEntry : templateWithDimMap.entrySet()) {
                    String[] idKeys = templateEntry.getKey().split("!");
                    Long templateId = IDUtils.toLong(idKeys[0]);
                    Long datasetId = IDUtils.toLong(idKeys[1]);
                    // 遍历模板的区域维度
                    List<Map<String, Set<String>>> templateAreaDimList = templateEntry.getValue();
                    // Stops checking further areas of the same template once one area has proved
                    // data for this organization.
                    boolean isSplit = false;
                    for (Map<String, Set<String>> templateDimMap : templateAreaDimList) {
                        if (isSplit) {
                            break;
                        }
                        Map<String, Set<String>> intersectionMap = new HashMap<>(dimCount);
                        for (Map.Entry<String, Set<String>> entry : rowDimMemberMap.entrySet()) {
                            String dimNumber = entry.getKey();
                            Set<String> centralDimMemberList = entry.getValue();
                            Set<String> templateDimMemberSet = templateDimMap.get(dimNumber);
                            if (CollectionUtils.isEmpty(templateDimMemberSet)) {
                                // A condition dimension that the area does not restrict, or
                                // restricts to an empty set, is not added to intersectionMap. The
                                // size check below therefore rejects the area.
                                continue;
                            }
                            // 中央表间关系维度成员 与 模板维度成员有交集
                            // 注：模板维度成员未限范围，所以模板维度都要检查是否有交集，如果某一个维度的交集为空，则不拆分
                            Set<String> intersection = centralDimMemberList.stream()
                                    .filter(item -> templateDimMemberSet.contains(item)).collect(Collectors.toSet());
                            if (CollectionUtils.isNotEmpty(intersection)) {
                                intersectionMap.put(dimNumber, intersection);
                            }
                        }
                        // 中央单位关联模板
                        if (dimCount == intersectionMap.size()) {
                            // 获取该数据集下自定义维度
                            List<Dimension> customDimList = getCustomDimListByDataset(modelCacheHelper, datasetId);
                            // 根据设定的条件组合在数据库中判断：区域和维度成员的交集是否有数据
                            if (isExistOlapData(modelId, datasetId, customDimList, intersectionMap, templateDimMap)) {
                                // The organization's set is created on its first hit. Adding a
                                // template already present from an earlier row leaves the set
                                // unchanged.
                                Set<Long> templateIds = centralOrgTempMap.computeIfAbsent(centralOrgId, v -> new HashSet<>(16));
                                templateIds.add(templateId);
                                isSplit = true;
                            }
                        }
                    }
                }
            }
        }
        return centralOrgTempMap;
    }

    /**
     * 判断是否有数据
     * @param modelId 模型id
     * @param datasetId 数据集id
     * @param customDimList 自定义维度
     * @param intersectionMap - templateDimMap与centralDimMap的交集
     * @param templateDimMap 模板的维度成员
     * @return 是否存在数据
     */
    private boolean isExistOlapData(Long modelId, Long datasetId, List<Dimension> customDimList,
            Map<String, Set<String>> intersectionMap, Map<String, Set<String>> templateDimMap) {
        // Non-preset dimensions of the dataset, whose intersected members replace the template's
        // members in the query.
        List<String> customDimMemList = customDimList.stream().map(dimension -> dimension.getNumber()).collect(Collectors.toList());
        // Every dimension restricted by the template area goes into the query. Only Entity,
        // Account and the custom dimensions are then narrowed to the intersection, so other system
        // dimensions such as version keep the template's full member set.
        Map<String, Set<String>> memberInfo = new HashMap<>(16);
        // 先取模板的维度成员
        for (Map.Entry<String, Set<String>> templateDimEntry : templateDimMap.entrySet()) {
            String dimNumber = templateDimEntry.getKey();
            Set<String> dimMemberSet = templateDimEntry.getValue();
            memberInfo.put(dimNumber, dimMemberSet);
        }
        // 取交集
        for(Map.Entry<String, Set<String>> entry : intersectionMap.entrySet()) {
            String dimNumber = entry.getKey();
            Set<String> dimMemberSet = entry.getValue();
            // 预算组织和科目直接用筛选的，其余成员查询库即可
            if (SysDimensionEnum.Entity.getNumber().equals(dimNumber)
                    || SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
                // Example: if the template area has Entity {A,B,C} and the intersection is {B},
                // the query asks only for B, so data under A or C cannot link this organization.
                memberInfo.put(dimNumber, dimMemberSet);
            }
            // 自定义维度也用交集
            if (customDimMemList.contains(dimNumber)) {
                memberInfo.put(dimNumber, dimMemberSet);
            }
        }
        if (BgParamUtils.loadBooleanParam("OPEN_SPLIT_BILL_LOG")) {
            log.info("splitBill==>isExistOlapData mainBillNo={},intersectionMap={},memberInfo={}", mainBillNo, SerializationUtils.toJsonString(intersectionMap),
                    SerializationUtils.toJsonString(memberInfo));
        }
        boolean isExistOlapData = false;
        // Only the existence of a first row matters. The reader is closed by try-with-resources
        // whether or not a row is found.
        QueryRequest queryRequest = new QueryRequest(modelId, datasetId, memberInfo);
        try (BgmdOlapReader reader = OlapManager.getInstance().queryReader(queryRequest)){
            if (reader.hasNext()) {
                log.info("splitBill==>isExistOlapData=true,mainBillNo={},intersectionMap={},memberInfo={}", mainBillNo, SerializationUtils.toJsonString(intersectionMap),
                        SerializationUtils.toJsonString(reader.next()));
                isExistOlapData = true;
            }
        } catch (Exception ex) {
            // Any query failure is logged and counted as no data, so the template is not linked to
            // the organization for that area.
            log.error("splitBill==>isExistOlapData mainBillNo={}, error:{}", mainBillNo,  ex);
        }
        return isExistOlapData;
    }

    /**
     * 获取中央表间关系维度成员
     * @param modelId 模型ID
     * @param centralSchemaIds 中央表间关系ids
     * @return 中央表间关系维度成员 key = 中央单位ID  value = 按行记录的维度成员
     */
    private Map<Long, List<Map<String, Set<String>>>> getCentralDimMap(Long modelId, Set<Long> centralSchemaIds) {
        // 按行记录的维度成员
        Map<Long, List<Map<String, Set<String>>>> centralDimMemberMap = new HashMap<>(16);
        // Resolves number conditions through the model cache and property conditions through the
        // member property cache of the same model.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelId);
        // 获取中央表间关系实体
        Map<Long, List<CentralRelation>> centralRelations = CentralRelationService.getInstance()
                .getCentralRelations(centralSchemaIds);
        // Relations from every schema are merged per central organization, and the map keys
        // returned by the service are not used.
        for (Map.Entry<Long, List<CentralRelation>> relationEntry : centralRelations.entrySet()) {
            List<CentralRelation> relations = relationEntry.getValue();
            for (CentralRelation relation : relations) {
                Long centralOrgId = relation.getEntityId();
                // The organization's list is registered before the null check. A relation without
                // member conditions therefore leaves the organization with a list that may be
                // empty, which getCentralOrgTempMap treats as matching every template.
                List<Map<String, Set<String>>> dimMemberMapList = centralDimMemberMap
                        .computeIfAbsent(centralOrgId, v -> new ArrayList<>(16));
                Map<String, List<MemberCondition>> memberConditionMap = relation.getCentralDimMemberInfo();
                if (memberConditionMap == null) {
                    continue;
                }
                Map<String, Set<String>> dimMemberMap = new HashMap<>(memberConditionMap.size());
                for (Map.Entry<String, List<MemberCondition>> entry : memberConditionMap.entrySet()) {
                    Set<String> memberNumbers = new HashSet<>(16);
                    String dimNumber = entry.getKey();
                    List<MemberCondition> conditions = entry.getValue();
                    for (MemberCondition condition : conditions) {
                        // The view id of each condition decides which hierarchy is used to expand
                        // its members.
                        Long viewId = IDUtils.toLong(condition.getViewId());
                        // 按属性值取成员
                        if (condition.isProp()) {
                            Long propValueId = IDUtils.toLong(condition.getId());
                            Dimension dimension = modelCacheHelper.getDimension(dimNumber);
                            CustomPropertyValue propertyValue = memberPropCache.getPropertyValue(dimNumber, propValueId);
                            if (propertyValue != null) {
                                List<Member> memberList = memberPropCache.getMembersByPropValues(dimension.getId(), viewId, propertyValue.getId());
                                memberNumbers.addAll(memberList.stream().map(BaseCache::getNumber).collect(Collectors.toList()));
                            }
                        } else {
                            // 获取表间关系使用的成员
                            List<Member> memberList = modelCacheHelper.getMember(dimNumber, viewId, condition.getNumber(),
                                    RangeEnum.ALL.getIndex());
                            // A number condition is expanded through the model cache with the
                            // RangeEnum.ALL scope, and the expanded member numbers are added.
                            memberNumbers.addAll(memberList.stream().map(BaseCache::getNumber).collect(Collectors.toList()));
                        }
                    }
                    // The dimension is recorded even if its member set stayed empty. Such a row
                    // can then never match, because its intersection for that dimension is empty.
                    dimMemberMap.put(dimNumber, memberNumbers);
                }
                // Each relation adds one row of conditions to its organization's list.
                dimMemberMapList.add(dimMemberMap);
            }
        }
        return centralDimMemberMap;
    }

    private List<Dimension> getCustomDimListByDataset(IModelCacheHelper modelCacheHelper, Long datasetId){
        List<Dimension> dimensionList = modelCacheHelper.getDimensionList(datasetId);
        // Preset (system) dimensions are filtered out, and what remains is the set of custom
        // dimensions of the dataset.
        return dimensionList.stream().filter(dimension -> !dimension.isPreset()).collect(Collectors.toList());
    }

    private DynamicObject[] createSubApproveBill(DynamicObject mainApproveBill, Map<Long, Set<Long>> centralOrgTempMap, Map<Long, Set<Long>> centralOrgSchemaMap){
        // Earlier children of this main bill are found through parentbillid, which
        // setBillHeadValue writes on every new child.
        QFilter qFilter = new QFilter("parentbillid", "=", mainApproveBill.getPkValue());
        DynamicObjectCollection subApproveBillColl = QueryServiceHelper.query("eb_approvebill", "id", qFilter.toArray());
        List<DynamicObject> hisSubApproveBillList = new ArrayList<>(16);
        // 历史子单据
        if (CollectionUtils.isNotEmpty(subApproveBillColl)) {
            Object[] pkIds = subApproveBillColl.stream().map(bill -> bill.getLong("id")).toArray();
            DynamicObject[] subApproveBills = BusinessDataServiceHelper.load(pkIds,
                    EntityMetadataCache.getDataEntityType("eb_approvebill"));
            for (DynamicObject subApproveBill : subApproveBills) {
                hisSubApproveBillList.add(subApproveBill);
            }
        }
        // 获取主单据的拆分版本
        int splitVersion = mainApproveBill.getInt("splitversion");
        String auditNode = mainApproveBill.getString("auditnode");
        // Numbering continues after the existing children. Example: with 2 existing children the
        // first new child gets index 3 and bill number suffix "-003".
        AtomicInteger index = new AtomicInteger(hisSubApproveBillList.size());
        List<DynamicObject> subApproveBillList = new ArrayList<>(centralOrgTempMap.size());
        for (Map.Entry<Long, Set<Long>> entry : centralOrgTempMap.entrySet()) {
            Long centralOrgId = entry.getKey();
            Set<Long> templateIds = entry.getValue();
            // 子单据中是否存在中央单位
            boolean isMatch = false;
            for (DynamicObject subApproveBill : hisSubApproveBillList) {
                Long subCentralOrgId = subApproveBill.getLong("centralorg.id");
                String subAuditNode = subApproveBill.getString("auditnode");
                // A child is reused only if it belongs to the same central organization and the
                // same audit node as the main bill. Otherwise a new child is made even when one
                // exists for that organization.
                if (centralOrgId.equals(subCentralOrgId) && auditNode.equals(subAuditNode)) {
                    // 更新子单据状态和拆分版本
                    subApproveBill.set("billstatus", AppBillStatusEnum.STORAGE.getNumber());
                    subApproveBill.set("splitversion", splitVersion + 1);
                    subApproveBillList.add(subApproveBill);
                    isMatch = true;
                    break;
                }
            }
            // 新增子单据
            if (!isMatch) {
                // The counter is incremented before it is read, so indexes start at
                // existing-children + 1.
                index.getAndIncrement();
                DynamicObject newSubApproveBill = createCentralBillObj(mainApproveBill, centralOrgId, templateIds,
                        centralOrgSchemaMap.get(centralOrgId), index.get());
                subApproveBillList.add(newSubApproveBill);
            }
        }
        // 更新子单据
        DynamicObject[] subApproveBills = SaveServiceHelper.save(subApproveBillList.toArray(new DynamicObject[0]));

        // Reused and new children are submitted together in one operation. A failed submit throws
        // after the children are already saved, and the main bill update below is then not
        // reached.
        if (subApproveBills != null && subApproveBills.length > 0) {
            OperateOption op = OperateOption.create();
            OperationResult operationResult = OperationServiceHelper.executeOperate("submit", "eb_approvebill",
                    Arrays.stream(subApproveBills).map(bill -> bill.get("id")).toArray(), op);
            if (!operationResult.isSuccess()) {
                throw new KDBizException(ResManager.loadResFormat("子审批单提交失败: %1。",
                        "CentralSplitBillService_1", "epm-eb-business",
                        operationResult.getMessage()));
            }
            log.info("splitBill==>mainBillNo={},subApproveBill submit success, size={}", mainBillNo, operationResult.getBillCount());
        }
        // 更新主单据
        mainApproveBill.set("splitversion", splitVersion + 1);
        mainApproveBill.set("centralbilltype", CentralBillType.Main.getNumber());
        mainApproveBill.set("splitbilltype", CentralBillType.Main.getNumber());
        SaveServiceHelper.save(new DynamicObject[]{mainApproveBill});
        // 更新父子单据顺序值
        ApproveBillHelper.upSortVal4CentralBill(mainApproveBill);
        // Returns the saved children, reused ones included, whose ids feed the snapshot step.
        return subApproveBills;
    }

    /**
     * 构造子单据实体
     * @param mainApproveBill 父单据实体
     * @param centralOrgId 中央单位ID
     * @param templateIds 拆分需要的模板ids
     * @param centralOrgSchema 中央单位关联的表间关系
     * @return 子单据实体
     */
    public DynamicObject createCentralBillObj(DynamicObject mainApproveBill, Long centralOrgId, Set<Long> templateIds, Set<Long> centralOrgSchema, int index){
        // 构造子单据
        DynamicObject newSubApproveBill = BusinessDataServiceHelper.newDynamicObject("eb_approvebill");
        // The header comes first, then the entries. The bill number in the header depends on
        // mainBillNo and on the index passed in.
        setBillHeadValue(mainApproveBill, newSubApproveBill, centralOrgId, index);
        setBillEntryValue(mainApproveBill, newSubApproveBill, templateIds, centralOrgSchema);
        return newSubApproveBill;
    }

    private void setBillEntryValue(DynamicObject mainApproveBill, DynamicObject subApproveBill, Set<Long> templateIds,
            Set<Long> centralSchemaIds){
        // 模板与区域
        DynamicObjectCollection entryColl = subApproveBill.getDynamicObjectCollection("entryentity");
        // One template row per id. For a new child these are only the templates that had data for
        // its central organization, not every template of the main bill.
        for (Long templateId : templateIds) {
            DynamicObject entry = entryColl.addNew();
            entry.set("tempid", templateId);
        }
        // 保留所有审批口径
        DynamicObjectCollection bailOrgColl = subApproveBill.getDynamicObjectCollection("entryentity_bailorg");
        DynamicObjectCollection mainBailOrgs = mainApproveBill.getDynamicObjectCollection("entryentity_bailorg");
        // Every approval-scope row of the main bill is copied by id, whichever central
        // organization the child is for.
        for (DynamicObject mainBailOrg : mainBailOrgs) {
            DynamicObject bailOrg = bailOrgColl.addNew();
            bailOrg.set("bail_org", mainBailOrg.get("bail_org.id"));
        }
        // 保留所有中央表间关系快照
        DynamicObjectCollection centralSchemaColl = subApproveBill.getDynamicObjectCollection("entryentity_centralschema");
        // The schema ids come from the central organization's entry in centralOrgSchemaMap.
        for (Long centralSchemaId : centralSchemaIds) {
            DynamicObject entry = centralSchemaColl.addNew();
            entry.set("centralschema", centralSchemaId);
        }
    }

    /**
     * 设置单据头信息
     * @param mainApproveBill 主单信息
     * @param subApproveBill 子单信息
     * @param centralOrgId 中央单位ID
     */
    private void setBillHeadValue(DynamicObject mainApproveBill, DynamicObject subApproveBill, Long centralOrgId, int index){
        // 基础信息同主单
        subApproveBill.set("modelid", mainApproveBill.getLong("modelid.id"));
        // The submitting organization, model, period, version and data type are copied from the
        // main bill, so the child covers the same budget slice.
        subApproveBill.set("eborgid", mainApproveBill.getLong("eborgid.id"));
        subApproveBill.set("createrid", mainApproveBill.getLong("createrid.id"));
        subApproveBill.set("createorgid", mainApproveBill.getLong("createorgid.id"));
        subApproveBill.set("department", mainApproveBill.getLong("department.id"));
        subApproveBill.set("position", mainApproveBill.getString("position"));
        subApproveBill.set("eborgmasterid", mainApproveBill.getLong("eborgmasterid"));
        subApproveBill.set("source", mainApproveBill.getLong("source_id"));
        subApproveBill.set("bizmodelid", mainApproveBill.getLong("bizmodelid.id"));
        subApproveBill.set("committype", mainApproveBill.getString("committype"));
        subApproveBill.set("selectorg", mainApproveBill.getString("selectorg"));
        subApproveBill.set("approvaltype", mainApproveBill.getLong("approvaltype.id"));
        subApproveBill.set("approvetype", mainApproveBill.getLong("approvetype.id"));
        subApproveBill.set("approvetypeversion", mainApproveBill.getLong("approvetypeversion"));
        subApproveBill.set("orgviewid", mainApproveBill.getLong("orgviewid.id"));
        subApproveBill.set("rptprocesstype", mainApproveBill.getString("rptprocesstype"));
        subApproveBill.set("dim_period", mainApproveBill.getLong("dim_period.id"));
        subApproveBill.set("dim_datatype", mainApproveBill.getLong("dim_datatype.id"));
        subApproveBill.set("dim_version", mainApproveBill.getLong("dim_version.id"));
        // 子单据专属信息
        subApproveBill.set("billtype", "2");
        subApproveBill.set("billstatus", AppBillStatusEnum.STORAGE.getNumber());
        subApproveBill.set("createdate", TimeServiceHelper.now());
        subApproveBill.set("centralorg", centralOrgId);
        // getBailOrgId returns 0 when the central organization is not found in the view or has no
        // approval-scope relation.
        subApproveBill.set("centralbailorg", getBailOrgId(mainApproveBill.getLong("modelid.id"),
                centralOrgId, mainApproveBill.getLong("orgviewid.id")));
        subApproveBill.set("auditnode", mainApproveBill.getString("auditnode"));
        // This link is what createSubApproveBill queries on the next split to find and reuse
        // children.
        subApproveBill.set("parentbillid", mainApproveBill.getPkValue());
        subApproveBill.set("centralbilltype", CentralBillType.Child.getNumber());
        subApproveBill.set("audittype", AuditTypeEnum.WORKFLOW.getType());
        // The index is padded to at least three digits. Examples: 3 gives "-003", 12 gives "-012",
        // and 123 gives "-0123", because the "0" prefix is added for any index of 10 or more.
        String number = mainBillNo + "-" + (index < 10 ? "00" + index : "0" + index);
        subApproveBill.set("billno", number);
        // 获取主单据的拆分版本
        subApproveBill.set("splitversion", mainApproveBill.getInt("splitversion") + 1);
        subApproveBill.set("splitbilltype", CentralBillType.Child.getNumber());
        //复制审批意见
        subApproveBill.set("approveinfo", mainApproveBill.getString("approveinfo"));
    }

    /**
     * 保存中央表间关系快照
     * @param subApproveBills 子单据实体
     * @param centralSchemaIds 中央表间关系ids
     */
    private void saveCentralDimSnapshot(DynamicObject[] subApproveBills, Set<Long> centralSchemaIds){
        // Collects the ids of all saved children, both new and reused.
        Set<Long> subApproveBillIds = new HashSet<>(subApproveBills.length);
        for (DynamicObject subApproveBill : subApproveBills) {
            Long billId = subApproveBill.getLong("id");
            subApproveBillIds.add(billId);
        }
        // 保存中央表间关系快照
        CentralRelationShotService.getInstance().saveCentralRelationShot(centralSchemaIds, subApproveBillIds);
    }

    /**
     * Marks the bill as Normal and saves it immediately, so every early exit of splitBill persists
     * the bill with no children.
     */
    private void updateCentralAuditPass(DynamicObject mainApproveBill){
        mainApproveBill.set("centralbilltype", CentralBillType.Normal.getNumber());
        SaveServiceHelper.save(new DynamicObject[]{mainApproveBill});
    }

    /**
     * The default approval scope is looked up by the central organization's member number, which
     * needs the member to exist in the given view.
     */
    private Long getBailOrgId(Long modelId, Long centralOrgId, Long orgViewId){
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        Member centralOrg = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), orgViewId, centralOrgId);
        if (centralOrg == null) {
            return 0L;
        }
        // Stays 0 when no relation is found, and that 0 is what gets written into the child's
        // centralbailorg field.
        Long bailOrgId = 0L;
        String centralOrgNumber = centralOrg.getNumber();
        // 获取默认审批口径
        BailOrgRelation bailOrgRelation = BailOrgService.getInstance().getBailOrgRelation(modelId, centralOrgNumber);
        if (bailOrgRelation != null) {
            bailOrgId = bailOrgRelation.getDefaultBailId();
        }
        return bailOrgId;
    }

    private boolean isCentralSplit(Long approveTypeId){
        // Loaded from cache by id. An approval type that is not found means no central split.
        DynamicObject approveType = BusinessDataServiceHelper.loadSingleFromCache(approveTypeId, "eb_approvaltypeentity");
        if (approveType == null) {
            return false;
        }
        return approveType.getBoolean("centralsplit");
    }

    /**
     * 获取动态模板区域维度成员
     * @param templateModel 模板对象
     * @param mainApproveBill 主单
     * @param varValues 变量值
     * @return 区域维度成员
     */
    private List<Map<String, Set<String>>> getDynamicTemplateDimMemList(IModelCacheHelper modelCacheHelper, ITemplateModel templateModel,
            DynamicObject mainApproveBill, Map<String, Map<String, String>> varValues) {
        // 从动态行和动态列看维度使用，要转为真实数据
        Map<String, Collection<kd.epm.eb.common.model.Member>> quoteMemberMap = templateModel.retrieveQuoteMembersWithScope();
        // Holds exactly one map, so a dynamic template is matched as one area.
        List<Map<String, Set<String>>> dimMemMapList = new ArrayList<>(1);
        Map<String, Set<String>> dimMemMap = new HashMap<>(quoteMemberMap.size());
        Long modelId = mainApproveBill.getLong("modelid.id");
        for (Map.Entry<String, Collection<kd.epm.eb.common.model.Member>> entry : quoteMemberMap.entrySet()) {
            String dimNumber = entry.getKey();
            Collection<kd.epm.eb.common.model.Member> dimMemberColl = entry.getValue();
            Set<String> members = new HashSet<>(dimMemberColl.size());
            for (kd.epm.eb.common.model.Member member : dimMemberColl) {
                // The view is chosen per dimension and per part of the member, so members from
                // different parts may be expanded in different hierarchies.
                Long dimViewId = DimensionViewServiceHelper.getViewId(templateModel.getDimemsionViews(), dimNumber, member.getPart());
                // The six-argument variant returns an empty string for an Entity member that uses
                // a system variable, and the blank check below then skips that member.
                String memberNum = getRealMemberNum(modelId, dimNumber, member.getNumber(), varValues, member.getId(), member.getType());
                if (StringUtils.isNotBlank(memberNum)) {
                    // Each member is expanded by its own range before the numbers are collected.
                    List<Member> memberList = modelCacheHelper.getMember(dimNumber, dimViewId, memberNum, member.getRange());
                    members.addAll(memberList.stream().map(BaseCache::getNumber).collect(Collectors.toSet()));
                }
            }
            // A dimension whose members all resolved to blank is still put with an empty set.
            // Central conditions on that dimension then cannot match this template.
            dimMemMap.put(dimNumber, members);
        }
        // 拿页维度，使用系统维度，需要跟单据的维度归一，否则下面无法判断有交集
        List<IPageDimensionEntry> pageDimensionEntryList = templateModel.getPagemembentry();
        // Page dimensions listed in PAGE_DIM_MAP replace whatever the quoted members held with the
        // bill's single member, which lines the template up with the bill's slice. Other page
        // dimensions are left as collected above.
        for (IPageDimensionEntry entry : pageDimensionEntryList){
            String dimNumber = entry.getDimension().getNumber();
            kd.epm.eb.common.model.Dimension dimension = new kd.epm.eb.common.model.Dimension();
            dimension.setNumber(dimNumber);
            if (PAGE_DIM_MAP.containsKey(dimNumber)){
                String memNumber = mainApproveBill.getString(PAGE_DIM_MAP.get(dimNumber) + ".number");
                Set<String> members = new HashSet<>(1);
                members.add(memNumber);
                dimMemMap.put(dimNumber, members);
            }
        }
        dimMemMapList.add(dimMemMap);
        return dimMemMapList;
    }

    /**
     * 获取固定模板区域维度成员
     * @param modelCacheHelper 模型缓存
     * @param templateModel 模板实体
     * @param mainApproveBill 主单据
     * @param varValues 变量值
     * @return 区域一维度成员
     */
    private List<Map<String, Set<String>>> getFixTemplateDimMemList(IModelCacheHelper modelCacheHelper,
            ITemplateModel templateModel, DynamicObject mainApproveBill, Map<String, Map<String, String>> varValues) {
        Long modelId = mainApproveBill.getLong("modelid.id");
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelId);
        // Each area of a fixed template yields its own map in this list.
        List<Map<String, Set<String>>> dimMemMapList = new ArrayList<>(16);
        // 隐藏切片和页维度
        Map<String, Set<String>> hideAndPageDimMemMap = getTemplateHideAndPageDimMem(modelCacheHelper, templateModel, mainApproveBill, varValues);
        // 固定模板会设置多区域，需要全部拿到
        List<IMultiAreaSetting> multiAreaSettings = templateModel.getAreaRanges();
        // Each area map starts from the hidden slice and page members and then adds its own
        // viewpoint members, cell members and floating members.
        for (IMultiAreaSetting multiAreaSetting : multiAreaSettings) {
            Map<String, Set<String>> dimMemMap = new HashMap<>(16);
            dimMemMap.putAll(hideAndPageDimMemMap);
            // Area viewpoint entries contribute one member each, after variable resolution.
            for (IViewPointDimensionEntry entry : multiAreaSetting.getAreaViewpointmembentry()) {
                String dimNumber = entry.getDimension().getNumber();
                String memNumber = entry.getMember().getNumber();
                String realMemNumber = getRealMemberNum(modelId, dimNumber, memNumber, varValues);
                Set<String> members = dimMemMap.computeIfAbsent(dimNumber, value -> new HashSet<>(1));
                members.add(realMemNumber);
            }
            // Only cells carrying both the dimnumber and number user objects add a member. Cells
            // without them are ignored.
            multiAreaSetting.getAreaSheet().iteratorECells(cell ->{
                Object dimNumberObj = cell.getUserObject("dimnumber");
                Object memNumberObj = cell.getUserObject("number");
                if (dimNumberObj != null && memNumberObj != null){
                    String cellDimNumber = String.valueOf(dimNumberObj);
                    String cellMemNumber = String.valueOf(memNumberObj);
                    String cellRealMemNumber = getRealMemberNum(modelId, cellDimNumber, cellMemNumber, varValues);
                    Set<String> cellMembers = dimMemMap.computeIfAbsent(cellDimNumber, value -> new HashSet<>(1));
                    cellMembers.add(cellRealMemNumber);
                }
            });

            // 行列定义区域的浮动规则
            setAreaFloatDimMem(modelCacheHelper, memberPropCache, templateModel.getDimemsionViews(), mainApproveBill, multiAreaSetting, dimMemMap, varValues);
            // The area map is added only after the floating rules have possibly narrowed its
            // Entity set.
            dimMemMapList.add(dimMemMap);
        }
        return dimMemMapList;
    }

    /**
     * 定义行列区域的浮动规则
     * @param modelCacheHelper 模型缓存帮助类
     * @param memberPropCache 属性缓存
     * @param multiAreaSetting 多空间定义
     * @param dimMemMap 取数些成员信息
     * @param varValues 变量取值
     */
    private void setAreaFloatDimMem(IModelCacheHelper modelCacheHelper, MemberPropCache memberPropCache, Map<String, Long> dimensionViews,
            DynamicObject mainApproveBill, IMultiAreaSetting multiAreaSetting, Map<String, Set<String>> dimMemMap, Map<String, Map<String, String>> varValues) {
        Long modelId = mainApproveBill.getLong("modelid.id");
        // 组织是否为浮动成员，不能把跟组织范围外的成员放进去
        Long orgViewId = mainApproveBill.getLong("orgviewid.id");
        // The submitting organization number bounds the Entity members of a floating Entity row,
        // as shown further down.
        String submitOrgNum = mainApproveBill.getString("eborgid.number");
        // The area's range start is used as the partition when picking the dimension view for
        // floating members.
        String partition = multiAreaSetting.getAreaRangeStart();
        // 存在浮动时取浮动设置的维度成员
        if (multiAreaSetting.getFloatOnWhere() != -1){
            multiAreaSetting.getFloatInfos().forEach(floatInfo -> {
                // A range type of 0 keeps only leaf members of each expansion. Any other value
                // keeps every expanded member.
                int rangeType = floatInfo.getRangeType();
                RowColPartition rowColPartition = floatInfo.getPartition();
                // 行列定义浮动设置的维度成员
                for (IRowColDimensionEntry entry : rowColPartition.getRowColDimensionEntries()) {
                    String dimNumber = entry.getDimension().getNumber();
                    Dimension dimension = modelCacheHelper.getDimension(dimNumber);
                    Set<String> members = dimMemMap.computeIfAbsent(dimNumber, value -> new HashSet<>(entry.getMembers().size()));
                    Long dimViewId = DimensionViewServiceHelper.getViewId(dimensionViews, dimNumber, partition);
                    Set<String> exMembers = new HashSet<>(16);
                    Set<String> tempMembers = new HashSet<>(16);
                    // 遍历维度成员，获取包含的成员
                    for (IDimensionMember member : entry.getMembers()) {
                        // 是否为排除的成员
                        boolean isExclude = ((DefaultDimMember) member).getIsExclude();
                        List<Member> memberList = null;
                        // For a property-type member, the long number is used as the property
                        // value id, and members carrying that value in the view are taken.
                        if (RangeF7PropertyCataEnum.Property.getIndex().equals(member.getType())) {
                            CustomPropertyValue propertyValue = memberPropCache.getPropertyValue(dimNumber,
                                    member.getLongNumber());
                            if (propertyValue != null) {
                                memberList = memberPropCache.getMembersByPropValues(dimension.getId(), dimViewId, propertyValue.getId());
                            }
                        } else {
                            // Other members are resolved through variables and then expanded by
                            // their own scope.
                            String memNumber = getRealMemberNum(modelId, dimNumber, member.getNumber(), varValues);
                            memberList = modelCacheHelper.getMember(dimNumber, dimViewId, memNumber, member.getScope());
                        }
                        if (CollectionUtils.isNotEmpty(memberList)) {
                            Set<String> collect;
                            // 0 表示只取明细成员
                            if (rangeType == 0) {
                                collect = memberList.stream().filter(Member::isLeaf)
                                        .map(BaseCache::getNumber).collect(Collectors.toSet());
                            } else {
                                collect = memberList.stream().map(BaseCache::getNumber)
                                        .collect(Collectors.toSet());
                            }
                            // Exclusions are gathered apart and removed only after all members of
                            // the entry are read. Example: includes {A,B,C} and excludes {B} add
                            // {A,C}. An exclusion never removes members already placed in the map
                            // by earlier steps.
                            if(isExclude) {
                                exMembers.addAll(collect);
                            } else {
                                tempMembers.addAll(collect);
                            }
                        }

                    }
                    if(CollectionUtils.isNotEmpty(exMembers)) {
                        tempMembers.removeAll(exMembers);
                    }
                    if(CollectionUtils.isNotEmpty(tempMembers)) {
                        members.addAll(tempMembers);
                    }

                    // 组织是否为浮动成员
                    if (SysDimensionEnum.Entity.getNumber().equals(dimNumber) && entry.isFloat()) {
                        List<Member> submitOrgMembers = modelCacheHelper.getMember(dimNumber, orgViewId, submitOrgNum,
                                RangeEnum.ALL.getIndex());
                        Set<String> orgNumbers = submitOrgMembers.stream().map(BaseCache::getNumber)
                                .collect(Collectors.toSet());
                        Set<String> entityMembers = dimMemMap.get(dimNumber);
                        Set<String> queryOlapMembers = new HashSet<>(entityMembers.size());
                        for (String entityMember : entityMembers) {
                            // 不在提交组织的范围内，不需要判断是否有数据
                            if (orgNumbers.contains(entityMember)) {
                                queryOlapMembers.add(entityMember);
                            }
                        }
                        // The Entity set is replaced by a new one. If nothing survives the filter,
                        // the set is empty and Entity conditions can no longer match this area.
                        dimMemMap.put(dimNumber, queryOlapMembers);
                    }
                }

                // 快速新增的默认父成员也加入
                for (IRowColDimensionEntry rowColDimensionEntry : floatInfo.getPartition().getRowColDimensionEntries()) {
                    if (rowColDimensionEntry != null
                            && rowColDimensionEntry.isQuickAddNew()
                            && rowColDimensionEntry.getDimension() != null
                            && StringUtils.isNotEmpty(rowColDimensionEntry.getDefaultParentNum())) {
                        String dimNumber = rowColDimensionEntry.getDimension().getNumber();
                        String memNumber = rowColDimensionEntry.getDefaultParentNum();
                        // The default parent is added as a single resolved number, without
                        // expanding it by any scope.
                        String realMemNumber = getRealMemberNum(modelId, dimNumber, memNumber, varValues);
                        Set<String> members = dimMemMap.computeIfAbsent(dimNumber, value -> new HashSet<>(16));
                        members.add(realMemNumber);
                    }
                }
            });

        }
    }

    /**
     * 获取模板的隐藏切片和页签上的取值
     * @param modelCacheHelper 模型缓存
     * @param templateModel 模板模型
     * @param mainApproveBill 主单据
     * @param varValues 变量值
     * @return 隐藏切片和页签上取值
     */
    private Map<String, Set<String>> getTemplateHideAndPageDimMem(IModelCacheHelper modelCacheHelper, ITemplateModel templateModel,
            DynamicObject mainApproveBill, Map<String, Map<String, String>> varValues) {
        Long modelId = mainApproveBill.getLong("modelid.id");
        // The map is filled from the hidden slice first and the page dimensions second, and both
        // add into the same set per dimension.
        Map<String, Set<String>> dimMemMap = new HashMap<>(16);
        // 隐藏切片
        for (IViewPointDimensionEntry entry : templateModel.getViewpointmembentry()) {
            String dimNumber = entry.getDimension().getNumber();
            String memNumber = entry.getMember().getNumber();
            String realMemNumber = getRealMemberNum(modelId, dimNumber, memNumber, varValues);
            Set<String> members = dimMemMap.computeIfAbsent(dimNumber, value -> new HashSet<>(1));
            members.add(realMemNumber);
        }

        // 页维度
        List<IPageDimensionEntry> pageDimensionEntryList = templateModel.getPagemembentry();
        for (IPageDimensionEntry entry : pageDimensionEntryList){
            String dimNumber = entry.getDimension().getNumber();
            List<IDimensionMember> dimMembers = entry.getMembers();
            Set<String> members = dimMemMap.computeIfAbsent(dimNumber, value -> new HashSet<>(dimMembers.size()));
            // Version, DataType and Entity page dimensions use the bill's member. Any other page
            // dimension expands each template page member by its scope, in the view chosen with a
            // null partition.
            if (PAGE_DIM_MAP.containsKey(dimNumber)){
                String memNumber = mainApproveBill.getString(PAGE_DIM_MAP.get(dimNumber) + ".number");
                members.add(memNumber);
            } else {
                Long dimViewId = DimensionViewServiceHelper.getViewId(templateModel.getDimemsionViews(), dimNumber, null);
                for (IDimensionMember iDimensionMember : dimMembers){
                    String memNumber = getRealMemberNum(modelId, dimNumber, iDimensionMember.getNumber(), varValues);
                    List<Member> memberList = modelCacheHelper.getMember(dimNumber, dimViewId, memNumber, iDimensionMember.getScope());
                    members.addAll(memberList.stream().map(BaseCache::getNumber).collect(Collectors.toSet()));
                }
            }
        }
        return dimMemMap;
    }

    /**
     * Fills gaps only: a dimension that already has members keeps them. A preset dimension other
     * than InternalCompany is left absent, so it places no limit on the template side.
     */
    private void syncCustomDimMem(IModelCacheHelper modelCacheHelper, Long datasetId, Map<String, Set<String>> dimMemMap){
        // 设置自定义维度的成员，预置维度不处理，但是内部公司默认成员"-"也要放进去。
        List<Dimension> dimensionList = modelCacheHelper.getDimensionList(datasetId);
        for (Dimension dimension : dimensionList) {
            String dimNumber = dimension.getNumber();
            Set<String> members = dimMemMap.get(dimNumber);
            // InternalCompany is preset but is still given its none member when the area leaves it
            // empty.
            if (SysDimensionEnum.InternalCompany.getNumber().equals(dimNumber)) {
                // 内部公司默认成员"-"也要放进去。
                if (CollectionUtils.isEmpty(members)) {
                    members = new HashSet<>(1);
                    members.add(dimension.getNoneNumber());
                    dimMemMap.put(dimNumber, members);
                }
            } else if (!dimension.isPreset() && CollectionUtils.isEmpty(members)) {
                members = new HashSet<>(1);
                members.add(dimension.getNoneNumber());
                dimMemMap.put(dimNumber, members);
            }
        }
    }

    /**
     * 获取变量值，使用变量的维度，需要将值转为对应的真实值
     * @param mainApproveBill 主单据
     * @return 变量值
     */
    private Map<String, Map<String, String>> getVarValueMap(DynamicObject mainApproveBill) {
        // 加载变量值
        Long modelId = mainApproveBill.getLong("modelid.id");
        // The source id is a task id for task processes and a scheme id otherwise.
        Long sourceId = mainApproveBill.getLong("source_id");
        String processType = mainApproveBill.getString("rptprocesstype");
        // Stays null for non-task processes when no scheme assignment matches, and variable
        // resolution then receives null values.
        Map<String, Map<String, String>> varValues = null;
        // rptprocesstype must be a numeric string, otherwise parseInt throws before any loading
        // happens.
        if (Integer.parseInt(ProcessTypeEnum.TASK.getIndex()) == Integer.parseInt(processType)) {
            varValues = ReportVarUtil.getVarValues(ProcessTypeEnum.TASK.getIndex(), modelId, sourceId);
        } else {
            // The assignment is found by scheme together with the bill's period, version and data
            // type. Its id, not the scheme id, is then used to load the report variable values.
            QFilter qFilter = new QFilter("scheme", "=", sourceId);
            qFilter.and("year", "=", mainApproveBill.getLong("dim_period.id"));
            qFilter.and("version", "=", mainApproveBill.getLong("dim_version.id"));
            qFilter.and("datatype", "=", mainApproveBill.getLong("dim_datatype.id"));
            DynamicObject assign = QueryServiceHelper.queryOne("eb_schemeassign", "id",
                    new QFilter[]{qFilter});
            if (assign != null){
                varValues = ReportVarUtil.getVarValues(ProcessTypeEnum.REPORT.getIndex(), modelId, assign.getLong("id"));
            }
        }
        return varValues;
    }

    /**
     * The template counts as fixed only when its type equals the EBFIX number. Every other type is
     * handled as dynamic.
     */
    private boolean isFixTemplate(ITemplateModel templateModel, int defaultValue) {
        BgTemplate template = templateModel.getTemplateBaseInfo();
        int templateType;
        if (template != null) {
            templateType = template.getTemplatetype();
        } else {
            templateType = defaultValue;
        }
        return Integer.parseInt(BgTemplateTypeEnum.EBFIX.getNumber()) == templateType;
    }

    @Deprecated
    private String getRealMemberNum(Long modelId, String dimNumber, String memberNum,  Map<String, Map<String, String>> varValues){
        // Only numbers containing "@" are resolved through the variable values. Any other number
        // is returned unchanged. memberNum must not be null.
        if (memberNum.contains("@")) {
            memberNum = ReportVarUtil.getRealDimByVar(modelId, memberNum, dimNumber, varValues);
        }
        return memberNum;
    }

    /**
     * 获取真实成员
     * @param modelId 模型ID
     * @param dimNumber 维度编号
     * @param memberNum 成员编号
     * @param varValues 映射值
     * @param memberId 成员ID
     * @param memberType 成员类型
     * @return 真实成员编号
     */
    private String getRealMemberNum(Long modelId, String dimNumber, String memberNum,
            Map<String, Map<String, String>> varValues, Long memberId, String memberType){
        // Same resolution as the four-argument variant, with one extra case: an Entity member that
        // uses a system variable yields an empty string, which getDynamicTemplateDimMemList skips.
        if (memberNum.contains("@")) {
            // 组织维度使用系统变量时取不到具体成员，直接过滤
            if (SysDimensionEnum.Entity.getNumber().equals(dimNumber) && TemplateVarCommonUtil.checkIsSysVar(memberNum,
                    memberId, memberType)) {
                log.info("splitBill==>mainBillNo={},Entity checkIsSysVar is true.", mainBillNo);
                return "";
            }
            // Any other variable member is resolved against the loaded variable values for its
            // dimension.
            memberNum = ReportVarUtil.getRealDimByVar(modelId, memberNum, dimNumber, varValues);
        }
        return memberNum;
    }
}
