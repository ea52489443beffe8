package kd.epm.eb.ebBusiness.mq;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;

/**
 * A message: its kind and what it carries, by name.
 */
public class MQMessage implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Must not be null: getConsumer switches on it and genSendMQFormatMessage calls name() on it.
	 */
	private final MQMessageTypeEnum type;

	/**
	 * Insertion order is kept, so keys come out in the text in the order they were put.
	 */
	private Map<String, Object> sendMessage = new LinkedHashMap<>(8);

	public MQMessage(MQMessageTypeEnum type) {
		this.type = type;
	}

	public MQMessageTypeEnum getType() {
		return type;
	}

	public Map<String, Object> getSendMessage() {
		return sendMessage;
	}

	public void setSendMessage(Map<String, Object> sendMessage) {
		// A null map becomes an empty one, so the content is never null.
		this.sendMessage = sendMessage == null ? new LinkedHashMap<>(0) : sendMessage;
	}

	/**
	 * The message as text: its kind and its content, so two equal messages give the same text.
	 */
	public String genSendMQFormatMessage() {
		return type.name() + ":" + SerializationUtils.toJsonString(sendMessage);
	}
}
