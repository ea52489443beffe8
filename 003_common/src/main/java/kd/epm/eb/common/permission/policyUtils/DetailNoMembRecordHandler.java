package kd.epm.eb.common.permission.policyUtils;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Row;
import kd.epm.eb.common.permission.DetailPermSqlBuilder;
import kd.epm.eb.common.permission.enums.DimMembPermType;

/**
 * Reads the detail rows of the given main records without their members, and gives back the
 * values kept for the main records that hold the right to give permission.
 */
public class DetailNoMembRecordHandler<V> extends AbstractDetailRecordHandler {

    private final Map<Long, V> mainRecordValues;

    private final Set<V> values = new HashSet<>(16);

    public DetailNoMembRecordHandler(Map<Long, V> mainRecordValues) {
        this.mainRecordValues = mainRecordValues;
    }

    @Override
    public void addFilter(DetailPermSqlBuilder sqlBuilder) {
        // Only the listed main records are read.
        sqlBuilder.setMainIdsFilter(mainRecordValues.keySet());
    }

    @Override
    public void dealRow(Row row) {
        Long mainId = getMainRowId(row);
        // A value shared by several records is kept once in the set.
        if (mainRecordValues.containsKey(mainId) && DimMembPermType.GIVE.hasPerm(getPermVal(row))) {
            values.add(mainRecordValues.get(mainId));
        }
    }

    @Override
    public <T> T getResult() {
        return (T) values;
    }
}
