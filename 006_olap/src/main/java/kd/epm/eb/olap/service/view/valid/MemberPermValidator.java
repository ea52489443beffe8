/*
 * Checks that the context's user has write permission on the context's dimension and view. The
 * permission cache is built on first use for that user, model and the single dimension, then
 * reused for every later member. Root permission passes everything. Otherwise the number checked
 * is the member's own when it already exists in the database member map or has no parent, and the
 * parent's number in all other cases. batchValid collects failures under each entry's key.
 */
package kd.epm.eb.olap.service.view.valid;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.permission.IMemberPermCache;
import kd.epm.eb.common.permission.MemberPermCacheServiceHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.olap.service.view.bean.vo.IMemberVO;
import kd.epm.eb.olap.service.view.context.IMemberContext;

/**
 * The importing user needs write permission on an existing member, and on the parent of a new
 * member. Users with root permission on the model pass.
 */
public class MemberPermValidator extends AbstractValidator {

    public static MemberPermValidator get(IMemberContext context) {
        return new MemberPermValidator(context);
    }

    public MemberPermValidator(IMemberContext context) {
        super(context);
    }

    /**
     * Null until the first valid call; there is one cache per validator instance.
     */
    private IMemberPermCache permCache = null;

    private IMemberPermCache getPermCache() {
        if (permCache == null) {
            permCache = MemberPermCacheServiceHelper.build(getContext().getUserId(), getContext().getModel().getId(),
                    new String[]{getContext().getDimNumber()});
        }
        return permCache;
    }

    @Override
    public ValidResult<String> valid(IMemberVO member) {
        IMemberPermCache cache = getPermCache();
        if (cache.isHasRootPerm()) {
            return ValidResult.SUCCEED;
        }
        // Without a linked MemberValidator every member counts as new, so the parent is checked
        // whenever one is given.
        boolean exists = getMemValidator() != null && getMemValidator().getDbDimMemberMap().containsKey(member.getNumber());
        // Examples: a new E05 under E01 is checked against E01; an existing E02 is checked against
        // E02; a new member with an empty parent number is checked against its own number.
        String checkNumber = exists || StringUtils.isEmpty(member.getParentNumber()) ? member.getNumber() : member.getParentNumber();
        if (!cache.hasWritePerm(getContext().getDimNumber(), checkNumber, getContext().getViewId())) {
            return new ValidResult<>(ResManager.loadResFormat("没有成员“%1”的编辑权限。", "MemberPermValidator_0", "epm-eb-olap", checkNumber));
        }
        return ValidResult.SUCCEED;
    }

    @Override
    public ValidResult<String> batchValid(Map<String, IMemberVO> members) {
        ValidResult<String> result = new ValidResult<>();
        for (Map.Entry<String, IMemberVO> entry : members.entrySet()) {
            ValidResult<String> single = valid(entry.getValue());
            if (!single.isOk()) {
                result.addValidResult(entry.getKey(), single.getErrMsg());
            }
        }
        return result;
    }
}
