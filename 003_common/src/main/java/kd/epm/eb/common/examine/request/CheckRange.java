/*
 * Carries one range of an examine check in serializable form, told apart by its sequence number.
 * The view map and the range map are fixed when it is built. The list of report relations can
 * still be replaced through its setter, and the three-argument constructor leaves that list null.
 * toLogString gives a short summary that reports only counts, never member numbers.
 */
package kd.epm.eb.common.examine.request;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One range an examine check runs over: dimension number to member numbers, the views of the
 * dimensions, and the report relations (floating rows) of the range.
 */
public class CheckRange implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int seq;
    private final Map<String, Long> viewMap;
    private final Map<String, Set<String>> checkRange;
    /**
     * Not final, unlike the other fields, so relations can be attached after the range is built;
     * it may be null.
     */
    private List<ReportRelation> relationList;

    public CheckRange(int seq, Map<String, Long> viewMap, Map<String, Set<String>> checkRange) {
        // Delegates with a null relation list, which toLogString reports as zero relations.
        this(seq, viewMap, checkRange, null);
    }

    public CheckRange(int seq, Map<String, Long> viewMap, Map<String, Set<String>> checkRange,
                      List<ReportRelation> relationList) {
        this.seq = seq;
        this.viewMap = viewMap;
        this.checkRange = checkRange;
        this.relationList = relationList;
    }

    public int getSeq() {
        return seq;
    }

    public Map<String, Long> getViewMap() {
        return viewMap;
    }

    public Map<String, Set<String>> getCheckRange() {
        return checkRange;
    }

    public List<ReportRelation> getRelationList() {
        return relationList;
    }

    public void setRelationList(List<ReportRelation> relationList) {
        this.relationList = relationList;
    }

    public String toLogString() {
        StringBuilder sb = new StringBuilder("seq=").append(seq).append(", range=");
        if (checkRange != null) {
            // Writes only member counts, in the map's iteration order, and treats a null member
            // set as 0. For example, seq 1 with Account holding two members, Entity mapped to null
            // and no relations gives "seq=1, range=Account:2;Entity:0; relations=0".
            checkRange.forEach((dim, members) -> sb.append(dim).append(':').append(members == null ? 0 : members.size()).append(';'));
        }
        sb.append(" relations=").append(relationList == null ? 0 : relationList.size());
        return sb.toString();
    }
}
