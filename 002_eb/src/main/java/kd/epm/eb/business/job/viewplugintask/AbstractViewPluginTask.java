/*
 * Runs a form plugin's long operation inside a scheduled task and sends the result back to the
 * page. execute calls initViewPlugin, doExecute and actionResult in that order. initViewPlugin
 * decodes the task parameter and finds the live view and plugin in the current session.
 * actionResult gathers the client actions and, if asked, the page cache, and passes them to
 * feedbackCustomdata. A KDBizException is turned into an error message for the page, and any other
 * exception is rethrown to the scheduler.
 */
package kd.epm.eb.business.job.viewplugintask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.AbstractFormView;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.schedule.executor.AbstractTask;
import kd.epm.eb.common.utils.CollectionUtils;

/**
 * 用于支持表单插件的callback执行耗时方法(如：保存、提交等），用法参考ViewPluginAsyncDefaultTask
 * 调用表单插件的方法一定要写在doExecute中
 * 要给表单页面回传action结果，结果一定要写在doExecute中
 * 如果要调用其他函数,请继承本类重写initViewPlugin, doExecute, actionResult等方法。
 * <p>
 * 表单插件实现接口IViewPluginAsyncTask
 */
public class AbstractViewPluginTask extends AbstractTask {

    protected final static Log log = LogFactory.getLog(AbstractViewPluginTask.class);

    /**
     * Data sent back to the page, created on first use by getBackCustomData so that the error path
     * and actionResult share one map.
     */
    private Map<String, Object> backCustomData;

    private ViewPluginTaskParam param;

    /**
     * Can be preset through setPlugin, in which case initViewPlugin does not look it up again.
     */
    private IFormPlugin plugin;
    private IFormView view;

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) {
        try {
            initViewPlugin(requestContext, map);
            doExecute(requestContext, map);
            actionResult(requestContext, map);
        } catch (Exception ex) {
            log.error(getLogKey() + requestContext.getTraceId() + ex.getMessage(), ex);
            // Only business exceptions reach the page as an error entry that
            // ViewPluginTaskHelper.callBack shows; other exceptions propagate after being logged.
            if (ex instanceof KDBizException) {
                getBackCustomData().put(ViewPluginTaskHelper.ERROR_PARAM, ex.getMessage());
                feedbackCustomdata(getBackCustomData());
            } else {
                throw ex;
            }
        }
    }

    public void doExecute(RequestContext requestContext, Map<String, Object> map) {

    }

    /**
     * Each client action is a map whose a entry is the action name and whose p entry is its
     * payload. Each becomes a one-entry map, so ViewPluginTaskHelper.callBack can add it to the
     * page again. Entries that are not maps are dropped.
     */
    public void actionResult(RequestContext requestContext, Map<String, Object> map) {
        List<Object> actionResults = ((AbstractFormView) view).getClientProxy().getActionResult();
        if (CollectionUtils.isNotEmpty(actionResults)) {
            List<Map<String, Object>> actionList = new ArrayList<>(actionResults.size());
            for (Object actionResult : actionResults) {
                if (actionResult instanceof Map) {
                    Map<String, Object> actionMap =
                            Collections.singletonMap((String) ((Map<?, ?>) actionResult).get("a"), ((Map<?, ?>) actionResult).get("p"));
                    actionList.add(actionMap);
                }
            }
            getBackCustomData().put(ViewPluginTaskHelper.BACK_PARAM, SerializationUtils.serializeToBase64(actionList));
        }

        // The whole page cache is sent only when the task parameter asks for it, because callBack
        // writes every entry back into the page.
        if (param.isNeedBackWritePageCache()) {
            getBackCustomData().put(ViewPluginTaskHelper.PAGE_CACHE_JSON, SerializationUtils.serializeToBase64(view.getPageCache().getAll()));
        }
        feedbackCustomdata(getBackCustomData());
    }

    /**
     * The task map must hold the Base64-serialised ViewPluginTaskParam under TASK_PARAM as a
     * String; otherwise param and view stay unset. Without a plugin, preset or found, the task
     * stops with a business error.
     */
    public void initViewPlugin(RequestContext requestContext, Map<String, Object> map) {
        Object paramJson = map.get(ViewPluginTaskHelper.TASK_PARAM);
        if (paramJson instanceof String) {
            param = SerializationUtils.deSerializeFromBase64((String) paramJson);
            view = SessionManager.getCurrent().getView(param.getPageId());

            if (view != null && plugin == null) {
                FormViewPluginProxy pluginProxy = view.getService(FormViewPluginProxy.class);
                plugin = pluginProxy.getPlugin(param.getPlugin());
            }
        }
        if (plugin == null) {
            throw new KDBizException("plugin is null.");
        }
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public <T extends IFormPlugin> T getPlugin() {
        return (T) plugin;
    }

    public void setPlugin(IFormPlugin plugin) {
        this.plugin = plugin;
    }

    public ViewPluginTaskParam getParam() {
        return param;
    }

    public Map<String, Object> getBackCustomData() {
        if (backCustomData == null) {
            backCustomData = new HashMap<>();
        }
        return backCustomData;
    }

    public String getLogKey() {
        return "taskAsyncExecute";
    }
}
