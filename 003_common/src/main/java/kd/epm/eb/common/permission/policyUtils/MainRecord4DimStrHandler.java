package kd.epm.eb.common.permission.policyUtils;

import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.Row;
import kd.epm.eb.common.permission.IPermRecordSqlBuilder;

/**
 * Gathers the dimension strings of the main permission records of one business control range
 * (all ranges when it is null).
 */
public class MainRecord4DimStrHandler implements IPermRecordHandler {

    private final Long bizCtrlRangeId;

    /**
     * A set, so records that share a dimension string are kept once.
     */
    private final Set<String> result = new HashSet<>(16);

    public MainRecord4DimStrHandler(Long bizCtrlRangeId) {
        this.bizCtrlRangeId = bizCtrlRangeId;
    }

    @Override
    public <T> T getResult() {
        return (T) result;
    }

    @Override
    public void addSelFields(IPermRecordSqlBuilder sqlBuilder) {
        sqlBuilder.addSelFields("fdimshortnums", "fbizctrlrangeid");
    }

    @Override
    public void addFilter(IPermRecordSqlBuilder sqlBuilder) {
        // Filters on the range id given to the constructor; it cannot change afterwards.
        sqlBuilder.addFilter("fbizctrlrangeid", bizCtrlRangeId);
    }

    @Override
    public void dealRow(Row row) {
        // The string goes in as the row gives it; a null is kept like any other value.
        result.add(row.getString("fdimshortnums"));
    }
}
