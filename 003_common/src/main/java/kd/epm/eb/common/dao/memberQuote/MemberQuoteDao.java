/*
 * Records that one resource of a model and business model refers to members of one dimension. It
 * holds the member type, the ids, and optionally the view of each member. The identity fields are
 * fixed at construction. memberIds and memberViewMap are final but mutable, and their getters
 * return them directly, so callers add ids and views after creating the object. The constructors
 * accept one id or a collection, and member type defaults to MEMBER where it is not given.
 */
package kd.epm.eb.common.dao.memberQuote;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;

/**
 * 成员引用：某资源（业务规则、审批类型、版本复制……）引用了体系某维度下的成员（或变量、模板等）
 */
public class MemberQuoteDao implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Long modelId;
    private final Long bizModelId;
    private final Long dimensionId;
    /**
     * Insertion-ordered with duplicates removed. It may stay empty when no id is given.
     */
    private final Set<Long> memberIds = new LinkedHashSet<>();
    private final MemberTypeEnum memberType;
    private final MemberQuoteResourceEnum resource;
    private final Long resourceId;
    /** 成员ID -> 所在视图ID */
    private final Map<Long, Long> memberViewMap = new HashMap<>(4);

    public MemberQuoteDao(Long modelId, Long bizModelId, Long dimensionId, Long memberId, MemberTypeEnum memberType,
                          MemberQuoteResourceEnum resource, Long resourceId) {
        this.modelId = modelId;
        this.bizModelId = bizModelId;
        this.dimensionId = dimensionId;
        // A null id leaves the set empty rather than storing null.
        if (memberId != null) {
            this.memberIds.add(memberId);
        }
        this.memberType = memberType;
        this.resource = resource;
        this.resourceId = resourceId;
    }

    public MemberQuoteDao(Long modelId, Long bizModelId, Long dimensionId, Long memberId,
                          MemberQuoteResourceEnum resource, Long resourceId) {
        this(modelId, bizModelId, dimensionId, memberId, MemberTypeEnum.MEMBER, resource, resourceId);
    }

    public MemberQuoteDao(Long modelId, Long bizModelId, Long dimensionId, Collection<Long> memberIds,
                          MemberQuoteResourceEnum resource, Long resourceId) {
        // The (Long) cast picks the single-id constructor, whose null id adds nothing. The
        // collection is then added, and a null collection leaves the set empty.
        this(modelId, bizModelId, dimensionId, (Long) null, MemberTypeEnum.MEMBER, resource, resourceId);
        if (memberIds != null) {
            this.memberIds.addAll(memberIds);
        }
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public Set<Long> getMemberIds() {
        // The live set, so changes made by callers change this object.
        return memberIds;
    }

    public MemberTypeEnum getMemberType() {
        return memberType;
    }

    public MemberQuoteResourceEnum getResource() {
        return resource;
    }

    public Long getResourceId() {
        return resourceId;
    }

    public Map<Long, Long> getMemberViewMap() {
        return memberViewMap;
    }
}
