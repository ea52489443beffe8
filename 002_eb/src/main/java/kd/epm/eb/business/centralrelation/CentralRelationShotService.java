package kd.epm.eb.business.centralrelation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.centralrelation.CentralRelationRecord;
import kd.epm.eb.common.utils.CollectionUtils;

/**
 * Snapshots of the central relations (eb_centralrelation) that a central approval bill was split
 * by: when the child bills are made, each gets a copy of the records in force of the schemes
 * (eb_centralrelationshot), so later changes of the relations don't change what the bill covers.
 */
public class CentralRelationShotService {

    public static final String SHOT = "eb_centralrelationshot";

    /**
     * A new instance is returned on each call, which works because the class holds no state.
     */
    public static CentralRelationShotService getInstance() {
        return new CentralRelationShotService();
    }

    /**
     * Keeps the records in force of the schemes for each of the bills.
     */
    public void saveCentralRelationShot(Set<Long> centralSchemaIds, Set<Long> approveBillIds) {
        // With no schemes or no bills, nothing is read and nothing is saved.
        if (CollectionUtils.isEmpty(centralSchemaIds) || CollectionUtils.isEmpty(approveBillIds)) {
            return;
        }
        Map<Long, List<CentralRelationRecord>> records = CentralRelationService.getInstance()
                .getCentralRelationRecords(centralSchemaIds, true);
        List<DynamicObject> shots = new ArrayList<>(16);
        // Every bill gets a copy of every record of every scheme, with no matching between them.
        // For example, 2 bills and 3 records give 6 rows.
        for (Long approveBillId : approveBillIds) {
            for (List<CentralRelationRecord> schemeRecords : records.values()) {
                for (CentralRelationRecord record : schemeRecords) {
                    DynamicObject shot = BusinessDataServiceHelper.newDynamicObject(SHOT);
                    shot.set("approvebill", approveBillId);
                    shot.set("scheme", record.getSchemeId());
                    shot.set("entity", record.getEntityId());
                    shot.set("entryseq", record.getSeq());
                    shot.set("meminfojson", record.getCentralDimMemberInfoJson());
                    // The time is read once per row, so the rows of one call may carry slightly
                    // different create dates.
                    shot.set("createdate", TimeServiceHelper.now());
                    shots.add(shot);
                }
            }
        }
        // All rows are saved in one call. If the schemes have no records, an empty array is
        // passed.
        SaveServiceHelper.save(shots.toArray(new DynamicObject[0]));
    }
}
