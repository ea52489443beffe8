/*
 * Matches when a row's field value is the single value given.
 */
package kd.epm.eb.business.dataintegration.executor;

import java.util.Set;

/**
 * 成员等于给定成员（给定一个成员）
 */
public class DimMapEqualsConditionExecutor extends DimMapConditionExecutor {

    public DimMapEqualsConditionExecutor(String fieldKey, Set<String> values) {
        super(fieldKey, values);
    }

    @Override
    protected boolean match(String fieldValue) {
        // A set with zero values, or with two or more, never matches, whatever the field holds.
        return fieldValue != null && values.size() == 1 && values.contains(fieldValue);
    }
}
