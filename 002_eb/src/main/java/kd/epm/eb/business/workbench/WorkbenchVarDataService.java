/*
 * Singleton service that gathers report variable values for a model into one map, keyed first by
 * dimension number and then by variable, with the value of each. It reads every task package with
 * the TASK process type first, then every assignment scheme with the REPORT process type, and
 * merges each result in turn. A variable that comes back with two different values makes the whole
 * lookup return null.
 */
package kd.epm.eb.business.workbench;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

public class WorkbenchVarDataService {

    private final static Log log= LogFactory.getLog(WorkbenchVarDataService.class);

    /**
     * Holder-class idiom: the instance is created when getInstance first loads InnerClass, and JVM
     * class initialization makes that creation happen once.
     */
    private static class InnerClass {
        private static final WorkbenchVarDataService instance = new WorkbenchVarDataService();
    }

    public static WorkbenchVarDataService getInstance(){
        return InnerClass.instance;
    }

    private WorkbenchVarDataService(){

    }

    /**
     * Returns an empty map when both ID sets are null or empty, and null on the first conflicting
     * value. Callers must handle both cases.
     */
    public Map<String, Map<String, String>> getWorkbenchVarMap(long modelId, Set<Long> taskPkgIds, Set<Long> assignSchemeIds) {

        log.info("getWorkbenchVarMap, modelId: {}, taskPkgIds: {}, assignSchemeIds: {}", modelId, taskPkgIds, assignSchemeIds);

        Map<String, Map<String, String>> varValues = new HashMap<>(16);

        if (CollectionUtils.isNotEmpty(taskPkgIds)) {
            for (Long taskPkgId : taskPkgIds) {
                Map<String, Map<String, String>> map = ReportVarUtil.getVarValues(ProcessTypeEnum.TASK.getIndex(), modelId, taskPkgId);
                if (MapUtils.isNotEmpty(map)) {
                    boolean result = mergeVarMap(varValues, map);
                    if (!result) {
                        return null;
                    }
                }
            }
        }
        if (CollectionUtils.isNotEmpty(assignSchemeIds)) {
            for (Long assignSchemeId : assignSchemeIds) {
                Map<String, Map<String, String>> map = ReportVarUtil.getVarValues(ProcessTypeEnum.REPORT.getIndex(), modelId, assignSchemeId);
                if (MapUtils.isNotEmpty(map)) {
                    boolean result = mergeVarMap(varValues, map);
                    if (!result) {
                        return null;
                    }
                }
            }
        }

        return varValues;
    }

    /**
     * Merges subMap into totalMap; returns false when a variable already has a different value.
     */
    private boolean mergeVarMap(Map<String, Map<String,String>> totalMap,
                                Map<String, Map<String,String>> subMap) {
        for(Map.Entry<String,Map<String, String>> entry : subMap.entrySet()){
            String dimNum = entry.getKey();
            Map<String, String> subVarMap = entry.getValue();

            // A dimension that is new or still empty takes the whole sub-map. Otherwise each
            // variable is compared key by key. For example, merging {D:{v:"2"}} into {D:{v:"1"}}
            // returns false, while merging {D:{w:"3"}} adds w.
            Map<String, String> varMap = totalMap.computeIfAbsent(dimNum, k -> new HashMap<>(16));
            if(MapUtils.isEmpty(varMap)){
                varMap.putAll(subVarMap);
            }else{
                for(Map.Entry<String,String> subEntry : subVarMap.entrySet()){
                    if(varMap.containsKey(subEntry.getKey())){
                        String totalVarValue = varMap.get(subEntry.getKey());
                        if (!totalVarValue.equals(subEntry.getValue())){
                            return false;
                        }
                    }else{
                        varMap.put(subEntry.getKey(),subEntry.getValue());
                    }
                }
            }
        }
        return true;
    }
}
