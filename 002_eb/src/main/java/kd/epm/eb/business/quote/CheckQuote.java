package kd.epm.eb.business.quote;

import java.util.Set;

import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;

/**
 * What a reference check looks for: members (or dimensions, business models ...) of a dimension in
 * a view of a model, and whether report templates are to be searched as well.
 */
public class CheckQuote {

    private final Long modelId;

    private final Long dimensionId;

    /**
     * 0 stands for the dimension's own tree: checkQuoteResult passes 0 when no "viewId" option is
     * given.
     */
    private final Long viewId;

    /**
     * Holds the checked member and, when asked, its descendants in the view. The set is kept as
     * passed, not copied.
     */
    private final Set<Long> memberIds;

    private final MemberTypeEnum memberTypeEnum;

    /**
     * checkQuoteResult sets this true unless the "checkReport" option is exactly Boolean.FALSE.
     */
    private final boolean checkReport;

    public CheckQuote(Long modelId, Long dimensionId, Long viewId, Set<Long> memberIds, MemberTypeEnum memberTypeEnum,
                      boolean checkReport) {
        this.modelId = modelId;
        this.dimensionId = dimensionId;
        this.viewId = viewId;
        this.memberIds = memberIds;
        this.memberTypeEnum = memberTypeEnum;
        this.checkReport = checkReport;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public Long getViewId() {
        return viewId;
    }

    public Set<Long> getMemberIds() {
        return memberIds;
    }

    public MemberTypeEnum getMemberTypeEnum() {
        return memberTypeEnum;
    }

    public boolean getCheckReport() {
        return checkReport;
    }
}
