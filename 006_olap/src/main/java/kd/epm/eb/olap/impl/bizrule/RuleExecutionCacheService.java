/*
 * Keeps, per business model id, a locally cached RuleExecutionCacheContext that maps each selected
 * rule to the full descendant members of its left-side dimensions. A Guava LoadingCache builds
 * entries through initCache. Each read compares the entry's version id with a version string held
 * in the shared Cache under a per-model key, and reloads the entry on a mismatch. clearCache
 * deletes that shared version and the local entry, so the next read makes a new version and
 * rebuilds. A background task runs cache maintenance every hour.
 */
package kd.epm.eb.olap.impl.bizrule;

import com.alibaba.fastjson.JSON;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.cache.Cache;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

/**
 * 规则定义执行的缓存Service
 */
public class RuleExecutionCacheService {
    private static final Log log = LogFactory.getLog(RuleExecutionCacheService.class);
    /**
     * Prefix of the shared version key; getCacheKey appends the model id and "v1", so id 100 gives
     * "epm:cacheRuleExecution:v100v1".
     */
    public static final String CACHE_RULE_GRAPHNODE_Version_KEY = "epm:cacheRuleExecution:v";

    /**
     * 最大缓存模型数
     */
    private static final long MODEL_MAX_SIZE = 16;

    /**
     * 模型缓存失效时;小时
     */
    private static final long MODEL_OVER_TIME = 36;

    /**
     * Holder class, so the singleton is created only when getInstance first touches InnerClass.
     */
    private static class InnerClass {
        private static RuleExecutionCacheService instance = new RuleExecutionCacheService();
    }

    public static RuleExecutionCacheService getInstance() {
        return RuleExecutionCacheService.InnerClass.instance;
    }

    /**
     * Static and shared by all callers: at most 16 models are kept, and an entry expires after 36
     * hours without access; a miss runs the full initCache build on the calling thread.
     */
    private static LoadingCache<Long, RuleExecutionCacheContext> caches =
            CacheBuilder.newBuilder()
                    .maximumSize(MODEL_MAX_SIZE)
                    .expireAfterAccess(MODEL_OVER_TIME, TimeUnit.HOURS)
                    .build(new CacheLoader<Long, RuleExecutionCacheContext>() {
                        @Override
                        public RuleExecutionCacheContext load(Long bizModelId) {
                            return RuleExecutionCacheService.getInstance().initCache(bizModelId);
                        }
                    });

    //定时清理执行缓存
    static {
        try {
            ScheduledExecutorService scheduledExecutor = Executors.newSingleThreadScheduledExecutor();
            // First run 10 minutes after class load, then every 60 minutes; cleanUp applies
            // pending expiry and eviction, which Guava otherwise does only during cache reads and
            // writes.
            scheduledExecutor.scheduleAtFixedRate(() -> {
                log.info("定时清理规则执行缓存");
                caches.cleanUp();
            }, 10, 60, TimeUnit.MINUTES);

        } catch (Exception e) {
            log.warn("定时清理规则执行缓存", e);
        }
    }


    public RuleExecutionCacheContext listRuleScopeFromLocalCache(Long bizModelId) {
        RuleExecutionCacheContext ruleContext;
        //先从本地缓存获取缓存
        try {
            //如果key 不存在，会执行load方法，并再加载一次key
            ruleContext = caches.get(bizModelId);
        } catch (ExecutionException ex) {
            log.error(ex.getMessage(), ex);
            // The checked load failure is rethrown as a business exception carrying the same
            // message.
            throw new KDBizException(ex.getMessage());
        }

        //判断本地缓存内版本是否和redis的版本一样，如果不一样，说明已经更新过，需要刷新缓存
        String versionNum = getVersionFromRedis(bizModelId);
        if (!ruleContext.getVersionId().equals(versionNum)) {
            log.info("缓存版本不一致，重新加载规则执行缓存:" + bizModelId);
            // The loader does not override reload, so this rebuild goes through load again; the
            // following get returns the new entry.
            caches.refresh(bizModelId);
            try {
                ruleContext = caches.get(bizModelId);
            } catch (ExecutionException ex) {
                log.error(ex.getMessage(), ex);
                throw new KDBizException(ex.getMessage());
            }
        }
        return ruleContext;
    }

    private String getCacheKey(Long bizModelId) {
        return CACHE_RULE_GRAPHNODE_Version_KEY + bizModelId + "v1";
    }

    public RuleExecutionCacheContext initCache(Long bizModelId) {
        //获取数据模型id
        DynamicObject busDy = BusinessDataServiceHelper.loadSingle("eb_businessmodel", "model.id",
                new QFilter[]{new QFilter("id", "=", bizModelId)});

        // The rule data is keyed by business model, but member lookups need the data model id read
        // from that business model.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(busDy.getLong("model.id"));
        RuleExecutionCacheContext ruleContext = new RuleExecutionCacheContext();
        //获取缓存version，如果没有会自动生成一个，用于判断业务模型缓存是否更新
        String versionNum = getVersionFromRedis(bizModelId);
        log.info("规则执行缓存版本号：" + versionNum + ", 当前缓存key:" + JSON.toJSONString(caches.asMap().keySet()));
        ruleContext.setVersionId(versionNum);
        //过滤出所有右侧是汇总指标的规则，应该提前排除无效数据
        List<RuleDto> ruleDtos = RuleCacheService.getInstance().listRuleFromLocalCache(bizModelId).getRuleDtoList();
        // A rule is kept only when its first left metric has no aggregation and the first metric
        // of some right scope does; for example, left metric A (no aggregation) with right scopes
        // {none, B aggregated} is kept, while an aggregated left metric always drops the rule.
        List<RuleDto> filterRules = ruleDtos.stream().filter((rule -> {
            //直接通过迭代器获取第一个左侧指标
            String ruleMet = rule.getLeftMembers().get(SysDimensionEnum.Metric.getNumber()).iterator().next();
            Member ruleMetMember = modelCache.getMember(SysDimensionEnum.Metric.getNumber(), null, ruleMet);
            if (ruleMetMember.hasAgg()) {
                return false;
            }
            Map<String, Map<String, Set<String>>> rightMembers = rule.getRightMembers();
            for (Map<String, Set<String>> rightMemberScope : rightMembers.values()) {
                Set<String> rMetSet = rightMemberScope.get(SysDimensionEnum.Metric.getNumber());
                // Right scopes without a metric cannot decide the result, so they are passed over.
                if (rMetSet == null || rMetSet.isEmpty()) {
                    continue;
                }
                Member rMetMember = modelCache.getMember(SysDimensionEnum.Metric.getNumber(), null, rMetSet.iterator().next());
                if (rMetMember.hasAgg()) {
                    return true;
                }
            }
            return false;
        })).collect(Collectors.toList());

        // Concurrent maps, because the worker tasks below write to both at the same time.
        Map<Long, Map<String, Set<String>>> ruleExecutionLeftMap = new ConcurrentHashMap<>(16);
        Map<String, Set<String>> dimAllMemberMap = new ConcurrentHashMap<>(16);

        // Eight rules per task, so 20 rules make three tasks of 8, 8 and 4.
        List<List<RuleDto>> pageList = Lists.partition(filterRules, 8);
        List<Future<Void>> futures = Lists.newArrayListWithExpectedSize(pageList.size());
        for (List<RuleDto> subList : pageList) {
            Future<Void> future = EpmThreadPools.RULE_EXECUTION_CACHE_POOL.submit(() -> {
                for (RuleDto rule : subList) {
                    //获取规则中左侧递归子孙的维度成员
                    Map<String, Set<String>> executionLeftMap = Maps.newHashMapWithExpectedSize(5);
                    rule.getLeftMembers().forEach((dimNum, memSet) -> {
                        Set<String> newSet;
                        newSet = executionLeftMap.computeIfAbsent(dimNum, val -> Sets.newHashSet());
                        Long viewId = rule.getViewMap().get(dimNum);
                        int memSize = memSet.size();
                        for (String mem : memSet) {
                            // The key joins dimension, view and member, so a subtree expanded for
                            // one rule is reused by every other rule with the same triple, and
                            // computeIfAbsent builds it once.
                            String key = dimNum + "_" + viewId + "_" + mem;
                            Set<String> allMember = dimAllMemberMap.computeIfAbsent(key, v -> modelCache.getMember(dimNum, viewId, mem, RangeEnum.ALL.getIndex())
                                    .stream().map(BaseCache::getNumber).collect(Collectors.toCollection(ConcurrentHashMap::newKeySet)));
                            //只有一个成员的时候，直接获取该子树上的所有成员列表，不用再拷贝一次新对象
                            if (memSize == 1) {
                                // The shared set from dimAllMemberMap is stored by reference, so
                                // changing it later would also change the members of every rule
                                // that shares the same key.
                                newSet = allMember;
                                executionLeftMap.put(dimNum, newSet);
                            } else {
                                // With several members, their subtrees are merged into the rule's
                                // own HashSet.
                                newSet.addAll(allMember);
                            }
                        }
                    });
                    ruleExecutionLeftMap.put(rule.getId(), executionLeftMap);
                }
                return null;
            });
            futures.add(future);
        }
        // Each task gets up to 60 minutes; any task failure or timeout aborts the whole build, so
        // the load fails and no partial context is cached.
        for (Future<Void> future : futures) {
            try {
                future.get(60, TimeUnit.MINUTES);
            } catch (Exception e) {
                log.error(e);
                throw new KDBizException(ResManager.loadKDString("业务规则多线程处理后继出错。",
                        "RuleGraphService_41", "epm-eb-business"));
            }
        }
        // Only filtered rules have entries; rules dropped by the filter are absent from this map.
        ruleContext.setRuleExecutionLeftMap(ruleExecutionLeftMap);
        return ruleContext;
    }

    /**
     * 从 redis 获取版本号
     */
    private String getVersionFromRedis(Long bizModelId) {
        // 获取当前数据模型的缓存版本号
        String versionStr = Cache.get().get(getCacheKey(bizModelId));
        // An empty or missing value counts as absent, and a freshly generated id is then stored
        // and returned.
        if (StringUtils.isNotEmpty(versionStr)) {
            return versionStr;
        }
        // 如果redis 中没有当前模型的缓存版本号，生成一个新的版本号
        String newVersionNum = DBServiceHelper.genStringId();
        Cache.get().set(getCacheKey(bizModelId), newVersionNum);
        return newVersionNum;
    }

    public void clearCache(Long bizModelId) {
        // A null id is ignored instead of building a key with "null".
        if (bizModelId == null) {
            return;
        }
        log.info("清除规则执行缓存:" + bizModelId);
        // Removing the shared version makes every holder of a local entry see a new version on its
        // next read and reload.
        Cache.get().remove(getCacheKey(bizModelId));
        caches.invalidate(bizModelId);
    }
}
