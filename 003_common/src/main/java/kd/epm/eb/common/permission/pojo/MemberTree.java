/*
 * Looks up members of one dimension by number or id across a set of views and returns the first
 * match. An empty view set means the default view, id 0. A view id of null or 0 passed to a lookup
 * widens the search to all the tree's views.
 */
package kd.epm.eb.common.permission.pojo;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;

/**
 * Members of one dimension as seen through the given views (the default view when none).
 */
public class MemberTree {

    private final Dimension dimension;

    private final Set<Long> viewIds;

    public MemberTree(Dimension dimension, Set<Long> viewIds) {
        this.dimension = dimension;
        // A null view set becomes an empty one, which views() reads as the default view.
        this.viewIds = viewIds == null ? new HashSet<>(1) : viewIds;
    }

    public Dimension getDimension() {
        return dimension;
    }

    public Set<Long> getViewIds() {
        return viewIds;
    }

    /**
     * Returns the views to search: the stored ones, or a fresh set holding only 0 when none are
     * stored; the stored set is left unchanged.
     */
    private Collection<Long> views() {
        if (viewIds.isEmpty()) {
            Set<Long> views = new HashSet<>(1);
            views.add(0L);
            return views;
        }
        return viewIds;
    }

    public Member getMember(String number) {
        // Views are tried in the set's iteration order and the first non-null member wins, so a
        // member found in several views comes from whichever view the set yields first; null when
        // no view holds it.
        for (Long viewId : views()) {
            Member member = dimension.getMember(viewId, number);
            if (member != null) {
                return member;
            }
        }
        return null;
    }

    public Member getMember(Long memberId) {
        for (Long viewId : views()) {
            Member member = dimension.getMember(viewId, memberId);
            if (member != null) {
                return member;
            }
        }
        return null;
    }

    public Member getMember(String number, Long viewId) {
        // A null or 0 view id searches every view of the tree; any other id asks only that view,
        // even one not in the set.
        return viewId == null || viewId == 0L ? getMember(number) : dimension.getMember(viewId, number);
    }

    public Member getMember(Long memberId, Long viewId) {
        return viewId == null || viewId == 0L ? getMember(memberId) : dimension.getMember(viewId, memberId);
    }
}
