/*
 * Serializable parameter for an asynchronous view plugin task. It is serialised to Base64 under
 * TASK_PARAM and decoded in AbstractViewPluginTask.initViewPlugin to find the page, the plugin,
 * the optional page cache return and the action id.
 */
package kd.epm.eb.business.job.viewplugintask;

import java.io.Serializable;

public class ViewPluginTaskParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private String pageId;
    private String plugin;

    /**
     * Defaults to false with the two-argument constructor, so the page cache is then not sent
     * back.
     */
    private boolean needBackWritePageCache;

    /**
     * Required by ViewPluginAsyncDefaultTask, which rejects a blank value and passes it to the
     * plugin's asyncTask.
     */
    private String actionIdString;

    public ViewPluginTaskParam(String pageId, String plugin) {
        this.pageId = pageId;
        this.plugin = plugin;
    }

    public ViewPluginTaskParam(String pageId, String plugin, boolean needBackWritePageCache) {
        this.pageId = pageId;
        this.plugin = plugin;
        this.needBackWritePageCache = needBackWritePageCache;
    }

    public ViewPluginTaskParam(String pageId, String plugin, boolean needBackWritePageCache, String actionIdString) {
        this.pageId = pageId;
        this.plugin = plugin;
        this.needBackWritePageCache = needBackWritePageCache;
        this.actionIdString = actionIdString;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getPlugin() {
        return plugin;
    }

    public void setPlugin(String plugin) {
        this.plugin = plugin;
    }

    public boolean isNeedBackWritePageCache() {
        return needBackWritePageCache;
    }

    public void setNeedBackWritePageCache(boolean needBackWritePageCache) {
        this.needBackWritePageCache = needBackWritePageCache;
    }

    public String getActionIdString() {
        return actionIdString;
    }

    /**
     * Returns this, so the action id can be set in a chained call after a shorter constructor.
     */
    public ViewPluginTaskParam setActionIdString(String actionIdString) {
        this.actionIdString = actionIdString;
        return this;
    }

}
