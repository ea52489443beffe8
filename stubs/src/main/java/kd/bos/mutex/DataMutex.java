// Stand-in for the host platform's data mutex: a lock on one data entity for one operation, held by a user,
// within this process.
package kd.bos.mutex;

import java.io.Closeable;
import java.util.Map;

public interface DataMutex extends Closeable {

	/** Takes the lock on (entityKey, dataId); false when it is held already (by anyone when strict). */
	boolean require(String dataId, String groupId, String entityKey, String operationKey, boolean isStrict);

	boolean release(String dataId, String entityKey, String operationKey);

	/** The holder of the lock: userid, groupId, operationKey, lockedTime (ms); empty when none. */
	Map<String, String> getLockInfo(String dataId, String groupId, String entityKey);
}
