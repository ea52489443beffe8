// Stand-in for the host platform's mutex factory: data mutexes sharing one in-process lock table.
package kd.bos.mutex.impl;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.mutex.DataMutex;

public class MutexFactory {

	private static final Map<String, Map<String, String>> LOCKS = new ConcurrentHashMap<>();

	public static DataMutex createDataMutex() {
		return new LocalDataMutex();
	}

	private static String key(String dataId, String entityKey) {
		return entityKey + "/" + dataId;
	}

	private static final class LocalDataMutex implements DataMutex {

		@Override
		public boolean require(String dataId, String groupId, String entityKey, String operationKey, boolean isStrict) {
			String user = RequestContext.get().getUserId();
			synchronized (LOCKS) {
				Map<String, String> held = LOCKS.get(key(dataId, entityKey));
				if (held != null) {
					return !isStrict && user.equals(held.get("userid"));
				}
				Map<String, String> info = new HashMap<>();
				info.put("userid", user);
				info.put("groupId", groupId);
				info.put("operationKey", operationKey);
				info.put("lockedTime", String.valueOf(System.currentTimeMillis()));
				LOCKS.put(key(dataId, entityKey), info);
				return true;
			}
		}

		@Override
		public boolean release(String dataId, String entityKey, String operationKey) {
			synchronized (LOCKS) {
				Map<String, String> held = LOCKS.get(key(dataId, entityKey));
				if (held == null || operationKey != null && !operationKey.equals(held.get("operationKey"))) {
					return false;
				}
				LOCKS.remove(key(dataId, entityKey));
				return true;
			}
		}

		@Override
		public Map<String, String> getLockInfo(String dataId, String groupId, String entityKey) {
			Map<String, String> held = LOCKS.get(key(dataId, entityKey));
			if (held == null || groupId != null && !groupId.equals(held.get("groupId"))) {
				return new HashMap<>();
			}
			return new HashMap<>(held);
		}

		@Override
		public void close() {
		}
	}
}
