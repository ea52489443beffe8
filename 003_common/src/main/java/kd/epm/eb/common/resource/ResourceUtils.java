/*
 * Builds localized messages through ResManager. It covers loading with numbered parameters and two
 * fixed control-scheme messages whose wording and parameter count depend on whether a business
 * model name is given. buildLocaleString fills "%1" in each language of a LocaleString.
 */
package kd.epm.eb.common.resource;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.utils.StringUtils;

/**
 * 国际化辅助类
 */
public class ResourceUtils {

    /**
     * The result still goes through a manual pass over every "%n" placeholder, from the highest
     * index down so "%1" does not eat the start of "%10".
     */
    public static String loadResFormat(String description, String resourceID, String systemType, Object... params) {
        String sResult = ResManager.loadKDString(description, resourceID, systemType, params);
        if (params != null) {
            for (int i = params.length - 1; i >= 0; i--) {
                if (params[i] == null) {
                    // Null entries are replaced with "" in the caller's own array, so the caller
                    // sees the change.
                    params[i] = "";
                }
                // replace fills every occurrence, so "%1-%1" with "x" becomes "x-x".
                sResult = sResult.replace("%" + (i + 1), String.valueOf(params[i]));
            }
        }
        return sResult;
    }

    @Deprecated
    public static String loadString(String description, String resourceID, String key, Object... params) {
        // Null entries are written back as "" in the caller's array before formatting.
        if (params == null || params.length == 0) {
            return ResManager.loadKDString(description, resourceID, key, new Object[0]);
        } else {
            int in = params.length;
            for (int i = 0; i < in; i++) {
                if (params[i] == null) {
                    params[i] = "";
                }
            }
            return ResManager.loadResFormat(description, resourceID, key, params);
        }
    }

    public static String repeatProp(String modelName, String businessmodelName, String entryMember, String propValue,
                                    String accountNm) {
        // A non-null business model picks the five-parameter message; otherwise the four-parameter
        // one, which leaves the business model out.
        if (businessmodelName != null) {
            return ResManager.loadResFormat(
                    "体系：%1，业务模型：%2，组织：%3，自定义属性成员：%4，科目：%5，已分配相同科目和自定义维度成员的控制方式，同一个组织关联的多个自定义属性成员不允许分配相同维度成员的控制方式，请检查。",
                    "ResourceUtils_58", "epm-eb-common",
                    modelName, businessmodelName, entryMember, propValue, accountNm);
        }
        return ResManager.loadResFormat(
                "体系：%1，组织：%2，自定义属性成员：%3，科目：%4，已分配相同科目和自定义维度成员的控制方式，同一个组织关联的多个自定义属性成员不允许分配相同维度成员的控制方式，请检查。",
                "ResourceUtils_59", "epm-eb-common",
                modelName, entryMember, propValue, accountNm);
    }

    public static String moreCentral(String modelName, String businessModelName, String entryMember, String propnumber,
                                     String centralOrg1, String centralOrg2) {
        // Same choice as repeatProp: six parameters with a business model, five without.
        if (businessModelName != null) {
            return ResManager.loadResFormat(
                    "体系：%1，业务模型：%2，组织：%3，同一个管控方案的管控范围设置了自定义属性成员：%4，导致匹配了多个归口组织：%5、%6，请检查。",
                    "ResourceUtils_61", "epm-eb-common",
                    modelName, businessModelName, entryMember, propnumber, centralOrg1, centralOrg2);
        }
        else {
            return ResManager.loadResFormat(
                    "体系：%1，组织：%2，同一个管控方案的管控范围设置了自定义属性成员：%3，导致匹配了多个归口组织：%4、%5，请检查。",
                    "ResourceUtils_69", "epm-eb-common",
                    modelName, entryMember, propnumber, centralOrg1, centralOrg2);
        }
    }

    public static LocaleString buildLocaleString(LocaleString baseLocaleString, Map<String, String> nameParam) {
        // With nothing to fill, the same base instance is returned as it is.
        if (baseLocaleString == null || nameParam == null || nameParam.isEmpty()) {
            return baseLocaleString;
        }

        Map<String, String> names = new HashMap<>(4);
        for (Map.Entry<String, String> entry : nameParam.entrySet()) {
            // The result holds only languages present in both nameParam and the base with
            // non-empty text; base languages missing from nameParam are dropped.
            String msg = baseLocaleString.get(entry.getKey());
            if (StringUtils.isEmpty(msg)) {
                continue;
            }
            // The value is inserted literally (a null value as ""); every "%1" is replaced.
            String value = entry.getValue() == null ? "" : entry.getValue();
            names.put(entry.getKey(), msg.replace("%1", value));
        }

        return LocaleString.fromMap(names);
    }

}
