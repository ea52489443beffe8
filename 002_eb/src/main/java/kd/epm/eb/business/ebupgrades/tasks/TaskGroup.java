/*
 * Runs one group's tasks in list order against an UpgradesContext and writes each status change
 * into a MainRecord. rollbackTask undoes the same tasks in reverse order. setUpgradesContext must
 * be called before run. Without setMainRecord, statuses live only on the tasks.
 */
package kd.epm.eb.business.ebupgrades.tasks;

import java.util.ArrayList;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.ebupgrades.constants.TaskStatus;
import kd.epm.eb.business.ebupgrades.context.UpgradesContext;
import kd.epm.eb.business.ebupgrades.pojo.DetailRecord;
import kd.epm.eb.business.ebupgrades.pojo.MainRecord;
import kd.epm.eb.business.ebupgrades.utils.UpgradesRecordHelper;

/**
 * 一组升级任务：组内任务依次执行，已成功的任务（按记录续做时）跳过；任一任务失败即在上下文中
 * 标记出错并停止本组。每个任务的状态写入升级记录明细。
 */
public class TaskGroup {
    private static final Log log = LogFactory.getLog(TaskGroup.class);

    private final int groupSeq;
    private final List<AbstractUpgradesTask> taskList = new ArrayList<>(16);
    private UpgradesContext upgradesContext;
    private MainRecord mainRecord;

    public TaskGroup(int groupSeq) {
        this.groupSeq = groupSeq;
    }

    public int getGroupSeq() {
        return groupSeq;
    }

    public List<AbstractUpgradesTask> getTaskList() {
        return taskList;
    }

    public void setUpgradesContext(UpgradesContext upgradesContext) {
        this.upgradesContext = upgradesContext;
    }

    public void setMainRecord(MainRecord mainRecord) {
        this.mainRecord = mainRecord;
    }

    public void run() {
        for (AbstractUpgradesTask task : taskList) {
            // The error flag lives in the shared context, so a failure raised by another group
            // sharing it also stops this group before its next task.
            if (upgradesContext.isHasError()) {
                return;
            }
            if (task.getStatus() == TaskStatus.SUCCEED) {
                continue;
            }
            String message = null;
            try {
                task.run();
            } catch (RuntimeException e) {
                log.error("upgrade task failed:" + task.getTaskKey(), e);
                message = e.getMessage();
                upgradesContext.setHasError(true);
            }
            // Runs for every executed task, whether it succeeded or failed. On success the message
            // is null, which clears any message stored by an earlier failed attempt.
            record(task, message);
            if (upgradesContext.isHasError()) {
                return;
            }
        }
    }

    /**
     * 倒序回滚本组已执行的任务；有任务回滚失败时返回 true
     */
    public boolean rollbackTask() {
        boolean rollbackFailed = false;
        // Walks from the last task to the first. It keeps going after a failed rollback, so every
        // task gets its attempt and the result reports whether any failed.
        for (int i = taskList.size() - 1; i >= 0; i--) {
            AbstractUpgradesTask task = taskList.get(i);
            TaskStatus before = task.getStatus();
            if (!task.runRollback()) {
                rollbackFailed = true;
            }
            // Only a changed status is saved, so tasks that were never run cause no database write
            // during rollback.
            if (task.getStatus() != before) {
                record(task, null);
            }
        }
        return rollbackFailed;
    }

    private void record(AbstractUpgradesTask task, String message) {
        if (mainRecord == null) {
            return;
        }
        // A task missing from the record gets a new detail carrying this group's sequence, while
        // an existing entry keeps its stored groupSeq. Every call saves the whole record through
        // the synchronized helper.
        DetailRecord detail = mainRecord.getDetailRecords().computeIfAbsent(task.getTaskKey(), key -> new DetailRecord(key, groupSeq, task.getStatus()));
        detail.setStatus(task.getStatus());
        detail.setMessage(message);
        UpgradesRecordHelper.updateMainRecord(mainRecord);
    }
}
