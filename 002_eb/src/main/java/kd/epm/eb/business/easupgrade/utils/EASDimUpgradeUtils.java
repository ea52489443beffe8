/*
 * Converts between EAS table names and their sync table names, and recognises EAS custom dimension
 * fields.
 */
package kd.epm.eb.business.easupgrade.utils;

import java.util.regex.Pattern;

/**
 * EAS 维度升级工具：同步表命名、自定义维度字段
 */
public class EASDimUpgradeUtils {

    /** 同步表的前缀：t_eb_eas{EAS库ID}_{EAS表} */
    public static final String SYNC_TABLE_PREFIX = "t_eb_eas";

    /**
     * (?i) ignores case and matches() needs the whole string: f2, F10 and 10 match, while f and fa
     * do not.
     */
    private static final Pattern CUSTOM_DIM = Pattern.compile("(?i)f?\\d+");

    private EASDimUpgradeUtils() {
    }

    /**
     * EAS 表在本库中的同步表
     */
    public static String getSyncTable(long easdbid, String easTable) {
        // For example, getSyncTable(12, "T_BD_CURRENCY") gives t_eb_eas12_t_bd_currency.
        return SYNC_TABLE_PREFIX + easdbid + "_" + easTable.toLowerCase();
    }

    /**
     * 同步表对应的 EAS 表，不是该 EAS 库的同步表时为 null
     */
    public static String getEasTable(long easdbid, String syncTable) {
        // The trailing underscore stops database 1 from matching a table of database 12. The
        // result is uppercased, so the round trip gives T_BD_CURRENCY.
        String prefix = SYNC_TABLE_PREFIX + easdbid + "_";
        if (syncTable == null || !syncTable.toLowerCase().startsWith(prefix)) {
            return null;
        }
        return syncTable.substring(prefix.length()).toUpperCase();
    }

    /**
     * EAS 自定义维度字段：f 加序号（如 f2、f10），或只有序号
     */
    public static boolean isCustomDim(String field) {
        return field != null && CUSTOM_DIM.matcher(field).matches();
    }
}
