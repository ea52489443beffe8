/*
 * Maintains per-user version numbers for dimension member permissions in table
 * t_eb_membpermversion, one row per user, model, business range, dimension short-number string and
 * dimension-group flag. Readers call batGetMemberPermVersion or getMembPermVersion, which create
 * default-version rows for users who have none and delete duplicate rows. Writers call the
 * updateVer methods when authorizations, members, views or dimensions change. Each builds QFilters
 * and ends in update, which gives every matching row one fresh global id as its version.
 * Short-number strings use '!' as separator: a single dimension is '!a!' and a group string such
 * as '!a!!b!' chains them.
 */
package kd.epm.eb.common.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.constant.BgFormConstant;
import kd.epm.eb.common.enums.ViewUsageEnum;
import kd.epm.eb.common.permission.DimMembPermUtil;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.SqlBatchUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;

/**
 * 成员权限版本helper
 * ！：分隔符，维度分割
 */
public class DimMembPermVerHelper {

    private static final Log log = LogFactory.getLog(DimMembPermVerHelper.class);

    /**
     * Eight placeholders are filled by position in addPermVersion: id, user, short-number string,
     * model, business range, group flag, insert time in milliseconds, version.
     */
    private static final String addSql = "insert into t_eb_membpermversion(fid,fuser,fdimshortnums,fmodel,fbizrange,frefdimgroup,faddtime,fversion) values(?,?,?,?,?,?,?,?)";

    /**
     * %s is replaced with placeholder text sized to the id list, so all ids are removed in one
     * statement.
     */
    private static final String delSql = "delete from t_eb_membpermversion where fid in(%s)";

    /**
     * Version given to users with no row yet, both in the returned map and in newly inserted rows.
     */
    private static final Long defaultVersion = Long.valueOf(1L);

    /**
     * 获取用户缓存版本号
     * 
     * @param dimShortNumStr 维度简码
     * @param modelId 模型id
     * @param bizRangeId 业务id
     * @param userIds 用户id
     * @param refDimGroup 是否引用维度组
     * @return k:userId v:version
     */
    public static Map<Long, Long> batGetMemberPermVersion(String dimShortNumStr, Long modelId, Long bizRangeId, Collection<Long> userIds, boolean refDimGroup) {
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select fid,fversion,faddtime,fuser from t_eb_membpermversion where");
        sqlBuilder.append("fmodel = ?", modelId);
        sqlBuilder.append("and fbizrange = ?", bizRangeId);
        sqlBuilder.append("and fdimshortnums = ?", dimShortNumStr);
        sqlBuilder.append("and frefdimgroup = ?", refDimGroup);
        // The SQL is built before the emptiness check below; with no user ids the query is never
        // run and the map of found versions stays empty.
        sqlBuilder.appendIn("and fuser", userIds.toArray());
        // 去重保留版本最大的
        Map<Long, VersionInfo> versionTime = new HashMap<>();
        // 多余版本号的删除
        List<Long> toDelIds = new LinkedList<>();

        if (CollectionUtils.isNotEmpty(userIds)) {
            try (DataSet dataSet = DB.queryDataSet("GetMemberPermVersion", BgFormConstant.DBROUTE, sqlBuilder);) {
                for (Row row : dataSet) {
                    Long id = row.getLong("fid");
                    Long version = row.getLong("fversion");
                    Long addTime = row.getLong("faddtime");
                    Long userId = row.getLong("fuser");
                    VersionInfo versionInfo = versionTime.get(userId);
                    if (versionInfo != null) {
                        // Rows for the same user are collapsed: the higher version is kept and the
                        // other row's id is queued for deletion, and on equal versions the row
                        // read later is dropped. Example: rows (id 11, v5) then (id 12, v9) keep
                        // id 12 with v9 and delete id 11.
                        if (version.compareTo(versionInfo.version) > 0) {
                            toDelIds.add(versionInfo.id);
                            versionInfo.addTime = addTime;
                            versionInfo.version = version;
                            versionInfo.id = id;
                        } else {
                            toDelIds.add(id);
                        }
                    } else {
                        versionTime.put(userId, new VersionInfo(version, addTime, id));
                    }
                }
            }
        }
        Map<Long, Long> result = new HashMap<>(16);
        versionTime.forEach((userId,userInfo)->result.put(userId, userInfo.version));
        // Any requested user without a row gets version 1 in the result at once, and a row is
        // inserted so the next call finds it.
        if (result.size() < userIds.size()) {
            // 缺失版本号的用户集合
            List<Long> toAddUserIds = new LinkedList<>();
            for (Long userId : userIds) {
                if (!result.containsKey(userId)) {
                    toAddUserIds.add(userId);
                    result.put(userId, defaultVersion);
                }
            }
            addPermVersion(dimShortNumStr, modelId, bizRangeId, toAddUserIds, refDimGroup);
        }
        // Surplus rows are deleted only after the result is complete; the returned map does not
        // depend on this step.
        delPermVersion(toDelIds);
        return result;
    }

    private static void addPermVersion(String dimShortNumStr, Long modelId, Long bizRangeId, List<Long> toAddUserIds, boolean refDimGroup) {
        if (toAddUserIds.isEmpty()) {
            return;
        }
        List<Object[]> objectInfo = new ArrayList<>(toAddUserIds.size());
        // One global id per new row, fetched in a single batch call so the ids line up with
        // toAddUserIds by index.
        long[] ids = GlobalIdUtil.genGlobalLongIds(toAddUserIds.size());
        for (int i = 0; i < toAddUserIds.size(); i++) {
            Object[] obj = new Object[8];
            obj[0] = ids[i];
            obj[1] = toAddUserIds.get(i);
            obj[2] = dimShortNumStr;
            obj[3] = modelId;
            obj[4] = bizRangeId;
            obj[5] = refDimGroup;
            // The insert time is read separately for each row, so rows in one batch can differ by
            // a few milliseconds.
            obj[6] = System.currentTimeMillis();
            obj[7] = defaultVersion;
            objectInfo.add(obj);
        }
        // Inserts run in their own new transaction, independent of any caller transaction. On
        // failure it is marked for rollback and the error is rethrown as a KDBizException that
        // carries only the message.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                DB.executeBatch(BgFormConstant.DBROUTE, addSql, objectInfo);
            } catch (Exception e) {
                tx.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }
    }

    private static void delPermVersion(Collection<Long> toDelIds) {
        if(toDelIds.isEmpty()) {
            return;
        }
        // The IN list gets one placeholder per id, and the ids are bound in the same order as the
        // array.
        String sql = String.format(delSql, SqlBatchUtils.getBatchParamsSql(toDelIds.size()));
        DB.execute(BgFormConstant.DBROUTE, sql, toDelIds.toArray());
    }

    /**
     * Mutable record of the best row seen so far for one user while scanning; its fields are
     * overwritten in place when a higher version appears.
     */
    private static class VersionInfo {
        Long version;
        Long addTime;
        Long id;

        public VersionInfo(Long version, Long addTime, Long id) {
            this.version = version;
            this.addTime = addTime;
            this.id = id;
        }
    }

    /**
     * 获取用户权限版本
     */
    public static Long getMembPermVersion(String dimShortNumStr, Long modelId, Long bizRangeId, Long userId, boolean refDimGroup) {
        // Single-user form of the batch call, so it can also insert a default row: a user with no
        // row comes back as version 1 rather than missing.
        Map<Long, Long> versionMap = batGetMemberPermVersion(dimShortNumStr, modelId, bizRangeId, Collections.singleton(userId), refDimGroup);
        return versionMap.get(userId);
    }

    /**
     * 给群组或者用户率权限时变化 简码
     */
    public static void updateVer4Auth(String dimShortStr, Long bizModelId, Long modelId, Long userId, boolean isUser) {
        QFilter userQfter;
        // For a group, userId holds the group id: every user under the group is matched, and the
        // group id itself is added so rows stored under it are bumped too.
        if (!isUser) {
            // 如果群组权限变化；包含的子用户也需要更新版本
            Set<Long> userIds = UserUtils.queryAllUserByGroupId(userId.longValue());
            userIds.add(userId);
            userQfter = new QFilter("user", "in", userIds);
        } else {
            userQfter = new QFilter("user", "=", userId);
        }
        List<String> shortNumsList = new LinkedList<>();
        // 可能是维度组 查找单个维度数据
        selSingleDimShortNumStr(shortNumsList, dimShortStr);
        shortNumsList.add(dimShortStr);
        QFilter dimQfter = new QFilter("dimshortnums", "in", shortNumsList);
        dimQfter.and("bizrange", "=", bizModelId);
        QFilter qModel = new QFilter("model", "=", modelId);
        update(new QFilter[] {userQfter, dimQfter, qModel}, "updateVer4Auth");
    }

    /**
     * Splits on '!' and wraps each non-empty piece back in '!', adding the results to the caller's
     * collection; null or empty input adds nothing. Example: '!a!!b!' adds '!a!' and '!b!'.
     */
    public static void selSingleDimShortNumStr(Collection<String> dimShortNumStrs, String dimShortNumStr) {
        if (StringUtils.isNotEmpty(dimShortNumStr)) {
            String[] dimShortNums = dimShortNumStr.split("!");
            for (String num : dimShortNums) {
                if (StringUtils.isNotEmpty(num)) {
                    dimShortNumStrs.add('!' + num + '!');
                }
            }
        }
    }

    /**
     * 基础权限修改时
     * 
     * @param modelId 模型id
     * @param userIds 用户id
     * @param dimShortNumStr 变化的维度简码
     * @param bizCtrlRangeIds 业务控制范围
     */
    public static void updateVer(Long modelId, Set<Long> userIds, Set<String> dimShortNumStr, Set<Long> bizCtrlRangeIds) {
        // Users reached through the given ids as groups are merged into a fresh copy, so the
        // caller's userIds set is left unchanged.
        Set<Long> refUserIds = UserUtils.queryAllUserByGroupId(userIds);
        if (refUserIds.size() > 0) {
            userIds = new HashSet<>(userIds);
            userIds.addAll(refUserIds);
        }
        Set<String> singleDimShortNumStrs = new HashSet<>(16);
        dimShortNumStr.forEach(shortNumStr -> selSingleDimShortNumStr(singleDimShortNumStrs, shortNumStr));
        // Unlike userIds, the caller's dimShortNumStr set is changed in place and gains the
        // single-dimension keys.
        dimShortNumStr.addAll(singleDimShortNumStrs);
        QFilter qFilter = new QFilter("bizrange", "in", bizCtrlRangeIds);
        qFilter.and("dimshortnums", "in", dimShortNumStr);
        qFilter.and("user", "in", userIds);
        qFilter.and("model", "=", modelId);
        update(new QFilter[] {qFilter}, "updateVer");
    }

    /**
     * 成员新增/删除 更新所有含这些维度的用户版本号
     * 
     * @param viewId 维度视图id
     * @param modelId 模型id
     * @param dimensionId 维度id
     * @param logKey 日志key
     */
    public static void updateVer4MembChanged(Long viewId, Long modelId, Long dimensionId, String logKey) {

        // If no short-number string references the dimension, no row can be affected and nothing
        // is updated.
        Set<String> refDimShortNums = DimMembPermUtil.getRefDimShortNums(Collections.singleton(dimensionId), modelId);
        if (refDimShortNums.isEmpty()) {
            return;
        }
        QFilter qFilter = new QFilter("dimshortnums", "in", refDimShortNums);
        qFilter.and("model", "=", modelId);

        // 维度视图变化
        if (viewId == null || viewId.equals(0L)) {
            // 无视图，直接更新版本号
            update(new QFilter[] {qFilter}, logKey);
            return;
        }
        // 取基础视图
        DynamicObject viewObj = BusinessDataServiceHelper.loadSingleFromCache(viewId, "eb_dimensionview", "parent,usage");
        // An unknown view id bumps nothing.
        if (viewObj == null) {
            return;
        }
        // An analysis view is swapped for its parent view before the referencing business ranges
        // are looked up.
        boolean isAnalysisView = ViewUsageEnum.ANALYSIS.getIndex().equals(viewObj.getString("usage"));
        if (isAnalysisView) {
            viewId = viewObj.getLong("parent.id");
        }
        List<Long> bizModelIds = BusinessModelServiceHelper.getInstance().getRefBizModelIdsByViewId(viewId, modelId);
        if (bizModelIds == null || bizModelIds.isEmpty()) {
            return;
        }
        qFilter.and("bizrange", "in", bizModelIds);
        update(new QFilter[] {qFilter}, logKey);
    }

    /**
     * 更新
     * 
     * @param qFilters 查询条件
     * @param logKey 日志key
     */
    private static void update(QFilter[] qFilters, String logKey) {
        // The log line gathers the filters, each updated row id and the new version, and it is
        // written even when no row matched.
        StringBuilder sb = new StringBuilder(logKey).append("->qFilters:");
        for (QFilter qFilter : qFilters) {
            sb.append(qFilter.toString()).append("---");
        }
        DynamicObject[] permVersion = BusinessDataServiceHelper.load("eb_membpermversion", "version", qFilters);
        if (permVersion != null && permVersion.length > 0) {
            // A single fresh global id becomes the version of every matched row, instead of each
            // version being incremented.
            Long versionId = DBServiceHelper.genGlobalLongId();
            for (DynamicObject versionObj : permVersion) {
                versionObj.set("version", versionId);
                sb.append(versionObj.getLong("id")).append('.');

            }
            SaveServiceHelper.update(permVersion);
            sb.append("|version:").append(versionId);
        }
        log.info(sb.toString());
    }

    /**
     * 引用视图维度范围变化时
     */
    public static void updateVer4refViewChanged(Long bizCtrlRangeId, Set<Long> changedDimId, Long modelId) {
        // An empty set of changed dimensions skips the update entirely.
        if (changedDimId.size() > 0) {
            Set<String> refDimShortNums = DimMembPermUtil.getRefDimShortNums(changedDimId, modelId);
            QFilter qFilter = new QFilter("bizrange", "=", bizCtrlRangeId);
            qFilter.and("dimshortnums", "in", refDimShortNums);
            qFilter.and("model", "=", modelId);
            update(new QFilter[] {qFilter}, "updateVer4refViewChanged");
        }
    }

    /**
     * 按维度批量更新版本号
     */
    public static void updateVer4BatDimension(List<Long> dimensionIds, Long modelId, boolean splitRefDimGroup) {
        if (!dimensionIds.isEmpty()) {
            Set<String> refDimShortNums = DimMembPermUtil.getRefDimShortNums(dimensionIds, modelId);
            updateVer4DimShortNums(refDimShortNums, modelId, splitRefDimGroup);
        }
    }

    public static void updateVer4DimShortNums(Set<String> refDimShortNums, Long modelId,
        boolean splitRefDimGroup) {
        if (!refDimShortNums.isEmpty()) {
            if (splitRefDimGroup) {
                // 将维度组简码拆分为单个维度简码
                Set<String> singleDim = new HashSet<>(16);
                StringBuilder sb = new StringBuilder();
                // preC starts as ',' so the first character never triggers a split. At each '!!'
                // the text before the second '!' is saved. Trace for '!a!!b!': '!a!' is saved at
                // the second '!', then '!b!' is added after the loop.
                char preC = ',';
                for (String dimShortNumStr : refDimShortNums) {
                    for (char c : dimShortNumStr.toCharArray()){
                        if(c == '!' && preC == '!') {
                            singleDim.add(sb.toString());
                            sb.setLength(0);
                        }
                        sb.append(c);
                        preC = c;
                    }
                    if(sb.length() > 0) {
                        singleDim.add(sb.toString());
                    }
                }
                // The split keys are added to the caller's set in place, which is then used for
                // the filter.
                refDimShortNums.addAll(singleDim);
            }
            QFilter qFilter = new QFilter("dimshortnums", "in", refDimShortNums);
            QFilter qModel = new QFilter("model", "=", modelId);
            update(new QFilter[] {qFilter, qModel}, "upateVer4BatDimension");
        }
    }
}
