/*
 * Warms the rule cache for an incoming pre-reload event. It logs the event as JSON and, when the
 * event carries model ids, checks for a tenant and account context and builds a request context
 * from it. It then asks the RuleCacheService to list rules from the local cache once for each
 * model id.
 */
package kd.epm.eb.common.mq.consumer;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContextCreator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.eb.common.eventbus.event.RulePreReloadEvent;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class RulePreReloadConsumer {


    private static final Log log = LogFactory.getLog(RulePreReloadConsumer.class);

    public static void onMessage(RulePreReloadEvent event){

        log.info("规则预加载消息订阅:"+JSON.toJSONString(event));

        //执行预加载
        if(CollectionUtils.isNotEmpty(event.getBizModelIds())){

            //设置上下文
            RulePreReloadEvent.EventRequestContext eventRequestContext = event.getEventRequestContext();
            // The context is checked only when there are model ids. Without both a tenant and an
            // account the request context cannot be built, so the event is dropped with a warning
            // and no model is loaded.
            if(eventRequestContext == null ||
                    StringUtils.isAnyBlank(eventRequestContext.getTenantId(),eventRequestContext.getAccountId())){

                log.warn("上下文信息为空");
                return;
            }

            RequestContextCreator.createBatch(eventRequestContext.getTenantId(),eventRequestContext.getAccountId(),
                    eventRequestContext.getUserId(),0L,eventRequestContext.getLang(),false);

            for(Long bizModelId: event.getBizModelIds()) {
                DispatchServiceHelper.invokeBizService("epm", "eb", "RuleCacheService", "listRuleFromLocalCache", new Object[]{bizModelId});
            }

        }

    }


}
