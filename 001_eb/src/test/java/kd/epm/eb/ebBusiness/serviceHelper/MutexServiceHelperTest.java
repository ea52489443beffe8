package kd.epm.eb.ebBusiness.serviceHelper;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

class MutexServiceHelperTest {

	@Test
	void lockHeldWhileWorkRunsAndReleasedAfter() {
		String pkId = "mx" + System.nanoTime();
		String key = MutexServiceHelper.getMutexKeyString(pkId);
		AtomicReference<String> inside = new AtomicReference<>();
		// The work asks for the same lock again while it is held. A returned text means refused;
		// null means granted.
		MutexServiceHelper.requestMutex(pkId, "eb_report", "save", true,
				() -> inside.set(MutexServiceHelper.requestMutex(key, "eb_report", "save", true)));
		// while held, a fresh lock is refused even to the same user
		assertNotNull(inside.get());
		// The refusal must carry the locked message, and the text is shown if the assertion fails.
		assertTrue(inside.get().contains("已被锁定"), inside.get());
		// released after the work: it can be taken again
		assertNull(MutexServiceHelper.requestMutex(key, "eb_report", "save", true));
		assertTrue(MutexServiceHelper.release(key, "eb_report", "save"));
	}
}
