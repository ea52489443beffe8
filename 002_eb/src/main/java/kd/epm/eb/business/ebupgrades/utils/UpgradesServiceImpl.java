/*
 * Runs model upgrades as ordered task groups under one named lock, records progress in a main
 * record, and rolls the groups back in reverse order on failure. Each public entry point takes the
 * lock and calls init to build a fresh shared context and group list. It then runs update or goes
 * straight to rollBack. update runs the first group on the calling thread and runs the others in
 * parallel only if the context shows no error.
 */
package kd.epm.eb.business.ebupgrades.utils;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.ebupgrades.constants.TaskStatus;
import kd.epm.eb.business.ebupgrades.constants.UpgradeStatus;
import kd.epm.eb.business.ebupgrades.context.UpgradesContext;
import kd.epm.eb.business.ebupgrades.pojo.DetailRecord;
import kd.epm.eb.business.ebupgrades.pojo.MainRecord;
import kd.epm.eb.business.ebupgrades.tasks.TaskGroup;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.lock.Lock;

public class UpgradesServiceImpl {

    /**
     * Null until init runs, and update reads it, so init must come first.
     */
    private UpgradesContext upgradesContext;
    private List<TaskGroup> taskGroups = new ArrayList<>(16);


    private static final Log log = LogFactory.getLog(UpgradesServiceImpl.class);

    /**
     * Each call builds a new instance, so its context and task groups are not shared with other
     * callers.
     */
    public static UpgradesServiceImpl getInstance() {
        return new UpgradesServiceImpl();
    }

    public boolean doUpgrades(List<Long> modelIds) {
        // Null or empty input returns false without taking the lock or writing a record.
        if (modelIds == null || modelIds.isEmpty()) {
            return false;
        }
        return Lock.lock(() -> {
            this.init(modelIds);
            MainRecord mainRecord = UpgradesRecordHelper.addNewRecord(getTaskGroups(), modelIds);
            this.update(mainRecord);
        }, "UpgradesService_Lock", 0);
    }

    /**
     * 根据当前记录情况升级
     */
    public boolean doPreUpgrades(MainRecord mainRecord) {
        return Lock.lock(() -> {
            this.init(mainRecord.getRefModelIds());
            //按记录更新任务状态
            updateTaskByRecord(mainRecord);
            this.update(mainRecord);
        }, "UpgradesService_Lock", 0);
    }

    private void updateTaskByRecord(MainRecord mainRecord) {
        List<TaskGroup> taskGroups = getTaskGroups();
        Map<String, DetailRecord> detailRecords = mainRecord.getDetailRecords();
        // Collectors.toMap throws IllegalStateException on duplicate task keys and
        // NullPointerException on a null status. Tasks with no matching detail keep the status
        // that init gave them.
        Map<String, TaskStatus> taskStatusMap = detailRecords.values().stream().collect(Collectors.toMap(DetailRecord::getTaskKey, DetailRecord::getStatus));
        //更新task状态
        taskGroups.forEach(group -> group.getTaskList().forEach(task -> {
            TaskStatus taskStatus = taskStatusMap.get(task.getTaskKey());
            if (taskStatus != null) {
                task.updateStatus(taskStatus);
            }
        }));
    }

    /**
     * 模型升级
     * 先执行第一组任务，成功后其余任务组并行执行，出错则回滚
     */
    private void update(MainRecord mainRecord) {
        List<TaskGroup> taskGroups = getTaskGroups();
        try {
            // An empty group list throws here. The catch block then calls rollBack, which loops
            // zero times and only saves the record.
            TaskGroup firstTask = taskGroups.get(0);
            firstTask.setMainRecord(mainRecord);
            firstTask.run();
            // Tasks may set the shared error flag instead of throwing, so the parallel groups
            // start only while the flag is still clear.
            if (!upgradesContext.isHasError()) {
                List<Future<Void>> futures = Lists.newArrayListWithExpectedSize(taskGroups.size() - 1);
                for (int i = 1; i < taskGroups.size(); i++) {
                    TaskGroup taskGroup = taskGroups.get(i);
                    taskGroup.setMainRecord(mainRecord);
                    Future<Void> future = EpmThreadPools.CommPools.submit(() -> {
                        taskGroup.run();
                        return null;
                    });
                    futures.add(future);
                }
                // Waiting on every future keeps the error check below from running before all
                // groups finish; a failure thrown by a group is held until all groups finish and
                // then reaches the catch block.
                Throwable failure = null;
                for (Future<?> future : futures) {
                    try {
                        // A task's exception arrives wrapped in ExecutionException, and only the
                        // first one is kept.
                        future.get();
                    } catch (Throwable t) {
                        if (failure == null) {
                            failure = t;
                        }
                    }
                }
                if (failure != null) {
                    throw failure;
                }
            }

            // This also catches errors flagged without throwing, by the first group or by a
            // parallel group.
            if (upgradesContext.isHasError()) {
                rollBack(taskGroups, mainRecord);
            } else {
                mainRecord.setStatus(UpgradeStatus.SUCCEED);
                UpgradesRecordHelper.updateMainRecord(mainRecord);
            }
        } catch (Throwable e) {
            log.error("UpgradesService", e);
            upgradesContext.setHasError(true);
            rollBack(taskGroups, mainRecord);
        }
    }

    public boolean doRollBack(MainRecord mainRecord) {
        return Lock.lock(() -> {
            init(mainRecord.getRefModelIds());
            updateTaskByRecord(mainRecord);
            List<TaskGroup> taskGroups = getTaskGroups();
            // update never runs on this path, so each group must get the record here before
            // rollBack.
            taskGroups.forEach(group -> group.setMainRecord(mainRecord));
            rollBack(getTaskGroups(), mainRecord);
        }, "UpgradesService_Lock", 0);
    }

    private void rollBack(List<TaskGroup> taskGroups, MainRecord mainRecord) {
        //倒序回滚
        for (int groupSeq = taskGroups.size() - 1; groupSeq >= 0; groupSeq--) {
            TaskGroup taskGroup = taskGroups.get(groupSeq);
            // Example with groups 0 to 2: group 2 returns false, so the status is RollED. Group 1
            // returns true, so the status becomes FAILED and group 0 is never visited.
            if (taskGroup.rollbackTask()) {
                //设置状态
                mainRecord.setStatus(UpgradeStatus.FAILED);
                break;
            } else {
                mainRecord.setStatus(UpgradeStatus.RollED);
            }
        }
        // The record is saved whatever the loop did. With an empty list its status stays
        // unchanged.
        UpgradesRecordHelper.updateMainRecord(mainRecord);
    }

    public List<TaskGroup> getTaskGroups() {
        // init replaces the list with whatever the helper returns, so a null list becomes a new
        // empty list here.
        if (taskGroups == null) {
            taskGroups = new ArrayList<>(16);
        }
        return taskGroups;
    }

    private void init(List<Long> modelIds) {
        // A fresh context on each call clears any error flag left by an earlier run on this
        // instance.
        upgradesContext = new UpgradesContext();
        upgradesContext.getToUpModelIds().addAll(modelIds);
        //升级任务初始化
        taskGroups = UpgradesHelper.getAllTaskGroup();
        //升级上下文构建
        taskGroups.forEach(taskGroup -> {
            taskGroup.setUpgradesContext(upgradesContext);
            // Groups and their tasks share this one context, which is how update sees an error
            // flagged by any task.
            taskGroup.getTaskList().forEach(task -> task.setGlobalContext(upgradesContext));
        });
    }
}
