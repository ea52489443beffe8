/*
 * Resumes a data integration run from a callback map instead of starting a new one. getInstance
 * uses the map's trigger_id to find the integration scheme and its in-progress log. It rebuilds
 * the execute condition cached for that log's action id and limits it to that one scheme. It also
 * records the existing log id so this run writes to that log. run then executes the normal flow.
 * Afterwards it drops the cached query list for the action once every instance of the action is
 * done.
 */
package kd.epm.eb.business.dataintegration;

import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.epm.eb.business.dataintegration.entity.ExecuteCondition;
import kd.epm.eb.business.dataintegration.entity.IntegrationExecStatus;
import kd.epm.eb.business.dataintegration.entity.context.IntegrationContext;
import kd.epm.eb.business.dataintegration.service.DataIntegrationDataService;
import kd.epm.eb.business.easupgrade.utils.IntegrationLogHelper;
import kd.epm.eb.common.orm.EbIntegrationLog;
import kd.epm.eb.common.utils.cache.Cache;

import org.apache.commons.collections4.MapUtils;

public class CallBackDataIntegrationStart  extends DataIntegrationStart{
    private Map<String,Object> callbackMap;

    private Long currentSchemeId;

    private CallBackDataIntegrationStart(ExecuteCondition executeCondition) {
        super(executeCondition);
    }

    public static CallBackDataIntegrationStart getInstance(Map<String,Object> callbackMap){
        Long triggerId  = MapUtils.getLong(callbackMap,"trigger_id");
        //获取获取方案
        Long schemeId = DataIntegrationDataService.getInstance().getDataIntegrationId(triggerId);
        // An in-progress log must already exist for the scheme; without one the callback has no
        // run to attach to and fails.
        EbIntegrationLog ebIntegrationLog = IntegrationLogHelper.getFirstLogPj(schemeId, IntegrationExecStatus.ING,"factionid","fid");
        if(ebIntegrationLog  == null){
            throw new KDBizException(String.format("get log fail-scheme:%s,trigger:%s",schemeId,triggerId));
        }
        ExecuteCondition executeCondition = getExecConditionFromCache(ebIntegrationLog.getActionIdLong());

        Set<Long> schemeIds = Sets.newHashSet(schemeId);
        // Limits the run to the scheme named by the trigger, even if the cached condition listed
        // more.
        executeCondition.setTargetSchemeIds(schemeIds);
        executeCondition.setActionId(ebIntegrationLog.getActionIdLong());

        CallBackDataIntegrationStart start = new CallBackDataIntegrationStart(executeCondition);
        start.setCallbackMap(callbackMap);
        start.currentSchemeId = schemeId;
        //加入到到日志缓存中
        start.getLogIdMap().put(schemeId,ebIntegrationLog.getIdLong());
        return start;
    }

    @Override
    protected IntegrationContext buildContext() {
        IntegrationContext context = super.buildContext();
        // The FI list is replaced by the ISC entries and the ISC list is emptied, so the
        // callback's ISC integrations are processed through the FI path.
        context.getFiSysIntegrations().clear();
        context.getFiSysIntegrations().addAll(context.getIscSysIntegrations());
        context.getIscSysIntegrations().clear();
        //获取总的记录数量
        context.setTotalDataCount(MapUtils.getInteger(getCallbackMap(),"total_count"));
        return context;
    }

    @Override
    public void run(boolean async) {
        super.run(async);
        // Runs after super.run returns, so the cache is checked only once this run's own work has
        // finished.
        checkAndDelContext();
    }

    @Override
    protected void insertMainLog(IntegrationContext context) {
    }

    //判断数据是否执行完毕，执行完毕删除缓存
    protected void checkAndDelContext(){
        Long actionId = this.getActionId();
        // currentSchemeId is set only by getInstance, so instances built any other way never clear
        // the cache.
        if(currentSchemeId != null){
            boolean allInsDone = IntegrationLogHelper.allInsDone(actionId);
            if(allInsDone){
                Cache.get().remove("DATA_INTEGRATION_QUERY_LIST"+actionId);
            }
        }
    }
    public void setCallbackMap(Map<String, Object> callbackMap) {
        this.callbackMap = callbackMap;
    }

    public Map<String, Object> getCallbackMap() {
        // Lazily creates an empty map, so lookups in buildContext never receive a null map.
        if( callbackMap == null ){
            callbackMap = new HashMap<>();
        }
        return callbackMap;
    }

    @Override
    protected DLock getSchemeLock(Long integrationSchemeId) {
        return null;
    }
}
