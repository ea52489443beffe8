/*
 * Matches when a row's field value is one of the given values.
 */
package kd.epm.eb.business.dataintegration.executor;

import java.util.Set;

/**
 * 成员在给定成员中
 */
public class DimMapInConditionExecutor extends DimMapConditionExecutor {

    public DimMapInConditionExecutor(String fieldKey, Set<String> values) {
        super(fieldKey, values);
    }

    @Override
    protected boolean match(String fieldValue) {
        // A missing field never matches. Under rollback it therefore passes as "not in".
        return fieldValue != null && values.contains(fieldValue);
    }
}
