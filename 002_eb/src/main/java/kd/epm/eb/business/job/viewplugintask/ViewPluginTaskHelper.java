/*
 * Shared keys and the page-side handling for the data an AbstractViewPluginTask sends back. The
 * page passes the task's return data to callBack. callBack shows an error, or else replays the
 * recorded client actions and restores the page cache from the Base64 values.
 */
package kd.epm.eb.business.job.viewplugintask;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.AbstractFormView;
import kd.bos.form.IFormView;
import kd.bos.schedule.api.TaskInfo;

import org.apache.commons.lang3.StringUtils;

/**
 * 异步调用表单插件函数辅助类
 */
public class ViewPluginTaskHelper {

    //任务参数
    public static final String TASK_PARAM = "viewPluginTaskParam";
    //回传的action结果
    public static final String BACK_PARAM = "backCusParam";
    //错误信息
    public static final String ERROR_PARAM = "error";
    //页面缓存
    public static final String PAGE_CACHE_JSON = "pageCacheJson";

    /**
     * Handles only a map holding a taskinfo JSON string whose data field is non-blank JSON. It
     * returns that data map after applying it, and an empty map in every other case.
     */
    public static Map<String, Object> callBack(Object returnData, IFormView view) {
        if (returnData instanceof Map && ((Map<?, ?>) returnData).containsKey("taskinfo")) {
            TaskInfo taskInfo = SerializationUtils.fromJsonString(
                    (String) ((Map<?, ?>) returnData).get("taskinfo"), TaskInfo.class);
            if (StringUtils.isNotBlank(taskInfo.getData())) {
                Map<String, Object> dataMap = SerializationUtils.fromJsonString(taskInfo.getData(), Map.class);
                callBack(view, dataMap);
                return dataMap;
            }
        }
        return Collections.emptyMap();
    }

    /**
     * An error entry stops processing early, so neither actions nor page cache are applied when
     * the task failed. Otherwise each recorded action name and payload is added to the client
     * again, and the cached page entries are put back into the page cache.
     */
    public static void callBack(IFormView view, Map<String, Object> dataMap) {
        String errorInfo = (String) dataMap.get(ERROR_PARAM);
        if (StringUtils.isNotEmpty(errorInfo)) {
            view.showErrorNotification(errorInfo);
            return;
        }

        String actionInfoJson = (String) dataMap.get(BACK_PARAM);
        if (StringUtils.isNotEmpty(actionInfoJson)) {
            AbstractFormView formView = (AbstractFormView) view;
            List<Map<String, Object>> actionList = SerializationUtils.deSerializeFromBase64(actionInfoJson);
            for (Map<String, Object> action : actionList) {
                action.forEach((k, v) -> formView.getClientProxy().addAction(k, v));
            }
        }
        String pageCacheJson = (String) dataMap.get(PAGE_CACHE_JSON);
        if (StringUtils.isNotEmpty(pageCacheJson)) {
            view.getPageCache().put(SerializationUtils.deSerializeFromBase64(pageCacheJson));
        }
    }

}
