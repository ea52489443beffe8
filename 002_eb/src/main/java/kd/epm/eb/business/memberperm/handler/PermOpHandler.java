/*
 * Base handler for permission import and export pages and their job forms. Here
 * buildAndCheckContext returns null and closedCallBack does nothing; subclasses override them.
 * getOpResult is the shared way for subclasses to read a finished job's result.
 */
package kd.epm.eb.business.memberperm.handler;

import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.TaskInfo;
import kd.epm.eb.business.memberperm.args.PermImportResult;
import kd.epm.eb.business.memberperm.args.PermOpResult;
import kd.epm.eb.business.memberperm.context.PermOpContext;

/**
 * 导入导出处理
 */
public class PermOpHandler implements ICloseCallBack {
    protected static Log log = LogFactory.getLog(PermOpHandler.class);

    /**
     * The generic return type lets each subclass narrow the context type it builds.
     */
    public <T extends PermOpContext> T buildAndCheckContext(IFormView formView) {
        return null;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {

    }

    /**
     * Unwraps the job form's return data in layers: the "taskinfo" entry holds TaskInfo JSON. Its
     * data is a JSON map, and that map's "PermOpResult" entry is itself JSON for a
     * PermImportResult. A missing layer at any step yields null.
     */
    protected PermOpResult getOpResult(ClosedCallBackEvent closedCallBackEvent) {
        PermOpResult opResult = null;
        Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
        if (returnData != null) {
            String taskInfoStr = (String) returnData.get("taskinfo");
            if (taskInfoStr != null) {
                TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
                String importResultDataMapStr = taskInfo.getData();
                if (importResultDataMapStr != null) {
                    Map<String, Object> dataMap = (Map<String, Object>) SerializationUtils.fromJsonString(importResultDataMapStr, Map.class);
                    Object importResultData = dataMap.get("PermOpResult");
                    if (importResultData != null) {
                        opResult = SerializationUtils.fromJsonString((String) importResultData, PermImportResult.class);
                    }
                }
            }
        }
        return opResult;
    }
}
