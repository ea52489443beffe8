/*
 * Implemented by a form plugin so ViewPluginAsyncDefaultTask can run its work asynchronously.
 */
package kd.epm.eb.business.job.viewplugintask;

/**
 * 表单插件实现异步调用的接口
 */
public interface IViewPluginAsyncTask {

    String DEFAULT_ASYNC_CLOSE_CALLBACK = "DEFAULT_ASYNC_CLOSE_CALLBACK";

    /**
     * 执行异步任务，可按actionId区分不同的处理
     */
    void asyncTask(String actionId);

}
