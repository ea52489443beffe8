/*
 * Builds one multi-language text from the EAS columns named by a field plus a language suffix.
 */
package kd.epm.eb.business.easupgrade.utils;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.LocaleString;

/**
 * EAS 升级工具
 */
public class EASUpgradeUtils {

    private EASUpgradeUtils() {
    }

    /**
     * EAS 多语言字段（{field}_l1 简体中文、_l2 英文、_l3 繁体中文）组成的多语言文本
     */
    public static LocaleString getLocaleStr(Row row, String field) {
        LocaleString localeString = new LocaleString();
        setItem(localeString, "zh_CN", row.getString(field + "_l1"));
        setItem(localeString, "en_US", row.getString(field + "_l2"));
        setItem(localeString, "zh_TW", row.getString(field + "_l3"));
        return localeString;
    }

    private static void setItem(LocaleString localeString, String lang, String value) {
        // A null column leaves that language out instead of storing null, so only languages with
        // text appear.
        if (value != null) {
            localeString.setItem(lang, value);
        }
    }
}
