// Part of the host platform stand-in (stubs/, see README): not the platform's own code.
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.workflow.engine.msg.info.MessageInfo;

/**
 * Stand-in for the host platform's message center: a sent message is kept (with an id) in the
 * order sent, for whoever reads the messages of the process (the scenario runner prints them).
 */
public class MessageCenterServiceHelper {

	private static final AtomicLong IDS = new AtomicLong();
	private static final List<MessageInfo> SENT = new ArrayList<>();

	public static Long sendMessage(MessageInfo message) {
		if (message.getUserIds() == null || message.getUserIds().isEmpty()) {
			throw new IllegalArgumentException("message \"" + message.shownTitle() + "\" has no receiver");
		}
		message.setId(IDS.incrementAndGet());
		synchronized (SENT) {
			SENT.add(message);
		}
		return message.getId();
	}

	public static List<MessageInfo> getSentMessages() {
		synchronized (SENT) {
			return new ArrayList<>(SENT);
		}
	}
}
