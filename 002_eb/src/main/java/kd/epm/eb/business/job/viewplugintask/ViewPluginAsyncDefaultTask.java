/*
 * Default task that calls the form plugin's asyncTask with the action id from the task parameter,
 * after the base class has found the plugin and before it collects the actions.
 */
package kd.epm.eb.business.job.viewplugintask;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.form.plugin.IFormPlugin;

import org.apache.commons.lang3.StringUtils;

/**
 * view plugin 实现IViewPluginAsyncTask接口即可
 * 表单插件方法调用写在asyncTask中
 * 如果要异步耗时方法中调用其他函数,请继承ViewPluginAsyncDefaultTask重写doExecute等方法,调用表单插件的方法一定要写在asyncTask中
 * 要给表单页面回传action结果，结果一定要写在asyncTask中
 */
public class ViewPluginAsyncDefaultTask extends AbstractViewPluginTask {

    @Override
    public void doExecute(RequestContext requestContext, Map<String, Object> map) {
        super.doExecute(requestContext, map);

        IFormPlugin plugin = getPlugin();
        // Both checks throw IllegalArgumentException, not KDBizException, so the base execute
        // rethrows them instead of reporting them to the page.
        if (!(plugin instanceof IViewPluginAsyncTask)) {
            throw new IllegalArgumentException("Plugin should implements IViewPluginAsyncTask.");
        }
        if (getParam() == null || StringUtils.isBlank(getParam().getActionIdString())) {
            throw new IllegalArgumentException("ActionId should not be blank.");
        }
        ((IViewPluginAsyncTask) plugin).asyncTask(getParam().getActionIdString());
    }


}
