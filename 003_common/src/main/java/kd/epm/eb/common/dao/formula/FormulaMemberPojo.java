package kd.epm.eb.common.dao.formula;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A rule formula's member group, stored as JSON under a member key: the main dimension member (with
 * its view) and the members of other dimensions it refers to. Read back with JsonUtils or
 * SerializationUtils, so it keeps a no-argument constructor and bean accessors.
 */
public class FormulaMemberPojo implements Serializable {
    /**
     * A fixed id keeps stored forms readable while fields are only added.
     */
    private static final long serialVersionUID = 1L;

    private String memberKey;
    private Long ruleId;
    private Long mainDimMemberId;
    private Long mainViewId;
    private String mainViewNumber;
    /**
     * Starts empty, so an instance built without the list reads as having no references.
     */
    private List<DimMemberPojo> refDimMembers = new ArrayList<>();

    public FormulaMemberPojo() {
    }

    public FormulaMemberPojo(String memberKey) {
        this.memberKey = memberKey;
    }

    public String getMemberKey() {
        return memberKey;
    }

    public void setMemberKey(String memberKey) {
        this.memberKey = memberKey;
    }

    public Long getRuleId() {
        return ruleId;
    }

    public void setRuleId(Long ruleId) {
        this.ruleId = ruleId;
    }

    public Long getMainDimMemberId() {
        return mainDimMemberId;
    }

    public void setMainDimMemberId(Long mainDimMemberId) {
        this.mainDimMemberId = mainDimMemberId;
    }

    public Long getMainViewId() {
        return mainViewId;
    }

    public void setMainViewId(Long mainViewId) {
        this.mainViewId = mainViewId;
    }

    public String getMainViewNumber() {
        return mainViewNumber;
    }

    public void setMainViewNumber(String mainViewNumber) {
        this.mainViewNumber = mainViewNumber;
    }

    /** Never null: JSON without the list leaves an empty, writable list. */
    public List<DimMemberPojo> getRefDimMembers() {
        return refDimMembers;
    }

    public void setRefDimMembers(List<DimMemberPojo> refDimMembers) {
        // Null is replaced with an empty list so the getter's never-null rule holds.
        this.refDimMembers = refDimMembers == null ? new ArrayList<>() : refDimMembers;
    }

    /** The first referred member of the given dimension number, or null. */
    public DimMemberPojo getRefDimMemberByDimNum(String dimNumber) {
        // A null dimension number matches nothing, not even items whose number is null.
        if (dimNumber == null) {
            return null;
        }
        // Null entries are skipped. Later items of the same dimension are never returned.
        for (DimMemberPojo pojo : refDimMembers) {
            if (pojo != null && dimNumber.equals(pojo.getDimNumber())) {
                return pojo;
            }
        }
        return null;
    }
}
