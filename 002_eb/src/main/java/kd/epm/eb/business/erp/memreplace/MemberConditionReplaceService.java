/*
 * Connects MemberCondition entries, which hold range and id as strings, to the generic replacement
 * flow. Reads convert the range with Integer.parseInt and the id with IDUtils.toLong. Writes turn
 * both back into strings, so the base class always works with an int scope and a Long id.
 */
package kd.epm.eb.business.erp.memreplace;

import kd.epm.eb.business.erp.dis.AbstractSchemeDisCreateSnapService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.utils.IDUtils;

/**
 * 成员条件替换
 *
 */
public class MemberConditionReplaceService extends AbstractRangeMemberReplaceService<MemberCondition> {
    public MemberConditionReplaceService(AbstractSchemeDisCreateSnapService createSnapService, IModelCacheHelper modelCache) {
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
        // Integer.parseInt throws NumberFormatException when the range text is null or not a whole
        // number, and that exception ends the whole replace call.
        return Integer.parseInt(bizMemberRange.getRange());
    }

    @Override
    public Long getId(MemberCondition bizMemberRange) {
        // The string id is converted with IDUtils.toLong; the base class tests the result with
        // IDUtils.isNotNull to decide whether the id gets rewritten.
        return IDUtils.toLong(bizMemberRange.getId());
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
        // Stores the id as its decimal text; in doReplace the id comes from Member.getId.
        bizMemberRange.setId(id.toString());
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
        // Stored as text, for example 3 becomes "3", which getScope parses back to 3.
        bizMemberRange.setRange(String.valueOf(scope));
    }

    @Override
    public void otherMemberReplaceDeal(MemberCondition bizMemberRange, Member m) {
    }
}
