/*
 * Copies one EAS base data table into this database as a complete new table under its sync table
 * name.
 */
package kd.epm.eb.business.easupgrade.sync;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.easupgrade.utils.EASDimUpgradeUtils;

/**
 * EAS 基础资料同步：把 EAS 库的基础资料表整表复制到本库的同步表
 */
public class BaseDataSyncImpl {

    private static final Log log = LogFactory.getLog(BaseDataSyncImpl.class);

    /** EAS 库的路由 */
    public static final String EAS_ROUTE = "epm_eas";

    public void startSync(long easdbid, String syncTable) {
        // A name that is not a sync table of this EAS database gives null, and the copy is skipped
        // with a warning, as it is when the source table is missing on the EAS route.
        String easTable = EASDimUpgradeUtils.getEasTable(easdbid, syncTable);
        if (easTable == null || !DB.exitsTable(DBRoute.of(EAS_ROUTE), easTable)) {
            log.warn("eas sync skipped, no source table for " + syncTable);
            return;
        }
        // An existing copy is dropped first, so each sync rebuilds the table from the source's
        // current columns and rows instead of adding to it.
        if (DB.exitsTable(DBRoute.of("epm"), syncTable)) {
            DB.execute(DBRoute.of("epm"), "drop table " + syncTable);
        }
        DB.execute(DBRoute.of("epm"), "create table " + syncTable + " as select * from " + easTable);
    }
}
