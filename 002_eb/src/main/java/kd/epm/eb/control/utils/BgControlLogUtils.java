/*
 * Helpers for budget-control logging. Process lines are either written straight to a Log with a
 * caller-frame prefix, or timestamped and collected in a LogStats, and structured ControlLog
 * entries are appended to that LogStats. When a run ends, finishInfo writes the collected lines
 * out in chunks, and saveDetailLog stores the entries as one gzip-compressed JSON row per global
 * id. Saving runs on a pool thread under a lock on the entry list, runs an optional caller hook
 * first, and may purge old detail rows before rewriting the row in a new transaction. The
 * remaining getters read tuning values from log-sign settings and fall back to fixed defaults when
 * a setting is absent or fails.
 */
package kd.epm.eb.control.utils;

import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil;
import kd.epm.eb.common.resource.ControlException;
import kd.epm.eb.common.utils.CacheServiceHelper;
import kd.epm.eb.common.utils.CommonShowDetail;
import kd.epm.eb.common.utils.CommonShowDetailEntry;
import kd.epm.eb.common.utils.ControlLog;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.LogSignHelper;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.threadpool.EBThreadPoolExecutor;
import kd.epm.eb.control.eums.ControlLogTypeEnum;

import org.jetbrains.annotations.NotNull;

/**
 * <p>
 *     预算校验日志工具类</br>
 *
 */
public class BgControlLogUtils {

	private static final Log log = LogFactory.getLog(BgControlLogUtils.class);

	/**
	 * Cache key holding the date of the last purge of old detail rows.
	 */
	public static final String DELETE_HISTORY_LOG = "DELETE_HISTORY_LOG";

	/**
	 * 预算校验现在后台日志打印
	 * @param log
	 * @param isLog
	 * @param logInfo
	 */
	public static void info(Log log, boolean isLog, String logInfo) {
		// Finds the first stack frame whose class contains "epm.eb" but is not this class, which
		// is the real caller. It prefixes the message with that frame as class.method(class:line)
		// followed by CRLF. If no frame matches, the prefix is empty.
		if (isLog) {
			StringBuilder stack = new StringBuilder();
			StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
			if (stackTrace != null && stackTrace.length > 2) {
				for (int i = 0; i< stackTrace.length; i++) {
					if (stackTrace[i].getClassName().indexOf("epm.eb") != -1
							&& stackTrace[i].getClassName().indexOf("BgControlLogUtils") == -1) {
						stack.append(String.format("%s.%s(%s:%s)%s",
								stackTrace[i].getClassName(), stackTrace[i].getMethodName(),
								stackTrace[i].getClassName(), stackTrace[i].getLineNumber(),
								"\r\n"));
						// Only the first matching frame is used.
						break;
					}
				}
			}
			log.info(stack + logInfo);
		}
	}

	public static void info(LogStats stats, boolean isLog, String logInfo) {
		info(stats, isLog, false, logInfo);
	}

	/**
	 * 记录生成运行日志时使用
	 * @param stats
	 * @param isLog
	 * @param logInfo
	 */
	public static void info(LogStats stats, boolean isLog, boolean toDB, String logInfo) {
		// Lines go to the logger directly only when stats or its list is missing, or when both
		// toDB and isLog are false. For example, with stats present, isLog true and toDB false,
		// the line is added to stats and not logged.
		if (stats == null || stats.getLogs() == null || (!toDB && !isLog)) {
			if (isLog) {
				info(log, isLog, logInfo);
			}
			return;
		}
		// Each stored line starts with a yyyy-MM-dd HH:mm:ss.SSS timestamp.
		stats.getLogs().add(BgControlLogUtils.getCurrTime() + " " + logInfo);
	}

	public static void infoThread(LogStats stats, boolean isLog, Supplier<String> supplier) {
		infoThread(stats, isLog, false, supplier);
	}

	/**
	 * 记录生成运行日志时使用
	 * @param stats
	 * @param isLog
	 * @param supplier
	 */
	public static void infoThread(LogStats stats, boolean isLog, boolean toDB, Supplier<String> supplier) {
		if (stats == null || stats.getLogs() == null || (!toDB && !isLog)) {
			if (isLog) {
				info(log, isLog, supplier.get());
			}
			return;
		}

		// The supplier is evaluated and the line appended on a new thread, so its place among
		// other appended lines depends on thread scheduling.
		new Thread() {
			@Override
			public void run() {
				stats.getLogs().add(BgControlLogUtils.getCurrTime() + " " + supplier.get());
			}
		}.start();
	}

	/**
	 * 添加详细日志到统计中
	 * @param stats
	 * @param logType
	 * @param result
	 * @param tips
	 * @param showMessage
	 * @param detail
	 * @param isFindParent
	 */
	public static void addDetail(@NotNull LogStats stats, @NotNull ControlLogTypeEnum logType, int result,
								 String tips, String showMessage, CommonShowDetail detail, boolean isFindParent) {

		// Defaults to one line.
		addDetail(stats, logType, result, tips, showMessage, detail, isFindParent, 1);
	}
	
	public static void addDetail(@NotNull LogStats stats, @NotNull ControlLogTypeEnum logType, int result,
			 String tips, String showMessage, CommonShowDetail detail, boolean isFindParent, int lineCount) {
		// The entry is silently dropped when LogStats reports that detail logging is not needed,
		// or when the type is null.
		if (!LogStats.isNeedDetailLog(stats) || logType == null) {
			return;
		}

		// A count of 0 becomes 1; any other value, including a negative one, is kept as is.
		if (lineCount == 0) {
			lineCount = 1;
		}
		
		ControlLog log = new ControlLog();
		log.setType(logType.getNumber());
		log.setResult(result);
		log.setTips(tips);
		log.setShowMessage(showMessage);
		log.setDetail(detail);
		log.setFindParent(isFindParent);
		log.setLineCount(lineCount);
		
		stats.getControllogs().add(log);
	}

	/**
	 * 添加明细日志到统计中
	 * @param stats	   日志统计
	 * @param logType  日志类型
	 * @param result   结果
	 * @param tips     提示
	 * @param showMessage	 显示消息
	 * @param detailMapTitle 明细数据表头
	 * @param detailMap      明细数据
	 */
	public static void addDetail(@NotNull LogStats stats, @NotNull ControlLogTypeEnum logType, int result,
								 String tips, String showMessage, String detailMapTitle,
								 LinkedHashMap<String, CommonShowDetail> detailMap, int lineCount) {
		if (!LogStats.isNeedDetailLog(stats) || logType == null) {
			return;
		}

		// Unlike the overload above, lineCount is stored exactly as given.
		ControlLog log = new ControlLog();
		log.setType(logType.getNumber());
		log.setResult(result);
		log.setTips(tips);
		log.setShowMessage(showMessage);
		log.setDetailMapTitle(detailMapTitle);
		log.setDetailMap(detailMap);
		log.setLineCount(lineCount);
		stats.getControllogs().add(log);
	}

	/**
	 * 根据校验类型，获取现在调整字段、或者校验表的名称
	 * @param entityNumber
	 * @param number
	 * @return
	 */
	public static String getBizRegName(String entityNumber, String number, String type) {
		// Returns "" when either key is empty. Otherwise it looks up eb_bgcontrolbizreg by table
		// and number, adding type only when type is non-null, and falls back to the number itself
		// when no row matches.
		if (StringUtils.isEmpty(entityNumber) || StringUtils.isEmpty(number)) {
			return "";
		}

		QFilter qf = new QFilter("fieldtable", "=", entityNumber);
		qf.and("number", "=", number);
		if (type != null) {
			qf.and("type", "=", type);
		}

		DynamicObject obj = QueryServiceHelper.queryOne("eb_bgcontrolbizreg",
				"name", qf.toArray());
		return obj == null ? number : obj.getString("name");
	}

	/**
	 * 异步分批输出累计的过程日志
	 * @param stats
	 * @param log
	 */
	public static void finishInfo(LogStats stats, Log log) {
		// Does nothing when there is no logger or nothing has been collected.
		if (stats == null || stats.getLogs() == null || stats.getLogs().isEmpty() || log == null) {
			return;
		}

		EBThreadPoolExecutor.executeOnce(new Runnable() {
			public void run() {
				StringBuilder string = new StringBuilder();
				for (String _log : stats.getLogs()) {
					// The header is added whenever the buffer is empty, so every flushed chunk
					// starts with it.
					if (string.length() == 0) {
						string.append("budget-control-log").append(" : ").append("finishInfo ");//$NON-NLS-1$ $NON-NLS-2$
					}
					string.append("\r\n");
					string.append(_log);
					// The buffer is flushed only after it passes 10000 characters, so a chunk can
					// overrun. For example, 9990 characters plus a 50-character line flushes
					// 10042.
					if (string.length() > 10000) {
						log.info(string.toString());
						string.setLength(0);
					}
				}

				if (string.length() > 0) {
					log.info(string.toString());
				}
			}
		}, "finishInfo"); //$NON-NLS-1$
	}
	
	/**
	 * 异步保存日志详情到数据表中
	 * @param globalId
	 * @param stats
	 * @param log
	 * @param supplier
	 */
	public static void saveDetailLog(Long globalId, LogStats stats, Log log, Consumer<Object> supplier) {
		// Only saves when there are entries and a logger.
		if (stats == null || stats.getControllogs() == null || stats.getControllogs().isEmpty()
				|| log == null) {
			return;
		}
		try {
			EBThreadPoolExecutor.executeOnce(() -> {
                // 保存时先删除原有日志再插入，同步执行，避免未删除完毕又执行插入导致主键校验失败
                synchronized (stats.getControllogs()) {
                    // The caller's hook runs before the save, inside the same lock.
                    if (supplier != null) {
                        supplier.accept(null);
                    }
                    innerSaveDetailLog(globalId, stats, log);
                }
			}, "control-saveDetailLog");
		} catch (Throwable e) {
			BgControlLogUtils.log.info("saveDetailLog-error{}", e);
		}

	}

	private static void innerSaveDetailLog(Long globalId, LogStats stats, Log log) {

		// Everything runs in its own new transaction, separate from any transaction the caller has
		// open.
		try (TXHandle tx = TX.requiresNew("eb/control/savedetaillog")) {
			
			log.info("begin-innerSaveDetailLog");

			// The purge of old rows runs first and may be skipped; see deleteHistoryLog.
			deleteHistoryLog();
			
			log.info("end-deleteHistoryLog");

			if (stats.getControllogs() != null && !stats.getControllogs().isEmpty()) {

				// add Result
				ControlLog resultLog = null;
				// Scans backwards to find the last CONTROLRESULT entry.
				for (int i = stats.getControllogs().size() - 1; i >= 0; i --) {
					if (stats.getControllogs().get(i).getType().equals(ControlLogTypeEnum.CONTROLRESULT.getNumber())) {
						resultLog = stats.getControllogs().get(i);
						break;
					}
				}

				// Moves that entry to the end of the list, so it is serialized last. For example,
				// [A, R, B] becomes [A, B, R].
				if (resultLog != null) {
					stats.getControllogs().remove(resultLog);
					stats.getControllogs().add(resultLog);
				}

				// Builds a one-column table whose first row is stats.toString(), followed by one
				// row for each collected process line.
				CommonShowDetail detail = new CommonShowDetail("");
				CommonShowDetailEntry entry = detail.getEntry("", "");
				entry.addColumn("log",ResManager.loadKDString("控制过程日志",
						"ControlLog_Log", "epm-eb-business", new Object[0]));
				entry.getDatas().add(new Object[] {stats.toString()});
				if (stats.getLogs() != null) {
					stats.getLogs().forEach(line -> {
						entry.getDatas().add(new Object[] {line});
					});
				}

				// When there is no result entry, this adds one with result 0 and a requestBudget
				// message. addDetail can still drop it if detail logging is not needed.
				if (resultLog == null) {
					addDetail(stats, ControlLogTypeEnum.CONTROLRESULT, 0,
							"", ControlException.requestBudget(""), detail, false);
				} else {
					resultLog.setDetail(detail);
				}

				// 日志异步保存
				SqlBuilder sql = new SqlBuilder();
				// Marks the operation log row as having logs, then deletes and reinserts so that
				// each global id has one detail row.
				sql.append("UPDATE t_eb_bgcontroloperlog Set fhaslogs = '1' WHERE fid = ?", globalId);
			    DB.execute(BgBaseConstant.epm, sql);
			    
			    sql = new SqlBuilder();
			    sql.append("DELETE FROM t_eb_bgcontrollogdetail WHERE FID = ?", globalId);
			    DB.execute(BgBaseConstant.epm, sql);

			    sql = new SqlBuilder();
			    // The JSON of all entries, including the result entry, is gzip-compressed into
			    // flogs.
			    String json = JSONUtils.toString(stats.getControllogs());
			    sql.append("INSERT INTO t_eb_bgcontrollogdetail(fid, fcreatedate, flogs) values(?,?,?)"
			    		, globalId, new Date(), ObjectSerialUtil.compress4GZipByte(json));
			    DB.execute(BgBaseConstant.epm, sql);
			}
			
			log.info("end-innerSaveDetailLog");
		}
	}

	private static void deleteHistoryLog() {
		// 检查是否删除
		Date lastData = CacheServiceHelper.get(DELETE_HISTORY_LOG, Date.class);
		boolean needDelete = true;
		Calendar calendar = Calendar.getInstance();
		int thisYear = calendar.get(Calendar.YEAR);
		int thisDay = calendar.get(Calendar.DAY_OF_YEAR);
		if (lastData != null) {
			calendar.setTime(lastData);
			int lastYear = calendar.get(Calendar.YEAR);
			int lastDay = calendar.get(Calendar.DAY_OF_YEAR);
			// The purge is skipped when the cached last purge date is in the same year and fewer
			// than three days earlier. For example, last purge on day 100 and today day 102 means
			// skip, while day 103 means purge. A year change always purges.
			if (lastYear == thisYear && thisDay - lastDay < 3) {
				needDelete = false;
			}
		}

		if (needDelete) {
			int day = getDeleteDay();
			calendar = Calendar.getInstance();
			// The cutoff is getDeleteDay() days back, 30 by default.
			calendar.add(Calendar.DAY_OF_YEAR, 0 - day);
			SqlBuilder sql = new SqlBuilder();
			sql.append("Delete FROM t_eb_bgcontrollogdetail Where FCreateDate < ?", calendar.getTime());
			DB.execute(BgBaseConstant.epm, sql);
			// Records the time of this purge so the next calls can skip it.
			CacheServiceHelper.put(DELETE_HISTORY_LOG, new Date());
		}
	}

	/**
	 * 获取当前时间作为生成计划运行日志的时间
	 *
	 * @return
	 */
	private static String getCurrTime() {
		StringBuilder time = new StringBuilder();

		Calendar calendar = Calendar.getInstance();

		// One is added to the month because Calendar months start at zero.
		time.append(calendar.get(Calendar.YEAR)).append("-").append(getTime(2, calendar.get(Calendar.MONTH) + 1)).append("-")
				.append(getTime(2, calendar.get(Calendar.DAY_OF_MONTH))).append(" ").append(getTime(2, calendar.get(Calendar.HOUR_OF_DAY)))
				.append(":").append(getTime(2, calendar.get(Calendar.MINUTE))).append(":").append(getTime(2, calendar.get(Calendar.SECOND)))
				.append(".").append(getTime(3, calendar.get(Calendar.MILLISECOND)));
		return time.toString();
	}

	/**
	 * Zero-pads to width 2 or 3. For example, (2, 5) gives "05" and (3, 7) gives "007". Any other
	 * width returns null.
	 */
	private static String getTime(int sign, int value) {
		switch (sign) {
			case 2 :
				if (value < 10) {
					return "0" + value;
				} else {
					return String.valueOf(value);
				}
			case 3 :
				if (value < 10) {
					return "00" + value;
				} else if (value < 100) {
					return "0" + value;
				} else {
					return String.valueOf(value);
				}
		}
		return null;
	}

	/**
	 * Takes the first value of the BudgetControlDeleteLog setting. It returns 30 when the setting
	 * is empty or cannot be parsed.
	 */
	public static int getDeleteDay() {
		try {
			Set<String> logs = LogSignHelper.getLogSignByGropNum("BudgetControlDeleteLog");
			if (logs == null || logs.isEmpty()) {
				return 30;
			}
			return Integer.parseInt(logs.iterator().next());
		} catch (Throwable ex) {
			log.info("BgControlLogUtils-getDeleteDay", ex);
		}
		return 30;
	}

	/**
	 * Returns false if the setting lookup throws.
	 */
	public static boolean isNeedLog() {
		try {
			return LogSignHelper.needLog("BudgetControlLog", "NeedLog");
		} catch (Throwable ex) {
			log.info("BgControlLogUtils-isNeedLog", ex);
		}
		return false;
	}

	/**
	 * Defaults to 20000 when the setting is empty or cannot be parsed.
	 */
	public static int getLogMaxLength() {
		try {
			Set<String> logs = LogSignHelper.getLogSignByGropNum("BudgetControlLogMaxLength");
			if (logs == null || logs.isEmpty()) {
				return 20000;
			}
			return Integer.parseInt(logs.iterator().next());
		} catch (Throwable ex) {
			log.info("BgControlLogUtils-BudgetControlLogMaxLength", ex);
		}
		return 20000;
	}
	
	/**
	 * Returns false if the setting lookup throws.
	 */
	public static boolean isMergeEntry() {
		try {
			return LogSignHelper.needLog("BudgetControlMergeEntry", "NeedMerge");
		} catch (Throwable ex) {
			log.info("BgControlLogUtils-isNeedLog", ex);
		}
		return false;
	}

	/**
	 * 查询维度全部的组织
	 * @return
	 */
	public static boolean isQueryAllOrg() {
		// Returns false if the setting lookup throws.
		try {
			return LogSignHelper.needLog("BudgetControlDimensionOrg", "NeedQueryAllOrg");
		} catch (Throwable ex) {
			log.info("BgControlLogUtils-isQueryAllOrg", ex);
		}
		return false;
	}

	/**
	 * 添加界面的数据展示大小
	 * @return
	 */
	public static Integer getWarningDataSize() {
		try {
			Set<String> logs = LogSignHelper.getLogSignByGropNum("BudgetControlWarningDataSize");
			// An empty setting falls through to the default of 100.
			if (logs != null && !logs.isEmpty()) {
				return Integer.parseInt(logs.iterator().next());
			}
		} catch (Throwable ex) {
			log.info("BgControlLogUtils-getWarningDataSize", ex);
		}
		return 100;
	}

	/**
	 * 版本对比数据批次大小
	 * @return
	 */
	public static Integer getVersionConstrastGptSize() {
		try {
			Set<String> logs = LogSignHelper.getLogSignByGropNum("VersionConstrastGptSize");
			// An empty setting or a parse failure gives the default of 50000.
			if (logs != null && !logs.isEmpty()) {
				return Integer.parseInt(logs.iterator().next());
			}
		} catch (Throwable ex) {
			log.info("BgControlLogUtils-getVersionConstrastGptSize", ex);
		}
		return 50000;
	}

	public static void info(Log log, boolean isLog, Supplier<String> logInfoSupplier) {
		// The supplier runs only when logging is on, so the message is not built otherwise.
		if (isLog) {
			info(log, isLog, logInfoSupplier.get());
		}
	}
}
