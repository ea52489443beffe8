/*
 * A serializable holder for detail to display: an alias, which also serves as the shown message,
 * and an insertion-ordered map of entries keyed by entry key, each created on first request. It
 * can also turn any object into compact text (JSON, then gzip, then Base64) and back again, so a
 * detail can be passed around as one string.
 */
package kd.epm.eb.common.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import kd.bos.exception.KDBizException;

/**
 * 可展示的明细：若干分录（表头列 + 数据行），按分录键存放
 */
public class CommonShowDetail implements Serializable {
    private static final long serialVersionUID = 1L;

    private String showAlias;
    private LinkedHashMap<String, CommonShowDetailEntry> entryMap = new LinkedHashMap<>(4);

    public CommonShowDetail() {
    }

    public CommonShowDetail(String showAlias) {
        this.showAlias = showAlias;
    }

    public String getShowAlias() {
        return showAlias;
    }

    /**
     * The text shown for the detail: its alias.
     */
    public String getShowMessage() {
        return showAlias;
    }

    public LinkedHashMap<String, CommonShowDetailEntry> getEntryMap() {
        return entryMap;
    }

    /**
     * The entry under the key, made with the alias when missing.
     */
    public CommonShowDetailEntry getEntry(String key, String alias) {
        // The alias is used only when the key is new; an entry that already exists keeps the alias
        // it was made with.
        return entryMap.computeIfAbsent(key, k -> new CommonShowDetailEntry(k, alias));
    }

    public boolean isEmpty() {
        // The detail counts as empty when no entry has a data row; entries with only columns, or
        // no entries at all, still count as empty.
        for (CommonShowDetailEntry entry : entryMap.values()) {
            if (!entry.getDatas().isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * The object as JSON, gzip-compressed and Base64-encoded (for page caches and parameters).
     */
    public static String compressDetail(Object value) {
        String json = JSONUtils.toString(value);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Try-with-resources closes the gzip stream before the bytes are read, which writes its
        // trailer; reading the buffer inside the block would give incomplete data.
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(json.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new KDBizException("compress error: " + e.getMessage());
        }
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    /**
     * The JSON text back from compressDetail.
     */
    public static String unCompressDetail(String value) {
        // Null or empty text is returned unchanged. Text that is not Base64 makes the decoder
        // throw IllegalArgumentException, while bad gzip data becomes a business exception.
        if (value == null || value.isEmpty()) {
            return value;
        }
        try (GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(value)))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = gzip.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new KDBizException("uncompress error: " + e.getMessage());
        }
    }
}
