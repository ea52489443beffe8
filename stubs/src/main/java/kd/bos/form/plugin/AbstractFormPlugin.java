/* Stand-in for the host platform (kd.bos forms): a plain working replacement so the project builds and runs; not the platform's own code. */
package kd.bos.form.plugin;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;

/** The base of a form plug-in: its view, model, page cache and controls, and click listening. */
public abstract class AbstractFormPlugin implements IFormPlugin {
	private IFormView view;
	private String pluginName;

	@Override
	public void setView(IFormView view) {
		this.view = view;
	}

	@Override
	public IFormView getView() {
		return view;
	}

	@Override
	public void setPluginName(String name) {
		this.pluginName = name;
	}

	public String getPluginName() {
		return pluginName == null ? getClass().getName() : pluginName;
	}

	public IDataModel getModel() {
		return view.getModel();
	}

	public IPageCache getPageCache() {
		return view.getPageCache();
	}

	public <T extends Control> T getControl(String key) {
		return view.getControl(key);
	}

	/** This plug-in listens to clicks of these controls. */
	public void addClickListeners(String... keys) {
		for (String key : keys) {
			Control c = getControl(key);
			if (c != null) {
				c.addClickListener(this);
			}
		}
	}

	/** This plug-in listens to item clicks of these toolbars. */
	public void addItemClickListeners(String... keys) {
		for (String key : keys) {
			Control c = getControl(key);
			if (c != null) {
				c.addItemClickListener(this);
			}
		}
	}
}
