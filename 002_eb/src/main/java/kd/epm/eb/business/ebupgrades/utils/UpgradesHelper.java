/*
 * Builds the ordered task groups from service-loaded task implementations. The returned TaskGroup
 * objects have no context or record set yet.
 */
package kd.epm.eb.business.ebupgrades.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.TreeMap;

import kd.epm.eb.business.ebupgrades.tasks.AbstractUpgradesTask;
import kd.epm.eb.business.ebupgrades.tasks.TaskGroup;

/**
 * 升级任务的收集：登记在 META-INF/services/kd.epm.eb.business.ebupgrades.tasks.AbstractUpgradesTask
 * 的任务按组序号成组，组按序号排列（每次取新的任务实例）
 */
public class UpgradesHelper {

    public static List<TaskGroup> getAllTaskGroup() {
        // TreeMap keeps groups in ascending sequence. For example, tasks returning 1, 0 and 2 give
        // groups 0, 1 and 2 in that order, and any negative sequence would sort before 0.
        Map<Integer, TaskGroup> groups = new TreeMap<>();
        for (AbstractUpgradesTask task : ServiceLoader.load(AbstractUpgradesTask.class, UpgradesHelper.class.getClassLoader())) {
            groups.computeIfAbsent(task.getGroupSeq(), TaskGroup::new).getTaskList().add(task);
        }
        return new ArrayList<>(groups.values());
    }
}
