/*
 * Saves MainRecord objects as rows of the upgrade record entity. addNewRecord seeds a row with a
 * WAIT detail for each task, and updateMainRecord rewrites the stored row from memory whenever
 * TaskGroup records a change. Both go through fill, which replaces all detail rows, so the stored
 * row mirrors the in-memory map rather than merging with it.
 */
package kd.epm.eb.business.ebupgrades.utils;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.ebupgrades.constants.TaskStatus;
import kd.epm.eb.business.ebupgrades.constants.UpgradeStatus;
import kd.epm.eb.business.ebupgrades.pojo.DetailRecord;
import kd.epm.eb.business.ebupgrades.pojo.MainRecord;
import kd.epm.eb.business.ebupgrades.tasks.AbstractUpgradesTask;
import kd.epm.eb.business.ebupgrades.tasks.TaskGroup;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.UserUtils;

/**
 * 升级记录（eb_upgrades_record）：升级的模型（逗号分隔的 id）、状态，及每个任务一行明细
 * （detailentry：taskkey、groupseq、status、message）
 */
public class UpgradesRecordHelper {
    private static final String ENTITY_NAME = "eb_upgrades_record";
    private static final String DETAIL_ENTRY = "detailentry";

    /**
     * 新建一条执行中的升级记录，每个任务一行等待中的明细
     */
    public static MainRecord addNewRecord(List<TaskGroup> taskGroups, List<Long> modelIds) {
        MainRecord mainRecord = new MainRecord();
        // This generated id is the one updateMainRecord later uses to reload the same row.
        mainRecord.setId(GlobalIdUtil.genGlobalLongId());
        mainRecord.getRefModelIds().addAll(modelIds);
        mainRecord.setStatus(UpgradeStatus.RUNNING);
        for (TaskGroup group : taskGroups) {
            for (AbstractUpgradesTask task : group.getTaskList()) {
                // Details are keyed by task key, so two tasks with the same key leave one detail,
                // carrying the sequence of the one seen last.
                mainRecord.getDetailRecords().put(task.getTaskKey(), new DetailRecord(task.getTaskKey(), group.getGroupSeq(), TaskStatus.WAIT));
            }
        }
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
        record.set("id", mainRecord.getId());
        // Creator and creation date are set only here, and updateMainRecord never changes them.
        record.set("creater", UserUtils.getUserId());
        record.set("createdate", TimeServiceHelper.now());
        fill(record, mainRecord);
        SaveServiceHelper.save(new DynamicObject[]{record});
        return mainRecord;
    }

    /**
     * 把记录的状态和明细写回
     */
    public static synchronized void updateMainRecord(MainRecord mainRecord) {
        DynamicObject record = BusinessDataServiceHelper.loadSingle(mainRecord.getId(), ENTITY_NAME);
        // If the row is not found, a new one with the same id is saved, without creator or
        // creation date.
        if (record == null) {
            record = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
            record.set("id", mainRecord.getId());
        }
        fill(record, mainRecord);
        SaveServiceHelper.save(new DynamicObject[]{record});
    }

    private static void fill(DynamicObject record, MainRecord mainRecord) {
        StringBuilder modelIds = new StringBuilder();
        for (Long modelId : mainRecord.getRefModelIds()) {
            // Joins ids with commas and no spaces: [11, 22, 33] becomes "11,22,33", and an empty
            // list stores "".
            if (modelIds.length() > 0) {
                modelIds.append(',');
            }
            modelIds.append(modelId);
        }
        record.set("modelids", modelIds.toString());
        record.set("status", mainRecord.getStatus().getValue());
        record.set("modifydate", TimeServiceHelper.now());
        DynamicObjectCollection details = record.getDynamicObjectCollection(DETAIL_ENTRY);
        // Rows are rebuilt from the map on every save, in the map's iteration order, so a key
        // removed from the map also loses its row.
        details.clear();
        for (DetailRecord detail : mainRecord.getDetailRecords().values()) {
            DynamicObject row = details.addNew();
            row.set("taskkey", detail.getTaskKey());
            row.set("groupseq", detail.getGroupSeq());
            row.set("status", detail.getStatus().getValue());
            row.set("message", detail.getMessage());
        }
    }
}
