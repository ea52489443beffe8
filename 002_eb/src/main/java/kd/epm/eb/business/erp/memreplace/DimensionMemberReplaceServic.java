/*
 * Connects IDimensionMember range entries to the generic replacement flow by mapping each accessor
 * onto the member's own getters and setters. Only DefaultDimMember instances can be removed
 * entries. Variables are detected from the member number together with the dimension number, and
 * properties by comparing the member type with the property category index. Nothing else is
 * updated after a rewrite.
 */
package kd.epm.eb.business.erp.memreplace;

import kd.epm.eb.business.erp.dis.AbstractSchemeDisCreateSnapService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;

/**
 * 维度成员替换.
 *
 */
public class DimensionMemberReplaceServic extends AbstractRangeMemberReplaceService<IDimensionMember> {
    public DimensionMemberReplaceServic(AbstractSchemeDisCreateSnapService createSnapService, IModelCacheHelper modelCache) {
        super(createSnapService, modelCache);
    }

    @Override
    public String getNumber(IDimensionMember bizMemberRange) {
        return bizMemberRange.getNumber();
    }

    @Override
    public String getName(IDimensionMember bizMemberRange) {
        return bizMemberRange.getName();
    }

    @Override
    public int getScope(IDimensionMember bizMemberRange) {
        return bizMemberRange.getScope();
    }

    @Override
    public Long getId(IDimensionMember bizMemberRange) {
        return bizMemberRange.getId();
    }

    @Override
    public boolean isRemove(IDimensionMember bizMemberRange) {
        // Other implementations carry no exclude flag here and always count as kept.
        if (bizMemberRange instanceof DefaultDimMember) {
            return ((DefaultDimMember) bizMemberRange).getIsExclude();
        }
        return false;
    }

    @Override
    public boolean isProp(IDimensionMember bizMemberRange) {
        // The category index is compared using equals, so a null type counts as not a property.
        return RangeF7PropertyCataEnum.Property.getIndex().equals(bizMemberRange.getType());
    }

    @Override
    public boolean isVar(IDimensionMember bizMemberRange, String dimensionNumberString) {
        // Whether the entry is a variable depends on both the member number and the dimension
        // number, checked by TemplateVarCommonUtil.
        return TemplateVarCommonUtil.checkIsVar(bizMemberRange.getNumber(), dimensionNumberString);
    }

    @Override
    public void setId(IDimensionMember bizMemberRange, Long id) {
        bizMemberRange.setId(id);
    }

    @Override
    public void setNumber(IDimensionMember bizMemberRange, String number) {
        bizMemberRange.setNumber(number);
    }

    @Override
    public void setName(IDimensionMember bizMemberRange, String name) {
        bizMemberRange.setName(name);
    }

    @Override
    public void setScope(IDimensionMember bizMemberRange, int scope) {
        bizMemberRange.setScope(scope);
    }

    /**
     * No fields beyond id, number, name and scope need updating for this type.
     */
    @Override
    public void otherMemberReplaceDeal(IDimensionMember bizMemberRange, Member m) {
    }
}
