/*
 * Adds a parent-placement rule for internal company members on top of the inherited Excel import
 * checks. A member is checked only when the inherited single-member check passes, its parent
 * number is not blank, and that number is not in the context's IC entity set. The parent is looked
 * up in the InternalCompany dimension of the member's view, and the numbers from getParents for it
 * are gathered. The code throws KDBizException instead of recording a row error. The context must
 * be a SaveMemberContext because of the cast. The batch check only delegates.
 */
package kd.epm.eb.olap.service.view.valid;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.olap.service.view.bean.vo.IMemberVO;
import kd.epm.eb.olap.service.view.bean.vo.MemberExcelVO;
import kd.epm.eb.olap.service.view.context.IMemberContext;
import kd.epm.eb.olap.service.view.context.SaveMemberContext;

import org.apache.commons.lang3.StringUtils;

public class ICExcelImportValidator extends MemberExtExcelImportValidator {

    public static ICExcelImportValidator get(IMemberContext context) {
        return new ICExcelImportValidator(context);
    }

    public ICExcelImportValidator(IMemberContext context) {
        super(context);
    }

    @Override
    protected ValidResult<String> $valid(IMemberVO member) {
        ValidResult<String> valid = super.$valid(member);
        //根节点异常不验证
        if(valid.isOk()&& !((SaveMemberContext)getContext()).getVoAssistUtils().getICEntity().contains(member.getParentNumber()) && StringUtils.isNotBlank(member.getParentNumber())){

            // 获取上级成员路径
            String[] parentArry;
            MemberExcelVO memberExcelVO = (MemberExcelVO) member;
            IModelCacheHelper modelCache = getContext().getModelCache();
            Long viewId = memberExcelVO.getViewId();
            // If the parent number is not found in the view, no placement check runs and the
            // inherited result is returned unchanged.
            Member parentMember = modelCache.getMember(SysDimensionEnum.InternalCompany.getNumber(), viewId, member.getParentNumber());

            if(parentMember != null){
                parentArry = new String[0];
                // When getParents returns null, the array stays empty, so the first rule below
                // always throws for that member.
                List<Member> parents = modelCache.getParents(viewId, parentMember, true);
                if(parents != null){
                    parentArry = parents.stream().map(BaseCache::getNumber).toArray(String[]::new);
                }

                // 所有上级都不是外部或内部往来组织，抛异常
                if (Arrays.stream(parentArry).noneMatch(parent -> "ICOEntity".equals(parent) || "ICEntity".equals(parent))) {
                    throw new KDBizException(ResManager.loadKDString("往来组织的上级只能是在外部往来组织“ICOEntity”或内部往来组织“ICEntity”下面。",
                            "InternalCompanyMemberImport_7", "epm-eb-formplugin", new Object[0]));
                }
                // 上级路径中包含内部往来组织，抛异常
                if (StringUtils.equalsAny("ICEntity", parentArry)) {
                    throw new KDBizException(ResManager.loadKDString("上级只能是内部往来组织“ICEntity”。",
                            "InternalCompanyMemberImport_2", "epm-eb-formplugin", new Object[0]));
                }
            }
        }
        return valid;
    }

    @Override
    protected ValidResult<String> $batchValid(Map<String, IMemberVO> members) {
        return super.$batchValid(members);
    }

}
