/*
 * Carrier for one task message: sender id, receiver id and a content typed as Object, so any
 * payload can be held; all three start null and are filled through setters.
 */
package kd.epm.eb.common.taskmessage;

public class TaskMessageInfo {

    private Object messageContent;
    private Long receiverId;
    private Long senderId;

    public TaskMessageInfo() {
    }

    public Object getMessageContent() {
        return messageContent;
    }

    public void setMessageContent(Object messageContent) {
        this.messageContent = messageContent;
    }

    public Long getReceiverId() {
        return receiverId;
    }

    public void setReceiverId(Long receiverId) {
        this.receiverId = receiverId;
    }

    public Long getSenderId() {
        return senderId;
    }

    public void setSenderId(Long senderId) {
        this.senderId = senderId;
    }
}
