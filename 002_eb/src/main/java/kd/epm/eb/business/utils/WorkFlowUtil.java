package kd.epm.eb.business.utils;

import java.util.Collection;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;

/**
 * Workflow of approval bills.
 */
public class WorkFlowUtil {

    private static final Log log = LogFactory.getLog(WorkFlowUtil.class);

    private WorkFlowUtil() {
    }

    /**
     * Stops the running workflow of each bill (business key: the bill id as text): its open
     * approval tasks are withdrawn, so nobody is asked to approve the bill any more. The approval
     * records already made stay.
     */
    public static void stopWorkFlowProcess(Collection<String> businessKeys) {
        // Null or empty keys return at once, so no delete runs with an empty "in" list.
        if (businessKeys == null || businessKeys.isEmpty()) {
            return;
        }
        // Deletes the workflow task rows whose business key is one of the given keys; the logged
        // count is the number of rows deleted.
        int count = DeleteServiceHelper.delete(WorkflowServiceHelper.TASK_ENTITY,
                new QFilter[]{new QFilter("businesskey", "in", businessKeys)});
        log.info("stopWorkFlowProcess businessKeys=" + businessKeys + ", withdrawn tasks=" + count);
    }
}
