/*
 * Caches each business model's rule definitions in a local cache and checks them against a version
 * string held in the shared cache. listRuleFromLocalCache loads through initCache on a miss and
 * reloads when the shared version differs from the cached one. clearCache deletes the shared
 * version, which makes every holder reload on its next read. update patches cached rule member
 * sets in place when virtual members are added. A background task triggers the local cache's
 * expiry maintenance every hour.
 */
package kd.epm.eb.olap.impl.bizrule;

import com.alibaba.fastjson.JSON;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.broadcast.BroadcastService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.eventbus.event.RulePreReloadEvent;
import kd.epm.eb.common.eventbus.event.VirtualMemberAddEvent;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.cache.Cache;
import kd.epm.eb.common.utils.cache.ICache;
import kd.epm.eb.olap.impl.bizrule.entity.RuleCacheContext;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

import org.jetbrains.annotations.NotNull;

/**
 * 业务规则定义缓存
 *
 */

public class RuleCacheService {
    private static final Log log = LogFactory.getLog(RuleCacheService.class);

    /**
     * 规则缓存版本号在redis的缓存key前缀
     */
    public static final String CACHE_RULE_GRAPHNODE_Version_KEY = "epm:cacheRule:v";

    private static class InnerClass {
        private static RuleCacheService instance = new RuleCacheService();
    }

    public static RuleCacheService getInstance() {
        return InnerClass.instance;
    }

    private static final long MODEL_MAX_SIZE = 16;
    private static final long MODEL_OVER_TIME = 72;
    /**
     * Holds at most 16 business models, each expiring 72 hours after its last access. The loader
     * delegates to initCache.
     */
    private static LoadingCache<Long, RuleCacheContext> caches = CacheBuilder.newBuilder().maximumSize(MODEL_MAX_SIZE).expireAfterAccess(MODEL_OVER_TIME, TimeUnit.HOURS).build(
            new CacheLoader<Long, RuleCacheContext>() {
                @Override
                public RuleCacheContext load(final Long bizModelId) {
                    return RuleCacheService.getInstance().initCache(bizModelId);
                }
            }
    );
    static {
        try {
            ScheduledExecutorService scheduledExecutor = Executors.newSingleThreadScheduledExecutor();
            // Guava evicts expired entries only during other cache operations. This task runs
            // cleanUp 10 minutes after class load and then every 60 minutes, so idle entries are
            // still released.
            scheduledExecutor.scheduleAtFixedRate(() -> {
                log.info("定时清理规则缓存");
                caches.cleanUp();
            }, 10, 60, TimeUnit.MINUTES);
        }catch (Exception e){
            log.warn("定时清理规则缓存任务失败",e);
        }
    }

    /**
     * 在可用缓存中获取模型规则缓存
     */
    public RuleCacheContext listRuleFromLocalCache(final Long bizModelId) {
        RuleCacheContext ruleContext;
        try {
            // Loads through initCache when the model is not cached. A checked loader failure is
            // rethrown as KDBizException.
            ruleContext = caches.get(bizModelId);
        } catch (ExecutionException ex) {
            log.error(ex.getMessage(), ex);
            throw new KDBizException(ex.getMessage());
        }

        String versionNum = getVersionFromRedis(bizModelId);
        // Example: this node cached version "abc". clearCache elsewhere removed the shared key, so
        // getVersionFromRedis now stores and returns a fresh id "xyz". The mismatch triggers a
        // reload, and initCache stamps the new context with "xyz".
        if (!ruleContext.getVersionId().equals(versionNum)) {
            log.info("缓存版本不一致，重新加载规则缓存：" + bizModelId);
            // Guava's default reload runs initCache in this thread. The following get then returns
            // the reloaded context, or the old one if the reload failed.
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

    private String getCacheKey(final Long bizModelId) {
        // Example: model 42 gives the key "epm:cacheRule:v42v3".
        return CACHE_RULE_GRAPHNODE_Version_KEY + bizModelId + "v3";
    }

    /**
     * 初始化规则缓存
     */

    public RuleCacheContext initCache(@NotNull final Long bizModelId) {
        // A zero id is rejected before anything is read or loaded.
        if (bizModelId == 0) {
            throw new NullPointerException("getFromCache error.(bizModelId is null)");
        }
        RuleCacheContext ruleContext = new RuleCacheContext();
        String versionNum = getVersionFromRedis(bizModelId);
        log.info("规则缓存版本号：" + versionNum + ", 当前缓存key:" + JSON.toJSONString(caches.asMap().keySet()));
        ruleContext.setVersionId(versionNum);
        List<RuleDto> ruleDtos = RuleService.getInstance().listRule(bizModelId, true, null);
        ruleDtos.forEach(r -> {
            // 清空缓存中不保留的展示属性
            r.setUseScope("");
            r.setNotLeafStoreDim("");
            List<RuleFunction> functions = r.getFunctions();
            if (functions != null) {
                functions.forEach(f -> f.setFunctionShowStr(""));
            }
        });
        // 提前处理下依赖关系, 分别处理前置后置
        Map<String, Set<String>> offSuccessorMap = new HashMap<>();
        // Builds a symmetric map of rule ids. Example: rule 1 with offSuccessors "2,3" yields
        // "1"→{2,3}, "2"→{1} and "3"→{1}. An exception while handling one rule leaves that rule's
        // links out and goes on with the rest.
        for (RuleDto ruleDto : ruleDtos) {
            try {
                String offSuccessors = ruleDto.getOffSuccessors();
                if (StringUtils.isEmpty(offSuccessors)) {
                    continue;
                }
                String[] split = offSuccessors.split(",");
                Set<String> refRuleId = offSuccessorMap.computeIfAbsent(ruleDto.getId() + "", v -> new HashSet<>(16));
                refRuleId.addAll(Arrays.asList(split));
                for (String s : split) {
                    Set<String> refRule = offSuccessorMap.computeIfAbsent(s, v -> new HashSet<>(16));
                    refRule.add(ruleDto.getId() + "");
                }
            } catch (Exception ignored) {
            }
        }
        // Only the outer list and map are wrapped read-only. The rule objects and inner sets stay
        // mutable, which update relies on.
        ruleContext.setRuleDtoList(Collections.unmodifiableList(ruleDtos));
        ruleContext.setOffSuccessorMap(Collections.unmodifiableMap(offSuccessorMap));
        return ruleContext;
    }

    private String getVersionFromRedis(Long bizModelId) {
        ICache instance = Cache.get();
        String versionStr = instance.get(getCacheKey(bizModelId));
        if (StringUtils.isNotEmpty(versionStr)) {
            return versionStr;
        }
        // With no shared version yet, a new id is generated and stored, and every node adopts it.
        // After clearCache removes the key, this makes a new version that differs from every
        // cached one.
        String newVersionNum = DBServiceHelper.genStringId();
        Cache.get().set(getCacheKey(bizModelId), newVersionNum);
        return newVersionNum;
    }
    /**
     * 处理添加或删除虚拟节点
     */
    public void update(VirtualMemberAddEvent event) {
        if (event.getModelId() == null || event.getVirtualMemberMap() == null) {
            return;
        }

        // Reads up to 1000 business model ids of the event's model.
        List<Object> pkIds = QueryServiceHelper.queryPrimaryKeys("eb_businessmodel",
                new QFilter("model", "=", event.getModelId()).toArray(), null, 1000);
        Map<String, Map<String, String>> virtualMemberMap = event.getVirtualMemberMap();
        Set<Map.Entry<String, Map<String, String>>> entries = virtualMemberMap.entrySet();
        for (Object bizModelId : pkIds) {
            try {
                // get loads a context for models not yet cached, then the member sets are changed
                // in place in the cached rules.
                RuleCacheContext ruleContext = caches.get((Long) bizModelId);
                if (ruleContext == null) {
                    continue;
                }
                List<RuleDto> ruleDtoList = ruleContext.getRuleDtoList();
                for (RuleDto ruleDto : ruleDtoList) {
                    Map<String, Set<String>> leftMembers = ruleDto.getLeftMembers();
                    Map<String, Map<String, Set<String>>> rightMembers = ruleDto.getRightMembers();
                    // 比对左表达式
                    appendIn(entries, leftMembers);
                    // 比对右表达式
                    for (Map<String, Set<String>> value : rightMembers.values()) {
                        // Each right-hand group is a dimension-to-members map, patched the same
                        // way as the left side.
                        appendIn(entries, value);
                    }
                }
            } catch (ExecutionException e) {
                log.info(CommonServiceHelper.getStackTraceStr(e));
            }
        }
    }

    /**
     * For each event dimension the rule references, adds the mapped member next to each source
     * member already present. Example: event {"Entity":{"E1"→"E1V"}} turns {"Entity":{"E1"}} into
     * {"E1","E1V"}. Dimensions with no or empty members are skipped.
     */
    private void appendIn(Set<Map.Entry<String, Map<String, String>>> entries, Map<String, Set<String>> leftMembers) {
        for (Map.Entry<String, Map<String, String>> entry : entries) {
            String dimNumber = entry.getKey();
            Set<String> strings = leftMembers.get(dimNumber);
            if(strings == null || strings.isEmpty()){
                continue;
            }
            entry.getValue().forEach((k, v) -> {
                if (strings.contains(k)) {
                    strings.add(v);
                }
            });
        }
    }

    /**
     * 清除业务模型规则缓存
     *
     * @param bizModelId 业务模型ID
     */
    public void clearCache(final Long bizModelId) {
        if (bizModelId == null) {
            return;
        }
        log.info("清除规则缓存:"+bizModelId);
        // Removing the shared version makes other nodes reload on their next read. Local
        // invalidation and the execution-cache clear take effect on this node at once.
        Cache.get().remove(getCacheKey(bizModelId));
        caches.invalidate(bizModelId);
        RuleExecutionCacheService.getInstance().clearCache(bizModelId);

        Boolean broadcastrulecache = Boolean.FALSE;
        try {
             // If reading the global parameter fails, the default false stays and no broadcast is
             // sent.
             broadcastrulecache = CommonUtils.getMetaDataFieldDefaultValue("eb_global_param","broadcastrulecache",()->Boolean.FALSE);
        }catch (Exception e){
            log.warn(e);
        }
        if(broadcastrulecache) {
            RequestContext requestContext = RequestContext.get();
            RulePreReloadEvent event = new RulePreReloadEvent();
            event.setBizModelIds(Collections.singletonList(bizModelId));
            RulePreReloadEvent.EventRequestContext eventRequestContext = new RulePreReloadEvent.EventRequestContext(requestContext.getTenantId(), requestContext.getAccountId(), requestContext.getUserId(), requestContext.getLang());
            event.setEventRequestContext(eventRequestContext);
            // Sends a preload event for this single model, with the current tenant, account, user
            // and language, to the "eb" app's consumer on every node, this one included.
            BroadcastService.broadcastMessageContainSelfWithApp("eb", "kd.epm.eb.common.mq.consumer.RulePreReloadConsumer",
                    "onMessage", new Object[]{event});
        }
    }
}
