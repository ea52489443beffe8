/*
 * Builds the bill-list filter that shows bills the current user created, plus any given id they
 * submitted, have pending, or have approved or rejected.
 */
package kd.epm.eb.business.approveBill.filter;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.utils.UserUtils;

public class UnlimitedAndAllFilterService extends AbstractApproveBillFilterService {

    @Override
    public QFilter getQFilter(Long modelId, List<String> billIds) {
        // 创建人Id
        QFilter qFilter = new QFilter("createrid.id", "=", UserUtils.getUserId());
        // 我提交的
        Set<Long> submitIds = getBillIdsForMySubmit(billIds);
        // 我待审的
        Set<Long> pendingIds = getBillIdsForMyPending(modelId, billIds);
        // 我已审的
        Set<Long> auditIds = getBillIdsForMyAudit(billIds);
        Set<Long> ids = new HashSet<>(16);
        ids.addAll(submitIds);
        ids.addAll(pendingIds);
        ids.addAll(auditIds);
        // With no matching ids only the creator condition applies, so no empty "in" list is added.
        if (ids.isEmpty()) {
            return qFilter;
        }
        return qFilter.or(new QFilter("id", "in", ids));
    }
}
