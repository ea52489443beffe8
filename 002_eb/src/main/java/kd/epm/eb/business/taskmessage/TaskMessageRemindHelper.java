/*
 * Sends task reminder messages through the message center and records them. sendMessage sends one
 * message per entry, each to a single receiver, and every message uses the same localized title.
 * storeMessageRemindRecord writes one eb_taskmessage_record row per entry, stamped with the model
 * and the given time, in a single save call. Neither method calls the other.
 */
package kd.epm.eb.business.taskmessage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.epm.eb.common.taskmessage.TaskMessageInfo;
import kd.epm.eb.common.utils.CollectionUtils;

public class TaskMessageRemindHelper {

    private static final Log logger = LogFactory.getLog(TaskMessageRemindHelper.class);

    /**
     * 发送消息
     */
    public static void sendMessage(Collection<TaskMessageInfo> taskMessageInfoList) {
        // A null or empty collection is only logged; nothing is sent.
        if (CollectionUtils.isEmpty(taskMessageInfoList)) {
            logger.info("messageInfoList is empty.");
            return;
        }

        LocaleString title = ResManager.getLocaleString("任务消息提醒", "TaskMessageRemindHelper_1", "epm-eb-business");
        for (TaskMessageInfo taskMessage : taskMessageInfoList) {
            MessageInfo messageInfo = new MessageInfo();
            messageInfo.setMessageTitle(title);
            messageInfo.setSenderId(taskMessage.getSenderId());
            // Each message goes to exactly one receiver. Three entries for the same user therefore
            // produce three separate messages.
            messageInfo.setUserIds(Collections.singletonList(taskMessage.getReceiverId()));
            messageInfo.setMessageContent(taskMessage.getMessageContent());
            messageInfo.setType("message");
            messageInfo.setEntityNumber("eb_task_msg_reminder");
            messageInfo.setPubaccNumber("systempubacc");
            MessageCenterServiceHelper.sendMessage(messageInfo);
        }
        logger.info(String.format("SendMessages size : %s.", taskMessageInfoList.size()));
    }

    /**
     * 保存记录
     */
    public static void storeMessageRemindRecord(Long modelId, Date judgeTime, List<TaskMessageInfo> messageInfoList) {
        // A null judge time or an empty list saves nothing. Both cases log the same empty-list
        // text.
        if (judgeTime == null || CollectionUtils.isEmpty(messageInfoList)) {
            logger.info("messageInfoList is empty.");
            return;
        }
        List<DynamicObject> objects = new ArrayList<>(messageInfoList.size());
        for (TaskMessageInfo taskMessageInfo : messageInfoList) {
            DynamicObject object = BusinessDataServiceHelper.newDynamicObject("eb_taskmessage_record");
            object.set("model", modelId);
            object.set("sender", taskMessageInfo.getSenderId());
            object.set("receiver", taskMessageInfo.getReceiverId());
            object.set("message", taskMessageInfo.getMessageContent());
            // Every row gets the same judgeTime as its receive date, not a time of its own.
            object.set("receivedate", judgeTime);
            objects.add(object);
        }
        // The logged count is the length of the array the save returns, not the input size.
        Object[] save = SaveServiceHelper.save(objects.toArray(new DynamicObject[0]));
        logger.info(String.format("SendMessages size : %s.", save.length));
    }
}
