/*
 * Adds account-specific checks on top of the shared extension-row checks. It runs only when
 * super.$valid passed and the row is an AccountMemberExcelVO. The account type and debit/credit
 * texts are looked up through MemberVOAssistUtils, and each listed metric must be a key of the
 * model's metric map. A failure throws KDBizException instead of returning a failed ValidResult,
 * so the first bad value ends validation of the row. The metric map is loaded on first need and
 * reused for later rows checked by the same instance.
 */
package kd.epm.eb.olap.service.view.valid;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.olap.service.view.bean.utils.MemberVOAssistUtils;
import kd.epm.eb.olap.service.view.bean.vo.AccountMemberExcelVO;
import kd.epm.eb.olap.service.view.bean.vo.IMemberVO;
import kd.epm.eb.olap.service.view.context.IMemberContext;
import kd.epm.eb.olap.service.view.context.SaveMemberContext;

/**
 * Account rows: the account type and direction must be known values, and every metric named in
 * the row must exist in the model.
 */
public class AccountExcelImportValidator extends MemberExtExcelImportValidator {

    public static AccountExcelImportValidator get(IMemberContext context) {
        return new AccountExcelImportValidator(context);
    }

    public AccountExcelImportValidator(IMemberContext context) {
        super(context);
    }

    private Map<String, DynamicObject> metrics = null;

    @Override
    protected ValidResult<String> $valid(IMemberVO member) {
        ValidResult<String> valid = super.$valid(member);
        // A row that already failed, or that is not an account row, is returned as is, so the
        // earlier error is not overwritten.
        if (!valid.isOk() || !(member instanceof AccountMemberExcelVO)) {
            return valid;
        }
        AccountMemberExcelVO account = (AccountMemberExcelVO) member;
        MemberVOAssistUtils assist = MemberVOAssistUtils.get();
        // An empty type is accepted; only a non-empty text with no known value fails, and the
        // error names that text.
        if (StringUtils.isNotEmpty(account.getAccountType()) && assist.getAccountTypeValue(account.getAccountType()) == null) {
            throw new KDBizException(ResManager.loadResFormat("科目类型“%1”不正确。", "AccountExcelImportValidator_0", "epm-eb-olap", account.getAccountType()));
        }
        if (StringUtils.isNotEmpty(account.getDrcrdirect()) && assist.getDebitCreditValue(account.getDrcrdirect()) == null) {
            throw new KDBizException(ResManager.loadResFormat("借贷方向“%1”不正确。", "AccountExcelImportValidator_1", "epm-eb-olap", account.getDrcrdirect()));
        }
        // Metrics are checked only when the row lists some and isModelByEB is false; otherwise
        // they pass unchecked.
        if (account.getMetrics() != null && !getContext().getModel().isModelByEB()) {
            if (metrics == null) {
                // A SaveMemberContext supplies its own VO assist utils; any other context uses the
                // MemberVOAssistUtils instance obtained above.
                metrics = getContext() instanceof SaveMemberContext
                        ? ((SaveMemberContext) getContext()).getVoAssistUtils().getMetric(getContext().getModel().getId())
                        : assist.getMetric(getContext().getModel().getId());
            }
            for (String metric : account.getMetrics()) {
                // Names must match map keys exactly; the first unknown one throws with that name.
                if (!metrics.containsKey(metric)) {
                    throw new KDBizException(ResManager.loadResFormat("度量“%1”不存在。", "AccountExcelImportValidator_2", "epm-eb-olap", metric));
                }
            }
        }
        return valid;
    }
}
