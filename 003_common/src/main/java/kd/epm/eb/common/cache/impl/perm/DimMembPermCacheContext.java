/*
 * Caches member permissions in one static Guava cache shared by all callers, keyed by account,
 * model, business model, dimension part and users. Single-dimension lookups load read and write
 * bitsets through DimMembPermUtil on the first use of a key. Multi-dimension lookups fetch
 * permission rows through MembPermRecordUtil for all uncached users in one call and then cache
 * each user separately.
 */
package kd.epm.eb.common.cache.impl.perm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.permission.DimMembPermUtil;
import kd.epm.eb.common.permission.MembPermRecordUtil;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.enums.PermGroupEnum;

/**
 * 成员权限缓存：用户（含其所属用户组）在单个维度上的读写成员位集，及在一组维度上的权限行；
 * 权限数据变动后最多一分钟内按新数据重新解析。
 */
public class DimMembPermCacheContext {

    /**
     * Bounded to 10000 entries. Expiry counts from write time, so changed permission data shows up
     * within a minute however often an entry is read.
     */
    private static final Cache<String, MemberPermCacheItem> CACHE = CacheBuilder.newBuilder()
            .maximumSize(10000).expireAfterWrite(1, TimeUnit.MINUTES).build();

    /**
     * The shared result for "no permission data"; both bitsets are null, so isEmpty is true.
     */
    private static final MemberPermCacheItem EMPTY = new MemberPermCacheItem(null, null, null);

    private static String key(Object... parts) {
        // The current account id as prefix keeps accounts apart in the shared cache. The parts are
        // joined with '|' using their text: single, 1, 2, D1, [5, 6] gives
        // accountId|single|1|2|D1|[5, 6].
        StringBuilder sb = new StringBuilder(RequestContext.get().getAccountId());
        for (Object part : parts) {
            sb.append('|').append(part);
        }
        return sb.toString();
    }

    /**
     * The read and write members of the dimension for the users (with the user itself when
     * includeSelf).
     */
    public static MemberPermCacheItem getOrCreateSingleDimPerm(Long modelId, Long bizModelId, String dimNum, Long userId,
                                                               Collection<Long> refUserIds, boolean includeSelf) {
        // The LinkedHashSet drops duplicate users but keeps order, with the user first; because
        // the list's text is part of the key, the same users in another order make a separate
        // entry.
        Set<Long> users = new LinkedHashSet<>();
        if (includeSelf && userId != null) {
            users.add(userId);
        }
        if (refUserIds != null) {
            users.addAll(refUserIds);
        }
        List<Long> userList = new ArrayList<>(users);
        String cacheKey = key("single", modelId, bizModelId, dimNum, userList);
        try {
            // Loads at most once per key while the entry lives; because READ is requested before
            // WRITE, index 0 holds the read members and index 1 the write members.
            return CACHE.get(cacheKey, () -> {
                List<SinglePermInfo> infos = DimMembPermUtil.parseSingleDimPerm(modelId, bizModelId, dimNum, userList,
                        Arrays.asList(DimMembPermType.READ, DimMembPermType.WRITE));
                // Fewer than two results caches EMPTY, so this miss is not reloaded within the
                // minute.
                if (infos == null || infos.size() < 2) {
                    return EMPTY;
                }
                BitSet read = infos.get(0).getMemberPermVal();
                BitSet write = infos.get(1).getMemberPermVal();
                return new MemberPermCacheItem(read, write);
            });
        } catch (ExecutionException ex) {
            // Checked failures from the loader arrive wrapped, and the cause's message is rethrown
            // as a business exception.
            throw new KDBizException(ex.getCause() == null ? ex.getMessage() : ex.getCause().getMessage());
        }
    }

    /**
     * Each user's data permission rows over the dimensions of a group.
     */
    public static Map<Long, MemberPermCacheItem> batGetOrCreateMultiPerm(Long modelId, Long bizModelId, List<String> dimGroupNums,
                                                                      List<Long> refUserIds) {
        Map<Long, MemberPermCacheItem> result = new HashMap<>();
        List<Long> missing = new ArrayList<>();
        // Each user has their own entry, so users already cached are served without a query.
        for (Long userId : refUserIds) {
            MemberPermCacheItem item = CACHE.getIfPresent(key("multi", modelId, bizModelId, dimGroupNums, userId));
            if (item != null) {
                result.put(userId, item);
            } else {
                missing.add(userId);
            }
        }
        if (!missing.isEmpty()) {
            Map<Long, List<RowRecord>> rows = MembPermRecordUtil.getUserPermRowRecords(modelId, bizModelId, dimGroupNums,
                    missing, PermGroupEnum.DATA, false, true, false);
            for (Long userId : missing) {
                // Users with no rows are cached with null rows, so they are not queried again
                // until their entry expires.
                List<RowRecord> userRows = rows == null ? null : rows.get(userId);
                MemberPermCacheItem item = new MemberPermCacheItem(null, null, userRows);
                CACHE.put(key("multi", modelId, bizModelId, dimGroupNums, userId), item);
                result.put(userId, item);
            }
        }
        return result;
    }
}
