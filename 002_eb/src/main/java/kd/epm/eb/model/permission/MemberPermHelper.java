/*
 * Static entry points for model permissions: the set of models a user may access, a query filter
 * built from that set, and checks for manager or root access. The model-list overloads fill in the
 * current user or turn an application number into its enum, and all of them end in one
 * thread-local lookup.
 */
package kd.epm.eb.model.permission;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.threadlocal.EpmThreadLocalUtils;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.model.serviceHelper.UserDistributeServiceHelper;

public class MemberPermHelper {


	public static Map<Long,List<Long>>  BuildPCRelation(DynamicObjectCollection doc){

		MemberPermSpreadLogic mp = new MemberPermSpreadLogic();

		return  mp.BuildPCRelation(doc);
	}

	
	public static QFilter getModelPermFilter(String filterField) {
		
		// Restricts filterField to an in-list of the current user's permitted models, with the
		// application passed on as null.
		return new QFilter(filterField, "in", getLimitedModelListByUser());

	}
	
	public static Set<Long> getLimitedModelListByUser() {

		return getLimitedModelListByUser(null);

	}

	public static Set<Long> getLimitedModelListByUser(String application, long userId) {
	
		return getLimitedModelListByUser(ApplicationTypeEnum.getEnumByNumber(application), userId);
	}
	
	public static Set<Long> getLimitedModelListByUser(ApplicationTypeEnum application) {
	
		return getLimitedModelListByUser(application, UserUtils.getUserId());
	}
	/**
	 * 指定用户获取自己有权限的模型列表
	 * 
	 * 
	 * @param application
	 * 
	 * @return
	 */
	public static Set<Long> getLimitedModelListByUser(ApplicationTypeEnum application, long userId) {
		return EpmThreadLocalUtils.getLimitedModelListByUser(application, userId);
	}
	/**
	 * 判断是否模型管理组用户
	 * @param modelId 模型id
	 * @return
	 */
	public static boolean isModelManager(Long modelId) {
		return ModelServiceHelper.isModelManager(modelId);
	}
	
	/**
	 * 判断指定用户在某模型下是否有根节点的权限
	 * 
	 * @return boolean 
	 */
	public static boolean ifUserHasRootPermByModel(Long userId, Long modelId) {
		// When the isGalaxySystem system property is "true" in any letter case, root permission is
		// denied without any query.
		if (System.getProperty("isGalaxySystem") != null && System.getProperty("isGalaxySystem").equalsIgnoreCase("true")){
			return false; //银河系统
		}
		Set<Long> groupIds = UserDistributeServiceHelper.queryAllGroupByUserId(userId);
		// The user's own id joins the group ids, so a permission entry matches when it names the
		// user directly or any group the user belongs to.
		groupIds.add(userId);
		QFilter filter1 = new QFilter("model","=",modelId);
		try (DataSet ds = QueryServiceHelper.queryDataSet("MemberPermHelper.ifUserHasRootPermByModel","epm_modelperm","id,modelpermentry.eusers.id",new QFilter[] {filter1},null)){
			Iterator<Row> iterator = ds.iterator();
			while (iterator.hasNext()) {
				Row row = iterator.next();
              	// Returns on the first matching entry row among all permission records of the
              	// model; try-with-resources closes the data set on every return path.
              	if (groupIds.contains(row.getLong("modelpermentry.eusers.id"))) {
					return true;
				}
			}
			return false;
		}
	}

}
