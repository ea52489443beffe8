/*
 * Narrows DetailRecordHandler to chosen rows: only detail rows whose seq is listed for their main
 * record id are filled into that record.
 */
package kd.epm.eb.common.permission.policyUtils;

import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.permission.pojo.DimMembPermRecord;

/**
 * Fills only the given rows (seq) of each main record.
 */
public class DetailRecord4SeqHandler extends DetailRecordHandler {

    private final Map<Long, Set<Integer>> mainIdRowSeqMap;

    public DetailRecord4SeqHandler(Map<Long, DimMembPermRecord> mainRecordMap, Map<Long, Set<Integer>> mainIdRowSeqMap) {
        super(mainRecordMap);
        this.mainIdRowSeqMap = mainIdRowSeqMap;
    }

    @Override
    protected boolean accept(Long mainId, Integer seq) {
        // A main id with no entry, or a seq not in its set, is rejected and the row skipped.
        Set<Integer> seqs = mainIdRowSeqMap.get(mainId);
        return seqs != null && seqs.contains(seq);
    }
}
