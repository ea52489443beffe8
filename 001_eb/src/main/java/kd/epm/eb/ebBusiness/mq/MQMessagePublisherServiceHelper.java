/*
 * Builds cache-clearing messages and hands them to publishMessage. publishMessage passes each
 * message to the consumer that MessageConsumerFactory picks and runs it at once in the calling
 * thread. Within one thread, a message whose formatted text was already handled is skipped,
 * because the text is recorded in ThreadCache once the consumer returns.
 */
package kd.epm.eb.ebBusiness.mq;

import java.util.List;

import kd.bos.cache.ThreadCache;
import kd.epm.eb.common.ebcommon.common.log.BcmLogFactory;
import kd.epm.eb.common.ebcommon.common.log.WatchLogger;
import kd.epm.eb.common.ebcommon.common.util.MapInitHelper;
import kd.epm.eb.common.enums.CacheTypeEnum;
import kd.epm.eb.ebBusiness.mq.consumer.MessageConsumerFactory;
import kd.sdk.annotation.SdkDeprecated;

public final class MQMessagePublisherServiceHelper {

    public static final String MQ_REGION = "epm";
    public static final String MQ_APPID = "eb";
    public static final String MQ_QUEUE_NAME = "eb_queue";

    public static final String MQ_CALC_QUEUE = "eb_calc_queue";
    private static WatchLogger log = BcmLogFactory.getWatchLogInstance(MQMessagePublisherServiceHelper.class);

    public static void publishMessage(MQMessage msg, boolean isTranscation) {
        // The formatted message text is the dedup key, so two messages with equal content count as
        // the same for the rest of the thread's cache lifetime.
        if((ThreadCache.get(msg.genSendMQFormatMessage()))!=null) {
            return;
        }
        log.info(String.format("publish-bcm-mq-message{%s}", msg.genSendMQFormatMessage()));
        MessageConsumerFactory.getConsumer(msg).onMessage(msg,null,false,null);
        // The key is stored only after onMessage returns, so a consumer that throws leaves nothing
        // recorded and an identical later publish runs again.
        ThreadCache.put(msg.genSendMQFormatMessage(),true);
    }

    @SdkDeprecated
    public static void publishClearDimMemberCache(String modelNum,String dimNum){
        // Clears dimension member cache entries matching the given model and dimension numbers.
        MQMessage msg = new MQMessage(MQMessageTypeEnum.Type_Local_Cache_Clear);
        msg.setSendMessage(MapInitHelper.ofMap("cache_type", CacheTypeEnum.DimMemberCache
                , "clear_type", "clear_all_like"
                ,"model", modelNum
                ,"dim",dimNum));
        publishMessage(msg, false);
    }

    public static void publishClearAllCacheByType(CacheTypeEnum cacheType){
        MQMessage msg = new MQMessage(MQMessageTypeEnum.Type_Local_Cache_Clear);
        msg.setSendMessage(MapInitHelper.ofMap("clear_type"
                , "clear_all_cache"
                , "cache_type", cacheType));
        publishMessage(msg, false);
    }

    public static void publishInvalidateTemplateModel(List<String> changedTemplate){
        MQMessage msg = new MQMessage(MQMessageTypeEnum.Type_Template_Cache_Clear);
        msg.setSendMessage(MapInitHelper.ofMap("templateIds", changedTemplate));
        publishMessage(msg, false);
    }

    public static void publishInvalidateTemplateDispense(String modelNum){
        MQMessage msg = new MQMessage(MQMessageTypeEnum.Type_TemplateDispense_Cache_Clear);
        msg.setSendMessage(MapInitHelper.ofMap("modelNum", modelNum));
        publishMessage(msg, false);
    }

}
