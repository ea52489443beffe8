/*
 * Finds which members of one dimension in one view the inherited check lets through. readPerm
 * builds every combination of the given members of the other dimensions, limited to
 * targetGroupDimNums when that list is given. It then adds each member of the dimension to each
 * combination in turn, keeping the member's id once any combination passes.
 */
package kd.epm.eb.common.permission.membPerm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;

/**
 * Reads the members of one dimension (in one view) that pass the permission check, together with
 * the members of the other dimensions that they are read against.
 */
public class DimMembPermFilterReader extends DimMemberPermChecker {

    /**
     * Null means every reference dimension is used; otherwise only the listed ones.
     */
    private final List<String> targetGroupDimNums;

    private final String dimensionNumber;

    private final Long viewId;

    public DimMembPermFilterReader(List<String> targetGroupDimNums, String dimensionNumber, Long viewId) {
        this.targetGroupDimNums = targetGroupDimNums;
        this.dimensionNumber = dimensionNumber;
        this.viewId = viewId;
    }

    /**
     * Ids of the members of the dimension that pass, for at least one combination of the given
     * members of the other dimensions.
     */
    public Set<Long> readPerm(Map<String, Set<Long>> refDimMembers) {
        Set<Long> memberIds = new HashSet<>(16);
        // An unknown dimension number gives an empty result.
        Dimension dimension = getModelCacheHelper().getDimension(dimensionNumber);
        if (dimension == null) {
            return memberIds;
        }
        // Starts with one empty combination, so without usable reference dimensions each member is
        // checked on its own.
        List<Map<String, MemberItem>> refGroups = new ArrayList<>(16);
        refGroups.add(new HashMap<>(4));
        if (refDimMembers != null) {
            for (Map.Entry<String, Set<Long>> entry : refDimMembers.entrySet()) {
                // Skips the dimension itself, empty or null member sets, and dimensions outside
                // the target list.
                if (dimensionNumber.equals(entry.getKey()) || entry.getValue() == null || entry.getValue().isEmpty()
                        || (targetGroupDimNums != null && !targetGroupDimNums.contains(entry.getKey()))) {
                    continue;
                }
                // Cartesian product: A {1,2} and B {7} give {A=1,B=7} and {A=2,B=7}; the count is
                // the product of the set sizes.
                List<Map<String, MemberItem>> next = new ArrayList<>(refGroups.size() * entry.getValue().size());
                for (Map<String, MemberItem> group : refGroups) {
                    for (Long refMemberId : entry.getValue()) {
                        Map<String, MemberItem> newGroup = new HashMap<>(group);
                        newGroup.put(entry.getKey(), new MemberItem(true, refMemberId));
                        next.add(newGroup);
                    }
                }
                refGroups = next;
            }
        }
        for (Member member : dimension.getAllMembers(viewId)) {
            for (Map<String, MemberItem> refGroup : refGroups) {
                Map<String, MemberItem> memberGroup = new HashMap<>(refGroup);
                memberGroup.put(dimensionNumber, new MemberItem(true, member.getId(), member.getNumber()));
                if (check(memberGroup)) {
                    memberIds.add(member.getId());
                    // One passing combination is enough, so the rest are not checked.
                    break;
                }
            }
        }
        return memberIds;
    }
}
