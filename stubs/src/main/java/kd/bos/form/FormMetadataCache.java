/* Stand-in for the host platform (kd.bos forms): a plain working replacement so the project builds and runs; not the platform's own code. */
package kd.bos.form;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.plugin.Plugin;
import kd.bos.runner.Registry;

/**
 * Form settings by form id. A form that nobody registered is its own entity (form id = entity id),
 * with no application.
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
			return config;
		});
	}
}
