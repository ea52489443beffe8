/*
 * Works out how many rows per page an entry grid shows. It prefers the user's saved page size,
 * which it reads by reflection from the platform's EntryGridRowConfig class. The public method
 * wraps that lookup and falls back to the grid's own page row count when the lookup gives null or
 * zero, or throws.
 */
package kd.epm.eb.business.utils;

import java.lang.reflect.InvocationTargetException;

import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryGrid;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.utils.pkgversioncheck.PkgVersionCheckService;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.reflect.MethodUtils;
import org.apache.commons.lang3.StringUtils;

public class BosUtils {
    private static final Log log = LogFactory.getLog(BosUtils.class);
    private static final String ENTRYGRIDROWCONFIG_CLASS_NAME = "kd.bos.form.control.EntryGridRowConfig";
    private static final String READUSERPAGEROWS_METHOD_NAME = "readUserPageRows";
    private static final String GETMAXPAGEROW_METHOD_NAME = "getMaxPageRow";

    /**
     * 获取用户个性化设置下的每页行数，取不到时返回分录默认行数
     */
    public static int getUserConfigPageRowsInt(EntryGrid entryGrid) {
        try {
            Integer readUserPageRowsInteger = readUserPageRows(entryGrid);
            // Null comes back when the config class or getMaxPageRow is unavailable, or when no
            // valid user value exists and the grid state has no page rows.
            if (readUserPageRowsInteger == null || readUserPageRowsInteger == 0) {
                return entryGrid.getPageRow();
            }
            return readUserPageRowsInteger;
        } catch (Throwable th) {
            log.error("getUserConfigPageRowsInt", th);
        }
        return entryGrid.getPageRow();
    }

    /**
     * 反射获取用户配置的行数
     */
    private static Integer readUserPageRows(EntryGrid entryGrid)
            throws ClassNotFoundException, InvocationTargetException, NoSuchMethodException, IllegalAccessException {
        // 判断当前包版本是否存在 EntryGridRowConfig 类
        if (!PkgVersionCheckService.getInstance().hasClass(ENTRYGRIDROWCONFIG_CLASS_NAME)) {
            // On a platform package without EntryGridRowConfig the user setting can't be read.
            return null;
        }
        String mxPageRow;
        try {
            // 反射获取最大行数
            mxPageRow = (String) MethodUtils.invokeMethod(entryGrid,
                    GETMAXPAGEROW_METHOD_NAME, ArrayUtils.EMPTY_OBJECT_ARRAY);
        } catch (Throwable th) {
            // 捕捉反射报错，直接返回null
            return null;
        }
        AbstractGrid.GridState entryState = entryGrid.getEntryState();
        Integer oldRowsInteger = entryState.getPageRows();
        String formIdString = entryGrid.getView().getFormShowParameter().getFormId();
        // The profile key joins the form id and grid key with an underscore: form "form1" and grid
        // "entryentity" give "form1_entryentity".
        String userConfigProfileKeyString = String.format("%s_%s", formIdString, entryGrid.getKey());
        // 从用户配置中获取 拟每页条数，从而支持读取用户的明细分录个性化配置的每页条数
        int rowsInt = (int) MethodUtils.invokeStaticMethod(Class.forName(ENTRYGRIDROWCONFIG_CLASS_NAME),
                READUSERPAGEROWS_METHOD_NAME, userConfigProfileKeyString);
        // 获取的user Rows 值等于分录当前Rows 或无效时，返回当前Rows
        if ((oldRowsInteger != null && oldRowsInteger == rowsInt)) {
            return oldRowsInteger;
        }
        // A zero or negative user value is invalid, so the grid's current value is returned, which
        // may itself be null.
        if (rowsInt <= 0) {
            return oldRowsInteger;
        }
        // 不超过最大行数
        if (StringUtils.isNotBlank(mxPageRow) && rowsInt > Integer.parseInt(mxPageRow)) {
            // A saved 500 with getMaxPageRow returning "200" yields 200. A blank maximum skips
            // this clamp, and a non-numeric one throws NumberFormatException, which the caller's
            // catch handles.
            rowsInt = Integer.parseInt(mxPageRow);
        }
        return rowsInt;
    }
}
