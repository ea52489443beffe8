// Part of the host platform stand-in (stubs/, see README): not the platform's own code.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host platform's event in which an operation plug-in names the fields it needs
 * on the data entities (entry fields as "entry.field").
 */
public class PreparePropertysEventArgs {

	private final List<String> fieldKeys = new ArrayList<>();

	public List<String> getFieldKeys() {
		return fieldKeys;
	}
}
