/*
 * Caches built Model objects at two levels: a process-wide Guava LoadingCache keyed by
 * getAcctId(modelId), and a per-thread map that holds the same Model instance for the rest of the
 * thread's work. getOrCreate checks the thread map first, then the global cache, whose loader
 * recovers the model id from the key and calls initModel. A stored model is rebuilt when the
 * thread has flagged a dimension change and the cube version (read from the shared cache or the
 * t_eb_model table) differs from the model's version. Threads should call remove() when done so
 * the per-thread map does not outlive the request.
 */
package kd.epm.eb.common.cache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.exception.KDBizException;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.cache.threadlocal.EpmThreadLocalUtils;
import kd.epm.eb.common.cache.utils.ModelCacheNoCleanupUtils;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.dimension.dimensionrelation.DimRelationCache;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.CubeUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.cache.Cache;
import kd.epm.eb.common.utils.cache.ICache;
import kd.sdk.annotation.SdkDeprecated;

import org.jetbrains.annotations.NotNull;

/**
 * 模型缓存上下文，缓存模型的基础数据，通过获取缓存辅助对象 ModelCacheHelper,获取缓存数据
 *
 */
public class ModelCacheContext {

    public static final Log log = LogFactory.getLog(ModelCacheContext.class);

    public static final long MODEL_MAX_SIZE = 16;
    public static final long MODEL_OVER_TIME = 2;


    /**
     * Key with only cluster and account; getBaseDataId cannot parse it, because it has two parts
     * rather than three.
     */
    public static String getAcctId() {
        return Instance.getClusterName() + '.' + RequestContext.get().getAccountId();
    }

    /**
     * Global cache key: model 100 in cluster c, account a gives "100.c.a".
     */
    public static String getAcctId(@NotNull Long baseDataId) {
        return String.valueOf(baseDataId) + '.' + Instance.getClusterName() + '.' + RequestContext.get().getAccountId();
    }
    /**
     * Splits on literal dots and expects exactly three parts, so "100.c.a" yields 100. A cluster
     * or account name containing a dot gives more parts and throws.
     */
    public static Long getBaseDataId(@NotNull String accountId) {
        String[] tmpStr = accountId.split("\\.");
        if (tmpStr.length == 3) {
            return IDUtils.toLong(tmpStr[0]);
        }
        throw new KDBizException(ResManager.loadKDString("体系初始化错误。", "ModelCacheContext_0", "epm-eb-common"));
    }

    public static final Map<String, Map<Long, Integer>> allDimMemberSeq = new ConcurrentHashMap<>();
    /**
     * Holds at most 16 models across all accounts; an entry is evicted 2 hours after its last
     * access. On a miss, the loader rebuilds the model from the key.
     */
    public static volatile LoadingCache<String, Model> models = CacheBuilder.newBuilder()
            .maximumSize(MODEL_MAX_SIZE)
            .expireAfterAccess(MODEL_OVER_TIME, TimeUnit.HOURS)
            .build(new CacheLoader<String, Model>() {
                @Override
                @NotNull
                public Model load(@NotNull String modelKey) {
                    return initModel(modelKey);
                }
            });

    static {
        try {
            // Guava evicts lazily during cache operations, so cleanUp runs pending expiry every 60
            // minutes, starting after 10. A failure to schedule is only logged.
            ScheduledExecutorService scheduledExecutor = Executors.newSingleThreadScheduledExecutor();
            scheduledExecutor.scheduleAtFixedRate(() -> {
                log.info("regular-cleanup-model-cache.");
                models.cleanUp();
            }, 10, 60, TimeUnit.MINUTES);
        } catch (Exception e) {
            log.error("regular-cleanup-model-cache-error:", CommonServiceHelper.getStackTraceStr(e));
        }
    }

    protected static LoadingCache<String, Model> getModels() {
        return models;
    }

    /**
     * 线程隔离缓存model
     */
    private static final ThreadLocal<Map<String, Model>> current = new ThreadLocal<>();

    /**
     * The map per thread is keyed like the global cache; repeated getOrCreate calls in one thread
     * reuse its entries without checking versions again.
     */
    public static ThreadLocal<Map<String, Model>> getCurrent() {
        return current;
    }

    /**
     * 查询不自动清理缓存的体系
     * <p>
     * 并发取值
     */
    public static Set<String> queryNoCleanup() {
        // Concurrent set because pool threads add to it. Only 10 accounts or fewer are queried; a
        // null list or more than 10 accounts returns an empty set.
        Set<String> nocleanup = ConcurrentHashMap.newKeySet(16);
        try {
            // 查询当前环境下所有的账套信息
            List<Account> accounts = AccountUtils.getAllAccountsOfCurrentEnv();
            if (accounts != null && accounts.size() <= 10) {
                CountDownLatch latch = new CountDownLatch(accounts.size());
                for (Account account : accounts) {
                    // Runs on a pool; the method waits for all these tasks before returning.
                    EpmThreadPools.CommPools.execute(() -> {
                        try {
                            // Sets the pool thread's request context to this account, so getAcctId
                            // below builds keys for that account rather than the caller's.
                            RequestContextCreator.createBatch(account.getTenantId(), account.getAccountId(), null);
                            List<Long> modelIds = ModelCacheNoCleanupUtils.queryNoCleanup();
                            if (!modelIds.isEmpty()) {
                                for (Long modelId : modelIds) {
                                    nocleanup.add(getAcctId(modelId));
                                }
                            }
                        }catch(Throwable ex1){
                            log.warn("获取非定时清理体系失败", ex1);
                        } finally {
                            // Counting down in finally keeps latch.await from hanging when a task
                            // fails; failed accounts are simply missing from the result.
                            latch.countDown();
                        }
                    });
                }
                latch.await();
            }
        }catch(Throwable ex){
            log.warn("获取非定时清理体系失败", ex);
        }
        return nocleanup;
    }

    public static void remove() {
        // Drops every model cached for this thread, not just one.
        getCurrent().remove();
        // 线程销毁时,移除该线程下的缓存
        DimRelationCache.removeThreadLocal();
    }

    /**
     * 后面尽量不要使用了
     * <p>
     * 读取缓存模型的基础数据，不需要特殊标示模型是否有修改，如没有则在缓存中取缓存数据，如有修改则需要刷新整个模型缓存
     *
     * @param modelId
     * @return
     */
    @SdkDeprecated
    public static IModelCacheHelper getOrCreate(Long modelId) {
        // Zero is treated like null, so model id 0 is never cached.
        if (modelId == null || modelId == 0) {
            throw new KDBizException("getOrCreate error.(modelId is null)");
        }
        Model model;
        Map<String, Model> _models = getCurrent().get();
        if (_models == null) {
            _models = getCurrent().get();
            if (_models == null) {
                _models = new HashMap<>();
                getCurrent().set(_models);
            }
        }
        // Only the first request for a model in a thread goes through _getOrCreate and its version
        // check; later calls in the same thread return the stored instance.
        model = _models.computeIfAbsent(getAcctId(modelId), k -> _getOrCreate(modelId, false));
        return new ModelCacheHelper(model);
    }

    /**
     * 获取缓存对象，判断是否需要更新缓存
     * <p>reBuilder为true时强制重建模型缓存</p>
     *
     * @param modelId
     * @return
     */
    public static synchronized IModelCacheHelper getOrCreate(Long modelId, boolean reBuilder) {
        // Synchronized on the class, so forced rebuilds run one at a time.
        if (modelId == null || modelId == 0) {
            throw new KDBizException("getOrCreate error.(modelId is null)");
        }
        if (reBuilder) {
            //更新模型立方结构版本号
            removeModel(modelId);
            // removeModel also clears the whole thread map, so other models cached by this thread
            // are reloaded on their next use.
            CubeUtils.updateCubeVersion(modelId);
            Map<String, Model> _models = getCurrent().get();
            if (_models == null) {
                _models = new HashMap<>();
                getCurrent().set(_models);
            }
            // The rebuilt model replaces the global entry (via reBuilderModel) and is stored in
            // the fresh thread map.
            _models.put(getAcctId(modelId), _getOrCreate(modelId, true));
            return new ModelCacheHelper(_models.get(getAcctId(modelId)));
        }
        return getOrCreate(modelId);
    }


    /**
     * 对于需要刷新的数据，进行刷新
     *
     * @param modelId
     * @param reBuilder
     * @return
     */
    private static Model _getOrCreate(Long modelId, boolean reBuilder) {
        if (modelId == null || modelId == 0) {
            throw new KDBizException("getOrCreate error.(modelId is null)");
        }
        if (reBuilder) {
            return reBuilderModel(modelId);
        }
        Model model;
        try {
            // On a miss, get runs the loader; a loader exception arrives as ExecutionException and
            // is rethrown as KDBizException.
            model = getModels().get(getAcctId(modelId));
            model.setCheckVersion(true);
        } catch (ExecutionException ex) {
            log.error(ex.getMessage(), ex);
            throw new KDBizException(ex.getMessage());
        }
        // 如果当前线程有维度操作并且更新了版本
        if(EpmThreadLocalUtils.needDimCheckVersion(modelId)) {
            Long versionNo = getCubeVersion(modelId);
            // Any difference triggers a rebuild, older or newer. For example, cube version 5
            // against model version 4 rebuilds; 5 against 5 keeps the cached model.
            if (versionNo.compareTo(model.getVersion()) != 0) {
                log.info("reBuilderModel-cubeVersion=" + versionNo + ",modelVersion=" + model.getVersion());
                model = reBuilderModel(modelId);
            }
        }
        return model;
    }

    private static synchronized Model reBuilderModel(Long modelId) {
        if (modelId == null || modelId == 0) {
            throw new KDBizException("getOrCreate error.(modelId is null)");
        }
        Model model = initModel(modelId);
        // Builds outside the cache loader and overwrites the key, replacing a stale entry that a
        // plain get would keep returning.
        getModels().put(getAcctId(modelId), model);
        return model;
    }


    /**
     * 初始化体系缓存
     *
     * @param modelKey
     * @return
     */
    private static Model initModel(@NotNull String modelKey) {
        // Used by the cache loader: "100.c.a" loads model 100.
        return initModel(IDUtils.toLong(getBaseDataId(modelKey)));
    }
    /**
     * 初始化体系缓存
     *
     * @param modelId
     * @return
     */
    private static Model initModel(@NotNull Long modelId) {
        Model model = ModelCacheServiceHelper.getInstance().initModel(modelId);
        // A null result would also be rejected by Guava's loader, so a KDBizException with a
        // readable message is thrown first.
        if (model == null) {
            throw new KDBizException(ResManager.loadKDString("体系初始化错误。", "ModelCacheContext_0", "epm-eb-common"));
        }
        return model;
    }

    /**
     * 刷新指定体系缓存
     *
     * @param modelId
     */
    public static void removeModel(@NotNull Long modelId) {
        // Ids rejected by IDUtils.isNull leave both caches untouched.
        if (IDUtils.isNull(modelId)) {
            return;
        }
        // 清除ThreadLocal缓存
        getCurrent().remove();
        // 清除全局缓存
        getModels().invalidate(getAcctId(modelId));
        // Runs eviction maintenance now, right after the invalidation, instead of on later cache
        // access.
        getModels().cleanUp();
        log.info("remove-model:" + modelId);
    }

    /**
     * 刷新所有体系缓存
     */
    public static void removeAllModel() {
        // 清除ThreadLocal缓存
        getCurrent().remove();
        // 清除全局缓存
        getModels().invalidateAll();
        // Invalidates every account's models held in this process, not only the current account's,
        // and clears only the calling thread's map.
        getModels().cleanUp();
        log.info("remove-all.");
    }

    /**
     * Returned when the cube id is rejected or no model row exists.
     */
    public static final Long DEFAULT_VERSION = 0L;

    /**
     * 获取立方版本号，先查缓存，缓存无值时查库
     *
     * @param cubeId
     * @return
     */
    public static Long getCubeVersion(@NotNull Long cubeId) {
        // Reads the shared cache first and the t_eb_model table only on a miss; a database hit is
        // written back for later calls.
        if (IDUtils.isNull(cubeId)) {
            return DEFAULT_VERSION;
        }
        Long version = null;
        // 缓存试探
        ICache cache = Cache.get();
        String cacheKey = CubeUtils.getCacheModelIdKey(cubeId);
        String versionStr = cache.get(cacheKey);
        if (StringUtils.isNotEmpty(versionStr)) {
            try {
                // A value that does not parse is logged and treated as a miss, so the database is
                // read instead.
                version = Long.valueOf(versionStr);
            }catch (Throwable ex){
                log.error("tranToLong-error", ex);
            }
        }
        if (version != null) {
            return version;
        }
        // 缓存无值时，存储
        DataSet ds = DB.queryDataSet("queryCubeVersion", BgBaseConstant.epm, "select fversion from t_eb_model where fid = ?", new Object[]{cubeId});
        try {
            if (ds != null && ds.hasNext()) {
                Row row = ds.next();
                version = row.getLong("fversion");
                // Stores the database version in the shared cache so the next call skips the
                // query.
                CubeUtils.updateModelVersionNoByVersion(cubeId, version);
            }
        } finally {
            if (ds != null) {
                ds.close();
            }
        }
        // A missing row gives 0 rather than null, so callers can compare without a null check.
        if (version == null) {
            version = DEFAULT_VERSION;
        }
        return version;
    }
}
