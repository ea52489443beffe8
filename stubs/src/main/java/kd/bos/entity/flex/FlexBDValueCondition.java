// Part of the host platform stand-in (stubs/, see README): not the platform's own code.
package kd.bos.entity.flex;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.filter.FilterCondition;

/**
 * Stand-in for the host platform's value condition of a flexible (assistant) field, stored as
 * JSON: the filter on the base data and its description.
 */
public class FlexBDValueCondition implements Serializable {

	private static final long serialVersionUID = 1L;

	private FilterCondition filterCondition;
	private LocaleString description;

	public FilterCondition getFilterCondition() {
		return filterCondition;
	}

	public void setFilterCondition(FilterCondition filterCondition) {
		this.filterCondition = filterCondition;
	}

	public LocaleString getDescription() {
		return description;
	}

	public void setDescription(LocaleString description) {
		this.description = description;
	}
}
