/*
 * Carries the subtask and org id sets whose dispatch TaskCancelDispatchTask undoes; the two sets
 * together select what each delete step removes.
 */
package kd.epm.eb.business.dispatchtask.context;

import java.io.Serializable;
import java.util.Set;

public class TaskCancelDispatchContext extends AbstractDispatchContext implements Serializable {
    private static final long serialVersionUID = 1L;

    private Set<Long> orgIds;

    private Set<Long> executeSubTaskIds;

    public Set<Long> getOrgIds() {
        return orgIds;
    }

    public void setOrgIds(Set<Long> orgIds) {
        this.orgIds = orgIds;
    }

    public Set<Long> getExecuteSubTaskIds() {
        return executeSubTaskIds;
    }

    public void setExecuteSubTaskIds(Set<Long> executeSubTaskIds) {
        this.executeSubTaskIds = executeSubTaskIds;
    }

    @Override
    public String getTaskClassName() {
        return "kd.epm.eb.business.dispatchtask.task.TaskCancelDispatchTask";
    }

    /**
     * Returns the stored set itself, so it is null if never set and later changes to it are seen
     * here.
     */
    @Override
    public Set<Long> getDispatchTaskIds() {
        return executeSubTaskIds;
    }
}
