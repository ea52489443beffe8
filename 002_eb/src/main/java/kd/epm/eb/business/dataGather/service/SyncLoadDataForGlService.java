/*
 * Runs general ledger balance queries in parallel and merges the rows they return.
 * doQueryGLDataAndAssembly first has getThreadSizeAndSplitOrgs split each query's orgs into
 * batches of splitSize using splitArr. It then submits one pool task per batch, and each task
 * calls invokeGLService on its own copy of the query. When all tasks have finished, it throws if
 * any task recorded an error and otherwise returns the combined rows. splitSize is shared instance
 * state that getInstance reloads from GlobalVar.splitSize on every call.
 */
package kd.epm.eb.business.dataGather.service;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.Future;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.JSONUtils;
import kd.epm.eb.business.dataGather.entity.DataGatherCollectScheme;
import kd.epm.eb.business.dataGather.entity.DataGatherExecuteScheme;
import kd.epm.eb.business.dataGather.entity.DataGatherHandCallParam;
import kd.epm.eb.business.dataGather.entity.DataGatherMiddleTable;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.datagather.GlobalVar;
import kd.epm.eb.ebBusiness.model.BalanceQueryParam;

public final  class SyncLoadDataForGlService {
    private static final Log LOG = LogFactory.getLog(DataGatherGLDATAQueryService.class);

    /**
     * Holder class: the single instance is created when getInstance first touches InnerClass.
     */
    private static class InnerClass {
        private static SyncLoadDataForGlService instance = new SyncLoadDataForGlService();
    }

    public static SyncLoadDataForGlService getInstance() {
        // The batch size is re-read on every call, so a changed GlobalVar.splitSize applies to the
        // next query run through the shared instance.
        SyncLoadDataForGlService.InnerClass.instance.splitSize = GlobalVar.splitSize.get();
        return SyncLoadDataForGlService.InnerClass.instance;
    }

    private SyncLoadDataForGlService() {
    }

    // 每次查询请求提交的组织数量
    private Integer splitSize = GlobalVar.splitSize.get();

    /**
     * 调用科目、辅助、期间、组织等信息，同步获取总账数据
     */
    protected List<DataGatherMiddleTable> doQueryGLDataAndAssembly(DataGatherExecuteScheme excuteSchemeInfo, DataGatherCollectScheme collectSchemeInfo,
                                                                   List<BalanceQueryParam> balanceQueryParams, Map<Long, String> tableAccounts, DataGatherHandCallParam param) {
        // Empty or null input gives null, not an empty list, so callers must check for null.
        if (balanceQueryParams == null || balanceQueryParams.size() == 0)
            return null;
        // Keyed by the query param itself, so params that share a period keep their own orgs.
        Map<BalanceQueryParam, List<long[]>> loopData = new IdentityHashMap<>(balanceQueryParams.size() * 2);
        int threadSize = getThreadSizeAndSplitOrgs(balanceQueryParams, loopData);

        List<Future<Void>> futures = Lists.newArrayListWithExpectedSize(threadSize);

        // 总账返回的余额数据
        Vector<DataGatherMiddleTable> GlDataTableDatas = new Vector<>(DataGatherCommon.initSize);
        Set<String> errInfos = new HashSet<>(DataGatherCommon.initSize);

        // 分批次调用 总账接口，期间 是 参考 分批查数时的数据
        // 组织按照每次提交的数量 重新拆分
        for (BalanceQueryParam balanceQueryParam : balanceQueryParams) {
            List<long[]> longs = loopData.get(balanceQueryParam);
            // Params skipped during the split (no period or no orgs) have no entry and start no
            // task.
            if (longs == null) {
                continue;
            }
            for (long[] aLong : longs) {// 组织重新分组 执行
                // Each task gets its own deep copy, because setOrgIds would otherwise overwrite
                // the org batch of every task sharing the original param.
                BalanceQueryParam deepCopyParam = ObjectSerialUtil.deepCopy(balanceQueryParam);
                deepCopyParam.setOrgIds(aLong);
                Future<Void> future = EpmThreadPools.CommPools.submit(() -> {
                    try {
                        // 设置参数查询余额数据
                        List<DataGatherMiddleTable> middleTables =
                                invokeGLService(excuteSchemeInfo, collectSchemeInfo, tableAccounts, param, deepCopyParam);
                        if (middleTables != null && middleTables.size() > 0) {
                            // Tasks append at the same time, so the synchronized Vector collects
                            // the rows; row order across batches follows task completion.
                            GlDataTableDatas.addAll(middleTables);
                        }
                    } catch (Exception e) {
                        LOG.info("DataGather: doQueryGLDataAndAssembly_error!", e);
                        // Failures are caught inside the task, so future.get below still succeeds
                        // and the error is reported after all tasks finish.
                        errInfos.add(e.getMessage() + e.getCause() + e.getStackTrace());
                    }
                    return null;
                });
                futures.add(future);
            }
        }

        // 等待查询结束
        for (Future<Void> future : futures) {
            try {
                //wait
                future.get();
            } catch (Exception e) {
                LOG.info("DataGather: doQueryGLDataAndAssembly_interrupted!", e);
                // Reached only if waiting itself fails (for example, on interrupt), because task
                // errors are already caught inside the task.
                throw new KDBizException(e, new ErrorCode("", e.getMessage()));
            }
        }

        if (errInfos.size() > 0) {
            // Only one of the collected error messages is thrown; the others are only in the log.
            throw new KDBizException(errInfos.iterator().next());
        }
        return GlDataTableDatas;
    }

    /**
     * Fills loopData with the org batches for each query param and returns the total batch count, which
     * is used only to size the futures list.
     */
    private int getThreadSizeAndSplitOrgs(List<BalanceQueryParam> balanceQueryParams, Map<BalanceQueryParam, List<long[]>> loopData) {
        // Example: one param with 7 orgs and splitSize 3 gives 3 batches, so the result is 3.
        int threadSize = 0;

        for (BalanceQueryParam balanceQueryParam : balanceQueryParams) {
            Long periodId = balanceQueryParam.getPeriodId();
            if( IDUtils.isNull( periodId ) ){
                continue;
            }

            long[] orgIds = balanceQueryParam.getOrgIds();

            if (null == orgIds || orgIds.length == 0) {
                continue;
            }
            List<long[]> splitArr = splitArr(orgIds);
            loopData.put(balanceQueryParam, splitArr);
            threadSize += splitArr.size();
        }
        return threadSize;
    }

    private List<DataGatherMiddleTable> invokeGLService(DataGatherExecuteScheme excuteSchemeInfo, DataGatherCollectScheme collectSchemeInfo,
                                                        Map<Long, String> tableAccounts, DataGatherHandCallParam param, BalanceQueryParam deepCopyParam) {
        // 设置参数查询余额数据
        long periodId = deepCopyParam.getPeriodId();
        // The mapped period is used only to label the log lines.
        String logEbPeriod = collectSchemeInfo.getGlGather().getEbGLYearPeriodMap().get(periodId);
        DataGatherCommon.doLogWithTime(0, "invokeGLService: " + logEbPeriod, LOG);

        List<Map<String, Object>> gldatas = null;
        try {
            // The query is sent to the fi/gl BalanceService.getBalance service as the param's
            // string form, and the reply is read as a JSON list of row maps.
            Object result =
                    DispatchServiceHelper.invokeBizService("fi", "gl", "BalanceService", "getBalance", new Object[]{deepCopyParam.toString()});
            if (result != null) {
                gldatas = JSONUtils.cast((String) result, List.class);
            }
        } catch (KDBizException | IOException e) {
            DataGatherCommon.doLogWithTime(0, "invokeGLService err: " + e.getMessage(), LOG);
            // The localized failure text and the cause message are joined into the thrown message.
            throw new KDBizException(StringUtils.join(new String[]{// 同步总账科目余额表数据失败，请稍后再试。
                    ResManager.loadKDString("同步总账科目余额表数据失败，请稍后再试。",
                            "DataGatherGLDATAQueryService_1", "epm-eb-business", new Object[0])
                    , e.getMessage()
            }));
        }

        DataGatherCommon.doLogWithTime(0, "invokeGLService: " + logEbPeriod + " GlDataCounts:" + (gldatas == null ? "null" : gldatas.size() + ""), LOG);
        // gldatas can still be null here when the service returned nothing; it is passed to
        // assemblyData as is.
        return DataGatherGLMiddleTableService.getInstance().assemblyData(excuteSchemeInfo, collectSchemeInfo, gldatas, tableAccounts, deepCopyParam, param);
    }

    private List<long[]> splitArr(long[] orgIds) {
        if (orgIds == null || orgIds.length == 0) return new ArrayList<>(0);
        int length = orgIds.length;

        // Batch count is rounded up: 7 orgs with splitSize 3 gives 7/3=2, and the remainder 1 adds
        // one more, so 3.
        int size = length / splitSize;
        size = length % splitSize == 0 ?  size : size  + 1;

        List<long[]> results = new ArrayList<>(size * 2 + 1);

        int subArrInitLen = splitSize * 2 + 1;
        List<Long> tmpList = new ArrayList<>(subArrInitLen);
        int index = 0;
        // 按每批数量拆分组织
        while (index < length) {
            Long next = orgIds[index++];
            tmpList.add(next);

            // Flush when the batch is full or the last org has just been read; so 7 orgs with size
            // 3 give [o1,o2,o3], [o4,o5,o6], [o7].
            if (tmpList.size() != splitSize && index < length) {
                continue;
            }

            long[] longs = new long[tmpList.size()];
            int idx = 0;
            Iterator<Long> iterator = tmpList.iterator();
            while (iterator.hasNext()) {
                long tmpTransId = iterator.next();
                longs[idx++] = tmpTransId;
            }

            results.add(longs);

            // Cleared so the next batch starts empty; the copied long[] already holds this batch.
            tmpList.clear();
        }

        return results;
    }
}
