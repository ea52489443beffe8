/*
 * Base class for running one scheme. It handles the integration-log record, lazy loading of member
 * mappings, and collection of read and fail counts for subclasses that read, convert and save
 * data. Detail rows are buffered in memory and written to the log record on each flush, finish or
 * handleLog, each time through one load and save of that record. A null log id turns all log
 * writes into no-ops.
 */
package kd.epm.eb.business.dataintegration.service.handler;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.dataintegration.entity.AbstractDataIntegration;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationDimMap;
import kd.epm.eb.business.dataintegration.entity.IntegrationDimMapGroup;
import kd.epm.eb.business.dataintegration.entity.IntegrationExecStatus;
import kd.epm.eb.business.dataintegration.entity.MemberMapPPO;
import kd.epm.eb.business.dataintegration.entity.context.IntegrationContext;
import kd.epm.eb.business.dataintegration.entity.context.IntegrationCusContext;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.permission.membPerm.MemberItem;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.olap.api.metadata.IKDCell;

import org.apache.commons.lang3.StringUtils;

/**
 * 一个集成方案的执行：init 后反复 readData、convertData、saveData 直到读完，最后 finish；
 * 出错时 handleLog。行级的出错信息（及 logAllMapData 时每行的映射结果）记为明细日志，
 * finish/handleLog 时连同计数写入方案的集成日志（eb_integration_log）。
 */
public abstract class DataIntegrationHandler {
    protected static final Log log = LogFactory.getLog(DataIntegrationHandler.class);

    private static final String LOG_ENTITY = "eb_integration_log";
    private static final String LOG_DETAIL_ENTRY = "detailentry";

    /**
     * Set by the factory before any other method. Most methods below dereference it.
     */
    private AbstractDataIntegration dataIntegration;
    private IntegrationContext globalContext;
    private IModelCacheHelper modelCacheHelper;
    private Long mainLogId;
    /**
     * Mapping id -> member mapping. Null until the first getMemberMap call.
     */
    private Map<Long, MemberMapPPO> memberMap;
    /**
     * Buffered detail rows: (error message or null, row json), waiting for the next log write.
     */
    private final List<Pair<String, String>> detailLogs = new ArrayList<>(16);
    /**
     * Total rows read across batches. It lives on the handler, not the context, and is written to
     * the log only with a context.
     */
    private int readCount;

    /**
     * 是否把每一行的映射结果都记为明细日志（否则只记出错的行）
     */
    protected boolean logAllMapData = false;

    public void setDataIntegration(AbstractDataIntegration dataIntegration) {
        this.dataIntegration = dataIntegration;
    }

    public AbstractDataIntegration getDataIntegration() {
        return dataIntegration;
    }

    public void setModelCacheHelper(IModelCacheHelper modelCacheHelper) {
        this.modelCacheHelper = modelCacheHelper;
    }

    public IModelCacheHelper getModelCacheHelper() {
        return modelCacheHelper;
    }

    public void setMainLogId(Long mainLogId) {
        this.mainLogId = mainLogId;
    }

    public Long getMainLogId() {
        return mainLogId;
    }

    public Long getModelId() {
        return dataIntegration.getModelId();
    }

    public IntegrationContext getGlobalContext() {
        return globalContext;
    }

    /**
     * 执行范围解析出的各维度成员（维度编码 -> 成员）
     */
    public Map<String, List<Member>> getMemberFilters() {
        return globalContext.getMemberFilters();
    }

    /**
     * 方案默认的维度映射组
     */
    public IntegrationDimMapGroup getDimMap() {
        // Uses the first group only. A scheme with no groups makes get(0) throw
        // IndexOutOfBoundsException.
        return dataIntegration.getDimMapGroups().get(0);
    }

    /**
     * 方案维度映射引用的成员映射（映射id -> 成员映射），首次使用时加载
     */
    public Map<Long, MemberMapPPO> getMemberMap() {
        // Built once per handler. Later calls return the same map even if the scheme's groups
        // change afterwards.
        if (memberMap == null) {
            Set<Long> mapIds = new HashSet<>(16);
            for (IntegrationDimMapGroup group : dataIntegration.getDimMapGroups()) {
                for (DataIntegrationDimMap dimMap : group.getMemberMaps()) {
                    // Rows with no mapping id are skipped. Ids repeated across groups are loaded
                    // once.
                    if (IDUtils.isNotEmptyLong(dimMap.getDimmembmapid())) {
                        mapIds.add(dimMap.getDimmembmapid());
                    }
                }
            }
            memberMap = new HashMap<>(mapIds.size());
            if (!mapIds.isEmpty()) {
                // An id that has no stored mapping record just has no entry in the result.
                for (DynamicObject obj : BusinessDataServiceHelper.load("eb_integration_map", "*", new QFilter[]{new QFilter("id", "in", mapIds)})) {
                    memberMap.put(obj.getLong("id"), MemberMapPPO.of(obj));
                }
            }
        }
        return memberMap;
    }

    public IntegrationCusContext init(IntegrationContext globalContext) {
        this.globalContext = globalContext;
        // Marks the log as running before any data is read. Counts are not written yet because no
        // context is passed.
        markLog(IntegrationExecStatus.ING, null, null);
        // A new base context. Subclasses that need more state must override init.
        return new IntegrationCusContext();
    }

    /**
     * 读一批源数据放入 cusContext 的 sourceRowData，返回是否已读完
     */
    public abstract boolean readData(IntegrationContext globalContext, IntegrationCusContext cusContext);

    /**
     * 把 sourceRowData 转为目标数据放入 targetRowData
     */
    public abstract void convertData(IntegrationContext globalContext, IntegrationCusContext cusContext);

    /**
     * 把 targetRowData 写入目的地
     */
    public abstract void saveData(IntegrationContext globalContext, IntegrationCusContext cusContext, String schemeNumber);

    /**
     * 取一行数据上某字段的值：Pair(实际取到值的字段, 值)，没有时为 null
     */
    abstract Pair<String, String> getFieldValue(Object row, IntegrationCusContext param, String fieldStr);

    /**
     * 同 getFieldValue，取不到时值为空串
     */
    protected Pair<String, String> getFieldValueNotNull(Object row, IntegrationCusContext param, String fieldStr) {
        // Cases: no value gives (fieldStr, ""), a null value gives (actual field, ""), and
        // otherwise the pair is returned unchanged.
        Pair<String, String> value = getFieldValue(row, param, fieldStr);
        if (value == null) {
            return new Pair<>(fieldStr, "");
        }
        if (value.p2 == null) {
            return new Pair<>(value.p1, "");
        }
        return value;
    }

    /**
     * 累计本批的读取数与同步数
     */
    public void selDataCountInfo(IntegrationCusContext cusContext) {
        List<?> source = cusContext.getSourceRowData();
        if (source != null) {
            // A divisor of 0 or below counts as 1. Division truncates, so 7 rows with a divisor of
            // 2 add 3 to the read count.
            int div = cusContext.getSourceDataCountDiv() <= 0 ? 1 : cusContext.getSourceDataCountDiv();
            readCount += source.size() / div;
        }
        // The sync count grows only when the context asks for it and has a target row count.
        if (cusContext.isCalculateSynCount() && cusContext.getTargetRowCount() != null) {
            cusContext.setSynCount(cusContext.getSynCount() + cusContext.getTargetRowCount());
        }
    }

    public void afterSaveData(IntegrationContext globalContext, IntegrationCusContext cusContext) {
        // Writes the buffered detail rows after each batch, so they reach the log per batch and
        // the buffer is emptied.
        flushDetailLog();
    }

    /**
     * 执行完成：方案日志记为成功并写入计数（出错的行见失败数和明细）
     */
    public void finish(IntegrationContext globalContext, IntegrationCusContext cusContext) {
        // Also flushes any detail rows still buffered, because markLog writes and clears them.
        markLog(IntegrationExecStatus.SUCCESS, null, cusContext);
    }

    /**
     * 执行出错后写入已收集的明细日志和计数（状态由调用方记为失败）
     */
    public void handleLog(IntegrationContext globalContext, IntegrationCusContext cusContext) {
        // Status null leaves the stored status as it is, so the failure status set by the caller
        // is not overwritten.
        markLog(null, null, cusContext);
    }

    /**
     * 记一行明细日志：errMsg 为 null 时是映射结果，否则为出错信息（计入失败数）
     */
    protected void addDetailLog(String errMsg, Object rowData, IntegrationCusContext cusContext) {
        addDetailLog(errMsg, rowData, null, cusContext);
    }

    protected void addDetailLog(String errMsg, Object rowData, List<?> targetData, IntegrationCusContext cusContext) {
        Map<String, Object> logData = new LinkedHashMap<>(4);
        // The row is stored as its toString text, and a null row stays null.
        logData.put("source", rowData == null ? null : String.valueOf(rowData));
        if (targetData != null) {
            List<String> targets = new ArrayList<>(targetData.size());
            targetData.forEach(target -> targets.add(String.valueOf(target)));
            logData.put("target", targets);
        }
        detailLogs.add(new Pair<>(errMsg, JSON.toJSONString(logData)));
        // Only error rows increase the fail count, and only when a context is given. Rows that
        // only record a mapping result do not.
        if (errMsg != null && cusContext != null) {
            cusContext.setFailCnt(cusContext.getFailCnt() + 1);
        }
    }

    /**
     * 子类补充写入日志的执行信息
     */
    public void selDataToLog(String logKey, Map<String, Object> logData) {
        // Overwrites any existing logKey, scheme and logAllMapData entries in the given map.
        logData.put("logKey", logKey);
        logData.put("scheme", dataIntegration == null ? null : dataIntegration.getNumber());
        logData.put("logAllMapData", logAllMapData);
    }

    /**
     * 单元格各维度成员转为权限检查的成员项（维度编码 -> 成员编码）
     */
    protected Map<String, MemberItem> toMemberItemMap(IKDCell cell, List<String> dimNumList, Map<String, Long> viewMap) {
        String[] numbers = cell.getMeta().getNumber();
        Map<String, MemberItem> items = new LinkedHashMap<>(dimNumList.size());
        // Pairs dimensions and cell members by position and stops at the shorter list. For
        // example, 3 dimensions and 2 member numbers give 2 entries.
        for (int i = 0; i < dimNumList.size() && i < numbers.length; i++) {
            items.put(dimNumList.get(i), new MemberItem(true, null, numbers[i]));
        }
        return items;
    }

    private void flushDetailLog() {
        // With no buffered rows, or no log id, nothing is loaded or saved. Buffered rows then
        // remain in memory.
        if (detailLogs.isEmpty() || mainLogId == null) {
            return;
        }
        markLog(null, null, null);
    }

    private void markLog(IntegrationExecStatus status, String message, IntegrationCusContext cusContext) {
        // A null log id makes every log write a no-op, including for counts.
        if (mainLogId == null) {
            return;
        }
        DynamicObject logObj = BusinessDataServiceHelper.loadSingle(mainLogId, LOG_ENTITY);
        // If the log record cannot be found, the call returns without saving anything.
        if (logObj == null) {
            return;
        }
        // Null status and null message leave the stored fields unchanged, so partial updates do
        // not clear them.
        if (status != null) {
            logObj.set("status", status.getVal());
        }
        if (message != null) {
            logObj.set("message", message);
        }
        // All four counts are written together, and only when a context is given. readCount comes
        // from the handler and the other three from the context.
        if (cusContext != null) {
            logObj.set("readcount", readCount);
            logObj.set("syncount", cusContext.getSynCount());
            logObj.set("passcount", cusContext.getPassCount());
            logObj.set("failcount", cusContext.getFailCnt());
        }
        if (!detailLogs.isEmpty()) {
            DynamicObjectCollection details = logObj.getDynamicObjectCollection(LOG_DETAIL_ENTRY);
            for (Pair<String, String> detail : detailLogs) {
                DynamicObject row = details.addNew();
                // A null message marks a mapping-result row and is shown as the localised success
                // text.
                row.set("errormsg", detail.p1 == null ? ResManager.loadKDString("成功", "DataIntegrationHandler_0", "epm-eb-business") : detail.p1);
                row.set("rowdata", detail.p2);
            }
            // The buffer is cleared after the rows are added, so the next write does not append
            // them again.
            detailLogs.clear();
        }
        // Saves the whole record, including any new detail rows, in one call.
        SaveServiceHelper.save(new DynamicObject[]{logObj});
    }
}
