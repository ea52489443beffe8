/* Stand-in for the host platform (kd.bos forms): a plain working replacement so the project builds and runs; not the platform's own code. */
package kd.bos.form;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.plugin.Plugin;
import kd.bos.runner.Registry;

/**
 * Form settings by form id, from the parts' eb-registry.json: its plug-ins and declared controls; a
 * form is its own entity (form id = entity id) and belongs to that entity's application.
 */
public class FormMetadataCache {
	private static final Map<String, FormConfig> CONFIGS = new ConcurrentHashMap<>();

	private FormMetadataCache() {
	}

	public static void register(FormConfig config) {
		CONFIGS.put(config.getFormId(), config);
	}

	public static FormConfig getFormConfig(String formId) {
		return CONFIGS.computeIfAbsent(formId, id -> {
			FormConfig config = new FormConfig(id, id, null);
			// the form's plug-ins as the parts' eb-registry.json name them
			for (String className : Registry.get().formPlugins(id)) {
				config.getPlugins().add(new Plugin(className, true));
			}
			config.getControlTypes().putAll(Registry.get().formControls(id));
			// a form belongs to the application of its entity
			Registry.Entity entity = Registry.get().entity(id);
			config.setBizAppNumber(entity == null ? null : entity.app);
			return config;
		});
	}
}
