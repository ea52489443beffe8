/*
 * Reads and enforces the maximum length of text fields from entity metadata. Each method resolves
 * the field's DynamicProperty and uses its declared maximum length when it is a TextProp; any
 * other or missing property falls back to 50 characters. The verify overloads treat empty values
 * as valid and limitMetaLength cuts values to fit. checkFieldExist reports whether a field is
 * defined on an entity.
 */
package kd.epm.eb.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.TextProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.jetbrains.annotations.NotNull;

public class MetaUtils {

    /**
     * 获得指定字段的 字段长度
     *
     * @param entityNumber 实体编码
     * @param metaName     字段（属性）名称
     * @return 指定字段的最大长度
     */
    public static int getMetaLength(@NotNull String entityNumber, @NotNull String metaName) {
        // Builds a new empty object of the entity only to reach its type; if none comes back, the
        // default of 50 is returned.
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entityNumber);
        if (object != null) {
            // 所在字典
            DynamicProperty _property = object.getDynamicObjectType().getProperty(metaName);
            if (_property instanceof TextProp) {
                return ((TextProp) _property).getMaxLenth();
            }
        }
        // 默认返回50个字符 ，
        return 50;
    }


    /**
     * 验证字段的值 是否满足 字段长度
     *
     * @param metaName  字段（属性）名称
     * @param metaValue 要验证的字段的值
     * @return 是否满足字段字符长度
     */
    public static boolean verifyMetaLength(@NotNull DynamicObjectType dt,
                                           @NotNull String metaName, String metaValue) {
        if (metaValue == null || metaValue.isEmpty()) {
            return true;
        }
        int length = 50;
        // 所在字典
        DynamicProperty _property = dt.getProperty(metaName);
        if (_property instanceof TextProp) {
            length = ((TextProp) _property).getMaxLenth();
        }
        // Compares String.length(), which counts UTF-16 units.
        return metaValue.length() <= length;
    }

    /**
     * 验证多语言字段的 翻译值 是否满足 字段长度
     *
     * @param metaName  字段（属性）名称
     * @param metaValue 要验证的字段的值
     * @return 是否满足字段字符长度
     */
    public static boolean verifyMetaLength(@NotNull DynamicObjectType dt,
                                           @NotNull String metaName, ILocaleString metaValue) {
        if (metaValue == null || metaValue.isEmpty()) {
            return true;
        }
        int length = 50;
        // 所在字典
        DynamicProperty _property = dt.getProperty(metaName);
        if (_property instanceof TextProp) {
            length = ((TextProp) _property).getMaxLenth();
        }
        // Every translation must fit. Null translations are skipped, and the first one that is too
        // long returns false.
        for (String value : metaValue.values()) {
            if (value != null && value.length() > length) {
                return false;
            }
        }
        return true;
    }

    /**
     * 验证字段的值 是否满足 字段长度
     *
     * @param entityNumber 实体编码
     * @param metaName     字段（属性）名称
     * @param metaValue    要验证的字段的值
     * @return 是否满足字段字符长度
     */
    public static boolean verifyMetaLength(@NotNull String entityNumber, @NotNull String metaName, String metaValue) {
        if (metaValue == null || metaValue.isEmpty()) {
            return true;
        }
        // 所在字典
        DynamicObjectType dt = EntityMetadataCache.getDataEntityType(entityNumber);
        return verifyMetaLength(dt, metaName, metaValue);
    }

    /**
     * 获取满足最大长度的字段值
     */
    public static String limitMetaLength(@NotNull DynamicObjectType dt,
                                         @NotNull String metaName, @NotNull String metaValue) {
        int length = 50;
        // 所在字典
        DynamicProperty _property = dt.getProperty(metaName);
        if (_property instanceof TextProp) {
            length = ((TextProp) _property).getMaxLenth();
        }
        // Example: a limit of 5 turns "abcdefg" into "abcde"; values already within the limit are
        // returned unchanged.
        return metaValue.length() <= length ? metaValue : metaValue.substring(0, length);
    }

    /**
     * 判断字段是否存在
     */
    public static boolean checkFieldExist(@NotNull String entityNumber, @NotNull String fieldName) {
        // Any exception from loading the entity type or looking up the field gives false instead
        // of propagating.
        try {
            DynamicObjectType dt = EntityMetadataCache.getDataEntityType(entityNumber);
            return dt.getProperty(fieldName) != null;
        } catch (Exception e) {
            return false;
        }
    }

}
