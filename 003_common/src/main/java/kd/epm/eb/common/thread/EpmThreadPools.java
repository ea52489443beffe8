/*
 * Defines shared static thread pools that are created when the class is first initialized. There
 * are named platform pools for general work, rule execution and its sub-steps, data queries, rule
 * handling and a middle layer. There are also executors for rule case execution, data import and
 * report export. The bounded-queue executors throw a business exception with a localized limit
 * message when a task is rejected while the queue is full. A static block reads the export thread
 * count from configuration, caps it at six, and uses it for both export executors.
 */
package kd.epm.eb.common.thread;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.ConfigurationUtil;
import kd.epm.eb.common.utils.threadpool.EBThreadPoolExecutor;

public class EpmThreadPools {
	private static final Log log = LogFactory.getLog(EpmThreadPools.class);


	public static final ThreadPool CommPools = ThreadPools.newFixedThreadPool("budget-comm",
			16, "bgmd");
	public static final ThreadPool RULE_EXECUTION_POOL =
			ThreadPools.newFixedThreadPool("epm_ruleExecution", 16, "bgmd");

	public static final ThreadPool RULE_CALL_EXECUTION_POOL =
			ThreadPools.newFixedThreadPool("epm_call_ruleExecution", 16, "bgmd");

	public static final ThreadPool RULE_EXECUTION_LOG_POOL =
			ThreadPools.newFixedThreadPool("epm_ruleExecution_log", 8, "bgmd");

	public static final ThreadPool RULE_EXECUTION_GETTRUSTCELL_POOL =
			ThreadPools.newFixedThreadPool("epm_ruleExecution_getTrustCell", 16, "bgmd");

	public static final ThreadPool RULE_EXECUTION_BINDCELL_POOL =
			ThreadPools.newFixedThreadPool("epm_ruleExecution_bindCell", 16, "bgmd");

	public static final ThreadPool RULE_EXECUTION_CACHE_POOL =
			ThreadPools.newFixedThreadPool("epm_ruleExecution_cache", 16, "bgmd");



	/**
	 * Has one worker and a queue of 50. A task is rejected only when the worker is busy and 50
	 * tasks are waiting. The overriding handler then throws KDBizException, so the caller gets the
	 * export-limit message.
	 */
	public static final EBThreadPoolExecutor ruleCaseExecConsumerThreadPool = new EBThreadPoolExecutor(1, 1,
			5, TimeUnit.MINUTES,
			new ArrayBlockingQueue(50),new ThreadPoolExecutor.AbortPolicy() {
		@Override
		public void rejectedExecution(Runnable r, ThreadPoolExecutor e) {
			if (!e.isShutdown()) {
				final int activeCount = e.getQueue().size();
				if(activeCount >= 50) {
					throw new KDBizException(ResManager.loadKDString("系统导出任务数量已达上限，请稍后重试。", "POIExportCommand_003", "epm-eb-formplugin"));
				}
			}
		}
	});

	/**
	 * Import has its own single worker with a queue of 20 and a ten-minute keep-alive, so import
	 * tasks wait separately from export tasks.
	 */
	public static final EBThreadPoolExecutor importDataThreadPool = new EBThreadPoolExecutor(1, 1,
			10, TimeUnit.MINUTES,
			new ArrayBlockingQueue(20),new ThreadPoolExecutor.AbortPolicy() {
		@Override
		public void rejectedExecution(Runnable r, ThreadPoolExecutor e) {
			if (!e.isShutdown()) {
				final int activeCount = e.getQueue().size();
				if(activeCount >= 20) {
					throw new KDBizException(ResManager.loadKDString("系统导入任务数量已达上限，请稍后重试。", "POIExportCommand_008", "epm-eb-formplugin"));
				}
			}
		}
	});

	//数据申报及填报导出线程池
	public static final EBThreadPoolExecutor exportConsumerThreadPool ;

	//数据申报及填报导出线程池
	public static final EBThreadPoolExecutor exportConsumerExecuteThreadPool;

	static {
		// Falls back to 1 when the setting is absent. The value is then capped, so a configured 10
		// becomes 6.
		int reportExportSize = ConfigurationUtil.getInteger("epm.eb.report.export.thread.size", 1);

		log.info("reportExportSize config:{}", reportExportSize);
		int maxExportSize=6;
		reportExportSize = Math.min(reportExportSize, maxExportSize);
		log.info("reportExportSize:{}", reportExportSize);

		// Core and maximum sizes are equal, so the pool keeps reportExportSize threads and lets up
		// to 50 further tasks wait.
		exportConsumerThreadPool = new EBThreadPoolExecutor(reportExportSize,
				reportExportSize, 5, TimeUnit.MINUTES,
				new ArrayBlockingQueue(50),new ThreadPoolExecutor.AbortPolicy() {
			@Override
			public void rejectedExecution(Runnable r, ThreadPoolExecutor e) {
				if (!e.isShutdown()) {
					final int activeCount = e.getQueue().size();
					if(activeCount >= 50) {
						throw new KDBizException(ResManager.loadKDString("系统导出任务数量已达上限，请稍后重试。", "POIExportCommand_003", "epm-eb-formplugin"));
					}
				}
			}
		});

		// A SynchronousQueue holds no tasks, so a task is accepted only if one of the
		// reportExportSize threads can take it at once.
		exportConsumerExecuteThreadPool = new EBThreadPoolExecutor(reportExportSize,
				reportExportSize, 5, TimeUnit.MINUTES,
				new SynchronousQueue());
	}
	/**
	 * These pools are declared after the static block, so static initialization in textual order
	 * creates them after the export executors.
	 */
	public static final ThreadPool QUERY_DATA_POOL =
			ThreadPools.newFixedThreadPool("epm_query_data", 16, "bgmd");

	public static final ThreadPool RULE_HANDLE_POOL = ThreadPools.newFixedThreadPool("epm_rule_handle", 16, "bgmd");
	public static final ThreadPool MIDDLE_POOL = ThreadPools.newFixedThreadPool("epm_middle", 16, "bgmd");
}
