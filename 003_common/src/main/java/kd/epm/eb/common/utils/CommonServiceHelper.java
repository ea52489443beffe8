package kd.epm.eb.common.utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.utils.ObjectCache;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.ApplicationTypeEnum;

/**
 * 公共服务：异常文本、数据集转换、按标识输出日志、单值查询、应用类型
 */
public class CommonServiceHelper {
    private static final Log log = LogFactory.getLog(CommonServiceHelper.class);

    public static String getStackTraceStr(Throwable ex) {
        if (ex == null) {
            return "";
        }
        StringWriter writer = new StringWriter();
        ex.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /**
     * All rows of the data set as maps of field name to value, in field order.
     */
    public static List<Map<String, Object>> transDataSet(DataSet ds) {
        List<Map<String, Object>> list = new ArrayList<>();
        if (ds == null) {
            return list;
        }
        RowMeta meta = ds.getRowMeta();
        for (Row row : ds) {
            list.add(transDataSetRow(meta, row));
        }
        return list;
    }

    /**
     * All rows of the data set as maps of field name to value; equal values share one instance
     * through the object cache.
     */
    public static List<Map<String, Object>> transDataSet(DataSet ds, ObjectCache objectCache) {
        List<Map<String, Object>> list = new ArrayList<>();
        if (ds == null) {
            return list;
        }
        String[] names = ds.getRowMeta().getFieldNames();
        for (Row row : ds) {
            Map<String, Object> map = new LinkedHashMap<>(names.length * 2);
            for (int i = 0; i < names.length; i++) {
                Object value = row.get(i);
                map.put(names[i], value == null ? null : objectCache.valueOf(value));
            }
            list.add(map);
        }
        return list;
    }

    public static Map<String, Object> transDataSetRow(RowMeta meta, Row row) {
        String[] names = meta.getFieldNames();
        Map<String, Object> map = new LinkedHashMap<>(names.length * 2);
        for (int i = 0; i < names.length; i++) {
            map.put(names[i], row.get(i));
        }
        return map;
    }

    public static Map<String, Object> transDataMap(DataSet ds, Row row) {
        return transDataSetRow(ds.getRowMeta(), row);
    }

    /**
     * The values of one field over all rows.
     */
    public static List<Object> transDataSetByField(DataSet ds, String field) {
        List<Object> list = new ArrayList<>();
        if (ds == null) {
            return list;
        }
        for (Row row : ds) {
            list.add(row.get(field));
        }
        return list;
    }

    /**
     * Writes the message when log sign "sign" of group "CommonLog" is switched on, or always at
     * debug level.
     */
    public static void handleLog(Log logger, String sign, String message) {
        if (LogSignHelper.needLog("CommonLog", sign)) {
            logger.info(sign + ":" + message);
        } else if (logger.isDebugEnabled()) {
            logger.debug(sign + ":" + message);
        }
    }

    /**
     * Builds and writes the message only when the log sign (group, sign) is switched on.
     */
    public static void handleLogBySign(Log logger, String title, Supplier<String> message, String group, String sign) {
        if (LogSignHelper.needLog(group, sign)) {
            logger.info(title + message.get());
        }
    }

    /**
     * One field of the first record whose fields (comma separated) equal the values; null when
     * none.
     */
    public static Object getValueFromDB(String entity, String field, String filterFields, Object... values) {
        String[] fields = filterFields.split(",");
        QFilter[] filters = new QFilter[fields.length];
        for (int i = 0; i < fields.length; i++) {
            filters[i] = new QFilter(fields[i].trim(), "=", values[i]);
        }
        DynamicObject obj = QueryServiceHelper.queryOne(entity, field, filters);
        return obj == null ? null : obj.get(field);
    }

    public static void executeEpmDB(String sql, Object[] params) {
        DB.execute(BgBaseConstant.epm, sql, params);
    }

    public static ApplicationTypeEnum queryEBApp(IFormView view) {
        return ApplicationTypeEnum.getEnumByNumber(AppUtil.getAppId(view), view);
    }

    /**
     * The app id of the view; the declaration app (bgrp) counts as the budget system (bgmd) unless
     * the view is a special declaration page or the model is an EB or BG model.
     */
    public static String getBizAppId4BGRP(IFormView view, Long modelId) {
        String appId = AppUtil.getAppId(view);
        if (ApplicationTypeEnum.BGRP.getAppnum().equals(appId) && !NewEbAppUtil.isSpecialBGRPApp(view) && !ModelUtils.isEbOrBgModel(modelId)) {
            return ApplicationTypeEnum.BGMD.getAppnum();
        }
        return appId;
    }

    public static void dealException(AbstractFormPlugin plugin, String sign, Throwable ex) {
        log.error(sign, ex);
        if (plugin != null && plugin.getView() != null) {
            plugin.getView().showErrorNotification(ex.getMessage() == null ? ex.toString() : ex.getMessage());
        }
    }

    /**
     * Logs the error and shows it as a tip on the view, without opening an error form.
     */
    public static void dealExceptionNoShowForm(IFormView view, String sign, Throwable ex) {
        log.error(sign, ex);
        if (view != null) {
            view.showTipNotification(ex.getMessage() == null ? ex.toString() : ex.getMessage());
        }
    }

    /**
     * Calls the consumer for each combination taking one element from each list (the Cartesian
     * product), in order, until it returns true; an empty list gives no combination.
     */
    public static <T> void buildDescartes(List<? extends List<T>> lists, java.util.function.Function<List<T>, Boolean> consumer) {
        if (lists == null || lists.isEmpty()) {
            return;
        }
        for (List<T> list : lists) {
            if (list == null || list.isEmpty()) {
                return;
            }
        }
        int[] index = new int[lists.size()];
        while (true) {
            List<T> combination = new ArrayList<>(lists.size());
            for (int i = 0; i < index.length; i++) {
                combination.add(lists.get(i).get(index[i]));
            }
            // the callback returns true to stop the walk
            if (Boolean.TRUE.equals(consumer.apply(Collections.unmodifiableList(combination)))) {
                return;
            }
            int pos = index.length - 1;
            while (pos >= 0 && ++index[pos] == lists.get(pos).size()) {
                index[pos] = 0;
                pos--;
            }
            if (pos < 0) {
                return;
            }
        }
    }
}
