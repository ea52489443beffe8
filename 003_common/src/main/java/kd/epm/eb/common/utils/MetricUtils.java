/*
 * Classifies metric data-type codes, converts between decimal-place counts and number or percent
 * format patterns, and reads the metric members of a model. The query methods all go through
 * getMetrics, which always limits rows to the given model and optionally ANDs one more filter onto
 * it. The two number-set helpers walk that result and swallow any exception, so a failed query
 * yields an empty set. queryMetricByAccount instead runs raw SQL and groups metric numbers under
 * each account id. No state is shared, and the static methods can be called in any order.
 */
package kd.epm.eb.common.utils;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;

public class MetricUtils {
    /**
     * 是否数字
     */
    public static boolean isNumeric(String dataType) {
        // Only the currency, non-monetary, rate and diff codes count as numeric. A null or unknown
        // code gives false, because equals is called on the enum index and not on the argument.
        if (MetricDataTypeEnum.CURRENCY.getIndex().equals(dataType)
                || MetricDataTypeEnum.NONMONETARY.getIndex().equals(dataType)
                || MetricDataTypeEnum.RATE.getIndex().equals(dataType)
                || MetricDataTypeEnum.DIFF.getIndex().equals(dataType)) {
            return true;
        }
        return false;
    }

    /**
     * 指标是否字符串
     */
    public static boolean isString(String dataType) {
        // Text and date codes are both treated as string-valued; every other code, including null,
        // gives false.
        if (MetricDataTypeEnum.TEXT.getIndex().equals(dataType)
                || MetricDataTypeEnum.DATE.getIndex().equals(dataType)) {
            return true;
        }
        return false;
    }

    /**
     * 小数位数 转 格式字符串
     */
    public static String decimal2FormatStr(Integer decimal) {
        // Example: decimal 2 gives "#,##0.00". A null, zero or negative count gives "#,##0" with
        // no decimal point.
        StringBuilder fm = new StringBuilder("#,##0");
        if (decimal != null && decimal > 0) {
            fm.append(".");
            for (int i = 0; i < decimal; i++) {
                fm.append("0");
            }
        }
        return fm.toString();
    }

    /**
     * 小数位数 转 格式字符串
     */
    public static String decimal2FormatStr(Integer decimal, boolean noSep) {
        // When noSep is true the grouping comma is dropped; for example decimal 3 with noSep gives
        // "###0.000".
        StringBuilder fm = noSep ? new StringBuilder("###0") : new StringBuilder("#,##0");
        if (decimal != null && decimal > 0) {
            fm.append(".");
            for (int i = 0; i < decimal; i++) {
                fm.append("0");
            }
        }
        return fm.toString();
    }

    /**
     * 格式字符串 转 小数位数
     */
    public static Integer formatStr2Decimal(String formatStr) {
        // Null or empty input gives null. A pattern with no dot, or with its first dot at index 0,
        // gives 0.
        if (StringUtils.isNotEmpty(formatStr)) {
            if (formatStr.indexOf(".") > 0) {
                // Percent signs are stripped before counting, so "#,##0.00%" becomes "#,##0.00":
                // length 8 minus dot index 5 minus 1 gives 2. Any other trailing character would
                // still be counted.
                formatStr = formatStr.replaceAll("%", "");
                return formatStr.length() - formatStr.lastIndexOf(".") - 1;
            }
            return 0;
        }
        return null;
    }

    /**
     * 单位转换字符
     */
    public static BigDecimal unitStr2BigDecimal(String unitStr) {
        // Only the last character is parsed as a power of ten, so "unit3" gives 10^3 = 1000. A
        // string containing "unit" that ends in a non-digit makes parseInt throw
        // NumberFormatException. Null, or any string without "unit", gives 1.
        if (unitStr != null && unitStr.indexOf("unit") >= 0) {
            return BigDecimal.TEN.pow(Integer.parseInt(unitStr.substring(unitStr.length() - 1, unitStr.length())));
        }
        return BigDecimal.ONE;
    }

    /**
     * 查询指标
     *
     * @return DynamicObjectCollection
     */
    public static DynamicObjectCollection getMetrics(Long modelId, QFilter qFilter) {
        // Both branches select the same five fields. The extra filter is ANDed onto the model
        // filter, so a caller can only narrow the rows, never reach beyond the model.
        if (qFilter != null) {
            return QueryServiceHelper.query("epm_metricmembertree", "id,number,name,datatype,decimalnum", new QFilter[]{new QFilter("model", "=", modelId).and(qFilter)});
        }
        return QueryServiceHelper.query("epm_metricmembertree", "id,number,name,datatype,decimalnum", new QFilter[]{new QFilter("model", "=", modelId)});
    }

    /**
     * 查询指标
     *
     * @return DynamicObjectCollection
     */
    public static DynamicObjectCollection getMetricsByDataType(Long modelId, Set<String> dataTypes) {
        // The given codes become an "in" filter on datatype inside the model.
        return getMetrics(modelId, new QFilter("datatype", "in", dataTypes));
    }

    /**
     * 查询指标
     *
     * @return DynamicObjectCollection
     */
    public static DynamicObjectCollection getMetricsByNumber(Long modelId, Set<String> numbers) {
        // The given metric numbers become an "in" filter on number inside the model.
        return getMetrics(modelId, new QFilter("number", "in", numbers));
    }

    /**
     * 查询不存储明细的指标
     *
     * @return DynamicObjectCollection
     */
    public static DynamicObjectCollection getMetricStorageNoDetail(Long modelId) {
        // Selects the model's metrics whose storagenodetail flag is true.
        return getMetrics(modelId, new QFilter("storagenodetail", "=", true));
    }

    /**
     * 查询不存储明细指标的 标识
     *
     * @return Set
     */
    public static Set<String> getMetricNumbersStorageNoDetail(Long modelId) {
        Set<String> result = new HashSet<String>(16);
        // Any exception from the query is swallowed, so callers get an empty set rather than an
        // error. Because the result is a set, repeated numbers collapse.
        try {
            DynamicObjectCollection dynamicObjects = getMetricStorageNoDetail(modelId);
            if (dynamicObjects != null) {
                dynamicObjects.forEach(e -> result.add(e.getString("number")));
            }
        } catch (Exception ex) {
        }
        return result;
    }

    /**
     * 查询 已经设置汇总的指标字段 标识
     *
     * @return Set
     */
    public static Set<String> getMetricNumberHasAgg(Long modelId) {
        Set<String> result = new HashSet<String>(16);
        try {
            // Same swallow-and-collect pattern as above, filtered on the isagg flag.
            DynamicObjectCollection dynamicObjects = getMetrics(modelId, new QFilter("isagg", "=", true));
            if (dynamicObjects != null) {
                dynamicObjects.forEach(e -> result.add(e.getString("number")));
            }
        } catch (Exception ex) {
        }
        return result;
    }

    /**
     * 查询科目对应的指标
     *
     * @return Map
     */
    public static Map<Long, Set<String>> queryMetricByAccount(Long modelId) {
        // A model id that IDUtils.isNull flags returns the immutable empty map without querying,
        // so callers must not add to that result.
        if (IDUtils.isNull(modelId)) {
            return Collections.emptyMap();
        }
        SqlBuilder sql = new SqlBuilder();
        sql.append("select t.fid, m.fnumber ", new Object[0]);
        sql.append(" from t_eb_accountmetric t ", new Object[0]);
        sql.append(" left join t_eb_structofmetric m on t.fmetric = m.fid ", new Object[0]);
        // The exists subquery keeps only account rows that belong to the model. With the left
        // join, an account metric row whose metric has no match yields a null fnumber, and that
        // null is added to the account's set.
        sql.append(" where exists (select fid from t_eb_structofaccount where fmodelid = ? and fid = t.fid)", new Object[]{modelId});

        // The linked map keeps accounts in row order. Each account's numbers go into a HashSet, so
        // duplicates collapse.
        Map<Long, Set<String>> accountMap = Maps.newLinkedHashMap();
        try (DataSet ds = DB.queryDataSet("queryMetricByAccount", BgBaseConstant.epm, sql)) {
            if (ds != null) {
                for (Row row : ds) {
                    Set<String> metrics = accountMap.computeIfAbsent(row.getLong("fid"), f -> Sets.newHashSet());
                    metrics.add(row.getString("fnumber"));
                }
            }
        }
        return accountMap;
    }

    /**
     * 小数位数 转 比例数据 格式字符串
     */
    public static String rateFormatStr(Integer metricDisplay, boolean noSeq) {
        // Examples: metricDisplay 1 gives "#,##0.0%" and 0 gives "#,##0%". A null or negative
        // value ignores noSeq and always returns "#,##0.00%".
        StringBuilder fm = noSeq ? new StringBuilder("###0") : new StringBuilder("#,##0");
        if (metricDisplay != null && metricDisplay >= 0) {
            if (metricDisplay > 0) {
                fm.append(".");
                for (int i = 0; i < metricDisplay; i++) {
                    fm.append("0");
                }
            }
            fm.append("%");
            return fm.toString();
        }
        return "#,##0.00%";
    }

    /**
     * Returns one fixed year-month-day pattern that takes no parameters.
     */
    public static String dateFormatStr() {
        return "yyyy-MM-dd";
    }
}
