/*
 * Reads background parameters from the t_eb_param table by number, caching each value under a
 * prefixed key for ten minutes, and parses them as strings, booleans or clamped integers. Missing
 * rows are cached as empty strings, so repeated lookups skip the database until the entry expires.
 * saveBgParam updates or inserts a row and then removes the cache entry so the next read reloads
 * it. A few switches come from JVM system properties read once at class load, and the cache-level
 * value is hard-coded.
 */
package kd.epm.eb.common.utils.param;

import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DBServiceHelper;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.cache.Cache;

import org.jetbrains.annotations.NotNull;

/**
 * 后台参数读取与存储，参数值缓存 10 分钟
 */
public class BgParamUtils {
	
	
	private static final Log log = LogFactory.getLog(BgParamUtils.class);
	
	public static final String PARAM_CACHE_LEVEL = "PARAM_CACHE_LEVEL";

	public static final String PARAM_CACHE_LEVEL_VALUE = "2";


	/**
	 * 通过参数名 获取内置参数值
	 * @param paramKey 参数名
	 */
	public static String getParamValue(String paramKey){
		// Only PARAM_CACHE_LEVEL is recognised; any other key, or an empty one, yields null.
		if(StringUtils.isEmpty(paramKey))
			return null;
		String value = null;

		switch (paramKey) {

			case PARAM_CACHE_LEVEL:
				value = PARAM_CACHE_LEVEL_VALUE;
				break;
		}

		return value;
	}
	/**
	 * Falls back to 1 if the value cannot be parsed; with the current constant it returns 2.
	 */
	public static int getCacheOrgLevel() {
		int level = 1;
		String levelStr = BgParamUtils.getParamValue(BgParamUtils.PARAM_CACHE_LEVEL);
		if(StringUtils.isEmpty(levelStr))
			levelStr = PARAM_CACHE_LEVEL_VALUE;
		try {
			level = Integer.parseInt(levelStr);
		} catch(Throwable ex) {
			log.warn("trans cache org level error:", ex);
		}
		return level;
	}
	
	/** 是否删除预算数据, 非后台参数 */
	private static final boolean removeBudgetData = Boolean.parseBoolean(System.getProperty("EPM_BUDGET_REMOVE_DATA", "true"));
	
	/**
	 * Returns a system-property value read once at class load, default true, so later property
	 * changes are not seen.
	 */
	public static boolean isRemoveBudgetData() {
		return removeBudgetData;
	}



	/** 是否记录数据的操作日志, 非后台参数 */
	private static final String EPM_BUDGET_DATA_LOG = "EPM_BUDGET_DATA_LOG";
	/**
	 * Parsed once at class load; an unset property yields true, and any set value other than
	 * "true" in any case yields false.
	 */
	private static final boolean writeDataOperationLog = Boolean.parseBoolean(
			System.getProperty(EPM_BUDGET_DATA_LOG, "true"));
	
	public static boolean isWriteDataOperationLog() {
		return writeDataOperationLog;
	}

	public static final String EPM_PARAM_OPEN_REPORT_LOG = "OPEN_REPORT_LOG";

	public static final String EPM_PARAM_OPEN_F7_LOG = "OPEN_F7_LOG";

	public static final String EPM_PARAM_EXAMINE_LOG = "OPEN_EXAMINE_LOG";

	public static final String EPM_PARAM_SPLIT_BILL_LOG = "OPEN_SPLIT_BILL_LOG";

	public static final String EPM_PARAM_ROLL_LOG = "OPEN_ROLL_LOG";

	/** shrek 大小限制参数 */
	public static final String EPM_PARAM_SHREK_META_SIZE = "SHREK_META_SIZE";

	/** 执行分析最大计算列数 */
	public static final String EPM_PARAM_EXECUTE_ANALYSE_COL_MAXSIZE = "EXECUTE_ANALYSE_COL_MAXSIZE";

	/** 平衡控制取数最大维度成员基数 */
	public static final String EPM_PARAM_BALANCE_CHECK_MEMBER_MAXSIZE = "BALANCE_CHECK_MEMBER_MAXSIZE";
	
	public static final String DIM_RELATION_API_PERM = "DIM_RELATION_API_PERM";

	public static final String DIM_MEMBER_API_PERM = "DIM_MEMBER_API_PERM";

	/** 取数、数据分析通用maxsize */
	public static final String EPM_PARAM_DATA_ANALYSE_QUERY_MAXSIZE = "DATA_ANALYSE_QUERY_MAXSIZE";

	/** 取数最小行数 */
	public static final String EPM_PARAM_DATA_QUERY_MIN_ROWS = "DATA_QUERY_MIN_ROWS";

	/** 线程数 */
	public static final String EPM_PARAM_DATA_QUERY_THREAD_SIZE = "DATA_QUERY_THREAD_SIZE";

	/** 调整单审核数量控制 */
	public static final String ADJUST_BILL_AUDIT_MAXSIZE = "ADJUST_BILL_AUDIT_MAXSIZE";

	/** 调整单反审核控制 */
	public static final String ADJUST_BILL_UNAUDIT = "ADJUST_BILL_UNAUDIT";

	/** 批量审批 验证时间限制 */
	public static final String EPM_EXAMINE_CHECK_TIME_OUT_SIZE = "EPM_EXAMINE_CHECK_TIME_OUT_SIZE";

	public static final String EPM_PARAM_DATASET_MAX_DIM_SIZE = "DATASET_MAX_DIM_SIZE";

	/** F7初始成员筛选限制 */
	public static final String EPM_PARAM_MEMBER_F7_FILTER_SIZE = "MEMBER_F7_FILTER_SIZE";

	/**
	 * 读取布尔参数，值为 true 或 1 时返回 true
	 * @param paramKey T_EB_PARAM.FNUMBER
	 */
	public static boolean loadBooleanParam(String paramKey) {
		boolean re = false;
		String _cacheValue = $loadBgParam(paramKey);
		if(StringUtils.isNotEmpty(_cacheValue)) {
			// Accepts "true" in any case or exactly "1"; an empty or missing value gives false.
			re = Boolean.parseBoolean(_cacheValue)
					|| StringUtils.equals("1", _cacheValue);
		}
		return re;
	}

	public static String loadStringParam(String paramKey) {
		return $loadBgParam(paramKey);
	}

	/**
	 * 读取整数参数
	 * @param paramKey T_EB_PARAM.FNUMBER
	 * @param min 设置最大值和最小值，当值不在范围时取边界值
	 */
	public static int loadIntParam(String paramKey, int defaultValue, int min, int max) {
		int re = defaultValue;
		String _cacheValue = $loadBgParam(paramKey);
		if(StringUtils.isNotEmpty(_cacheValue)) {
			try {
				re = Integer.parseInt(_cacheValue);
			} catch (NumberFormatException ex) {
					log.warn(CommonServiceHelper.getStackTraceStr(ex));
			}
		}
		// Swaps reversed bounds so the clamp still works; e.g. min 500000 and max 10000 become the
		// range 10000..500000.
		if(min > max) {
			int _max = min;
			min = max;
			max = _max;
		}
		// An unparsable value keeps the default, which is clamped too; e.g. stored 600000 with
		// range 10000..500000 yields 500000.
		re = Math.max(min,Math.min(max, re));
		return re;
	}

	private static String $loadBgParam(String paramKey) {
		if(StringUtils.isEmpty(paramKey))
			return null;
		String cacheKey = getCacheKey(paramKey);
		// Null means not yet loaded; an empty string means loaded but missing and is returned
		// without querying.
		String cache_params_value = Cache.get().get(cacheKey);
		if(cache_params_value == null) {
			try {
				SqlBuilder sql = new SqlBuilder();
				sql.append("select fid, fvalue from t_eb_param where fnumber = ?", paramKey);
				try (DataSet ds = DB.queryDataSet("queryParams", BgBaseConstant.epm, sql)) {
					// Only the first row is used if several share the number.
					if(ds!=null && ds.hasNext()){
						Row row = ds.next();
						cache_params_value = row.getString("fvalue");
					}
				}
				if(cache_params_value==null) {
					cache_params_value = "";
					log.warn("queryParams-paramKey is null."+paramKey);
				}
				Cache.get().set(cacheKey, cache_params_value, 10, TimeUnit.MINUTES);
			} catch (Exception ex) {
				// On a query failure nothing is cached and null is returned, so the next call
				// queries the database again.
				log.error("queryParams-error:", ex);
			}
		}
		return cache_params_value;
	}

	/**
	 * 存储后台参数，已存在则更新，否则新增
	 */
	public static boolean saveBgParam(@NotNull String paramKey, String paramValue){
		boolean exist = false;

		SqlBuilder sql = new SqlBuilder();
		sql.append("select fid from t_eb_param where fnumber = ?", paramKey);
		// Only whether a row exists matters here; its fid is not read.
		try (DataSet ds = DB.queryDataSet("queryParams", BgBaseConstant.epm, sql)) {
			if(ds!=null && ds.hasNext()){
				exist = true;
			}
		}

		sql = new SqlBuilder();
		if(exist){
			sql.append("UPDATE T_EB_PARAM SET FVALUE = ? WHERE FNUMBER = ?", paramValue, paramKey);
		}else{
			// A new row gets a global long id generated by the platform.
			sql.append("INSERT INTO T_EB_PARAM (FID, FVALUE, FNUMBER) VALUES (?,?,?)", DBServiceHelper.genGlobalLongId(), paramValue, paramKey);
		}

		// DB.execute's result is returned as is, and the cache entry is dropped only after this
		// call returns.
		boolean update = DB.execute(BgBaseConstant.epm, sql);

		// 移除缓存
		Cache.get().remove(getCacheKey(paramKey));

		return update;
	}

	private static String getCacheKey(String paramKey){
		// Shared by loading, saving and clearing, so all three address the same cache entry.
		return "EPM_SYSTEM_PARAMS-"+paramKey;
	}

	/**
	 * Forces the next load of this key to query the table, e.g. after the row was changed outside
	 * saveBgParam.
	 */
	public static void clearCache(String paramKey){
		Cache.get().remove(getCacheKey(paramKey));
	}

}
