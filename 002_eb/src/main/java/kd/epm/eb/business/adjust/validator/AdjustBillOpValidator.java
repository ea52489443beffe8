package kd.epm.eb.business.adjust.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.epm.eb.business.adjust.AdjustBillConvertor;
import kd.epm.eb.business.adjust.AdjustBillValidator;
import kd.epm.eb.common.adjust.AdjustBill;

/**
 * 调整、调剂单操作校验：runs the checks of {@link AdjustBillValidator} over the bills of the
 * operation (the submit-only checks on submit), one batch per model and bill type, and reports a
 * failure on the bill it belongs to.
 */
public class AdjustBillOpValidator extends AbstractValidator {

    /** true: stop the operation at the first failure instead of failing the bills one by one. */
    private final boolean throwError;

    public AdjustBillOpValidator(boolean throwError) {
        this.throwError = throwError;
    }

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        String opType = this.getOperateKey();
        Map<String, List<AdjustBill>> batches = new LinkedHashMap<>(4);
        // Errors come back keyed by bill number. If two bills share a number, only the last one
        // stays here and receives the messages.
        Map<String, ExtendedDataEntity> entityByBillNo = new HashMap<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // Amounts are not loaded because the checks use only members.
            AdjustBill adjustBill = AdjustBillConvertor.dynamic2AdjustBill(dataEntity.getDataEntity(), false);
            entityByBillNo.put(adjustBill.getBillNumber(), dataEntity);
            // For example, model id 100 and bill type X give the key "100|X". Each batch is
            // checked on its own.
            String batchKey = adjustBill.getModel().getId() + "|" + adjustBill.getBillType();
            // The LinkedHashMap keeps batches in first-seen order, so with throwError the first
            // failing batch in input order decides the message.
            batches.computeIfAbsent(batchKey, k -> new ArrayList<>(dataEntities.length)).add(adjustBill);
        }
        for (List<AdjustBill> batch : batches.values()) {
            Set<String> errorBillNos = new HashSet<>(16);
            Map<String, String> errorInfos = new LinkedHashMap<>(16);
            AdjustBillValidator.validate(batch, errorBillNos, errorInfos, opType);
            for (Map.Entry<String, String> error : errorInfos.entrySet()) {
                if (throwError) {
                    // Throws on the first message; no error is added to any bill.
                    throw new KDBizException(error.getValue());
                }
                ExtendedDataEntity dataEntity = entityByBillNo.get(error.getKey());
                // A message whose key matches no bill number of the operation is dropped.
                if (dataEntity != null) {
                    this.addErrorMessage(dataEntity, error.getValue());
                }
            }
        }
    }
}
