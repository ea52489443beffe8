/*
 * Batches database work against the epm route. An instance collects parameter rows for one fixed
 * SQL statement and sends them through DB.executeBatch when BATCH_SIZE rows pile up or when
 * executeBatch is called. The params list is the instance's only mutable state and is cleared
 * after each flush, so callers must call executeBatch at the end to send any leftover rows. Static
 * helpers split long parameter lists into fixed-size chunks for statements and queries, save
 * DynamicObject lists page by page, and probe tables, columns, data and indexes.
 */
package kd.epm.eb.common.utils;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.constant.BgBaseConstant;

import org.jetbrains.annotations.NotNull;

/**
 * 批量执行sql工具类
 */
public class SqlBatchUtils {

    /**
     * Written to only by getColumns, which logs a failure before rethrowing it.
     */
    public static final Log log = LogFactory.getLog(SqlBatchUtils.class);
    /**
     * 默认填充的引用字段
     */
    public static final Long noFindId = 0L;

    /**
     * 默认填充的显示字段
     */
    public static final String  noFind = "#";
    /**
     * Page size pagingSave uses when the caller passes a pageSize below 1.
     */
    public static final int DEFAULT_PAGE_SIZE = 100000;

    public static SqlBatchUtils getInstance(String sql) {
        return new SqlBatchUtils(sql);
    }

    public static SqlBatchUtils getInstance(){
        return new SqlBatchUtils();
    }

    /**
     * Builds a comma-separated placeholder list: 3 gives "?,?,?". Zero or a negative size gives an
     * empty string, because the loop never runs.
     */
    public static String getBatchParamsSql(int batchSize){
        StringBuilder builder = new StringBuilder();
        for (int i=0; i<batchSize; i++){
            builder.append("?,");
        }
        // Drops the trailing comma; the guard keeps setLength from receiving -1 on an empty
        // builder.
        if (builder.length() > 0) {
            builder.setLength(builder.length() - 1);
        }
        return builder.toString();
    }

    public SqlBatchUtils(){
        this(null);
    }

    /**
     * The statement is fixed for the instance's lifetime and used by every flush of params.
     */
    public SqlBatchUtils(String sql){
        this.sql = sql;
    }

    private final String sql;

    /**
     * 批量保存大小
     */
    public static final int BATCH_SIZE = 100;

    /**
     * 批量提交最大条数
     */
    public static final int MAX_BATCH_SIZE = 1000;

    /**
     * 批量数据库操作参数
     */
    private List<Object[]> params = new ArrayList<>();

    /**
     * 批量保存对象
     * @param reportList 报表批量
     * @param entryKey 对象标识
     */
    public static void pagingSave(List<DynamicObject> reportList,String entryKey) {
        // Passing -1 makes the page size fall back to DEFAULT_PAGE_SIZE.
        pagingSave(reportList, entryKey, -1);
    }

    /**
     * Builds one empty DynamicObject only to get the entity type for entryKey, then saves
     * reportList in consecutive subList slices. Example with 250 objects and page size 100: it
     * saves [0,100), [100,200) and [200,250). At pos 250 fetchSize shrinks to 0, so nothing is
     * saved and the loop ends. An empty list saves nothing.
     */
    public static void pagingSave(List<DynamicObject> reportList, String entryKey, int pageSize) {
        DynamicObject dynamicObject =
                BusinessDataServiceHelper.newDynamicObject(entryKey);

        int orm_maxobjects = pageSize < 1 ? DEFAULT_PAGE_SIZE : pageSize;
        if (!reportList.isEmpty()) {
            //页大小
            int fetchSize = orm_maxobjects;

            // pos may reach size exactly; fetchSize then becomes 0, which skips the save and ends
            // the loop through the fetchSize > 0 test.
            for (int pos = 0; pos <= reportList.size() && fetchSize > 0; pos += fetchSize) {
                fetchSize = orm_maxobjects;
                //如果页大小大于list的大小，则reportList的大小为真实值
                if (fetchSize > reportList.size() - pos) {
                    fetchSize = reportList.size() - pos;
                }
                if (fetchSize > 0) {
                    // 创建operateOption
                    OperateOption option = OperateOption.create();
                    option.setVariableValue("orm_commitPkSnapshot", "true");
                    // 允许清空缓存
                    option.setVariableValue("orm_removeDataCache", "true");
                    // 不更新最后修改时间
                    option.setVariableValue("updateModifyDate", "false");

                    //按页保存
                    SaveServiceHelper.save(dynamicObject.getDynamicObjectType(),
                            reportList.subList(pos, pos + fetchSize).toArray(new DynamicObject[0]),
                            option);
                }
            }
        }
    }

    /**
     * Always auto-flushes; any row counts from a flush are discarded.
     */
    public void addBatch(Object[] param) {
        addBatch(param,true);
    }

    /**
     * 添加批量参数，autoExecute为true且参数达到批量大小时提交批量操作
     * @return 如果提交批量操作，则返回影响行数
     */
    public int[] addBatch(Object[] param, boolean autoExecute){
        // Stays null when no flush happens, so callers must null-check the result. A null param
        // adds nothing but can still trigger a flush of rows already pending.
        int[] re = null;
        if (param != null){
            params.add(param);
        }
        // The 100th pending row triggers a flush of all 100. With autoExecute false the list keeps
        // growing until executeBatch is called.
        if(autoExecute && params.size() >= BATCH_SIZE){
            re = executeBatch();
        }
        return re;
    }

    /**
     * 手动执行批量操作
     * @return 影响行数
     */
    public int[] executeBatch(){
        // Returns null when nothing is pending, otherwise the per-row counts from DB.executeBatch.
        int[] re = null;
        if(!params.isEmpty()){
            // 执行数据库操作
            re = DB.executeBatch(BgBaseConstant.epm, sql, params);
            // 清空参数数组
            params.clear();
        }
        return re;
    }

    /**
     * 批量执行sql，sqlParams为非空参数，会自动在sqlParams后补足batchSize的倍数个Long(0)
     * @param sql 执行的sql
     */
    public static void executeBatch(String sql,List<?> sqlParams, int batchSize) {
        // Null or blank SQL and a null or empty list are silent no-ops.
        if (StringUtils.isEmpty(sql) || sqlParams == null || sqlParams.isEmpty()) {
            return;
        }

        int size = sqlParams.size();
        // Ceiling division: 250 params with batchSize 100 gives 3 calls, the third binding 50
        // values plus 50 noFindId. batchSize must be positive, since 0 throws ArithmeticException
        // here.
        int count = (size - 1) / batchSize + 1;

        int pos = 0;
        // One buffer is reused and cleared each round. toArray hands each DB call its own array,
        // so clearing the buffer does not touch an earlier call's arguments.
        List<Object> _sqlParams = Lists.newArrayListWithCapacity(batchSize);
        for (int index = 0; index < count; index++) {
            _sqlParams.clear();
            for (int batchIndex = 0; batchIndex < batchSize; batchIndex++,pos++) {
                if (pos < size){
                    _sqlParams.add(sqlParams.get(pos));
                }else {
                    // Padding keeps the bound value count equal to batchSize, so the SQL must
                    // contain exactly batchSize placeholders.
                    _sqlParams.add(noFindId);
                }
            }
            // 执行数据库操作
            DB.execute(BgBaseConstant.epm, sql, _sqlParams.toArray());
        }
    }

    /**
     * 批量查询
     * @param sqlBuilder sql
     */
    public static Collection<Map<String,Object>> batchQuery(SqlBuilder sqlBuilder) {
        // A null builder yields an empty mutable list rather than null.
        Collection<Map<String,Object>> result = new LinkedList<>();
        if(sqlBuilder == null){
            return result;
        }
        try (DataSet ds =  DB.queryDataSet("batchQuery",
                BgBaseConstant.epm, sqlBuilder)) {
            // try-with-resources closes the DataSet even when the conversion throws.
            result = CommonServiceHelper.transDataSet(ds);
        }
        return result;
    }

    /**
     * 批量查询列表
     * @param sql 执行的sql
     * @param sqlParams 占位参数
     * @return sql执行结果
     */
    public static List<Map<String, Object>> batchQuery(String sql, List<Object> sqlParams) {
        // Passing 0 makes the four-argument overload use MAX_BATCH_SIZE.
        return batchQuery(sql, sqlParams, 0);
    }

    /**
     * 批量查询
     * @param sql 执行的sql
     * @param sqlParams 占位参数
     * @param batchSize 批量大小
     * @return sql执行结果
     */
    public static List<Map<String, Object>> batchQuery(String sql, List<Object> sqlParams, int batchSize){
        // Empty input returns an immutable empty list; otherwise the result is a mutable linked
        // list.
        if(sql == null || sqlParams == null || sqlParams.isEmpty()){
            return Collections.emptyList();
        }

        List<Map<String,Object>> result = Lists.newLinkedList();

        // A null route falls back to epm; rows are appended in chunk order, then row order within
        // each chunk.
        batchQuery(sql, null, sqlParams, batchSize, (rowMeta, row)-> result.add(CommonServiceHelper.transDataSetRow(rowMeta, row)));
        return result;
    }

    /**
     * 批量查询
     * @param sql 执行的sql
     * @param route 数据库路由
     * @param sqlParams 占位参数
     * @param batchSize 批量大小
     * @param rowConsumer data行消费者
     */
    public static void batchQuery(String sql, DBRoute route, List<Object> sqlParams, int batchSize,
                                       BiConsumer<RowMeta, Row> rowConsumer){
        // Empty input never calls rowConsumer.
        if(sql == null || sqlParams == null || sqlParams.isEmpty()){
            return;
        }
        if (batchSize <= 0) {
            batchSize = MAX_BATCH_SIZE;
        }
        if (route == null) {
            route = BgBaseConstant.epm;
        }
        int size = sqlParams.size();
        // Example: 2500 params with the default 1000 gives 3 queries, the last padded with 500
        // noFindId values.
        int count = (size - 1) / batchSize + 1;
        int pos = 0;
        List<Object> _sqlParams = Lists.newArrayListWithCapacity(batchSize);
        for (int index = 0; index < count; index++) {
            _sqlParams.clear();
            for (int batchIndex = 0; batchIndex < batchSize; batchIndex++,pos++) {
                if (pos < size){
                    _sqlParams.add(sqlParams.get(pos));
                }else {
                    _sqlParams.add(noFindId);
                }
            }
            // 执行数据库操作
            try (DataSet ds = DB.queryDataSet("batchQuery", route, sql, _sqlParams.toArray())) {
                // Row metadata is read once per chunk and shared by every row the consumer
                // receives from that chunk.
                RowMeta rowMeta = ds.getRowMeta();
                for (Row row : ds) {
                    rowConsumer.accept(rowMeta, row);
                }
            }
        }
    }

    public static boolean hasTable(String tableName) {
        return hasTable(BgBaseConstant.epm, tableName);
    }

    public static boolean hasTable(DBRoute dbRoute, String tableName) {
        if (StringUtils.isEmpty(tableName)) {
            return false;
        }
        // Runs the probe outside the caller's transaction. The condition 1 = 2 returns no rows, so
        // a query that merely succeeds means the table exists; any error, such as a missing table,
        // yields false.
        try (TXHandle tx = TX.notSupported()) {
            try {
                return DB.query(dbRoute, "/*dialect*/select 1 from " + tableName + " where 1 = 2", rs -> Boolean.TRUE);
            } catch (Throwable ignored) {
                return false;
            }
        }
    }

    public static boolean hasData(String tableName) {
        // An empty name and the table t_eb_cr0 both report false without querying.
        if (StringUtils.isEmpty(tableName) || "t_eb_cr0".equals(tableName)) {
            return false;
        }
        try (TXHandle tx = TX.notSupported()) {
            // Reads at most one fid row; any query error is reported as no data.
            try (DataSet ds = DB.queryDataSet(tableName + "_hasData", BgBaseConstant.epm,"select top 1 fid from "+tableName)) {
                return ds != null && ds.hasNext();
            } catch (Throwable ignored) {
                return false;
            }
        }
    }

    public static boolean hasEbData(String tableName, Long modelId) {
        if (StringUtils.isEmpty(tableName)) {
            return false;
        }
        try (TXHandle tx = TX.notSupported()) {
            try {
                StringBuilder stringBuilder = new StringBuilder();
                // The model id is appended as text into the WHERE clause.
                stringBuilder.append("select top 1 fmodelid from ").append(tableName).append(" where fmodelid = ").append(modelId);
                try (DataSet ds = DB.queryDataSet("hasEbData", BgBaseConstant.epm, stringBuilder.toString())) {
                    return ds != null && ds.hasNext();
                }
            } catch (Throwable ignored) {
                return false;
            }
        }
    }

    public static boolean hasColumn(String table, String column) {
        if (StringUtils.isEmpty(table) || StringUtils.isEmpty(column)) {
            return false;
        }

        // getColumns lower-cases every name, so column must be passed in lower case to match.
        Set<String> columns = getColumns(table);
        return columns != null && columns.contains(column);
    }

    /**
     * Returns null for an empty table name and an empty set when the DB returns no list; errors
     * are logged, then rethrown to the caller.
     */
    public static Set<String> getColumns(String table) {
        if (StringUtils.isEmpty(table)) {
            return null;
        }
        Set<String> columns = Sets.newLinkedHashSet();
        try {
            List<String> _columns = DB.getColumnNames(BgBaseConstant.epm, table);
            if (_columns != null) {
                _columns.forEach(f -> columns.add(f.toLowerCase()));
            }
            return columns;
        } catch (Throwable ex) {
            log.error(ex);
            throw ex;
        }
    }

    /**
     * 构建in查询sql
     * @param preSql in之前的sql
     * @param paramSize 参数个数
     * @return 最终的sql
     */
    public static String buildInSql(String preSql, int paramSize){
        // Example: ("select fid from t where fid in ", 3) gives "select fid from t where fid in
        // (?,?,?)".
        return preSql + "(" + SqlBatchUtils.getBatchParamsSql(paramSize) + ")";
    }

    public static boolean noExistIndex(@NotNull String tableName, @NotNull String indexName, @NotNull LogStats stats) {
        return !existIndex(tableName, indexName, stats);
    }

    public static boolean existIndex(@NotNull String tableName, @NotNull String indexName, @NotNull LogStats stats) {
        // Every existence check is recorded in stats, including the one made inside dropIndex.
        boolean exitsIndex = DB.exitsIndex(BgBaseConstant.epm, tableName, indexName);
        stats.addInfo("existIndex:table=" + tableName + ";index=" + indexName + ";exist=" + exitsIndex);
        return exitsIndex;
    }

    public static void createUniqueIndex(@NotNull String tableName, @NotNull String indexName,
                                   @NotNull String fieldsName, @NotNull LogStats stats) {
        // fieldsName is inserted verbatim as the column list, for example "fa,fb".
        DB.execute(BgBaseConstant.epm, "CREATE UNIQUE INDEX "+indexName+" ON "+tableName+" ("+fieldsName+")");
        stats.addInfo("executeSql.table=" + tableName + ";index=" + indexName);
    }

    public static void dropIndex(@NotNull String tableName, @NotNull String indexName, @NotNull LogStats stats) {
        // A missing index makes this a no-op apart from the logged existence check.
        if (existIndex(tableName, indexName, stats)) {
            DB.execute(BgBaseConstant.epm, "DROP INDEX " + tableName + "." + indexName);
            stats.addInfo("dropIndex.table=" + tableName + ";index=" + indexName);
        }
    }

}
