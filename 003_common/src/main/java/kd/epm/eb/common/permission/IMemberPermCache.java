package kd.epm.eb.common.permission;

import java.util.Set;

/**
 * Member permissions of one user on a model, read once and then asked per member.
 */
public interface IMemberPermCache {

    boolean isHasRootPerm();

    /**
     * The same check by dimension number; the overload below takes the dimension id.
     */
    boolean isNoperm(String dimnumber, String membernumber, Long viewId);

    boolean isNoperm(Long dimid, String membernumber, Long viewId);

    Set<String> getNopermMems(String dimnumber, Long viewId);

    Set<String> getWritePermMems(String dimnumber, Long viewId);

    boolean hasWritePerm(String dimnumber, String memberNumber, Long viewId);
}
