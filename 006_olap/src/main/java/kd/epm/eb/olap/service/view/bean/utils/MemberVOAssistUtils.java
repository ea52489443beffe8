/*
 * Converts member property values to and from the localized text used in member import and export
 * sheets. The constructor fills ordered value-to-text maps for account type and debit/credit
 * direction. It also builds sign sets that accept a symbol, the enum sign or the localized word
 * for add, subtract and skip. Export goes from value to text, and import goes back through
 * getValue, which accepts either the value or the text.
 */
package kd.epm.eb.olap.service.view.bean.utils;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import com.google.common.collect.Sets;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.AggOprtEnum;

/**
 * 维度成员导入导出时，Excel 文本与成员属性值之间的转换：汇总方式、科目类型、借贷方向、是否、禁用
 */
public class MemberVOAssistUtils {

    /**
     * Not a singleton: each call builds new maps and loads the localized strings again, so a
     * caller such as a context keeps one instance.
     */
    public static MemberVOAssistUtils get() {
        return new MemberVOAssistUtils();
    }

    /** 科目类型：值 -> 文本 */
    private final Map<String, String> accountTypes = new LinkedHashMap<>(8);

    /** 借贷方向：值 -> 文本 */
    private final Map<String, String> debitCredits = new LinkedHashMap<>(4);

    /**
     * Any of these strings counts as add when read from a sheet; the subtract and skip sets work
     * the same way.
     */
    private final Set<String> addSign;

    private final Set<String> subSign;

    private final Set<String> skipSign;

    /** 内部往来维度下的两个分类成员：外部往来组织、内部往来组织 */
    private final Set<String> icEntity = Sets.newHashSet("ICOEntity", "ICEntity");

    private MemberVOAssistUtils() {
        accountTypes.put("10", ResManager.loadKDString("资产", "MemberVOAssistUtils_0", "epm-eb-olap"));
        accountTypes.put("20", ResManager.loadKDString("负债", "MemberVOAssistUtils_1", "epm-eb-olap"));
        accountTypes.put("30", ResManager.loadKDString("权益", "MemberVOAssistUtils_2", "epm-eb-olap"));
        accountTypes.put("40", ResManager.loadKDString("收入", "MemberVOAssistUtils_3", "epm-eb-olap"));
        accountTypes.put("50", ResManager.loadKDString("费用", "MemberVOAssistUtils_4", "epm-eb-olap"));
        accountTypes.put("60", ResManager.loadKDString("统计", "MemberVOAssistUtils_5", "epm-eb-olap"));
        debitCredits.put("1", ResManager.loadKDString("借", "MemberVOAssistUtils_6", "epm-eb-olap"));
        debitCredits.put("-1", ResManager.loadKDString("贷", "MemberVOAssistUtils_7", "epm-eb-olap"));
        // Calls getAggOprt during construction; that method reads only the enum and localized
        // resources, so it needs none of the fields set above.
        addSign = Sets.newHashSet("+", AggOprtEnum.ADD.getSign(), getAggOprt(AggOprtEnum.ADD.getSign()));
        subSign = Sets.newHashSet("-", AggOprtEnum.SUBSTRACT.getSign(), getAggOprt(AggOprtEnum.SUBSTRACT.getSign()));
        skipSign = Sets.newHashSet("~", AggOprtEnum.SKIP.getSign(), getAggOprt(AggOprtEnum.SKIP.getSign()));
    }

    public Set<String> getADDSign() {
        return addSign;
    }

    public Set<String> getSubSign() {
        return subSign;
    }

    public Set<String> getSkipSign() {
        return skipSign;
    }

    public Set<String> getICEntity() {
        return icEntity;
    }

    /**
     * 汇总方式的导出文本
     */
    public String getAggOprt(Object aggoprt) {
        // Null becomes empty text, which matches neither sign and so exports as add, as does any
        // unknown sign.
        String sign = aggoprt == null ? "" : aggoprt.toString();
        if (AggOprtEnum.SUBSTRACT.getSign().equals(sign)) {
            return ResManager.loadKDString("减", "MemberVOAssistUtils_8", "epm-eb-olap");
        }
        if (AggOprtEnum.SKIP.getSign().equals(sign)) {
            return ResManager.loadKDString("忽略", "MemberVOAssistUtils_9", "epm-eb-olap");
        }
        return ResManager.loadKDString("加", "MemberVOAssistUtils_10", "epm-eb-olap");
    }

    public String transAccountType(Object accountType) {
        // Null or unknown values export as empty text; for example, 40 gives the income text and
        // 70 gives an empty string.
        return accountType == null ? "" : accountTypes.getOrDefault(accountType.toString(), "");
    }

    /**
     * 科目类型文本（或值）转为科目类型值，无法识别时为 null
     */
    public String getAccountTypeValue(String text) {
        return getValue(accountTypes, text);
    }

    public String transDebitCreDit(Object drcrdirect) {
        return drcrdirect == null ? "" : debitCredits.getOrDefault(drcrdirect.toString(), "");
    }

    /**
     * 借贷方向文本（或值）转为方向值，无法识别时为 null
     */
    public String getDebitCreditValue(String text) {
        return getValue(debitCredits, text);
    }

    private String getValue(Map<String, String> values, String text) {
        if (text == null) {
            return null;
        }
        String trimmed = text.trim();
        // A value such as 10 passes through as it is. Otherwise the trimmed text is matched
        // against the localized texts, so a sheet may hold either form.
        if (values.containsKey(trimmed)) {
            return trimmed;
        }
        for (Map.Entry<String, String> entry : values.entrySet()) {
            if (entry.getValue().equals(trimmed)) {
                return entry.getKey();
            }
        }
        // Null tells the caller that the input is neither a known value nor a known text.
        return null;
    }

    public String getYesOrNo(Object value) {
        return isTrue(value) ? ResManager.loadKDString("是", "MemberVOAssistUtils_11", "epm-eb-olap")
                : ResManager.loadKDString("否", "MemberVOAssistUtils_12", "epm-eb-olap");
    }

    public String getDisable(Object disable) {
        return isTrue(disable) ? ResManager.loadKDString("禁用", "MemberVOAssistUtils_13", "epm-eb-olap")
                : ResManager.loadKDString("可用", "MemberVOAssistUtils_14", "epm-eb-olap");
    }

    private boolean isTrue(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        // Boolean values are used directly. Other objects count as true only when their text is 1
        // or true in any letter case, so null, 0 and any other text are false.
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    /**
     * 体系的度量成员：编码 -> 成员
     */
    public Map<String, DynamicObject> getMetric(Long modelId) {
        Map<String, DynamicObject> metrics = new HashMap<>(16);
        // Keyed by number, so if two metric rows share a number, the later row replaces the
        // earlier one.
        for (DynamicObject metric : QueryServiceHelper.query("epm_metricmembertree", "id,number,isagg",
                new QFilter("model", "=", modelId).toArray())) {
            metrics.put(metric.getString("number"), metric);
        }
        return metrics;
    }
}
