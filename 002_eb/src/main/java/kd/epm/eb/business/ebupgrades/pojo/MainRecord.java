/*
 * Holds the in-memory state of one upgrade run. UpgradesRecordHelper creates and saves it, and
 * TaskGroup updates it and saves it again each time a task changes status.
 */
package kd.epm.eb.business.ebupgrades.pojo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.epm.eb.business.ebupgrades.constants.UpgradeStatus;

/**
 * 升级记录：升级的模型、整体状态及各任务的明细（key 为任务标识；任务组并行时同时写入）
 */
public class MainRecord {
    private Long id;
    private List<Long> refModelIds = new ArrayList<>(16);
    /**
     * A new record starts as RUNNING even if setStatus is never called.
     */
    private UpgradeStatus status = UpgradeStatus.RUNNING;
    /**
     * A ConcurrentHashMap makes each computeIfAbsent call from a TaskGroup atomic per key, but the
     * setter accepts any Map implementation.
     */
    private Map<String, DetailRecord> detailRecords = new ConcurrentHashMap<>(16);

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public List<Long> getRefModelIds() {
        return refModelIds;
    }

    public void setRefModelIds(List<Long> refModelIds) {
        this.refModelIds = refModelIds;
    }

    public UpgradeStatus getStatus() {
        return status;
    }

    public void setStatus(UpgradeStatus status) {
        this.status = status;
    }

    public Map<String, DetailRecord> getDetailRecords() {
        return detailRecords;
    }

    public void setDetailRecords(Map<String, DetailRecord> detailRecords) {
        this.detailRecords = detailRecords;
    }
}
