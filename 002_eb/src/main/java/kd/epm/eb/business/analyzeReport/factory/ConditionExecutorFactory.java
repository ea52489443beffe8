/*
 * Combines a list of conditions into one predicate that holds only when every converted condition
 * holds.
 */
package kd.epm.eb.business.analyzeReport.factory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.epm.eb.business.analyzeReport.execute.ConditionExecutor;

/**
 * 条件执行器工厂：每个条件由 creator 生成执行器，一组条件须全部满足
 */
public class ConditionExecutorFactory {

    private ConditionExecutorFactory() {
    }

    public static <T> ConditionExecutor getExecutor(List<T> conditions, Function<Object, ? extends ConditionExecutor> creator) {
        // The conditions list must not be null; an empty list is allowed.
        List<ConditionExecutor> executors = new ArrayList<>(conditions.size());
        for (T condition : conditions) {
            ConditionExecutor executor = creator.apply(condition);
            // A condition that the creator maps to null is dropped instead of causing a failure,
            // so it adds no test.
            if (executor != null) {
                executors.add(executor);
            }
        }
        return new AndExecutor(executors);
    }

    private static class AndExecutor implements ConditionExecutor {

        private final List<ConditionExecutor> executors;

        AndExecutor(List<ConditionExecutor> executors) {
            this.executors = executors;
        }

        @Override
        public boolean execute(Map<String, Object> rowData) {
            // Stops at the first executor that fails. An empty list accepts every row; this
            // happens when there are no conditions or when all of them were mapped to null.
            for (ConditionExecutor executor : executors) {
                if (!executor.execute(rowData)) {
                    return false;
                }
            }
            return true;
        }
    }
}
