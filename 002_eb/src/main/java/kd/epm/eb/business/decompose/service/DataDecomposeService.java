package kd.epm.eb.business.decompose.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.common.constant.BgFormConstant;
import kd.epm.eb.common.enums.AdjustDecomposeTypeEnum;
import kd.epm.eb.common.utils.CollectionUtils;

/**
 * Adjustments made while approving reports (审批调整): each is a detail row of type ADJUST
 * (t_eb_decomposeadjustsub) under an adjust record (eb_decomposeadjust, one per member
 * combination), linked to the approval bill and the report it was made on. When a bill goes back
 * (rejected, revoked, unaudited) or a report is unaudited, its adjustments are withdrawn.
 */
public class DataDecomposeService {

    private static final Log log = LogFactory.getLog(DataDecomposeService.class);

    private static final DataDecomposeService INSTANCE = new DataDecomposeService();

    public static DataDecomposeService getInstance() {
        return INSTANCE;
    }

    private DataDecomposeService() {
    }

    /**
     * 拆分发布调整单调整回退: withdraws the adjustments made on the bills.
     */
    public void rejectAdjust(Collection<Long> approveBillIds) {
        // A null or empty id list deletes nothing.
        if (CollectionUtils.isEmpty(approveBillIds)) {
            return;
        }
        // Built without "where": deleteAdjustDetails appends it after "ftype = ? and", so it must
        // be a bare condition.
        SqlBuilder where = new SqlBuilder();
        where.appendIn("fapprovebill", approveBillIds.toArray());
        int count = deleteAdjustDetails(where);
        log.info("rejectAdjust approveBillIds=" + approveBillIds + ", withdrawn adjustments=" + count);
    }

    /**
     * 需要将调整历史的记录删除: withdraws the adjustments made on the unaudited reports (key: report
     * id, value: its model).
     */
    public void deleteAdjustRecordForReportUnaudit(Map<Long, Long> reportModelMap) {
        if (CollectionUtils.isEmpty(reportModelMap)) {
            return;
        }
        // Built without "where": deleteAdjustDetails appends it after "ftype = ? and", so it must
        // be a bare condition.
        SqlBuilder where = new SqlBuilder();
        where.appendIn("freportprocess", reportModelMap.keySet().toArray());
        int count = deleteAdjustDetails(where);
        log.info("deleteAdjustRecordForReportUnaudit reports=" + reportModelMap.keySet() + ", withdrawn adjustments=" + count);
    }

    /**
     * Deletes the adjustment detail rows that match the condition, with their attachments, and the
     * adjust records left without any detail; gives the number of rows deleted.
     */
    private int deleteAdjustDetails(SqlBuilder where) {
        SqlBuilder select = new SqlBuilder();
        // Only ADJUST rows are withdrawn; details of other types under the same record stay.
        select.append("select fid, fentryid from t_eb_decomposeadjustsub where ftype = ? and ",
                AdjustDecomposeTypeEnum.ADJUST.getNumber());
        select.append(where.getSQL(), where.getParams());
        Set<Long> recordIds = new HashSet<>(16);
        List<Long> entryIds = new ArrayList<>(16);
        // The matching rows are read before the transaction starts. Their entry ids drive the
        // deletes and the record ids drive the cleanup of records left empty.
        try (DataSet ds = DB.queryDataSet("rejectAdjust", BgFormConstant.DBROUTE, select)) {
            for (Row row : ds) {
                recordIds.add(row.getLong("fid"));
                entryIds.add(row.getLong("fentryid"));
            }
        }
        // With nothing matched, no transaction is opened and 0 is returned.
        if (entryIds.isEmpty()) {
            return 0;
        }
        try (TXHandle tx = TX.required("rejectAdjust")) {
            try {
                // Attachments are removed by the same entry ids, in the same transaction as their
                // details.
                SqlBuilder deleteAttach = new SqlBuilder();
                deleteAttach.append("delete from t_eb_adjustsub_attach where ");
                deleteAttach.appendIn("fentryid", entryIds);
                DB.execute(BgFormConstant.DBROUTE, deleteAttach);

                SqlBuilder deleteDetail = new SqlBuilder();
                deleteDetail.append("delete from t_eb_decomposeadjustsub where ");
                deleteDetail.appendIn("fentryid", entryIds);
                DB.execute(BgFormConstant.DBROUTE, deleteDetail);

                // Runs after the detail delete inside the transaction. Any record still holding a
                // detail, of another type or another bill, is removed from the delete set.
                SqlBuilder remain = new SqlBuilder();
                remain.append("select distinct fid from t_eb_decomposeadjustsub where ");
                remain.appendIn("fid", recordIds);
                try (DataSet ds = DB.queryDataSet("rejectAdjustRemain", BgFormConstant.DBROUTE, remain)) {
                    for (Row row : ds) {
                        recordIds.remove(row.getLong("fid"));
                    }
                }
                if (!recordIds.isEmpty()) {
                    // Records are deleted through the entity service, not by SQL, so the whole
                    // record object goes.
                    DeleteServiceHelper.delete("eb_decomposeadjust", new QFilter("id", "in", recordIds).toArray());
                }
            } catch (Throwable e) {
                // Rolls back all three deletes together and rethrows the original error.
                tx.markRollback();
                throw e;
            }
        }
        // The count is the number of detail rows matched before the delete.
        return entryIds.size();
    }
}
