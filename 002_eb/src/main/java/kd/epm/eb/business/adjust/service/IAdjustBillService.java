package kd.epm.eb.business.adjust.service;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.adjust.AdjustBill;
import kd.epm.eb.common.dao.adjust.CompareDataPojo;
import kd.epm.eb.common.model.Pair;
import kd.epm.eb.control.face.IBudgetBalance;

/**
 * 调整、调剂单服务：reads the budget of a bill's rows, writes the bill to the cube (occupation on
 * submit, budget on audit) and gathers the data the balance checks compare.
 */
public interface IAdjustBillService {

    /**
     * Budget per row-dimension key: one (row, value) pair per bill detail.
     */
    Map<String, List<Pair<Integer, BigDecimal>>> getRowBudgetData(AdjustBill adjustBill);

    /**
     * Writes (isSubmit) or reverses (!isSubmit) the occupation that the bill's reductions take.
     */
    void saveOccupyData2Olap(AdjustBill adjustBill, boolean isSubmit);

    /**
     * Writes (isAudit) or reverses (!isAudit) the bill's adjustment on the budget.
     */
    void saveBudgetData2Olap(AdjustBill adjustBill, boolean isAudit);

    /**
     * Balances of the member sets of the bill's details.
     */
    Collection<IBudgetBalance> queryBudgetBalance(AdjustBill adjustBill, List<CompareDataPojo> compareDataPojoList);

    /**
     * One compare record per detail of the bill.
     */
    List<CompareDataPojo> getCompareDataList(AdjustBill adjustBill);
}
