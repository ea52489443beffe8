/*
 * Resolves user and user-group ids to UserInfo records and walks the user-group inheritance graph
 * in both directions. Records come from the cached bos_user, bos_usergroup, bos_usergroupstaff
 * (membership) and perm_usrgrp_inh (parent/child link) entities. getAllParentUserGroupSets
 * computes the transitive closure per group, and the ancestor, descendant and member-user lookups
 * all build on it. Membership rows from queryAllDirectGroup give only a user's direct groups,
 * which callers then widen upward through the closure. Every method is static and keeps no state
 * between calls.
 */
package kd.epm.eb.common.utils;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.permission.pojo.UserInfo;

/**
 * 权限的用户组操作类
 */
public class UserUtils {
	
	/**
	 * 获取当前登录用户ID
	 * @return
	 */
	public static Long getUserId() {
		return RequestContext.get().getCurrUserId();
	}

	/**
	 * 获取当前登录用户名称
	 * @return
	 */
	public static String getUserName() {
		return RequestContext.get().getUserName();
	}

	/**
	 * 根据传递进来的用户组信息，查找出所有该用户组的父用户组
	 * @param groupIds
	 * @return
	 */
	public static Set<Long> getAllUserGroupIds(Set<Long> groupIds) {
		Map<Long, UserInfo> allUserGroupInfos = getAllUserGroupInfos(groupIds);
		// The caller's set is mutated and returned as the same instance, so it must be modifiable;
		// its original ids stay in it even if they match no stored group.
		groupIds.addAll(allUserGroupInfos.keySet());
		return groupIds;
	}

	/**
	 * 根据传递进来的用户(组)信息，查找出所有使用该用户组信息，用户组信息
	 * @param userOrGroupId
	 * @return
	 */
	public static List<UserInfo> getAllRefUserGropInfo(Long userOrGroupId){
		List<UserInfo> result = new ArrayList<>(16);
		getAllRefUserGropInfo(userOrGroupId, result, null);
		return result;
	}

	/**
	 * 根据传递进来的用户(组)信息，查找出所有使用该用户组信息，填充用户组信息或用户组ID
	 * @param userOrGroupId
	 */
	private static void getAllRefUserGropInfo(Long userOrGroupId, List<UserInfo> groupInfo, List<Long> groupIds){
		Set<Long> refGroupIds;
		// The id counts as a user only if a bos_user record exists; otherwise it is taken as a
		// group id, and an id that is neither yields nothing because getAllParentUserGroups drops
		// unknown groups.
		UserInfo userInfo = getUserInfo(userOrGroupId);
		if (userInfo != null){
			refGroupIds = queryAllGroupByUserId(userOrGroupId);
		} else {
			refGroupIds = Sets.newHashSet(userOrGroupId);
		}
		Map<Long, UserInfo> allUserGroupInfos = getAllUserGroupInfos(refGroupIds);

		// If both lists are given only groupIds is filled. A group id reaches the output through
		// its own closure entry, while a user id must be added explicitly because the closure
		// holds only groups.
		if (groupIds != null){
			groupIds.addAll(allUserGroupInfos.keySet());
			if (userInfo != null){
				groupIds.add(userOrGroupId);
			}
		} else if (groupInfo != null){
			groupInfo.addAll(allUserGroupInfos.values());
			if (userInfo != null){
				groupInfo.add(userInfo);
			}
		}
	}

	/**
	 * Returns the ancestor-inclusive group ids for a group, or the user's id plus every direct and
	 * ancestor group for a user.
	 */
	public static List<Long> getAllRefUserGroupIds(Long userOrGroupId){
		List<Long> result = new ArrayList<>(16);
		getAllRefUserGropInfo(userOrGroupId, null, result);
		return result;
	}

	/**
	 * 查找出所有父用户组信息
	 * @param groupIds
	 * @return
	 */
	public static Map<Long, UserInfo> getAllUserGroupInfos(Set<Long> groupIds) {
		Map<Long, UserInfo> result = new HashMap<>(16);
		Set<Long> allParentUserGroups = getAllParentUserGroups(groupIds);
		// Skips the cache load when no known group was found, returning an empty map.
		if (!allParentUserGroups.isEmpty()) {
			Map<Object, DynamicObject> groupObjs = BusinessDataServiceHelper.loadFromCache(
					allParentUserGroups.toArray(), "bos_usergroup");
			if (groupObjs != null) {
				groupObjs.values().forEach(group -> result.put(group.getLong("id"),
						new UserInfo(group.getLong("id"), group.getString("number"), group.getString("name"),true)));
			}
		}
		return result;
	}

	/**
	 * 根据ID，查找用户或用户组信息
	 * @param userId
	 * @return
	 */
	public static UserInfo getUserOrGroupInfo(Long userId) {
		// The user table is tried first, so an id present in both tables resolves as a user with
		// the last flag false.
		UserInfo userInfo = getUserInfo(userId);
		if (userInfo == null) {
			DynamicObject userGroup = BusinessDataServiceHelper.loadSingleFromCache(userId,
					"bos_usergroup", "id,number,name");
			if (userGroup != null) {
				// The group record is built with the last flag true, as getAllUserGroupInfos does.
				return new UserInfo(userId, userGroup.getString("number"), userGroup.getString("name"),true);
			}
		}
		return userInfo;
	}

	/**
	 * 根据用户ID，查找用户信息
	 * @param userId
	 * @return
	 */
	public static UserInfo getUserInfo(Long userId) {
		DynamicObject userObj = BusinessDataServiceHelper.loadSingleFromCache(userId,
				"bos_user", "id,number,name");
		if (userObj != null) {
			return new UserInfo(userId, userObj.getString("number"), userObj.getString("name"),false);
		}
		return null;
	}

	/**
	 * 根据用户编码，查找用户信息
	 * @param userNumber
	 * @return
	 */
	public static UserInfo getUserInfo(String userNumber) {
		QFBuilder builder = new QFBuilder();
		builder.add("number","=",userNumber);
		DynamicObject userObj = BusinessDataServiceHelper.loadSingleFromCache("bos_user","id,number,name",builder.toArray());
		if (userObj != null) {
			return new UserInfo(userObj.getLong("id"), userObj.getString("number"), userObj.getString("name"),false);
		}
		return null;
	}

	/**
	 * 根据用户编码，批量获取用户信息
	 * @param userNumbers
	 * @return
	 */
	public static Map<String,UserInfo> getUserInfoBat(Collection<String> userNumbers) {
		// Defaults to querying bos_user, so every returned record has the user-group flag false.
		return getUserInfoBat(userNumbers, false);
	}

	/**
	 * 根据用户编码，批量获取用户信息
	 * @param userNumbers
	 * @return
	 */
	public static Map<String,UserInfo> getUserInfoBat(Collection<String> userNumbers,boolean isUserGroup) {
		Map<String,UserInfo> result = new HashMap<>(16);
		if (CollectionUtils.isNotEmpty(userNumbers)) {
			QFBuilder builder = new QFBuilder();
			builder.add("number","in",userNumbers);
			DynamicObjectCollection userObjs = QueryServiceHelper.query(isUserGroup ? "bos_usergroup" : "bos_user",
					"id,number,name", builder.toArray());
			for(DynamicObject userObj : userObjs){
				// Keyed by number, so if several rows share a number the last one read replaces
				// the earlier entries.
				result.put(userObj.getString("number"),new UserInfo(userObj.getLong("id"), userObj.getString("number"), userObj.getString("name"),isUserGroup));
			}
		}
		return result;
	}

	/**
	 * 根据用户ID，查找该用户所在的用户组 , 这里查到的是直接所属
	 * @param userId
	 * @return
	 */
	public static Set<Long> queryAllGroupByUserId(long userId){
		Map<Long, Set<Long>> allDirectGroup = queryAllDirectGroup(Sets.newHashSet(userId));
		// Only direct membership is returned; a user with no membership rows gets a fresh empty
		// set rather than null.
		return allDirectGroup.getOrDefault(userId, new HashSet<>(16));
	}

	/**
	 * 根据用户ID，查找该用户所在的用户组
	 * @param userIds
	 * @return
	 */
	public static Map<Long, Set<Long>> queryAllDirectGroup(Set<Long> userIds) {
		Map<Long, Set<Long>> result = new HashMap<>(userIds.size());
		// An empty input returns an empty map without querying.
		if (userIds.size() > 0) {
			QFilter userFilter = new QFilter("user", "in", userIds);
			Map<Object, DynamicObject> groupObjs = BusinessDataServiceHelper.loadFromCache("bos_usergroupstaff",
					"usergroup,user", new QFilter[]{userFilter});
			if (groupObjs != null){
				groupObjs.values().forEach(group -> {
					Long userId = group.getLong("user.id");
					// One user can belong to several groups, so membership rows are gathered into
					// a set per user.
					Set<Long> groupIds = result.computeIfAbsent(userId, (key)-> new HashSet<>(16));
					groupIds.add(group.getLong("usergroup.id"));
				});
			}
		}
		return result;
	}

	/**
	 * 根据用户组查找该用户组下的用户（下级的用户组的用户也算进来）
	 * @param groupId
	 * @return
	 */
	public static Set<Long> queryAllUserByGroupId(long groupId)  {
		return queryAllUserByGroupId(Sets.newHashSet(groupId));
	}

	/**
	 * 根据用户组查找该用户组下的用户（下级的用户组的用户也算进来）
	 * @param groupIds
	 * @return
	 */
	public static Set<Long> queryAllUserByGroupId(Set<Long> groupIds){
		// The input groups themselves are included with all their descendants before the
		// membership query.
		Set<Long> allChildGroups = getAllChildUserGroups(groupIds);
		Set<Long> userIds = new HashSet<>();
		QFilter userFilter = new QFilter("usergroup", "in", allChildGroups);
		try (DataSet ds = QueryServiceHelper.queryDataSet("getAllUserIdsByGroup", "bos_usergroupstaff",
				"user", new QFilter[]{userFilter}, null)) {
			for (Row row : ds) {
				// 跳过用户ID为0的记录
				Long userId = row.getLong("user");
				if (userId.equals(0L)){
					continue;
				}
				userIds.add(userId);
			}
		}
		return userIds;
	}

	/**
	 * 根据用户组Id查询下级默认有的用户
	 * @param groupIds
	 * @return
	 */
	public static Map<Long,Set<Long>> queryAllUserGroupMap(Set<Long> groupIds) {
		// Result keys are the groups a user directly sits in, which may be descendants of the
		// input groups rather than the input ids themselves; groups without members are absent.
		Map<Long,Set<Long>> allChildGroupIds = getAllParentUserGroupSets(groupIds, true);
		Map<Long,Set<Long>> result = new HashMap<>(groupIds.size());
		Set<Long> allGroupIds = new HashSet<>(groupIds);
		allChildGroupIds.values().forEach(allGroupIds :: addAll);

		QFilter userFilter = new QFilter("usergroup", "in", allGroupIds);

		try (DataSet ds = QueryServiceHelper.queryDataSet("getAllUserIdsByGroup", "bos_usergroupstaff",
				"user,usergroup", new QFilter[]{userFilter}, null)) {
			for (Row row : ds) {
				// 跳过用户ID为0的记录
				Long userId = row.getLong("user");
				Long groupId = row.getLong("usergroup");
				if (userId.equals(0L)){
					continue;
				}
				Set<Long> userIds = result.computeIfAbsent(groupId, (key)-> new HashSet<>(16));
				userIds.add(userId);
			}
		}

		return result;
	}


	/**
	 * 根据用户组查找下级的用户组（包括自身）
	 * @param groupIds
	 * @return
	 */
	public static Set<Long> getAllChildUserGroups(Set<Long> groupIds) {
		// Starts from a copy of the input, so every input id is kept even if it has no stored
		// group, and the caller's set is left untouched.
		Set<Long> resultGroups = new HashSet<>(groupIds);
		Map<Long,Set<Long>> allParentUserGroupSets = getAllParentUserGroupSets(groupIds, true);
		allParentUserGroupSets.values().forEach(gIds -> resultGroups.addAll(gIds));
		return resultGroups;
	}

	/**
	 * 根据用户组查找父用户组（包括自身）
	 * @param groupIds
	 * @return
	 */
	public static Set<Long> getAllParentUserGroups(Set<Long> groupIds) {
		Set<Long> resultGroups = new HashSet<>();
		String permUsrGrp = "bos_usergroup";
		// Only ids that load as bos_usergroup records survive, so unknown ids are dropped before
		// the upward walk.
		Map<Object, DynamicObject> groupObjs = BusinessDataServiceHelper.loadFromCache(groupIds.toArray(), permUsrGrp);
		groupObjs.values().forEach(obj -> {
			resultGroups.add(obj.getLong("id"));
		});
		Map<Long,Set<Long>> allParentUserGroupSets = getAllParentUserGroupSets(resultGroups, false);
		allParentUserGroupSets.values().forEach(gIds -> resultGroups.addAll(gIds));
		return resultGroups;
	}

	/**
	 *
	 * @param groupIds
	 * @param needChild true 查询下级用户组 false 父用户组
	 * @return
	 */
	public static Map<Long,Set<Long>> getAllParentUserGroupSets(Set<Long> groupIds, boolean needChild){
		// Every inheritance link is loaded with no filter, and the adjacency map is built from all
		// of them regardless of which groups were asked for.
		Map<Object, DynamicObject> perm_usrgrp_inh = BusinessDataServiceHelper.loadFromCache(
				"perm_usrgrp_inh", "parent,children", null);
		Map<Long,Set<Long>> directParents = new HashMap<>(16);
		final String sourceKey;
		final String targetKey;
		// With needChild true the map points parent to children, giving descendants; otherwise
		// child to parent, giving ancestors.
		if (needChild){
			sourceKey = "parent.id";
			targetKey = "children.id";
		} else {
			sourceKey = "children.id";
			targetKey = "parent.id";
		}
		perm_usrgrp_inh.values().forEach(obj -> {
			Long sId = obj.getLong(sourceKey);
			Long tId = obj.getLong(targetKey);
			Set<Long> tIds = directParents.computeIfAbsent(sId, (key)-> new HashSet<>(16));
			tIds.add(tId);
		});
		Map<Long,Set<Long>> result = new HashMap<>(groupIds.size());
		for (Long groupId:groupIds){
			// Each closure is seeded with the group itself, so every result set contains its own
			// key.
			Set<Long> allTIds = Sets.newHashSet(groupId);
			Set<Long> nextSIds = Sets.newHashSet(groupId);
			Set<Long> tIds = new HashSet<>();
			while (nextSIds.size() > 0){
				for (Long cId : nextSIds){
					Set<Long> pIds = directParents.get(cId);
					if (pIds != null){
						for (Long pid : pIds){
							// When a neighbour's closure was already computed for an earlier input
							// group, that whole closure is merged and the neighbour is not walked
							// again. Example with links A to B and B to C: A gives {A,B,C}; a
							// later D linking to A merges it directly, giving {D,A,B,C}.
							Set<Long> ids = result.get(pid);
							if (ids != null){
								allTIds.addAll(ids);
							} else {
								// Only ids seen for the first time join the next frontier, which
								// also ends the loop on cyclic links.
								if (allTIds.add(pid)){
									tIds.add(pid);
								}
							}
						}
					}
				}
				// The frontier is replaced by the ids discovered in this round; the loop ends when
				// a round finds nothing new.
				nextSIds.clear();
				nextSIds.addAll(tIds);
				tIds.clear();
			}
			result.put(groupId,allTIds);
		}
		return result;
	}

	/**
	 * 根据用户信息，查找该用户使用的用户组的集合（包括用户所在的用户组和用户组的父用户组）
	 * @param userInfoList
	 * @return
	 */
	public static Map<Long, Set<Long>> getRefUserGroupInfo(List<UserInfo> userInfoList, boolean includeSel) {
		Set<Long> groupIds = new HashSet<>(16);
		Map<Long, UserInfo> userInfoMap = new HashMap<>(16);
		// Groups and users are separated so that all users' memberships are fetched in one batch
		// query.
		userInfoList.forEach(uInfo -> {
			if (uInfo.isUserGroup()) {
				groupIds.add(uInfo.getId());
			} else {
				userInfoMap.put(uInfo.getId(), uInfo);
			}
		});
		Map<Long, Set<Long>> allDirectGroups = queryAllDirectGroup(userInfoMap.keySet());
		Set<Long> allGroupIds = new HashSet<>(16);
		allDirectGroups.values().forEach(allGroupIds::addAll);
		allGroupIds.addAll(groupIds);

		// One upward closure over the union of direct groups and input groups serves every entry
		// below.
		Map<Long, Set<Long>> allParentUserGroupSets = getAllParentUserGroupSets(allGroupIds, false);
		Map<Long, Set<Long>> resultIds = new HashMap<>(userInfoList.size());
		userInfoList.forEach(uInfo -> {
			// Entries with the same id share one set, so duplicates in the input merge into a
			// single result entry.
			Set<Long> allRefUIds = resultIds.computeIfAbsent(uInfo.getId(), (key) -> new HashSet<>(16));
			if (!uInfo.isUserGroup()) {
				// A user's set is the union of the ancestor closures of each direct group, and
				// each closure includes that direct group itself.
				Set<Long> directGroup = allDirectGroups.get(uInfo.getId());
				if (directGroup != null) {
					for (Long gId : directGroup) {
						Set<Long> refGids = allParentUserGroupSets.get(gId);
						if (refGids != null) {
							allRefUIds.addAll(refGids);
						}
					}
				}
			} else {
				Set<Long> refGids = allParentUserGroupSets.get(uInfo.getId());
				if (refGids != null) {
					allRefUIds.addAll(refGids);
				}
			}
			// For a group, its own id is already in its closure, so includeSel false removes it.
			// Example: group G under parent P gives {G,P} with includeSel and {P} without.
			if (includeSel) {
				allRefUIds.add(uInfo.getId());
			} else {
				allRefUIds.remove(uInfo.getId());
			}
		});
		return resultIds;
	}

	/**
	 * 根据用户ID，获取用户信息或用户组信息
	 * @param userIds
	 * @param onlyUser
	 * @return
	 */
	public static List<UserInfo> getUserInfo(Collection<Long> userIds, boolean onlyUser) {
		QFilter qId = new QFilter("id", "in", userIds);
		// With onlyUser true an empty map replaces the group lookup, so only bos_user records can
		// match.
		Map<Object, DynamicObject> groupObjs = (onlyUser? new HashMap<>(1) : BusinessDataServiceHelper.loadFromCache(
			    "bos_usergroup", "id,number,name", qId.toArray()));
		Map<Object, DynamicObject> userObjs = BusinessDataServiceHelper.loadFromCache(
				"bos_user", "id,number,name", qId.toArray());
		List<UserInfo> result = new ArrayList<>(userIds.size());
		for(Long uid : userIds){
			// The group lookup is checked first, so an id found in both tables is reported as a
			// group.
			DynamicObject object = groupObjs.get(uid);
			boolean isUserGroup;
			if(object == null){
				object = userObjs.get(uid);
				isUserGroup = false;
			}else{
				isUserGroup = true;
			}
			// Ids matching neither table are skipped, so the result can be shorter than the input;
			// otherwise it follows the input order.
			if (object != null) {
				result.add(new UserInfo(object.getLong("id"), object.getString("number"), object.getString("name"),isUserGroup));
			}
		}
		return result;
	}
	
	/**
	 * 根据用户ID，获取用户所有关联的用户的集合
	 * @param userIds
	 * @param includeSel
	 * @return
	 */
	public static Map<Long, Set<Long>> getAllRefUserInfo(Collection<Long> userIds, boolean includeSel) {
		// Ids are resolved as groups or users first, so ids matching neither table do not appear
		// in the returned map.
		return getRefUserGroupInfo(getUserInfo(userIds, false), includeSel);
	}
}
