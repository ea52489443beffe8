package kd.epm.eb.common.bgmddatalock;

import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

/**
 * The data lock cases of a model and business model: whether a member combination is locked.
 */
public interface IBgmdDataLockCache {

    /**
     * Same as the left side of isDataLockWithCase. Keys are dimension numbers, values the members
     * as the case lists them.
     */
    boolean isDataLock(Map<String, String> dimMembers);

    /**
     * Left: whether the combination is locked; right: id of the lock case that matched (null when
     * not locked).
     */
    Pair<Boolean, Long> isDataLockWithCase(Map<String, String> dimMembers);
}
