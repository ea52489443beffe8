/*
 * Holds the inputs of one batch save of member permission records. The main record ids in
 * refMainRecord are the ones the save removes, toSaveMainRecord holds the records it writes, and
 * the target users, dimension group numbers and business control range ids together with the model
 * id and operation type tell whom it concerns.
 */
package kd.epm.eb.common.permission.pojo;

import java.util.List;
import java.util.Set;

import kd.epm.eb.common.membpermlog.MembPermOpType;

/**
 * What a batch save of member permissions replaces and writes, and whom it concerns.
 */
public class BatchPermSaveArgs {

    /**
     * Ids of existing main records; logInfo counts them as deletions.
     */
    private final Set<Long> refMainRecord;
    private final List<DimMembPermRecord> toSaveMainRecord;
    private final Set<Long> targetUserIds;
    private final Set<String> targetDimGroupNumbers;
    private final Set<Long> targetBCRIds;
    private final Long modelId;
    private final MembPermOpType permOpType;
    /**
     * Not final, but nothing here changes it after the constructor.
     */
    private String logInfo;

    public BatchPermSaveArgs(Set<Long> refMainRecord, List<DimMembPermRecord> toSaveMainRecord, Set<Long> targetUserIds,
                             Set<String> targetDimGroupNumbers, Set<Long> targetBCRIds, Long modelId,
                             MembPermOpType permOpType) {
        this.refMainRecord = refMainRecord;
        this.toSaveMainRecord = toSaveMainRecord;
        this.targetUserIds = targetUserIds;
        this.targetDimGroupNumbers = targetDimGroupNumbers;
        this.targetBCRIds = targetBCRIds;
        this.modelId = modelId;
        this.permOpType = permOpType;
        // Null collections count as zero: three records and a null id set give
        // "recordSize:3,delMainRecordSize:0".
        this.logInfo = "recordSize:" + (toSaveMainRecord == null ? 0 : toSaveMainRecord.size())
                + ",delMainRecordSize:" + (refMainRecord == null ? 0 : refMainRecord.size());
    }

    public Set<Long> getRefMainRecord() {
        return refMainRecord;
    }

    public List<DimMembPermRecord> getToSaveMainRecord() {
        return toSaveMainRecord;
    }

    public Set<Long> getTargetUserIds() {
        return targetUserIds;
    }

    public Set<String> getTargetDimGroupNumbers() {
        return targetDimGroupNumbers;
    }

    public Set<Long> getTargetBCRIds() {
        return targetBCRIds;
    }

    public Long getModelId() {
        return modelId;
    }

    public MembPermOpType getPermOpType() {
        return permOpType;
    }

    public String getLogInfo() {
        return logInfo;
    }
}
