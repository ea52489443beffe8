/*
 * Base for a pluggable upgrade step. Subclasses supply upgrade and rollback, and run and
 * runRollback wrap them to track a TaskStatus that TaskGroup reads to skip finished tasks, pick
 * what to undo and record progress. setGlobalContext must be called before run, because both hooks
 * receive that field.
 */
package kd.epm.eb.business.ebupgrades.tasks;

import kd.epm.eb.business.ebupgrades.constants.TaskStatus;
import kd.epm.eb.business.ebupgrades.context.UpgradesContext;

/**
 * 一个升级任务：升级待升级模型的一部分数据，出错时可回滚。任务由 UpgradesHelper 按组（groupSeq）
 * 收集，组 0 先执行，其余组并行。
 */
public abstract class AbstractUpgradesTask {
    private TaskStatus status = TaskStatus.WAIT;
    private UpgradesContext globalContext;

    /**
     * 任务标识，记录明细按它对应；默认取类名
     */
    public String getTaskKey() {
        // All instances of one class share a key, so a class loaded twice maps to a single detail
        // record.
        return getClass().getName();
    }

    /**
     * 任务所在的组，组 0 最先执行
     */
    public int getGroupSeq() {
        return 1;
    }

    protected abstract void upgrade(UpgradesContext context);

    protected abstract void rollback(UpgradesContext context);

    public TaskStatus getStatus() {
        return status;
    }

    public void updateStatus(TaskStatus status) {
        this.status = status;
    }

    public UpgradesContext getGlobalContext() {
        return globalContext;
    }

    public void setGlobalContext(UpgradesContext globalContext) {
        this.globalContext = globalContext;
    }

    /**
     * 执行升级并记下状态；失败时状态为 FAILED 并把异常抛给任务组
     */
    public void run() {
        updateStatus(TaskStatus.RUNNING);
        try {
            upgrade(globalContext);
            updateStatus(TaskStatus.SUCCEED);
        } catch (RuntimeException e) {
            updateStatus(TaskStatus.FAILED);
            // The status is set first and the exception is then rethrown unchanged, so TaskGroup
            // sees the failure and logs its message. Only RuntimeException is caught here.
            throw e;
        }
    }

    /**
     * 回滚已执行（成功或失败）的任务；未执行的任务无需回滚。回滚失败时返回 false
     */
    public boolean runRollback() {
        // Tasks still in WAIT or RUNNING, or already ROLLED, return true without calling rollback,
        // so a second pass never undoes a task twice. ROLLBACK_FAILED tasks are retried.
        if (status != TaskStatus.SUCCEED && status != TaskStatus.FAILED && status != TaskStatus.ROLLBACK_FAILED) {
            return true;
        }
        try {
            rollback(globalContext);
            updateStatus(TaskStatus.ROLLED);
            return true;
        } catch (RuntimeException e) {
            updateStatus(TaskStatus.ROLLBACK_FAILED);
            return false;
        }
    }
}
