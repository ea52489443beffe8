/*
 * Holds one upgrade task's key, group sequence, status and error message as a mutable bean.
 */
package kd.epm.eb.business.ebupgrades.pojo;

import kd.epm.eb.business.ebupgrades.constants.TaskStatus;

/**
 * 升级记录明细：一个升级任务的状态及出错信息
 */
public class DetailRecord {
    private String taskKey;
    private int groupSeq;
    /**
     * The no-argument constructor leaves the status WAIT, groupSeq 0, and the key and message
     * null.
     */
    private TaskStatus status = TaskStatus.WAIT;
    private String message;

    public DetailRecord() {
    }

    /**
     * This constructor sets no message; setMessage adds one later.
     */
    public DetailRecord(String taskKey, int groupSeq, TaskStatus status) {
        this.taskKey = taskKey;
        this.groupSeq = groupSeq;
        this.status = status;
    }

    public String getTaskKey() {
        return taskKey;
    }

    public void setTaskKey(String taskKey) {
        this.taskKey = taskKey;
    }

    public int getGroupSeq() {
        return groupSeq;
    }

    public void setGroupSeq(int groupSeq) {
        this.groupSeq = groupSeq;
    }

    public TaskStatus getStatus() {
        return status;
    }

    public void setStatus(TaskStatus status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
