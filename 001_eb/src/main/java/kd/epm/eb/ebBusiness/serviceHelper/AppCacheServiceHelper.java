package kd.epm.eb.ebBusiness.serviceHelper;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.serialization.SerializationUtils;

/**
 * The application's shared cache (region "epm"): values kept as JSON text by key, and the
 * template dispense entry of each model.
 */
public class AppCacheServiceHelper {

	private static final String REGION = "epm";

	private static final String TEMPLATE_DISPENSE = "eb_templatedispense";

	private static DistributeSessionlessCache cache() {
		return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(REGION);
	}

	public static void put(String key, Object value) {
		// Putting null removes the key, so get then answers null as if nothing was ever put.
		if (value == null) {
			cache().remove(key);
			return;
		}
		cache().put(key, SerializationUtils.toJsonString(value));
	}

	public static <T> T get(String key, Class<T> type) {
		String text = cache().get(key);
		// type must be one the JSON text can be read back into.
		return text == null ? null : SerializationUtils.fromJsonString(text, type);
	}

	public static void remove(String key) {
		cache().remove(key);
	}

	/**
	 * Drops what was cached about dispensing templates in the model.
	 */
	public static void removeTemplateDispenseCache(String modelNum) {
		// For modelNum "M01" the key is "eb_templatedispense_M01".
		cache().remove(TEMPLATE_DISPENSE + "_" + modelNum);
	}
}
