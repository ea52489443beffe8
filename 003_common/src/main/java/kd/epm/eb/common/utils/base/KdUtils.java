/*
 * Wraps common platform form and data operations used by form plugins: running code with alert or
 * notification exception handling, formatting numbers as display strings, filling combo controls,
 * passing objects between forms through show-parameter custom params, reading a model parameter,
 * and keeping audit fields on save. Custom params are written and read under the value's class
 * name, so setCustomParam must be paired with getParameterPojo and setSerializeCustomParam with
 * getSerializeParameterPojo. All methods are static and hold no state.
 */
package kd.epm.eb.common.utils.base;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil;
import kd.epm.eb.common.params.ParamEnum;
import kd.epm.eb.common.params.ParamQueryServiceHelper;
import kd.epm.eb.common.pojo.ComboItemPojo;
import kd.epm.eb.common.pojo.CustomAttributeRelationTypeEnum;
import kd.epm.eb.common.pojo.DynamicAlertException;
import kd.epm.eb.common.pojo.NotificationException;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.base.constant.KdConstant;

import org.apache.commons.lang3.StringUtils;

/**
 * 平台常用操作的封装
 */
public class KdUtils implements KdConstant {

    /**
     * Runs the supplier and turns the two custom exception types into feedback on the given view:
     * a DynamicAlertException opens its dynamic alert and a NotificationException shows a
     * notification. In both cases null is returned instead of a value, and any other exception
     * propagates unchanged.
     */
    public static <T> T dealCustomException(IFormView formView, Supplier<T> supplier) {
        try {
            return supplier.get();
        } catch (DynamicAlertException dynamicAlertException) {
            DynamicAlertUtils.openDynamicAlert(formView, dynamicAlertException.getDynamicAlertPojo());
        } catch (NotificationException notificationException) {
            NotificationUtils.showNotification(formView, notificationException);
        }
        return null;
    }

    /**
     * The shorter overloads pass null for the omitted options, which the full method treats as
     * off, or as no rounding for the scale.
     */
    public static <T> String getNumberString(T number, Boolean formatBoolean) {
        return getNumberString(number, formatBoolean, null, null);
    }

    public static <T> String getNumberString(T number, Boolean formatBoolean, Integer scaleInteger) {
        return getNumberString(number, formatBoolean, scaleInteger, null);
    }

    public static <T> String getNumberString(T number, Boolean formatBoolean, Integer scaleInteger,
                                             Boolean percentFormatBoolean) {
        return getNumberString(number, formatBoolean, scaleInteger, percentFormatBoolean, null);
    }

    /**
     * Converts the number to BigDecimal and renders it. A null conversion yields null, and any
     * zero yields "0" before any formatting, so zero never gets "%" or padded decimals. Without
     * formatBoolean the result is the plain digits with trailing zeros stripped, and the percent
     * option is ignored.
     */
    public static <T> String getNumberString(T number, Boolean formatBoolean,
                                             Integer scaleInteger, Boolean percentFormatBoolean,
                                             Boolean keepScaleStringBoolean) {
        BigDecimal bigDecimal;
        if (number instanceof BigDecimal) {
            bigDecimal = (BigDecimal) number;
        } else {
            bigDecimal = ConvertUtils.toDecimal(number);
        }
        if (bigDecimal == null) {
            return null;
        }
        if (bigDecimal.compareTo(BigDecimal.ZERO) == 0) {
            return "0";
        }
        if (Boolean.TRUE.equals(formatBoolean) && Boolean.TRUE.equals(percentFormatBoolean)) {
            // Percent scaling applies only when formatting is also on. For example, 0.1234 at
            // scale 1 becomes 12.34, rounds to 12.3 and renders as "12.3%".
            bigDecimal = bigDecimal.multiply(BigDecimal.TEN.pow(2));
        }
        if (scaleInteger != null) {
            bigDecimal = bigDecimal.setScale(scaleInteger, RoundingMode.HALF_UP);
        }
        String numberString = bigDecimal.stripTrailingZeros().toPlainString();
        if (!Boolean.TRUE.equals(formatBoolean)) {
            return numberString;
        }
        String[] splitStringArray = numberString.split("\\.");
        // The integer part is the value truncated toward zero and grouped by thousands, so
        // 1234567.89 gives "1,234,567". The fraction comes from the split plain string instead.
        String positiveNumberString = new DecimalFormat("#,###").format(bigDecimal.setScale(0, RoundingMode.DOWN));
        // Truncating a value between -1 and 0 gives 0, which formats without a sign, so the minus
        // is restored here: -0.5 becomes "-0" and then "-0.5".
        if (bigDecimal.compareTo(BigDecimal.ZERO) < 0 && !positiveNumberString.startsWith("-")) {
            positiveNumberString = "-" + positiveNumberString;
        }
        if (splitStringArray.length == 1) {
            // With keepScale on, an integral result gets its full zero fraction back, so 12 at
            // scale 2 gives "12.00".
            if (Boolean.TRUE.equals(keepScaleStringBoolean) && scaleInteger != null && scaleInteger > 0) {
                positiveNumberString += "." + StringUtils.repeat("0", scaleInteger);
            }
            if (Boolean.TRUE.equals(percentFormatBoolean)) {
                return positiveNumberString + "%";
            }
            return positiveNumberString;
        }
        String scaleString = splitStringArray[1];
        // Pads a fraction shortened by stripTrailingZeros back to the requested scale: 1234.5 at
        // scale 2 becomes "1,234.5" and then "1,234.50".
        if (Boolean.TRUE.equals(keepScaleStringBoolean) && scaleInteger != null && scaleInteger > 0 && scaleString.length() < scaleInteger) {
            scaleString += StringUtils.repeat("0", scaleInteger - scaleString.length());
        }
        positiveNumberString = positiveNumberString + "." + scaleString;
        if (Boolean.TRUE.equals(percentFormatBoolean)) {
            return positiveNumberString + "%";
        }
        return positiveNumberString;
    }

    public static void setComboItems(List<ComboItemPojo> comboItemPojoList,
                                     IFormView formView, String comboEditKeyString) {
        // The control under the key must be a ComboEdit, or the cast throws ClassCastException.
        // Each pojo's name is wrapped as a LocaleString and its value becomes the item value.
        ComboEdit comboEdit = (ComboEdit) formView.getControl(comboEditKeyString);
        comboEdit.setComboItems(comboItemPojoList.stream()
            .map(item -> new ComboItem(new LocaleString(item.getNameString()), item.getValueString()))
            .collect(Collectors.toList()));
    }

    public static <T> T getParameterPojo(FormShowParameter formShowParameter, Class<T> clazz) {
        // Reads the JSON written by setCustomParam. The key is a class name, so clazz must be the
        // exact runtime class that was stored, not a supertype.
        Object contentString = formShowParameter.getCustomParam(clazz.getName());
        return JsonUtils.readValue((String) contentString, clazz);
    }

    public static <T> T getSerializeParameterPojo(FormShowParameter formShowParameter, Class<T> clazz) {
        // Counterpart of setSerializeCustomParam. A missing or blank param returns null instead of
        // being deserialized.
        String contentString = (String) formShowParameter.getCustomParam(clazz.getName());
        if (StringUtils.isBlank(contentString)) {
            return null;
        }
        return ObjectSerialUtil.deSerializedBytes(contentString);
    }

    public static CustomAttributeRelationTypeEnum getCustomAttributeRelationTypeEnum(
        Long modelIdLong) {
        // Reads the custom_attribute_relation child of model parameter BG024. Blank values and
        // names that resolve to no enum constant both fall back to union.
        String customAttributeRelationTypeString = ParamQueryServiceHelper.getChildString(
            modelIdLong, ParamEnum.BG024, "custom_attribute_relation");
        if (StringUtils.isBlank(customAttributeRelationTypeString)) {
            return CustomAttributeRelationTypeEnum.union;
        }
        CustomAttributeRelationTypeEnum customAttributeRelationTypeEnum = EnumUtils.getEnum(
            CustomAttributeRelationTypeEnum.class, customAttributeRelationTypeString);
        if (customAttributeRelationTypeEnum == null) {
            return CustomAttributeRelationTypeEnum.union;
        }
        return customAttributeRelationTypeEnum;
    }

    /**
     * Only a Boolean or the exact strings "1" and "true" count as true. "TRUE", "yes", numbers and
     * null all give false.
     */
    public static boolean getBoolean(Object object) {
        if (object == null) {
            return false;
        }
        if (object instanceof Boolean) {
            return (Boolean) object;
        }
        if (object instanceof String) {
            return "1".equals(object) || "true".equals(object);
        }
        return false;
    }

    public static <T> void setCustomParam(FormShowParameter formShowParameter, T t) {
        // A null view or value is silently ignored and nothing is stored.
        if (formShowParameter == null || t == null) {
            return;
        }
        // Keyed by the runtime class name, which is the class getParameterPojo must be given to
        // find it.
        formShowParameter.setCustomParam(t.getClass().getName(), JsonUtils.getJsonString(t));
    }

    public static <T> void setSerializeCustomParam(FormShowParameter formShowParameter, T t) {
        if (formShowParameter == null || t == null) {
            return;
        }
        // Uses the same key scheme as setCustomParam, but the value goes through ObjectSerialUtil
        // and can only be read back by getSerializeParameterPojo.
        formShowParameter.setCustomParam(t.getClass().getName(), ObjectSerialUtil.toByteSerialized(t));
    }

    public static void setForeOrBackColor(IFormView formView, String controlKeyString, String foreColorString,
                                          String backColorString) {
        // Only non-blank colours are sent, under "fc" for fore and "bc" for back. If both are
        // blank, an empty map is still passed to updateControlMetadata.
        HashMap<String, Object> fieldMap = Maps.newHashMapWithExpectedSize(2);
        if (StringUtils.isNotBlank(foreColorString)) {
            fieldMap.put("fc", foreColorString);
        }
        if (StringUtils.isNotBlank(backColorString)) {
            fieldMap.put("bc", backColorString);
        }
        formView.updateControlMetadata(controlKeyString, fieldMap);
    }

    /**
     * Copies the audit fields from the stored row onto the object being saved, so the edited
     * object's own values for them are replaced. The object's primary key must already be set,
     * since it drives the lookup.
     */
    public static void updateCreaterAndModifier(DynamicObject newDynamicObject) {
        String selectFieldString = String.join(",",
            "createrfield", "createdatefield", "modifierfield", "modifydatefield");
        DynamicObject oldDynamicObject = QueryServiceHelper.queryOne(
            newDynamicObject.getDynamicObjectType().getName(),
            selectFieldString,
            new QFilter("id", "=", newDynamicObject.getPkValue()).toArray());
        // No stored row means a new record: only the creator is set, to the current user, and the
        // other three fields keep the object's values.
        if (oldDynamicObject == null) {
            newDynamicObject.set("createrfield", RequestContext.get().getCurrUserId());
            return;
        }
        newDynamicObject.set("createrfield", oldDynamicObject.get("createrfield"));
        newDynamicObject.set("createdatefield", oldDynamicObject.get("createdatefield"));
        newDynamicObject.set("modifierfield", oldDynamicObject.get("modifierfield"));
        newDynamicObject.set("modifydatefield", oldDynamicObject.get("modifydatefield"));
    }
}
