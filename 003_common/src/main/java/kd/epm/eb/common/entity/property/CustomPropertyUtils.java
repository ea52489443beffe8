/*
 * Reads custom dimension properties, their values and the links between dimension members and
 * property values, and deletes links that no longer point anywhere. Property and value lookups go
 * through BusinessDataServiceHelper's cache, while member links in t_eb_memberpropertyvalue are
 * read and deleted with SQL on the epm route. queryRefCustomPropertyValue finds the members that
 * use given values, and checkRefCustomPropertyValue turns them into a message that blocks
 * deletion. clearErrorPropertyByRef narrows a shared set of linked member ids table by table,
 * deletes the links of the ids that remain, purges orphan properties and values, then evicts both
 * property caches.
 */
package kd.epm.eb.common.entity.property;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.SqlBatchUtils;
import kd.epm.eb.common.utils.StringUtils;

import org.jetbrains.annotations.NotNull;

public class CustomPropertyUtils {

    private static final Log log = LogFactory.getLog(CustomPropertyUtils.class);
    /**
     * Default field list used by the two value lookups when the caller passes null for fields.
     */
    private static final String PROP_VALUE_FIELDS = "id,name,number,property.id,property.number";


    /**
     * 判断成员树含有维度属性
     *
     * @param dimensionNumber 维度编码
     */
    public static boolean hasCustomProperty(String dimensionNumber) {
        // The four named dimensions return true at once. Any other number is looked up in
        // SysDimensionEnum and counts only when the lookup returns null or gives Project. For
        // example, "Account" is true without a lookup, and a number with no enum match is also
        // true.
        boolean re = StringUtils.equals("Entity", dimensionNumber)
                || StringUtils.equals("Account", dimensionNumber)
                || StringUtils.equals("AuditTrail", dimensionNumber)
                || StringUtils.equals("InternalCompany", dimensionNumber);
        if (!re) {
            SysDimensionEnum dimEnum = SysDimensionEnum.getEnumByNumber(dimensionNumber);
            re = dimEnum == null || dimEnum == SysDimensionEnum.Project;
        }
        return re;
    }

    public static boolean hasCustomPropertyByEntityNumber(String entityNumber) {
         // Exact match against four member tree entity numbers; any other value gives false.
         return (StringUtils.equals("epm_entitymembertree", entityNumber)
                || StringUtils.equals("epm_accountmembertree", entityNumber)
                || StringUtils.equals("epm_icmembertree", entityNumber)
                 || StringUtils.equals("epm_userdefinedmembertree", entityNumber));
    }


    /**
     * 查询维度自定义属性
     *
     * @param modelId
     * @param dimensionId
     * @return
     */
    public static Map<Object, DynamicObject> getCustomProperty(@NotNull Long modelId, @NotNull Long dimensionId) {
        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", modelId);
        builder.add("dimension", "=", dimensionId);

        // Both model and dimension must match, and results come back in dseq order.
        return BusinessDataServiceHelper.loadFromCache("eb_customproperty", "id,name,number", builder.toArray(), "dseq");
    }


    /**
     * 查询成员属性值
     *
     * @param memberIds 业务数据成员id
     * @return
     */
    public static Map<Long, Set<Long>> queryPropertyValue(Collection<Long> memberIds) {
        // Null or empty input returns null rather than an empty map, so callers must check for
        // null.
        if (memberIds == null || memberIds.isEmpty()) {
            return null;
        }
        SqlBuilder sql = new SqlBuilder();
        sql.append("select fid, fpropertyvalueid from t_eb_memberpropertyvalue where ")
                .appendIn("fid", memberIds.toArray());

        // Members with no link rows get no key, so a missing key means "no values", not an empty
        // set.
        Map<Long, Set<Long>> propValueMap = Maps.newHashMapWithExpectedSize(memberIds.size());
        try (DataSet ds = DB.queryDataSet("queryPropertyValueId", BgBaseConstant.epm, sql)) {
            if (ds == null)
                return propValueMap;
            for (Row row : ds) {
                // Groups value ids by member id; duplicate link rows collapse in the set.
                Set<Long> valueIds = propValueMap.computeIfAbsent(row.getLong("fid"), f -> new HashSet<>());
                valueIds.add(row.getLong("fpropertyvalueid"));
            }
        }
        return propValueMap;
    }

    public static List<Map<String, Object>> queryAllPropertyValue(List<Object> memberIds) {
        // Returns null for null or empty input. Otherwise there is one map per link row, so a
        // member with three values gives three entries.
        if (memberIds == null || memberIds.isEmpty()) {
            return null;
        }
        SqlBuilder sql = new SqlBuilder();
        sql.append("select fid, fentryid, fseq, fpropertyvalueid from t_eb_memberpropertyvalue where ")
                .appendIn("fid", memberIds);

        try (DataSet ds = DB.queryDataSet("queryPropertyValueId", BgBaseConstant.epm, sql)) {
            return CommonServiceHelper.transDataSet(ds);
        }
    }

    public static Map<Long, Set<Long>> queryAllPropertyValue(Long modelId, Long dimensionId, String dimensionTable) {
        // A missing model, dimension or table name gives an empty, immutable map instead of a
        // query.
        if (IDUtils.isNull(modelId) || IDUtils.isNull(dimensionId) || StringUtils.isEmpty(dimensionTable)) {
            return Collections.emptyMap();
        }
        SqlBuilder sql = new SqlBuilder();

        sql.append("select v.fid, v.fpropertyvalueid from t_eb_memberpropertyvalue v ");
        // Keeps only links whose member row exists in dimensionTable under the given model and
        // dimension.
        sql.append("where exists (select fid from " + dimensionTable + " where fmodelid = ? and fdimensionid = ? and v.fid = fid)"
                , new Object[]{modelId, dimensionId});

        // A linked map keeps members in the order the query first returns them.
        Map<Long, Set<Long>> propValues = Maps.newLinkedHashMap();
        try (DataSet ds = DB.queryDataSet("queryAllPropertyValue", BgBaseConstant.epm, sql)) {
            if (ds == null)
                return propValues;
            for (Row row : ds) {
                Set<Long> tmpSet = propValues.computeIfAbsent(row.getLong("fid"), f -> Sets.newHashSet());
                tmpSet.add(row.getLong("fpropertyvalueid"));
            }
        }
        return propValues;
    }


    /**
     * 根据自定义属性值查询自定义属性
     *
     * @param propValueIds
     * @return
     */
    public static Map<Object, DynamicObject> getCustomPropertyValue(@NotNull Set<Long> propValueIds, String fields) {
        // An empty id set returns an immutable empty map without touching the cache.
        if (propValueIds.isEmpty()) {
            return Collections.emptyMap();
        }
        if(fields == null){
            fields = PROP_VALUE_FIELDS;
        }
        return BusinessDataServiceHelper.loadFromCache("eb_custompropertyvalue", fields,
                new QFilter[]{new QFilter("id", "in", propValueIds)});
    }


    /**
     * 根据自定义属性查询自定义属性
     *
     * @param propIds
     * @param fields
     * @return
     */
    public static Map<Object, DynamicObject> getCustomPropertyValueByProperty(@NotNull Set<Long> propIds, String fields) {
        if (propIds.isEmpty()) {
            return Collections.emptyMap();
        }
        if(fields == null){
            fields = PROP_VALUE_FIELDS;
        }
        QFBuilder builder = new QFBuilder();
        builder.add("property", "in", propIds);
        return BusinessDataServiceHelper.loadFromCache("eb_custompropertyvalue", fields, builder.toArray());
    }


    /**
     * Returns null when no member uses any of the values. Otherwise it returns a localized message
     * that lists each member as name-number, joined by commas, for example "Cash-1001,Bank-1002".
     */
    public static String checkRefCustomPropertyValue(Set<Long> cusPropertiesValueIds) {
        List<Member> members = queryRefCustomPropertyValue(cusPropertiesValueIds);
        if (!members.isEmpty()) {
            List<String> msg = new ArrayList<>(members.size());
            for (Member member : members) {
                msg.add(member.getName() + '-' + member.getNumber());
            }
            return ResManager.loadResFormat("当前选择的属性值被“%1”预算维度成员引用，不允许删除。", "CustomPropertySetPlugin_33",
                    "epm-eb-formplugin", StringUtils.join(msg, ','));
        }
        return null;
    }

    public static List<Member> queryRefCustomPropertyValue(Set<Long> cusPropertiesValueIds) {
        // Null or empty input gives an empty list, so checkRefCustomPropertyValue then returns
        // null.
        if (cusPropertiesValueIds == null || cusPropertiesValueIds.isEmpty()) {
            return Collections.emptyList();
        }
        SqlBuilder sql = new SqlBuilder();
        sql.append("select fid, fpropertyvalueid from t_eb_memberpropertyvalue where ");
        sql.appendIn("fpropertyvalueid", cusPropertiesValueIds.toArray());

        // Maps each member id to the value ids it uses. Only the keys are used below, as the
        // filter for the member lookups.
        Map<Long, Set<Long>> memberIds = new LinkedHashMap<>(cusPropertiesValueIds.size());
        try (DataSet ds = DB.queryDataSet("queryRef", BgBaseConstant.epm, sql)) {
            if (ds == null)
                return Collections.emptyList();
            for (Row row : ds) {
                Set<Long> cusPropertyIds = memberIds.computeIfAbsent(row.getLong("fid"), f -> new HashSet<>());
                cusPropertyIds.add(row.getLong("fpropertyvalueid"));
            }
        }

        // No link rows means nothing references the values, so the member tables are not queried.
        if (memberIds.isEmpty()) {
            return Collections.emptyList();
        }

        List<Member> members = new ArrayList<>(memberIds.size());
        // One id filter is shared by all five member tree queries. Each query adds only the ids
        // that exist in its own entity.
        QFilter filter = new QFilter("id", "in", memberIds.keySet());
        List<String> relDims = Arrays.asList(SysDimensionEnum.Entity.getMemberTreemodel(),
                SysDimensionEnum.Account.getMemberTreemodel(),
                "epm_userdefinedmembertree",
                SysDimensionEnum.AuditTrail.getMemberTreemodel(),
                SysDimensionEnum.InternalCompany.getMemberTreemodel());
        // Queries run in list order and append to the same list, so the message lists Entity
        // members first.
        for (String relDim : relDims) {
            queryRefMember(relDim, filter, members);
        }

        return members;
    }

    /**
     * Appends to the caller's list instead of returning one, so the results of several entities
     * build up in one place.
     */
    private static void queryRefMember(String entityNumber, QFilter filter, List<Member> members) {
        try (DataSet ds = QueryServiceHelper.queryDataSet("queryUserDef", entityNumber, "id,name,number",
                new QFilter[]{filter}, null)) {
            if (ds == null)
                return;
            for (Row row : ds) {
                members.add(new Member(row.getLong("id"), row.getString("name"), row.getString("number")));
            }
        }
    }

    /**
     * 成员中引用数据清理
     *
     * @param memberIds
     */
    public static void deletePropertyByRef(Collection<Long> memberIds) {
        // Null or empty input does nothing, so no DELETE with an empty IN list is built.
        if (memberIds == null || memberIds.isEmpty()) {
            return;
        }
        SqlBuilder sql = new SqlBuilder();
        // Copying into a HashSet removes duplicate ids before they become IN parameters.
        sql.append("delete from t_eb_memberpropertyvalue where ")
                .appendIn("fid", new HashSet<>(memberIds).toArray());
        DB.execute(BgBaseConstant.epm, sql);
    }


    /**
     * 非维度成员中引用属性值
     * 当成员已经被删除，引用该成员的属性值需要清理
     */
    public static void clearErrorPropertyByRef() {
        // LogStats collects progress notes, which are logged once at the end.
        LogStats stats = new LogStats("member-log:");
        stats.addInfo("begin-clearErrorPropertyByRef.");

        // Starts with every distinct member id that has at least one property link. The steps
        // below narrow this set to the ids that belong to no member table.
        Set<Long> memberIds = Sets.newLinkedHashSet();
        try (DataSet ds = DB.queryDataSet("queryPropertyMemberIds", BgBaseConstant.epm,
                "select fid from t_eb_memberpropertyvalue")) {
            // If the dataset is null, the method returns before any cleanup and before anything is
            // logged.
            if (ds == null)
                return;
            for (Row row : ds) {
                memberIds.add(row.getLong("fid"));
            }
        }

        if (memberIds.isEmpty()) {
            return;
        }

        stats.addInfo("memberIds size = " + memberIds.size());

        // Each pass removes the ids found in one system dimension's member table. For example, ids
        // {1,2,3} with 1 in the entity table and 2 in the account table leave {3}.
        for (SysDimensionEnum _enum : SysDimensionEnum.values()) {
            clearErrorPropertyByRef(_enum.getMemberTreetable(), memberIds);
            stats.addInfo("dimNumber = " + _enum.getNumber() + ",after memberIds size = " + memberIds.size());
        }
        clearErrorPropertyByRef("epm_userdefinedmembertree", memberIds);
        stats.addInfo("dimNumber = userdefinedmembertree,after memberIds size = " + memberIds.size());
        stats.addInfo("delete error members Ref size = " + memberIds.size());

        // This delete must run after every table pass; run earlier, it would also drop the links
        // of members that still exist.
        deletePropertyByRef(memberIds);

        //清除残留属性
        DB.execute(BgBaseConstant.epm, "delete from t_eb_customproperty where fmodelid not in (select fid from t_eb_model)");
        DB.execute(BgBaseConstant.epm, "delete from t_eb_customproperty where fdimensionid not in (select fid from t_eb_dimension)");
        DB.execute(BgBaseConstant.epm, "delete from t_eb_custompropertyvalue where fpropertyid not in (select fid from t_eb_customproperty)");
        //清除残留属性值
        String sql = "select fpropertyvalueid from t_eb_memberpropertyvalue mpv where not exists (select 1 from t_eb_custompropertyvalue cpv where cpv.fid = mpv.fpropertyvalueid)";
        List<Object> ids = null;
        try (DataSet ds = DB.queryDataSet("queryMPV", BgBaseConstant.epm, sql, null)) {
            if (ds != null) {
                ids = CommonServiceHelper.transDataSetByField(ds, "fpropertyvalueid");
            }
        }
        if (CollectionUtils.isNotEmpty(ids)) {
            // Deletes in batches of 1000 ids, each using a statement with 1000 placeholders.
            sql = "delete from t_eb_memberpropertyvalue where fpropertyvalueid in (" + SqlBatchUtils.getBatchParamsSql(1000) + ")";
            SqlBatchUtils.executeBatch(sql, ids, 1000);
        }

        // The rows were deleted by plain SQL, so both cached entity types are evicted to keep
        // loadFromCache from returning removed properties or values.
        BusinessDataServiceHelper.removeCache(EntityMetadataCache.getDataEntityType("eb_customproperty"));
        BusinessDataServiceHelper.removeCache(EntityMetadataCache.getDataEntityType("eb_custompropertyvalue"));

        stats.addInfo("end-clearErrorPropertyByRef.");

        log.info(stats.toString());
    }

    /**
     * Removes from the caller's set every id that exists in tableName and changes that set in
     * place. An empty name, an empty set or a missing table leaves the set unchanged.
     */
    private static void clearErrorPropertyByRef(String tableName, @NotNull Set<Long> memberIds) {
        if (StringUtils.isEmpty(tableName) || memberIds.isEmpty()) {
            return;
        }

        if(!SqlBatchUtils.hasTable(tableName)){
            return;
        }

        SqlBuilder sql = new SqlBuilder();
        sql.append("select fid from ").append(tableName);
        // With more than 1000 ids, no IN clause is added and the whole table is scanned. Removing
        // from the set still affects only ids that are in it.
        if (memberIds.size() <= 1000) {
            sql.append(" where ").appendIn("fid", memberIds.toArray());
        }
        try (DataSet ds = DB.queryDataSet("queryMemberIds", BgBaseConstant.epm, sql)) {
            if (ds == null)
                return;
            for (Row row : ds) {
                memberIds.remove(row.getLong("fid"));
            }
        }
    }
}
