/*
 * Carries the input for cancelling decomposition of one task towards a target org: the task id,
 * the org id and the decomposition record ids to cancel, run by TaskCancelDecomposeDispatchTask.
 */
package kd.epm.eb.business.dispatchtask.context;

import java.io.Serializable;
import java.util.Collections;
import java.util.Set;

public class TaskCancelDecomposeDispatchContext extends AbstractDispatchContext implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long taskId;
    private Long toOrgId;

    /**
     * Ids of eb_taskdecompose_entity records that the task resets to SAVE status.
     */
    private Set<Long> needCancelIds;


    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public Long getToOrgId() {
        return toOrgId;
    }

    public void setToOrgId(Long toOrgId) {
        this.toOrgId = toOrgId;
    }

    public Set<Long> getNeedCancelIds() {
        return needCancelIds;
    }

    public void setNeedCancelIds(Set<Long> needCancelIds) {
        this.needCancelIds = needCancelIds;
    }

    @Override
    public String getTaskClassName() {
        return "kd.epm.eb.business.dispatchtask.task.TaskCancelDecomposeDispatchTask";
    }

    /**
     * Always a one-element set holding taskId, so only that task's flow nodes are updated.
     */
    @Override
    public Set<Long> getDispatchTaskIds() {
        return Collections.singleton(taskId);
    }
}
