/*
 * Converts an adjustment bill into an AdjustBill, either from its stored detail rows or from the
 * form's grid, where one grid row carries several period columns. Both entry points build the head
 * with newHead and look up the business model's custom dimensions once per bill. They then call
 * newDetail for each stored row, or for each chosen grid row and period column. newDetail finds
 * the row's dataset from its account and keeps only that dataset's custom dimensions. Amounts are
 * attached by the callers, and a missing amount becomes zero.
 */
package kd.epm.eb.business.adjust;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.epm.eb.common.adjust.AdjustBill;
import kd.epm.eb.common.adjust.AdjustBillDetail;
import kd.epm.eb.common.adjust.BasicData;
import kd.epm.eb.common.adjust.CustomDim;
import kd.epm.eb.common.cache.impl.Dimension;

/**
 * 调整、调剂单（bgm_adjustbill）转为 {@link AdjustBill}。
 * A stored bill keeps one detail row per member set and period in adjdetailentity; the form shows
 * the same rows as a grid (entryentity) with one column group per budget period
 * (adjbudgetperiodN, adjadjustdataN ...). Both give one {@link AdjustBillDetail} per member set
 * and period. A custom dimension left empty on a row takes the dimension's none member.
 */
public class AdjustBillConvertor {

    /**
     * All members are static, so the class is never instantiated.
     */
    private AdjustBillConvertor() {
    }

    /**
     * @param bill     the stored bill, with its adjdetailentity rows
     * @param withData true to carry the amounts (adjustdata, submitvalue) of the rows as well
     */
    public static AdjustBill dynamic2AdjustBill(DynamicObject bill, boolean withData) {
        AdjustBill adjustBill = newHead(bill.getLong("id"), bill.getString("billno"), bill.getString("billtype"),
                bill.getDynamicObject("model"), bill.getDynamicObject("bizmodel"), bill.getDynamicObject("version"),
                bill.getDynamicObject("currency"), bill.getDynamicObject("datatype"),
                bill.getDynamicObject("changetype"));

        Long modelId = adjustBill.getModel().getId();
        // A bill without a business model looks up custom dimensions under id 0.
        Long bizModelId = adjustBill.getBizModel() == null ? 0L : adjustBill.getBizModel().getId();
        // Fetched once per bill and passed to every newDetail call, which narrows it per dataset.
        Map<String, Dimension> customDimMap = AdjustHelper.getCustomDimsByBizModel(modelId, bizModelId);

        List<AdjustBillDetail> details = new ArrayList<>(16);
        DynamicObjectCollection rows = bill.getDynamicObjectCollection(AdjustHelper.ADJ_DETAIL_ENTITY);
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            // The detail's row is the stored row's position, and the empty prefix reads the
            // unprefixed custom dimension keys.
            AdjustBillDetail detail = newDetail(modelId, customDimMap, row, "", i,
                    row.getDynamicObject("entity"), row.getDynamicObject("account"), row.getDynamicObject("metric"),
                    row.getDynamicObject("budgetperiod"));
            // Without data the amounts stay unset; the validators convert bills this way because
            // they only compare members.
            if (withData) {
                detail.setAdjustData(nvl(row.getBigDecimal("adjustdata")));
                detail.setSubmitValue(nvl(row.getBigDecimal("submitvalue")));
            }
            details.add(detail);
        }
        adjustBill.setDetailList(details);
        return adjustBill;
    }

    /**
     * Builds the bill from the form's grid: only the given rows, and of each row only the given
     * period columns (0-based; column N of the grid is adjbudgetperiod(N+1)).
     */
    public static AdjustBill dataModel2AdjustBill(IDataModel dataModel, Set<Integer> completedRows, Set<Integer> periodColumns) {
        // A bill that has not been saved yet may have no id, and then 0 is used.
        Object id = dataModel.getValue("id");
        AdjustBill adjustBill = newHead(id == null ? 0L : Long.valueOf(id.toString()), (String) dataModel.getValue("billno"),
                (String) dataModel.getValue("billtype"), (DynamicObject) dataModel.getValue("model"),
                (DynamicObject) dataModel.getValue("bizmodel"), (DynamicObject) dataModel.getValue("version"),
                (DynamicObject) dataModel.getValue("currency"), (DynamicObject) dataModel.getValue("datatype"),
                (DynamicObject) dataModel.getValue("changetype"));

        Long modelId = adjustBill.getModel().getId();
        Long bizModelId = adjustBill.getBizModel() == null ? 0L : adjustBill.getBizModel().getId();
        Map<String, Dimension> customDimMap = AdjustHelper.getCustomDimsByBizModel(modelId, bizModelId);

        List<AdjustBillDetail> details = new ArrayList<>(16);
        DynamicObjectCollection rows = dataModel.getEntryEntity(AdjustHelper.ENTRY_ENTITY);
        // Copying into a TreeSet sorts the indices, so details come out in row order and then in
        // column order, whatever order the caller's set has. Indices outside the grid are skipped.
        for (Integer rowIndex : new TreeSet<>(completedRows)) {
            if (rowIndex == null || rowIndex < 0 || rowIndex >= rows.size()) {
                continue;
            }
            DynamicObject row = rows.get(rowIndex);
            // Column N maps to suffix N+1; for example columns {2, 0} read adjbudgetperiod1 and
            // adjadjustdata1 first, then adjbudgetperiod3 and adjadjustdata3.
            for (Integer column : new TreeSet<>(periodColumns)) {
                int seq = column + 1;
                DynamicObject period = row.getDynamicObject("adjbudgetperiod" + seq);
                // A period column left empty produces no detail, so a grid row can yield fewer
                // details than the number of columns asked for.
                if (period == null) {
                    continue;
                }
                // Every detail from one grid row carries the same row index; only their budget
                // period differs.
                AdjustBillDetail detail = newDetail(modelId, customDimMap, row, "adj", rowIndex,
                        row.getDynamicObject("adjentity"), row.getDynamicObject("adjaccount"),
                        row.getDynamicObject("adjmetric"), period);
                // Only the adjustment amount is taken from the grid; the submit value is left
                // unset.
                detail.setAdjustData(nvl(row.getBigDecimal("adjadjustdata" + seq)));
                details.add(detail);
            }
        }
        adjustBill.setDetailList(details);
        return adjustBill;
    }

    /**
     * Each reference goes through toBasicData, so a reference that is not set becomes a null field
     * on the head.
     */
    private static AdjustBill newHead(Long billId, String billNumber, String billType, DynamicObject model,
                                      DynamicObject bizModel, DynamicObject version, DynamicObject currency,
                                      DynamicObject dataType, DynamicObject changeType) {
        AdjustBill adjustBill = new AdjustBill();
        adjustBill.setBillId(billId);
        adjustBill.setBillNumber(billNumber);
        adjustBill.setBillType(billType);
        adjustBill.setModel(toBasicData(model));
        adjustBill.setBizModel(toBasicData(bizModel));
        adjustBill.setVersion(toBasicData(version));
        adjustBill.setCurrency(toBasicData(currency));
        adjustBill.setDataType(toBasicData(dataType));
        adjustBill.setChangeType(toBasicData(changeType));
        return adjustBill;
    }

    /**
     * @param keyPrefix "" for adjdetailentity (customdimN), "adj" for the grid (adjcustomdimN)
     */
    private static AdjustBillDetail newDetail(Long modelId, Map<String, Dimension> customDimMap, DynamicObject row,
                                              String keyPrefix, int rowIndex, DynamicObject entity, DynamicObject account,
                                              DynamicObject metric, DynamicObject budgetPeriod) {
        AdjustBillDetail detail = new AdjustBillDetail();
        detail.setRow(rowIndex);
        detail.setEntity(toBasicData(entity));
        detail.setAccount(toBasicData(account));
        detail.setMetric(toBasicData(metric));
        detail.setBudgetPeriod(toBasicData(budgetPeriod));
        // The dataset is resolved from the account id; a row without an account passes null.
        Long datasetId = AdjustHelper.getDatasetId(account == null ? null : account.getLong("id"));
        detail.setDatasetId(datasetId);

        List<CustomDim> customDims = new ArrayList<>(8);
        // Narrows the bill's custom dimensions to those of this row's dataset, so rows of
        // different datasets can carry different custom dimension lists.
        Map<String, Dimension> rowCustomDimMap = AdjustHelper.getCustomDimsByDataset(modelId, datasetId, customDimMap);
        for (Map.Entry<String, Dimension> entry : rowCustomDimMap.entrySet()) {
            // The prefix only selects the form field, for example "adj" plus the key for the grid.
            // The CustomDim keeps the unprefixed key, so both sources produce the same keys.
            String dimKey = keyPrefix + entry.getKey();
            Dimension dimension = entry.getValue();
            DynamicObject member = row.getDynamicObject(dimKey);
            // An empty custom dimension takes the dimension's none member, so every listed
            // dimension always has a member number.
            String memberNumber = member != null ? member.getString("number") : dimension.getNoneNumber();
            customDims.add(new CustomDim(entry.getKey(), dimension.getNumber(), memberNumber));
        }
        detail.setCustomDimList(customDims);
        return detail;
    }

    /**
     * A null reference gives null, and callers null-check the result instead of the source object.
     */
    private static BasicData toBasicData(DynamicObject obj) {
        if (obj == null) {
            return null;
        }
        return new BasicData(obj.getLong("id"), obj.getString("number"), obj.getString("name"));
    }

    /**
     * A missing amount counts as zero, so the detail never carries a null amount.
     */
    private static BigDecimal nvl(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
