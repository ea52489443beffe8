package kd.epm.eb.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.approveBill.Entity.ApproveBillStatus;
import kd.epm.eb.common.reportprocess.helper.ApproveBillHelper;
import kd.epm.eb.common.reportprocess.utils.ReportProcessUtil;

/**
 * Approval adjustment: whether a report opened from an approval bill may be edited by its approver.
 */
public class ApproveAdjustUtils {

    private static final ApproveAdjustUtils INSTANCE = new ApproveAdjustUtils();

    /** page cache key of the last answer; the page-member panel clears it when it is redrawn */
    private static final String CACHE_KEY = "approveAdjust";

    public static ApproveAdjustUtils getInstance() {
        return INSTANCE;
    }

    /**
     * True when the model allows approval adjustment (BG010 "adjust"), the page was opened for an
     * approval bill that is still in approval (submitted) and the report process belongs to that
     * bill. A virtual process (the business-data twin of the bill's process) is not checked
     * against the bill itself. The answer is kept in the view's page cache.
     */
    public boolean approveAdjust(Long modelId, Long reportProcessId, IFormView view, Long appBillId, boolean isVirtual) {
        // Zero ids count as missing. The answer is then false and nothing is cached.
        if (modelId == null || modelId == 0L || reportProcessId == null || reportProcessId == 0L
                || appBillId == null || appBillId == 0L) {
            return false;
        }
        IPageCache pageCache = view == null ? null : view.getPageCache();
        // The cached answer is reused only for the same process, bill and virtual flag, e.g.
        // "12_34_false:true".
        String cacheTag = reportProcessId + "_" + appBillId + "_" + isVirtual + ":";
        if (pageCache != null) {
            String cached = pageCache.get(CACHE_KEY);
            // The page holds one entry. A different tag is ignored here and overwritten below.
            if (cached != null && cached.startsWith(cacheTag)) {
                return Boolean.parseBoolean(cached.substring(cacheTag.length()));
            }
        }
        // Checks run in this order, so the bill query and the process check are skipped when the
        // model does not allow adjustment.
        boolean result = CommonUtils.approveAdjust(modelId) && isBillInApproval(appBillId)
                && (isVirtual || ReportProcessUtil.checkReportProcessStatus(reportProcessId, appBillId));
        if (pageCache != null) {
            // False answers are cached too, so the page repeats no queries until the entry is
            // cleared.
            pageCache.put(CACHE_KEY, cacheTag + result);
        }
        return result;
    }

    private boolean isBillInApproval(Long appBillId) {
        DynamicObject bill = QueryServiceHelper.queryOne(ApproveBillHelper.APPROVE_BILL, "billstatus",
                new QFilter("id", "=", appBillId).toArray());
        return bill != null && ApproveBillStatus.SUBMIT.getNumber().equals(bill.getString("billstatus"));
    }
}
