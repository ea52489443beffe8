/*
 * Turns one received ERP batch of budget rules and rule variables into SQL batch statements and
 * mapping relations for the target model. saveReceiveData handles the rule records first. Existing
 * mapping relations are compared with the target rules' modify dates: rules that are unchanged are
 * queued for deletion and built again, while rules that were edited in the target are kept and
 * their incoming records are dropped. New target ids and numbers come from the origin number and
 * the context mappings, clashing numbers are renumbered, and each rule's to-do snapshot is passed
 * to the rule service to build insert statements. Rule variable entries from to-do snapshots are
 * then appended to the model's type "1" rule variable, which is created if it is absent, and
 * everything is gathered in the returned ErpReceiveInsertPojo.
 */
package kd.epm.eb.business.erp.receive.end;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.erp.dto.ReceiveSchemeContext;
import kd.epm.eb.business.erp.dto.RuleRemarkPojo;
import kd.epm.eb.business.erp.dto.RuleSnapshotDto;
import kd.epm.eb.business.erp.dto.RuleVariableEntrySnapshotDto;
import kd.epm.eb.business.erp.dto.RuleVariableSnapshotDto;
import kd.epm.eb.business.erp.dto.SnapshotConfigInfo;
import kd.epm.eb.business.erp.dto.receive.ErpMappingRelationInsertPojo;
import kd.epm.eb.business.erp.dto.receive.ErpReceiveInsertPojo;
import kd.epm.eb.business.erp.enums.BizEntityLoadProperty;
import kd.epm.eb.business.erp.helper.ErpLogHelper;
import kd.epm.eb.business.erp.receive.EbReceiveDataService;
import kd.epm.eb.business.erp.receive.ErpMappingRelationService;
import kd.epm.eb.business.erp.service.ErpRuleFormpluginServiceInterface;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.Pair;
import kd.epm.eb.common.orm.EbBizruleset;
import kd.epm.eb.common.orm.erp.EbErpMappingrelation;
import kd.epm.eb.common.orm.erp.EbReceiveData;
import kd.epm.eb.common.pojo.DbBatchCorePojo;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.base.BatchUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.OrmBuilder;
import kd.epm.eb.common.utils.compress.NewGzipUtils;
import kd.epm.epbs.business.erp.bean.McSchemeNoticeBean;
import kd.epm.epbs.business.erp.bean.McToDoListBean;
import kd.epm.epbs.business.erp.service.ErpMcToDoListHepler;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class ErpRuleReceiveServiceImpl extends AbstractErpReceiveService {

    private static final Log log = LogFactory.getLog(ErpRuleReceiveServiceImpl.class);

    /**
     * Does no checking and returns null for every context.
     */
    @Override
    public String validateData(ReceiveSchemeContext context) {
        return null;
    }

    /**
     * Builds the insert pojo in two passes that share one ErpReceiveInsertPojo: rule records
     * first, then rule variables. When the batch holds no rule records it returns null, so that
     * batch's rule variables are not processed either.
     */
    @Override
    public ErpReceiveInsertPojo saveReceiveData(ReceiveSchemeContext context) {
        // Writes the old and new id and number mappings to the ERP log before any lookups, so that
        // later mapping misses can be traced.
        ErpLogHelper.log("getOldMappings", () -> JsonUtils.getJsonString(context.getOldMappings()));
        ErpLogHelper.log("getOldNumberMappings", () -> JsonUtils.getJsonString(context.getOldNumberMappings()));
        ErpLogHelper.log("getMappings", () -> JsonUtils.getJsonString(context.getMappings()));
        ErpLogHelper.log("getNumberMappings", () -> JsonUtils.getJsonString(context.getNumberMappings()));

        McSchemeNoticeBean mcSchemeNoticeBean = context.getMcSchemeNoticeBean();
        EbReceiveDataService ebReceiveDataService = EbReceiveDataService.getInstance();

        List<EbReceiveData> ruleRecordEbReceiveDataList = ebReceiveDataService
                .queryEbReceiveDataList(Long.valueOf(mcSchemeNoticeBean.getBatchId()),
                        mcSchemeNoticeBean.getTenantinfo(),
                        BizEntityLoadProperty.RULE_RECORD.getEntityNumber(),
                        String.join(",", "id", "originbizid", "origindatanumber", "todoid"));
        if (CollectionUtils.isEmpty(ruleRecordEbReceiveDataList)) {
            return null;
        }

        ErpReceiveInsertPojo erpReceiveInsertPojo = new ErpReceiveInsertPojo();
        addRuleRecordErpReceiveInsertPojo(context, mcSchemeNoticeBean, ruleRecordEbReceiveDataList, erpReceiveInsertPojo);


        List<EbReceiveData> ruleVariableEbReceiveDataList = ebReceiveDataService
                .queryEbReceiveDataList(Long.valueOf(mcSchemeNoticeBean.getBatchId()),
                        mcSchemeNoticeBean.getTenantinfo(),
                        BizEntityLoadProperty.RULE_VARIABLE.getEntityNumber(),
                        "todoid");
        addRuleVariableErpReceiveInsertPojo(context, mcSchemeNoticeBean, ruleVariableEbReceiveDataList, erpReceiveInsertPojo);

        return erpReceiveInsertPojo;
    }


    /**
     * Only rules without a mapping, or whose target was not edited since it was mapped, are built
     * again. A relation whose target rule's modify date differs from the mapping's createtime
     * keeps both the relation and the target rule. Any list already on the pojo gets the new
     * statements appended, so the queued deletes stay ahead of the inserts.
     */
    public void addRuleRecordErpReceiveInsertPojo(ReceiveSchemeContext context, McSchemeNoticeBean mcSchemeNoticeBean, List<EbReceiveData> ebReceiveDataList, ErpReceiveInsertPojo erpReceiveInsertPojo) {
        List<EbErpMappingrelation> ebErpMappingrelationList = getOriginBizIdEbErpMappingrelationList(mcSchemeNoticeBean, ebReceiveDataList);
        if (CollectionUtils.isNotEmpty(ebErpMappingrelationList)) {
            // Key holds relations whose target rule is missing or unchanged; value holds those
            // whose target was edited.
            Pair<List<EbErpMappingrelation>, List<EbErpMappingrelation>> sameAndNotSameDatePair = sameAndNotSameDatePair(mcSchemeNoticeBean, ebErpMappingrelationList);
            ErpLogHelper.log("addRuleRecordErpReceiveInsertPojo_sameAndNotSameDatePair", () -> JsonUtils.getJsonString(sameAndNotSameDatePair));

            List<EbErpMappingrelation> sameDateEbErpMappingrelationList = sameAndNotSameDatePair.getKey();
            if (CollectionUtils.isNotEmpty(sameDateEbErpMappingrelationList)) {
                // These target rules are deleted and re-created from the incoming snapshot with a
                // fresh target id.
                addDeleteRuleDbBatchCorePojoList(erpReceiveInsertPojo, sameDateEbErpMappingrelationList, mcSchemeNoticeBean.getTarModelId());
            }

            // 目标规则修改时间与映射创建时间不一致（已被修改），保留不更新，过滤
            List<EbErpMappingrelation> notSameDateEbErpMappingrelationList = sameAndNotSameDatePair.getValue();
            if (CollectionUtils.isNotEmpty(notSameDateEbErpMappingrelationList)) {
                // Marks these relations so they are kept, and removes their receive rows; dropping
                // the rows also drops their to-do ids from the snapshot pass below.
                erpReceiveInsertPojo.setNotDeleteMappingRelationIdLongSet(notSameDateEbErpMappingrelationList.stream().map(EbErpMappingrelation::getIdLong).collect(Collectors.toSet()));
                Set<Long> needKeepRuleIdLongSet = notSameDateEbErpMappingrelationList.stream().map(EbErpMappingrelation::getOriginbizidLong).collect(Collectors.toSet());
                ebReceiveDataList = ebReceiveDataList.stream()
                        .filter(item -> !needKeepRuleIdLongSet.contains(item.getOriginbizidLong()))
                        .collect(Collectors.toList());
            }
        }

        // Stops when every incoming rule was kept or none arrived; in that case no mapping
        // relations and no inserts are added.
        if (CollectionUtils.isEmpty(ebReceiveDataList)) {
            return;
        }

        // The map is keyed by origin rule id and shared with getDbBatchCorePojoList, which looks
        // up each to-do's target id and number there.
        Map<Long, ErpMappingRelationInsertPojo> erpMappingRelationInsertPojoMap = getErpMappingRelationInsertPojoMap(context, ebReceiveDataList);

        Map<BizEntityLoadProperty, List<ErpMappingRelationInsertPojo>> erpMappingRelationInsertPojoListMap = Maps.newHashMapWithExpectedSize(1);
        // Replaces the whole mapping map on the pojo; only the RULE_RECORD entry is set here.
        erpMappingRelationInsertPojoListMap.put(BizEntityLoadProperty.RULE_RECORD, new ArrayList<>(erpMappingRelationInsertPojoMap.values()));
        erpReceiveInsertPojo.setErpMappingRelationInsertPojoListMap(erpMappingRelationInsertPojoListMap);

        List<DbBatchCorePojo> dbBatchCorePojoList = getDbBatchCorePojoList(context, ebReceiveDataList, erpMappingRelationInsertPojoMap);
        if (erpReceiveInsertPojo.getDbBatchCorePojoList() == null) {
            erpReceiveInsertPojo.setDbBatchCorePojoList(dbBatchCorePojoList);
        } else {
            erpReceiveInsertPojo.getDbBatchCorePojoList().addAll(dbBatchCorePojoList);
        }

    }

    /**
     * Appends incoming variable entries to the target model's single type "1" rule variable.
     * Entries whose dimension or variable is not mapped, whose pair already exists, or whose JSON
     * is blank are skipped. It returns early when there are no rows, no to-do beans or no new
     * entries.
     */
    public void addRuleVariableErpReceiveInsertPojo(ReceiveSchemeContext context, McSchemeNoticeBean mcSchemeNoticeBean, List<EbReceiveData> ruleVariableEbReceiveDataList, ErpReceiveInsertPojo erpReceiveInsertPojo) {
        if (CollectionUtils.isEmpty(ruleVariableEbReceiveDataList)) {
            return;
        }
        Set<Long> todoIdLongSet = ruleVariableEbReceiveDataList.stream().map(EbReceiveData::getTodoidLong).collect(Collectors.toSet());
        List<McToDoListBean> mcToDoListBeanList = ErpMcToDoListHepler.queryMcToDoList(todoIdLongSet);
        if (CollectionUtils.isEmpty(mcToDoListBeanList)) {
            return;
        }

        QFilter qFilter = new QFilter("model", QCP.equals, mcSchemeNoticeBean.getTarModelId())
                .and("type", QCP.equals, "1");
        // queryOne only finds the id; loadSingle then reads the full object, because the entry
        // collection is needed.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(BizEntityLoadProperty.RULE_VARIABLE.getEntityNumber(), "id", qFilter.toArray());
        if (dynamicObject != null) {
            dynamicObject = BusinessDataServiceHelper.loadSingle(dynamicObject.getLong("id"), MetadataServiceHelper.getDataEntityType(BizEntityLoadProperty.RULE_VARIABLE.getEntityNumber()));
        }
        final long ruleVariableIdLong;
        List<RuleVariableEntrySnapshotDto> existRuleVariableEntrySnapshotDtoList = Collections.emptyList();
        // With no existing header a new id is generated, and the header insert is queued after the
        // entries below.
        if (dynamicObject == null) {
            ruleVariableIdLong = GlobalIdUtil.genGlobalLongId();
        } else {
            ruleVariableIdLong = dynamicObject.getLong("id");
            // Existing (dimension id, variable id) pairs are used to skip duplicates. Their count
            // gives the next sequence number.
            existRuleVariableEntrySnapshotDtoList =
                            dynamicObject.getDynamicObjectCollection("entryentity").stream()
                            .map(item -> new RuleVariableEntrySnapshotDto()
                                    .setDimensionIdLong(item.getLong("dimension.id"))
                                    .setVariableNumberLong(item.getLong("variablenumber.id")))
                            .collect(Collectors.toList());
        }
        // Holds the last used sequence. With 3 existing entries the pre-increment below gives new
        // rows fseq 4, 5 and so on.
        int currentSeqSubtractOneInt = existRuleVariableEntrySnapshotDtoList.size();

        DbBatchCorePojo rulevariableentityDbBatchCorePojo = new DbBatchCorePojo();
        rulevariableentityDbBatchCorePojo.setParamArrayList(new ArrayList<>(todoIdLongSet.size()));


        List<RuleVariableEntrySnapshotDto> ruleVariableDtoList = mcToDoListBeanList.stream()
                .flatMap(item -> {
                    // Each to-do's data is SnapshotConfigInfo JSON. Its originData is a gzip
                    // Base64 RuleVariableSnapshotDto whose entries are flattened across all
                    // to-dos.
                    SnapshotConfigInfo snapshotConfigInfo = SerializationUtils.fromJsonString(item.getData(), SnapshotConfigInfo.class);
                    RuleVariableSnapshotDto ruleVariableSnapshotDto = NewGzipUtils.unCompressFormBase64(snapshotConfigInfo.getOriginData());
                    return ruleVariableSnapshotDto.getRuleVariableEntrySnapshotDtoList().stream();
                })
                .sorted(Comparator.comparingInt(item -> item.getSeqInteger()))
                .collect(Collectors.toList());

        for (RuleVariableEntrySnapshotDto ruleSnapshotDto : ruleVariableDtoList) {

            // Source dimension and variable ids are translated to target ids through the context
            // mappings; null or 0 means no mapping and the entry is skipped.
            Long newDimensionIdLong = context.getMapping(
                    BizEntityLoadProperty.EB_DIMENSION.getEntityNumber(),
                    ruleSnapshotDto.getDimensionIdLong());
            if (ObjUtils.nullOrZero(newDimensionIdLong)) {
                continue;
            }

            Long newVariableIdLong = context.getMapping(
                    BizEntityLoadProperty.VARIABLE_VALUE.getEntityNumber(),
                    ruleSnapshotDto.getVariableNumberLong());
            if (ObjUtils.nullOrZero(newVariableIdLong)) {
                continue;
            }

            // Compares the mapped ids with pairs that already exist in the target, so an entry
            // already present is not inserted again.
            RuleVariableEntrySnapshotDto ruleVariableEntrySnapshotDto = LambdaUtils.getTarget(
                    existRuleVariableEntrySnapshotDtoList,
                    item -> newDimensionIdLong.equals(item.getDimensionIdLong()) &&
                            newVariableIdLong.equals(item.getVariableNumberLong()));
            if (ruleVariableEntrySnapshotDto != null) {
                continue;
            }

            String variablejsonString = ruleSnapshotDto.getVariablejsonString();
            if (StringUtils.isBlank(variablejsonString)) {
                continue;
            }

            ErpLogHelper.log("variablejsonString", () -> variablejsonString);

            List<Map<String, Object>> mapList = JsonUtils.readValue(variablejsonString, new TypeReference<List<Map<String, Object>>>() {
            });
            // Each element's id is treated as a budget period member and replaced with its target
            // id from that member tree's mapping.
            for (Map<String, Object> map : mapList) {
                Long idLong = ObjUtils.getLong(map.get("id"));
                map.put("id", context.getMapping(SysDimensionEnum.getMemberTreemodelByNumber(SysDimensionEnum.BudgetPeriod.getNumber()), idLong));
            }

            ErpLogHelper.log("variablejsonString", () -> JsonUtils.getJsonString(mapList));

            // Parameter order must match the INSERT columns: header id, new entry id, sequence,
            // dimension, variable, variable text, rewritten JSON.
            rulevariableentityDbBatchCorePojo.getParamArrayList().add(ObjUtils.getObjectArray(
                    ruleVariableIdLong,
                    GlobalIdUtil.genGlobalLongId(),
                    ++currentSeqSubtractOneInt,
                    newDimensionIdLong,
                    newVariableIdLong,
                    ruleSnapshotDto.getVariableString(),
                    JsonUtils.getJsonString(mapList)));
        }

        // Returning here also skips creating the header, so an empty rule variable is never
        // inserted.
        if (CollectionUtils.isEmpty(rulevariableentityDbBatchCorePojo.getParamArrayList())) {
            return;
        }

        rulevariableentityDbBatchCorePojo.setEntityNumberString(BizEntityLoadProperty.RULE_VARIABLE.getEntityNumber());
        rulevariableentityDbBatchCorePojo.setSqlString("INSERT INTO t_eb_rulevariableentity (fid, fentryid, " +
                "fseq, fdimension, fvariablenumber, fvariable, fvariablejsontext) VALUES(?, ?, ?, ?, ?, ?, ?)");
        addDbBatchCorePojo(erpReceiveInsertPojo, rulevariableentityDbBatchCorePojo);


        // The header row is needed only when no type "1" rule variable existed, and it reuses the
        // id already written into the entry rows.
        if (dynamicObject == null) {
            DbBatchCorePojo ruleVariableDbBatchCorePojo = new DbBatchCorePojo();
            ruleVariableDbBatchCorePojo.setEntityNumberString(BizEntityLoadProperty.RULE_VARIABLE.getEntityNumber());
            ruleVariableDbBatchCorePojo.setSqlString("INSERT INTO t_eb_rulevariable (fid, fmodelid, ftype) VALUES(?, ?, ?)");
            ruleVariableDbBatchCorePojo.setParamArrayList(new ArrayList<>(1));
            ruleVariableDbBatchCorePojo.getParamArrayList().add(ObjUtils.getObjectArray(
                    ruleVariableIdLong,
                    Long.valueOf(mcSchemeNoticeBean.getTarModelId()),
                    "1"));
            addDbBatchCorePojo(erpReceiveInsertPojo, ruleVariableDbBatchCorePojo);
        }

    }


    /**
     * Deletes only rules confirmed to exist in the target model, together with their formula
     * account rows and function rows. The three statements share one parameter list with one rule
     * id per row.
     */
    public void addDeleteRuleDbBatchCorePojoList(
            ErpReceiveInsertPojo erpReceiveInsertPojo,
            List<EbErpMappingrelation> sameDateEbErpMappingrelationList,
            Long targetModelIdLong) {
        // The target ids come from mapping relations, so the query narrows them to rules that
        // still exist in this model.
        Set<Long> targetModelRuleIdLongSet = sameDateEbErpMappingrelationList.stream().map(EbErpMappingrelation::getTargetbizidLong).collect(Collectors.toSet());
        QFilter qFilter = new QFilter("id", QCP.in, targetModelRuleIdLongSet)
                .and("model", QCP.equals, targetModelIdLong);
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("eb_bizruleset", "id", qFilter.toArray());
        if (CollectionUtils.isEmpty(dynamicObjectCollection)) {
            return;
        }
        Set<Long> ruleIdLongSet = dynamicObjectCollection.stream().map(item -> item.getLong("id")).collect(Collectors.toSet());
        log.info("erp_delete_rule:" + ruleIdLongSet);
        List<Object[]> paramArrayList = ruleIdLongSet.stream()
                .map(id -> ObjUtils.getObjectArray(id))
                .collect(Collectors.toList());

        DbBatchCorePojo dbBatchCorePojo = new DbBatchCorePojo();
        dbBatchCorePojo.setEntityNumberString("eb_bizruleset");
        dbBatchCorePojo.setSqlString("delete from t_eb_bizruleset where fid = ?");
        dbBatchCorePojo.setParamArrayList(paramArrayList);
        addDbBatchCorePojo(erpReceiveInsertPojo, dbBatchCorePojo);


        // The same parameter list instance is passed to all three pojos, so changing one list
        // changes them all.
        DbBatchCorePojo dbBatchCorePojo2 = new DbBatchCorePojo();
        dbBatchCorePojo2.setEntityNumberString("eb_bizrulesetacc");
        dbBatchCorePojo2.setSqlString("delete from t_eb_bizruleformulaacc where fruleid = ?");
        dbBatchCorePojo2.setParamArrayList(paramArrayList);
        addDbBatchCorePojo(erpReceiveInsertPojo, dbBatchCorePojo2);

        DbBatchCorePojo dbBatchCorePojo3 = new DbBatchCorePojo();
        dbBatchCorePojo3.setEntityNumberString("eb_rulefunctionsentity");
        dbBatchCorePojo3.setSqlString("delete from t_eb_rulefunction where fruleid = ?");
        dbBatchCorePojo3.setParamArrayList(paramArrayList);
        addDbBatchCorePojo(erpReceiveInsertPojo, dbBatchCorePojo3);
    }

    /**
     * Finds the existing mappings from these origin rules into the target model and business
     * model. createtime and targetbizid are read because sameAndNotSameDatePair needs them.
     */
    public List<EbErpMappingrelation> getOriginBizIdEbErpMappingrelationList(McSchemeNoticeBean mcSchemeNoticeBean, List<EbReceiveData> ebReceiveDataList) {
        Set<Long> originBizIdLongSet = ebReceiveDataList.stream().map(EbReceiveData::getOriginbizidLong).collect(Collectors.toSet());
        QFilter filter = new QFilter("originbizid", QCP.in, originBizIdLongSet)
                .and("model", QCP.equals, Long.valueOf(mcSchemeNoticeBean.getTarModelId()))
                .and("bizmodel", QCP.equals, Long.valueOf(mcSchemeNoticeBean.getTarBizModelId()));
        return ErpMappingRelationService.getInstance()
                .getEbErpMappingrelationList(mcSchemeNoticeBean.getTarModelId(),
                        BizEntityLoadProperty.RULE_RECORD.getEntityNumber(),
                        String.join(",",
                                "id",
                                "originbizid",
                                "originbiznumber",
                                "targetbizid",
                                "targetbiznumber",
                                "createtime"),
                        filter);
    }

    /**
     * Splits relations by comparing each mapping's createtime with its target rule's modifydate,
     * using Date.equals, which is exact to the millisecond. A relation whose target rule is not
     * found counts as same. If none of the target rules is found, both lists come back empty, so
     * nothing is deleted or kept.
     */
    public Pair<List<EbErpMappingrelation>, List<EbErpMappingrelation>> sameAndNotSameDatePair(McSchemeNoticeBean mcSchemeNoticeBean, List<EbErpMappingrelation> ebErpMappingrelationList) {

        Set<Long> targetBizIdLongSet = ebErpMappingrelationList.stream().map(EbErpMappingrelation::getTargetbizidLong).collect(Collectors.toSet());
        // Target rules are matched by bizctrlrange against the target business model id, while the
        // delete query matches on model only.
        QFilter filter = new QFilter("id", QCP.in, targetBizIdLongSet)
                .and("model", QCP.equals, Long.valueOf(mcSchemeNoticeBean.getTarModelId()))
                .and("bizctrlrange", QCP.equals, Long.valueOf(mcSchemeNoticeBean.getTarBizModelId()));
        Map<Long, Date> targetRuleIdAndModifyDateMap = QueryServiceHelper.query(
                        "eb_bizruleset",
                        String.join(",",
                                "id",
                                "modifydate"),
                        filter.toArray()).stream()
                .collect(Collectors.toMap(
                        item -> item.getLong("id"),
                        item -> item.getDate("modifydate")));
        if (MapUtils.isEmpty(targetRuleIdAndModifyDateMap)) {
            return Pair.onePair(Collections.emptyList(), Collections.emptyList());
        }

        // Example: createtime 10:00:00.000 with modifydate 10:00:00.000 goes to the key list;
        // modifydate 10:05 goes to the value list and is kept.
        org.apache.commons.lang3.tuple.Pair<List<EbErpMappingrelation>, List<EbErpMappingrelation>> pair = LambdaUtils.getMatchedAndNotMatchedListPair(
                ebErpMappingrelationList, item -> targetRuleIdAndModifyDateMap.get(item.getTargetbizidLong()) == null ||
                        item.getCreatetimeDate().equals(targetRuleIdAndModifyDateMap.get(item.getTargetbizidLong()))
        );
        return Pair.onePair(pair.getKey(), pair.getValue());
    }

    /**
     * Builds one mapping relation per receive row, keyed by origin rule id, with a newly generated
     * target id. The target number is built from the origin number with its dimension and member
     * segments remapped. It then checks the target model for number clashes and renumbers the
     * clashing rules.
     */
    public Map<Long, ErpMappingRelationInsertPojo> getErpMappingRelationInsertPojoMap(ReceiveSchemeContext context, List<EbReceiveData> ebReceiveDataList) {
        if (CollectionUtils.isEmpty(ebReceiveDataList)) {
            return Collections.emptyMap();
        }
        int ebReceiveDataListSizeInt = ebReceiveDataList.size();
        Map<Long, ErpMappingRelationInsertPojo> erpMappingRelationInsertPojoMap =
                Maps.newHashMapWithExpectedSize(ebReceiveDataListSizeInt);

        List<String> ruleNumberStringList = Lists.newArrayListWithExpectedSize(ebReceiveDataListSizeInt);
        for (EbReceiveData ebReceiveData : ebReceiveDataList) {
            ErpMappingRelationInsertPojo erpMappingRelationInsertPojo = new ErpMappingRelationInsertPojo();

            // A repeated origin id replaces the earlier pojo in the map, but its number is still
            // added to the clash list.
            erpMappingRelationInsertPojoMap.put(ebReceiveData.getOriginbizidLong(), erpMappingRelationInsertPojo);

            erpMappingRelationInsertPojo.setOriginbizidLong(ebReceiveData.getOriginbizidLong());
            erpMappingRelationInsertPojo.setOriginbiznumberString(ebReceiveData.getOrigindatanumberString());
            erpMappingRelationInsertPojo.setTargetbizidLong(generateId(context));

            // The last three ':' segments are dimension, member and suffix, and anything before
            // them is dropped. Example: "A:D1:M1:3" with D1→D9 and M1→M9 gives "D9:M9:3". A number
            // with fewer than three segments throws ArrayIndexOutOfBoundsException.
            String[] splitStringArray = ebReceiveData.getOrigindatanumberString().split(":");
            String dimensionNumberString = splitStringArray[splitStringArray.length - 3];
            String memberNumberString = splitStringArray[splitStringArray.length - 2];

            String dimensionNumberMapping = context.getNumberMapping(BizEntityLoadProperty.EB_DIMENSION.getEntityNumber(),
                    dimensionNumberString);
            // The member is looked up in the member tree of the source dimension number under that
            // dimension.
            String memberNumberMapping = context.getNumberMapping(
                    SysDimensionEnum.getMemberTreemodelByNumber(dimensionNumberString),
                    dimensionNumberString,
                    memberNumberString);
            erpMappingRelationInsertPojo.setTargetbiznumberString(String.join(":",
                    dimensionNumberMapping, memberNumberMapping, splitStringArray[splitStringArray.length - 1]));

            ruleNumberStringList.add(erpMappingRelationInsertPojo.getTargetbiznumberString());
        }

        if (CollectionUtils.isEmpty(ruleNumberStringList)) {
            return erpMappingRelationInsertPojoMap;
        }

        // Collects the generated numbers that are already used by rules in the target model.
        Set<String> existRuleNumberStringSet = OrmBuilder.clazz(EbBizruleset.class).field("fnumber")
                .whereEqual("fmodel", context.getMcSchemeNoticeBean().getTarModelId())
                .whereIn("fnumber", ruleNumberStringList)
                .toRowList()
                .stream()
                .map(EbBizruleset::getNumberString)
                .collect(Collectors.toSet());

        if (CollectionUtils.isEmpty(existRuleNumberStringSet)) {
            return erpMappingRelationInsertPojoMap;
        }

        // Pojos are changed in place, so the map returned is the same instance with new numbers on
        // the clashing entries.
        return getNewRuleNumberErpMappingRelationInsertPojoMap(context, erpMappingRelationInsertPojoMap, existRuleNumberStringSet);
    }

    /**
     * Gives new numbers to the pojos whose target number is already taken. Only the
     * "dimension:member:" prefix is kept, and the rule service is asked for fresh numbers. Results
     * are assigned by list index, so the service must return them in the same order as the
     * prefixes and at least as many.
     */
    public Map<Long, ErpMappingRelationInsertPojo> getNewRuleNumberErpMappingRelationInsertPojoMap(ReceiveSchemeContext context,
                                                                                                   Map<Long, ErpMappingRelationInsertPojo> erpMappingRelationInsertPojoMap,
                                                                                                   Set<String> existRuleNumberStringSet) {
        List<ErpMappingRelationInsertPojo> existErpMappingRelationInsertPojoList =
                erpMappingRelationInsertPojoMap.values()
                        .stream()
                        .filter(item -> existRuleNumberStringSet.contains(item.getTargetbiznumberString()))
                        .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(existErpMappingRelationInsertPojoList)) {
            return erpMappingRelationInsertPojoMap;
        }

        List<String> baseRuleNumberStringList = existErpMappingRelationInsertPojoList.stream()
                .map(item -> {
                    String[] splitStringArray = item.getTargetbiznumberString().split(":");
                    // Example: "D9:M9:3" becomes the prefix "D9:M9:", and the service supplies the
                    // number that replaces the whole string.
                    return splitStringArray[splitStringArray.length - 3] + ":" + splitStringArray[splitStringArray.length - 2] + ":";
                }).collect(Collectors.toList());

        List<String> newRuleNumberStringList = ErpRuleFormpluginServiceInterface.getInstance()
                .getNewRuleNumberStringList(context.getMcSchemeNoticeBean().getTarModelId(), baseRuleNumberStringList);
        LambdaUtils.forEach(existErpMappingRelationInsertPojoList,
                (indexInteger, ebErpMappingrelation) ->
                        ebErpMappingrelation.setTargetbiznumberString(newRuleNumberStringList.get(indexInteger)));
        return erpMappingRelationInsertPojoMap;
    }

    /**
     * Reads each to-do's rule snapshot and remark and lets the rule service add statements into
     * one map keyed by string. The map's merged values are returned, so the list size depends on
     * the keys the service uses and not on the number of rules.
     */
    public List<DbBatchCorePojo> getDbBatchCorePojoList(ReceiveSchemeContext context,
                                                        List<EbReceiveData> ebReceiveDataList,
                                                        Map<Long, ErpMappingRelationInsertPojo> erpMappingRelationInsertPojoMap) {
        if (CollectionUtils.isEmpty(ebReceiveDataList)) {
            return Collections.emptyList();
        }
        // The current user id is passed to every build call, for example as the creator of the
        // rows built.
        long currUserIdLong = RequestContext.getOrCreate().getCurrUserId();
        Map<String, DbBatchCorePojo> dbBatchCorePojoMap = Maps.newHashMapWithExpectedSize(3);
        Set<Long> todoIdLongSet = ebReceiveDataList.stream()
                .map(EbReceiveData::getTodoidLong).collect(Collectors.toSet());

        // To-do ids are deduplicated and queried in groups of 50 to keep each lookup bounded.
        BatchUtils.batchConsume(todoIdLongSet, 50, item -> {
            List<McToDoListBean> mcToDoListBeanList = ErpMcToDoListHepler.queryMcToDoList(item);
            if (CollectionUtils.isNotEmpty(mcToDoListBeanList)) {
                for (McToDoListBean mcToDoListBean : mcToDoListBeanList) {

                    SnapshotConfigInfo snapshotConfigInfo =
                            SerializationUtils.fromJsonString(mcToDoListBean.getData(), SnapshotConfigInfo.class);
                    // Rules use the snapshot's replaceData; rule variables use originData. The
                    // remark is a separate gzip Base64 RuleRemarkPojo.
                    RuleSnapshotDto ruleSnapshotDto = NewGzipUtils.unCompressFormBase64(
                            snapshotConfigInfo.getReplaceData());
                    RuleRemarkPojo ruleRemarkPojo = NewGzipUtils.unCompressFormBase64(
                            mcToDoListBean.getRemark());

                    // The to-do's bizId is the origin rule id, which is the key of the mapping
                    // map. This supplies the new target id and number for the insert.
                    ErpMappingRelationInsertPojo erpMappingRelationInsertPojo = erpMappingRelationInsertPojoMap.get(mcToDoListBean.getBizId());

                    ErpRuleFormpluginServiceInterface.getInstance().buildDbBatchCorePojo(
                            context, dbBatchCorePojoMap, ruleSnapshotDto, erpMappingRelationInsertPojo, currUserIdLong,
                            ruleRemarkPojo);
                }
            }
        });

        return new ArrayList<>(dbBatchCorePojoMap.values());
    }
}
