/*
 * Converts strings to GZIP-compressed bytes and back, and wraps that in a Base64 text form.
 * compress encodes the string with a charset and writes it through GZIPOutputStream into an
 * in-memory buffer. uncompressToString reads the stream back in 8192-byte chunks and decodes it
 * with a charset, so both sides must use the same encoding. zipAndBase64 and unZipAndBase64 pair
 * these two with the platform's SerializationUtils Base64 form. compress and both uncompress
 * methods return null for null or empty input and rethrow IO failures as unchecked exceptions.
 */
package kd.epm.eb.common.spread.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.sdk.annotation.SdkDeprecated;

/**
 * GZIP 压缩
 */

public class GZIPUtils {

    /**
     * Default charset for both directions; decoding with a different charset than was used to
     * encode garbles non-ASCII text.
     */
    public static final String GZIP_ENCODE_UTF_8 = "UTF-8";
    /**
     * Sizes both the initial output buffer and the read chunk; it affects only copying, not the
     * result.
     */
    public static final int BUFFER_SIZE = 8192;

    public static byte[] compress(String str) {
        return compress(str, GZIP_ENCODE_UTF_8);
    }

    public static byte[] compress(String str, String encoding) {
        if (str == null || str.isEmpty()) {
            // An empty string yields null rather than a GZIP stream of zero bytes, so a round trip
            // of "" comes back as null from uncompressToString.
            return null;
        }
        try (ByteArrayOutputStream out = new ByteArrayOutputStream(BUFFER_SIZE);
             GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(str.getBytes(encoding));
            // finish writes the GZIP trailer before toByteArray is taken; the streams are closed
            // only after the return value is built, so without it the returned bytes would be
            // truncated.
            gzip.finish(); // 完成写入，刷新数据
            return out.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException("gzip compress error.", e);
        }
    }

    @SdkDeprecated
    public static byte[] uncompress(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        try (ByteArrayOutputStream out = new ByteArrayOutputStream(BUFFER_SIZE);
             ByteArrayInputStream in = new ByteArrayInputStream(bytes)) {
            GZIPInputStream ungzip = new GZIPInputStream(in);
            byte[] buffer = new byte[BUFFER_SIZE];
            int n;
            // read returns -1 at end of stream; a return of 0 just writes nothing and loops again.
            while ((n = ungzip.read(buffer)) >= 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();

        } catch (IOException e) {
            throw new RuntimeException("gzip uncompress error.", e);
        }
    }


    public static String uncompressToString(byte[] bytes) {
        return uncompressToString(bytes, GZIP_ENCODE_UTF_8);
    }

    public static String uncompressToString(byte[] bytes, String encoding) {
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        try (ByteArrayOutputStream out = new ByteArrayOutputStream(BUFFER_SIZE);
             ByteArrayInputStream in = new ByteArrayInputStream(bytes);
             GZIPInputStream ungzip = new GZIPInputStream(in)) {

            byte[] buffer = new byte[BUFFER_SIZE];
            int n;
            while ((n = ungzip.read(buffer)) >= 0) {
                out.write(buffer, 0, n);
            }
            // Decoding happens only after the whole stream is collected, so a multi-byte character
            // split across two chunks still decodes correctly.
            return out.toString(encoding);

        } catch (IOException e) {
            throw new RuntimeException("gzip uncompress to string error.", e);
        }
    }


    public static String zipAndBase64(String content) {
        if (content == null) {
            return null;
        }
        // Null content returns null; empty content is compressed to null first, and that null is
        // what reaches the serializer.
        return SerializationUtils.serializeToBase64(compress(content));
    }

    public static String unZipAndBase64(String content) {
        if (content == null) {
            return null;
        }
        // The decoded object is cast to byte[], so the input must be Base64 produced from a byte
        // array; any other payload fails the cast with ClassCastException.
        return uncompressToString((byte[]) SerializationUtils.deSerializeFromBase64(content));
    }

}
