/*
 * Re-runs rule-chain calculations for a model's rule instances that failed or have hung while
 * executing, then records on each instance whether its retry succeeded. The caller takes a
 * per-model distributed lock and hands the work to a rule thread pool. The pooled task loads the
 * matching eb_rule_instance rows, keeps failed ones and ones executing for over two hours, and for
 * each failed push detail rebuilds the data scope, queries its cells and dispatches
 * executeRuleChain. Afterwards each selected instance gets its retry count raised and a success or
 * fail retry status in batch updates, and the lock is released.
 */
package kd.epm.eb.olap.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.rule.execute.RuleExecuteLogStatusEnum;
import kd.epm.eb.common.rule.execute.RuleExecuteTypeEnum;
import kd.epm.eb.common.rule.execute.RulePushStatusEnum;
import kd.epm.eb.common.rule.execute.RuleRetryStatusEnum;
import kd.epm.eb.common.spread.util.GZIPUtils;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.olap.impl.bizrule.entity.RuleExecutionRequest;
import kd.epm.eb.olap.impl.bizrule.entity.RuleInstanceDetailBigText;
import kd.epm.eb.olap.service.request.Options;
import kd.epm.eb.olap.service.request.QueryRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;

/**
 * 规则依赖任务重试
 */
public class RuleRetryService {

    private static final Log log = LogFactory.getLog(RuleRetryService.class);

    private RuleRetryService() {
    }

    /**
     * The enum holder yields a single instance, and the private constructor keeps other code from
     * building more.
     */
    private enum Singleton {
        INSTANCE;
        private final RuleRetryService instance;

        Singleton() {
            instance = new RuleRetryService();
        }
    }

    public static RuleRetryService getInstance() {
        return Singleton.INSTANCE.instance;
    }

    /**
     * Selects this model's instances that have never been retried and are executing or failed; the
     * two-hour cut for executing ones is applied later in memory.
     */
    public void retryErrorCalc(Long modelId, IModelCacheHelper modelCache) {
        QFilter qf = new QFilter("model", "=", modelId);
        qf.and("retrynumber", "<", 1);
        qf.and("executestatus", "in", Arrays.asList(RuleExecuteLogStatusEnum.EXECUTING.getCode(), RuleExecuteLogStatusEnum.FAIL.getCode()));
        this.retryErrorCalc(qf, modelCache);
    }

    public void retryErrorCalc(QFilter qf, IModelCacheHelper modelCache) {

        // The lock key uses the model from the cache, independent of what qf selects.
        Long modelId = modelCache.getModelobj().getId();

        DLock lock = DLock.create("eb_rule_retryErrorCalc_" + modelId, ResManager.loadKDString("依赖计算重试锁", "RuleRetryService_0", "epm-eb-olap"));
        lock.fastMode();
        // tryLock does not wait: if another run holds this model's lock, this call logs and
        // returns without retrying anything.
        if (!lock.tryLock()) {
            log.info("依赖计算重试锁获取失败");
            return;
        }

        // The work runs on a pool thread, so this method returns before any retry is done; the
        // lock is released in the finally of that task, not by the caller.
        EpmThreadPools.RULE_CALL_EXECUTION_POOL.execute(() -> {
            try {
                DynamicObjectCollection logs = QueryServiceHelper.query("eb_rule_instance", "id,executestatus,createtime,traceid,retrysrctraceid", qf.toArray());

                List<DynamicObject> logMainList = logs.stream().filter(row -> {
                    if (StringUtils.isNotBlank(row.getString("retrysrctraceid"))) {
                        // 重试调用产生的日志跳过
                        return false;
                    }
                    String executestatus = row.getString("executestatus");
                    if (RuleExecuteLogStatusEnum.FAIL.getCode().equals(executestatus)) {
                        // 失败的
                        return true;
                    }

                    // Executing rows count as stuck only after two hours, e.g. created 10:00 is
                    // retried only after 12:00.
                    if (RuleExecuteLogStatusEnum.EXECUTING.getCode().equals(executestatus)) {
                        // 执行中超过2小时的
                        Date createtime = row.getDate("createtime");
                        Date twoHoursLater = DateUtils.addHours(createtime, 2);
                        Date now = new Date();
                        // Strict comparison: a row exactly two hours old is not yet selected.
                        if (twoHoursLater.getTime() < now.getTime()) {
                            return true;
                        }
                        return false;
                    }
                    return false;
                }).collect(Collectors.toList());


                // Collects instances to mark as failed; one instance may be added more than once.
                List<DynamicObject> errorList = Lists.newArrayList();
                for (DynamicObject logMainObj : logMainList) {

                    QFilter qfDet = new QFilter("logid", "=", logMainObj.getLong("id"));
                    // 只取推送失败的明细
                    qfDet.and("pushstatus", "=", RulePushStatusEnum.FAIL.getCode());
                    DynamicObjectCollection logDets = QueryServiceHelper.query("eb_rule_instance_detail", "pushstatus,datascope,executelog", qfDet.toArray());
                    String traceid = logMainObj.getString("traceid");

                    // hasError marks the instance failed after all its details are processed;
                    // processing continues past a bad detail.
                    boolean hasError = false;
                    for (DynamicObject logDet : logDets) {

                        String datascope = logDet.getString("datascope");
                        // When the compressed executelog decompresses and parses with a non-blank
                        // exescope, its datascope replaces the column value; any decode or parse
                        // exception keeps the column value.
                        try {
                            String compress = logDet.getString("executelog");
                            String unCompress = GZIPUtils.unZipAndBase64(compress);
                            RuleInstanceDetailBigText bigText = JSON.parseObject(unCompress, RuleInstanceDetailBigText.class);
                            if (bigText != null && StringUtils.isNotBlank(bigText.getExescope())) {
                                datascope = bigText.getDatascope();
                            }
                        } catch (Exception e) {
                            // ignore
                        }

                        // A blank or unparsable datascope counts as an error for this instance.
                        Map<String, Set<String>> dataMap = null;
                        try {
                            dataMap = JSON.parseObject(datascope, new TypeReference<Map<String, Set<String>>>() {
                            });
                        } catch (Exception e) {
                            log.error("重试执行报错", e);
                        }
                        if (dataMap == null) {
                            hasError = true;
                            continue;
                        }
                        Set<String> accSet = dataMap.get(SysDimensionEnum.Account.getNumber());
                        // A scope without Account members is skipped without marking an error,
                        // since the dataset is taken from an account below.
                        if (accSet == null || accSet.isEmpty()) {
                            continue;
                        }

                        // isEmptyMember also prunes members missing from the model out of dataMap,
                        // so the query below uses only existing members.
                        boolean emptyMember = isEmptyMember(modelCache, dataMap);
                        if (emptyMember) {
                            log.error("重试执行报错，成员不存在: " + JSON.toJSONString(dataMap));
                            errorList.add(logMainObj);
                            continue;
                        }

                        // The first account in the set's iteration order decides the dataset for
                        // the whole scope.
                        Member luckyAcc = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, accSet.iterator().next());
                        try {
                            Long datasetId = luckyAcc.getDatasetId();

                            List<BGCell> bgCells = OlapCommService.getInstance().queryList(new QueryRequest(modelId, datasetId, dataMap));

                            RuleExecutionRequest request = new RuleExecutionRequest();
                            request.setDatasetId(datasetId);
                            request.setModelId(modelId);
                            request.setCells(bgCells);

                            // Marked as a repeat calculation and tagged with the original
                            // instance's traceid as the retry source.
                            request.setExeType(RuleExecuteTypeEnum.REPEAT_CALC.getType());
                            request.setRetrySrcTraceid(traceid);
                            calcRule(request);
                        } catch (Exception ignore) {
                            log.error("重试执行报错", ignore);
                            hasError = true;
                        }
                    }
                    if (hasError) {
                        // 有任意执行异常
                        errorList.add(logMainObj);
                    }
                }

                // Merging keeps the first row for an id, so an instance added several times, for
                // missing members and via hasError, does not make toMap throw on a duplicate key.
                Map<Long, DynamicObject> errMap = errorList.stream().collect(Collectors.toMap(row -> row.getLong("id"), row -> row, (first, second) -> first));
                List<Object[]> successParams = Lists.newLinkedList();
                List<Object[]> errParams = Lists.newLinkedList();

                // Every selected instance gets exactly one update: failed if it is in errMap,
                // otherwise success, including instances that had no failed-push details at all.
                for (DynamicObject logMain : logMainList) {
                    long id = logMain.getLong("id");
                    if (errMap.containsKey(id)) {
                        Object[] errParam = new Object[2];
                        errParam[0] = RuleRetryStatusEnum.FAIL.getCode();
                        errParam[1] = id;
                        errParams.add(errParam);
                        continue;
                    }

                    Object[] successParam = new Object[2];
                    successParam[0] = RuleRetryStatusEnum.SUCCESS.getCode();
                    successParam[1] = id;
                    successParams.add(successParam);
                }

                if (!successParams.isEmpty()) {
                    // Both batches increment fretrynumber and set fretrystatus; only the status
                    // parameter differs between them.
                    String successSql = "update t_eb_rule_instance set fretrynumber = fretrynumber+1,fretrystatus=? where fid = ?";
                    DB.executeBatch(BgBaseConstant.epm, successSql, successParams);
                }
                if (!errParams.isEmpty()) {
                    String errSql = "update t_eb_rule_instance set fretrynumber = fretrynumber+1,fretrystatus=? where fid = ?";
                    DB.executeBatch(BgBaseConstant.epm, errSql, errParams);
                }
            } finally {
                lock.unlock();
            }
        });
    }

    /**
     * Walks each dimension of the scope and keeps only members the cache finds in any view,
     * writing the kept set back into dataMap. Returns true as soon as one dimension has no
     * existing member, leaving later dimensions unpruned; e.g. {Account:[A1,X], Entity:[E1]} with
     * X unknown becomes {Account:[A1], Entity:[E1]} and returns false.
     */
    private boolean isEmptyMember(IModelCacheHelper modelCache, Map<String, Set<String>> dataMap) {
        boolean emptyMember = false;
        for (Map.Entry<String, Set<String>> entry : dataMap.entrySet()) {
            Set<String> memberSet = entry.getValue();
            Set<String> existSet = Sets.newHashSet();
            memberSet.forEach(member -> {
                if (modelCache.getMemberByAnyView(entry.getKey(), member) != null) {
                    existSet.add(member);
                }
            });
            if (existSet.isEmpty()) {
                emptyMember = true;
                break;
            }
            memberSet.clear();
            memberSet.addAll(existSet);
        }
        return emptyMember;
    }


    /**
     * Dispatches the request with default Options to the RuleExecutionService executeRuleChain
     * business service.
     */
    private void calcRule(RuleExecutionRequest request) {
        DispatchServiceHelper.invokeBizService("epm", "eb", "RuleExecutionService", "executeRuleChain", new Object[]{request, new Options()});
    }
}
