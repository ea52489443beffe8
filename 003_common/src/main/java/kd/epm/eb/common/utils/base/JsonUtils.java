/*
 * Converts objects to and from JSON through one shared, lenient Jackson mapper, and turns
 * Jackson's checked processing errors into KDBizException. deepClone chains a write and a read to
 * copy an object.
 */
package kd.epm.eb.common.utils.base;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.exception.KDBizException;

/**
 * JSON 读写（Jackson）：未知字段忽略
 */
public class JsonUtils {

    /**
     * Built once and shared by every call, which Jackson allows once the mapper is configured.
     * Unknown JSON fields are skipped instead of failing the read.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public static String getJsonString(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new KDBizException("json write error: " + e.getMessage());
        }
    }

    /**
     * Null or empty text gives null.
     */
    public static <T> T readValue(String json, Class<T> clazz) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        try {
            return MAPPER.readValue(json, clazz);
        } catch (JsonProcessingException e) {
            throw new KDBizException("json read error: " + e.getMessage());
        }
    }

    /**
     * Works like the Class overload, but the TypeReference keeps generic types such as List<Foo>
     * that a Class cannot express.
     */
    public static <T> T readValue(String json, TypeReference<T> type) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        try {
            return MAPPER.readValue(json, type);
        } catch (JsonProcessingException e) {
            throw new KDBizException("json read error: " + e.getMessage());
        }
    }

    /**
     * A copy made by writing the object to JSON and reading it back as its own class.
     */
    public static Object deepClone(Object value) {
        if (value == null) {
            return null;
        }
        // Only the properties Jackson writes survive the round trip. If the mapper cannot build
        // the class back from the JSON, a KDBizException is thrown.
        return readValue(getJsonString(value), value.getClass());
    }
}
