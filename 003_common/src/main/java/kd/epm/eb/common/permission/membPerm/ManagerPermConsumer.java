package kd.epm.eb.common.permission.membPerm;

import java.util.List;

import kd.epm.eb.common.cache.impl.perm.RowRecord;

/**
 * Takes the permission rows of one user in one view group.
 */
@FunctionalInterface
public interface ManagerPermConsumer {

    /**
     * viewGroupId and userId name the pair that the rows belong to.
     */
    void accept(Long viewGroupId, Long userId, List<RowRecord> rowRecords);
}
