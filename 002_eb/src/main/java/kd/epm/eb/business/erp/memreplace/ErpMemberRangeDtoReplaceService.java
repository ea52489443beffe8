/*
 * Connects RelationMemRangeDto entries to the generic replacement flow, mapping number, name, id
 * and scope onto memNum, memName, memId and range. These entries never count as removed or as
 * variables, so only properties, root-only entries and plain ranges reach the base logic. Because
 * of that, removed-range subtraction and the conflict check find nothing to act on.
 */
package kd.epm.eb.business.erp.memreplace;

import kd.epm.eb.business.erp.dis.AbstractSchemeDisCreateSnapService;
import kd.epm.eb.business.erp.dto.RelationMemRangeDto;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;

/**
 * ERP成员范围替换
 *
 */
public class ErpMemberRangeDtoReplaceService extends AbstractRangeMemberReplaceService<RelationMemRangeDto> {
    public ErpMemberRangeDtoReplaceService(AbstractSchemeDisCreateSnapService createSnapService, IModelCacheHelper modelCache) {
        super(createSnapService, modelCache);
    }

    @Override
    public String getNumber(RelationMemRangeDto bizMemberRange) {
        return bizMemberRange.getMemNum();
    }

    @Override
    public String getName(RelationMemRangeDto bizMemberRange) {
        return bizMemberRange.getMemName();
    }

    @Override
    public int getScope(RelationMemRangeDto bizMemberRange) {
        return bizMemberRange.getRange();
    }

    @Override
    public Long getId(RelationMemRangeDto bizMemberRange) {
        return bizMemberRange.getMemId();
    }

    @Override
    public boolean isRemove(RelationMemRangeDto bizMemberRange) {
        // Always false, so getAfterRemoveMembers subtracts nothing for this type and
        // checkReplaceList never reports EXIST_CONFLICT.
        return false;
    }

    @Override
    public boolean isProp(RelationMemRangeDto bizMemberRange) {
        return bizMemberRange.isProp();
    }

    @Override
    public boolean isVar(RelationMemRangeDto bizMemberRange, String dimensionNumberString) {
        // Always false, whatever the dimension.
        return false;
    }

    @Override
    public void setId(RelationMemRangeDto bizMemberRange, Long id) {
        bizMemberRange.setMemId(id);
    }

    @Override
    public void setNumber(RelationMemRangeDto bizMemberRange, String number) {
        bizMemberRange.setMemNum(number);
    }

    @Override
    public void setName(RelationMemRangeDto bizMemberRange, String name) {
        bizMemberRange.setMemName(name);
    }

    @Override
    public void setScope(RelationMemRangeDto bizMemberRange, int scope) {
        bizMemberRange.setRange(scope);
    }

    /**
     * Runs after doReplace has already set the name, and writes the member's name to memName
     * again.
     */
    @Override
    public void otherMemberReplaceDeal(RelationMemRangeDto bizMemberRange, Member m) {
        // 成员名称放入
        bizMemberRange.setMemName(m.getName());
    }
}
