package kd.epm.eb.common.entity.property;

import java.io.Serializable;

/**
 * 成员与属性值的关联（t_eb_memberpropertyvalue）
 */
public class CustomPropRelation implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Long memberId;
    private final Long propValueId;

    /**
     * An immutable link between a member id and the id of the property value assigned to it.
     * Neither id is checked for null.
     */
    public CustomPropRelation(Long memberId, Long propValueId) {
        this.memberId = memberId;
        this.propValueId = propValueId;
    }

    public Long getMemberId() {
        return memberId;
    }

    public Long getPropValueId() {
        return propValueId;
    }
}
