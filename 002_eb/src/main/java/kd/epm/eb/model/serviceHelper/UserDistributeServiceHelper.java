/*
 * Reads the user-group staff rows of one user and returns the ids of the groups in them as a new,
 * mutable set.
 */
package kd.epm.eb.model.serviceHelper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 用户分配（用户所在的用户组）
 */
public class UserDistributeServiceHelper {

	/**
	 * 用户直接所在的用户组ID；每次返回新的集合，调用方可以往里添加
	 */
	public static Set<Long> queryAllGroupByUserId(long userId) {
		Set<Long> groupIds = new HashSet<>(16);
		QFilter filter = new QFilter("user", "=", userId);
		// The try-with-resources closes the DataSet even when reading throws.
		try (DataSet ds = QueryServiceHelper.queryDataSet("UserDistributeServiceHelper.queryAllGroupByUserId",
				"bos_usergroupstaff", "usergroup", new QFilter[] { filter }, null)) {
			while (ds.hasNext()) {
				Row row = ds.next();
				Long groupId = row.getLong("usergroup");
				// Null and zero group ids are dropped, and duplicates collapse in the set.
				if (groupId != null && groupId != 0L) {
					groupIds.add(groupId);
				}
			}
		}
		return groupIds;
	}
}
