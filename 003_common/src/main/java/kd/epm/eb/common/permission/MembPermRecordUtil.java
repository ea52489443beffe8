/*
 * Reads, groups, converts, saves and deletes member permission records. Each record is a main row
 * keyed by model, business control range, dimension short-number string, user and permission
 * group, plus detail rows. Detail rows are grouped by row seq, and each holds one member or
 * property cell per dimension position. Reads build SQL through a builder, and an
 * IPermRecordHandler adds filters and fields and then collects the rows. When one user has several
 * records for the same key, getNewRecord keeps the most recently modified. Writes delete the
 * referenced rows and then insert the new ones inside one transaction, update permission versions,
 * and log only after the transaction block has finished.
 */
package kd.epm.eb.common.permission;

import com.google.common.collect.Sets;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.common.cache.DimMembPermVerHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.perm.MemberRecord;
import kd.epm.eb.common.cache.impl.perm.RowRecord;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.constant.BgFormConstant;
import kd.epm.eb.common.membpermlog.EbMembPermLogHelper;
import kd.epm.eb.common.membpermlog.MembPermOpType;
import kd.epm.eb.common.membpermlog.MembPermType;
import kd.epm.eb.common.membpermlog.PermOpLogObj;
import kd.epm.eb.common.permission.enums.PermGroupEnum;
import kd.epm.eb.common.permission.membPerm.ManagerPermConsumer;
import kd.epm.eb.common.permission.pojo.BatchPermSaveArgs;
import kd.epm.eb.common.permission.pojo.DimMembPermDetailRecord;
import kd.epm.eb.common.permission.pojo.DimMembPermRecord;
import kd.epm.eb.common.permission.pojo.MemberTree;
import kd.epm.eb.common.permission.policyUtils.DetailMembPermRecordHandler;
import kd.epm.eb.common.permission.policyUtils.DetailNoMembRecordHandler;
import kd.epm.eb.common.permission.policyUtils.DetailRecord4SeqHandler;
import kd.epm.eb.common.permission.policyUtils.DetailRecordHandler;
import kd.epm.eb.common.permission.policyUtils.IPermRecordHandler;
import kd.epm.eb.common.permission.policyUtils.MainRecord4DimStrHandler;
import kd.epm.eb.common.permission.policyUtils.MainRecord4MapHandler;
import kd.epm.eb.common.permission.policyUtils.MainRecord4SetHandler;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.SqlBatchUtils;
import kd.epm.eb.common.utils.UserUtils;

/**
 * description: 用户的维度维度权限工具类
 *
 */
public class MembPermRecordUtil {

    /**
     * Parameter order is id, model, dimension short-number string, user, business control range,
     * permission group, modifier and modify time; each Object[] passed to batchSaveMainRecord must
     * follow this column order.
     */
    public static String mainRecordInsertSql = "insert into t_eb_membpermrecord(fid,fmodelid,fdimshortnums,fuid," +
            "fbizctrlrangeid,fpermgroup,fmodifier,fmodifytime) values(?,?,?,?,?,?,?,?)";
    /**
     * Same columns as mainRecordInsertSql, written to the backup table when batchSaveMainRecord is
     * called with isBack set.
     */
    public static String mainRecordInsertSql_back = "insert into t_eb_membpermrecord_back(fid,fmodelid,fdimshortnums," +
            "fuid,fbizctrlrangeid,fpermgroup,fmodifier,fmodifytime) values(?,?,?,?,?,?,?,?)";
    /**
     * One row per cell: main id, entry id, member id, permission value, row seq, member type,
     * position of the cell within the row, and view id; saveDetailRecord sets seq and member seq
     * just before it reads each record's values.
     */
    public static String detailRecordInsertSql = "insert into t_eb_membpermrecorddetail(fid,fentryid,fmemberid,fpermval,fseq,fmembtype,fmembseq,fviewid) values(?,?,?,?,?,?,?,?)";
    /**
     * Backup-table twin of detailRecordInsertSql, chosen by saveDetailRecord when isBack is true.
     */
    public static String detailRecordInsertSql_back = "insert into t_eb_membpermrecorddetail_back(fid,fentryid,fmemberid,fpermval,fseq,fmembtype,fmembseq,fviewid) values(?,?,?,?,?,?,?,?)";
    /**
     * Touches only modifier and modify time, so saveRecord can keep an existing main row's id
     * while its details are rewritten.
     */
    public static String mainRecordUpdateSql = "update t_eb_membpermrecord set fmodifier = ?,fmodifytime = ? where fid = ?";
    public static String mainRecordDelSql = "delete from t_eb_membpermrecord where fid = ?";
    /**
     * Deletes one whole permission row, meaning every cell that shares the main id and row seq,
     * not just a single member cell.
     */
    public static String detailRecordDelSql = "delete from t_eb_membpermrecorddetail where fid = ? and fseq = ?";
    private static final Log log = LogFactory.getLog(MembPermRecordUtil.class);
    /**
     * Most statements in this class run on this "epm" route; the member-id delete paths pass
     * BgFormConstant.DBROUTE instead.
     */
    private static final DBRoute route = new DBRoute("epm");

    /**
     * 获取用户在指定模型和业务域下的权限信息
     *
     * @param modelId
     * @param bizCtrlRangeId
     * @param currentDimNums
     * @param permGroup
     * @return
     */
    public static DimMembPermRecord getMainPermRecord(Long modelId, Long bizCtrlRangeId, List<String> currentDimNums, Long userId, PermGroupEnum permGroup) {
        // The user id is wrapped in a one-element set, so the map returned holds at most this
        // user's entry.
        Map<Long, DimMembPermRecord> allUserPerm = getUsersPermRecord(modelId, bizCtrlRangeId, currentDimNums, Sets.newHashSet(userId), permGroup);
        // A null map means no record matched the exact dimension string, and in that case the
        // method returns null.
        return allUserPerm == null ? null : allUserPerm.get(userId);
    }

    /**
     * 填充权限明细信息
     *
     * @param mainRecordMap
     */
    public static void fillDetailRecord(Map<Long, DimMembPermRecord> mainRecordMap) {
        // An empty map skips the detail query completely, so no unfiltered detail read is made.
        if (mainRecordMap.size() > 0) {
            DetailRecordHandler recordHandler = new DetailRecordHandler(mainRecordMap);
            readDetailPermRecord(recordHandler);
        }
    }

    /**
     * 根据条件获取主表id
     *
     * @param sqlBuilder
     * @return
     */
    public static Set<Long> getMainIds(MainRecordSqlBuilder sqlBuilder) {

        // The handler is created fresh for every call because it gathers its result as rows stream
        // in.
        IPermRecordHandler mainRecordHandler = new MainRecord4SetHandler();
        readPermRecord(sqlBuilder, mainRecordHandler);

        // The cast relies on MainRecord4SetHandler producing a set of main ids.
        return (Set<Long>) mainRecordHandler.getResult();
    }

    /**
     * 读取权限信息
     *
     * @param sqlBuilder
     * @param recordHandler
     */
    public static void readPermRecord(AbstructPermRecordSqlBuilder sqlBuilder, IPermRecordHandler recordHandler) {
        // The handler's filter and select fields must be added before build(), because build()
        // produces the final SQL string and parameters.
        recordHandler.addFilter(sqlBuilder);
        recordHandler.addSelFields(sqlBuilder);   //添加额外的查询字段
        String sql = sqlBuilder.build();
        DataSet dataSet = DB.queryDataSet("readPermRecord", route, sql, sqlBuilder.getArraysParams());
        // try-with-resources closes the data set even if dealRow throws partway through the rows.
        try (DataSet ds = dataSet) {
            for (Row row : ds) {
                recordHandler.dealRow(row);
            }
        }
    }


    /**
     * 获取指定用户在指定模型和业务域下的权限信息
     *
     * @param modelId
     * @param bizCtrlRangeId
     * @param currentDimNums
     * @param userIds
     * @param permGroup
     * @return
     */
    public static Map<Long, DimMembPermRecord> getUsersPermRecord(Long modelId, Long bizCtrlRangeId, List<String> currentDimNums, Collection<Long> userIds, PermGroupEnum permGroup) {
        // The model cache supplies the mapping from dimension numbers to short numbers that both
        // the query and the result lookup need.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        // Fuzzy search is off and details are loaded, so only records whose dimension string
        // equals the given dimensions' string are returned, with their detail rows filled.
        Map<String, Map<Long, DimMembPermRecord>> allPermRecord = getPermRecordByBizModel(modelCacheHelper, bizCtrlRangeId, currentDimNums, userIds, permGroup, false, true);
        // The key is built the same way as the exact filter string, so the lookup hits the group
        // the query selected.
        String dimShortNumsStr = DimMembPermUtil.getDimShortNumsStr(modelCacheHelper, currentDimNums, false);
        return allPermRecord.get(dimShortNumsStr);
    }

    /**
     * 获取指定用户在指定模型和业务域下的权限信息
     *
     * @param modelCacheHelper
     * @param bizCtrlRangeId
     * @param currentDimNums
     * @param userIds
     * @param permGroup
     * @param fuzzySearch
     * @param needDetailRecord
     * @return Map<维度集合, Map<用户id, 权限信息>>
     */
    public static Map<String, Map<Long, DimMembPermRecord>> getPermRecordByBizModel(IModelCacheHelper modelCacheHelper, Long bizCtrlRangeId,
                                                                                    List<String> currentDimNums, Collection<Long> userIds,
                                                                                    PermGroupEnum permGroup, boolean fuzzySearch, boolean needDetailRecord) {
        // A single-range call is sent through the multi-range method with a one-element set.
        Map<Long, Map<String, Map<Long, DimMembPermRecord>>> usersPermRecordByRange = getPermRecordByBizModels(modelCacheHelper, Sets.newHashSet(bizCtrlRangeId),
                currentDimNums, userIds, permGroup, fuzzySearch, needDetailRecord);
        Map<String, Map<Long, DimMembPermRecord>> result = usersPermRecordByRange.get(bizCtrlRangeId);
        // A missing range gives an empty map rather than null, so callers can iterate without a
        // null check.
        return result == null ? new HashMap<>(1) : result;
    }

    /**
     * 获取权限信息，并按照业务控制域进行分组
     *
     * @param modelCacheHelper
     * @param bizCtrlRangeIds
     * @param currentDimNums
     * @param userIds
     * @param permGroup
     * @param fuzzySearch
     * @param needDetailRecord
     * @return
     */
    public static Map<Long, Map<String, Map<Long, DimMembPermRecord>>> getPermRecordByBizModels(IModelCacheHelper modelCacheHelper,
                                                                                                Set<Long> bizCtrlRangeIds, List<String> currentDimNums,
                                                                                                Collection<Long> userIds, PermGroupEnum permGroup,
                                                                                                boolean fuzzySearch, boolean needDetailRecord) {
        Long modelId = modelCacheHelper.getModelobj().getId();
        // Dimension numbers become short numbers here because the main table stores short-number
        // strings.
        List<String> dimShortNums = DimMembPermUtil.toShortNums(modelCacheHelper, currentDimNums);
        // A copy of the caller's set is given to the SQL builder, while the original set goes to
        // readMainRecord as a row filter in Java.
        Set<Long> searchBizModelIds = new HashSet<>(bizCtrlRangeIds);

        MainRecordSqlBuilder sqlBuilder = new MainRecordSqlBuilder();
        sqlBuilder.setBCRsFilter(searchBizModelIds);
        // Fuzzy search passes the joined string built with the fuzzy flag to setDimNumsFilter;
        // otherwise setDimNumFilter gets the exact string.
        if (fuzzySearch) {
            sqlBuilder.setDimNumsFilter(DimMembPermUtil.getDimShortNumsStr(dimShortNums, true));
        } else {
            sqlBuilder.setDimNumFilter(DimMembPermUtil.getDimShortNumsStr(dimShortNums, false));
        }
        sqlBuilder.setPermGroupFilter(permGroup);
        sqlBuilder.setUsersFilter(userIds);
        sqlBuilder.setModelFilter(modelId);
        // Passing the range ids again makes readMainRecord drop any row whose range is not in the
        // set, even if the SQL returned it.
        Map<Long, DimMembPermRecord> recordMap = readMainRecord(sqlBuilder, modelId, permGroup, bizCtrlRangeIds);

        if (needDetailRecord) {
            // Details are loaded for every main record read, including ones that the merge below
            // later discards as older duplicates.
            fillDetailRecord(recordMap);
        }

        Map<Long, Map<String, Map<Long, DimMembPermRecord>>> result = new HashMap<>(16);
        // Results are nested as range, then dimension string, then user; compute merges duplicates
        // per user with getNewRecord. Example: two records for one user and key, modified at 10:00
        // and 11:00, leave only the 11:00 record.
        recordMap.values().forEach(record -> {
            Map<Long, DimMembPermRecord> permRecordOnUser = result.computeIfAbsent(record.getBizCtrlRangeId(), key -> new HashMap<>(16))
                    .computeIfAbsent(record.getDimNumsStr(), key -> new HashMap<>(16));
            permRecordOnUser.compute(record.getUid(), (k, _record) -> getNewRecord(record, _record));
        });
        return result;
    }

    /**
     * 获取指定模型的指定授权项的所有权限信息
     *
     * @param modelId
     * @param permGroupEnum
     * @return
     */
    public static Map<Long, DimMembPermRecord> readMainRecordByModel(Long modelId, PermGroupEnum permGroupEnum) {
        MainRecordSqlBuilder sqlBuilder = new MainRecordSqlBuilder();
        sqlBuilder.setModelFilter(modelId);
        // Manager permissions are read only from range 0; other groups are read across all ranges
        // of the model.
        if (permGroupEnum == PermGroupEnum.MANAGER) {
            sqlBuilder.setBCRFilter(0L);
        }
        sqlBuilder.setPermGroupFilter(permGroupEnum);
        // A null range set means no range filtering in Java, so every row the SQL returns is kept.
        Map<Long, DimMembPermRecord> permRecordMap = readMainRecord(sqlBuilder, modelId, permGroupEnum, null);
        fillDetailRecord(permRecordMap);
        return permRecordMap;
    }

    /**
     * 获取全部主表权限记录(仅获取权限信息，不填充权限明细信息)
     *
     * @return
     */
    public static Map<Long, DimMembPermRecord> readAllMainRecord() {
        MainRecordSqlBuilder mainRecordSqlBuilder = new MainRecordSqlBuilder();
        // With null model, group and range arguments, readMainRecord also selects fmodelid and
        // fpermgroup and reads both from each row.
        return readMainRecord(mainRecordSqlBuilder, null, null, null);
    }

    /**
     * Builds one DimMembPermRecord per main-table row, keyed by its id. When modelId or permGroup
     * is given, that argument is stamped on every record and the column is not selected; otherwise
     * the column is read from each row. A later row with the same id overwrites an earlier one.
     */
    public static Map<Long, DimMembPermRecord> readMainRecord(AbstructPermRecordSqlBuilder sqlBuilder, Long modelId, PermGroupEnum permGroup, Set<Long> bizCtrlRangeIds) {
        Map<Long, DimMembPermRecord> recordMap = new HashMap<>(16);
        // These six columns are always needed to construct a DimMembPermRecord, whatever the
        // caller's builder already selects.
        sqlBuilder.addSelFields("fid", "fuid", "fmodifier", "fmodifytime", "fbizctrlrangeid", "fdimshortnums");
        if (null == modelId) {
            sqlBuilder.addSelFields("fmodelid");
        }
        if (permGroup == null) {
            sqlBuilder.addSelFields("fpermgroup");
        }
        DataSet dataSet = DB.queryDataSet("getUsersPermRecord_main", route, sqlBuilder.build(), sqlBuilder.getArraysParams());
        try (DataSet ds = dataSet) {
            for (Row row : ds) {
                Long bcrIdOnRecord = row.getLong("fbizctrlrangeid");
                // This filter in Java applies only when a range set is given; rows from other
                // ranges are skipped before any record is built.
                if (bizCtrlRangeIds != null && !bizCtrlRangeIds.contains(bcrIdOnRecord)) {
                    continue;
                }
                DimMembPermRecord dimMembPermRecord = new DimMembPermRecord(
                        row.getLong("fid"),
                        modelId == null ? row.getLong("fmodelid") : modelId,
                        row.getString("fdimshortnums"),
                        row.getLong("fuid"),
                        bcrIdOnRecord,
                        permGroup == null ? PermGroupEnum.getPermGroupByValStr(row.getString("fpermgroup")) : permGroup,
                        row.getLong("fmodifier"),
                        row.getTimestamp("fmodifytime")
                );
                recordMap.put(dimMembPermRecord.getId(), dimMembPermRecord);
            }
        }
        return recordMap;
    }

    /**
     * 获取最优先的权限记录
     *
     * @param record1
     * @param record2
     * @return
     */
    public static DimMembPermRecord getNewRecord(DimMembPermRecord record1, DimMembPermRecord record2) {
        // Returns whichever record is more recently modified. A null record loses to a non-null
        // one, and a null time loses to a non-null time. When both times are equal or both are
        // null, record1 wins.
        if (record1 == null && record2 == null) {
            return null;
        }
        if (record1 != null && record2 == null) {
            return record1;
        }
        if (record1 == null) {
            return record2;
        }
        Timestamp modifyTime1 = record1.getModifytime();
        Timestamp modifyTime2 = record2.getModifytime();

        if (modifyTime1 == null && modifyTime2 == null) {
            return record1;
        }
        if (modifyTime1 != null && modifyTime2 == null) {
            return record1;
        }
        if (modifyTime1 == null) {
            return record2;
        }
        // after() is strict, so equal timestamps fall through and keep record1. Example: both at
        // 10:00 returns record1; record2 at 10:01 returns record2.
        if (modifyTime2.after(modifyTime1)) {
            return record2;
        }
        return record1;
    }

    /**
     * 合并指定用户的所有权限信息
     *
     * @param sourceRecord
     * @param targetRecord
     * @param userId
     */
    public static void mergeRecordOnUser(Map<String, Map<Long, List<RowRecord>>> sourceRecord, Map<String, Map<Long, List<RowRecord>>> targetRecord, Long userId) {
        // Only the given user's list is copied, per dimension string; an existing entry for that
        // user under the same string in the target is replaced. The list object itself is shared,
        // not duplicated.
        sourceRecord.forEach((dimStr, allUserRecord) -> {
            List<RowRecord> records = allUserRecord.get(userId);
            if (records != null) {
                targetRecord.computeIfAbsent(dimStr, key -> new HashMap<>(16)).put(userId, records);
            }
        });
    }

    /**
     * 合并指定用户的指定授权视图的所有权限信息
     *
     * @param sourceRecord
     * @param viewGroupId
     * @param targetRecord
     * @param userId
     */
    public static void mergeRecordOnUser(Map<String, Map<Long, Map<Long, List<RowRecord>>>> sourceRecord, Long viewGroupId, Map<String, Map<Long, List<RowRecord>>> targetRecord, Long userId) {
        // Same as the other overload, but it picks the user's list for one view group; users or
        // groups with no rows leave the target unchanged for that dimension string.
        sourceRecord.forEach((dimStr, allUserRecord) -> {
            Map<Long, List<RowRecord>> records = allUserRecord.get(userId);
            if (records != null) {
                List<RowRecord> _records = records.get(viewGroupId);
                if (_records != null) {
                    targetRecord.computeIfAbsent(dimStr, key -> new HashMap<>(16)).put(userId, _records);
                }
            }
        });
    }

    /**
     * 获取指定用户的权限信息
     *
     * @param modelId
     * @param currentDimNums
     * @param permGroup
     * @param fuzzySearch
     * @param loadRefInfo    是否加载相关维度信息
     * @param checkNotDataPerm 是否校验非数据权限
     * @return
     */
    public static Map<Long, List<RowRecord>> getUserPermRowRecords(Long modelId, Long bizCtrlRangeId, List<String> currentDimNums,
                                                                   List<Long> userInfoList, PermGroupEnum permGroup, boolean fuzzySearch,
                                                                   boolean loadRefInfo, boolean checkNotDataPerm) {

        // Results for the exact dimension string are returned as user id to sorted rows, or null
        // if no records match that string.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        Map<String, Map<Long, List<RowRecord>>> allPermRecord = MembPermRecordUtil.getUsersPermRowRecords(modelCacheHelper, bizCtrlRangeId, currentDimNums, userInfoList, permGroup, fuzzySearch, loadRefInfo,checkNotDataPerm);
        String dimShortNumsStr = DimMembPermUtil.getDimShortNumsStr(modelCacheHelper, currentDimNums, false);
        return allPermRecord.get(dimShortNumsStr);
    }

    /**
     * 获取指定维度的所有权限信息
     *
     * @param modelCacheHelper
     * @param bizCtrlRangeId
     * @param currentDimNums
     * @param userInfoList
     * @param permGroup
     * @param fuzzySearch
     * @param loadRefInfo
     * @param checkNotDataPerm 是否校验非数据权限
     * @return
     */
    public static Map<String, Map<Long, List<RowRecord>>> getUsersPermRowRecords(IModelCacheHelper modelCacheHelper, Long bizCtrlRangeId, List<String> currentDimNums,
                                                                                 Collection<Long> userInfoList, PermGroupEnum permGroup,
                                                                                 boolean fuzzySearch, boolean loadRefInfo, boolean checkNotDataPerm) {
        // Details are always loaded here, since the conversion to rows needs the detail cells.
        Map<String, Map<Long, DimMembPermRecord>> usersPermRecord = getPermRecordByBizModel(modelCacheHelper, bizCtrlRangeId, currentDimNums, userInfoList, permGroup, fuzzySearch, true);
        // The outer map is keyed by dimension short-number string, the inner map by user id.
        Map<String, Map<Long, List<RowRecord>>> rowRecords = new HashMap<>(usersPermRecord.size());
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelCacheHelper.getModelobj().getId());
        usersPermRecord.forEach((dimShortNumStr, allUserPermInfo) -> {
            // A short-number string that no longer resolves to dimension numbers yields an empty
            // list, and that whole group is skipped.
            List<String> dimNums = DimMembPermUtil.getDimNumsByShortStr(dimShortNumStr, modelCacheHelper);
            if (!dimNums.isEmpty()) {
                for (Map.Entry<Long, DimMembPermRecord> entry : allUserPermInfo.entrySet()) {
                    // A null view map is passed, so getDimViews is not limited to any view ids for
                    // these dimensions.
                    List<RowRecord> records = switchPermRecord(entry.getValue().getAllDetailRecords().values(), null, dimNums, modelCacheHelper, bizCtrlRangeId, memberPropCache, loadRefInfo, checkNotDataPerm);
                    rowRecords.computeIfAbsent(dimShortNumStr, key -> new HashMap<>(16)).put(entry.getKey(), records);
                }
            }
        });
        return rowRecords;
    }

    /**
     * 获取所有授权视图的所有权限信息
     *
     * @param modelCacheHelper
     * @param bizCtrlRangeId
     * @param dimNumbers
     * @param userInfoList
     * @param permGroup
     * @param fuzzySearch
     * @param loadRefInfo
     * @param checkNotDataPerm
     * @return
     */
    public static Map<String, Map<Long, Map<Long, List<RowRecord>>>> getUsersManagerPermRowRecords(IModelCacheHelper modelCacheHelper, Long bizCtrlRangeId, List<String> dimNumbers,
                                                                                                   Collection<Long> userInfoList, PermGroupEnum permGroup,
                                                                                                   boolean fuzzySearch, boolean loadRefInfo, boolean checkNotDataPerm) {
        // Same reading path as getUsersPermRowRecords, but the rows are split per view group
        // before conversion.
        Map<String, Map<Long, DimMembPermRecord>> usersPermRecord = getPermRecordByBizModel(modelCacheHelper, bizCtrlRangeId, dimNumbers, userInfoList, permGroup, fuzzySearch, true);
        Map<String, Map<Long, Map<Long, List<RowRecord>>>> rowRecords = new HashMap<>(usersPermRecord.size());
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelCacheHelper.getModelobj().getId());
        usersPermRecord.forEach((dimShortNumStr, allUserPermInfo) -> {
            List<String> dimNums = DimMembPermUtil.getDimNumsByShortStr(dimShortNumStr, modelCacheHelper);
            if (!dimNums.isEmpty()) {
                // The consumer builds the nested result as dimension string, then user, then view
                // group id, then rows.
                switchManagerPermRecord(allUserPermInfo, modelCacheHelper, bizCtrlRangeId, memberPropCache, loadRefInfo, checkNotDataPerm, dimNums,
                        (_viewGroupId, _userId, permRows) -> rowRecords.computeIfAbsent(dimShortNumStr, key -> new HashMap<>(16))
                        .computeIfAbsent(_userId, key -> new HashMap<>(16)).put(_viewGroupId, permRows));
            }
        });
        return rowRecords;
    }

    /**
     * 区分视图转换权限明细
     *
     * @param allUserPermInfo
     * @param modelCacheHelper
     * @param bizCtrlRangeId
     * @param memberPropCache
     * @param loadRefInfo
     * @param checkNotDataPerm
     * @param dimNums
     * @param permConsumer
     */
    private static void switchManagerPermRecord(Map<Long, DimMembPermRecord> allUserPermInfo, IModelCacheHelper modelCacheHelper,
                                                Long bizCtrlRangeId, MemberPropCache memberPropCache, boolean loadRefInfo, boolean checkNotDataPerm,
                                                List<String> dimNums, ManagerPermConsumer permConsumer) {
        // Views and view groups are looked up only for the first dimension of the group, keyed by
        // view group id, each with the view ids it refers to.
        Map<Long, Set<Long>> allViewAndGroup = DimMembPermUtil.getAllViewAndGroupFromCache(modelCacheHelper.getModelobj().getId(), modelCacheHelper.getDimension(dimNums.get(0)).getId());
        allUserPermInfo.forEach((uId, allRowPermRecord) -> {
            // With no view groups cached, all of a user's rows are converted together and reported
            // under view group id 0.
            if (allViewAndGroup.isEmpty()) {
                List<RowRecord> _rowRecords = switchPermRecord(allRowPermRecord.getAllDetailRecords().values(), null, dimNums, modelCacheHelper, bizCtrlRangeId, memberPropCache, loadRefInfo, checkNotDataPerm);
                permConsumer.accept(0L, uId, _rowRecords);
            } else {
                // This one list is reused for every view group; it is cleared after each group
                // that added rows, so it is empty at the start of the next group.
                List<DimMembPermDetailRecord[]> detailRecordList = new ArrayList<>(16);
                allViewAndGroup.forEach((viewGroupId, refViewIds) -> {
                    Set<Long> _refViewIds = new HashSet<>(16);
                    boolean hasProp = false;
                    for (DimMembPermDetailRecord[] detailRecord : allRowPermRecord.getAllDetailRecords().values()) {
                        // Only the first cell of each row is checked: property rows are always
                        // kept, and member rows are kept only when their view belongs to this
                        // group.
                        if (!detailRecord[0].isMember() || refViewIds.contains(detailRecord[0].getViewId())) {
                            detailRecordList.add(detailRecord);
                        }
                        // View ids are collected from every row of the user, not only from rows
                        // kept for this group.
                        if (IDUtils.isNotEmptyLong(detailRecord[0].getViewId())) {
                            _refViewIds.add(detailRecord[0].getViewId());
                        }
                        // hasProp stays true once any row starts with a property cell.
                        hasProp = hasProp || !detailRecord[0].isMember();
                    }
                    if (detailRecordList.size() > 0) {
                        // When property rows exist, the group's own view ids replace the collected
                        // ones for loading member trees.
                        if (hasProp) {
                            _refViewIds = refViewIds;
                        }
                        Map<String, Set<Long>> allRefViewIds = new HashMap<>(1);
                        allRefViewIds.put(dimNums.get(0), _refViewIds);
                        // The view restriction applies to the first dimension only, keyed by its
                        // number.
                        List<RowRecord> _rowRecords = switchPermRecord(detailRecordList, allRefViewIds, dimNums, modelCacheHelper, bizCtrlRangeId, memberPropCache, loadRefInfo, checkNotDataPerm);
                        permConsumer.accept(viewGroupId, uId, _rowRecords);
                        detailRecordList.clear();
                    }
                });
            }
        });
    }

    private static List<RowRecord> switchPermRecord(Collection<DimMembPermDetailRecord[]> detailRecordList,
                                                   Map<String, Set<Long>> refViewIds,
                                                   List<String> dimNums,
                                                   IModelCacheHelper modelCacheHelper,
                                                   Long bizCtrlRangeId, MemberPropCache memberPropCache, boolean loadRefInfo,
                                                   boolean checkNotDataPerm) {
        // Member trees are loaded per dimension, restricted to the given view ids when a map is
        // supplied, and then the detail rows are converted against them.
        List<MemberTree> dimViewList = DimMembPermUtil.getDimViews(dimNums, refViewIds, modelCacheHelper, bizCtrlRangeId);
        return switchPermRecord(detailRecordList, dimViewList, loadRefInfo, memberPropCache, checkNotDataPerm);
    }


    /**
     * 权限明细里的纬度成员转换为权限树结构
     *
     * @param allRowPermRecord
     * @param dimViewList
     * @param loadRefInfo
     * @param memberPropCache
     * @param checkNotDataPerm
     * @return
     */
    public static List<RowRecord> switchPermRecord(Collection<DimMembPermDetailRecord[]> allRowPermRecord, List<MemberTree> dimViewList, boolean loadRefInfo, MemberPropCache memberPropCache, boolean checkNotDataPerm) {
        // Each detail array is one permission row whose cells are in dimension order, and it
        // becomes one RowRecord with a MemberRecord per cell.
        List<RowRecord> records = new ArrayList<>(allRowPermRecord.size());
        //权限树转为行级对象
        allRowPermRecord.forEach(memberRecords -> {
            RowRecord row = new RowRecord();
            int i = 0;
            // Position i matches a cell to the member tree of the same dimension, because
            // dimViewList follows the cell order.
            for (DimMembPermDetailRecord detailRecord : memberRecords) {
                // The permission value is set from every cell, so the last cell's value is the one
                // the row keeps.
                row.setPermVal(detailRecord.getPermVal());
                MemberRecord record = new MemberRecord();
                record.setId(detailRecord.getMemberId());
                record.setMember(detailRecord.isMember());
                record.setViewId(detailRecord.getViewId());
                if (record.isMember()) {
                    // Cells beyond the number of loaded trees are added without a member check and
                    // keep their default sort value.
                    if (i < dimViewList.size()) {
                        Member m = dimViewList.get(i).getMember(record.getId(), record.getViewId());
                        if (m == null) {
                            //如果行对维度下的任何一个维度成员被删除。那么此行权限丢弃
                            return;
                        }
                        // The member's total child count becomes its sort value, so members higher
                        // in the tree sort earlier.
                        record.setSortVal(m.getAllChildCount());
                    }
                } else {
                    //属性值排序时，与成员不冲突即可(,负数),按照序号大小排序
                    record.setSortVal(-10000 - detailRecord.getSeq());
                }
                // The row id comes from the first cell's entry id.
                if(row.getRowId() == null) {
                    row.setRowId(detailRecord.getEntryId());
                }
                row.getMemberRecords().add(record);
                i++;
            }
            records.add(row);
        });
        //按行对象的维度成员子级排序
        records.sort((record1, record2) -> {
            // Comparison goes cell by cell in descending sort value, and the first position that
            // differs decides. When one row is a prefix of the other, they compare as equal.
            for (int i = 0; i < record1.getMemberRecords().size() && i < record2.getMemberRecords().size(); i++) {
                MemberRecord memberRecord1 = record1.getMemberRecords().get(i);
                MemberRecord memberRecord2 = record2.getMemberRecords().get(i);
                if (memberRecord1.getSortVal() < memberRecord2.getSortVal()) {
                    return 1;
                }
                if (memberRecord1.getSortVal() > memberRecord2.getSortVal()) {
                    return -1;
                }
            }
            return 0;
        });
        if (loadRefInfo) {
            //加载相关的维度信息
            DimMembPermUtil.buildRefPermRecordInside(records, dimViewList, memberPropCache, checkNotDataPerm);
        }
        return records;
    }

    /**
     * 获取不拥有明细信息的权限信息
     *
     * @param modelId
     * @param bizModelId
     * @param dimShortNums
     * @param userId
     * @param permGroup
     * @return
     */
    public static Map<Long, DimMembPermRecord> getBRCsPermRecordNoDetail(Long modelId, Long bizModelId, List<String> dimShortNums, Long userId, PermGroupEnum permGroup) {
        // For a single user, the result maps business control range id to that user's record, or
        // is an empty map.
        Map<Long, Map<Long, DimMembPermRecord>> brCsPermRecordNoDetail = getBRCsPermRecordNoDetail(modelId, bizModelId, dimShortNums, Collections.singletonList(userId), permGroup);
        Map<Long, DimMembPermRecord> permRecordMap = brCsPermRecordNoDetail.get(userId);
        return permRecordMap == null ? new HashMap<>(16) : permRecordMap;
    }

    /**
     * Reads main rows without details for one range, one exact dimension string and one permission
     * group. The result is grouped as user id to range id to record, and duplicates per user and
     * range keep the newest record through getNewRecord.
     */
    public static Map<Long, Map<Long, DimMembPermRecord>> getBRCsPermRecordNoDetail(Long modelId, Long bizModelId, List<String> dimShortNums, Collection<Long> userIds, PermGroupEnum permGroup) {
        String dimStr = DimMembPermUtil.getDimShortNumsStr(dimShortNums, false);
        MainRecordSqlBuilder sqlBuilder = new MainRecordSqlBuilder();
        sqlBuilder.addSelFields("fid", "fuid", "fmodifier", "fmodifytime", "fbizctrlrangeid");
        sqlBuilder.setModelFilter(modelId);
        sqlBuilder.setUsersFilter(userIds);
        sqlBuilder.setDimNumFilter(dimStr);
        sqlBuilder.setPermGroupFilter(permGroup);
        sqlBuilder.setBCRsFilter(Sets.newHashSet(bizModelId));

        Map<Long, Map<Long, DimMembPermRecord>> recordsMap = new HashMap<>(16);
        DataSet dataSet = DB.queryDataSet("getUsersPermRecord_main", route, sqlBuilder.build(), sqlBuilder.getArraysParams());
        try (DataSet ds = dataSet) {
            for (Row row : ds) {
                Long userId = row.getLong("fuid");
                // The dimension string passed in is stored on each record instead of being read
                // from the row.
                DimMembPermRecord dimMembPermRecord = new DimMembPermRecord(row.getLong("fid"), modelId, dimStr,
                        userId, row.getLong("fbizctrlrangeid"), permGroup, row.getLong("fmodifier"),
                        row.getTimestamp("fmodifytime"));
                Map<Long, DimMembPermRecord> recordMap = recordsMap.computeIfAbsent(userId, key -> new HashMap<>(16));
                recordMap.compute(dimMembPermRecord.getBizCtrlRangeId(), (key, _dimMembPermRecord) -> getNewRecord(dimMembPermRecord, _dimMembPermRecord));
            }
        }
        return recordsMap;
    }

    /**
     * 保存权限信息
     *
     * @param permRecord
     */
    public static void saveRecord(DimMembPermRecord permRecord) {
        // An id of 0 marks a record not yet stored. A new record with no details writes nothing,
        // and an existing record with no details has its main row deleted.
        boolean newRecord = permRecord.getId() == 0L;
        boolean hasDetailRecord = permRecord.getAllDetailRecords() != null && permRecord.getAllDetailRecords().size() > 0;
        if (hasDetailRecord) {
            if (newRecord) {
                // The id is assigned before the insert so that saveDetailRecord, which is called
                // with updateMainId true, can stamp it on each detail.
                permRecord.setId(GlobalIdUtil.genGlobalLongId());
                batchSaveMainRecord(Collections.singletonList(permRecord));
            } else {
                // An existing main row keeps its id and only its modifier and time change; its old
                // details must already be gone, and savePermRecord deletes them first.
                DB.execute(route, mainRecordUpdateSql, permRecord.getModifierId(),
                        permRecord.getModifytime(), permRecord.getId());
            }
            saveDetailRecord(Collections.singletonList(permRecord), true);
        } else {
            if (!newRecord) {
                DB.execute(route, mainRecordDelSql, permRecord.getId());
            }
        }
    }

    /**
     * 增加日志
     *
     * @param permRecord
     * @param mainRecordIds
     */
    private static void addLog(DimMembPermRecord permRecord, Set<Long> mainRecordIds) {
        PermOpLogObj logObj = new PermOpLogObj();
        PermGroupEnum permGroup = permRecord.getPermGrop();
        // Any group other than DATA is logged as a manager permission.
        MembPermType permType = PermGroupEnum.DATA == permGroup ? MembPermType.DATA : MembPermType.MANAGER;
        logObj.setOpType(MembPermOpType.SET);
        logObj.setPermType(permType);
        logObj.setBcrId(permRecord.getBizCtrlRangeId());
        logObj.setModel(permRecord.getModelId());
        logObj.setDimShortNumStr(permRecord.getDimNumsStr());
        logObj.setTargetUser(permRecord.getUid());
        logObj.setOpUser(UserUtils.getUserId());
        logObj.setOpTime(TimeServiceHelper.now());
        StringBuilder logInfo = new StringBuilder();
        // Example log text: "recordSize:3,mainRecordIds:" followed by the JSON of the ids. The set
        // includes the record's own id, which for new records is set by saveRecord before this
        // runs.
        logInfo.append("recordSize:").append(permRecord.getAllDetailRecords().size());
        Set<Long> mainIds = new HashSet<>(mainRecordIds);
        mainIds.add(permRecord.getId());
        logInfo.append(",mainRecordIds:").append(SerializationUtils.toJsonString(mainIds));
        logObj.setLogInfo(logInfo.toString());
        EbMembPermLogHelper.addOpLog(Collections.singletonList(logObj));
    }

    /**
     * 保存权限明细
     *
     * @param mainRecords
     * @param updateMainId
     * @param isBack
     */
    public static void saveDetailRecord(List<DimMembPermRecord> mainRecords, boolean updateMainId, boolean isBack) {
        // Every cell of every record becomes one parameter array, and all of them are written in a
        // single batch.
        List<Object[]> values = new ArrayList<>(16);
        mainRecords.forEach(mRecord -> {
            //循环权限明细数据
            mRecord.getAllDetailRecords().forEach((seq, detailRecords) -> {
                int memberSeq = 0;
                for (DimMembPermDetailRecord detailRecord : detailRecords) {
                    // When false, each detail must already carry its main id, as the batch path
                    // requires.
                    if (updateMainId) {  //更新主表id
                        detailRecord.setMainId(mRecord.getId());
                    }
                    detailRecord.setSeq(seq);
                    detailRecord.setMemberSeq(memberSeq);
                    values.add(detailRecord.getValues());
                    memberSeq++;
                }
            });
        });
        // An empty value list skips the insert, so records without details are a no-op here.
        if (values.size() > 0) {
            DB.executeBatch(route, isBack ? detailRecordInsertSql_back : detailRecordInsertSql, values);
        }
    }

    public static void saveDetailRecord(List<DimMembPermRecord> mainRecords, boolean updateMainId) {
        saveDetailRecord(mainRecords, updateMainId, false);
    }

    /**
     * 批量保存权限信息(可能涉及删除)
     *
     * @param permRecords
     * @param dimNums
     * @param bizCtrlRangeId
     * @param modelId
     * @param opType
     */
    public static void batchSavePermRecord(List<DimMembPermRecord> permRecords, List<String> dimNums, Long bizCtrlRangeId,
                                           Long modelId, MembPermOpType opType) {
        // Null or empty input returns before any query, so no delete, version update or log
        // happens.
        if (permRecords == null || permRecords.isEmpty()) {
            return;
        }
        // The first record's permission group is used for finding the existing records to replace,
        // so all records are assumed to share one group.
        PermGroupEnum permGroup = permRecords.get(0).getPermGrop();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        List<String> dimShortNums = new ArrayList<>(dimNums.size());
        for (String dimNum : dimNums) {
            Dimension dimension = modelCacheHelper.getDimension(dimNum);
            if (dimension == null) {
                // An unknown dimension number stops the save before any data is changed.
                throw new KDBizException(ResManager.loadResFormat("获取维度%1失败", "DimMembPermUtil_1", "epm-eb-common", dimNum));
            }
            dimShortNums.add(dimension.getShortNumber());
        }
        Set<Long> refUserIs = new HashSet<>(16);
        permRecords.forEach(mainRecord -> {
            refUserIs.add(mainRecord.getUid());
        });
        Set<Long> refMainRecordIds = new HashSet<>(16);
        // Existing records for the same users, range, dimensions and group are looked up so they
        // can be deleted before the new ones are inserted.
        Map<Long, Map<Long, DimMembPermRecord>> refPermMainRecords = getBRCsPermRecordNoDetail(modelId, bizCtrlRangeId, dimShortNums, refUserIs, permGroup);
        refPermMainRecords.forEach((userId, refPermRecord) -> {
            refPermRecord.values().forEach(mainRecord -> {
                refMainRecordIds.add(mainRecord.getId());
            });
        });
        Set<String> dimGroupNums = new HashSet<>(1);
        // Version updates and log entries use the full-number form of the dimension list,
        // converted to the short-number string.
        dimGroupNums.add(DimMembPermUtil.getDimShortNumsStr(modelCacheHelper, dimNums, false));
        BatchPermSaveArgs batchPermSaveArgs = new BatchPermSaveArgs(refMainRecordIds, permRecords, refUserIs, dimGroupNums, Sets.newHashSet(bizCtrlRangeId), modelId, opType);
        batchSavePermRecord(batchPermSaveArgs);
    }

    public static void batchSavePermRecord(BatchPermSaveArgs saveArgs) {
        // Delete, insert and version update share one transaction. Any exception marks it for
        // rollback and is rethrown unchanged.
        try (TXHandle tx = TX.required("batchSavePermRecord")) {
            try {
                // A null record to keep means every referenced main row is deleted along with its
                // details.
                delPermRecord(null, saveArgs.getRefMainRecord());
                // Details are saved with updateMainId false, so the records passed in must already
                // hold ids that their details refer to.
                savePermRecord(saveArgs.getToSaveMainRecord());
                DimMembPermVerHelper.updateVer(saveArgs.getModelId(), saveArgs.getTargetUserIds(), saveArgs.getTargetDimGroupNumbers(), saveArgs.getTargetBCRIds());
            } catch (Exception ex) {
                tx.markRollback();
                throw ex;
            }
        }
        // Logging runs only after the transaction block has ended without an exception.
        addLog(saveArgs);
    }

    private static void addLog(BatchPermSaveArgs saveArgs) {
        Set<Long> selectedBCRIds = saveArgs.getTargetBCRIds();
        Set<String> selectedDimGroupNumbers = saveArgs.getTargetDimGroupNumbers();
        Set<Long> selectedTargetUsers = saveArgs.getTargetUserIds();
        List<PermOpLogObj> opLogObjs = new ArrayList<>(16);
        Date now = TimeServiceHelper.now();
        Long opUser = UserUtils.getUserId();
        // An empty range set is logged as range 0, so one entry is still written for each
        // dimension group and user.
        if (saveArgs.getTargetBCRIds().isEmpty()) {
            selectedBCRIds = Sets.newHashSet(0L);
        }
        // One entry is written for each range, dimension group and user. Example: 2 ranges, 1
        // group and 3 users give 6 entries.
        selectedBCRIds.forEach(bcrId -> {
            selectedDimGroupNumbers.forEach(dimShortNumStr -> {
                selectedTargetUsers.forEach(targetUid -> {
                    PermOpLogObj logObj = new PermOpLogObj();
                    logObj.setLogInfo(saveArgs.getLogInfo());
                    logObj.setOpTime(now);
                    logObj.setOpUser(opUser);
                    logObj.setModel(saveArgs.getModelId());
                    logObj.setDimShortNumStr(dimShortNumStr);
                    logObj.setBcrId(bcrId);
                    logObj.setTargetUser(targetUid);
                    logObj.setOpType(saveArgs.getPermOpType());
                    logObj.setPermType(MembPermType.DATA); //目前仅针对于数据授权
                    opLogObjs.add(logObj);
                });
            });
        });
        EbMembPermLogHelper.addOpLog(opLogObjs);
    }

    /**
     * 保存(删除)权限信息
     *
     * @param refMainRecordIds
     * @param targetUserId
     * @param isUserGroup
     * @param permRecord
     */
    public static void savePermRecord(Set<Long> refMainRecordIds, Long targetUserId, boolean isUserGroup, DimMembPermRecord permRecord) {
        // Old details are deleted, the record is saved and versions are updated in one
        // transaction; failures are logged, rolled back and rethrown as KDBizException with the
        // original message.
        try (TXHandle th = TX.required()) {
            try {
                //删除权限明细、主表记录
                delPermRecord(permRecord, refMainRecordIds);
                //保存新的权限信息
                saveRecord(permRecord);
                // Version updates happen only for data permissions; the last argument is the
                // inverse of isUserGroup.
                if (permRecord.getPermGrop() == PermGroupEnum.DATA) {
                    DimMembPermVerHelper.updateVer4Auth(permRecord.getDimNumsStr(), permRecord.getBizCtrlRangeId(),
                            permRecord.getModelId(), targetUserId, !isUserGroup);
                }
            } catch (Exception e) {
                th.markRollback();
                log.error(e);
                throw new KDBizException(e.getMessage());
            }
        }
        addLog(permRecord, refMainRecordIds);
    }

    /**
     * 保存权限信息
     *
     * @param mainPermRecords
     */
    public static void savePermRecord(List<DimMembPermRecord> mainPermRecords) {
        // Main rows are inserted before details, with no id assignment, so each record needs its
        // id set and each detail needs its main id already.
        batchSaveMainRecord(mainPermRecords);
        saveDetailRecord(mainPermRecords, false);
    }

    /**
     * @param mainPermRecords
     * @param isBack          是否保存到备份表
     */
    public static void batchSaveMainRecord(List<DimMembPermRecord> mainPermRecords, boolean isBack) {
        // An empty list skips the batch insert.
        if (mainPermRecords.size() > 0) {
            List<Object[]> values = new ArrayList<>(mainPermRecords.size());
            mainPermRecords.forEach(dimMembPermRecord -> values.add(dimMembPermRecord.getValues()));
            DB.executeBatch(route, isBack ? mainRecordInsertSql_back : mainRecordInsertSql, values);
        }
    }

    public static void batchSaveMainRecord(List<DimMembPermRecord> mainPermRecords) {
        batchSaveMainRecord(mainPermRecords, false);
    }

    /**
     * 获取指定模型下指定用户的权限所用业务域id
     *
     * @param modelId
     * @param userId
     * @return
     */
    public static Set<Long> getBCRIdsOnGivePerm(Long modelId, Long userId) {
        // The null range argument leaves the range filter at whatever setBCRFilter does with null.
        return getFieldValOnGivePerm(userId, modelId, null, "fbizctrlrangeid");
    }

    /**
     * 获取指定用户涉及的模型ids
     *
     * @param userId
     * @return
     */
    public static Set<Long> getModelIdsOnGivePerm(Long userId) {
        return MembPermRecordUtil.getFieldValOnGivePerm(userId, null, null, "fmodelid");
    }

    /**
     * 获取指定用户在指定模型和业务控制域下的业务控制域维度
     *
     * @param userId
     * @param modelId
     * @param bizCtrlRangeId
     * @return
     */
    public static Set<String> getDimShortNumStrOnGivePerm(Long userId, Long modelId, Long bizCtrlRangeId) {
        return getFieldValOnGivePerm(userId, modelId, bizCtrlRangeId, "fdimshortnums");
    }

    /**
     * Reads the user's data-permission main records, including those for the user's related user
     * groups, and collects them into a map keyed by the requested column. A detail handler then
     * reads the details against those records, and its result is cast to the caller's type without
     * checking.
     */
    private static <T> T getFieldValOnGivePerm(Long userId, Long modelId, Long bizCtrlRangeId, String fieldKey) {
        MainRecordSqlBuilder sqlBuilder = new MainRecordSqlBuilder();
        sqlBuilder.setBCRFilter(bizCtrlRangeId);
        sqlBuilder.setModelFilter(modelId);
        IPermRecordHandler recordHandler = new MainRecord4MapHandler<>(fieldKey);
        readMainPermRecordOnGPerm(recordHandler, sqlBuilder, userId);

        IPermRecordHandler detailRecordHandler = new DetailNoMembRecordHandler<>((Map<Long, DimMembPermRecord>) recordHandler.getResult());
        readDetailPermRecord(detailRecordHandler);
        return (T) detailRecordHandler.getResult();
    }

    /**
     * 获取指定用户在指定业务模型下有数据权限的业务控制域维度
     *
     * @param modelId
     * @param bizCtrlRangeId
     * @param dimShortNumStrs
     * @param userId
     * @param permDimGroup
     * @return
     */
    public static Set<String> getDimShortNumStrWithData(Long modelId, Long bizCtrlRangeId,
                                                        Collection<String> dimShortNumStrs, Long userId, PermGroupEnum permDimGroup) {
        // The handler is given the range id, and range filtering is left to it instead of the SQL.
        IPermRecordHandler recordHandler = new MainRecord4DimStrHandler(bizCtrlRangeId);
        MainRecordSqlBuilder sqlBuilder = new MainRecordSqlBuilder();
        sqlBuilder.setModelFilter(modelId);
        sqlBuilder.setPermGroupFilter(permDimGroup);
        sqlBuilder.setDimShortNumsFilter(dimShortNumStrs);
        // A null user applies no user filter; otherwise the user is widened to the user plus
        // related user group ids.
        if (userId != null) {
            sqlBuilder.setUsersFilter(UserUtils.getAllRefUserGroupIds(userId));
        }
        readPermRecord(sqlBuilder, recordHandler);
        return (Set<String>) recordHandler.getResult();
    }

    /**
     * 读取指定模型下指定用户的所有权限
     *
     * @param recordHandler
     * @param sqlBuilder
     * @param userId
     */
    private static void readMainPermRecordOnGPerm(IPermRecordHandler recordHandler, MainRecordSqlBuilder sqlBuilder, Long userId) {
        // Records granted to the user's groups are found as well as records granted directly.
        List<Long> allRefUserGropInfo = UserUtils.getAllRefUserGroupIds(userId);
        sqlBuilder.addSelFields("fid");
        sqlBuilder.setUsersFilter(allRefUserGropInfo);
        // Only data permissions are read on this path.
        sqlBuilder.setPermGroupFilter(PermGroupEnum.DATA);
        readPermRecord(sqlBuilder, recordHandler);
    }

    /**
     * 读取权限明细信息
     *
     * @param recordHandler
     */
    private static void readDetailPermRecord(IPermRecordHandler recordHandler) {
        // A fresh detail builder is used, and the handler supplies any filters for the detail
        // table.
        DetailPermSqlBuilder sqlBuilder = new DetailPermSqlBuilder();
        readPermRecord(sqlBuilder, recordHandler);
    }

    /**
     * 根据主表id删除权限信息
     *
     * @param toSaveRecord
     * @param refMainRecordIds
     */
    public static void delPermRecord(DimMembPermRecord toSaveRecord, Set<Long> refMainRecordIds) {
        // A null or empty id set does nothing. Details are deleted for every id, but the kept
        // record's main row is spared so saveRecord can update it in place.
        if (refMainRecordIds != null && refMainRecordIds.size() > 0) {
            StringBuilder sql = new StringBuilder();
            sql.append("delete from t_eb_membpermrecorddetail where fid in(").
                    append(SqlBatchUtils.getBatchParamsSql(refMainRecordIds.size())).append(')');
            DB.execute(route, sql.toString(), refMainRecordIds.toArray());

            Set<Long> ids = new HashSet<>(refMainRecordIds);
            if (toSaveRecord != null) {  //保存时,不删除已更新的主表记录(保存明细后需要更新主表)
                ids.remove(toSaveRecord.getId());
            }
            if (ids.size() > 0) {
                sql.setLength(0);
                sql.append("delete from t_eb_membpermrecord where fid in(").
                        append(SqlBatchUtils.getBatchParamsSql(ids.size())).append(')');
                // Main rows are deleted only after their details, and only when ids remain after
                // removing the kept record.
                DB.execute(route, sql.toString(), ids.toArray());
            }
        }
    }

    /**
     * 根据维度id删除权限信息
     *
     * @param modelId
     * @param dimIds
     * @param permGroup
     */
    public static void delPermRecordByDims(Long modelId, Set<Long> dimIds, PermGroupEnum permGroup) {
        // An empty dimension set does nothing. The dimension groups that refer to these dimensions
        // are found, their main records and details are deleted, and then the group configuration
        // is removed.
        if (dimIds.size() > 0) {
            Set<String> dimShortNumStrs = DimMembPermUtil.getRefDimShortNums(dimIds, modelId);
            Set<Long> mainIds = getMainRecordIdByDims(modelId, dimShortNumStrs, permGroup);
            delPermRecord(null, mainIds);
            DimMembPermUtil.delPermCtrlDimGroup(modelId, dimShortNumStrs);
        }
    }

    /**
     * 属性值被删除，需要调用的服务
     *
     * @param modelId
     * @param dimensionId
     * @param propValIds
     */
    public static void dealPermRecordAndVerByPropValIds(Long modelId, Long dimensionId, Collection<Long> propValIds) {
        //1.清理权限明细表
        delDetailRecordByMembIds(modelId, dimensionId, null, propValIds);
        //2.更新权限版本表
        DimMembPermVerHelper.updateVer4MembChanged(null, modelId, dimensionId, "propValDel");
    }

    /**
     * 根据成员删除权限明细信息(不更新权限版本)
     *
     * @param modelId
     * @param dimensionId
     * @param memberIds
     */
    public static void delDetailRecordByMembIds(Long modelId, Long dimensionId, Collection<Long> memberIds) {
        // Delegates with no view filter, so the member's detail rows are removed in every view.
        delDetailRecordByMembIds(modelId, dimensionId, null, memberIds);
    }

    /**
     * 根据权限明细行id删除权限明细信息
     *
     * @param openNewTx
     * @param entryIds
     */
    public static void delDetailRecordByEntryIds(boolean openNewTx, Collection<Long> entryIds) {
        // Null or empty input returns without opening a transaction.
        if (CollectionUtils.isEmpty(entryIds)) {
            return;
        }

        // The statement holds 10000 placeholders, and the ids are passed to
        // SqlBatchUtils.executeBatch with a batch size of 10000.
        String delSql = "delete from t_eb_membpermrecorddetail where fentryid in (" +
                SqlBatchUtils.getBatchParamsSql(10000) + ")";

        // With openNewTx the delete runs in its own new transaction; otherwise it joins the
        // caller's transaction if one is open.
        try (TXHandle tx = openNewTx ? TX.requiresNew("delDetailRecordByEntryIds") : TX.required("delDetailRecordByEntryIds")) {
            try {
                SqlBatchUtils.executeBatch(delSql, new ArrayList<Long>(entryIds), 10000);
            } catch (Exception ex) {
                log.error("delDetailRecordByMemberIds-error:", ex);
                tx.markRollback();
                throw new KDBizException(ex.getMessage());
            }
        }
    }

    /**
     * 根据权限主表记录ID、成员id删除权限明细信息(不更新权限版本)
     *
     * @param mainRowIds
     * @param memberIds
     */
    public static void delDetailRecordByMemberIds(boolean isOpenNewTx, Collection<Long> mainRowIds, Collection<Long> memberIds) {
        // Nothing happens without main ids. Null or empty member ids widen the delete to every
        // detail row of those main records.
        if (CollectionUtils.isEmpty(mainRowIds)) {
            return;
        }

        StringBuilder sb = new StringBuilder();
        sb.append("delete from t_eb_membpermrecorddetail where fid in (");
        sb.append(SqlBatchUtils.getBatchParamsSql(mainRowIds.size())).append(')');

        List<Object> params = new ArrayList<>(16);
        params.addAll(mainRowIds);
        if (memberIds != null && !memberIds.isEmpty()) {
            sb.append(" and fmemberid in (");
            sb.append(SqlBatchUtils.getBatchParamsSql(memberIds.size())).append(')');
            params.addAll(memberIds);
        }
        try (TXHandle tx = isOpenNewTx ? TX.requiresNew("delDetailRecordByMemberIds") : TX.required("delDetailRecordByMemberIds")) {
            try {
                // Parameters are main ids first, then member ids, matching the order of the
                // placeholders.
                DB.execute(BgFormConstant.DBROUTE, sb.toString(), params.toArray());
            } catch (Exception ex) {
                log.error("delDetailRecordByMemberIds-error:", ex);
                tx.markRollback();
                throw new KDBizException(ex.getMessage());
            }
        }
    }

    /**
     * 根据成员id、视图id清理权限明细信息
     *
     * @param modelId
     * @param dimensionId
     * @param viewIds
     * @param memberIds
     */
    public static void delDetailRecordByMembIds(Long modelId, Long dimensionId, Collection<Long> viewIds, Collection<Long> memberIds) {
        // Null or empty member ids return before any lookup.
        if (memberIds == null || memberIds.isEmpty()) {
            return;
        }
        Set<String> refDimShortNums = DimMembPermUtil.getRefDimShortNums(Sets.newHashSet(dimensionId), modelId,false);

        // When no dimension group refers to this dimension, the detail cells are deleted by member
        // id directly, 1000 placeholders per statement, optionally limited to the given views.
        if (refDimShortNums.isEmpty()) { //成员被删除,所在维度未引用
            String delSql = "delete from t_eb_membpermrecorddetail where fmemberid in(" +
                    SqlBatchUtils.getBatchParamsSql(1000) + ")";
            if (CollectionUtils.isNotEmpty(viewIds)) {
                // View ids are joined into the SQL as literal numbers, not parameters.
                delSql += " and fviewid in (" + viewIds.stream().map(String::valueOf).collect(Collectors.joining(",")) + ")";
            }
            SqlBatchUtils.executeBatch(delSql, new ArrayList<Long>(memberIds), 1000);
        } else {
            // When groups refer to the dimension, the handler finds main-id and seq pairs for the
            // rows holding these members, and each whole row is deleted so no partial row is left
            // behind.
            DetailMembPermRecordHandler membPermRecordHandler = new DetailMembPermRecordHandler(memberIds);
            membPermRecordHandler.setViewIds(viewIds);
            readDetailPermRecord(membPermRecordHandler);
            List<Object[]> mainIdSeqVal = (List<Object[]>) membPermRecordHandler.getResult();
            if (mainIdSeqVal != null && mainIdSeqVal.size() > 0) {
                DB.executeBatch(BgFormConstant.DBROUTE, detailRecordDelSql, mainIdSeqVal);
            }
        }
    }

    /**
     * 获取包含指定成员权限的权限信息
     *
     * @param modelCacheHelper
     * @param bizModelId
     * @param memberIds
     * @return
     */
    public static List<DimMembPermRecord> getPermRecordByMemberIds(IModelCacheHelper modelCacheHelper, Long bizModelId, Collection<Long> memberIds) {
        // Finds rows holding any of the members, reads the matching data-permission main records
        // in one range, and fills only those rows' details.
        Long modelId = modelCacheHelper.getModelobj().getId();
        DetailMembPermRecordHandler membPermRecordHandler = new DetailMembPermRecordHandler(memberIds);
        readDetailPermRecord(membPermRecordHandler);
        List<Object[]> mainIdSeqVal = (List<Object[]>) membPermRecordHandler.getResult();
        if (mainIdSeqVal != null && mainIdSeqVal.size() > 0) {
            Map<Long, Set<Integer>> mainIdRowSeqMap = new HashMap<>(16);
            mainIdSeqVal.forEach(val -> {
                // Each result entry is a pair of main id and row seq. Example: (7,0),(7,2),(9,1)
                // becomes {7:[0,2], 9:[1]}.
                mainIdRowSeqMap.computeIfAbsent((Long) val[0], key -> new HashSet<>(16)).add((Integer) val[1]);
            });
            Set<Long> searchBizModelIds = Sets.newHashSet(bizModelId);
            MainRecordSqlBuilder sqlBuilder = new MainRecordSqlBuilder();
            sqlBuilder.setIdsFilter(mainIdRowSeqMap.keySet());
            sqlBuilder.setBCRsFilter(searchBizModelIds);
            // The range set is applied both in SQL and again in Java, and the group is fixed to
            // DATA.
            Map<Long, DimMembPermRecord> recordMap = readMainRecord(sqlBuilder, modelId, PermGroupEnum.DATA, searchBizModelIds);
            // The handler gets the row seq sets per main id together with the records it fills.
            DetailRecord4SeqHandler record4SeqHandler = new DetailRecord4SeqHandler(recordMap, mainIdRowSeqMap);
            readDetailPermRecord(record4SeqHandler);
            return new ArrayList<>(recordMap.values());
        }
        // With no matching rows the result is an empty list, never null.
        return new ArrayList<>(1);
    }

    /**
     * 根据维度确认获取权限信息主表id
     *
     * @param modelId
     * @param dimShortNumStrs
     * @param permGroup
     * @return
     */
    public static Set<Long> getMainRecordIdByDims(Long modelId, Set<String> dimShortNumStrs, PermGroupEnum permGroup) {
        // No range filter is set, so records from every range in the model that match the
        // dimension groups are returned.
        MainRecordSqlBuilder sqlBuilder = new MainRecordSqlBuilder();
        sqlBuilder.addSelFields("fid");
        sqlBuilder.setModelFilter(modelId);
        sqlBuilder.setDimShortNumsFilter(dimShortNumStrs);
        sqlBuilder.setPermGroupFilter(permGroup);
        return getMainIds(sqlBuilder);
    }

    /**
     * 根据业务模型和维度组清理权限信息
     *
     * @param modelId
     * @param bizCtrlRangeId
     * @param dimensionIds
     */
    public static void delPermRecordByBcrAndDim(Long modelId, Long bizCtrlRangeId, Set<Long> dimensionIds) {
        MainRecordSqlBuilder sqlBuilder = new MainRecordSqlBuilder();
        sqlBuilder.addSelFields("fid");
        sqlBuilder.setBCRFilter(bizCtrlRangeId);
        sqlBuilder.setModelFilter(modelId);
        // A null dimension set leaves out the dimension filter, so every record of the model and
        // range is deleted, in all permission groups.
        if (dimensionIds != null) {
            Set<String> refDimShortNums = DimMembPermUtil.getRefDimShortNums(dimensionIds, modelId);
            sqlBuilder.setDimShortNumsFilter(refDimShortNums);
        }
        Set<Long> mainIds = getMainIds(sqlBuilder);
        // Deletion only runs when some main ids were found.
        if (mainIds.size() > 0) {
            delPermRecord(null, mainIds);
        }
    }

    /**
     * 修改权限信息主表
     *
     * @param bizModelInfo
     */
    public static void updateMainRecordBizModel(List<Object[]> bizModelInfo) {
        if (bizModelInfo.size() > 0) {
            // Each Object[] supplies the new range id and then the model id; only rows whose group
            // column is 'D' are moved.
            String sql = "update t_eb_membpermrecord set fbizctrlrangeid = ? where fpermgroup = 'D' and fmodelid = ?";
            DB.executeBatch(route, sql, bizModelInfo);
        }
    }

    /**
     * 更新权限明细视图id
     *
     * @param viewInfo
     */
    public static void updateDetailRecord4View(List<Object[]> viewInfo) {
        if (viewInfo.size() > 0) {
            // Each Object[] is the new view id followed by the detail entry id.
            String detailRecordUpdateSql = "update t_eb_membpermrecorddetail set fviewid = ? where fentryid = ?";
            DB.executeBatch(route, detailRecordUpdateSql, viewInfo);
        }
    }

    public static void upDetailRecord4ViewAndMember(List<Object[]> viewMemberInfo) {
        if (viewMemberInfo.size() > 0) {
            // Each Object[] is the view id, the member id and then the detail entry id.
            String detailRecordUpdateSql = "update t_eb_membpermrecorddetail set fviewid = ?,fmemberid = ? where fentryid = ?";
            DB.executeBatch(route, detailRecordUpdateSql, viewMemberInfo);
        }
    }

    /**
     * 根据权限主表id，获取权限明细id
     *
     * @param mainIds
     * @return
     */
    public static Set<Long> getDetailRowIdByMainIds(Set<Long> mainIds) {
        Set<Long> rowIds = new HashSet<>(16);
        // An empty id set returns an empty result without a query.
        if (mainIds.size() > 0) {
            String sql = "select fentryid from t_eb_membpermrecorddetail where fid in (" +
                    SqlBatchUtils.getBatchParamsSql(mainIds.size()) + ")";
            DataSet dataSet = DB.queryDataSet("readPermRecord", route, sql, mainIds.toArray());
            try (DataSet ds = dataSet) {
                for (Row row : ds) {
                    rowIds.add(row.getLong("fentryid"));
                }
            }
        }
        return rowIds;
    }
}
