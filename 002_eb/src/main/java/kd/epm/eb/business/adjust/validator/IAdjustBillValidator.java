package kd.epm.eb.business.adjust.validator;

import java.util.List;
import java.util.Set;

import kd.epm.eb.common.adjust.AdjustBill;

/**
 * 调整、调剂单校验。Each check returns false when the bill fails it; it then adds the bill number
 * to errorBillNos and its messages to errorInfos.
 */
public interface IAdjustBillValidator {

    /** Every member of a row must lie in the view that the business model uses for its dimension. */
    boolean validateDimView(AdjustBill adjustBill, Set<String> errorBillNos, List<String> errorInfos);

    /** Two rows with the same members and period are refused unless allowSameDims. */
    boolean validateRowDimSame(AdjustBill adjustBill, Set<String> errorBillNos, List<String> errorInfos, boolean allowSameDims);

    /** Accounts of the rows must be allowed by the adjust rules of the model and bill type. */
    boolean validateDimRule(AdjustBill adjustBill, Set<String> errorBillNos, List<String> errorInfos, String auditTrail);

    /** Members already in another bill in flight are refused unless allowOnOrderBill. */
    boolean validateOnOrderBill(AdjustBill adjustBill, Set<String> errorBillNos, List<String> errorInfos,
                                Set<Long> selectBillIds, boolean allowOnOrderBill);

    /** Rows whose data is locked are refused. */
    boolean validateDimLock(AdjustBill adjustBill, Set<String> errorBillNos, List<String> errorInfos, String auditTrail);

    /** For a rolling-budget data type the periods of the rows must be periods of that data type. */
    boolean validateDataTypeAndPeriod(AdjustBill adjustBill, Set<String> errorBillNos, List<String> errorInfos);
}
