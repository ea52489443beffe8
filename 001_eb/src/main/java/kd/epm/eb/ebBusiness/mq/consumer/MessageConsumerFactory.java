package kd.epm.eb.ebBusiness.mq.consumer;

import java.util.Collection;
import java.util.Map;

import kd.epm.eb.common.cache.GlobalCacheServiceHelper;
import kd.epm.eb.common.enums.CacheTypeEnum;
import kd.epm.eb.ebBusiness.mq.MQMessage;
import kd.epm.eb.ebBusiness.serviceHelper.AppCacheServiceHelper;

/**
 * The consumer that handles a message, by the message's kind.
 */
public class MessageConsumerFactory {

	/**
	 * Handles one message; messageId, resend and acker are those of the queue the message came
	 * through (none when it is handed over directly).
	 */
	public interface MessageConsumer {
		void onMessage(MQMessage message, String messageId, boolean resend, Object acker);
	}

	public static MessageConsumer getConsumer(MQMessage message) {
		// A switch on a null enum throws NullPointerException.
		switch (message.getType()) {
		case Type_Local_Cache_Clear:
			return MessageConsumerFactory::clearLocalCache;
		case Type_Template_Cache_Clear:
			return MessageConsumerFactory::clearTemplateCache;
		case Type_TemplateDispense_Cache_Clear:
			return MessageConsumerFactory::clearTemplateDispenseCache;
		default:
			// A new message kind with no case here fails at this point.
			throw new IllegalArgumentException("no consumer for message type " + message.getType());
		}
	}

	/**
	 * "clear_all_cache" clears every entry of the cache type; "clear_all_like" clears what is
	 * cached about the dimension of the model.
	 */
	private static void clearLocalCache(MQMessage message, String messageId, boolean resend, Object acker) {
		Map<String, Object> content = message.getSendMessage();
		Object clearType = content.get("clear_type");
		// Any other or missing clear_type does nothing.
		if ("clear_all_cache".equals(clearType)) {
			Object cacheType = content.get("cache_type");
			// cache_type may come as the enum or as its name. An unknown name makes valueOf throw
			// IllegalArgumentException, and a missing one is passed on as null.
			GlobalCacheServiceHelper.invalidateAnyCache(cacheType instanceof CacheTypeEnum ? (CacheTypeEnum) cacheType
					: cacheType == null ? null : CacheTypeEnum.valueOf(cacheType.toString()));
		} else if ("clear_all_like".equals(clearType)) {
			// String.valueOf turns a missing key into the text "null", not null.
			GlobalCacheServiceHelper.invalidateAllAboutDim(String.valueOf(content.get("model")), String.valueOf(content.get("dim")));
		}
	}

	private static void clearTemplateCache(MQMessage message, String messageId, boolean resend, Object acker) {
		Object ids = message.getSendMessage().get("templateIds");
		// Anything but a collection is ignored; each id is passed on as its text.
		if (ids instanceof Collection) {
			for (Object id : (Collection<?>) ids) {
				GlobalCacheServiceHelper.invalidateTemplateModel(String.valueOf(id));
			}
		}
	}

	private static void clearTemplateDispenseCache(MQMessage message, String messageId, boolean resend, Object acker) {
		// A missing modelNum gives the key with "null" at its end.
		AppCacheServiceHelper.removeTemplateDispenseCache(String.valueOf(message.getSendMessage().get("modelNum")));
	}
}
