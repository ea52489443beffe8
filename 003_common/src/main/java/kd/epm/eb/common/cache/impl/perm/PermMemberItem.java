/*
 * Lets permission checks read one id and one number whether the checked item is a dimension member
 * or a custom property value. The flag passed in, not the constructor used, decides which object
 * getId and getNumber read. Each constructor leaves the other object null.
 */
package kd.epm.eb.common.cache.impl.perm;

import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.entity.property.CustomPropertyValue;

/**
 * A member, or a custom property value, whose permission is checked.
 */
public class PermMemberItem {

    private final boolean member;

    private final Member memberObj;

    private final CustomPropertyValue propertyValue;

    public PermMemberItem(boolean member, Member memberObj) {
        this.member = member;
        this.memberObj = memberObj;
        this.propertyValue = null;
    }

    public PermMemberItem(boolean member, CustomPropertyValue propertyValue) {
        this.member = member;
        this.memberObj = null;
        this.propertyValue = propertyValue;
    }

    public boolean isMember() {
        return member;
    }

    public Member getMember() {
        return memberObj;
    }

    public CustomPropertyValue getPropertyValue() {
        return propertyValue;
    }

    /**
     * The flag picks the source, so the flag must be true only with the Member constructor and
     * false only with the property value one, or the null object is read. getNumber follows the
     * same rule.
     */
    public Long getId() {
        return member ? memberObj.getId() : propertyValue.getId();
    }

    public String getNumber() {
        return member ? memberObj.getNumber() : propertyValue.getNumber();
    }
}
