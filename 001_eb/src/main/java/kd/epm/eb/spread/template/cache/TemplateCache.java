package kd.epm.eb.spread.template.cache;

import java.util.HashMap;
import java.util.Map;

import kd.epm.eb.spread.template.ITemplateModel;

/**
 * Template models read during one request, kept for the request's thread; a form clears it when
 * it is done with the request.
 */
public class TemplateCache {

	/**
	 * withInitial gives each thread its own empty map on first use.
	 */
	private static final ThreadLocal<Map<Long, ITemplateModel>> CURRENT = ThreadLocal.withInitial(HashMap::new);

	/**
	 * On pooled threads, skipping this leaves the models in place for the next request served on
	 * the same thread.
	 */
	public static void remove() {
		CURRENT.remove();
	}
}
