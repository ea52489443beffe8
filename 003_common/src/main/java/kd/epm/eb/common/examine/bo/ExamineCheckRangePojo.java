/*
 * Collects, per dimension number, the member number together with the display names of the
 * dimension and the member.
 */
package kd.epm.eb.common.examine.bo;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The dimension range an examine check report covers: dimension number to member number, and the
 * shown names of both.
 */
public class ExamineCheckRangePojo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * All three maps share the dimension number as key. LinkedHashMap keeps the dimensions in the
     * order they were first added.
     */
    private final Map<String, String> dimMemberNumbers = new LinkedHashMap<>(8);

    private final Map<String, String> dimNames = new LinkedHashMap<>(8);

    private final Map<String, String> memberNames = new LinkedHashMap<>(8);

    /**
     * Calling this again for the same dimension replaces all three values but keeps that
     * dimension's original position.
     */
    public void addMember(String dimNumber, String dimName, String memberNumber, String memberName) {
        dimMemberNumbers.put(dimNumber, memberNumber);
        dimNames.put(dimNumber, dimName);
        memberNames.put(dimNumber, memberName);
    }

    public Map<String, String> getDimMemberNumbers() {
        return dimMemberNumbers;
    }

    public Map<String, String> getDimNames() {
        return dimNames;
    }

    public Map<String, String> getMemberNames() {
        return memberNames;
    }
}
