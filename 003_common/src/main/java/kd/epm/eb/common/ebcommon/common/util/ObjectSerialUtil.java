package kd.epm.eb.common.ebcommon.common.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.exception.KDBizException;

/**
 * 对象序列化（在 kd.epm.eb.common.utils.ObjectSerialUtil 之上）：JSON 读取与 GZIP 压缩
 */
public class ObjectSerialUtil extends kd.epm.eb.common.utils.ObjectSerialUtil {

    /**
     * Reads JSON into the type; null or empty text gives null.
     */
    public static <T> T parseObject(String json, TypeReference<T> type) {
        // Whitespace-only text is not treated as empty and goes to the parser.
        if (json == null || json.isEmpty()) {
            return null;
        }
        return JSON.parseObject(json, type);
    }

    /**
     * Reads JSON into the type with the parser features; null or empty text gives null.
     */
    public static <T> T parseObject(String json, TypeReference<T> type, Feature... features) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        return JSON.parseObject(json, type, features);
    }

    /**
     * Same null or empty rule as the TypeReference overloads, for a plain class.
     */
    public static <T> T parseObject(String json, Class<T> clazz) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        return JSON.parseObject(json, clazz);
    }

    /**
     * The text's UTF-8 bytes, gzip-compressed.
     */
    public static byte[] compress4GZipByte(String text) {
        // Reads the buffer only after try-with-resources has closed the gzip stream. Closing
        // writes the gzip trailer, so reading earlier would give truncated output. A null text
        // throws before anything is written.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // Only the IOException's message is carried into the business exception.
            throw new KDBizException("compress error: " + e.getMessage());
        }
        return out.toByteArray();
    }
}
