/*
 * Wraps ParamSettingServiceHelper so that callers pass a model id and a ParamEnum, whose name() is
 * used as the lookup key. The plain getters return the stored value as it comes back. The numeric
 * getters add fallbacks: a value that is missing or unparsable is replaced by the enum's default,
 * and a default that cannot be converted leaves 0. The getChild* methods read one key inside a
 * JSON-valued parameter, also keyed by name().
 */
package kd.epm.eb.common.params;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;

/**
 * 参数查询帮助类
 */
public class ParamQueryServiceHelper {
    private static final Log log = LogFactory.getLog(ParamQueryServiceHelper.class);

    /**
     * 获取boolean类型数据
     *
     * @param paramEnum 参数枚举类
     */
    public static boolean getBoolean(long modelId, ParamEnum paramEnum) {
        return ParamSettingServiceHelper.getBoolean(modelId, paramEnum.name());
    }

    /**
     * 获取int类型数据
     *
     * @param paramEnum 参数枚举类
     */
    public static int getInt(long modelId, ParamEnum paramEnum) {
        // The stored string form is chosen for String-typed enums so that a numeric text value
        // such as "12" still parses to 12 below.
        Object value;
        if (paramEnum.getType() == ParamDataType.String) {
            value = ParamSettingServiceHelper.getString(modelId, paramEnum.name());
        } else {
            value = ParamSettingServiceHelper.getInt(modelId, paramEnum.name());
        }
        int result = 0;
        try {
            // String.valueOf turns a null value into "null", which fails to parse, so a missing
            // parameter also falls through to the default.
            result = Integer.parseInt(String.valueOf(value));
        } catch (Exception e1) {
            try {
                // Example: a stored value of "abc" with a default of "5" returns 5; if the default
                // also fails to convert, a warning is logged and result keeps its initial 0.
                result = Convert.toInt(paramEnum.getDefaultValue());
            } catch (Exception e2) {
                log.warn("NumberFormatException-" + paramEnum.getDefaultValue());
            }
        }
        return result;
    }

    /**
     * 获取long类型数据
     *
     * @param paramEnum 参数枚举类
     */
    public static Long getLong(long modelId, ParamEnum paramEnum) {
        // Only a null value falls back to the default; a non-null stored value is returned
        // unchanged.
        Long value = ParamSettingServiceHelper.getInt(modelId, paramEnum.name());
        try {
            if (value == null) {
                value = IDUtils.toLong(paramEnum.getDefaultValue());
            }
        } catch (Exception e) {
            log.warn("NumberFormatException-" + paramEnum.getDefaultValue());
            // Reached only when converting the default throws, so the method returns 0 rather than
            // null in that case.
            value = 0L;
        }
        return value;
    }

    /**
     * 获取String类型数据
     *
     * @param paramEnum 参数枚举类
     */
    public static String getString(long modelId, ParamEnum paramEnum) {
        return ParamSettingServiceHelper.getString(modelId, paramEnum.name());
    }

    /**
     * 获取decimal类型数据
     *
     * @param paramEnum 参数枚举类
     */
    public static BigDecimal getDecimal(long modelId, ParamEnum paramEnum) {
        return ParamSettingServiceHelper.getDecimal(modelId, paramEnum.name());
    }

    /**
     * 获取date类型数据
     *
     * @param paramEnum 参数枚举类
     */
    public static Date getDate(long modelId, ParamEnum paramEnum) {
        return ParamSettingServiceHelper.getDate(modelId, paramEnum.name());
    }

    /**
     * 获取json对象
     *
     * @param paramEnum 参数枚举类
     */
    public static JSONObject getJSON(long modelId, ParamEnum paramEnum) {
        return ParamSettingServiceHelper.getJSON(modelId, paramEnum.name());
    }

    /**
     * 解析json
     * 获取boolean类型数据
     *
     * @param paramEnum 参数枚举类
     */
    public static boolean getChildBoolean(long modelId, ParamEnum paramEnum, String childKey) {
        return ParamSettingServiceHelper.getBooleanWithChild(modelId, paramEnum.name(),childKey);
    }

    /**
     * 解析json
     * 获取Int类型数据
     *
     * @param paramEnum 参数枚举类
     */
    public static int getChildInt(long modelId, ParamEnum paramEnum, String childKey) {
        // Same parse-then-default chain as getInt, applied to one child key of the JSON parameter
        // instead of the whole value.
        Object value = ParamSettingServiceHelper.getJsonChildKey(modelId, paramEnum.name(),childKey);
        int result = 0;
        try {
            result = Integer.parseInt(String.valueOf(value));
        } catch (Exception e1) {
            try {
                result = Convert.toInt(paramEnum.getDefaultValue());
            } catch (Exception e2) {
                log.warn("NumberFormatException-" + paramEnum.getDefaultValue());
            }
        }
        return result;
    }

    /**
     * 解析json
     * 获取Long 类型数据
     *
     * @param paramEnum 参数枚举类
     */
    public static Long getChildLong(long modelId, ParamEnum paramEnum, String childKey) {
        Object value = ParamSettingServiceHelper.getJsonChildKey(modelId, paramEnum.name(),childKey);
        // Unlike getChildInt, there is no fallback to the enum's default here.
        return IDUtils.toLong(value);
    }


    /**
     * 解析json
     * 获取String 类型数据
     *
     * @param paramEnum 参数枚举类
     */
    public static String getChildString(long modelId, ParamEnum paramEnum, String childKey) {
        // The child value must be a String or null; any other type makes this cast throw
        // ClassCastException.
        return (String)ParamSettingServiceHelper.getJsonChildKey(modelId, paramEnum.name(),childKey);

    }

    public static <T> T getChildValue(long modelId, ParamEnum paramEnum, String childKey) {
        // The unchecked cast is not verified here, so a type mismatch only surfaces when the
        // caller assigns or uses the result as T.
        return (T)ParamSettingServiceHelper.getJsonChildKey(modelId, paramEnum.name(),childKey);
    }
}
