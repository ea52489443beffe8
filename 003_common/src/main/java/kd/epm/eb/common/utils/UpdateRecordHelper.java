package kd.epm.eb.common.utils;

import java.sql.Timestamp;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.epm.eb.common.constant.BgBaseConstant;

/**
 * Records of one-time data upgrades (table t_eb_updaterecord: key, version, description, time), so
 * that an upgrade step runs once per key.
 */
public class UpdateRecordHelper {

    /** True when the key has a record (any version). */
    public static boolean isUpdated(String key) {
        return isUpdated(key, null, false);
    }

    /**
     * True when the key has a record; with sameVersion only a record of that version counts.
     */
    public static boolean isUpdated(String key, String version, boolean sameVersion) {
        if (key == null) {
            return false;
        }
        String sql = "select fkey from t_eb_updaterecord where fkey = ?";
        Object[] params = new Object[]{key};
        // With sameVersion and a null version, "fversion = null" matches no row in SQL, so the
        // result is false.
        if (sameVersion) {
            sql += " and fversion = ?";
            params = new Object[]{key, version};
        }
        // Only the existence of a row is checked. The data set is closed on return.
        try (DataSet ds = DB.queryDataSet("isUpdated", BgBaseConstant.epm, sql, params)) {
            return ds != null && ds.hasNext();
        }
    }

    /** Writes the record of the key; with replace an earlier record of the key is removed first. */
    public static void addRecord(String key, String desc, String version, boolean replace) {
        // A null key writes nothing.
        if (key == null) {
            return;
        }
        // The delete runs before the insert, so with replace only the new record of the key
        // remains.
        if (replace) {
            DB.execute(BgBaseConstant.epm, "delete from t_eb_updaterecord where fkey = ?", key);
        }
        DB.execute(BgBaseConstant.epm,
                "insert into t_eb_updaterecord(fkey, fversion, fdesc, fcreatetime) values (?, ?, ?, ?)",
                key, version, desc, new Timestamp(System.currentTimeMillis()));
    }
}
