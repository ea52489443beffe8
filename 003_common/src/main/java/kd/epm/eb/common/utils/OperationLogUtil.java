/*
 * Builds platform application log records and writes them in batches, also passing each batch to
 * OLAP trace logging. The buildLogInfo overloads fill in the user, org, time and client details
 * from the current RequestContext, and rename the client types "batch" and "api". The extended
 * fields (status, keyword, operation key, localized description) are set through ClassUtil by
 * method name and parameter types. createLogInfo instantiates that richer class when it is
 * available and otherwise uses plain AppLogInfo. The log overloads resolve the app id and delegate
 * to $log, and query reads stored operation logs grouped by trace id.
 */
package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.AppMetadataCache;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.epm.eb.common.resource.ResUtils;
import kd.epm.eb.common.utils.pkgversioncheck.PkgVersionCheckService;
import kd.epm.epbs.business.log.trace.OlapTraceServiceHelper;

import org.jetbrains.annotations.NotNull;

/**
 * @description 日志服务工具类
 */
public final class OperationLogUtil {

    private final static Log log = LogFactory.getLog(OperationLogUtil.class);

    /**
     * The richer log class, instantiated by name so this code does not link to it directly.
     */
    private static final String OP_CLASS_NAME = "kd.bos.log.api.OpLogAppInfo";

    public static AppLogInfo buildLogInfo(String bizAppId, String bizEntityNumber, String keyWord, String opKey,
                                          @NotNull MultiLangEnumBridge opNameBridge, MultiLangEnumBridge opDescBridge,
                                          String[] opDescArgs, boolean status) {
        // The plain op name and the description are filled in first. The reflective calls below
        // add the multilingual and status fields on top of them.
        AppLogInfo logAppInfo = buildLogInfo(opNameBridge.loadKDString(), ResUtils.load(opDescBridge, opDescArgs),
                bizAppId, bizEntityNumber);
        // The boolean status is stored as the string "1" for success and "0" for failure.
        ClassUtil.executeMethod(logAppInfo, "setStatus", new Class[]{String.class}, new Object[]{status ? "1" : "0"});

        // The keyword is cut to its first 50 characters. A 60-character keyword keeps characters 0
        // through 49. Null passes through unchanged.
        if(keyWord != null && keyWord.length() > 50){
            keyWord = keyWord.substring(0, 50);
        }
        ClassUtil.executeMethod(logAppInfo, "setKeyWord", new Class[]{String.class}, new Object[]{keyWord});

        ClassUtil.executeMethod(logAppInfo, "setOpName", new Class[]{String.class, MultiLangEnumBridge.class},
                new Object[]{opKey, opNameBridge});

        // The multilingual description is attached only when a description bridge is given. The
        // plain description text was already set by the base overload.
        if(opDescBridge != null) {
            ClassUtil.executeMethod(logAppInfo, "setOpDesc", new Class[]{MultiLangEnumBridge.class, String[].class},
                    new Object[]{opDescBridge, opDescArgs});
        }
        return logAppInfo;
    }

    public static AppLogInfo buildLogInfo(String bizAppId, String bizEntityNumber, String keyWord, String opKey,
                                          @NotNull MultiLangEnumBridge opNameBridge, MultiLangEnumBridge opDescBridge,
                                          String[] opDescArgs) {
        // Defaults status to true, meaning success.
        return buildLogInfo(bizAppId, bizEntityNumber, keyWord, opKey, opNameBridge, opDescBridge, opDescArgs, true);
    }
    public static AppLogInfo buildLogInfo(String opName, String opDescription, String bizAppId, String bizEntityNumber) {
        AppLogInfo logInfo = createLogInfo();
        logInfo.setUserID(UserUtils.getUserId());
        logInfo.setBizAppID(bizAppId);
        logInfo.setBizObjID(bizEntityNumber);
        logInfo.setOrgID(RequestContext.get().getOrgId());

        logInfo.setOpTime(TimeServiceHelper.now());
        logInfo.setClientType(RequestContext.get().getClient());
        // Batch requests are recorded as web clients. This check runs before the "api" check
        // below, so only an actual "api" value gets the EPM prefix.
        if("batch".equals(logInfo.getClientType())) {
            logInfo.setClientType("web");
        }
        logInfo.setClientIP(RequestContext.get().getLoginIP());
        logInfo.setClientName(RequestContext.get().getClient());
        logInfo.setOpName(opName);
        logInfo.setOpDescription(opDescription);
        // API calls are recorded as web clients with the localized EPM client name, and that name
        // is prefixed to the op name set just above.
        if("api".equals(logInfo.getClientType())) {
            String epmClient = ResManager.loadKDString("EPM客户端", "OperationLogUtil_0", "epm-eb-common");
            logInfo.setClientType("web");
            logInfo.setClientName(epmClient);
            logInfo.setOpName(epmClient + logInfo.getOpName());
        }
        return logInfo;
    }

    /**
     * Uses the richer class only when the package check reports it present. Any failure while
     * loading or instantiating it falls back to a plain AppLogInfo, so callers always get a usable
     * object.
     */
    private static AppLogInfo createLogInfo() {
        AppLogInfo logInfo;
        if( PkgVersionCheckService.getInstance().hasClass(OP_CLASS_NAME)){
            try {
                Class<?> clazz = Class.forName(OP_CLASS_NAME);
                logInfo = (AppLogInfo)clazz.newInstance();
            }catch(Throwable ex){
                logInfo = new AppLogInfo();
            }
        }else{
            logInfo = new AppLogInfo();
        }
        return logInfo;
    }

    public static void log(String bizId, String entityNumber, String opName, String opDescription)
    {
        // bizId is resolved to the application's id through AppMetadataCache before the record is
        // built.
        log(buildLogInfo(opName, opDescription, AppMetadataCache.getAppInfo(bizId).getId(), entityNumber));
    }

    public static void log(String bizId, String entityNumber, String keyWord, String opKey, MultiLangEnumBridge opNameBridge) {
        log(buildLogInfo(AppMetadataCache.getAppInfo(bizId).getId(), entityNumber, keyWord, opKey, opNameBridge, null, null));
    }

    public static void log(String bizId, String entityNumber, String keyWord, String opKey, MultiLangEnumBridge opNameBridge,
                           MultiLangEnumBridge opDescBridge, String... opDescArgs) {
        log(buildLogInfo(AppMetadataCache.getAppInfo(bizId).getId(), entityNumber, keyWord, opKey, opNameBridge, opDescBridge, opDescArgs));
    }
    public static void log(String bizId, String entityNumber, String keyWord, String opKey, MultiLangEnumBridge opNameBridge,
                           MultiLangEnumBridge opDescBridge, String[] opDescArgs, boolean status) {
        log(buildLogInfo(AppMetadataCache.getAppInfo(bizId).getId(), entityNumber, keyWord, opKey, opNameBridge, opDescBridge, opDescArgs, status));
    }

    public static void log(AppLogInfo logInfo) {
        // A null record is ignored rather than passed to the batch writer.
        if(logInfo == null) {
            return;
        }
        log(Collections.singletonList(logInfo));
    }

    public static void debugLog(AppLogInfo logInfo) {
        if(logInfo == null) {
            return;
        }
        $log(Collections.singletonList(logInfo), 1);
    }

    public static void log(AppLogInfo... logs){
        log(Arrays.asList(logs));
    }

    public static void log(List<AppLogInfo> logs) {
        $log(logs, 0);
    }

    /**
     * Write errors are only logged at warn level and are not rethrown, so logging never breaks the
     * caller's operation. The trace call runs whether or not the write succeeded.
     */
    private static void $log(List<AppLogInfo> logs, int debug) {
        try{
            LogServiceHelper.addBatchLog(logs);
        }catch(Throwable ex){
            log.warn("write-log-error:", ex);
        }
        // trace
        OlapTraceServiceHelper.setTraceLog(logs);
    }

    public static Map<String, List<Map<String, Object>>> query(Set<String> traceIds) {
        // Null or empty input returns an immutable empty map without querying.
        if(traceIds == null || traceIds.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<String, List<Map<String, Object>>> logsMap = new HashMap<>(traceIds.size());

        QFBuilder builder = new QFBuilder();
        builder.add("trace", "in", traceIds);

        // Try-with-resources closes the DataSet even if converting a row throws.
        try(DataSet ds = QueryServiceHelper.queryDataSet("queryOperationLog", "epm_operationlog",
                "id,creater.name,createtime,trace,operation,description,entitynumber",
                builder.toArray(), null)){
            if(ds != null){
                for(Row row : ds){
                    // Each row is appended to the list for its trace id. The list is created on
                    // the first row seen for that id, and trace ids with no rows get no key.
                    List<Map<String, Object>> logs = logsMap.computeIfAbsent(row.getString("trace"), f-> new ArrayList<>());
                    logs.add(CommonServiceHelper.transDataMap(ds, row));
                }
            }
        }

        return logsMap;
    }

}
