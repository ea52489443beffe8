/*
 * Checks whether a report export was cancelled by reading the status of its log row, and throws a
 * business exception when that status is cancel. Callers go through the single shared instance.
 */
package kd.epm.eb.common.report.excel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Stops a report export that the user cancelled (its export log eb_reportexportlog has status
 * "cancel").
 */
public class ExportExceptionHelper {

    public static final String EXPORT_LOG = "eb_reportexportlog";

    public static final String STATUS_CANCEL = "cancel";

    private static final ExportExceptionHelper INSTANCE = new ExportExceptionHelper();

    public static ExportExceptionHelper getInstance() {
        return INSTANCE;
    }

    public void judgeExportCancel(Long exportLogId) {
        // A null or 0 log id skips the check, so exports without a log never stop here.
        if (exportLogId == null || exportLogId == 0L) {
            return;
        }
        DynamicObject log = QueryServiceHelper.queryOne(EXPORT_LOG, "status", new QFilter("id", "=", exportLogId).toArray());
        // A missing log row, or any status other than cancel, lets the export go on.
        if (log != null && STATUS_CANCEL.equals(log.getString("status"))) {
            // The message is loaded as a localized resource under its key.
            throw new KDBizException(ResManager.loadKDString("导出已取消。", "ExportExceptionHelper_0", "epm-eb-common"));
        }
    }
}
