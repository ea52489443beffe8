/*
 * Carries the input for dispatching subtasks to orgs, run by TaskDispatchTask: the subtask ids,
 * the org ids to execute, the orgs selected as already dispatched, and dispatch records keyed by
 * string. All of it, including the DynamicObject values in the record map, is serialized into the
 * job params and rebuilt on the task side.
 */
package kd.epm.eb.business.dispatchtask.context;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public class TaskDispatchContext extends AbstractDispatchContext implements Serializable {
    private static final long serialVersionUID = 1L;

    private boolean isTaskPackageEntryRow;
    private Set<Long> subTaskIds;
    private Set<Long> executeOrgIds;

    private Set<Long> selDispatchedOrgIds;
    /**
     * Values are DynamicObject rows, carried through Base64 serialization together with the rest
     * of the context.
     */
    private Map<String,DynamicObject> taskDispatchRecord;


    public boolean isTaskPackageEntryRow() {
        return isTaskPackageEntryRow;
    }

    public void setTaskPackageEntryRow(boolean taskPackageEntryRow) {
        isTaskPackageEntryRow = taskPackageEntryRow;
    }

    public Set<Long> getSubTaskIds() {
        return subTaskIds;
    }

    public void setSubTaskIds(Set<Long> subTaskIds) {
        this.subTaskIds = subTaskIds;
    }

    public Set<Long> getExecuteOrgIds() {
        return executeOrgIds;
    }

    public void setExecuteOrgIds(Set<Long> executeOrgIds) {
        this.executeOrgIds = executeOrgIds;
    }

    public Set<Long> getSelDispatchedOrgIds() {
        return selDispatchedOrgIds;
    }

    public void setSelDispatchedOrgIds(Set<Long> selDispatchedOrgIds) {
        this.selDispatchedOrgIds = selDispatchedOrgIds;
    }

    public Map<String, DynamicObject> getTaskDispatchRecord() {
        return taskDispatchRecord;
    }

    public void setTaskDispatchRecord(Map<String, DynamicObject> taskDispatchRecord) {
        this.taskDispatchRecord = taskDispatchRecord;
    }

    @Override
    public String getTaskClassName() {
        return "kd.epm.eb.business.dispatchtask.task.TaskDispatchTask";
    }

    /**
     * Returns the stored subTaskIds set itself, so the flow nodes updated are those of the
     * dispatched subtasks; null if never set.
     */
    @Override
    public Set<Long> getDispatchTaskIds() {
        return subTaskIds;
    }
}
