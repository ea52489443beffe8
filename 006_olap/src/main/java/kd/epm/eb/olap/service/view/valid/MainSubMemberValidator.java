/*
 * In a sub model, an imported member is refused when its number is already in the owning
 * MemberValidator's database member map; new numbers pass. Whether the model is a sub model is
 * asked once from eb_mainsubmodel_base by model id, and the answer is kept in subModel. batchValid
 * runs valid on each entry and collects failures under the entry's key.
 */
package kd.epm.eb.olap.service.view.valid;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.olap.service.view.bean.vo.IMemberVO;
import kd.epm.eb.olap.service.view.context.IMemberContext;

/**
 * In a sub model whose members are synchronized from its main model, members already present in
 * the sub model come from the main model and cannot be changed by import; new members may be
 * added.
 */
public class MainSubMemberValidator extends AbstractValidator {

    public static MainSubMemberValidator get(IMemberContext context) {
        return new MainSubMemberValidator(context);
    }

    public MainSubMemberValidator(IMemberContext context) {
        super(context);
    }

    /**
     * Null means not yet queried; using Boolean lets a false answer be cached as well.
     */
    private Boolean subModel = null;

    private boolean isSubModel() {
        if (subModel == null) {
            subModel = QueryServiceHelper.queryOne("eb_mainsubmodel_base", "id",
                    new QFilter("id", "=", getContext().getModel().getId()).toArray()) != null;
        }
        return subModel;
    }

    @Override
    public ValidResult<String> valid(IMemberVO member) {
        // Without a linked MemberValidator, existing members cannot be known, so every member
        // passes.
        if (isSubModel() && getMemValidator() != null && getMemValidator().getDbDimMemberMap().containsKey(member.getNumber())) {
            return new ValidResult<>(ResManager.loadResFormat("成员“%1”由主体系同步，不允许修改。",
                    "MainSubMemberValidator_0", "epm-eb-olap", member.getNumber()));
        }
        return ValidResult.SUCCEED;
    }

    @Override
    public ValidResult<String> batchValid(Map<String, IMemberVO> members) {
        ValidResult<String> result = new ValidResult<>();
        for (Map.Entry<String, IMemberVO> entry : members.entrySet()) {
            ValidResult<String> single = valid(entry.getValue());
            if (!single.isOk()) {
                // Errors are keyed by the map key, not the member number, so they match the
                // caller's rows.
                result.addValidResult(entry.getKey(), single.getErrMsg());
            }
        }
        return result;
    }
}
