/*
 * Stateless helpers for execute analysis. They find the column key bound to a dimension, count the
 * decimal places of a number pattern, build HALF_UP DecimalFormat objects, and read the fm pattern
 * stored in a column setting's formula JSON. getFm feeds isRateFormula and
 * getFormulaDecimalFormat, and the latter caches one format per pattern in a map the caller owns.
 */
package kd.epm.eb.business.executeanalyse;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.common.execanalyse.ExecAnalyseConstant;
import kd.epm.eb.common.execanalyse.SchemeColSetting;

/**
 * 执行分析工具：列标识、数值显示格式。
 */
public class ExecuteAnalyseUtil {

    private ExecuteAnalyseUtil() {
    }

    private static class InnerClass {
        private static final ExecuteAnalyseUtil instance = new ExecuteAnalyseUtil();
    }

    public static ExecuteAnalyseUtil getInstance() {
        return InnerClass.instance;
    }

    /**
     * 维度对应的列标识（列标识 -> 维度编码 中值为该维度的第一个标识），没有时为 null
     */
    public String getControlKey(String dimKey, Map<String, String> colKeys) {
        // Scans colKeys in its iteration order, so the map type decides which key is returned when
        // two keys share the dimension; dimKey must not be null.
        for (Map.Entry<String, String> entry : colKeys.entrySet()) {
            if (dimKey.equals(entry.getValue())) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * 格式串的小数位数，如 "#,##0.00" 为 2，"0.0%" 为 1，没有小数点为 0
     */
    public int getScaleByFm(String fm) {
        if (fm == null) {
            return 0;
        }
        int point = fm.indexOf('.');
        if (point < 0) {
            return 0;
        }
        int scale = 0;
        // Counts only the run of '0' or '#' right after the first '.', stopping at the first other
        // character. For example, "#,##0.00" gives 2, "0.00%" gives 2, and "0.#x0" gives 1.
        for (int i = point + 1; i < fm.length(); i++) {
            char c = fm.charAt(i);
            if (c != '0' && c != '#') {
                break;
            }
            scale++;
        }
        return scale;
    }

    /**
     * 指标精度的数值格式
     *
     * @param showSqe 显示千分位
     */
    public DecimalFormat getCurMetricBigDecimalFormat(int metricScale, boolean showSqe) {
        // Example: metricScale 2 with showSqe true builds "#,##0.00"; metricScale 0 builds
        // "#,##0", which prints 1234.5 as 1,235 under HALF_UP. A negative scale adds no decimal
        // part.
        StringBuilder pattern = new StringBuilder(showSqe ? "#,##0" : "0");
        if (metricScale > 0) {
            pattern.append('.');
            for (int i = 0; i < metricScale; i++) {
                pattern.append('0');
            }
        }
        DecimalFormat format = new DecimalFormat(pattern.toString());
        format.setRoundingMode(RoundingMode.HALF_UP);
        return format;
    }

    /**
     * 发生额期间合计列（列成员为 amountrange）
     */
    public boolean isAmountTotalColType(String value) {
        // Only value is lower-cased before the contains test; null gives false.
        return value != null && value.toLowerCase().contains(ExecAnalyseConstant.AMOUNT_RANGE_LOW);
    }

    /**
     * 比率公式：格式以“%”结尾
     */
    public boolean isRateFormula(SchemeColSetting setting) {
        String fm = getFm(setting);
        // Any pattern ending in "%" counts, for example "0.0%"; a missing formula or fm gives
        // false.
        return fm != null && fm.endsWith("%");
    }

    /**
     * 公式列的数值格式，按格式串缓存
     */
    public DecimalFormat getFormulaDecimalFormat(SchemeColSetting setting, Map<String, DecimalFormat> formulaDecimalFormatMap) {
        String fm = getFm(setting);
        if (fm == null || fm.isEmpty()) {
            return null;
        }
        // The cache key is the pattern text, so columns that share a pattern reuse one
        // DecimalFormat. DecimalFormat is not synchronized, and a pattern it rejects throws
        // IllegalArgumentException.
        return formulaDecimalFormatMap.computeIfAbsent(fm, k -> {
            DecimalFormat format = new DecimalFormat(k);
            format.setRoundingMode(RoundingMode.HALF_UP);
            return format;
        });
    }

    @SuppressWarnings("unchecked")
    private String getFm(SchemeColSetting setting) {
        if (setting == null || setting.getFormula() == null || setting.getFormula().isEmpty()) {
            return null;
        }
        // The formula JSON is parsed again on every call. A formula without an fm entry gives
        // null, and a non-string fm is turned into text with toString.
        Map<String, Object> formulaMap = SerializationUtils.fromJsonString(setting.getFormula(), Map.class);
        Object fm = formulaMap == null ? null : formulaMap.get("fm");
        return fm == null ? null : fm.toString();
    }
}
