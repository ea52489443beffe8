/*
 * Blocks edits to dimension members that are under ERP mapping control. On first use, init builds
 * the member entity name, appending the dimension number when the context has no view. It then
 * loads a MemberControlDto for the model, dimension, member table and view. valid and batchValid
 * reject a member whose own number is controlled, or whose parent is controlled and not in the
 * no-child-control set.
 */
package kd.epm.eb.business.erp.membervalidator;

import java.util.Map;

import kd.epm.eb.business.erp.dto.MemberControlDto;
import kd.epm.eb.business.erp.receive.ErpMappingRelationService;
import kd.epm.eb.business.utils.BusinessTipUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.olap.service.view.bean.vo.IMemberVO;
import kd.epm.eb.olap.service.view.context.IMemberContext;
import kd.epm.eb.olap.service.view.valid.AbstractValidator;
import kd.epm.eb.olap.service.view.valid.ValidResult;

public class ErpMemberValidator extends AbstractValidator {

    public static ErpMemberValidator get(IMemberContext context) {
        return new ErpMemberValidator(context);
    }

    /**
     * The dto is loaded once per validator instance; isInit is set before loading, so a failed
     * load is not retried and leaves dto null.
     */
    private boolean isInit = false;
    private MemberControlDto dto = null;

    public ErpMemberValidator(IMemberContext context) {
        super(context);
    }

    @Override
    public ValidResult<String> valid(IMemberVO member) {
        init();
        ValidResult<String> result = new ValidResult();
        // A controlled member gets the edit message, and the parent is checked only otherwise, so
        // one member never receives both messages.
        if (dto.getControlNumbers().contains(member.getNumber())) {
            result.setErrMsg(BusinessTipUtils.erpControlMemberEdit());
            result.addValidResult(member.getNumber(), BusinessTipUtils.erpControlMemberEdit());
        } else if (dto.getControlNumbers().contains(member.getParentNumber()) &&
                !dto.getNoChildControlNumbers().contains(member.getParentNumber())) {
            result.setErrMsg(BusinessTipUtils.erpControlMemberAddSub());
            result.addValidResult(member.getNumber(), BusinessTipUtils.erpControlMemberAddSub());

        }
        return result;
    }

    @Override
    public ValidResult<?> batchValid(Map<String, IMemberVO> members) {
        init();
        ValidResult<String> result = new ValidResult();
        for (Map.Entry<String, IMemberVO> entry : members.entrySet()) {
            // Errors are recorded under the map key here, not under the member number as in valid.
            if (dto.getControlNumbers().contains(entry.getValue().getNumber())) {
                result.setErrMsg(BusinessTipUtils.erpControlMemberEdit());
                result.addValidResult(entry.getKey(), BusinessTipUtils.erpControlMemberEdit());
            } else if (dto.getControlNumbers().contains(entry.getValue().getParentNumber()) &&
                    !dto.getNoChildControlNumbers().contains(entry.getValue().getParentNumber())) {
                result.setErrMsg(BusinessTipUtils.erpControlMemberAddSub());
                result.addValidResult(entry.getKey(), BusinessTipUtils.erpControlMemberAddSub());

            }
        }
        return result;
    }

    @Override
    protected void init() {
        if (!this.isInit) {
            this.isInit = true;
            String entitynumber = this.getContext().getMemberModel();
            // Without a view id, the entity name becomes the member model, an underscore, and the
            // dimension number.
            if (IDUtils.isNull(this.getContext().getViewId())) {
                entitynumber = entitynumber + "_" + this.getContext().getDimNumber();
            }

            this.dto = ErpMappingRelationService.getInstance().getMemberControlDto(this.getContext().getModel().getId(),
                    this.getContext().getDimensionId(), entitynumber, this.getContext().getMemberTable(),
                    this.getContext().getViewId());
        }
    }
}
