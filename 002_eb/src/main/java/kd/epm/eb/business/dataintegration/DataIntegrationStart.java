/*
 * Runs the data integration schemes chosen by an execution condition and records one main log per
 * scheme. run builds a context that puts each enabled scheme in one of two lists: custom input
 * schemes go to the callback list, and all others go to the direct list. It then saves a waiting
 * log for every scheme and runs both lists. Callback schemes go through the inbound sync service.
 * Direct schemes go through a handler pipeline that reads, converts and saves data in chunks. Each
 * scheme runs under a distributed lock keyed by its id, and both runners mark status through the
 * log ids that insertMainLog leaves in logIdMap, so logging must come before running.
 */
package kd.epm.eb.business.dataintegration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.dataintegration.entity.AbstractDataIntegration;
import kd.epm.eb.business.dataintegration.entity.DataIntegration;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationMemberPojo;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationQuery;
import kd.epm.eb.business.dataintegration.entity.ExecuteCondition;
import kd.epm.eb.business.dataintegration.entity.IntegrationExecStatus;
import kd.epm.eb.business.dataintegration.entity.IntegrationRange;
import kd.epm.eb.business.dataintegration.entity.context.IntegrationContext;
import kd.epm.eb.business.dataintegration.entity.context.IntegrationCusContext;
import kd.epm.eb.business.dataintegration.service.DataIntegrationInService;
import kd.epm.eb.business.dataintegration.service.DataIntegrationQueryService;
import kd.epm.eb.business.dataintegration.service.IntegrationHandlerFactory;
import kd.epm.eb.business.dataintegration.service.handler.DataIntegrationHandler;
import kd.epm.eb.business.easupgrade.utils.EASDataIntegrationUtil;
import kd.epm.eb.business.easupgrade.utils.IntegrationLogHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dataintegration.DataIntegrationGetValType;
import kd.epm.eb.common.dataintegration.DataIntegrationType;
import kd.epm.eb.common.dataintegration.IntegrationSchemeType;
import kd.epm.eb.common.spread.util.GZIPUtils;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.cache.Cache;

public class DataIntegrationStart {
    /**
     * The total row cap for one direct scheme is this value times 10000. With 1000 the cap is
     * 10,000,000 rows, and the localized error message receives this value as its parameter.
     */
    public static int MAX_COUNT = 1000;
    private ExecuteCondition executeCondition;

    private static final Log log = LogFactory.getLog(DataIntegrationStart.class);
    private boolean async = true;
    /**
     * Maps each scheme id to the id of its main log record. buildLogObj fills it, and the runner
     * lambdas read it, possibly on a pool thread. If a scheme id appears twice, the later log id
     * replaces the earlier one.
     */
    private Map<Long,Long> logIdMap = new HashMap<>(16);

    private IModelCacheHelper modelCacheHelper;

    public static DataIntegrationStart getInstance(ExecuteCondition executeCondition){
        DataIntegrationStart start = new DataIntegrationStart(executeCondition);
        start.setExecuteCondition(executeCondition);
        return start;
    }
    protected DataIntegrationStart(ExecuteCondition executeCondition){
        this.executeCondition = executeCondition;
    }


    /**
     * The order matters. insertMainLog fills logIdMap before either runner reads it. When async is
     * false, the callback schemes finish before the direct schemes start. When async is true, each
     * runner is submitted separately and the two may overlap.
     */
    public void run(boolean async){
        this.setAsync(async);
        IntegrationContext context = buildContext();
        insertMainLog(context);
        runCallBackIntegration(context);
        runDirectIntegration(context);
    }

    //回调集成
    protected void runCallBackIntegration(IntegrationContext context){
        if (context.getIscSysIntegrations().size() > 0){
            // Stores the whole condition in the cache under the action id so it can be read back
            // with getExecConditionFromCache using the same id.
            addExecConditionToCache(context.getExecuteCondition(), getActionId());

            IModelCacheHelper modelCacheHelper = getModelCacheHelper();
            // The login IP and trace id are read on the calling thread and set again inside the
            // runner, so work done on a pool thread carries the caller's values.
            String loginIP = RequestContext.getOrCreate().getLoginIP();
            String traceId = RequestContext.getOrCreate().getTraceId();
            Runnable runner = ()->{
                RequestContext.getOrCreate().setLoginIP(loginIP);
                RequestContext.getOrCreate().setTraceId(traceId);
                context.getIscSysIntegrations().forEach(insideIntegration ->{
                    // The lock is taken outside the try. If locking throws, the exception leaves
                    // forEach and the remaining callback schemes do not run.
                    DLock schemeLock = getSchemeLock(insideIntegration.getId());
                    try {
                        // The status is set to in-progress before the filters are parsed. Any
                        // later exception is caught, the scheme's log is marked failed with the
                        // message, and the next scheme still runs.
                        IntegrationLogHelper.markLogStatus(logIdMap.get(insideIntegration.getId()), IntegrationExecStatus.ING);
                        Map<String, List<Member>> memberFilters = EASDataIntegrationUtil.parserMemberFilter(insideIntegration,modelCacheHelper,context);
                        // Callback schemes are cast to DataIntegration. A scheme of another
                        // subtype throws ClassCastException, which the catch below records as a
                        // failure.
                        DataIntegrationInService.getInstance().syncData((DataIntegration) insideIntegration,memberFilters);
                    } catch (Exception e) {
                        IntegrationLogHelper.markLogStatus(logIdMap.get(insideIntegration.getId()),e.getMessage(),IntegrationExecStatus.FAIL);
                        log.error("runOutSignIntegration:" + insideIntegration.getId(), e);
                    }finally {
                        if(schemeLock != null) {
                            schemeLock.unlock();
                        }
                    }
                });
            };
            if(async){
                EpmThreadPools.CommPools.execute(runner);
            }else{
                runner.run();
            }
        }
    }

    //直连集成
    protected  void runDirectIntegration(IntegrationContext context){
        if(context.getFiSysIntegrations().size() > 0){
            // A model cache is fetched for the condition's model here, rather than through the
            // lazily cached field.
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(context.getExecuteCondition().getModelId());
            String loginIP = RequestContext.getOrCreate().getLoginIP();
            String traceId = RequestContext.getOrCreate().getTraceId();
            Runnable runner  = ()->{
                RequestContext.getOrCreate().setLoginIP(loginIP);
                RequestContext.getOrCreate().setTraceId(traceId);
                for(AbstractDataIntegration integration : context.getFiSysIntegrations() ){
                    Long mainLogId = logIdMap.get(integration.getId());
                    DLock schemeLock = null;
                    DataIntegrationHandler handler = null;
                    IntegrationCusContext cusContext = null;
                    try {
                        // Unlike the callback path, locking happens inside the try, so a lock
                        // failure is logged as a failure and the loop moves on.
                        schemeLock = getSchemeLock(integration.getId());
                        handler = IntegrationHandlerFactory.getHandler(context,integration);
                        handler.setModelCacheHelper(modelCacheHelper);
                        handler.setMainLogId(mainLogId);
                        // If init returns null, the read loop is skipped, but finish is still
                        // called with a null custom context.
                        cusContext = handler.init(context);
                        boolean isEnd = false;
                        int count = 0;
                        // readData returns true after the final chunk. That chunk is still
                        // converted and saved before the loop ends.
                        while (cusContext != null && !isEnd) {
                            isEnd  = handler.readData(context, cusContext);
                            // count only adds target rows, at the step below. This check compares
                            // rows already saved plus this chunk's source rows against the cap.
                            // For example, with count at 9,999,500 and a chunk of 600 source rows,
                            // the total is 10,000,100, which exceeds 10,000,000 and throws.
                            if(cusContext.getSourceRowData() != null && count + cusContext.getSourceRowData().size() > MAX_COUNT *10000){
                                throw new KDBizException(ResManager.loadResFormat("数据采集的数据量超过1000万，数据集成采集任务终止，建议缩小组织或者科目的执行范围再重新执行。","DataIntegrationStart_0", "epm-eb-business", (Object) MAX_COUNT));
                            }
                            handler.convertData(context,cusContext);
                            handler.selDataCountInfo(cusContext);
                            // Source rows are released once converted so that only the target rows
                            // stay in memory while saving.
                            cusContext.setSourceRowData(null);
                            if(cusContext.getTargetRowData() != null && count + cusContext.getTargetRowData().size() > MAX_COUNT *10000){
                                throw new KDBizException(ResManager.loadResFormat("数据采集的数据量超过1000万，数据集成采集任务终止，建议缩小组织或者科目的执行范围再重新执行。","DataIntegrationStart_0", "epm-eb-business", (Object) MAX_COUNT));
                            }
                            if(cusContext.getTargetRowData() != null)
                            {
                                count += cusContext.getTargetRowData().size();
                            }
                            handler.saveData(context,cusContext,integration.getNumber());
                            // Target rows are dropped after saving, so each iteration starts with
                            // empty row buffers.
                            cusContext.setTargetRowData(null);
                            handler.afterSaveData(context,cusContext);
                        }
                        // finish runs only when every chunk has succeeded. Any exception skips it
                        // and goes to the catch.
                        handler.finish(context,cusContext);
                    }catch (Throwable e){
                        IntegrationLogHelper.markLogStatus(mainLogId,e.getMessage(),IntegrationExecStatus.FAIL);
                        log.error("runInSignIntegration:" + integration.getId(), e);
                        try{
                            if(handler != null)
                                handler.handleLog(context,cusContext);
                        }catch (Exception exception){

                        }
                    }finally {
                        if(schemeLock != null) {
                            schemeLock.unlock();
                        }
                    }
                }
            };
            if(async){
                EpmThreadPools.CommPools.execute(runner);
            }else{
                runner.run();
            }
        }
    }


    /**
     * 取方案集成锁
     * @param integrationSchemeId
     * @return
     */
    protected DLock getSchemeLock(Long integrationSchemeId) {
        // The lock path depends only on the scheme id. Two runs of the same scheme therefore take
        // turns, and lock() blocks until the lock is free.
        DLock lock = DLock.create("fi/epm/eb/dataintegrationin/" + integrationSchemeId);
        lock.lock();
        return lock;
    }
    protected  IntegrationContext buildContext(){
        IntegrationContext context = new IntegrationContext();
        ExecuteCondition executeCondition = getExecuteCondition();
        context.setExecuteCondition(executeCondition);
        // The member-permission filter flag is set from the model-level switch before schemes are
        // split; selRange2Str reads it later when building the scope text.
        executeCondition.setFilterMemberPerm(CommonUtils.integraitonFilterswitch(executeCondition.getModelId()));
        Collection<Long> targetSchemeIds = executeCondition.getTargetSchemeIds();
        // The direction of the condition picks which scheme type is queried: OUTPUT when isOut is
        // true, INPUT otherwise.
        DataIntegrationType type = executeCondition.isOut() ? DataIntegrationType.OUTPUT : DataIntegrationType.INPUT;
        List<AbstractDataIntegration> allDataIntegration = DataIntegrationQueryService.getInstance().getDataIntegrationObjects(type,targetSchemeIds, true);
        for(AbstractDataIntegration integrationPJ : allDataIntegration){
            // Disabled schemes are left out of both lists, so they get no log record and are not
            // run.
            if(!integrationPJ.getStatus()){
                continue;
            }
            // Only input schemes of the CUSTOM kind go to the callback list. Every other scheme
            // goes to the direct list, including all output schemes.
            if(DataIntegrationType.INPUT == integrationPJ.getIntegrationType() && integrationPJ.getScheme() == IntegrationSchemeType.CUSTOM){
                context.getIscSysIntegrations().add(integrationPJ);
            }else{
                context.getFiSysIntegrations().add(integrationPJ);
            }
        }
        // Member filters parsed from the condition are stored on the context, which is shared by
        // every handler and callback parse in this run.
        Map<String, List<Member>> memberFilter = EASDataIntegrationUtil.parserMemberFilter(executeCondition);
        context.setMemberFilters(memberFilter);
        return context;
    }

    /**
     * 插入主日志
     * @param context
     */
    protected void insertMainLog(IntegrationContext context) {
        // The list holds one log per scheme, direct schemes first and callback schemes after. All
        // are saved in a single call. If no scheme is enabled, an empty array is saved.
        List<DynamicObject> logObjs = new ArrayList<DynamicObject>(16);
        for(AbstractDataIntegration integration : context.getFiSysIntegrations()){
            logObjs.add(buildLogObj(integration, context));
        }
        for(AbstractDataIntegration integration : context.getIscSysIntegrations()){
            logObjs.add(buildLogObj(integration, context));
        }
        SaveServiceHelper.save(logObjs.toArray(new DynamicObject[0]));
    }


    private DynamicObject buildLogObj(AbstractDataIntegration integration, IntegrationContext context) {
        DynamicObject logObj = BusinessDataServiceHelper.newDynamicObject("eb_integration_log");
        // The id is generated here, not on save, so it can be put into logIdMap before the record
        // exists in storage.
        Long id = GlobalIdUtil.genGlobalLongId();
        logObj.set("createrfield", UserUtils.getUserId());
        logObj.set("createdatefield",  TimeServiceHelper.now());
        logObj.set("actionid",  getActionId());
        // Each log starts as waiting. The runners later move it to in-progress or failed using the
        // id kept in logIdMap.
        logObj.set("status",  IntegrationExecStatus.WAIT.getVal());
        logObj.set("integration", integration.getId());
        logObj.set("id",id);
        logObj.set("scope",selRange2Str(integration, context));
        logIdMap.put(integration.getId(), id);
        return logObj;
    }

    /**
     * Builds the display text for the scheme's execution scope. A CONDITION range takes the
     * context filter for its dimension and is skipped when there is none. Any other range turns
     * its configured members into query entries. A null integration gives null.
     */
    private String selRange2Str(AbstractDataIntegration integration, IntegrationContext context) {
        String result = null;
        IModelCacheHelper modelCacheHelper = getModelCacheHelper();
        if(integration != null){
            boolean filterPerm = context.getExecuteCondition().isFilterMemberPerm();
            boolean isOut = context.getExecuteCondition().isOut();
            Long bizModelId = context.getExecuteCondition().getBizModelId();
            // Collectors.toMap throws IllegalStateException if two context filters share a
            // dimension number.
            Map<String,DataIntegrationQuery> filters = context.getFilters().stream().collect(Collectors.toMap(DataIntegrationQuery::getDimNumber, q -> q));
            List<DataIntegrationQuery> queryList = new ArrayList<>(16);
            for(IntegrationRange range : integration.getIntegrationRanges()){
                if(range.getGetValType() == DataIntegrationGetValType.CONDITION){
                    DataIntegrationQuery query = filters.get(range.getDimNumber());
                    if(query != null){
                        queryList.add(query);
                    }
                }else{
                    List<DataIntegrationMemberPojo>  memberPojos = range.getRangeMembers().stream().map(
                            member -> {
                                    DataIntegrationMemberPojo memberPojo = new DataIntegrationMemberPojo(
                                            member.getNumber(),member.getRange());
                                    memberPojo.setProperty(member.isProp());
                                    // Member ids are turned into longs with IDUtils.toLong, so the
                                    // pojo carries a numeric id for the range parser.
                                    memberPojo.setMemberIdLong(IDUtils.toLong(member.getId()));
                                return memberPojo;
                            }
                    ).collect(Collectors.toList());
                    DataIntegrationQuery query = new DataIntegrationQuery();
                    query.setDimNumber(range.getDimNumber());
                    query.setDataIntegrationMemberPojoList(memberPojos);
                    queryList.add(query);
                }
            }
            result = EASDataIntegrationUtil.parserRange2Show(queryList, modelCacheHelper, isOut, filterPerm, bizModelId);
        }
        return result;
    }

    public void setExecuteCondition(ExecuteCondition executeCondition) {
        this.executeCondition = executeCondition;
    }

    public  ExecuteCondition getExecuteCondition() {
        return executeCondition;
    }

    /**
     *增加到缓存
     * @param executeCondition
     * @param actionId
     */
    public static void addExecConditionToCache(ExecuteCondition executeCondition,Long actionId) {
        // The condition is turned into JSON, then gzipped and Base64 encoded, so that one cache
        // string holds it.
        String str = GZIPUtils.zipAndBase64(SerializationUtils.toJsonString(executeCondition));
        Cache.get().set("DATA_INTEGRATION_QUERY_LIST" + actionId, str);
    }
    /**
     * This undoes addExecConditionToCache. The action id must match the one used when storing,
     * because the key is the same prefix plus that id.
     */
    public static ExecuteCondition getExecConditionFromCache(Long actionId) {
        String str = Cache.get().get("DATA_INTEGRATION_QUERY_LIST" + actionId);
        str = GZIPUtils.unZipAndBase64(str);
        return SerializationUtils.fromJsonString(str, ExecuteCondition.class);
    }

    public void setAsync(boolean async) {
        this.async = async;
    }

    public  Long getActionId() {
        return getExecuteCondition().getActionId();
    }

    /**
     * This returns the live map, not a copy, so subclasses see and change the same ids the runners
     * use.
     */
    protected Map<Long, Long> getLogIdMap() {
        return logIdMap;
    }

    /**
     * The helper is created on first call for the condition's model and reused after that.
     * Changing the condition later does not refresh it.
     */
    public IModelCacheHelper getModelCacheHelper() {
        if(modelCacheHelper == null){
            modelCacheHelper = ModelCacheContext.getOrCreate(executeCondition.getModelId());
        }
        return modelCacheHelper;
    }
}
