/*
 * Fills the detail records of the given main permission records from query rows. addFilter limits
 * the query to their ids. dealRow places each row into its main record's array for that seq, at
 * the row's member position. Subclasses narrow which rows are kept by overriding accept.
 */
package kd.epm.eb.common.permission.policyUtils;

import java.util.Map;

import kd.bos.algo.Row;
import kd.epm.eb.common.permission.DetailPermSqlBuilder;
import kd.epm.eb.common.permission.IPermRecordSqlBuilder;
import kd.epm.eb.common.permission.pojo.DimMembPermDetailRecord;
import kd.epm.eb.common.permission.pojo.DimMembPermRecord;

/**
 * Fills the detail rows of the given main records: each row (seq) becomes an array with one
 * entry per dimension of the record, in member order.
 */
public class DetailRecordHandler extends AbstractDetailRecordHandler {

    protected final Map<Long, DimMembPermRecord> mainRecordMap;

    public DetailRecordHandler(Map<Long, DimMembPermRecord> mainRecordMap) {
        this.mainRecordMap = mainRecordMap;
    }

    @Override
    public void addFilter(DetailPermSqlBuilder sqlBuilder) {
        sqlBuilder.setMainIdsFilter(mainRecordMap.keySet());
    }

    @Override
    public void addSelFields(IPermRecordSqlBuilder sqlBuilder) {
        super.addSelFields(sqlBuilder);
        sqlBuilder.addSelFields("fentryid", "fmemberid", "fseq", "fmembtype", "fmembseq", "fviewid");
    }

    /**
     * Hook for subclasses; the base class keeps every row of a known main record.
     */
    protected boolean accept(Long mainId, Integer seq) {
        return true;
    }

    @Override
    public void dealRow(Row row) {
        Long mainId = getMainRowId(row);
        DimMembPermRecord mainRecord = mainRecordMap.get(mainId);
        Integer seq = getRowSeq(row);
        // Rows of main records not in the map, or rejected by accept, are dropped.
        if (mainRecord == null || !accept(mainId, seq)) {
            return;
        }
        int memberSeq = getMemberSeq(row);
        // Each seq gets one array, sized by the record's dimension count on first use and shared
        // by later rows of that seq.
        DimMembPermDetailRecord[] rowRecords = mainRecord.getAllDetailRecords()
                .computeIfAbsent(seq, key -> new DimMembPermDetailRecord[mainRecord.getDimCount()]);
        // A member position beyond the array grows it to position + 1 and puts the copy back in
        // the map; for example, 3 slots and member seq 4 give 5 slots, with old entries kept.
        if (memberSeq >= rowRecords.length) {
            DimMembPermDetailRecord[] larger = new DimMembPermDetailRecord[memberSeq + 1];
            System.arraycopy(rowRecords, 0, larger, 0, rowRecords.length);
            rowRecords = larger;
            mainRecord.getAllDetailRecords().put(seq, rowRecords);
        }
        // A later row with the same seq and member position overwrites the earlier one.
        rowRecords[memberSeq] = new DimMembPermDetailRecord(mainId, getId(row), getMemberId(row), getViewId(row),
                getPermVal(row), seq, isMember(row), memberSeq);
    }
}
