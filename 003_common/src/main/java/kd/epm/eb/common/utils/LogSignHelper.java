/*
 * Reads the comma-separated sign list stored under a group number in t_eb_param and tells whether
 * a given sign is on. needLog runs the query again on every call, because nothing here keeps the
 * result.
 */
package kd.epm.eb.common.utils;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.epm.eb.common.constant.BgBaseConstant;

/**
 * 日志标识：参数表 t_eb_param 中编码为分组号的参数，值为逗号分隔的已开启标识
 */
public class LogSignHelper {

    public static Set<String> getLogSignByGropNum(String groupNumber) {
        Set<String> signs = new LinkedHashSet<>();
        try (DataSet ds = DB.queryDataSet("queryLogSign", BgBaseConstant.epm,
                "select fvalue from t_eb_param where fnumber = ?", new Object[]{groupNumber})) {
            // Only the first row returned is read. A missing row or an empty value gives the
            // shared empty set.
            if (ds != null && ds.hasNext()) {
                String value = ds.next().getString(0);
                if (StringUtils.isNotEmpty(value)) {
                    // Blank pieces are dropped and the others are trimmed, so "a, ,b,a" gives {a,
                    // b}. The LinkedHashSet keeps first-seen order and removes duplicates.
                    for (String sign : value.split(",")) {
                        if (!sign.trim().isEmpty()) {
                            signs.add(sign.trim());
                        }
                    }
                }
            }
        }
        return signs.isEmpty() ? Collections.emptySet() : signs;
    }

    public static boolean needLog(String groupNumber, String sign) {
        return getLogSignByGropNum(groupNumber).contains(sign);
    }
}
