// Stand-in for the host platform's operation log: each entry becomes a "bos_log" row of the store (with the
// operation's key, status and keyword where the entry carries them).
package kd.bos.servicehelper.log;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.orm.store.EntityStore;

public class LogServiceHelper {

	public static void addBatchLog(List<AppLogInfo> logs) {
		DynamicObject[] rows = new DynamicObject[logs.size()];
		for (int i = 0; i < rows.length; i++) {
			AppLogInfo l = logs.get(i);
			DynamicObject row = EntityStore.get().newObject("bos_log");
			row.set("user", l.getUserID());
			row.set("bizapp", l.getBizAppID());
			row.set("bizobj", l.getBizObjID());
			row.set("org", l.getOrgID());
			row.set("optime", l.getOpTime());
			row.set("clienttype", l.getClientType());
			row.set("clientip", l.getClientIP());
			row.set("clientname", l.getClientName());
			row.set("opname", l.getOpName());
			row.set("opdescription", l.getOpDescription());
			if (l instanceof OpLogAppInfo) {
				row.set("opkey", ((OpLogAppInfo) l).getOpKey());
				row.set("status", ((OpLogAppInfo) l).getStatus());
				row.set("keyword", ((OpLogAppInfo) l).getKeyWord());
			}
			rows[i] = row;
		}
		EntityStore.get().save(rows);
	}

	public static void addLog(AppLogInfo log) {
		addBatchLog(java.util.Collections.singletonList(log));
	}
}
