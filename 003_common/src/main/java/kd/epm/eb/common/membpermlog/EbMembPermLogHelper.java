/*
 * Batch-inserts member permission log objects as rows of t_eb_membpermoplog on the epm route,
 * giving each row a new long id.
 */
package kd.epm.eb.common.membpermlog;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Writes member permission operations to t_eb_membpermoplog.
 */
public class EbMembPermLogHelper {

    private static final DBRoute route = new DBRoute("epm");

    private static final String insertSql = "insert into t_eb_membpermoplog(fid,fmodelid,fbizctrlrangeid,fdimshortnums,"
            + "fpermtype,foptype,ftargetuser,fopuser,foptime,floginfo) values(?,?,?,?,?,?,?,?,?,?)";

    public static void addOpLog(List<PermOpLogObj> logObjs) {
        // Null or empty input returns before any id is allocated or SQL is run.
        if (logObjs == null || logObjs.isEmpty()) {
            return;
        }
        List<Object[]> params = new ArrayList<>(logObjs.size());
        // All ids are fetched in one call, one per object; ids[i++] hands them out in list order.
        long[] ids = DB.genLongIds("t_eb_membpermoplog", logObjs.size());
        int i = 0;
        for (PermOpLogObj logObj : logObjs) {
            // Values follow the column order of insertSql; the enums are stored as their string
            // values, the Date becomes a java.sql.Timestamp with the same milliseconds, and a null
            // enum or time is written as SQL null.
            params.add(new Object[] {ids[i++], logObj.getModel(), logObj.getBcrId(), logObj.getDimShortNumStr(),
                    logObj.getPermType() == null ? null : logObj.getPermType().getValue(),
                    logObj.getOpType() == null ? null : logObj.getOpType().getValue(),
                    logObj.getTargetUser(), logObj.getOpUser(),
                    logObj.getOpTime() == null ? null : new Timestamp(logObj.getOpTime().getTime()),
                    logObj.getLogInfo()});
        }
        DB.executeBatch(route, insertSql, params);
    }
}
