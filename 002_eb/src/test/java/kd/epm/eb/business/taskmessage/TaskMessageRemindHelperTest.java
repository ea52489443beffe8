/*
 * Builds two reminders from sender 1, one to receiver 2 and one to receiver 3. It sends them
 * through TaskMessageRemindHelper and stores their records under model 8001. It then checks the
 * message center's sent list, in send order, and the saved record rows.
 */
package kd.epm.eb.business.taskmessage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.epm.eb.common.taskmessage.TaskMessageInfo;

/** Task reminders: each goes to its own receiver from its sender, and each is stored as a record of the model. */
public class TaskMessageRemindHelperTest {

	/**
	 * Every reminder built here has sender 1. Only the receiver and the content vary.
	 */
	private static TaskMessageInfo info(long receiverId, String content) {
		TaskMessageInfo info = new TaskMessageInfo();
		info.setSenderId(1L);
		info.setReceiverId(receiverId);
		info.setMessageContent(content);
		return info;
	}

	@Test
	public void sendsToEachReceiverAndStoresRecords() {
		List<TaskMessageInfo> infos = Arrays.asList(info(2L, "task A"), info(3L, "task B"));

		TaskMessageRemindHelper.sendMessage(infos);
		TaskMessageRemindHelper.storeMessageRemindRecord(8001L, new Date(), infos);

		List<MessageInfo> sent = MessageCenterServiceHelper.getSentMessages();
		assertEquals(2, sent.size());
		// The second message carries only receiver 3, so each reminder becomes its own message
		// instead of one message to both users.
		assertEquals(Collections.singletonList(3L), sent.get(1).getUserIds());
		assertEquals("task B", sent.get(1).getMessageContent());
		assertEquals(1L, sent.get(1).getSenderId());
		// Records are found by model alone. Both reminders land under model 8001.
		DynamicObject[] records = BusinessDataServiceHelper.load("eb_taskmessage_record", "receiver,message",
				new QFilter[] {new QFilter("model", "=", 8001L)});
		assertEquals(2, records.length);
		// The first loaded record holds the first reminder's content.
		assertEquals("task A", records[0].getString("message"));
	}
}
