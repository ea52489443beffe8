// Part of the host platform stand-in (stubs/, see README): not the platform's own code.
package kd.bos.workflow.engine.msg.info;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.ILocaleString;

/**
 * Stand-in for the host platform's message for the message center: title and content (plain or
 * localised), sender, receivers, kind, the entity it is about, how it is also sent and through
 * which public account.
 */
public class MessageInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long id;
	private String title;
	private ILocaleString messageTitle;
	private String content;
	private Object messageContent;
	private List<Long> userIds = new ArrayList<>();
	private Long senderId;
	private String type;
	private String entityNumber;
	private String notifyType;
	private String pubaccNumber;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public ILocaleString getMessageTitle() {
		return messageTitle;
	}

	public void setMessageTitle(ILocaleString messageTitle) {
		this.messageTitle = messageTitle;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public Object getMessageContent() {
		return messageContent;
	}

	public void setMessageContent(Object messageContent) {
		this.messageContent = messageContent;
	}

	public List<Long> getUserIds() {
		return userIds;
	}

	public void setUserIds(List<Long> userIds) {
		this.userIds = userIds == null ? new ArrayList<>() : new ArrayList<>(userIds);
	}

	public Long getSenderId() {
		return senderId;
	}

	public void setSenderId(Long senderId) {
		this.senderId = senderId;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getEntityNumber() {
		return entityNumber;
	}

	public void setEntityNumber(String entityNumber) {
		this.entityNumber = entityNumber;
	}

	public String getNotifyType() {
		return notifyType;
	}

	public void setNotifyType(String notifyType) {
		this.notifyType = notifyType;
	}

	public String getPubaccNumber() {
		return pubaccNumber;
	}

	public void setPubaccNumber(String pubaccNumber) {
		this.pubaccNumber = pubaccNumber;
	}

	/** The title as shown: the localised one, else the plain one. */
	public String shownTitle() {
		return messageTitle != null ? messageTitle.getLocaleValue() : title;
	}

	/** The content as shown: the localised or other content object, else the plain one. */
	public String shownContent() {
		if (messageContent instanceof ILocaleString) {
			return ((ILocaleString) messageContent).getLocaleValue();
		}
		return messageContent != null ? String.valueOf(messageContent) : content;
	}
}
