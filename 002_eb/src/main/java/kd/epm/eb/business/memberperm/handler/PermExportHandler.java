/*
 * Runs a permission export as a real-time job and reports the outcome when the job form closes.
 * execute builds the context through the subclass, serializes it into the job's "context"
 * parameter, and starts the task class that the subclass names. closedCallBack then reads the
 * result and either starts a download or shows why nothing was exported.
 */
package kd.epm.eb.business.memberperm.handler;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.epm.eb.business.memberperm.args.PermOpResult;
import kd.epm.eb.business.memberperm.context.PermExportContext;
import kd.epm.eb.business.memberperm.util.PermImpExpUtil;
import kd.epm.eb.ebSpread.common.util.StringUtil;
import kd.epm.epbs.common.util.job.RealTimeJobBuilder;

/**
 * description: 权限导出handler父类
 *
 */
public class PermExportHandler extends PermOpHandler {

    public void execute(IFormView formView) {

        // Subclasses must return a PermExportContext, or this cast fails. Their validation errors
        // surface here, before the job starts.
        PermExportContext permExportContext = (PermExportContext) buildAndCheckContext(formView);

        RealTimeJobBuilder realTimeJobBuilder = new RealTimeJobBuilder();

        // The job cannot be stopped or sent to the background. The close callback's action id is
        // the value that closedCallBack matches on.
        realTimeJobBuilder.setCanStop(false)
                          .setShowClose(true)
                          .setCanBackground(false)
                          .setJobTitle(permExportContext.getOpType().getName())
                          .setTaskClassName(getTaskClassName())
                          .addCustomParams("context", PermImpExpUtil.serializeContext(permExportContext))
                          .showForm(formView, new CloseCallBack(this.getClass().getName(), "PERMEXPORT"));

        log.info("begin permExport");
    }

    /**
     * Returns null by default; export subclasses override it with their task class.
     */
    protected String getTaskClassName() {
        return null;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        // The action id is matched by prefix, so any id starting with PERMEXPORT is handled here.
        if (actionId != null && actionId.startsWith("PERMEXPORT")) {

            PermOpResult opResult = getOpResult(closedCallBackEvent);

            if (opResult != null) {
                String fileUrl = opResult.getFileUrl();
                // No file and zero rows means there was nothing to export. A file means success
                // and starts a download. No file with a nonzero row count is reported as a
                // failure.
                if (StringUtil.isEmptyString(fileUrl) && opResult.getRowCount() == 0) {
                    closedCallBackEvent.getView().showErrorNotification(ResManager.loadKDString("没有可导出的数据。", "PermExportHandler_1", "epm-eb-business"));
                } else if (!StringUtil.isEmptyString(fileUrl)) {
                    IClientViewProxy clientViewProxy = closedCallBackEvent.getView().getService(IClientViewProxy.class);
                    clientViewProxy.addAction("download", fileUrl);
                    closedCallBackEvent.getView().showSuccessNotification(ResManager.loadKDString("导出成功。", "PermExportHandler_2", "epm-eb-business"));
                } else {
                    closedCallBackEvent.getView().showErrorNotification(ResManager.loadKDString("导出失败。", "PermExportHandler_3", "epm-eb-business"));
                }
            }
        }

        // Logged for every closed callback, including ones with other action ids.
        log.info("end permExport");
    }
}
