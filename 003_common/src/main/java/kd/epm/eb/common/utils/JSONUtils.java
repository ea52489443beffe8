/*
 * Wraps a shared Jackson ObjectMapper to turn objects into JSON text and parse JSON back into
 * typed values. The static block configures the shared mapper once: it ignores unknown properties,
 * allows beans with no properties and reads floating numbers as BigDecimal. The date-format
 * variants use a separate mapper, so the shared settings stay untouched. Most methods log failures
 * and return null; the date-format parse instead throws KDBizException.
 */
package kd.epm.eb.common.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.text.DateFormat;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.annotation.SdkDeprecated;

public class JSONUtils {


    private static final Log log = LogFactory.getLog(JSONUtils.class);

    public static final ObjectMapper mapper = new ObjectMapper();

    public static ObjectMapper getMapper() {
        return mapper;
    }


    /**
     * Static initialisers run in source order, so this type is built from mapper before the static
     * block below configures it.
     */
    public static final JavaType strType = getMapper().getTypeFactory().constructType(String.class);

    static {
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
        mapper.configure(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS, true);
    }

    /**
     * 对象转String,对于String的内容长度受控
     *
     * @param maxLength 最大长度;
     */
    public static String toString(Object obj, int maxLength) {

        // Serialises through a writer that stops accepting text once its buffer passes maxLength,
        // so long output comes back cut off rather than failing. On an error the exception is
        // logged and whatever was already written is returned.
        MaxLengthSegmentedStringWriter sw = new MaxLengthSegmentedStringWriter(mapper.getFactory()._getBufferRecycler(), maxLength);
        try {
            mapper.writeValue(sw, obj);
        } catch (JsonProcessingException ex) {
            log.error("toJSONString error:", ex);
        } catch (IOException ex) {
            log.error("toJSONString error:", ex);
        }
        return sw.getAndClear();
    }


    @SdkDeprecated
    public static String toString(Object object) {
        String jsonStr = null;
        try {
            // A serialisation failure is logged and gives null rather than an exception.
            jsonStr = mapper.writeValueAsString(object);
        } catch (Throwable ex) {
            log.error("toJSONString error:", ex);
        }

        return jsonStr;
    }

    public static String toJson(Object object, DateFormat format) {
        // A fresh mapper with Jackson defaults, not the shared configuration; only the date format
        // is customised here.
        ObjectMapper mapper = new ObjectMapper();
        // 格式化
        mapper.setDateFormat(format);
        String jsonStr = null;
        try {
            jsonStr = mapper.writeValueAsString(object);
        } catch (Throwable ex) {
            log.error("toJSONString error:", ex);
        }

        return jsonStr;
    }




    public static <T> T parse(String jsonStr, Class<T> valueType) {
        // Blank or whitespace-only text yields null without parsing; malformed JSON is logged and
        // also yields null.
        if (jsonStr == null || jsonStr.trim().length() == 0) {
            return null;
        }
        try {
            return mapper.readValue(jsonStr, valueType);
        } catch (IOException ex) {
            log.error("parse JSONString error:", ex);
        }
        return null;
    }


    public static <T> T parse(String jsonStr, Class<T> valueType, DateFormat format) {
        if (org.apache.commons.lang3.StringUtils.isBlank(jsonStr)) {
            return null;
        }
        // 使用副本，避免改动共享mapper的日期格式
        ObjectMapper mapper = JSONUtils.mapper.copy();
        mapper.setDateFormat(format);
        try {
            return mapper.readValue(jsonStr, valueType);
        } catch (Exception e) {
            log.error("parse JSONString error:", e);
            throw new KDBizException("Json parse error:" + e.getMessage());
        }
    }

    /**
     * 解析带泛型的类
     */
    public static <T> T parse(String jsonStr, JavaType valueType) {
        // Use this overload for generic targets, with the JavaType built from the mapper's type
        // factory; a null type returns null.
        if (jsonStr == null || jsonStr.trim().length() == 0
                || valueType == null) {
            return null;
        }
        try {
            return mapper.readValue(jsonStr, valueType);
        } catch (IOException ex) {
            log.error("parse JSONString error:", ex);
        }
        return null;
    }

}
