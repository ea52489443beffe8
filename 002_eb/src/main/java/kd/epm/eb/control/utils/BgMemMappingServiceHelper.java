/*
 * Loads budget member mappings from the database and serves them through two cache tiers. Each
 * mapping is one header row plus its active entry rows. queryCacheByMapping checks a per-JVM Guava
 * cache first, then a distributed cache holding gzip-compressed copies, and sends only the ids
 * missing from both to loadMapping. It then writes the loaded results back to both tiers. Each id
 * also has a timestamp string in the distributed cache, and a local copy is used only while its
 * recorded timestamp equals that one. The clear methods delete the distributed data and timestamp,
 * so every local copy stops matching and the next query reloads.
 */
package kd.epm.eb.control.utils;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.utils.CacheServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.LogUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.compress.NewGzipUtils;
import kd.epm.eb.control.impl.model.BgItemMapping;

public class BgMemMappingServiceHelper {

    private static final Log log = LogFactory.getLog(BgMemMappingServiceHelper.class);

    /**
     * Parameter number looked up in t_eb_param to size the local mapping cache.
     */
    private static final String ITEM_MAPPING_MAXIMUM_SIZE = "ITEM_MAPPING_MAXIMUM_SIZE";

    public static final String FIELDS = "fid, number, name, useassistdata, isexitnoleaf, businessbasedataext, " +
            "entryentity.id, entryentity.bizmember, entryentity.biznumber, entryentity.showbizmemberext, " +
            "entryentity.biznumberext, entryentity.bizmemberext, entryentity.range" +
            ",entryentity.dimmemnumber, entryentity.showdimmember" +
            ",entryentity.budimmemnumber, entryentity.bushowdimmember";

    /**
     * Returns a map keyed by header id; null or empty input returns an empty map without querying,
     * and ids with no header row are simply absent. The header query must run before the entry
     * query because entry rows are attached only to mappings it created.
     */
    public static Map<Long, BgItemMapping> loadMapping(Set<Long> mappingIds) {
        Map<Long, BgItemMapping> mappings = new HashMap<>();
        if (mappingIds == null || mappingIds.isEmpty()) {
            return mappings;
        }

        // 缓存未找到时，查询db
        BgItemMapping mapping = null;
        List<Object> idList = new ArrayList<>(mappingIds);

        long begin = System.nanoTime();
        StringBuilder logStr = new StringBuilder();
        logStr.append("begin-load-mapping.").append("\r\n");
        logStr.append("mappingIds=").append(JSONUtils.toString(mappingIds)).append("\r\n");

        SqlBuilder sql = new SqlBuilder();
        // 查询主表
        sql.append("select fid, fnumber, fdim, fbusinessbasedata, fuseassistdata, fisexitnoleaf, " +
                "fbusinessbasedataext,fcreateorg,fforforeign from t_eb_dimmembermapping where ");
        sql.appendIn("fid", idList);
        try (DataSet ds = DB.queryDataSet("loadMapping", BgBaseConstant.epm, sql)) {
            for (Row row : ds) {
                mapping = new BgItemMapping();
                mapping.setId(row.getLong("fid"));
                mapping.setNumber(row.getString("fnumber"));
                mapping.setBizData(row.getString("fbusinessbasedata"));
                mapping.setUseAssistData(row.getBoolean("fuseassistdata"));
                mapping.setExitNoLeaf(row.getBoolean("fisexitnoleaf"));
                mapping.setBizDataExt(row.getString("fbusinessbasedataext"));
                mapping.setDim(row.getString("fdim"));
                // A flag counts as set only when the column holds the string "1"; null or any
                // other value gives false.
                mapping.setMappingByCreateOrg(
                        row.getString("fcreateorg") != null &&
                                "1".equals(row.getString("fcreateorg"))
                );
                mapping.setSuitForeign(
                        row.getString("fforforeign") != null &&
                                "1".equals(row.getString("fforforeign"))
                );
                mappings.put(mapping.getId(), mapping);
            }
        }

        long end = System.nanoTime();
        logStr.append("end-load-ref. use=").append(LogUtils.use(begin, end)).append("\r\n");
        // Resetting begin makes the second logged time cover only the entry query and the sort.
        begin = end;

        // Only entries whose fentrystatus is '1' are read; a mapping with no such entry is still
        // returned, just without entries.
        sql = new SqlBuilder();
        // 查询分录表
        sql.append("select fid, fentryid, fbizmemberid, fbiznumber, fbizname, frange, ");
        sql.append("fbizmemberiextid, fbiznumberext, fbiznameext, ");
        sql.append("fdimmemberid, fdimmemnumber, fdimmemname, ");
        sql.append("fbudimmemberid, fbudimmemnumber, fbudimmemname, fmorebussdata, " +
                "fwildcardstatus,fcreateorgnumber from t_eb_membermapping where ");
        sql.appendIn("fid", idList);
        sql.append(" and fentrystatus = '1'");

        // 按顺序查询，构建对象
        try (DataSet ds = DB.queryDataSet("loadMappingEntry", BgBaseConstant.epm, sql)) {
            for (Row row : ds) {
                mapping = mappings.get(row.getLong("fid"));
                // Entry rows whose fid has no loaded header are skipped.
                if (mapping != null) {
                    mapping.addEntry(
                            mapping.getId(),
                            row.getLong("fentryid"),
                            row.getString("fmorebussdata"),
                            row.getString("fbizmemberid"),
                            row.getString("fbiznumber"),
                            row.getString("fbizname"),
                            row.getString("frange"),
                            row.getString("fbizmemberiextid"),
                            row.getString("fbiznumberext"),
                            row.getString("fbiznameext"),
                            row.getString("fdimmemberid"),
                            row.getString("fdimmemnumber"),
                            row.getString("fdimmemname"),
                            row.getString("fbudimmemberid"),
                            row.getString("fbudimmemnumber"),
                            row.getString("fbudimmemname"),
                            row.getString("fwildcardstatus"),
                            row.getString("fcreateorgnumber")
                    );
                }
            }
        }

        // Runs after all entries are added so each mapping's wildcard order reflects its complete
        // entry set.
        mappings.values().forEach(m->m.sortWildcards());

        logStr.append("end-load-mapping. use=").append(LogUtils.use(begin));
        log.info(logStr.toString());
        return mappings;
    }

    /**
     * Returns an empty map when model or the id set is null or empty. Each id is resolved through
     * the local cache, then the distributed cache, then the database. Ids found in no tier and
     * with no header row are missing from the result.
     */
    public static Map<Long, BgItemMapping> queryCacheByMapping(BizModel model, Set<Long> mappingIds) {
        Map<Long, BgItemMapping> mappings = new HashMap<>();
        if (model == null || mappingIds == null || mappingIds.isEmpty()) {
            return mappings;
        }
        long beginTotal = System.nanoTime();
        StringBuilder logStr = new StringBuilder();

        // 从缓存中获取，未找到的进行db查询
        Set<Long> queryIds = Sets.newHashSetWithExpectedSize(mappingIds.size());
        for (Long mappingId : mappingIds) {
            String mappingIdStr = String.valueOf(mappingId);
            BgItemMapping itemMapping = null;

            // 获取缓存标识（每次都获取，因为如果改变时间戳，那么会走db查询逻辑）
            Object cacheTimestamp = CacheServiceHelper.get(getCacheKey("CONTROL_MAPPING_TIMESTAMP_CACHE_ID"
                    , mappingId), String.class);
            // An absent timestamp means first use or a prior clear. A fresh nanoTime string is
            // stored, and since no local copy can carry that new value, the id falls through to
            // the distributed data or the database. Example: after clearCacheByMapping(42), the
            // next call writes a new stamp, sees the local stamp differ, finds nothing under
            // CONTROL_MAPPING_CACHE_ID142 and queues 42 for loadMapping.
            if (cacheTimestamp == null) {
                logStr.append("load-cache-mapping. cacheTimestamp-is-null-id=").append(mappingIdStr);
                cacheTimestamp = String.valueOf(System.nanoTime());
                CacheServiceHelper.put(getCacheKey("CONTROL_MAPPING_TIMESTAMP_CACHE_ID"
                        , mappingId), cacheTimestamp);
            }
            // A local hit needs equal timestamps and a live mappingMap entry. mappingTimestampMap
            // is kept separately, so an entry evicted for size or two idle hours returns null here
            // even when the stamp still matches.
            if (cacheTimestamp != null && cacheTimestamp.equals(mappingTimestampMap.get(mappingIdStr))) {
                itemMapping = mappingMap.getIfPresent(mappingIdStr);
            }
            if (itemMapping == null) {
                // 静态缓存未找到时，再获取分布式缓存
                Object cache = CacheServiceHelper.get(getCacheKey("CONTROL_MAPPING_CACHE_ID1", mappingId)
                        , String.class);
                if (cache instanceof String) {
                    String cacheData = (String) cache;
                    if (StringUtils.isNotEmpty(cacheData)) {
                        logStr = new StringBuilder();
                        long begin = System.nanoTime();
                        try {
                            // A decompression failure is swallowed and leaves itemMapping null, so
                            // the id is then loaded from the database.
                            itemMapping = (BgItemMapping) NewGzipUtils.unCompress(cacheData);
                            if (itemMapping != null) {
                                mappings.put(mappingId, itemMapping);
                            }
                        } catch (Exception ignored) {
                            // 忽略
                        }
                        if (itemMapping != null) {
                            // The distributed copy is kept locally together with the current
                            // distributed timestamp, so later calls on this node stay local until
                            // that timestamp changes.
                            mappingMap.put(mappingIdStr, itemMapping);
                            mappingTimestampMap.put(mappingIdStr, (String) cacheTimestamp);
                            logStr.append("load-cache-mapping. id=").append(mappingIdStr).append(", use=")
                                    .append(LogUtils.use(begin));
                            log.info(logStr.toString());
                        }
                    }
                }
            } else {
                mappings.put(mappingId, itemMapping);
                log.info("load-static-cache-mapping.id=" + mappingIdStr);
            }

            if (itemMapping == null) {
                // Every id not resolved by either cache is loaded from the database in one batch
                // below.
                queryIds.add(mappingId);
            }
        }

        if (!queryIds.isEmpty()) {
            logStr = new StringBuilder();
            long begin = System.nanoTime();
            Map<Long, BgItemMapping> loadedMappings = loadMapping(queryIds);
            for(BgItemMapping loaded:loadedMappings.values()) {
                // Each loaded mapping gets a new timestamp written to both the distributed cache
                // and mappingTimestampMap, so local and distributed stamps match and the next call
                // here is a local hit. Other nodes see a stamp unlike their own and refresh from
                // the distributed copy.
                String timestamp = String.valueOf(System.nanoTime());
                CacheServiceHelper.put(getCacheKey("CONTROL_MAPPING_CACHE_ID1", loaded.getId())
                        , NewGzipUtils.compress(loaded));
                CacheServiceHelper.put(getCacheKey("CONTROL_MAPPING_TIMESTAMP_CACHE_ID"
                        , loaded.getId()), timestamp);
                mappingMap.put(String.valueOf(loaded.getId()), loaded);
                mappingTimestampMap.put(String.valueOf(loaded.getId()), timestamp);
            }
            mappings.putAll(loadedMappings);

            logStr.append("load-db-mapping. id=").append(queryIds).append(", use=").append(LogUtils.use(begin));
            log.info(logStr.toString());

        }

        logStr = new StringBuilder();
        logStr.append("query-cache-mapping. id=").append(mappingIds).append(", use=")
                .append(LogUtils.use(beginTotal));
        log.info(logStr.toString());

        return mappings;
    }

    /**
     * Keys are plain prefix-plus-id concatenation. For example, prefix
     * CONTROL_MAPPING_TIMESTAMP_CACHE_ID with id 42 gives CONTROL_MAPPING_TIMESTAMP_CACHE_ID42.
     */
    private static String getCacheKey(String cacheType, Long mappingid){
        return cacheType + mappingid;
    }

    /**
     * 根据方案清空口径缓存
     */
    public static synchronized void clearCacheByModel(Long modelId, boolean isOnlyEnitity) {
        if (IDUtils.isNull(modelId)) {
            return;
        }
        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", modelId);
        if (isOnlyEnitity){
            builder.add("dimnumber", "=", "Entity");
        }
        // Collects the ids of mappings in the model, restricted to the Entity dimension when
        // isOnlyEnitity is true; the final argument 1000 caps how many keys come back.
        List<Object> pks = QueryServiceHelper.queryPrimaryKeys("eb_dimmembermapping", builder.toArrays(), null, 1000);

        if (pks != null){
            // Calls the set overload while already holding the class lock; Java monitors are
            // reentrant, so the nested synchronized call does not block.
            BgMemMappingServiceHelper.clearCacheByMapping(new HashSet<>(IDUtils.toLongs(pks)));
        }
    }

    /**
     * 根据mappingid清空缓存
     */
    public static synchronized void clearCacheByMapping(Long mappingId) {
        // Both null and 0 are treated as no mapping.
        if (mappingId == null || mappingId == 0L) {
            return;
        }
        Set<Long> mappingIds = new HashSet<>();
        mappingIds.add(mappingId);
        BgMemMappingServiceHelper.clearCacheByMapping(mappingIds);
    }

    /**
     * 根据口径id清空缓存
     */
    public static synchronized void clearCacheByMapping(Set<Long> mappingIds) {
        if (mappingIds == null || mappingIds.isEmpty()) {
            return;
        }
        // Only distributed entries are removed. Local copies stay in mappingMap but go unused,
        // because the next query writes a new timestamp they do not match.
        for (Long mappingId : mappingIds) {
            CacheServiceHelper.remove(getCacheKey("CONTROL_MAPPING_CACHE_ID1", mappingId));
            CacheServiceHelper.remove(getCacheKey("CONTROL_MAPPING_TIMESTAMP_CACHE_ID", mappingId));
        }
    }

    // 缓存key对应的数据写入时间戳，过期后会获取分布式缓存中的时间戳，再对比缓存中数据的时间戳，来防止过时数据
    private static volatile Map<String, String> mappingTimestampMap = Collections.synchronizedMap(new HashMap<>());

    /**
     * Runs once, while mappingMap's static initializer builds the cache, so log must be
     * initialized earlier in declaration order. Returns the parsed fvalue of the first matching
     * row; no row, a non-numeric value or any database error gives 8. Example: fvalue "20" yields
     * a cache holding up to 20 mappings.
     */
    private static int getMaximumSize() {
        try {
            // 获取配置参数，没有时默认给8
            try (DataSet ds = DB.queryDataSet("queryMaximumSizeParam", BgBaseConstant.epm,
                    "select fvalue from t_eb_param where fnumber = ?",
                    new Object[] {ITEM_MAPPING_MAXIMUM_SIZE})) {
                if (ds != null && ds.hasNext()) {
                    String numbers = ds.next().getString(0);
                    log.info("BgMemMappingServiceHelper-getMaximumSize="+numbers);
                    return Integer.parseInt(numbers);
                }
            }
        } catch (Throwable e) {
            log.info("BgMemMappingServiceHelper-getMaximumSize", e);
        }
        return 8;
    }

    // 默认最多缓存8条，可通过参数ITEM_MAPPING_MAXIMUM_SIZE配置
    private static volatile LoadingCache<String, BgItemMapping> mappingMap = CacheBuilder.newBuilder()
            .maximumSize(getMaximumSize())
            .expireAfterAccess(2, TimeUnit.HOURS)
            .build(new CacheLoader<String, BgItemMapping>() {
                @Override
                public BgItemMapping load(String mappingId) {
                    return $loadMapping(mappingId);
                }
            });

    protected static BgItemMapping $loadMapping(String mappingId) {
        // 缓存通过put显式写入，不经加载器加载
        return null;
    }

}
