package kd.epm.eb.business.servicehelper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.common.cache.DimMembPermVerHelper;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.utils.CubeUtils;
import kd.epm.eb.common.utils.UserUtils;

/**
 * Steps around the creation of a user-defined dimension and its preset members.
 */
public class DimensionServiceHelper {

	/**
	 * Fills the fields a new member row needs before it is written directly (without the member
	 * save operation): audit status, enable state and the creator/modifier stamps. Fields the
	 * member entity does not have are left out.
	 */
	public static void initDimensionDyObject(DynamicObject member) {
		Long userId = UserUtils.getUserId();
		// One time is taken for both stamps, so a new member's createtime and modifytime are
		// equal.
		Date now = TimeServiceHelper.now();
		setIfExists(member, "status", "C");
		setIfExists(member, "enable", "1");
		setIfExists(member, "disable", Boolean.FALSE);
		setIfExists(member, "creator", userId);
		setIfExists(member, "createtime", now);
		setIfExists(member, "modifier", userId);
		setIfExists(member, "modifytime", now);
	}

	/**
	 * After a new dimension got its preset members (root and the "none" leaf whose id is given),
	 * the dimension's version is raised and the caches that hold its members, properties and
	 * member permissions are dropped, so the new members are read again.
	 */
	public static void afterCreateDim(long modelId, long dimId, long noneMemberId) {
		DynamicObject noneMember = BusinessDataServiceHelper.loadSingle(noneMemberId, "epm_userdefinedmembertree");
		// If the none member cannot be loaded, only the check is skipped. The version and cache
		// steps still run.
		if (noneMember != null) {
			CubeUtils.get().checkMember(noneMember);
		}
		MemberPropCacheService.updateVersion(modelId, dimId);
		CubeUtils.clearCentralizedCache(modelId, dimId);
		DimMembPermVerHelper.updateVer4MembChanged(null, modelId, dimId, "DimensionServiceHelper_0");
	}

	private static void setIfExists(DynamicObject obj, String property, Object value) {
		// Only fields declared by the member's entity type are set. This lets one call serve
		// member entities with different field sets.
		if (obj.getDataEntityType().getProperties().containsKey(property)) {
			obj.set(property, value);
		}
	}
}
