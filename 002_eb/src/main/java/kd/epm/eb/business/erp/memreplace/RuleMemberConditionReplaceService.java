/*
 * Connects the MemberCondition type that holds its id as a Long and its range as a string to the
 * generic replacement flow. Accessors map directly onto the condition's fields. Only the range is
 * converted between text and int.
 */
package kd.epm.eb.business.erp.memreplace;

import kd.epm.eb.business.erp.dis.AbstractSchemeDisCreateSnapService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.f7.MemberCondition;

/**
 * 成员条件替换
 *
 */
public class RuleMemberConditionReplaceService extends AbstractRangeMemberReplaceService<MemberCondition> {
    public RuleMemberConditionReplaceService(AbstractSchemeDisCreateSnapService createSnapService, IModelCacheHelper modelCache) {
        super(createSnapService, modelCache);
    }

    @Override
    public String getNumber(MemberCondition bizMemberRange) {
        return bizMemberRange.getNumber();
    }

    @Override
    public String getName(MemberCondition bizMemberRange) {
        return bizMemberRange.getName();
    }

    @Override
    public int getScope(MemberCondition bizMemberRange) {
        // A null or non-numeric range text makes Integer.parseInt throw NumberFormatException.
        return Integer.parseInt(bizMemberRange.getRange());
    }

    @Override
    public Long getId(MemberCondition bizMemberRange) {
        // The id passes through as a Long and can be null; the base class checks it with
        // IDUtils.isNotNull.
        return bizMemberRange.getId();
    }

    @Override
    public boolean isRemove(MemberCondition bizMemberRange) {
        // A null flag counts as not removed.
        return bizMemberRange.getRemoveBoolean() != null && bizMemberRange.getRemoveBoolean();
    }

    @Override
    public boolean isProp(MemberCondition bizMemberRange) {
        return bizMemberRange.isProp();
    }

    @Override
    public boolean isVar(MemberCondition bizMemberRange, String dimensionNumberString) {
        return bizMemberRange.isVariable();
    }

    @Override
    public void setId(MemberCondition bizMemberRange, Long id) {
        bizMemberRange.setId(id);
    }

    @Override
    public void setNumber(MemberCondition bizMemberRange, String number) {
        bizMemberRange.setNumber(number);
    }

    @Override
    public void setName(MemberCondition bizMemberRange, String name) {
        bizMemberRange.setName(name);
    }

    @Override
    public void setScope(MemberCondition bizMemberRange, int scope) {
        // Written back as decimal text, so a later getScope parses the same value.
        bizMemberRange.setRange(String.valueOf(scope));
    }

    @Override
    public void otherMemberReplaceDeal(MemberCondition bizMemberRange, Member m) {
    }
}
