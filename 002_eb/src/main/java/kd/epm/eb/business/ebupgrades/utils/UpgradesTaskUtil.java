/*
 * Copies chosen rows of a table on the "epm" route into a matching _bak table and restores them
 * from it, each operation inside one transaction. The backup table is created on first use from
 * the source table's columns. Both copies use SELECT *, so the two tables must keep identical
 * column order.
 */
package kd.epm.eb.business.ebupgrades.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 升级任务的数据备份与回滚：表 xxx 的数据备份在 xxx_bak（列与原表相同，缺少时按原表建出）
 */
public class UpgradesTaskUtil {
    private static final Log log = LogFactory.getLog(UpgradesTaskUtil.class);
    private static final DBRoute route = DBRoute.of("epm");
    /**
     * Size of each IN list. For example, 1,200 ids run as batches of 500, 500 and 200, each batch
     * with its own DELETE and INSERT.
     */
    private static final int BATCH = 500;

    private static class InnerClass {
        private static final UpgradesTaskUtil instance = new UpgradesTaskUtil();
    }

    public static UpgradesTaskUtil getInstance() {
        return InnerClass.instance;
    }

    private UpgradesTaskUtil() {
    }

    /**
     * 把主键在 ids 中的行备份到 tableName_bak，先删掉这些主键已有的备份
     */
    public void backupsDataByIds(String tableName, Collection<Long> ids, String pkField) {
        if (ids == null || ids.isEmpty()) {
            return;
        }
        String bakTable = getBakTable(tableName);
        List<Long> idList = new ArrayList<>(ids);
        try (TXHandle tx = TX.required()) {
            try {
                for (int start = 0; start < idList.size(); start += BATCH) {
                    List<Long> batch = idList.subList(start, Math.min(start + BATCH, idList.size()));
                    // One placeholder per id: three ids give "?,?,?", and the same parameters bind
                    // both statements.
                    String in = String.join(",", Collections.nCopies(batch.size(), "?"));
                    Object[] params = batch.toArray();
                    // Deleting the existing backups of these keys first makes a repeated backup
                    // replace rows instead of duplicating them.
                    DB.update(route, "DELETE FROM " + bakTable + " WHERE " + pkField + " IN (" + in + ")", params);
                    DB.update(route, "INSERT INTO " + bakTable + " SELECT * FROM " + tableName + " WHERE " + pkField + " IN (" + in + ")", params);
                }
            } catch (Throwable e) {
                // A failure in any batch rolls back every earlier batch of the same transaction.
                // It then surfaces as a KDBizException that carries the original message.
                tx.markRollback();
                log.error("backupsDataByIds:" + tableName, e);
                throw new KDBizException(e.getMessage());
            }
        }
    }

    /**
     * 用 tableName_bak 中满足条件的行替换 tableName 中满足同一条件的行
     */
    public void rollDataFromBak(String tableName, String whereSql) {
        String bakTable = getBakTable(tableName);
        try (TXHandle tx = TX.required()) {
            try {
                // One condition picks both the live rows to delete and the backup rows to copy
                // back, so a matching live row with no backup is removed and not restored.
                DB.update(route, "DELETE FROM " + tableName + " WHERE " + whereSql);
                DB.update(route, "INSERT INTO " + tableName + " SELECT * FROM " + bakTable + " WHERE " + whereSql);
            } catch (Throwable e) {
                tx.markRollback();
                log.error("rollDataFromBak:" + tableName, e);
                throw new KDBizException(e.getMessage());
            }
        }
    }

    private String getBakTable(String tableName) {
        String bakTable = tableName + "_bak";
        if (!DB.exitsTable(route, bakTable)) {
            // The always-false condition copies the column structure without any rows.
            DB.execute(route, "CREATE TABLE " + bakTable + " AS SELECT * FROM " + tableName + " WHERE 1 = 0");
        }
        return bakTable;
    }
}
