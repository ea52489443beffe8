/*
 * Starts an input integration through the integration platform. It loads the scheme's trigger,
 * turns each dimension's members into a list of member numbers, and calls the platform's sync
 * service with the trigger number and these numbers. A missing trigger, or a response that is not
 * clearly successful, raises a business exception.
 */
package kd.epm.eb.business.dataintegration.service;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.eb.business.dataintegration.entity.DataIntegration;
import kd.epm.eb.common.cache.impl.Member;

import org.apache.commons.collections4.MapUtils;

/**
 * 数据输入集成（回调方式）：启动方案的集成平台启动方案，把执行范围（维度编码 -> 成员编码）作为参数；
 * 集成平台取完数后回调 DataIntegrationDataService.handleInputData 写入体系
 */
public class DataIntegrationInService {
    private static final Log log = LogFactory.getLog(DataIntegrationInService.class);

    /**
     * The holder class is initialised on the first getInstance call, which creates the single
     * instance once.
     */
    private static class InnerClass {
        private static final DataIntegrationInService instance = new DataIntegrationInService();
    }

    public static DataIntegrationInService getInstance() {
        return InnerClass.instance;
    }

    private DataIntegrationInService() {
    }

    public void syncData(DataIntegration dataIntegration, Map<String, List<Member>> memberFilters) {
        // The trigger id is read from the scheme object's triggerid reference. If no trigger
        // record is found, the result is null.
        DynamicObject trigger = BusinessDataServiceHelper.loadSingle(dataIntegration.getObject().getLong("triggerid.id"), "isc_data_copy_trigger");
        if (trigger == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("集成方案%s未设置启动方案。", "DataIntegrationInService_0", "epm-eb-business"), dataIntegration.getNumber()));
        }
        Map<String, Object> params = new HashMap<>(memberFilters.size());
        for (Map.Entry<String, List<Member>> entry : memberFilters.entrySet()) {
            // A dimension whose member list is null is still sent, as an empty list of numbers.
            List<String> numbers = new ArrayList<>(entry.getValue() == null ? 0 : entry.getValue().size());
            if (entry.getValue() != null) {
                entry.getValue().forEach(member -> numbers.add(member.getNumber()));
            }
            params.put(entry.getKey(), numbers);
        }
        // The parameter map carries dimension number -> list of member numbers, for example
        // {"Entity": ["E01", "E02"]}.
        Map<String, Object> resMap = (Map<String, Object>) DispatchServiceHelper.invokeBizService("isc", "iscb", "ISCDataCopyService", "syncExecute",
                new Object[]{trigger.getString("number"), params});
        log.info("数据输入集成启动方案返回结果：" + JSON.toJSONString(resMap));
        Boolean success = MapUtils.getBoolean(resMap, "success");
        // Only an explicit true counts as success. A missing flag, a false flag or a null response
        // all lead to the exception below. Its message is the response's msg, which may be null.
        if (Objects.nonNull(success) && success) {
            return;
        }
        throw new KDBizException(MapUtils.getString(resMap, "msg"));
    }
}
