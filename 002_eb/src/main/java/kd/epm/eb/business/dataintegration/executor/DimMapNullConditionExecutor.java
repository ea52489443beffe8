/*
 * Matches when a row's field is missing, empty or blank.
 */
package kd.epm.eb.business.dataintegration.executor;

import java.util.Set;

/**
 * 字段为空
 */
public class DimMapNullConditionExecutor extends DimMapConditionExecutor {

    public DimMapNullConditionExecutor(String fieldKey, Set<String> values) {
        super(fieldKey, values);
    }

    @Override
    protected boolean match(String fieldValue) {
        // The values set is ignored. Whitespace-only text such as "  " counts as empty.
        return fieldValue == null || fieldValue.trim().isEmpty();
    }
}
