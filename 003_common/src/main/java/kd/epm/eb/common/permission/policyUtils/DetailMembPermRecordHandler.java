/*
 * Collects, from permission detail rows, the {main id, seq} pairs of rows that hold any of the
 * given members. addFilter narrows the query to those members and, when set, to those views.
 * dealRow keeps only rows that isMember accepts and drops repeated pairs, and getResult returns
 * the list.
 */
package kd.epm.eb.common.permission.policyUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.Row;
import kd.epm.eb.common.permission.DetailPermSqlBuilder;
import kd.epm.eb.common.permission.IPermRecordSqlBuilder;

/**
 * Finds the rows that hold any of the given members (in the given views): the result is one
 * {main id, seq} pair per such row.
 */
public class DetailMembPermRecordHandler extends AbstractDetailRecordHandler {

    private final Collection<Long> memberIds;

    private Collection<Long> viewIds;

    /**
     * Keys of the form mainId_seq already added, such as 1001_2; they keep the list free of
     * duplicates.
     */
    private final Set<String> seen = new HashSet<>(16);

    private final List<Object[]> rows = new ArrayList<>(16);

    public DetailMembPermRecordHandler(Collection<Long> memberIds) {
        this.memberIds = memberIds;
    }

    /**
     * Must be called before addFilter for the view filter to apply.
     */
    public void setViewIds(Collection<Long> viewIds) {
        this.viewIds = viewIds;
    }

    @Override
    public void addFilter(DetailPermSqlBuilder sqlBuilder) {
        sqlBuilder.setMemberIdsFilter(memberIds);
        // Null or empty view ids leave the query unfiltered by view.
        if (viewIds != null && !viewIds.isEmpty()) {
            sqlBuilder.setViewIdsFilter(viewIds);
        }
    }

    @Override
    public void addSelFields(IPermRecordSqlBuilder sqlBuilder) {
        sqlBuilder.addSelFields("fid", "fseq", "fmembtype");
    }

    @Override
    public void dealRow(Row row) {
        if (!isMember(row)) {
            return;
        }
        Long mainId = getMainRowId(row);
        Integer seq = getRowSeq(row);
        // Two detail rows of the same record and seq, such as main 1001 seq 2 for two members,
        // give one pair, kept in first-seen order.
        if (seen.add(mainId + "_" + seq)) {
            rows.add(new Object[] {mainId, seq});
        }
    }

    @Override
    public <T> T getResult() {
        return (T) rows;
    }
}
