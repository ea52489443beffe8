/*
 * Resolves which dimension members a user may read, write, manage or give within a model, and
 * returns the answer as member id sets, member number sets, single-member checks, streaming
 * callbacks and checker objects. The many public overloads fill in the current user and a null
 * view, normalise the view through DimMembPermUtil.switchViewId, and converge on
 * getAllPermMemberIds. That method returns null to mean no restriction applies; otherwise it walks
 * the view's member tree against a cached permission BitSet or against loaded permission rows. The
 * readMemberPerm family instead hands each parsed permission combination to a caller-supplied
 * Consumer, and its batch variants load group rows once and then process users in chunks. Model
 * root permission short-circuits most paths, and a user's group lookups are memoised in the thread
 * cache.
 */
package kd.epm.eb.common.cache;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.perm.DimMembPermCacheContext;
import kd.epm.eb.common.cache.impl.perm.MemberPermCacheItem;
import kd.epm.eb.common.cache.impl.perm.MemberRecord;
import kd.epm.eb.common.cache.impl.perm.PermCheckResult;
import kd.epm.eb.common.cache.impl.perm.RowRecord;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.enums.DataPermTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.permission.DimMembPermUtil;
import kd.epm.eb.common.permission.MembPermRecordUtil;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.enums.PermGroupEnum;
import kd.epm.eb.common.permission.membPerm.DimMembPermFilterReader;
import kd.epm.eb.common.permission.membPerm.DimMemberPermChecker;
import kd.epm.eb.common.permission.membPerm.DimMemberPermLogChecker;
import kd.epm.eb.common.permission.membPerm.DimMemberPermTimeCountChecker;
import kd.epm.eb.common.permission.membPerm.MemberItem;
import kd.epm.eb.common.permission.pojo.MemberTree;
import kd.epm.eb.common.permission.pojo.PermDimGroup;
import kd.epm.eb.common.pojo.BasedataPojo;
import kd.epm.eb.common.pojo.BooleanObj;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.LogSignHelper;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.UserUtils;

public class DimMembPermHelper {

	/**
	 * Dimensions exempt from manager-permission checks. For a user without model root permission,
	 * hasManagerPerm answers false for these dimensions. A MANAGER query over them yields no
	 * members when asking for granted ones and the whole tree when asking for denied ones.
	 */
	public static final Set<String> noCheckDimsOnManPerm = Sets.newHashSet( SysDimensionEnum.Period.getNumber(),
			SysDimensionEnum.BudgetPeriod.getNumber(), SysDimensionEnum.Version.getNumber(),
			SysDimensionEnum.AuditTrail.getNumber(), SysDimensionEnum.Currency.getNumber(),
			SysDimensionEnum.DataType.getNumber(), SysDimensionEnum.Metric.getNumber(), SysDimensionEnum.ChangeType.getNumber());

	private final static Log log = LogFactory.getLog(DimMembPermHelper.class);

	/**
	 * Log template for the timing entries. Its nine placeholders are filled in order with model,
	 * dimension, business model, view, user, permission type name, elapsed milliseconds, the
	 * member id set (or "null") and the reference info.
	 */
	private static final String logStr = "model:%s,dimension:%s,bizModel:%s,view:%s,user:%s,permType:%s,timeCost:%s,memberIds:%s,refInfo:%s";

	/**
	 * 获取成员id集合
	 *
	 * @param dimensionNumber
	 * @param modelId
	 * @param bizCtrlRangeId
	 * @param permTypeEnum
	 * @param needHasPerm    true-有该权限的；false-无该权限的
	 * @return
	 */
	@Deprecated
	public static Set<Long> getPermMembIds(String dimensionNumber, Long modelId, Long bizCtrlRangeId,
										   DataPermTypeEnum permTypeEnum, boolean needHasPerm) {
		// The legacy enum is collapsed to the new type, so positive and negative forms such as
		// READ and NOREAD request the same type; the polarity comes only from needHasPerm.
		DimMembPermType permType = switchOldPermType(permTypeEnum);
		return getPermMemberIds(dimensionNumber, modelId, bizCtrlRangeId, null, permType, needHasPerm);
	}

	/**
	 * 获取成员id集合
	 *
	 * @param dimensionNumber
	 * @param modelId
	 * @param bizCtrlRangeId
	 * @param needHasPerm     true-有该权限的；false-无该权限的
	 * @return
	 */
	@Deprecated
	public static Set<Long> getReadPermMembIds(String dimensionNumber, Long modelId, Long bizCtrlRangeId,
											 boolean needHasPerm) {
		// A null view is passed on and resolved later by switchViewId inside getPermMemberIds.
		return getPermMemberIds(dimensionNumber, modelId, bizCtrlRangeId, null, DimMembPermType.READ, needHasPerm);
	}

	/**
	 * 获取成员id集合
	 *
	 * @param dimensionNumber
	 * @param modelId
	 * @param bizCtrlRangeId
	 * @param viewId
	 * @param needHasPerm     true-有该权限的；false-无该权限的
	 * @return
	 */
	public static Set<Long> getReadPermMembIds(String dimensionNumber, Long modelId, Long bizCtrlRangeId, Long viewId,
			boolean needHasPerm) {
		return getPermMemberIds(dimensionNumber, modelId, bizCtrlRangeId, viewId, DimMembPermType.READ, needHasPerm);
	}

	/**
	 * 获取成员id集合
	 *
	 * @param dimensionNumber
	 * @param modelId
	 * @param bizCtrlRangeId
	 * @param permType
	 * @param needHasPerm     true-有该权限的；false-无该权限的
	 * @return
	 */
	@Deprecated
	public static Set<Long> getPermMembIds(String dimensionNumber, Long modelId, Long bizCtrlRangeId,
										   DimMembPermType permType, boolean needHasPerm) {
		return getPermMemberIds(dimensionNumber, modelId, bizCtrlRangeId, null, permType, needHasPerm);
	}

	/**
	 * 获取成员id集合
	 *
	 * @param dimensionNumber
	 * @param modelId
	 * @param bizCtrlRangeId
	 * @param viewId
	 * @param permType
	 * @param needHasPerm     true-有该权限的；false-无该权限的
	 * @return
	 */
	public static Set<Long> getPermMembIds(String dimensionNumber, Long modelId, Long bizCtrlRangeId, Long viewId,
			DimMembPermType permType, boolean needHasPerm) {
		return getPermMemberIds(dimensionNumber, modelId, bizCtrlRangeId, viewId, permType, needHasPerm);
	}

	/**
	 * 获取成员编码集合
	 *
	 * @param dimensionNumber
	 * @param modelId
	 * @param bizCtrlRangeId
	 * @param permTypeEnum
	 * @param needHasPerm     true-有该权限的；false-无该权限的
	 * @return
	 */
	@Deprecated
	public static Set<String> getPermMembNumbers(String dimensionNumber, Long modelId, Long bizCtrlRangeId,
												 DimMembPermType permTypeEnum, boolean needHasPerm) {
		// Uses the current user from UserUtils and leaves the view null for the full overload to
		// resolve.
		return getPermMembNumbers(UserUtils.getUserId(), dimensionNumber, modelId, bizCtrlRangeId, null, permTypeEnum, needHasPerm);
	}

	/**
	 * 获取成员编码集合
	 *
	 * @param dimensionNumber
	 * @param modelId
	 * @param bizCtrlRangeId
	 * @param viewId
	 * @param permTypeEnum
	 * @param needHasPerm     true-有该权限的；false-无该权限的
	 * @return
	 */
	public static Set<String> getPermMembNumbers(String dimensionNumber, Long modelId, Long bizCtrlRangeId, Long viewId,
			DimMembPermType permTypeEnum, boolean needHasPerm) {
		return getPermMembNumbers(UserUtils.getUserId(), dimensionNumber, modelId, bizCtrlRangeId, viewId, permTypeEnum, needHasPerm);
	}

	/**
	 * 获取成员编码集合
	 *
	 * @param userId
	 * @param dimensionNumber
	 * @param modelId
	 * @param bizCtrlRangeId
	 * @param permTypeEnum
	 * @param needHasPerm
	 * @return
	 */
	@Deprecated
	public static Set<String> getPermMembNumbers(Long userId, String dimensionNumber, Long modelId, Long bizCtrlRangeId,
												 DimMembPermType permTypeEnum, boolean needHasPerm) {
		return getPermMembNumbers(userId, dimensionNumber, modelId, bizCtrlRangeId, null, permTypeEnum, needHasPerm);
	}

	/**
	 * 获取成员编码集合
	 *
	 * @param userId
	 * @param dimensionNumber
	 * @param modelId
	 * @param bizCtrlRangeId
	 * @param viewId
	 * @param permTypeEnum
	 * @param needHasPerm
	 * @return
	 */
	public static Set<String> getPermMembNumbers(Long userId, String dimensionNumber, Long modelId, Long bizCtrlRangeId,
			Long viewId, DimMembPermType permTypeEnum, boolean needHasPerm) {
		// The view is resolved here, before the id lookup, so that the ids and the member list
		// scanned below come from the same view.
		viewId = DimMembPermUtil.switchViewId(modelId, bizCtrlRangeId, dimensionNumber, viewId);
		// A null id set means no restriction; it is passed through as a null number set rather
		// than expanded to all members.
		Set<Long> membIds = getPermMemberIds(userId, dimensionNumber, modelId, bizCtrlRangeId, viewId, permTypeEnum,
				needHasPerm);

		Set<String> membNumbers = null;
		if (membIds != null) {
			membNumbers = new HashSet<>(membIds.size());

			// Members of the resolved view are scanned and matched by id. Ids with no member in
			// this view are dropped, so the number set can be smaller than the id set.
			List<Member> members = ModelCacheContext.getOrCreate(modelId).getMembers(viewId, dimensionNumber, true);
			for (Member member : members) {
				if (membIds.contains(member.getId())) {
					membNumbers.add(member.getNumber());
				}
			}
		}
		return membNumbers;
	}

	@Deprecated
	public static Set<Long> getPermMembIds(Long userId, String dimensionNumber, Long modelId, Long bizCtrlRangeId,
										   DataPermTypeEnum permTypeEnum, boolean needHasPerm) {
		DimMembPermType permType = switchOldPermType(permTypeEnum);
		return getPermMemberIds(userId, dimensionNumber, modelId, bizCtrlRangeId, null, permType, needHasPerm);
	}

	/**
	 * Maps the legacy DataPermTypeEnum onto DimMembPermType, ignoring polarity. WRITE/NOWRITE give
	 * WRITE, READ/NOREAD give READ, and the new/edit/delete kinds give MANAGER. MANAGER/NOMANAGER
	 * give GIVE, so a legacy MANAGER request becomes the new GIVE type. Any other constant falls
	 * back to READ, and a null argument makes the switch throw NullPointerException.
	 */
	public static DimMembPermType switchOldPermType(DataPermTypeEnum permTypeEnum) {
		DimMembPermType result = null;
		switch (permTypeEnum) {
			case WRITE:
			case NOWRITE:
				result = DimMembPermType.WRITE;
				break;
			case READ:
			case NOREAD:
				result = DimMembPermType.READ;
				break;
			case DELETE:
			case EDIT:
			case NEW:
			case NODELETE:
			case NOEDIT:
			case NoNEW:
				result = DimMembPermType.MANAGER;
				break;
			case NOMANAGER:
			case MANAGER:
				result = DimMembPermType.GIVE;
				break;
			default:
				result = DimMembPermType.READ;
				break;
		}
		return result;
	}

	/**
	 * Adds the member's id when its permission bit, looked up by global sequence, matches
	 * needHasPerm. A null BitSet counts as no bits set: with needHasPerm false every visited
	 * member is added, and with true none is.
	 */
	private static void selectPermMemb(Set<Long> membIds, Member member, BitSet membPermCacheItem, boolean needHasPerm) {
		boolean hasPerm = membPermCacheItem != null && membPermCacheItem.get(member.getGlobalSeq());

		if ((hasPerm && needHasPerm) || (!hasPerm && !needHasPerm)) {
			membIds.add(member.getId());
		}
	}

	/**
	 * Resolves the dimension by number in the model cache and delegates. An unknown number gives a
	 * null dimension, which the private overload answers with false unless the user has root
	 * permission.
	 */
	public static boolean hasManagerPerm(Long membId, String dimNum, Long viewId, Long userId, Long modelId) {
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
		Dimension dimension = modelCacheHelper.getDimension(dimNum);
		return hasManagerPerm(membId, viewId, dimension, userId, modelId);
	}


	/**
	 * Checks run cheapest first. Model root permission grants everything; then unknown or exempt
	 * dimensions, and members absent from the resolved view, are refused. Only after that is the
	 * full MANAGER member set computed, with business model 0.
	 */
	private static boolean hasManagerPerm(Long membId, Long viewId, Dimension dimension, Long userId, Long modelId) {
		if (ModelServiceHelper.isUserHasRootPermByModel(userId, modelId)) {
			return true;
		}
		if ((dimension == null) || noCheckDimsOnManPerm.contains(dimension.getNumber())){
			return false;
		}

		viewId = DimMembPermUtil.switchViewId(modelId, null, dimension.getNumber(), viewId);
		Member member = dimension.getMember(viewId, membId);
		if (member == null) {
			return false;
		}

		// Example: when a granted row points at member 10 and iterate from 10 visits 11 and 12,
		// the set holds 10, 11 and 12, so asking about 12 returns true. A null set means
		// unrestricted and also counts as permission.
		Set<Long> permMemberIds = DimMembPermHelper.getPermMemberIds(userId, dimension.getNumber(), modelId, 0L, viewId,
				DimMembPermType.MANAGER, true);
		return permMemberIds == null || permMemberIds.contains(membId);
	}

	@Deprecated
	public static boolean hasManagerPerm(Long membId, Long dimId, Long userId, Long modelId) {
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
		Dimension dimension = modelCacheHelper.getDimension(dimId);
		// Passes a null view, which switchViewId resolves the same way as in the other overloads.
		return hasManagerPerm(membId, null, dimension, userId, modelId);
	}

	public static boolean hasManagerPerm(Long membId, Long viewId, Long dimId, Long userId, Long modelId) {
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
		Dimension dimension = modelCacheHelper.getDimension(dimId);
		return hasManagerPerm(membId, viewId, dimension, userId, modelId);
	}

	/**
	 * Sorts every member of a dimension into three number sets keyed "read", "write" and "noperm".
	 * For model managers, and for dimensions that need no data check, all members of view 0 go
	 * under "write" and the other two sets stay empty. Otherwise the user's single-dimension cache
	 * item for business model 0 is read. Write wins over read, so a member with both bits appears
	 * only in "write", and a member with neither goes to "noperm".
	 */
	public static Map<String, Set<String>> getAllDataPermInfoOfEB(Long modelId, String dimNum, long userId){
		Set<String> readPermNumbers = new HashSet<>();
		Set<String> noPermNumbers = new HashSet<>();
		Set<String> readwritePermNumbers = new HashSet<>();

		boolean isModelManager = ModelServiceHelper.isUserHasRootPermByModel(userId, modelId);
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
		if (isModelManager || !DimMembPermUtil.needCheckDataPerm(dimNum, modelId)){
			List<Member> members = modelCacheHelper.getMembers(Long.valueOf(0L), dimNum);
			members.forEach(mem -> readwritePermNumbers.add(mem.getNumber()));
		} else {
			MemberPermCacheItem cacheItem = DimMembPermCacheContext.getOrCreateSingleDimPerm(modelId, 0L, dimNum, userId,
					UserUtils.getAllRefUserGroupIds(userId), true);
			// The walk starts from the member whose number equals the dimension number, looked up
			// with no view; if that lookup fails, all three sets stay empty.
			Member rootMember = modelCacheHelper.getMember(dimNum, null, dimNum);
			if(rootMember !=null){
				BitSet singleDimWritePermInfo = cacheItem.getSingleDimWritePermInfo();
				BitSet singleDimReadPermInfo = cacheItem.getSingleDimReadPermInfo();
				rootMember.iterate( member ->{
					if(singleDimWritePermInfo != null && singleDimWritePermInfo.get(member.getGlobalSeq())){
						readwritePermNumbers.add(member.getNumber());
					} else if(singleDimReadPermInfo != null && singleDimReadPermInfo.get(member.getGlobalSeq())){
						readPermNumbers.add(member.getNumber());
					} else {
						noPermNumbers.add(member.getNumber());
					}
				});
			}
		}
		Map<String, Set<String>> allPermInfo = new HashMap<>();
		allPermInfo.put("read", readPermNumbers);
		allPermInfo.put("write", readwritePermNumbers);
		allPermInfo.put("noperm", noPermNumbers);
		return allPermInfo;
	}

	/**
	 * Answers whether the user, directly or through any of its user groups, appears in a
	 * permission entry of the model's epm_modelperm record. When the system property
	 * isGalaxySystem is "true" (case ignored), it answers false without querying.
	 */
	public static boolean ifUserHasRootPermByModel(Long userId, Long modelId) {
		if (System.getProperty("isGalaxySystem") != null && System.getProperty("isGalaxySystem").equalsIgnoreCase("true")) {
			return false;
		} else {
			// copy, so the thread-cached group set is not altered
			Set<Long> groupIds = new HashSet<>(queryAllGroupByUserId(userId));
			// Adding the user's own id lets an entry that names the user directly match, as well
			// as one that names a group.
			groupIds.add(userId);
			QFilter filter1 = new QFilter("model", "=", modelId);
			DataSet ds = QueryServiceHelper.queryDataSet("MemberPermHelper.ifUserHasRootPermByModel", "epm_modelperm", "id,modelpermentry.eusers.id", new QFilter[]{filter1}, (String)null);
			// The try/catch/finally closes the DataSet on every exit, including the early return
			// on a match. If the query itself failed, a failure while closing is attached as
			// suppressed, so the original exception is the one thrown.
			Throwable error = null;

			try {
				Iterator iterator = ds.iterator();

				while(iterator.hasNext()) {
					Row row = (Row)iterator.next();
					if (groupIds.contains(row.getLong("modelpermentry.eusers.id"))) {
						// Returns on the first matching row; the remaining rows are not read.
						return true;
					}
				}

				return false;
			} catch (Throwable e) {
				error = e;
				throw e;
			} finally {
				if (ds != null) {
					if (error != null) {
						try {
							ds.close();
						} catch (Throwable closeError) {
							error.addSuppressed(closeError);
						}
					} else {
						ds.close();
					}
				}

			}
		}
	}

	/**
	 * The result is cached per thread under a "usergroup" key that includes the user id. Callers
	 * must not change the returned set.
	 */
	public static Set<Long> queryAllGroupByUserId(long userId) {
		// The cache key joins "usergroup" and the user id, so each user has its own entry for the
		// life of the thread cache. A hit skips the query and returns the cached set itself.
		if (ThreadCache.exists("usergroup" + userId)) {
			return (Set)ThreadCache.get("usergroup" + userId);
		} else {
			// Collects every usergroup id from the bos_usergroupstaff rows for this user; a user
			// with no rows gets, and caches, an empty set.
			Set<Long> usergroupIdList = new HashSet();
			QFilter userFilter = new QFilter("user", "=", userId);
			DataSet ds = QueryServiceHelper.queryDataSet(DimMembPermHelper.class.getName(), "bos_usergroupstaff", "usergroup", new QFilter[]{userFilter}, (String)null);

			// Same close pattern as in ifUserHasRootPermByModel: the DataSet is always closed, and
			// a close failure after a query failure is suppressed.
			Throwable error = null;
			try {
				Iterator iterator = ds.iterator();

				while(iterator.hasNext()) {
					Row row = (Row)iterator.next();
					usergroupIdList.add(row.getLong("usergroup"));
				}
			} catch (Throwable e) {
				error = e;
				throw e;
			} finally {
				if (ds != null) {
					if (error != null) {
						try {
							ds.close();
						} catch (Throwable closeError) {
							error.addSuppressed(closeError);
						}
					} else {
						ds.close();
					}
				}

			}

			// The set is cached only after a successful read, because an exception leaves the
			// method before this point.
			ThreadCache.put("usergroup" + userId, usergroupIdList);
			return usergroupIdList;
		}
	}

	/**
	 * Collects the other dimensions that share a permission-control group with dimNum. Each group
	 * containing dimNum contributes all of its dimension numbers, and dimNum itself is removed at
	 * the end. Example: groups {A, B} and {A, C} with dimNum A give {B, C}; if no group contains
	 * A, the result is empty.
	 */
	public static Set<String> getRefDimGroupNums(Long modelId, String dimNum) {
		Set<String> refDimNums = new HashSet(16);
		List<PermDimGroup> permControlDimGroup = DimMembPermUtil.getPermControlDimGroup(modelId);
		Iterator groupIterator = permControlDimGroup.iterator();

		while(groupIterator.hasNext()) {
			PermDimGroup permDimGroup = (PermDimGroup) groupIterator.next();
			Iterator pojoIterator = permDimGroup.getDimGroup().iterator();

			while(pojoIterator.hasNext()) {
				BasedataPojo pojo = (BasedataPojo) pojoIterator.next();
				if (pojo.getNumber().equals(dimNum)) {
					// The whole group is added for each matching entry; duplicates collapse in the
					// set.
					permDimGroup.getDimGroup().forEach((dimObj) -> {
						refDimNums.add(dimObj.getNumber());
					});
				}
			}
		}

		refDimNums.remove(dimNum);
		return refDimNums;
	}

	/**
	 * 获取成员id集合
	 *
	 * @param dimensionNumber
	 * @param modelId
	 * @param busModelId
	 * @param refDimMembers
	 * @param permTypeEnum
	 * @return
	 */
	@Deprecated
	public static Set<Long> getPermMembIdsByGroup(String dimensionNumber, Long modelId, Long busModelId,
												  Map<String, Set<Long>> refDimMembers, DimMembPermType permTypeEnum) {
		// Delegates with no user (so the current user), no target group and no view.
		return getPermMembIdsByGroup(null, dimensionNumber, null, modelId,
				busModelId, null, refDimMembers, permTypeEnum);
	}

	/**
	 * 获取成员id集合
	 *
	 * @param dimensionNumber
	 * @param modelId
	 * @param busModelId
	 * @param viewId
	 * @param refDimMembers
	 * @param permTypeEnum
	 * @return
	 */
	public static Set<Long> getPermMembIdsByGroup(String dimensionNumber, Long modelId, Long busModelId, Long viewId,
												  Map<String, Set<Long>> refDimMembers, DimMembPermType permTypeEnum) {
		return getPermMembIdsByGroup(null, dimensionNumber, null, modelId,
				busModelId, viewId, refDimMembers, permTypeEnum);
	}

	/**
	 * 获取成员id集合
	 *
	 * @param userId
	 * @param dimensionNumber
	 * @param targetGroupDimNums
	 * @param modelId
	 * @param busModelId
	 * @param viewId
	 * @param refDimMembers
	 * @param permTypeEnum
	 * @return
	 */
	public static Set<Long> getPermMembIdsByGroup(Long userId, String dimensionNumber, List<String> targetGroupDimNums,
												  Long modelId, Long busModelId,  Long viewId, Map<String, Set<Long>> refDimMembers,
												  DimMembPermType permTypeEnum) {
		// A null user means the current user. The view is normalised against the business model
		// before it reaches the reader.
		if (userId == null) {
			userId = UserUtils.getUserId();
		}
		viewId = DimMembPermUtil.switchViewId(modelId, busModelId, dimensionNumber, viewId);

		Set<Long> memberIds = null;
		// A non-null target group list, even an empty one, switches to all-dimension matching and
		// forces the reader path whatever refDimMembers holds.
		boolean matchAllDim = targetGroupDimNums != null;
		long beginTime = System.currentTimeMillis();
		// The filter reader is used only when there is something to match against: a target group,
		// or at least one reference dimension's member set. Otherwise the plain single-dimension
		// lookup with needHasPerm true is used.
		if (matchAllDim || (refDimMembers != null && !refDimMembers.isEmpty())) {
			DimMembPermFilterReader permReader = new DimMembPermFilterReader(targetGroupDimNums, dimensionNumber, viewId);
			IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
			permReader.setMatchAllDim(matchAllDim);
			// The reader is initialised with the single requested permission type, for either the
			// target group's dimensions or just this dimension.
			permReader.init(modelCacheHelper, busModelId, userId, Collections.singletonList(permTypeEnum),
					matchAllDim ? targetGroupDimNums : Collections.singletonList(dimensionNumber));
			// When the reader reports full permission, memberIds stays null, which callers read as
			// no restriction, in line with the null contract of getPermMemberIds.
			if (!permReader.hasAllPerm()) {
				memberIds = permReader.readPerm(refDimMembers);
			}

		} else {
			memberIds = getPermMemberIds(userId, dimensionNumber, modelId, busModelId, viewId, permTypeEnum, true);
		}

		long endTime = System.currentTimeMillis();
		// Timing and result are logged only when this method's log sign is on. The id set and the
		// reference map are rendered with toString, so large sets produce long log entries.
		if (LogSignHelper.needLog("DimMembPermHelper", "getPermMembIdsByGroup")) {

            CommonServiceHelper.handleLog( log, "PermMembIdsByGroup", String.format(logStr, modelId, dimensionNumber,
					busModelId, viewId, userId, permTypeEnum.name(), endTime - beginTime,
					memberIds == null ? "null" : memberIds.toString(),
					refDimMembers == null ? "null" : refDimMembers.toString()));
		}
		return memberIds;
	}

	/**
	 * 获取成员id集合
	 *
	 * @param dimensionNumber
	 * @param modelId
	 * @param bizCtrlRangeId
	 * @param viewId
	 * @param permTypeEnum
	 * @param needHasPerm
	 * @return
	 */
	public static Set<Long> getPermMemberIds(String dimensionNumber, Long modelId, Long bizCtrlRangeId, Long viewId,
			DimMembPermType permTypeEnum, boolean needHasPerm) {
		return getPermMemberIds(UserUtils.getUserId(), dimensionNumber, modelId, bizCtrlRangeId, viewId,
				permTypeEnum, needHasPerm);
	}

	/**
	 * 获取成员id集合
	 *
	 * @param dimensionNumber
	 * @param modelId
	 * @param bizCtrlRangeId
	 * @param viewId
	 * @param permTypeEnum
	 * @param userId
	 * @param needHasPerm
	 * @return
	 */
	public static Set<Long> getPermMemberIds(Long userId, String dimensionNumber, Long modelId, Long bizCtrlRangeId, Long viewId,
			DimMembPermType permTypeEnum, boolean needHasPerm) {
		long beginTime = System.currentTimeMillis();
		// The view is normalised here as well, so getAllPermMemberIds always receives a resolved
		// view; all-dimension matching is off on this path.
		viewId = DimMembPermUtil.switchViewId(modelId, bizCtrlRangeId, dimensionNumber, viewId);
		Set<Long> memberIds = getAllPermMemberIds(userId, dimensionNumber, modelId, bizCtrlRangeId, viewId, permTypeEnum,
				false, needHasPerm);

		long endTime = System.currentTimeMillis();
		if (LogSignHelper.needLog("DimMembPermHelper", "getPermMemberIds")) {

            CommonServiceHelper.handleLog( log, "PermMemberIds", String.format(logStr, modelId, dimensionNumber,
                    bizCtrlRangeId, viewId, userId, permTypeEnum.name(), endTime - beginTime,
					memberIds == null ? "null" : memberIds.toString(), ""));
		}
		return memberIds;
	}

	/**
	 * Core lookup. It returns null when no restriction applies; otherwise it returns the ids of
	 * members in the resolved view whose permission equals needHasPerm. READ and WRITE use the
	 * user's cached single-dimension BitSets, MANAGER is computed from permission rows, and GIVE
	 * reads parsed permission combinations. Any other type, for a user without root permission,
	 * yields an empty set.
	 */
	private static Set<Long> getAllPermMemberIds(Long userId, String dimensionNumber, Long modelId, Long bizCtrlRangeId, Long viewId,
			DimMembPermType permType, boolean matchAllDim, boolean needHasPerm) {
		// For READ and WRITE, when the dimension needs no data check or the user has model root
		// permission, this block is skipped and null is returned at the end.
		if (permType == DimMembPermType.READ || permType == DimMembPermType.WRITE) {
			if (DimMembPermUtil.needCheckDataPerm(dimensionNumber, modelId) && !ModelServiceHelper.isUserHasRootPermByModel(userId, modelId)) {
				// The business model id is normalised for this dimension before it selects the
				// cache item and, for the account dimension, the datasets.
				bizCtrlRangeId = DimMembPermUtil.switchBizModelId(bizCtrlRangeId, dimensionNumber, modelId);
				List<Long> allRefUserGroupIds = UserUtils.getAllRefUserGroupIds(userId);
				MemberPermCacheItem memberPermCacheItem = DimMembPermCacheContext.getOrCreateSingleDimPerm(modelId,
						bizCtrlRangeId, dimensionNumber, userId, allRefUserGroupIds, true);

				IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
				Dimension dimension = modelCacheHelper.getDimension(dimensionNumber);
				// Sized to the dimension's member count because, with needHasPerm false and no
				// bits set, every member may be added.
				Set<Long> membIds = new HashSet<>(dimension.getMemberSize());
				// Only the BitSet of the requested type is consulted; WRITE does not fall back to
				// READ bits here.
				BitSet permInfo = permType == DimMembPermType.READ ? memberPermCacheItem.getSingleDimReadPermInfo()
						: memberPermCacheItem.getSingleDimWritePermInfo();

				Member rootMember = modelCacheHelper.getRootMember(dimensionNumber, viewId);
				if (rootMember != null) {
					// The account dimension is filtered by dataset. Only top-level children whose
					// dataset belongs to the business model are walked, unless the business model
					// is null or 0, in which case all children are walked. The root itself is then
					// checked on its own, outside any child walk.
					if (SysDimensionEnum.Account.getNumber().equals(dimensionNumber)) {
						List<Member> children = rootMember.getChildren();
						if (children != null && children.size() > 0) {
							List<Long> dataSetIds = DatasetServiceHelper.getInstance().getDataSetIdByBizModelId(bizCtrlRangeId);
							// A null set stands for no dataset filter. Example: with business
							// model 5 mapped to datasets {7}, a child with dataset 8 is skipped
							// together with its whole subtree.
							Set<Long> refDatasetIds =  bizCtrlRangeId == null || bizCtrlRangeId.equals(0L) ? null : new HashSet(dataSetIds);
							children.forEach(childMemb -> {
								if (refDatasetIds == null || refDatasetIds.contains(childMemb.getDatasetId())) {
									childMemb.iterate(memb -> selectPermMemb(membIds, memb, permInfo, needHasPerm));
								}
							});
						}
						selectPermMemb(membIds, rootMember, permInfo, needHasPerm);
					} else {
						rootMember.iterate(memb -> selectPermMemb(membIds, memb, permInfo, needHasPerm));
					}
				}
				// Returned even when the root member is missing, in which case it is empty.
				return membIds;
			}
		} else {
			// MANAGER, GIVE and any other non-data type are evaluated only for users without model
			// root permission; root users fall through to the final null.
			if (!ModelServiceHelper.isUserHasRootPermByModel(userId, modelId)) {
				Set<Long> result = new HashSet<>(16);
				if (permType == DimMembPermType.MANAGER) {
					// Manager permission is always evaluated against business model 0, whatever
					// the caller passed.
					bizCtrlRangeId = 0L;
					if (noCheckDimsOnManPerm.contains(dimensionNumber)) {
						// For exempt dimensions this path grants no manager permission. Asking for
						// granted members yields an empty set; asking for denied ones yields every
						// member under the member numbered like the dimension.
						if (!needHasPerm) {
							IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
							Member rootMemb = modelCacheHelper.getMember(dimensionNumber, viewId, dimensionNumber);
							if (rootMemb != null) {
								rootMemb.iterate(memb -> result.add(memb.getId()));
							}
						}
					} else {
						// 查询管理权限
						Map<Long, List<RowRecord>> usersPermRecords = MembPermRecordUtil.getUserPermRowRecords(modelId,
								bizCtrlRangeId, Collections.singletonList(dimensionNumber),
								UserUtils.getAllRefUserGroupIds(userId), PermGroupEnum.MANAGER, false, false, true);
						IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
						Dimension dimension = modelCacheHelper.getDimension(dimensionNumber);
						Set<Long> permMemberIds = new HashSet<>(16);
						// A null row map leaves permMemberIds empty, so the final walk returns no
						// members for needHasPerm true and all of them for false.
						if (usersPermRecords != null) {
							MemberPropCache propCache = MemberPropCacheService.getOrCreate(modelId);
							Set<Long> views = DimensionViewServiceHelper.getViewsByViewId(viewId);
							// 获取对应的视图成员树
							MemberTree dimTree = new MemberTree(dimension, views);
							// Only the first member record of each row is used, and only for rows
							// whose permission value grants the requested type. Every qualifying
							// row adds the ids visited by iterate from the granted member, and the
							// rows together form a union.
							usersPermRecords.values().forEach(userPerms -> userPerms.forEach(rowRecord -> {
								MemberRecord memberRecord = rowRecord.getMemberRecords().get(0);
								if (permType.hasPerm(rowRecord.getPermVal())) {
									if (memberRecord.isMember()) {
										// An empty view set accepts member rows from any view;
										// otherwise the row's view must be among the views
										// returned for the resolved view.
										if (views.size() == 0 || views.contains(memberRecord.getViewId())) {
											Member member = dimension.getMember(memberRecord.getViewId(),
													memberRecord.getId());
											if (member != null) {
												member.iterate(child -> permMemberIds.add(child.getId()));
											}
										}
									} else {
										// A non-member record refers to a property value. The
										// member numbers carrying that reference are looked up in
										// the property cache and resolved against the view's
										// member tree; numbers absent from that tree are skipped.
										Set<String> refMemberNums = propCache.getRefMemberNums(dimension.getDimNum(),
												memberRecord.getId());
										if (refMemberNums != null) {
											for (String memberNum : refMemberNums) {
												Member member = dimTree.getMember(memberNum);
												if (member != null) {
													member.iterate(child -> permMemberIds.add(child.getId()));
												}
											}
										}
									}
								}
							}));
						}

						// Walks the resolved view's tree and keeps each member whose presence in
						// the granted set equals needHasPerm, so granted ids outside this view
						// never reach the result.
						Member rootMember = modelCacheHelper.getRootMember(dimensionNumber, viewId);
						if (rootMember != null) {
							rootMember.iterate(child -> {
								if (permMemberIds.contains(child.getId()) == needHasPerm) {
									result.add(child.getId());
								}
							});
						}
					}
				} else if (permType == DimMembPermType.GIVE) {
					// GIVE permission is read per combination through readMemberPerm, which loads
					// the rows itself because none are passed. Each reported combination
					// contributes the member id it holds for this dimension.
					IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
					Set<Long> permMemberIds = new HashSet<>(16);
					DimMembPermHelper.readMemberPerm(modelId, bizCtrlRangeId,
							Sets.newHashSet(dimensionNumber), userId, Collections.singletonList(permType),
							false, matchAllDim, null, permCheckResult -> {
								Map<String, MemberItem> memberGroup = permCheckResult.getMemberGroup();
								MemberItem memberItem = memberGroup.get(dimensionNumber);
								if (memberItem != null) {
									permMemberIds.add(memberItem.getMemberId());
								}
							});

					// Same final walk as the MANAGER branch: a member is kept when its presence in
					// the granted set equals needHasPerm.
					Member rootMember = modelCacheHelper.getRootMember(dimensionNumber, viewId);
					if (rootMember != null) {
						rootMember.iterate(child -> {
							if (permMemberIds.contains(child.getId()) == needHasPerm) {
								result.add(child.getId());
							}
						});
					}
				}
				return result;
			}
		}

		// Null tells callers that no member restriction applies.
		return null;
	}

	/**
	 * Streams permission combinations for many users over several dimension groups. User-to-group
	 * links, model managers and the union of all group ids are fetched once and shared by every
	 * dimension group. Each group is then read either by the view-split manager variant or by the
	 * plain batch reader. The manager variant is used only for MANAGER-group permissions on non-EB
	 * models when the group's first dimension has views.
	 */
	public static void readMemberPermBat(Long modelId, Long bizModelId, List<List<String>> dimGroups, List<Long> userIds,
										 List<DimMembPermType> permTypes, Map<String, Map<String, Set<Long>>> memberFilters,
										 Consumer<PermCheckResult> permInfoConsumer) {
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
		Map<Long, Set<Long>> allRefUserInfo = UserUtils.getAllRefUserInfo(userIds, false);
		Set<Long> allManager = ModelServiceHelper.getManagersByModel(modelId, true, true);
		Set<Long> allRefUserGroupIds = new HashSet<>(16);
		allRefUserInfo.values().forEach(allRefUserGroupIds::addAll);
		// The permission group comes from the first type alone; an empty list makes get(0) throw.
		PermGroupEnum permGroup = permTypes.get(0).getPermGroup();
		boolean hasNotDataPerm = DimMembPermUtil.hasNotDataPermType(permTypes);
		Map<String, Set<Long>> memberFilterIds = null;
		boolean splitPermByGroup = permGroup == PermGroupEnum.MANAGER && !modelCacheHelper.getModelobj().isModelByEB();
		for (List<String> dimNums : dimGroups) {
			// Row reference info is loaded only for single-dimension groups.
			boolean loadRowRefInfo = dimNums.size() == 1;

			// Member filters are looked up by the group's short-number key; a missing key gives
			// null, meaning no filter for that group.
			memberFilterIds = memberFilters == null ? null : memberFilters.get(DimMembPermUtil.getDimShortNumsStr(modelCacheHelper, dimNums, false) );

			boolean _splitPermByGroup = splitPermByGroup && SysDimensionEnum.dimHasView(dimNums.get(0));
			if (_splitPermByGroup) {
				readMemberManagerPermBat(bizModelId, allManager, allRefUserGroupIds, userIds, permTypes, memberFilterIds,
						modelCacheHelper, dimNums, permGroup, loadRowRefInfo, hasNotDataPerm, allRefUserInfo, permInfoConsumer);
			} else {
				readMemberPermBat(bizModelId, allManager, allRefUserGroupIds, userIds, permTypes, memberFilterIds,
						modelCacheHelper, dimNums, permGroup, loadRowRefInfo, hasNotDataPerm, allRefUserInfo, permInfoConsumer);
			}
		}
	}

	/**
	 * Loads the permission rows of all reference groups once, then walks the users in batches. For
	 * each batch it queries rows for users not already among the group ids, merges group and user
	 * rows, and calls readMemberPerm once per user. Model managers are skipped and get no
	 * callback.
	 */
	public static void readMemberPermBat(Long bizModelId, Set<Long> allManager,
										 Set<Long> allRefUserGroupIds, List<Long> userIds,
										 List<DimMembPermType> permTypes, Map<String, Set<Long>> memberFilterIds,
										 IModelCacheHelper modelCacheHelper, List<String> dimNums,
										 PermGroupEnum permGroup, boolean loadRowRefInfo, boolean hasNotDataPerm,
										 Map<Long, Set<Long>> allRefUserInfo, Consumer<PermCheckResult> permInfoConsumer) {
		Map<String, Map<Long, List<RowRecord>>> allUserGroupPermRecord
				= MembPermRecordUtil.getUsersPermRowRecords(modelCacheHelper, bizModelId, dimNums,
				allRefUserGroupIds, permGroup, false, loadRowRefInfo, hasNotDataPerm);
		// count tracks the position in the list, so the final and possibly partial batch is
		// flushed when the last user is reached.
		int count = 0;
		int endIndex = userIds.size();
		Set<Long> userIdList = new HashSet<>(16);
		Set<Long> toSearchUIds = new HashSet<>(16);
		Long modelId = modelCacheHelper.getModelobj().getId();
		for (Long userId : userIds) {
			count = count + 1;
			if (!allManager.contains(userId)) {
				userIdList.add(userId);
				// Users whose id already appears among the reference group ids have their rows in
				// the group map, so only the others need their own query.
				if (!allRefUserGroupIds.contains(userId)) {
					toSearchUIds.add(userId);
				}
			}
			// A batch is flushed once it holds more than 100 users (at 101) or at the last user.
			// With 250 non-manager users, flushes happen after the 101st, 202nd and 250th.
			if (userIdList.size() > 100 || count == endIndex) {
				Map<String, Map<Long, List<RowRecord>>> allUserPermRecord
						= MembPermRecordUtil.getUsersPermRowRecords(modelCacheHelper, bizModelId, dimNums,
						toSearchUIds, permGroup, false, loadRowRefInfo, hasNotDataPerm);
				// The batch row map is shared by every user in the batch. Before each user is
				// read, that user's group rows, and their own rows when not queried separately,
				// are merged from the group map into it.
				for (Long uId : userIdList) {
					Set<Long> refGroupIds = allRefUserInfo.get(uId);
					if (refGroupIds != null) {
						for (Long groupId : refGroupIds) {
							MembPermRecordUtil.mergeRecordOnUser(allUserGroupPermRecord, allUserPermRecord, groupId);
						}
					}
					if (!toSearchUIds.contains(uId)) {
						MembPermRecordUtil.mergeRecordOnUser(allUserGroupPermRecord, allUserPermRecord, uId);
					}

					// readAllRefUGroup and matchALlDim are both true, a fresh dimension set is
					// passed each time, and no views are given.
					readMemberPerm(modelId, bizModelId, new HashSet(dimNums), null, uId, permTypes,
							true, true, allUserPermRecord, memberFilterIds, permInfoConsumer);
				}
				// Both sets are cleared after a flush so the next batch starts empty.
				toSearchUIds.clear();
				userIdList.clear();
			}
		}
	}

	/**
	 * Manager variant that splits rows by view group. If the first dimension has no view group, it
	 * falls back to the plain batch reader. Otherwise, for each user and each view group, it
	 * builds a private row map from that view group's group and user rows and reads permissions
	 * with the views that apply.
	 */
	public static void readMemberManagerPermBat(Long bizModelId, Set<Long> allManager,
												Set<Long> allRefUserGroupIds, List<Long> userIds,
												List<DimMembPermType> permTypes, Map<String, Set<Long>> memberFilterIds,
												IModelCacheHelper modelCacheHelper, List<String> dimNums,
												PermGroupEnum permGroup, boolean loadRowRefInfo, boolean hasNotDataPerm,
												Map<Long, Set<Long>> allRefUserInfo, Consumer<PermCheckResult> permInfoConsumer) {
		Long modelId = modelCacheHelper.getModelobj().getId();

		Map<Long, Set<Long>> allRefViewIds = DimMembPermUtil.getAllViewAndGroupFromCache(modelId,
				modelCacheHelper.getDimension(dimNums.get(0)).getId());
		if (allRefViewIds.isEmpty()) {
			readMemberPermBat(bizModelId, allManager, allRefUserGroupIds, userIds,
					permTypes, memberFilterIds, modelCacheHelper, dimNums,
					permGroup, loadRowRefInfo, hasNotDataPerm, allRefUserInfo, permInfoConsumer);
		} else {

			Map<String, Map<Long, Map<Long, List<RowRecord>>>> allUserGroupPermRecord
					= MembPermRecordUtil.getUsersManagerPermRowRecords(modelCacheHelper, bizModelId, dimNums,
					allRefUserGroupIds, permGroup, dimNums.size() == 1, loadRowRefInfo, hasNotDataPerm);
			int count = 0;
			int endIndex = userIds.size();
			Set<Long> userIdList = new HashSet<>(16);
			Set<Long> toSearchUIds = new HashSet<>(16);
			for (Long userId : userIds) {
				count = count + 1;
				if (!allManager.contains(userId)) {
					userIdList.add(userId);
					if (!allRefUserGroupIds.contains(userId)) {
						toSearchUIds.add(userId);
					}
				}
				// Batching matches readMemberPermBat: a flush happens past 100 users or at the
				// last one.
				if (userIdList.size() > 100 || count == endIndex) {
					Map<String, Map<Long, Map<Long, List<RowRecord>>>> allUserPermRecord
							= MembPermRecordUtil.getUsersManagerPermRowRecords(modelCacheHelper, bizModelId, dimNums,
							toSearchUIds, permGroup, dimNums.size() == 1, loadRowRefInfo, hasNotDataPerm);
					for (Long uId : userIdList) {
						Set<Long> refGroupIds = allRefUserInfo.get(uId);
						allRefViewIds.forEach((viewGroupId, refViewIds) -> {
							// A fresh map per user and view group keeps rows of different view
							// groups from mixing.
							Map<String, Map<Long, List<RowRecord>>> _allUserPermRecord = new HashMap<>(16);
							if (refGroupIds != null) {
								for (Long groupId : refGroupIds) {
									MembPermRecordUtil.mergeRecordOnUser(allUserGroupPermRecord, viewGroupId, _allUserPermRecord, groupId);
								}
							}
							// Users who were not queried on their own take their own rows from the
							// group map; the others take them from the batch map.
							if (!toSearchUIds.contains(uId)) {
								MembPermRecordUtil.mergeRecordOnUser(allUserGroupPermRecord, viewGroupId, _allUserPermRecord, uId);
							} else {
								MembPermRecordUtil.mergeRecordOnUser(allUserPermRecord, viewGroupId, _allUserPermRecord, uId);
							}
							// View groups in which the user has no rows produce no callback.
							if (_allUserPermRecord.size() > 0) {
								Set<Long> _refViewIds = new HashSet<>(16);
								BooleanObj hasProp = new BooleanObj();
								_allUserPermRecord.values().forEach(allUPerm -> allUPerm.values().forEach( allRecord -> allRecord.forEach(row -> {
									MemberRecord memberRecord = row.getMemberRecords().get(0);
									if (memberRecord.isMember()) {
										_refViewIds.add(memberRecord.getViewId());
									} else {
										hasProp.mark(true);
									}
								})));
								// When every row names a member, the views passed on are narrowed
								// to those the rows actually use. Any property-reference row keeps
								// the view group's full view list, since such rows carry no view
								// id here.
								if (!hasProp.marked()) {
									refViewIds = _refViewIds;
								}
								Map<String, Set<Long>> allViewIds = new HashMap<>(1);
								allViewIds.put(dimNums.get(0), refViewIds);
								readMemberPerm(modelId, bizModelId, new HashSet(dimNums), allViewIds, uId, permTypes,
										true, true, _allUserPermRecord, memberFilterIds, permInfoConsumer);
							}
						});
					}
					toSearchUIds.clear();
					userIdList.clear();
				}
			}
		}
	}

	/**
	 * Convenience overload with no view restriction and no member filter.
	 */
	public static boolean readMemberPerm(Long modelId, Long bizModelId, Set<String> dimNums, Long userId,
			List<DimMembPermType> permTypes, boolean readAllRefUGroup, boolean matchALlDim,
			Map<String, Map<Long, List<RowRecord>>> allRowRecords, Consumer<PermCheckResult> permInfoConsumer) {
		return readMemberPerm(modelId, bizModelId, dimNums, null, userId, permTypes, readAllRefUGroup, matchALlDim, allRowRecords,
						null, permInfoConsumer);
	}

	/**
	 * Parses permission rows into combinations and passes each one to the consumer. It returns
	 * true without calling the consumer when the user has model root permission or no dimensions
	 * are given, meaning everything is permitted. Otherwise it returns false after parsing.
	 */
	public static boolean readMemberPerm(Long modelId, Long bizModelId, Set<String> dimNums, Map<String, Set<Long>> allViewIds, Long userId,
										 List<DimMembPermType> permTypes, boolean readAllRefUGroup, boolean matchALlDim,
										 Map<String, Map<Long, List<RowRecord>>> allRowRecords, Map<String, Set<Long>> filterMembers,
										 Consumer<PermCheckResult> permInfoConsumer) {
		if (ModelServiceHelper.isUserHasRootPermByModel(userId, modelId) || dimNums.size() == 0) {
			return true;
		} else {
			IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
			MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelId);
			// Dimension numbers are put in the model's dimension order, and any not found in the
			// model are dropped, so a given set always yields the same order for the short-number
			// key.
			List<String> dimNumbers = modelCacheHelper.getDimensionList().stream().map(BaseCache::getNumber).filter(dimNums::contains).collect(Collectors.toList());
			// Rows are loaded for all of the user's reference ids only when the caller supplied
			// none. The single-dimension flag is set only when not matching all dimensions and
			// exactly one dimension remains.
			if (allRowRecords == null) {
				List<Long> refUserIds = UserUtils.getAllRefUserGroupIds(userId);
				allRowRecords = MembPermRecordUtil.getUsersPermRowRecords(modelCacheHelper, bizModelId, dimNumbers,
						refUserIds, permTypes.get(0).getPermGroup(), !matchALlDim && dimNumbers.size() == 1, false, false);

			}
			String dimShortNumsStr = DimMembPermUtil.getDimShortNumsStr(modelCacheHelper, dimNumbers, false);
			// With several dimensions, only the rows stored under the combined key are parsed.
			// With one dimension, every entry of the map is parsed with its own dimension list,
			// and an empty map produces no callbacks.
			if (dimNumbers.size() > 1){
				Map<Long, List<RowRecord>> allRowRecord = allRowRecords.get(dimShortNumsStr);
				List<MemberTree> dimTrees = DimMembPermUtil.getDimViews(dimNumbers, allViewIds, modelCacheHelper, bizModelId);
				DimMembPermUtil.parsePermRecord(dimShortNumsStr, allRowRecord, dimTrees, memberPropCache, permTypes, readAllRefUGroup,
						filterMembers, permInfoConsumer);
			} else if (allRowRecords.size() > 0) {
				allRowRecords.forEach( (dimShortStr, userPermRecords) -> {
					List<String> dNumbers = DimMembPermUtil.getDimNumsByShortStr(dimShortStr, modelCacheHelper);
					List<MemberTree> dimTrees = DimMembPermUtil.getDimViews(dNumbers, allViewIds, modelCacheHelper, bizModelId);
					DimMembPermUtil.parsePermRecord(dimShortStr, userPermRecords, dimTrees, memberPropCache, permTypes, readAllRefUGroup,
							filterMembers, permInfoConsumer);
				});
			}
			return false;
		}
	}

	public static boolean readMemberPerm(Long modelId, Long bizModelId, Set<String> dimNums, Long userId,
			List<DimMembPermType> permTypes, Map<String, Map<Long, List<RowRecord>>> allRowRecords,
			Consumer<PermCheckResult> permInfoConsumer) {
		return readMemberPerm(modelId, bizModelId, dimNums,  userId, permTypes, false, false,
				allRowRecords, permInfoConsumer);
	}

	/**
	 * Builds a checker for a dataset's dimensions: the business model comes from the dataset, and
	 * a dataset with no dimension list gives an empty one. A null user means the current user.
	 */
	public static DimMemberPermChecker getPermChecker(Long modelId, Long datasetId, Long userId, DimMembPermType permType) {
		if (userId == null) {
			userId = UserUtils.getUserId();
		}
		DimMemberPermChecker instance = getPermCheckerInstance();
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
		Long bizModelId = modelCacheHelper.getBusModelByDataSet(datasetId);
		List<Dimension> dimensions = modelCacheHelper.getDimensionList(datasetId);
		List<String> dimNums = new ArrayList<>(16);
		if (dimensions != null) {
			dimensions.forEach(dimension -> dimNums.add(dimension.getNumber()));
		}
		instance.init(modelCacheHelper, bizModelId, userId, Collections.singletonList(permType), dimNums);
		return instance;
	}

	/**
	 * The checker class follows the log signs. The logging checker takes precedence over the
	 * timing checker, and the plain checker is used when neither sign is on.
	 */
	private static DimMemberPermChecker getPermCheckerInstance() {
		if (LogSignHelper.needLog("DimMemberPermChecker", "permLogCheck")) {
			return new DimMemberPermLogChecker();
		} else if (LogSignHelper.needLog("DimMemberPermChecker", "permTimeCountCheck")) {
			return new DimMemberPermTimeCountChecker();
		}
		return new DimMemberPermChecker();
	}

	/**
	 * Checker for the current user with WRITE permission.
	 */
	public static DimMemberPermChecker getWritePermChecker(Long modelId, Long datasetId) {
		return getPermChecker(modelId, datasetId, null, DimMembPermType.WRITE);
	}

	public static DimMemberPermChecker getReadPermChecker(Long modelId, Long datasetId) {
		return getPermChecker(modelId, datasetId, null, DimMembPermType.READ);
	}

	public static DimMemberPermChecker getPermChecker(Long modelId, Long bizModelId, List<String> dimNums, Long userId, DimMembPermType permType) {
		return getPermChecker(modelId, bizModelId, dimNums, false, userId, permType);
	}

	/**
	 * Unlike the dataset overload, the caller supplies the business model and dimensions directly;
	 * matchAllDim is set before init.
	 */
	public static DimMemberPermChecker getPermChecker(Long modelId, Long bizModelId, List<String> dimNums, boolean matchAllDim,
											   Long userId, DimMembPermType permType) {
		if (userId == null) {
			userId = UserUtils.getUserId();
		}
		DimMemberPermChecker instance = getPermCheckerInstance();
		instance.setMatchAllDim(matchAllDim);
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
		instance.init(modelCacheHelper, bizModelId, userId, Collections.singletonList(permType), dimNums);
		return instance;
	}

	/**
	 * Returns the permission-control groups of the dataset's business model. When there are any,
	 * it keeps only those whose short-number key is among the keys MembPermRecordUtil reports with
	 * data for the current user in the DATA group.
	 */
	public static List<PermDimGroup> getPermDimGroupWithData(Long modelId, Long dataSetId) {
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
		Long bizModelId = modelCacheHelper.getBusModelByDataSet(dataSetId);
		List<PermDimGroup> permControlDimGroup = DimMembPermUtil.getPermControlDimGroup(modelId, bizModelId);
		if (permControlDimGroup.size() > 0) {
			Long userId = UserUtils.getUserId();
			Set<String> dimShortNumStrWithData = MembPermRecordUtil.getDimShortNumStrWithData(modelId, bizModelId, null,
					userId, PermGroupEnum.DATA);
			// removeIf changes the list returned by getPermControlDimGroup in place.
			permControlDimGroup.removeIf(group -> !dimShortNumStrWithData.contains(group.getDimShortNumStr()));
		}
		return permControlDimGroup;
	}
}
