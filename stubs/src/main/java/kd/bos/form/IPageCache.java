/* Stand-in for the host platform (kd.bos forms): a plain working replacement so the project builds and runs; not the platform's own code. */
package kd.bos.form;

import java.util.List;
import java.util.Map;

/** The string cache of one open page. */
public interface IPageCache {
	String get(String key);

	void put(String key, String value);

	void put(Map<String, String> values);

	void remove(String key);

	void batchRemove(List<String> keys);

	Map<String, String> getAll();

	void putBigObject(String key, String value);

	String getBigObject(String key);

	void saveChanges();
}
