package kd.epm.eb.business.executeanalyse.runtask;

/**
 * 执行分析行显示类型更新任务；其日志名也为 UpdateRowUnitTask 所用。
 */
public class UpdateRowShowTypeTask {
}
