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

    public Long getReceiverId() {
        return receiverId;
    }

    public Long getSenderId() {
        return senderId;
    }
}
