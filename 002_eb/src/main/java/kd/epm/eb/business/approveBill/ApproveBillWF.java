package kd.epm.eb.business.approveBill;

import java.util.Arrays;
import java.util.HashSet;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The workflow of an approval bill.
 */
public class ApproveBillWF {

    /**
     * true when somebody has already approved or rejected the bill in its workflow (an approval
     * record of the bill that is a decision, not its submission).
     */
    public boolean hasApproveRecord(Long approveBillId) {
        // A null id gives false without running a query.
        if (approveBillId == null) {
            return false;
        }
        // businesskey is matched against the id as text, so the id is passed as a string.
        QFilter filter = new QFilter("businesskey", "=", approveBillId.toString());
        filter.and(new QFilter("decisiontype", "in", new HashSet<>(Arrays.asList("approve", "reject"))));
        return QueryServiceHelper.exists("wf_hicomment", filter.toArray());
    }
}
