/*
 * Sends ERP log messages to EpmLogUtils.logWhenEnable under the fixed ERP_LOG group, passing the
 * message as a supplier rather than a built string.
 */
package kd.epm.eb.business.erp.helper;

import java.util.function.Supplier;

import kd.epm.eb.common.utils.base.EpmLogUtils;

/**
 * @Description: erp 日志打印工具
 */
public class ErpLogHelper {

    public static final String GROUP_NUMBER_STRING = "ERP_LOG";

    public static void log(String keyString, Supplier<String> supplier) {
        EpmLogUtils.logWhenEnable(GROUP_NUMBER_STRING, keyString, supplier);
    }
}
