// Part of the host platform stand-in (stubs/, see README): not the platform's own code.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the host platform's builder that turns a stored {@link FilterCondition} into
 * QFilters on an entity: one QFilter per row, and their join by each row's logic.
 */
public class FilterBuilder {

	private final MainEntityType entityType;
	private final FilterCondition condition;
	private List<QFilter> qFilters;
	private QFilter qFilter;

	/**
	 * This stub ignores ignoreInvalidField, unlike the platform: fields are not checked against
	 * the entity, so every row gives a QFilter.
	 */
	public FilterBuilder(MainEntityType entityType, FilterCondition condition, boolean ignoreInvalidField) {
		this.entityType = entityType;
		this.condition = condition;
	}

	public MainEntityType getEntityType() {
		return entityType;
	}

	public void buildFilter(boolean ignoreEmptyValue) {
		qFilters = null;
		qFilter = null;
		if (condition == null || condition.getFilterRow().isEmpty()) {
			return;
		}
		List<QFilter> list = new ArrayList<>();
		QFilter joined = null;
		for (SimpleFilterRow row : condition.getFilterRow()) {
			List<Object> values = row.getValue();
			if (ignoreEmptyValue && (values == null || values.isEmpty()) && !"is null".equalsIgnoreCase(row.getCompareType())
					&& !"is not null".equalsIgnoreCase(row.getCompareType())) {
				continue;
			}
			Object value = values == null || values.isEmpty() ? null
					: "in".equalsIgnoreCase(row.getCompareType()) || "not in".equalsIgnoreCase(row.getCompareType()) ? values : values.get(0);
			QFilter f = new QFilter(row.getFieldName(), row.getCompareType(), value);
			list.add(f);
			if (joined == null) {
				joined = f.copy();
			} else if ("or".equalsIgnoreCase(row.getLogic())) {
				joined = joined.or(f);
			} else {
				joined = joined.and(f);
			}
		}
		if (!list.isEmpty()) {
			qFilters = list;
			qFilter = joined;
		}
	}

	/** The rows' filters, or null when the condition gave none. */
	public List<QFilter> getQFilters() {
		return qFilters;
	}

	/** The rows' filters joined into one, or null when the condition gave none. */
	public QFilter getQFilter() {
		return qFilter;
	}
}
