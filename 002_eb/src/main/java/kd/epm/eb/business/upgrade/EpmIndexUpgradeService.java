/*
 * Runs a one-time index upgrade on two tables, guarded by a boolean parameter. When the parameter
 * is not yet true, upgrade runs both index steps inside one required transaction and then saves
 * the parameter as true. Each step acts only when its target index is missing and no rows share
 * the new key; it then records a message under "success", or under "fail" when duplicates exist.
 * The parameter is saved even when a step only records a failure, so later calls skip both steps.
 * Any throwable marks the transaction for rollback and is rethrown as KDBizException, and the
 * collected stats are logged in every case.
 */
package kd.epm.eb.business.upgrade;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.SqlBatchUtils;
import kd.epm.eb.common.utils.param.BgParamUtils;

import org.jetbrains.annotations.NotNull;

/**
 * 对数据表的索引和唯一性约束进行升级。
 */
public class EpmIndexUpgradeService {

    private static final Log log = LogFactory.getLog(EpmIndexUpgradeService.class);

    // 是否已更新索引的参数。
    public static final String EPM_PARAM_UPGRADE_INDEX = "EPM_UPGRADE_INDEX_0";

    /**
     * Keys of the result map; each key holds the list of messages for that outcome.
     */
    public static final String INFO_SUCCESS = "success";
    public static final String INFO_FAIL = "fail";

    /**
     * 创建服务实例
     */
    public static EpmIndexUpgradeService get(){
        return new EpmIndexUpgradeService();
    }


    /**
     * 执行sql，对数据表的索引进行升级
     * @return 返回执行结果
     */
    public synchronized Map<String, List<String>> upgrade(){
        // Stays empty when the upgrade already ran, so callers then get a map with no keys.
        Map<String, List<String>> result = Maps.newHashMap();

        // 是否已经执行过升级。
        boolean isUpgrade = BgParamUtils.loadBooleanParam(EPM_PARAM_UPGRADE_INDEX);

        // 通过事务进行控制，出错时回滚。
        if (!isUpgrade){
            // Both index steps and the parameter update share this transaction, so a thrown error
            // rolls back all of them together.
            try (TXHandle tx = TX.required()) {
                LogStats stats = new LogStats("budget-upgrade-log:");
                try {

                    // 1.更新科目表的索引
                    updateAccount(result, stats);

                    // 2.更新视图成员索引
                    updateViewMember(result, stats);

                    // 3.更新索引更新标识的参数
                    updateParam(stats);

                }catch(Throwable ex){
                    // Rollback is marked before rethrowing so the try-with-resources close does
                    // not commit partial work.
                    tx.markRollback();
                    log.error(ex.getMessage(), ex);
                    throw new KDBizException(ex.getMessage());
                } finally{
                    log.info(stats.toString());
                }
            }
        }
        return result;
    }

    /**
     * 更新索引标识
     * @param stats 日志
     */
    private void updateParam(@NotNull LogStats stats){
        // The stats entry is written only when saving the parameter reports success.
        if (BgParamUtils.saveBgParam(EPM_PARAM_UPGRADE_INDEX, Boolean.TRUE.toString())){
            stats.addInfo("update-param-"+EPM_PARAM_UPGRADE_INDEX);
        }
    }

    /**
     * 添加成功的结果信息
     * @param result 返回结果内容
     * @param info 说明内容
     */
    private void addSuccessInfo(@NotNull Map<String, List<String>> result
            , String info){
        // Creates the list the first time a message is added under this key.
        List<String> success = result.computeIfAbsent(INFO_SUCCESS, f -> Lists.newArrayList());
        success.add(info);
    }

    /**
     * 添加失败的结果信息
     * @param result 返回结果内容
     * @param info 说明内容
     */
    private void addFailInfo(@NotNull Map<String, List<String>> result
            , String info){
        // Creates the list the first time a failure is added under this key.
        List<String> fails = result.computeIfAbsent(INFO_FAIL, f -> Lists.newArrayList());
        fails.add(info);
    }

    /**
     * 更新科目表的索引
     * @param result 执行结果
     * @param stats 日志
     */
    protected void updateAccount(@NotNull Map<String, List<String>> result
            , @NotNull LogStats stats) {
        // The new unique index makes FNUMBER unique within one model on the account table.
        String tableName = "T_EB_STRUCTOFACCOUNT";
        String indexName = "IDX_EB_ACCOUNT_MODEL_NUMBER";
        String fieldsName = "FMODELID,FNUMBER";

        // 判断唯一性约束是否存在
        if (SqlBatchUtils.noExistIndex(tableName, indexName, stats)){
            // 是否存在相同编码
            if (this.noExistData(tableName,fieldsName, stats)){
                //添加唯一索引
                SqlBatchUtils.createUniqueIndex(tableName, indexName, fieldsName, stats);
                // Reached only after the index is created; a duplicate check that finds rows goes
                // to the fail branch and creates nothing.
                addSuccessInfo(result, ResManager.loadResFormat(
                        "数据表%1的索引%2升级成功。", "EpmIndexUpgradeService_0", "epm-eb-business",
                        new Object[] {tableName, indexName}));
            }else{
                addFailInfo(result, ResManager.loadResFormat(
                        "数据表%1的索引%2升级失败，请检查体系下是否存在相同的维度成员编码。", "EpmIndexUpgradeService_1",
                        "epm-eb-business",
                        new Object[] {tableName, indexName}));
            }
        }else{
            // The index already exists, so nothing is executed and no result entry is added.
            stats.addInfo("noExecuteSql.");
        }
    }

    /**
     * 更新视图成员的索引，先删除其他三个索引，再添加索引
     * @param result 执行结果
     * @param stats 日志
     */
    protected void updateViewMember(@NotNull Map<String, List<String>> result
            , @NotNull LogStats stats) {
        String tableName = "T_EB_VIEWMEMBER";
        String indexName = "IDX_EB_VIEWMEMBER_P3";
        String fieldsName = "FMODELID,FVIEWID,FDIMENSIONID,FNUMBER";

        // 判断唯一性约束是否存在
        if (SqlBatchUtils.noExistIndex(tableName, indexName, stats)){
            // 是否存在相同编码
            if (this.noExistData(tableName,fieldsName, stats)){
                // 先删除索引
                SqlBatchUtils.dropIndex("T_EB_VIEWMEMBER", "IDX_EB_VIEWMEMBER_P1", stats);
                // The three old view-member indexes are dropped only after the duplicate check
                // passes, just before the unique index over model, view, dimension and number is
                // created.
                SqlBatchUtils.dropIndex("T_EB_VIEWMEMBER", "IDX_EB_VIEWMEMBER_P2", stats);
                SqlBatchUtils.dropIndex("T_EB_VIEWMEMBER", "IDX_EB_VIEWMEMBER_NUMBER", stats);

                //添加唯一索引
                SqlBatchUtils.createUniqueIndex(tableName, indexName, fieldsName, stats);

                addSuccessInfo(result, ResManager.loadResFormat(
                        "数据表%1的索引%2升级成功。", "EpmIndexUpgradeService_0", "epm-eb-business",
                        new Object[] {tableName, indexName}));
            }else{
                // On duplicates the old indexes stay in place and only a failure message is
                // recorded.
                addFailInfo(result, ResManager.loadResFormat(
                        "数据表%1的索引%2升级失败，请检查体系下是否存在相同的维度成员编码。", "EpmIndexUpgradeService_1",
                        "epm-eb-business",
                        new Object[] {tableName, indexName}));
            }
        }else{
            stats.addInfo("noExecuteSql.");
        }
    }

    /**
     * 对应列是否存在重复数据
     * @param tableName 表名
     * @param fieldsName 列名
     * @param stats 日志
     * @return false:表示存在，true:不存在
     */
    private boolean noExistData(@NotNull String tableName
            , @NotNull String fieldsName
            , @NotNull LogStats stats){
        // Groups by the given columns and looks for any group with more than one row; for example
        // two rows with model 1 and number "A" form a group with count 2, so the method returns
        // false. Table and column names are joined into the SQL text, and here they are always the
        // fixed constants passed by the two update methods.
        boolean existData = false;
        SqlBuilder sql = new SqlBuilder();
        sql.append("SELECT 1 FROM "+tableName+" GROUP BY "+fieldsName
                +" HAVING COUNT(1) > 1", new Object[0]);
        try(DataSet ds = DB.queryDataSet("queryData"
                , BgBaseConstant.epm, sql)){
            // One returned row is enough to report duplicates, so only hasNext is checked.
            if (ds != null && ds.hasNext()) {
                existData = true;
            }
        }
        stats.addInfo("existData:table="+tableName+";exist="+existData);
        return !existData;
    }


}
