/*
 * Wraps a form plugin so helper code can reach its view, data model, page cache and controls
 * through one object; each accessor except getPlugin delegates to the plugin given at
 * construction.
 */
package kd.epm.eb.common.utils.action;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

public class CommonAction {

    private AbstractFormPlugin plugin;

    public CommonAction(AbstractFormPlugin plugin) {
        this.plugin = plugin;
    }

    public AbstractFormPlugin getPlugin() {
        return plugin;
    }

    public IFormView getView() {
        return plugin.getView();
    }

    public IDataModel getModel() {
        return plugin.getView().getModel();
    }

    public IPageCache getPageCache() {
        return plugin.getPageCache();
    }

    public <T extends Control> T getControl(String keyString) {
        // This is an unchecked cast, so a control of the wrong type fails with a
        // ClassCastException at the caller's assignment, not here.
        return (T) plugin.getControl(keyString);
    }
}
