/* Stand-in for the host platform (kd.bos forms): a plain working replacement so the project builds and runs; not the platform's own code. */
package kd.bos.form.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.entity.datamodel.events.IDataModelChangeListener;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

/** The plug-ins of a view, in registration order; fires an event to each of them. */
public class FormViewPluginProxy implements IDataModelChangeListener {
	private final List<IFormPlugin> plugIns = new ArrayList<>();

	public List<IFormPlugin> getPlugIns() {
		return plugIns;
	}

	/** The plug-in of that name (its plug-in name or class name), or null. */
	public IFormPlugin getPlugin(String name) {
		for (IFormPlugin p : plugIns) {
			String pluginName = p instanceof AbstractFormPlugin ? ((AbstractFormPlugin) p).getPluginName() : p.getClass().getName();
			if (pluginName.equals(name) || p.getClass().getName().equals(name) || p.getClass().getSimpleName().equals(name)) {
				return p;
			}
		}
		return null;
	}

	public void registerPlugIn(IFormPlugin plugin) {
		plugIns.add(plugin);
	}

	/** Runs the event on every plug-in, in order. */
	public void fire(Consumer<IFormPlugin> event) {
		for (IFormPlugin p : new ArrayList<>(plugIns)) {
			event.accept(p);
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		fire(p -> p.propertyChanged(e));
	}
}
