/*
 * Carries the input for decomposing one task towards a target org, naming
 * TaskDecomposeDispatchTask as the class to run; the fields mirror the cancel-decompose context
 * but hold the ids to decompose.
 */
package kd.epm.eb.business.dispatchtask.context;

import java.io.Serializable;
import java.util.Collections;
import java.util.Set;

public class TaskDecomposeDispatchContext extends AbstractDispatchContext implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long taskId;
    private Long toOrgId;

    private Set<Long> needDecomposeIds;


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

    public Set<Long> getNeedDecomposeIds() {
        return needDecomposeIds;
    }

    public void setNeedDecomposeIds(Set<Long> needDecomposeIds) {
        this.needDecomposeIds = needDecomposeIds;
    }


    @Override
    public String getTaskClassName() {
        return "kd.epm.eb.business.dispatchtask.task.TaskDecomposeDispatchTask";
    }

    /**
     * Always a one-element set holding taskId, so afterExecute updates the flow nodes of that one
     * task only.
     */
    @Override
    public Set<Long> getDispatchTaskIds() {
        return Collections.singleton(taskId);
    }
}
