/*
 * Stores values in a form page cache as compressed Base64 text, reads them back, and records each
 * step and size in a LogStats. Tree nodes and plain strings go from text to GZIP to Base64.
 * Arbitrary objects get an extra inner layer: the object is first serialized to Base64, and that
 * text is then compressed and encoded. Overloads without a LogStats argument create one and log it
 * when done. Overloads that take one add to it and, apart from getZipData (and cacheData through
 * it), leave logging to the caller. Display-field choice and label joining for F7 nodes sit
 * alongside.
 */
package kd.epm.eb.common.member.f7;

import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.enums.ShowTypeEnum;
import kd.epm.eb.common.spread.util.GZIPUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.StringUtils;

import org.jetbrains.annotations.NotNull;

public class F7TreeUtils {

    private final static Log log = LogFactory.getLog(F7TreeUtils.class);

    /**
     * Logging happens in finally, so the collected stats are written even when serializing or
     * caching throws.
     */
    public static void cacheTreeNodeData(@NotNull IPageCache pageCache,
                                         @NotNull String cacheKey, TreeNode root) {
        LogStats stats = new LogStats("budget-tree-log : ");
        try {
            cacheTreeNodeData(pageCache, cacheKey, root,stats);
        } finally {
            log.info(stats.toString());
        }
    }
    /**
     * A null root removes the key instead of storing anything. Otherwise the node is turned into
     * JSON, then compressed and Base64-encoded.
     */
    public static void cacheTreeNodeData(@NotNull IPageCache pageCache,
                                         @NotNull String cacheKey, TreeNode root, @NotNull LogStats stats) {
        if (root != null) {
            stats.addInfo("begin-cache-node");
            String _cacheTreeNode = SerializationUtils.toJsonString(root);
            stats.addInfo("before-zip-size=" + _cacheTreeNode.length());
            // If compression fails, the error is logged and the plain JSON is stored as is.
            // getCacheTreeNodeData still reads it, because a failed decompression there falls back
            // to parsing the raw text.
            try {
                _cacheTreeNode = SerializationUtils.serializeToBase64(GZIPUtils.compress(_cacheTreeNode));
            } catch (Exception ex) {
                log.error("gzip-compress-error:", ex);
            }
            stats.add("end-zip");
            pageCache.put(cacheKey, _cacheTreeNode);
            stats.add("end-cache-node. cacheSize=" + _cacheTreeNode.length());
        } else {
            pageCache.remove(cacheKey);
            stats.add("end-remove-cache-node.");
        }
    }

    public static void cacheData(@NotNull IPageCache pageCache, @NotNull String cacheKey, Object object) {
        LogStats stats = new LogStats("budget-tree-log : ");
        try {
            cacheData(pageCache, cacheKey, object, stats);
        } finally {
            log.info(stats.toString());
        }
    }

    /**
     * A null object removes the key. getZipData returns null when it fails; that null is still
     * passed to put, and only the size entry is skipped.
     */
    public static void cacheData(@NotNull IPageCache pageCache, @NotNull String cacheKey, Object object, @NotNull LogStats stats) {
        if (object != null) {
            stats.addInfo("begin-cache-node");
            String _cacheTreeNode = getZipData(object, stats);
            pageCache.put(cacheKey, _cacheTreeNode);
            if (_cacheTreeNode != null) {
                stats.add("end-cache-node. cacheSize=" + _cacheTreeNode.length());
            }
        } else {
            pageCache.remove(cacheKey);
            stats.add("end-remove-cache-node.");
        }
    }

    public static void cacheData(@NotNull IPageCache pageCache, @NotNull String cacheKey, String cacheData) {
        LogStats stats = new LogStats("budget-tree-log : ");
        try {
            cacheData(pageCache, cacheKey, cacheData, stats);
        } finally {
            log.info(stats.toString());
        }
    }

    /**
     * Both null and empty strings remove the key rather than storing an empty value. A compression
     * failure stores the uncompressed string.
     */
    public static void cacheData(@NotNull IPageCache pageCache, @NotNull String cacheKey, String cacheData, @NotNull LogStats stats) {
        if (StringUtils.isNotEmpty(cacheData)) {
            stats.addInfo("begin-cache-data");
            stats.addInfo("before-zip-size=" + cacheData.length());
            try {
                cacheData = SerializationUtils.serializeToBase64(GZIPUtils.compress(cacheData));
            } catch (Exception ex) {
                log.error("gzip-compress-error:", ex);
            }
            stats.add("end-zip");
            pageCache.put(cacheKey, cacheData);
            stats.add("end-cache-data. cacheSize=" + cacheData.length());
        } else {
            pageCache.remove(cacheKey);
            stats.add("end-remove-cache-data.");
        }
    }

    /**
     * Returns null when the cached text is null or empty, or when it cannot be parsed.
     */
    public static TreeNode getCacheTreeNodeData(@NotNull IPageCache pageCache, @NotNull String cacheKey) {
        LogStats stats = new LogStats("budget-tree-log : ");
        stats.addInfo("begin-parse-node");
        TreeNode node = getCacheTreeNodeData(pageCache.get(cacheKey), stats);
        stats.add("end-parse-node");
        log.info(stats.toString());
        return node;
    }

    /**
     * Adds to the caller's stats but does not log them; the caller is expected to log.
     */
    public static TreeNode getCacheTreeNodeData(@NotNull IPageCache pageCache,
                                                @NotNull String cacheKey, @NotNull LogStats stats) {
        stats.addInfo("begin-parse-node");
        TreeNode node = getCacheTreeNodeData(pageCache.get(cacheKey), stats);
        stats.add("end-parse-node");
        return node;
    }

    public static TreeNode getCacheTreeNodeData(String cacheTreeData) {
        LogStats stats = new LogStats("budget-tree-log : ");
        stats.addInfo("begin-parse-node");
        TreeNode node = getCacheTreeNodeData(cacheTreeData, stats);
        stats.add("end-parse-node");
        log.info(stats.toString());
        return node;
    }

    /**
     * Decompression and JSON parsing sit in separate try blocks. Text stored without compression
     * therefore still parses after decompression fails, while any parse failure leaves the result
     * null.
     */
    private static TreeNode getCacheTreeNodeData(String cacheTreeData, @NotNull LogStats stats) {
        if (StringUtils.isEmpty(cacheTreeData)) {
            return null;
        }
        TreeNode node = null;
        String _cacheTreeNode = cacheTreeData;
        try {
            _cacheTreeNode = GZIPUtils.uncompressToString((byte[]) SerializationUtils.deSerializeFromBase64(_cacheTreeNode));
        } catch (Exception ex) {
            log.error("gzip-uncompress-error:", ex);
        }
        stats.add("end-gzip-node");
        try {
            node = SerializationUtils.fromJsonString(_cacheTreeNode, TreeNode.class);
        } catch (Exception ex) {
            log.error("json-parse-error:", ex);
        }
        return node;
    }

    /**
     * Null cache or key returns null before any stats are created or logged.
     */
    public static String getCacheData(IPageCache pageCache, String cacheKey) {
        if (pageCache == null || cacheKey == null) {
            return null;
        }
        LogStats stats = new LogStats("budget-tree-log : ");
        String cacheData = getCacheData(pageCache, cacheKey, stats);
        log.info(stats.toString());
        return cacheData;
    }

    public static String getCacheData(IPageCache pageCache, String cacheKey, LogStats stats) {
        if (pageCache == null || cacheKey == null || stats == null) {
            return null;
        }
        stats.addInfo("begin-get-data");
        String cacheData = getCacheData(pageCache.get(cacheKey), stats);
        stats.add("end-get-data");
        return cacheData;
    }

    /**
     * On decompression failure the input is returned unchanged, so callers may get the stored
     * Base64 or plain text rather than null.
     */
    public static String getCacheData(String cacheTreeData, @NotNull LogStats stats) {
        if (StringUtils.isEmpty(cacheTreeData)) {
            return null;
        }
        String _cacheTreeNode = cacheTreeData;

        stats.addInfo("before-unzip-size:" + _cacheTreeNode.length());
        try {
            _cacheTreeNode = GZIPUtils.uncompressToString((byte[]) SerializationUtils.deSerializeFromBase64(_cacheTreeNode));
        } catch (Exception ex) {
            log.error("gzip-uncompress-error:", ex);
        }
        stats.addInfo("after-unzip-size:" + _cacheTreeNode.length());

        stats.add("end-gzip-data");
        return _cacheTreeNode;
    }

    /**
     * Two layers: the object is first serialized to Base64 text, and that text is compressed and
     * Base64-encoded again. getUnZipObject undoes them in reverse order.
     */
    public static String getZipData(Object object, @NotNull LogStats stats) {
        if (object == null) {
            return null;
        }
        stats.addInfo("begin-gzip-data");
        String _cacheData;
        try {
            _cacheData = SerializationUtils.serializeToBase64(object);
            stats.addInfo("after-serialize-size:" + _cacheData.length());

            _cacheData = SerializationUtils.serializeToBase64(GZIPUtils.compress(_cacheData));
            stats.addInfo("after-gzip-size:" + _cacheData.length());
        } catch (Exception ex) {
            // Any failure in either layer makes the whole result null, and no partial data is
            // returned.
            log.error("gzip-uncompress-error:", ex);
            _cacheData = null;
        }

        stats.add("end-gzip-data");
        log.info(stats.toString());
        return _cacheData;
    }

    /**
     * T is erased, so this cast is unchecked. A wrong type surfaces as ClassCastException where
     * the caller assigns the result, not inside this method. Empty input or a failed decode
     * returns null.
     */
    public static <T> T getUnZipObject(String cacheData) {
        if (StringUtils.isEmpty(cacheData)) {
            return null;
        }
        LogStats stats = new LogStats("budget-tree-log : ");
        stats.addInfo("begin-unzip-object");
        stats.addInfo("before-size:" + cacheData.length());
        T _object = null;
        try {
            _object = (T) SerializationUtils.deSerializeFromBase64(GZIPUtils
                    .uncompressToString((byte[]) SerializationUtils.deSerializeFromBase64(cacheData)));
        } catch (Exception ex) {
            log.error("gzip-uncompress-error:", ex);
        }
        stats.add("end-unzip-object");
        log.info(stats.toString());
        return _object;
    }

    /**
     * Returns null when the key holds nothing or the stored text cannot be unzipped.
     */
    public static <T> T getCacheObjectData(@NotNull IPageCache pageCache, @NotNull String cacheKey) {
        LogStats stats = new LogStats("budget-tree-log : ");
        try {
            return getUnZipObject(pageCache.get(cacheKey));
        } finally {
            log.info(stats.toString());
        }
    }

    public static String[] getShowType(ShowTypeEnum showType) {
        return getShowType(showType, false);
    }

    public static String[] getShowType(ShowTypeEnum showType, boolean isShowNumber) {
        // The default set applies when showType is null or neither NUMBER nor NAME. NUMBER picks
        // between two sets by isShowNumber, while NAME ignores the flag.
        String[] showTypes = isShowNumber ? F7Constant.SHOW_SHOW_NUMBER_NAME : F7Constant.DEFAULT_SHOW_FIELDS;
        if (ShowTypeEnum.NUMBER == showType) {
            showTypes = isShowNumber ? F7Constant.SHOW_SHOW_NUMBER : F7Constant.SHOW_NUMBER;
        } else if (ShowTypeEnum.NAME == showType) {
            showTypes = F7Constant.SHOW_NAME;
        }
        return showTypes;
    }

    /**
     * 判断节点展示类型
     */
    public static String nodeShowType(@NotNull Map<String, Object> nodeData, String[] showType) {
        if (showType == null) {
            return null;
        }
        // Reads one value per field in the given order, casting each to String, so a non-String
        // value throws. The values are joined with a space: fields {a, b} with values "1001" and
        // "Cash" give "1001 Cash".
        String[] shows = new String[showType.length];
        for (int i = 0; i < showType.length; i++) {
            shows[i] = (String) nodeData.get(showType[i]);
        }
        return StringUtils.join(shows, ' ');
    }

}
