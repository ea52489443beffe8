/*
 * Holds one dimension of a business model along with the members chosen for it. Members added
 * through add are given a link back to this dimension before they are stored. getMember finds a
 * member by scanning the list. getNoneNumber builds a default "none" number from the short number
 * when none was set explicitly.
 */
package kd.epm.eb.common.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 业务模型（预算控制、模板）中的维度：编码、名称、成员模型及其所选成员
 */
public class Dimension implements IBaseData, Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;
    private String shortNumber;
    private String memberModel;
    private String fieldMapped;
    private boolean preset;
    private String noneNumber;
    /**
     * Starts as an empty list, so add and getMember work on a new instance. getMembers returns
     * this same list, so members appended through it skip the back link that add sets.
     */
    private List<Member> members = new ArrayList<>();

    public Dimension() {
    }

    public Dimension(Long id, String name, String number) {
        this.id = id;
        this.name = name;
        this.number = number;
    }

    @Override
    public Long getId() {
        return id;
    }
    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }
    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }

    public String getShortNumber() {
        return shortNumber;
    }
    public void setShortNumber(String shortNumber) {
        this.shortNumber = shortNumber;
    }

    public String getMemberModel() {
        return memberModel;
    }
    public void setMemberModel(String memberModel) {
        this.memberModel = memberModel;
    }

    public String getFieldMapped() {
        return fieldMapped;
    }
    public void setFieldMapped(String fieldMapped) {
        this.fieldMapped = fieldMapped;
    }

    public boolean isPreset() {
        return preset;
    }
    public void setPreset(boolean preset) {
        this.preset = preset;
    }

    /**
     * The "none" member: set explicitly, else the short number followed by "None".
     */
    public String getNoneNumber() {
        // Example: with shortNumber "Et" and no explicit value, the result is "EtNone". If both
        // are unset, the concatenation gives "nullNone".
        return noneNumber != null ? noneNumber : shortNumber + "None";
    }
    public void setNoneNumber(String noneNumber) {
        this.noneNumber = noneNumber;
    }

    public List<Member> getMembers() {
        return members;
    }

    public void add(Member member) {
        // A null member is dropped silently instead of being stored without a dimension.
        if (member != null) {
            member.setDimension(this);
            members.add(member);
        }
    }

    /**
     * The selected member with the number; null when none.
     */
    public Member getMember(String number) {
        for (Member member : members) {
            // The list is scanned in insertion order, so with duplicate numbers the first one
            // added wins. A null argument never matches, because equals(null) is false.
            if (member.getNumber() != null && member.getNumber().equals(number)) {
                return member;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        // Returns null when the number is unset.
        return number;
    }
}
