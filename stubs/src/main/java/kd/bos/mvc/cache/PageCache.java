/* Stand-in for the host platform (kd.bos forms): a plain working replacement so the project builds and runs; not the platform's own code. */
package kd.bos.mvc.cache;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IPageCache;

/** The page cache of one view, in memory for the life of the view. */
public class PageCache implements IPageCache {
	private final String pageId;
	private final Map<String, String> values = new LinkedHashMap<>();
	private final Map<String, String> bigObjects = new LinkedHashMap<>();

	public PageCache(String pageId) {
		this.pageId = pageId;
	}

	public String getPageId() {
		return pageId;
	}

	@Override
	public String get(String key) {
		return values.get(key);
	}

	@Override
	public void put(String key, String value) {
		if (value == null) {
			values.remove(key);
		} else {
			values.put(key, value);
		}
	}

	@Override
	public void put(Map<String, String> map) {
		for (Map.Entry<String, String> e : map.entrySet()) {
			put(e.getKey(), e.getValue());
		}
	}

	@Override
	public void remove(String key) {
		values.remove(key);
	}

	@Override
	public void batchRemove(List<String> keys) {
		for (String key : keys) {
			values.remove(key);
		}
	}

	@Override
	public Map<String, String> getAll() {
		return new LinkedHashMap<>(values);
	}

	@Override
	public void putBigObject(String key, String value) {
		if (value == null) {
			bigObjects.remove(key);
		} else {
			bigObjects.put(key, value);
		}
	}

	@Override
	public String getBigObject(String key) {
		return bigObjects.get(key);
	}

	@Override
	public void saveChanges() {
		// held in memory: nothing to flush
	}
}
