package kd.epm.eb.common.bgmddatalock.v2;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.bgmddatalock.BgmdDataLockService;
import kd.epm.eb.common.bgmddatalock.IBgmdDataLockCache;

/**
 * Data lock service: the lock cases of a model, their release, and the refresh of what is read
 * when lock rules change.
 */
public class DataLockService {

    private static final DataLockService INSTANCE = new DataLockService();

    public static DataLockService getInstance() {
        return INSTANCE;
    }

    public IBgmdDataLockCache getDataLockCache(Long modelId, Long bizModelId) {
        return BgmdDataLockService.getInstance().getDataLockCache(modelId, bizModelId);
    }

    /**
     * Releases the lock cases that the audit trail set on the organization's data of the version,
     * data type and period: their status goes back to "0".
     */
    public void unLock(OperationResult operationResult, Long modelId, Long bizModelId, Long orgViewId, Long versionId,
                       Long datatypeId, Long auditTrailId, String entityNumber, Long periodId) {
        // Every condition must match. Only cases still at "1" are loaded, so a repeated call finds
        // nothing more to release.
        QFilter filter = new QFilter("model", "=", modelId).and("status", "=", "1")
                .and("audittrail", "=", auditTrailId).and("version", "=", versionId)
                .and("datatype", "=", datatypeId).and("period", "=", periodId)
                .and("entitynumber", "=", entityNumber);
        DynamicObject[] cases = BusinessDataServiceHelper.load(BgmdDataLockService.DATA_LOCK_CASE,
                "id,status", filter.toArray());
        // Saving and clearing happen only when something was released.
        if (cases.length > 0) {
            for (DynamicObject lockCase : cases) {
                lockCase.set("status", "0");
            }
            SaveServiceHelper.save(cases);
            // Cleared after the save so the next read sees status "0". Clearing first would let a
            // read in between cache the old locked state again.
            BgmdDataLockService.getInstance().clearCache(modelId);
        }
        // Reported as success even when no case matched.
        if (operationResult != null) {
            operationResult.setSuccess(true);
        }
    }

    /**
     * The lock rules of the model changed (a dimension's members, datasets): what was read is
     * dropped and read again on the next use.
     */
    public void updateLockRuleAsync(String dimensionNumber, List<Long> datasetIds, Long modelId) {
        // Neither the dimension nor the datasets narrow this: every cached business model of the
        // model is dropped.
        BgmdDataLockService.getInstance().clearCache(modelId);
    }
}
