/*
 * Reads, writes and summarises the relation rows (eb_centralrelation) that link entity members to
 * relation schemes (eb_centralrelscheme) inside a relation range (eb_centralrelrange), and builds
 * the trees that show them. The read methods filter rows by status and by the current time against
 * the enable and disable dates, then group them by scheme into ordered maps. Those maps feed quote
 * maintenance and the scheme and entity lookups. Two tree builders turn range entity members and
 * their schemes into nested TreeNode structures using the model cache. Those builders share a node
 * id scheme of the form rangeId_memberId, which later steps use to find parent nodes.
 */
package kd.epm.eb.business.centralrelation;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.centralrelation.CentralRelation;
import kd.epm.eb.common.centralrelation.CentralRelationRecord;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.model.utils.ModelUtil;

import org.apache.commons.collections.CollectionUtils;

public class CentralRelationService {

    private static final Log log = LogFactory.getLog(CentralRelationService.class);

    /**
     * Returns a new instance on every call; the service keeps no fields besides the static logger,
     * so instances are interchangeable.
     */
    public static CentralRelationService getInstance() {
        return new CentralRelationService();
    }

    /**
     * 读取详细关系记录
     *
     * @param centralSchemeId 集团内关联方案id
     * @param onlyValid       只读状态有效的记录
     */
    public List<CentralRelationRecord> getCentralRelationRecord(Long centralSchemeId, boolean onlyValid) {

        // Delegates to the batch reader with a one-element set. computeIfAbsent then yields an
        // empty list when the scheme has no matching rows, so callers never get null.
        Map<Long, List<CentralRelationRecord>> centralRelationMap = this.getCentralRelationRecords(Sets.newHashSet(centralSchemeId), onlyValid);
        return centralRelationMap.computeIfAbsent(centralSchemeId, e -> new ArrayList<>(0));
    }

    /**
     * 根据管理实体获取集团内关系信息
     *
     * @param centralRangeId        管理范围id
     * @param centralManageEntityId 集团管理实体
     * @return key:关系方案 value:关系列表
     */
    public Map<Long, List<CentralRelationRecord>> getCentralRelationByManageEntity(Long centralRangeId, Long centralManageEntityId) {
        // Finds every scheme in the given range whose managing entity matches. At most one filter
        // pair applies, so several schemes may be returned.
        QFilter qFilter = new QFilter("centralrange", "=", centralRangeId)
                .and("entity", "=", centralManageEntityId);
        DynamicObjectCollection centralRelSchemes = QueryServiceHelper.query("eb_centralrelscheme", "id", qFilter.toArray());
        if (CollectionUtils.isNotEmpty(centralRelSchemes)) {
            Set<Long> schemeIds = centralRelSchemes.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
            // Passes onlyValid=false, so the result includes disabled rows and rows outside their
            // date window.
            return this.getCentralRelationRecords(schemeIds, false);
        }
        return new HashMap<>(0);
    }

    /**
     * 批量获取详细关系
     *
     * @param centralSchemeIds 集团内关联方案ids
     * @param onlyValid        是否过滤有效范围
     * @return key:集团内关联方案id value:集团内关联方案记录列表
     */
    public Map<Long, List<CentralRelationRecord>> getCentralRelationRecords(Set<Long> centralSchemeIds, boolean onlyValid) {
        // The status filter is added only when onlyValid is set. The date window check in the loop
        // below is gated by the same flag.
        QFilter qFilter = new QFilter("scheme", "in", centralSchemeIds);
        if (onlyValid) {
            qFilter.and("status", "=", "1");
        }
        //按方案、序号排序，序号小的在先
        final String fieldStr = "scheme,entity,meminfojson,status,enabledate,disabledate,modifier,modifydate,entryseq";
        // Sorting by scheme then entryseq, together with the LinkedHashMap below, keeps each
        // scheme's list in sequence order and the schemes in ascending scheme order.
        DynamicObjectCollection query = QueryServiceHelper.query("eb_centralrelation", fieldStr, qFilter.toArray(), "scheme,entryseq");
        if (CollectionUtils.isEmpty(query)) {
            return new HashMap<>(0);
        }
        Map<Long, List<CentralRelationRecord>> centralRelationMap = new LinkedHashMap<>(query.size());

        //当前时间
        Date now = TimeServiceHelper.now();
        for (DynamicObject object : query) {
            Long schemeId = object.getLong("scheme");

            //按生效日期判断是否有效，生效日期为空视为有效。
            Date enableDate = object.getDate("enabledate");
            Date disableDate = object.getDate("disabledate");
            //判断该逻辑记录是否有效
            if (onlyValid && enableDate != null && (now.compareTo(enableDate) < 0 ||
                    (disableDate != null && now.compareTo(disableDate) > 0))) {
                continue;
            }
            CentralRelationRecord record = new CentralRelationRecord();
            record.setSchemeId(schemeId);
            record.setEntityId(object.getLong("entity"));
            record.setStatus(object.getBoolean("status"));
            record.setEnableDate(enableDate);
            record.setDisableDate(disableDate);
            record.setSeq(object.getInt("entryseq"));
            record.setModifier(object.getLong("modifier"));
            record.setModifyDate(object.getDate("modifydate"));
            // The stored JSON is parsed into a map from dimension number to member conditions.
            // That map is what the quote and view lookups later iterate.
            record.setCentralDimMemberInfo(CentralRelationRecord.parseDimMemberInfoJson(object.getString("meminfojson")));
            List<CentralRelationRecord> records = centralRelationMap.computeIfAbsent(schemeId,
                    e -> new ArrayList<>(10));
            records.add(record);
        }
        return centralRelationMap;
    }

    /**
     * 获取集团内关系list
     *
     * @param centralSchemeIds 集团内关系方案id
     */
    public Map<Long, List<CentralRelation>> getCentralRelations(Set<Long> centralSchemeIds) {
        // Unlike getCentralRelationRecords, this reader always applies the status filter and the
        // date window. It only fills the lighter CentralRelation fields: scheme, entity, sequence
        // and member info.
        QFilter qFilter = new QFilter("scheme", "in", centralSchemeIds);
        qFilter.and("status", "=", "1");
        final String fieldStr = "scheme,entity,meminfojson,enabledate,disabledate,entryseq";
        DynamicObjectCollection query = QueryServiceHelper.query("eb_centralrelation", fieldStr, qFilter.toArray(), "scheme,entryseq");
        if (CollectionUtils.isEmpty(query)) {
            return new HashMap<>(0);
        }
        Map<Long, List<CentralRelation>> centralRelationMap = new LinkedHashMap<>(query.size());

        //当前时间
        Date now = TimeServiceHelper.now();
        for (DynamicObject object : query) {
            Long schemeId = object.getLong("scheme");

            //按生效日期判断是否有效，生效日期为空视为有效。
            Date enableDate = object.getDate("enabledate");
            Date disableDate = object.getDate("disabledate");
            //判断该逻辑记录是否有效
            if (enableDate != null && (now.compareTo(enableDate) < 0 ||
                    (disableDate != null && now.compareTo(disableDate) > 0))) {
                continue;
            }
            CentralRelation relation = new CentralRelation();
            relation.setSchemeId(schemeId);
            relation.setEntityId(object.getLong("entity"));
            relation.setSeq(object.getInt("entryseq"));
            relation.setCentralDimMemberInfo(CentralRelation.parseDimMemberInfoJson(object.getString("meminfojson")));
            List<CentralRelation> relations = centralRelationMap.computeIfAbsent(schemeId,
                    e -> new ArrayList<>(10));
            relations.add(relation);
        }
        return centralRelationMap;
    }

    /**
     * 保存集团内关联方案记录
     */
    public void saveCentralRelationRecord(List<CentralRelationRecord> records) {
        // An empty or null list returns before any object is created, so no save call is made.
        if (CollectionUtils.isEmpty(records)) {
            return;
        }
        List<DynamicObject> objects = new ArrayList<>(records.size());
        for (CentralRelationRecord record : records) {
            // Each record becomes a brand new eb_centralrelation object, so saving inserts rows
            // rather than updating existing ones. Callers wanting a replacement would first clear
            // the scheme's rows with delCentralRelation.
            DynamicObject object = BusinessDataServiceHelper.newDynamicObject("eb_centralrelation");
            object.set("scheme", record.getSchemeId());
            object.set("entity", record.getEntityId());
            object.set("status", record.isStatus());
            object.set("enabledate", record.getEnableDate());
            object.set("disabledate", record.getDisableDate());
            object.set("entryseq", record.getSeq());
            object.set("modifier", record.getModifier());
            object.set("modifydate", record.getModifyDate());
            // The member info map is written back as JSON, the counterpart of
            // parseDimMemberInfoJson used by the readers.
            object.set("meminfojson", record.getCentralDimMemberInfoJson());
            objects.add(object);
        }
        SaveServiceHelper.save(objects.toArray(new DynamicObject[0]));

    }

    /**
     * 删除集团内关联维度成员引用信息
     *
     * @param centralSchemeIds 集团内关联方案id
     */
    public void delCentralRelationRelationMemberQuote(List<Long> centralSchemeIds) {
        if (CollectionUtils.isEmpty(centralSchemeIds)) {
            return;
        }
        // Removes quotes through the remote MemberQuoteService, keyed by the CentralRelScheme
        // resource type and the scheme ids. Nothing is sent for an empty list.
        DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "delete",
                new Object[]{MemberQuoteResourceEnum.CentralRelScheme.getType(), centralSchemeIds});
    }

    /**
     * 添加集团内关联方案引用维成员
     *
     * @param modelId  模型id
     * @param bizModelId 业务模型id
     * @param records    集团内关联方案记录信息
     */
    public void addCentralRelationRecordQuote(Long modelId, Long bizModelId, List<CentralRelationRecord> records) {
        if (CollectionUtils.isEmpty(records)) {
            return;
        }
        // The model cache resolves dimensions and members by number, and the property cache
        // resolves property-based conditions. Both are fetched once and reused for every record.
        IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(modelId);
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelId);
        //同步关联维度组成员引用
        List<MemberQuoteDao> quotes = new LinkedList<>();
        for (CentralRelationRecord record : records) {
            Long entityId = record.getEntityId();

            // One quote per record is added for the record's entity member in the Entity
            // dimension. It is skipped only when the model has no such dimension.
            Dimension entity = orCreate.getDimension("Entity");
            if (entity != null) {
                quotes.add(new MemberQuoteDao(modelId, bizModelId, entity.getId(), entityId,
                        MemberQuoteResourceEnum.CentralRelScheme, record.getSchemeId()));
            }

            Map<String, List<MemberCondition>> centralDimMemberInfo = record.getCentralDimMemberInfo();
            if (centralDimMemberInfo != null && centralDimMemberInfo.size() > 0) {
                for (Map.Entry<String, List<MemberCondition>> entry : centralDimMemberInfo.entrySet()) {
                    String dimNumber = entry.getKey();
                    Dimension dimension = orCreate.getDimension(dimNumber);
                    List<MemberCondition> conditionList = entry.getValue();
                    for (MemberCondition condition : conditionList) {
                        // A property condition expands to every member in the condition's view
                        // that carries that property value. For example, a property matched by
                        // three members adds three quotes. A condition whose property value cannot
                        // be found adds none.
                        if (condition.isProp()) { // 属性
                            CustomPropertyValue propertyValue = memberPropCache.getPropertyValue(dimNumber, IDUtils.toLong(condition.getId()));
                            if (propertyValue != null) {
                                List<Member> memberList = memberPropCache.getMembersByPropValues(dimension.getId(), IDUtils.toLong(condition.getViewId()), propertyValue.getId());
                                for (Member member : memberList) {
                                    quotes.add(new MemberQuoteDao(modelId, bizModelId, dimension.getId(), member.getId(), MemberQuoteResourceEnum.CentralRelScheme, record.getSchemeId()));
                                }
                            }

                        } else {
                            // A plain condition is resolved by member number within its view. An
                            // unknown number adds no quote.
                            Member member = orCreate.getMember(dimNumber, IDUtils.toLong(condition.getViewId()), condition.getNumber());
                            if (member != null) {
                                quotes.add(new MemberQuoteDao(modelId, bizModelId, dimension.getId(), member.getId(), MemberQuoteResourceEnum.CentralRelScheme, record.getSchemeId()));
                            }
                        }

                    }
                }
            }
        }
        // All quotes collected across records are saved in one remote call, and the call is
        // skipped when nothing was collected.
        if (quotes.size() > 0) {
            DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "save", new Object[]{quotes});
        }
    }

    /**
     * 根据集团内关联方案删除集团内关联方案记录信息
     *
     * @param centralSchemeIds 集团内关联方案id
     */
    public void delCentralRelation(Set<Long> centralSchemeIds) {
        // Removes every relation row of the given schemes regardless of status or dates.
        DeleteServiceHelper.delete("eb_centralrelation", new QFilter("scheme", "in", centralSchemeIds).toArray());
    }

    /**
     * 获取集团内关联方案对应的关联实体成员
     *
     * @param modelId   模型id
     * @param schemeIds 集团内关联id集合
     * @return 集团内关联方案id 集团内关联实体成员集合
     */
    public Map<Long, Set<Member>> getCentralRelationEntities(Long modelId, Set<Long> schemeIds) {
        // A missing model id or empty scheme set short-circuits to an empty map before any query
        // or logging.
        if (CollectionUtils.isEmpty(schemeIds) || IDUtils.isEmptyLong(modelId)) {
            return new HashMap<>(0);
        }
        log.info("CentralRelationService#getCentralRelationEntities: modelId:{};schemeIds:{}", modelId,
                SerializationUtils.toJsonString(schemeIds));
        QFilter qFilter = new QFilter("scheme", "in", schemeIds);
        qFilter.and("status", "=", "1");
        DynamicObjectCollection query = QueryServiceHelper.query("eb_centralrelation",
                "scheme,entity,enabledate,disabledate,scheme.centralrange.dimview.id", qFilter.toArray());
        if (CollectionUtils.isEmpty(query)) {
            return new HashMap<>(0);
        }
        Map<Long, Set<Member>> centralRelationEntities = new HashMap<>(query.size());
        IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(modelId);
        //当前时间
        Date now = TimeServiceHelper.now();
        for (DynamicObject object : query) {

            //按生效日期判断是否有效，生效日期为空视为有效。
            Date enableDate = object.getDate("enabledate");
            Date disableDate = object.getDate("disabledate");
            //判断该逻辑记录是否有效
            if (enableDate != null && (now.compareTo(enableDate) < 0 ||
                    (disableDate != null && now.compareTo(disableDate) > 0))) {
                continue;
            }
            Long dimViewId = object.getLong("scheme.centralrange.dimview.id");
            // Entities missing from the cached view are dropped silently. A scheme whose entities
            // all fail to resolve is therefore absent from the result rather than mapped to an
            // empty set.
            Member member = orCreate.getMember("Entity", dimViewId, object.getLong("entity"));
            if (member != null) {
                Long schemeId = object.getLong("scheme");
                // A LinkedHashSet keeps members in query order and collapses an entity that
                // appears on several rows of the same scheme.
                Set<Member> members = centralRelationEntities.computeIfAbsent(schemeId, e -> new LinkedHashSet<>(16));
                members.add(member);
            }
        }
        // Builds a compact log line such as "5:E01,E02,;6:E03,;" listing member numbers per
        // scheme.
        StringBuilder logInfo = new StringBuilder();
        for (Map.Entry<Long, Set<Member>> entry : centralRelationEntities.entrySet()) {
            Long schemeId = entry.getKey();
            Set<Member> members = entry.getValue();
            logInfo.append(schemeId).append(":");
            for (Member member : members) {
                logInfo.append(member.getNumber()).append(",");
            }
            logInfo.append(";");
        }
        log.info("CentralRelationService#getCentralRelationEntities: return:{}", logInfo.toString());
        return centralRelationEntities;
    }

    /**
     * 获取集团内关系实体对应的集团内关系方案
     *
     * @param schemeIds 集团内关联方案 id
     * @return 集团内关系实体id， 集团内关联方案ids
     */
    public Map<Long, Set<Long>> getCentralOrgSchemaMap(Set<Long> schemeIds) {
        Map<Long, Set<Long>> centralOrgSchemaMap = new HashMap<>(16);
        // Reuses getCentralRelations, so only enabled rows inside their date window count. The
        // scheme-to-relations map is then inverted into entity id to scheme ids.
        Map<Long, List<CentralRelation>> centralRelations = getCentralRelations(schemeIds);
        for (Map.Entry<Long, List<CentralRelation>> entry : centralRelations.entrySet()) {
            Long schemaId = entry.getKey();
            List<CentralRelation> relations = entry.getValue();
            if (CollectionUtils.isEmpty(relations)) {
                continue;
            }
            for (CentralRelation relation : relations) {
                Long entityId = relation.getEntityId();
                // An entity related under two schemes ends with both scheme ids in its set. For
                // example, entity 9 in schemes 1 and 2 maps to {1, 2}.
                Set<Long> schemaIds = centralOrgSchemaMap.computeIfAbsent(entityId, v -> new HashSet<>(16));
                schemaIds.add(schemaId);
            }
        }
        log.info("CentralRelationService#getCentralOrgSchemaMap: return:{}", SerializationUtils.toJsonString(centralOrgSchemaMap));
        return centralOrgSchemaMap;
    }

    /**
     * 获取有读权限的成员
     *
     * @param dimNums          集团内关联范围对应维度集合
     * @param modeId           模型id
     * @param bizModelId       业务模型id
     * @param centralRangeDimView 集团内关联范围对应维度视图
     * @return 维度对应的成员number
     */
    public Map<String, Set<String>> getPermMemNums(Set<String> dimNums, Long modeId, Long bizModelId, Map<String, Long> centralRangeDimView) {
        // An empty dimension set returns an empty map without touching the permission helper.
        if (CollectionUtils.isEmpty(dimNums)) {
            return new HashMap<>(0);
        }
        Map<String, Set<String>> permMemberNums = new HashMap<>(dimNums.size());
        for (String dimNumber : dimNums) {
            // The view passed for each dimension comes from centralRangeDimView. The numbers
            // returned are read-permission members, and the trailing true flag is passed unchanged
            // to the helper.
            Set<String> numbers = DimMembPermHelper.getPermMembNumbers(dimNumber,
                    modeId, bizModelId, centralRangeDimView.get(dimNumber), DimMembPermType.READ, true);
            permMemberNums.put(dimNumber, numbers);
        }
        return permMemberNums;
    }

    /**
     * Builds a single range's tree: a root node with id rangeId_1, then entity members from the
     * range's entityrange collection nested by hierarchy. When needBuildRelScheme is set, only
     * entities that have schemes are placed, and their schemes are hung beneath them as leaves.
     */
    public TreeNode buildTreeNode(DynamicObject rangeObj, boolean rootDisable, boolean needBuildRelScheme, boolean verifyPermission) {
        TreeNode treeNode = new TreeNode();
        long id = rangeObj.getLong("id");
        long modelId = rangeObj.getLong("model.id");
        String bizModelNumber = rangeObj.getString("bizmodel.number");
        String bizModelName = rangeObj.getString("bizmodel.name");
        // For a BG model, the root is labelled with a fixed "root" number and the localised range
        // title instead of the business model's own number and name.
        if (ModelUtil.isBGModel(modelId)) {
            bizModelNumber = "root";
            bizModelName = ResManager.loadKDString("归口管理范围", "", "epm-eb-formplugin", new Object[0]);
        }

        // Loaded up front so that the member loop below can skip entities without schemes, and so
        // the tree builder can attach scheme leaves.
        Map<Long, Set<DynamicObject>> relSchemeByRangeId = this.queryRelSchemeByRangeId(id);
        treeNode.setId(id + "_" + 1);
        treeNode.setDisabled(rootDisable);
        long bizModelId = rangeObj.getLong("bizmodel.id");
        String dimViewName = rangeObj.getString("dimview.name");
        treeNode.setText(bizModelNumber + " " + bizModelName + "（" + dimViewName + "）");
        treeNode.setLongNumber(bizModelNumber);
        Map<String, String> data = new HashMap<>(1);
        data.put("name", bizModelName);
        data.put("number", bizModelNumber);
        data.put("rangeId", String.valueOf(id));
        // leafCounts starts at "0" and is incremented by sumLeafNodeCounts for each scheme leaf
        // attached anywhere under this root.
        data.put("leafCounts", "0");
        treeNode.setData(data);
        long entityView = rangeObj.getLong("dimview.id");
        DynamicObjectCollection entityrange = rangeObj.getDynamicObjectCollection("entityrange");
        List<DynamicObject> entityList = entityrange.stream().map(dynamicObject -> {
            return dynamicObject.getDynamicObject("fbasedataid");
        }).collect(Collectors.toList());
        if (verifyPermission) {
            Set<Long> readPermMembIds = DimMembPermHelper.getReadPermMembIds(SysDimensionEnum.Entity.getNumber(), modelId, bizModelId, entityView, true);
            // A null permission set leaves the entity list unfiltered. Otherwise any entity whose
            // id is not readable is removed before members are resolved.
            if (readPermMembIds != null) {
                entityList.removeIf(dynamicObject -> {
                    return !readPermMembIds.contains(dynamicObject.getLong("id"));
                });
            }
        }

        List<String> memberNumbers = entityList.stream().map(dynamicObject -> {
            return dynamicObject.getString("number");
        }).collect(Collectors.toList());
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        List<Member> members = modelCacheHelper.getMembers(SysDimensionEnum.Entity.getNumber(), entityView, memberNumbers);
        // Sorting by level and then sequence places shallower members first. This lets the builder
        // attach each member under an ancestor that is already in the tree, and makes the first
        // element the shallowest level present.
        List<Member> collect = members.stream().sorted((o1, o2) -> {
            if (o1.getLevel() == o2.getLevel()) {
                return o1.getSeq() - o2.getSeq();
            } else {
                return o1.getLevel() - o2.getLevel();
            }
        }).collect(Collectors.toList());
        Dimension dimension = modelCacheHelper.getDimension(SysDimensionEnum.Entity.getNumber());

        for (Member member : collect) {
            // With scheme building on, entities without any scheme are not placed at all. Their
            // descendants can still appear, attached to a nearer placed ancestor or to the root.
            if (needBuildRelScheme && !relSchemeByRangeId.containsKey(member.getId())) {
                continue;
            }

            // The member is passed as both the source and the starting parent; the recursive
            // builder climbs pMember upward until it finds where to attach the source.
            this.doBuildRangeTreeNode(member, member, collect, id, dimension, treeNode, needBuildRelScheme, relSchemeByRangeId, entityView);
        }

        return treeNode;
    }

    /**
     * Places sourceMember by walking pMember up the hierarchy. It stops when pMember is above the
     * shallowest range level, in which case the node attaches to the root, or when a node for
     * pMember already exists, in which case it attaches under that node.
     */
    private void doBuildRangeTreeNode(Member sourceMember, Member pMember, List<Member> members, long id, Dimension dimension, TreeNode treeNode, boolean needBuildRelScheme, Map<Long, Set<DynamicObject>> relSchemeByRangeId, long entityView) {
        String number = sourceMember.getNumber();
        String name = sourceMember.getName();
        // members is sorted by level, so index 0 is the shallowest. A pMember shallower than that
        // means no range ancestor remains and the node becomes a root child. On the first call
        // pMember is the source itself, so this branch is reached only after climbing.
        if (members.get(0).getLevel() > pMember.getLevel()) {
            TreeNode childNode = new TreeNode();
            childNode.setId(id + "_" + sourceMember.getId());
            Map<String, String> data = new HashMap<>(3);
            data.put("name", name);
            data.put("number", number);
            data.put("rangeId", String.valueOf(id));
            childNode.setData(data);
            childNode.setParentid(treeNode.getId());
            childNode.setText(number + "    " + name);
            childNode.setLongNumber(number);
            if (needBuildRelScheme) {
                Set<DynamicObject> dynamicObjects = relSchemeByRangeId.get(sourceMember.getId());
                if (CollectionUtils.isNotEmpty(dynamicObjects)) {
                    this.addSchemeTreeNode(sourceMember.getId(), childNode, dynamicObjects);
                    // The scheme count is added to the root's leafCounts, not to the child node,
                    // so the root carries the total for the whole range.
                    this.sumLeafNodeCounts(treeNode, dynamicObjects.size());
                }
            }

            treeNode.addChild(childNode);
        } else {
            Long parentId = pMember.getId();
            List<TreeNode> children = treeNode.getChildren();
            // With no children yet, the member is the first placed one and goes straight under the
            // root. The level ordering guarantees it is among the shallowest.
            if (CollectionUtils.isNotEmpty(children)) {
                // The lookup uses the same rangeId_memberId id form the builder assigns. On the
                // first call this searches for the source's own id, which normally misses and
                // triggers the climb.
                TreeNode parentNode = treeNode.getTreeNode(id + "_" + parentId);
                if (parentNode != null) {
                    TreeNode childNode = new TreeNode();
                    childNode.setId(id + "_" + sourceMember.getId());
                    Map<String, String> data = new HashMap<>(3);
                    data.put("name", name);
                    data.put("number", number);
                    data.put("rangeId", String.valueOf(id));
                    childNode.setData(data);
                    childNode.setParentid(parentNode.getId());
                    childNode.setText(number + "    " + name);
                    childNode.setLongNumber(number);
                    if (needBuildRelScheme) {
                        Set<DynamicObject> dynamicObjects = relSchemeByRangeId.get(sourceMember.getId());
                        if (CollectionUtils.isNotEmpty(dynamicObjects)) {
                            this.addSchemeTreeNode(sourceMember.getId(), childNode, dynamicObjects);
                            this.sumLeafNodeCounts(treeNode, dynamicObjects.size());
                        }
                    }

                    parentNode.addChild(childNode);
                } else {
                    Long memberParentId = pMember.getParentId();
                    // Climbs one level using the current pMember's parent in the range's view,
                    // then retries with that ancestor as pMember.
                    Member dimensionMember = dimension.getMember(entityView, memberParentId);
                    if (dimensionMember != null) {
                        this.doBuildRangeTreeNode(sourceMember, dimensionMember, members, id, dimension, treeNode, needBuildRelScheme, relSchemeByRangeId, entityView);
                    } else {
                        // No parent exists in the view, for example at the top of the hierarchy,
                        // so the member is attached directly to the root.
                        TreeNode childNode = new TreeNode();
                        childNode.setId(id + "_" + sourceMember.getId());
                        Map<String, String> data = new HashMap<>(3);
                        data.put("name", name);
                        data.put("number", number);
                        data.put("rangeId", String.valueOf(id));
                        childNode.setData(data);
                        childNode.setParentid(treeNode.getId());
                        childNode.setText(number + "    " + name);
                        childNode.setLongNumber(number);
                        if (needBuildRelScheme) {
                            Set<DynamicObject> dynamicObjects = relSchemeByRangeId.get(sourceMember.getId());
                            if (CollectionUtils.isNotEmpty(dynamicObjects)) {
                                this.addSchemeTreeNode(sourceMember.getId(), childNode, dynamicObjects);
                                this.sumLeafNodeCounts(treeNode, dynamicObjects.size());
                            }
                        }

                        treeNode.addChild(childNode);
                    }
                }
            } else {
                TreeNode childNode = new TreeNode();
                childNode.setId(id + "_" + sourceMember.getId());
                Map<String, String> data = new HashMap<>(3);
                data.put("name", name);
                data.put("number", number);
                data.put("rangeId", String.valueOf(id));
                childNode.setData(data);
                childNode.setParentid(treeNode.getId());
                childNode.setText(number + "    " + name);
                childNode.setLongNumber(number);
                if (needBuildRelScheme) {
                    Set<DynamicObject> dynamicObjects = relSchemeByRangeId.get(sourceMember.getId());
                    if (CollectionUtils.isNotEmpty(dynamicObjects)) {
                        this.addSchemeTreeNode(sourceMember.getId(), childNode, dynamicObjects);
                        this.sumLeafNodeCounts(treeNode, dynamicObjects.size());
                    }
                }

                treeNode.addChild(childNode);
            }
        }
    }

    /**
     * Adds one leaf per scheme under the entity node. Leaf ids take the form entityId_schemeId,
     * and the text is the scheme number followed by its name.
     */
    public void addSchemeTreeNode(long entityId, TreeNode childNode, Set<DynamicObject> dynamicObjects) {
        String parentId = childNode.getId();

        for (DynamicObject dynamicObject : dynamicObjects) {
            TreeNode node = new TreeNode();
            node.setId(entityId + "_" + dynamicObject.getLong("id"));
            String number = dynamicObject.getString("number");
            node.setLongNumber(number);
            node.setText(number + "    " + dynamicObject.getString("name"));
            node.setParentid(parentId);
            childNode.addChild(node);
        }

    }

    /**
     * Loads the range and maps each dimension number on its entry rows to a view id. Insertion
     * order follows the entry rows, and a dimension repeated across rows keeps one key.
     */
    public Map<String, Long> getCentralRangeDimView(Long centralRangeId) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(centralRangeId, "eb_centralrelrange");
        DynamicObjectCollection entryEntity = dynamicObject.getDynamicObjectCollection("entryentity");
        Map<String, Long> dimensionViewMap = new LinkedHashMap<>(entryEntity.size());

        for (DynamicObject object : entryEntity) {
            String dimensionNumber = object.getString("dimension.number");
            long viewId = 0L;
            dimensionViewMap.put(dimensionNumber, viewId);
        }

        return dimensionViewMap;
    }

    public Set<String> getCentralRangeDim(Long centralRangeId) {
        // Returns only the key set of the view map, so the dimension order of the range's entry
        // rows is preserved.
        return this.getCentralRangeDimView(centralRangeId).keySet();
    }

    /**
     * Groups every scheme of the range by its managing entity id. Each set holds the scheme rows
     * with id, entity, name and number, which addSchemeTreeNode reads.
     */
    public Map<Long, Set<DynamicObject>> queryRelSchemeByRangeId(Long centralRangeId) {
        DynamicObjectCollection query = QueryServiceHelper.query("eb_centralrelscheme", "id,entity,name,number", (new QFilter("centralrange", "=", centralRangeId)).toArray());
        Map<Long, Set<DynamicObject>> entitySchemeMap = new HashMap<>(query.size());

        for (DynamicObject dynamicObject : query) {
            long entity = dynamicObject.getLong("entity");
            Set<DynamicObject> longs = entitySchemeMap.computeIfAbsent(entity, (v) -> {
                return new HashSet<>(16);
            });
            longs.add(dynamicObject);
        }

        return entitySchemeMap;
    }

    public boolean existRelScheme(Long relSchemeId) {
        return QueryServiceHelper.exists("eb_centralrelscheme", relSchemeId);
    }

    public Long getCentralRangeBizModelId(Long centralRangeId) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(centralRangeId, "eb_centralrelrange");
        return dynamicObject.getLong("bizmodel.id");
    }

    /**
     * leafCounts is stored as a string in the node data. It is parsed, increased and written back,
     * so the root must have been seeded with a numeric value first, as buildTreeNode does.
     */
    private void sumLeafNodeCounts(TreeNode treeNode, int schemaCounts) {
        Map<String, String> rootData = (Map) treeNode.getData();
        int leafCounts = Integer.parseInt(rootData.get("leafCounts")) + schemaCounts;
        rootData.put("leafCounts", String.valueOf(leafCounts));
    }

    /**
     * Returns true when any relation row exists for the given schemes, whatever its status or
     * dates.
     */
    public boolean queryRelationByScheme(Set<Long> schemeIds) {
        return QueryServiceHelper.exists("eb_centralrelation", (new QFilter("scheme", "in", schemeIds)).toArray());
    }

    /**
     * Disables every currently enabled relation row of every scheme in the range. The loaded
     * objects hold only the status field, and the save is skipped when none match.
     */
    public void updateCentralRelationStatus(long centralRangeId) {
        QFilter qFilter = new QFilter("scheme.centralrange", "=", centralRangeId);
        qFilter.and("status", "=", "1");
        DynamicObject[] query = BusinessDataServiceHelper.load("eb_centralrelation", "status", qFilter.toArray());
        if (query != null && query.length > 0) {
            for (DynamicObject object : query) {
                object.set("status", 0);
            }

            SaveServiceHelper.save(query);
        }

    }

    /**
     * True only when the range exists and its status is 1.
     */
    public boolean getCentralRangeStatus(Long centralRangeId) {
        QFilter qFilter = new QFilter("id", "=", centralRangeId);
        qFilter.and("status", "=", "1");
        return QueryServiceHelper.exists("eb_centralrelrange", qFilter.toArray());
    }

    /**
     * Generates the next free default scheme number of the form default_<member number>_<n> for
     * the entity in the given model. If the entity is not found in the range's view, the entity
     * dimension's number is used in place of the member number.
     */
    public String getDefaultRelSchemeNumber(Long model, Long entity, Long centralRange) {
        Long viewId = this.getCentralRangeDimViewId(centralRange);
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(model);
        Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), viewId, entity);
        String memberNumber = SysDimensionEnum.Entity.getNumber();
        if (member != null) {
            memberNumber = member.getNumber();
        }

        String defaultNumber = "default_" + memberNumber + "_" + 1;
        // The like pattern matches any number containing the default prefix for this member, so
        // every such scheme of the entity within the model is scanned.
        QFilter qFilter = (new QFilter("entity", "=", entity)).and("centralrange.model", "=", model).and("number", "like", "%default_" + memberNumber + "%");
        DynamicObject[] load = BusinessDataServiceHelper.load("eb_centralrelscheme", "entity,number,centralrange.model", qFilter.toArray(), "number desc");
        if (load.length > 0) {
            int order = 1;

            for (DynamicObject dynamicObject : load) {
                String number = dynamicObject.getString("number");
                // The numeric suffix is taken from the last underscore. Suffixes that are not
                // numeric are ignored, so the order never drops below 1.
                int index = number.lastIndexOf("_");
                String substring = number.substring(index + 1);
                boolean isNumber = StringUtils.isNumeric(substring);
                if (isNumber) {
                    // 编号按字符串倒序排列，需取所有数字后缀中的最大值
                    order = Math.max(order, Integer.parseInt(substring) + 1);
                }
            }

            return "default_" + memberNumber + "_" + order;
        } else {
            // When no default-numbered scheme exists yet, the first one is suffixed _1.
            return defaultNumber;
        }
    }

    /**
     * Maps scheme id to name. Ids with no scheme row are simply absent, and an empty result gives
     * an empty map.
     */
    public Map<Long, String> getCentralSchemeNames(Set<Long> schemeIds) {
        QFilter qFilter = new QFilter("id", "in", schemeIds);
        DynamicObjectCollection query = QueryServiceHelper.query("eb_centralrelscheme", "id,name", qFilter.toArray());
        if (CollectionUtils.isNotEmpty(query)) {
            Map<Long, String> namesMap = new HashMap<>(query.size());

            for (DynamicObject object : query) {
                namesMap.put(object.getLong("id"), object.getString("name"));
            }

            return namesMap;
        } else {
            return new HashMap<>(0);
        }
    }

    /**
     * Builds the navigation tree for a business model. The root node is the business model, with
     * one child per enabled range (id rangeId_dimViewId), the range's entities that have schemes
     * nested by hierarchy, and scheme nodes as leaves. It returns null when the model has no
     * enabled range.
     */
    public TreeNode buildLeftTree(Long bizModelId) {
        QFilter qFilter = new QFilter("bizmodel", "=", bizModelId);
        qFilter.and(new QFilter("status", "=", Boolean.TRUE));
        Map<Object, DynamicObject> rangeMap = BusinessDataServiceHelper.loadFromCache("eb_centralrelrange", qFilter.toArray());
        if (rangeMap.isEmpty()) {
            return null;
        } else {
            Long modelId = 0L;
            String bizModelNumber = "";
            String bizModelName = "";
            Set<Long> rangeIds = new HashSet<>(rangeMap.size());
            Map<Long, Long> rangeDimViewMap = new HashMap<>(16);

            // All ranges share the filtered business model, so the number and name taken from the
            // last range describe the root. The model id is taken the same way.
            for (DynamicObject range : rangeMap.values()) {
                Long rangeId = range.getLong("id");
                rangeIds.add(rangeId);
                Long dimViewId = range.getLong("dimview.id");
                rangeDimViewMap.put(rangeId, dimViewId);
                modelId = range.getLong("model.id");
                bizModelNumber = range.getString("bizmodel.number");
                bizModelName = range.getString("bizmodel.name");
            }

            Map<String, List<TreeNode>> schemeTreeNodeMap = new HashMap<>(16);
            Set<Long> entityIds = new HashSet<>(16);
            QFilter schemeFilter = new QFilter("centralrange", "in", rangeIds);
            DynamicObjectCollection centralSchemes = QueryServiceHelper.query("eb_centralrelscheme", "id,centralrange,entity,name,number", schemeFilter.toArray());

            for (DynamicObject centralScheme : centralSchemes) {
                Long schemeId = centralScheme.getLong("id");
                Long rangeId = centralScheme.getLong("centralrange");
                Long entityId = centralScheme.getLong("entity");
                entityIds.add(entityId);
                String number = centralScheme.getString("number");
                String name = centralScheme.getString("name");
                // Each scheme is keyed by rangeId_entityId, the same id getOrgTreeNodes gives the
                // entity node, so the scheme can be attached under it later.
                String parentId = rangeId + "_" + entityId;
                TreeNode schemeNode = new TreeNode();
                schemeNode.setId(schemeId.toString());
                schemeNode.setParentid(parentId);
                schemeNode.setText(number + " " + name);
                Map<String, Object> dataMap = new HashMap<>(2);
                dataMap.put("budgetOrgId", entityId);
                dataMap.put("budgetOrgViewId", rangeDimViewMap.get(rangeId));
                schemeNode.setData(dataMap);
                List<TreeNode> treeNodes = schemeTreeNodeMap.computeIfAbsent(parentId, (v) -> {
                    return new ArrayList<>(16);
                });
                treeNodes.add(schemeNode);
            }

            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
            TreeNode bizModelNode = new TreeNode();
            bizModelNode.setId(bizModelId.toString());
            bizModelNode.setText(bizModelNumber + " " + bizModelName);

            for (DynamicObject range : rangeMap.values()) {
                Long rangeId = range.getLong("id");
                Long dimViewId = range.getLong("dimview.id");
                String dimViewNumber = range.getString("dimview.number");
                String dimViewName = range.getString("dimview.name");
                String nodeId = rangeId + "_" + dimViewId;
                TreeNode dimViewNode = new TreeNode();
                dimViewNode.setId(nodeId);
                dimViewNode.setText(dimViewNumber + " " + dimViewName);
                bizModelNode.addChild(dimViewNode);
                DynamicObjectCollection entityRange = range.getDynamicObjectCollection("entityrange");
                // Only entities of this range that own at least one scheme stay in orgIds.
                // Entities without schemes get no node, and their children are re-parented by
                // resetParentNode.
                Set<Long> orgIds = entityRange.stream().map((v) -> {
                    return v.getLong("fbasedataid.id");
                }).collect(Collectors.toSet());
                Iterator<Long> iterator = orgIds.iterator();

                while (iterator.hasNext()) {
                    Long orgId = iterator.next();
                    if (!entityIds.contains(orgId)) {
                        iterator.remove();
                    }
                }

                Map<String, TreeNode> treeNodeMap = this.getOrgTreeNodes(modelCacheHelper, orgIds, dimViewId, rangeId, schemeTreeNodeMap);
                // Must run after getOrgTreeNodes, which sets every parent id to
                // rangeId_parentMemberId. resetParentNode then either resolves that id to a node
                // in the map or rewrites it to the nearest ancestor present.
                this.resetParentNode(modelCacheHelper, treeNodeMap, dimViewId, dimViewNode, rangeId);
            }

            Map<String, String> data = new HashMap<>(1);
            // leafCounts is the total number of schemes across all ranges of the business model.
            // It counts every queried scheme, including those whose entity was not placed.
            data.put("leafCounts", String.valueOf(centralSchemes.size()));
            bizModelNode.setData(data);
            return bizModelNode;
        }
    }

    /**
     * Links each entity node under its parent node, or under the range node when no ancestor is in
     * the map. Nodes with an empty parent id become range children directly.
     */
    public void resetParentNode(IModelCacheHelper modelCacheHelper, Map<String, TreeNode> treeNodeMap, Long orgViewId, TreeNode rootNode, Long rangeId) {
        Map<String, TreeNode> parentCache = new HashMap<>(16);

        for (Map.Entry<String, TreeNode> entry : treeNodeMap.entrySet()) {
            TreeNode node = entry.getValue();
            String parentId = node.getParentid();
            if (StringUtils.isEmpty(parentId)) {
                rootNode.addChild(node);
            } else {
                // parentCache remembers parents already resolved for a parent id, so siblings
                // sharing one missing parent skip the ancestor search.
                TreeNode parent = parentCache.get(parentId);
                if (parent == null) {
                    parent = this.getParentNode(modelCacheHelper, treeNodeMap, orgViewId, node, rangeId);
                }

                if (parent == null) {
                    node.setParentid(rootNode.getId());
                    rootNode.addChild(node);
                } else {
                    // getChildren may return null for a fresh node, so a new list is created and
                    // set back before the node is added.
                    List<TreeNode> children = (List) Optional.ofNullable(parent.getChildren()).orElseGet(ArrayList::new);
                    children.add(node);
                    parent.setChildren(children);
                    parentCache.put(parentId, parent);
                }
            }
        }

    }

    /**
     * Returns the node named by the node's parent id if it is in the map. Otherwise it searches
     * the member's ancestors for one that already has a node, and rewrites the node's parent id to
     * that ancestor's node id when one is found. It returns null when none of them is present.
     */
    public TreeNode getParentNode(IModelCacheHelper modelCacheHelper, Map<String, TreeNode> treeNodeMap, Long orgViewId, TreeNode node, Long rangeId) {
        String parentIdStr = node.getParentid();
        TreeNode parent = treeNodeMap.get(parentIdStr);
        if (parent == null) {
            // Parent ids take the form rangeId_memberId, so index 1 after splitting on "_" is the
            // parent member id. For example, "100_200" yields member 200.
            String parentId = parentIdStr.split("_")[1];
            Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), orgViewId, IDUtils.toLong(parentId));
            // The false flag is passed unchanged to the cache. The loop returns the first ancestor
            // in the returned list whose rangeId_ancestorId node exists in the map.
            List<Member> parentOrgList = modelCacheHelper.getParents(orgViewId, member, false);

            // 向上查找第一个已在树中的祖先节点
            for (Member parentOrg : parentOrgList) {
                Long parentOrgId = parentOrg.getId();
                parent = treeNodeMap.get(rangeId + "_" + parentOrgId);
                if (parent != null) {
                    node.setParentid(parent.getId());
                    return parent;
                }
            }
            return parent;
        } else {
            return parent;
        }
    }

    /**
     * Creates one node per entity id found in the view, with id rangeId_memberId and parent id
     * rangeId_parentMemberId. Entity ids missing from the view produce no node.
     */
    public Map<String, TreeNode> getOrgTreeNodes(IModelCacheHelper modelCacheHelper, Set<Long> orgIds, Long orgViewId, Long rangeId, Map<String, List<TreeNode>> schemeTreeNodeMap) {
        Map<String, TreeNode> treeNodeMap = new HashMap<>(orgIds.size());

        for (Long orgId : orgIds) {
            Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), orgViewId, orgId);
            if (member != null) {
                TreeNode orgNode = new TreeNode();
                String id = rangeId + "_" + member.getId();
                orgNode.setId(id);
                orgNode.setParentid(rangeId + "_" + member.getParentId());
                orgNode.setText(member.getNumber() + " " + member.getName());
                treeNodeMap.put(id, orgNode);
                // Scheme nodes keyed by rangeId_entityId in buildLeftTree attach here as this
                // entity's children.
                List<TreeNode> schemeNodes = schemeTreeNodeMap.get(orgNode.getId());
                if (CollectionUtils.isNotEmpty(schemeNodes)) {
                    orgNode.addChildren(schemeNodes);
                }
            }
        }

        return treeNodeMap;
    }

    /**
     * Returns 0 when no range has the given id, rather than null. Callers then resolve members
     * with view 0.
     */
    public Long getCentralRangeDimViewId(Long centralRangeId) {
        QFilter qFilter = new QFilter("id", "=", centralRangeId);
        DynamicObject range = QueryServiceHelper.queryOne("eb_centralrelrange", "id,dimview.id", qFilter.toArray());
        if (range == null) {
            return 0L;
        } else {
            return range.getLong("dimview.id");
        }
    }

    /**
     * Gathers the view id of every member condition across all records. The list may hold repeats,
     * and records with no member info add nothing. The views are then fetched in one call, keyed
     * by view id.
     */
    public Map<Long, DynamicObject> getCentralDimViewMap(List<CentralRelationRecord> records) {
        List<Long> dimViewIds = new ArrayList<>(16);

        for (CentralRelationRecord record : records) {
            Map<String, List<MemberCondition>> centralDimMemberInfo = record.getCentralDimMemberInfo();
            if (centralDimMemberInfo != null && !centralDimMemberInfo.isEmpty()) {
                for (List<MemberCondition> memberConditions : centralDimMemberInfo.values()) {
                    for (MemberCondition memberCondition : memberConditions) {
                        dimViewIds.add(IDUtils.toLong(memberCondition.getViewId()));
                    }
                }
            }
        }
        return DimensionViewServiceHelper.getInstance().getViewInfoById(dimViewIds);
    }
}
