/*
 * Turns budget-control calls from business documents into parameter objects and hands each one to
 * an engine class for that kind of operation. A typical method checks its inputs, builds a new
 * ControlParameter, attaches a calculation parameter (by entity number and bill id, by
 * DynamicObject, by a list of maps, by a single entry id, by model members, or by a set of bill
 * ids with a request id), sets flags on its control and data managers, logs the call, and then
 * runs RequestBudgetImpl, ReturnBudgetImpl, CloseBudgetImpl, ReopenBudgetImpl, QueryBalanceImpl,
 * QueryMappingsImpl, BeyondBalanceImpl, BudgetTransactionImpl or PreDeductBudgetImpl. Calls share
 * no state except the static logger. The member-based queryBalance overloads first check a size
 * limit and then call QueryBalanceImpl.queryMemberBalance. Several of them catch failures and
 * either rethrow error code EB090002 with its message, throw a generic localized error, or return
 * an empty list.
 */
package kd.epm.eb.control;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.resource.ControlException;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.limiting.LimitingUtils;
import kd.epm.eb.control.eums.ControlOperationEnum;
import kd.epm.eb.control.face.IBatchControlParameter;
import kd.epm.eb.control.face.IBudgetBalance;
import kd.epm.eb.control.face.IControlParam;
import kd.epm.eb.control.face.IControlParameter;
import kd.epm.eb.control.face.IControlResult;
import kd.epm.eb.control.impl.BatchControlParameter;
import kd.epm.eb.control.impl.BeyondBalanceImpl;
import kd.epm.eb.control.impl.BudgetTransactionImpl;
import kd.epm.eb.control.impl.CalcBizIdParameter;
import kd.epm.eb.control.impl.CalcBizIdSetParameter;
import kd.epm.eb.control.impl.CalcEntryIdParameter;
import kd.epm.eb.control.impl.CalcMemberParameter;
import kd.epm.eb.control.impl.CalcObjectParameter;
import kd.epm.eb.control.impl.CloseBudgetImpl;
import kd.epm.eb.control.impl.ControlParameter;
import kd.epm.eb.control.impl.PreDeductBudgetImpl;
import kd.epm.eb.control.impl.QueryBalanceImpl;
import kd.epm.eb.control.impl.QueryMappingsImpl;
import kd.epm.eb.control.impl.ReopenBudgetImpl;
import kd.epm.eb.control.impl.RequestBudgetImpl;
import kd.epm.eb.control.impl.ReturnBudgetImpl;
import kd.epm.eb.control.utils.QueryFieldByBill;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 描述：预算控制引擎接口调用的实现类
 */
public class BgControlCallerImpl extends AbstractBgControlCaller {

	/**
	 * Class-wide logger, used for the adjust-check input dump, the query error traces and the
	 * member-limit warning.
	 */
	private static final Log log = LogFactory.getLog(BgControlCallerImpl.class);

	/**
	 * 单据发起预算审批流
	 */
	@Override
	public IControlResult requestBudget(String entityNumber, String bizId, String operation) {

		// The calculation parameter is keyed by entity number and bill id rather than a loaded
		// object. The same operation string goes to the calc parameter and is also the label
		// passed to writeControlLog.
		checkBizParam(entityNumber, bizId);
		checkBizParam(operation);
		IControlParameter parameter = new ControlParameter();
		parameter.setCalcParameter(new CalcBizIdParameter(entityNumber, bizId, operation));
		// The log is written after the calc parameter is attached and before the engine runs.
		writeControlLog(parameter, operation);
		return new RequestBudgetImpl(parameter).requestBudget();
	}

	/**
	 * 人工发起预算控制
	 */
	@Override
	public IControlResult requestBudgetUser(DynamicObject bizObj, String operation) {

		checkBizParam(bizObj);
		checkBizParam(operation);
		IControlParameter parameter = new ControlParameter();
		// This flag is the only difference from the DynamicObject overload of requestBudget
		// further down. It is set on the control manager before the calc parameter is attached.
		parameter.getControlManager().setUserRequest(true);// 人工发起预算
		parameter.setCalcParameter(new CalcObjectParameter(bizObj, operation));
		writeControlLog(parameter, operation);
		return new RequestBudgetImpl(parameter).requestBudget();
	}

	/**
	 * 单据发起预算审批流
	 */
	@SdkDeprecated
	@Override
	public IControlResult requestBudget(DynamicObject bizObj, String operation) {

		checkBizParam(bizObj);
		checkBizParam(operation);
		IControlParameter parameter = new ControlParameter();
		parameter.setCalcParameter(new CalcObjectParameter(bizObj, operation));

		// Only the two plugin operation codes mark the request as plugin-driven. Any other
		// operation leaves the forPlugin flag at whatever ControlParameter starts with.
		if (ControlOperationEnum.OCCUPATIONPLUGIN.getNumber().equals(operation)
				|| ControlOperationEnum.EXECUTEPLUGIN.getNumber().equals(operation)) {
			parameter.getControlManager().setForPlugin(true);
		}

		writeControlLog(parameter, operation);
		return new RequestBudgetImpl(parameter).requestBudget();
	}

	/**
	 * 批量单据发起预算审批流，仅校验参数，返回null
	 */
	@Override
	public IControlResult requestBudget(DynamicObject[] bizObjects, String operation) {

		checkBizParam(bizObjects);
		checkBizParam(operation);

		// Callers get null here, not an empty result, so they must null-check before reading it.
		return null;
	}

	/**
	 * 携带上游单据ID发起预算审批流
	 */
	@Override
	public IControlResult requestBudget(DynamicObject bizObj, String operation, String upstreamId) {

		checkBizParam(bizObj);
		checkBizParam(operation);

		IControlParameter parameter = new ControlParameter();
		parameter.setCalcParameter(new CalcObjectParameter(bizObj, operation));

		// A null or empty upstream id leaves the data manager untouched. By contrast,
		// getControlParameter sets any non-null id, including an empty one.
		if (StringUtils.isNotEmpty(upstreamId)) {
			parameter.getDataManager().setUpstreamId(upstreamId);
		}

		writeControlLog(parameter, operation);
		return new RequestBudgetImpl(parameter).requestBudget();
	}

	/**
	 * 发起负预算请求(NegativeControl)
	 * 
	 * @param entityNumber
	 * @param bizId
	 * @param operation
	 */
	@Override
	public IControlResult negativeBudget(String entityNumber, String bizId, String operation) {

		checkBizParam(entityNumber, bizId);
		checkBizParam(operation);
		IControlParameter parameter = new ControlParameter();
		// Marks this as negative occupation. Apart from this flag, the call path matches
		// requestBudget(String, String, String).
		parameter.getControlManager().setNegativeOcc(true);// 负预算控制
		parameter.setCalcParameter(new CalcBizIdParameter(entityNumber, bizId, operation));
		writeControlLog(parameter, operation);
		return new RequestBudgetImpl(parameter).requestBudget();
	}

	/**
	 * 发起负预算请求(NegativeControl)
	 * 
	 * @param bizObj
	 * @param operation
	 */
	@Override
	public IControlResult negativeBudget(DynamicObject bizObj, String operation) {

		checkBizParam(bizObj);
		checkBizParam(operation);
		IControlParameter parameter = new ControlParameter();
		parameter.getControlManager().setNegativeOcc(true);// 负预算控制
		parameter.setCalcParameter(new CalcObjectParameter(bizObj, operation));
		writeControlLog(parameter, operation);
		return new RequestBudgetImpl(parameter).requestBudget();
	}

	/**
	 * 单据发起预占预算审批流
	 */
	@Override
	public IControlResult occupationBudget(List<Map<String, Object>> bizObjMaps, String upstreamId, Boolean isdelEntry) {

		// Adds null write-off data. The next overload then adds a null applier and isNegativeOcc
		// false.
		return occupationBudget(bizObjMaps, upstreamId, isdelEntry, null);
	}

	/**
	 * 单据发起预占预算审批流 预算回写操作 存储核销数据
	 * 
	 * @param bizObjMaps  业务单据数据
	 * @param upstreamId  上游单据ID
	 * @param isdelEntry  是否剔除不预算分录
	 * @param writeoffMaps 回写核销数据
	 * @return 控制结果
	 */
	@Override
	public IControlResult occupationBudget(List<Map<String, Object>> bizObjMaps, String upstreamId, Boolean isdelEntry,
			List<Map<String, Object>> writeoffMaps) {
		// Defaults: no applier and no negative occupation.
		return occupationBudget(bizObjMaps, upstreamId, isdelEntry, writeoffMaps, null,false);
	}
	
	/**
	 * 单据发起预占预算审批流 预算回写操作 存储核销数据
	 * 
	 * @param bizObjMaps  业务单据数据
	 * @param upstreamId  上游单据ID
	 * @param isdelEntry  是否剔除不预算分录
	 * @param writeoffMaps 回写核销数据
	 * @param budgetappliernumber 申请人
	 * @param isNegativeOcc 是否负预算控制
	 * @return 控制结果
	 */
	@Override
	public IControlResult occupationBudget(List<Map<String, Object>> bizObjMaps, String upstreamId, Boolean isdelEntry,
			List<Map<String, Object>> writeoffMaps,String budgetappliernumber, boolean isNegativeOcc) {
		// The literal "occupationBudget" makes getControlParameter switch on occupation control
		// instead of execute control. The negative-occupation flag is set afterwards because
		// getControlParameter does not touch it.
		IControlParameter parameter = getControlParameter(bizObjMaps, "occupationBudget", upstreamId, isdelEntry,
				writeoffMaps, budgetappliernumber);
		parameter.getControlManager().setNegativeOcc(isNegativeOcc);// 负预算控制
		// Occupation and execution both end in RequestBudgetImpl.requestBudget. Only the
		// control-manager flags set by getControlParameter tell them apart.
		return new RequestBudgetImpl(parameter).requestBudget();
	}

	/**
	 * 单据发起执行预算审批流
	 * 
	 * @param bizObjMaps 业务单据数据
	 * @param upstreamId 上游单据ID
	 * @param isdelEntry 是否剔除不预算分录
	 * @return IControlResult
	 */
	@Override
	public IControlResult executeBudget(List<Map<String, Object>> bizObjMaps, String upstreamId, Boolean isdelEntry) {
		// Adds null write-off data; the next overload then adds a null applier.
		return executeBudget(bizObjMaps, upstreamId, isdelEntry, null);
	}

	/**
	 * 单据发起执行预算审批流 预算回写操作 存储核销数据
	 * 
	 * @param bizObjMaps  业务单据数据
	 * @param upstreamId  上游单据ID
	 * @param isdelEntry  是否剔除不预算分录
	 * @param writeoffMaps 回写核销数据
	 * @return IControlResult
	 */
	@Override
	public IControlResult executeBudget(List<Map<String, Object>> bizObjMaps, String upstreamId, Boolean isdelEntry,
			List<Map<String, Object>> writeoffMaps) {
		return executeBudget(bizObjMaps, upstreamId, isdelEntry, writeoffMaps, null);
	}
	
	/**
	 * 单据发起执行预算审批流 预算回写操作 存储核销数据
	 * 
	 * @param bizObjMaps  业务单据数据
	 * @param upstreamId  上游单据ID
	 * @param isdelEntry  是否剔除不预算分录
	 * @param writeoffMaps 回写核销数据
	 * @param budgetappliernumber 申请人
	 * @return IControlResult
	 */
	@Override
	public IControlResult executeBudget(List<Map<String, Object>> bizObjMaps, String upstreamId, Boolean isdelEntry,
										List<Map<String, Object>> writeoffMaps, String budgetappliernumber) {
		// Any operation other than "occupationBudget" enables execute control in
		// getControlParameter, so this literal selects the execute path.
		IControlParameter parameter = getControlParameter(bizObjMaps, "executeBudget", upstreamId, isdelEntry,
				writeoffMaps,budgetappliernumber);
		return new RequestBudgetImpl(parameter).requestBudget();
	}

	/**
	 * 特殊业务场景发起预算控制
	 */
	@Override
	public IControlResult specialBudget(DynamicObject bizObj, String operation) {

		checkBizParam(bizObj);
		checkBizParam(operation);
		IControlParameter parameter = new ControlParameter();
		parameter.setCalcParameter(new CalcObjectParameter(bizObj, operation));
		// Balance calculation is switched off for this call. Otherwise the setup is the same as
		// the deprecated requestBudget(DynamicObject, String).
		parameter.getControlManager().setCalcBalance(false);// 不计算余额
		writeControlLog(parameter, operation);
		return new RequestBudgetImpl(parameter).requestBudget();
	}

	/**
	 * 退回预算审批流(单据关联的所有分录)
	 * 
	 * @param entityNumber 单据标识
	 * @param bizId        业务对象ID(单据ID)
	 * @param operation    退回操作类型
	 */
	@Override
	public void returnBudget(String entityNumber, String bizId, String operation) {

		checkBizParam(entityNumber, bizId);
		checkBizParam(operation);
		IControlParameter parameter = new ControlParameter();
		// Centralized querying is turned off here. The same happens in reopenBudget and the member
		// balance queries, but closeBudget(String, String, String) leaves it as is.
		parameter.setQueryCentralized(false);
		parameter.setCalcParameter(new CalcBizIdParameter(entityNumber, bizId, operation));

		// Only the return-plugin operation code sets the plugin flag; any other return operation
		// does not.
		if (ControlOperationEnum.RETURNPLUGIN.getNumber().equals(operation)) {
			parameter.getControlManager().setForPlugin(true);
		}

		writeControlLog(parameter, operation);
		new ReturnBudgetImpl(parameter).returnBudget();
	}

	/**
	 * 退回预算数据(多个业务对象对应多个预算)，按分录释放时只处理第一条数据
	 * 
	 * @param bizObjMaps 准备退回的业务对象数据
	 */
	@Override
	public void returnBudget(List<Map<String, Object>> bizObjMaps) {

		// In the per-entry case only element 0 is read, and every later map in the list is
		// ignored. Its "id", "bostype" and "entryId" values are cast to String, so another value
		// type would throw ClassCastException.
		if (isReleaseByEntry(bizObjMaps)) {
			Map<String, Object> bizObject = bizObjMaps.get(0);
			String bizId = (String)bizObject.get("id");// 业务单据ID
			String entityNumber = (String) bizObject.get("bostype");// 业务标识
			String entryId = (String) bizObject.get("entryId");// 分录ID
			IControlParameter parameter = new ControlParameter();
			parameter.setCalcParameter(new CalcEntryIdParameter(entityNumber, bizId, entryId));
			// Map-driven calls all switch the standard flag off, both here and in the list
			// branches.
			parameter.getControlManager().setStandard(false);
			writeControlLog(parameter, "returnEntryBudget");
			new ReturnBudgetImpl(parameter).returnBudget();
		} else {
			IControlParameter parameter = new ControlParameter();
			// In the list branch the log is written before the flags and calc parameter are set,
			// the reverse of the single-bill methods.
			writeControlLog(parameter, bizObjMaps,"returnBudget");
			parameter.setQueryCentralized(false);
			parameter.getControlManager().setStandard(false);
			parameter.setCalcParameter(new CalcObjectParameter(bizObjMaps));
			// The engine sees the fixed operation "delete" for a list-based return, not a
			// caller-supplied code.
			parameter.setOperation("delete");
			new ReturnBudgetImpl(parameter).returnBudget();
		}
	}

	/**
	 * 关闭单据编号相关所有预算
	 * @param entityNumber 单据编号
	 * @param bizId   业务单据ID
	 * @param operation  关闭预算审批流时单据所在的环节
	 */
	@Override
	public void closeBudget(String entityNumber, String bizId, String operation) {

		checkBizParam(entityNumber, bizId);
		checkBizParam(operation);
		IControlParameter parameter = new ControlParameter();
		parameter.setCalcParameter(new CalcBizIdParameter(entityNumber, bizId, operation));

		if (ControlOperationEnum.CLOSEPLUGIN.getNumber().equals(operation)) {
			parameter.getControlManager().setForPlugin(true);
		}

		writeControlLog(parameter, operation);// 写调试日志
		new CloseBudgetImpl(parameter).closeBudget();
	}

	/**
	 * 关闭预算(不指定申请人)
	 * 
	 * @param bizObjMaps 准备关闭的业务对象数据
	 */
	@Override
	public void closeBudget(List<Map<String, Object>> bizObjMaps) {
		// Delegates with a null applier. The applier is only used in the list branch of the
		// overload below.
		this.closeBudget(bizObjMaps, null);
	}

	/**
	 * 关闭预算
	 * @param bizObjMaps          单据标识、单据ID、分录ID明细
	 * @param budgetappliernumber 申请人
	 */
	@Override
	public void closeBudget(List<Map<String, Object>> bizObjMaps, String budgetappliernumber) {

		// Follows the same per-entry / whole-list split as returnBudget(List). Again, only the
		// first map is used when releasing by entry.
		if (isReleaseByEntry(bizObjMaps)) {
			Map<String, Object> bizObject = bizObjMaps.get(0);
			String bizId = (String) bizObject.get("id");// 业务单据ID
			String entityNumber = (String) bizObject.get("bostype");// 业务标识
			String entryId = (String) bizObject.get("entryId");// 分录ID
			IControlParameter parameter = new ControlParameter();
			parameter.setCalcParameter(new CalcEntryIdParameter(entityNumber, bizId, entryId));
			parameter.getControlManager().setStandard(false);
			writeControlLog(parameter, "releaseEntryBudget");
			new CloseBudgetImpl(parameter).closeBudget();
		} else {
			IControlParameter parameter = new ControlParameter();
			writeControlLog(parameter, bizObjMaps,"closeBudget");
			// The applier is applied only in this list branch. In the per-entry branch above,
			// budgetappliernumber is ignored.
			parameter.setApplier(budgetappliernumber);
			parameter.getControlManager().setStandard(false);
			parameter.setCalcParameter(new CalcObjectParameter(bizObjMaps));
			// The list-based close reaches CloseBudgetImpl with the fixed operation "close".
			parameter.setOperation("close");
			new CloseBudgetImpl(parameter).closeBudget();
		}
	}

	/**
	 * 反关闭单据编号相关所有预算
	 * 
	 * @param entityNumber
	 * @param bizId
	 * @param operation
	 */
	@Override
	public void reopenBudget(String entityNumber, String bizId, String operation) {

		// Unlike returnBudget and closeBudget, the operation is not passed to checkBizParam here.
		// It goes straight into the calc parameter.
		checkBizParam(entityNumber, bizId);
		IControlParameter parameter = new ControlParameter();
		parameter.setQueryCentralized(false);
		parameter.setCalcParameter(new CalcBizIdParameter(entityNumber, bizId, operation));
		writeControlLog(parameter, operation);
		new ReopenBudgetImpl(parameter).reopenBudget();
	}

	/**
	 * 重开预算
	 * 
	 * @param bizObjMaps
	 */
	@Override
	public void reopenBudget(List<Map<String, Object>> bizObjMaps) {
		if (isReleaseByEntry(bizObjMaps)) {
			Map<String, Object> bizObject = bizObjMaps.get(0);
			String bizId = (String) bizObject.get("id");// 业务单据ID
			String entityNumber = (String) bizObject.get("bostype");// 业务标识
			String entryId = (String) bizObject.get("entryId");// 分录ID
			IControlParameter parameter = new ControlParameter();
			parameter.setCalcParameter(new CalcEntryIdParameter(entityNumber, bizId, entryId));
			parameter.getControlManager().setStandard(false);
			writeControlLog(parameter, "reopenEntryBudget");
			new ReopenBudgetImpl(parameter).reopenBudget();
		} else {
			// Parameter validation runs only in this list branch. The per-entry branch above reads
			// element 0 without calling checkBizParam.
			checkBizParam(bizObjMaps);

			IControlParameter parameter = new ControlParameter();
			writeControlLog(parameter, bizObjMaps, "reopenBudget");
			parameter.setQueryCentralized(false);
			parameter.getControlManager().setStandard(false);
			parameter.setCalcParameter(new CalcObjectParameter(bizObjMaps));
			// The engine receives the fixed operation "reopenBudget" for list-based reopening.
			parameter.setOperation("reopenBudget");
			new ReopenBudgetImpl(parameter).reopenBudget();
		}
	}

	/**
	 * 当前规则的控制项，单据关联的预算项目，按维度组合 查询余额
	 * 
	 * @param entityNumber 业务对象实体
	 * @param bizId        业务ID
	 * @return 查询的余额
	 */
	@SdkDeprecated
	@Override
	public Collection<IBudgetBalance> queryBalance(String entityNumber, String bizId) {

		checkBizParam(entityNumber, bizId);
		IControlParameter parameter = new ControlParameter();
		parameter.setCalcParameter(new CalcBizIdParameter(entityNumber, bizId, null));
		// Query-only mode: the engine computes balances without controlling or writing back. The
		// null operation reflects that no business operation is being performed.
		parameter.getControlManager().setQueryBalance(true);// 只查询余额 不控制和回写
		return new QueryBalanceImpl(parameter).queryBalance();
	}
	
	/**
	 * Overload without a business model id. It passes null, which the next method turns into 0L.
	 */
	public Map<String, List<IBudgetBalance>> queryMapping(String entityNumber, Set<String> bizIds, Long bizModelId) {
		return queryMapping(entityNumber, bizIds, bizModelId, null);
	}
	
	public Map<String, List<IBudgetBalance>> queryMapping(String entityNumber, Set<String> bizIds, Long bizModelId, Long bussModelId) {
		// A null or empty id set returns an empty map before any validation or engine call.
		if (bizIds == null || bizIds.isEmpty()) {
			return new HashMap<>(1);
		}
		if (bussModelId == null) {
			// A missing business model id is sent to the engine as 0.
			bussModelId = 0L;
		}
		// One id, whichever the set's iterator yields first, is used for validation and the calc
		// parameter. For {"101","102"} in a HashSet the choice follows hash order, not insertion
		// order. The full set goes in separately through setBizIds.
		String bizId = bizIds.iterator().next();
		checkBizParam(entityNumber, bizId);
		IBatchControlParameter parameter = new BatchControlParameter();
		// Requests mapping data and returns it grouped as id → list of balances from
		// QueryMappingsImpl.queryMappings.
		parameter.setNeedMappingData(true);
		parameter.setBizModelId(bizModelId);
		parameter.setBussModelId(bussModelId);
		parameter.setBizIds(bizIds);
		parameter.setCalcParameter(new CalcBizIdParameter(entityNumber, bizId, null));
		parameter.getControlManager().setQueryBalance(true);// 只查询余额 不控制和回写
		return new QueryMappingsImpl(parameter).queryMappings();
	}

	/**
	 * 当前规则的控制项，单据关联的预算项目，按维度组合 查询余额
	 * 
	 * @param bizObj
	 * @return
	 */
	@SdkDeprecated
	@Override
	public Collection<IBudgetBalance> queryBalance(DynamicObject bizObj) {

		// A null object, or one without a data entity type, is reported through
		// ControlException.errorDynamicObject() before any parameter is built.
		if (bizObj == null || bizObj.getDataEntityType() == null) {
			ControlException.errorDynamicObject();
		}

		IControlParameter parameter = new ControlParameter();
		parameter.setCalcParameter(new CalcObjectParameter(bizObj, null));
		parameter.getControlManager().setQueryBalance(true);// 只查询余额 不控制和回写
		return new QueryBalanceImpl(parameter).queryBalance();
	}

	/**
	 * Same setup as queryBalance(DynamicObject), but the engine returns dimension-member
	 * parameters (queryDimenMember) instead of balances.
	 */
	public Collection<IControlParam> queryDimensionMember(DynamicObject bizObj) {
		if (bizObj == null || bizObj.getDataEntityType() == null) {
			ControlException.errorDynamicObject();
		}
		IControlParameter parameter = new ControlParameter();
		parameter.setCalcParameter(new CalcObjectParameter(bizObj, null));
		parameter.getControlManager().setQueryBalance(true);// 只查询余额 不控制和回写
		return new QueryBalanceImpl(parameter).queryDimenMember();
	}

	public Collection<IControlParam> queryDimensionMemberBySetFiled(DynamicObject bizObj, Set<String> appilyValue) {
		if (bizObj == null || bizObj.getDataEntityType() == null) {
			ControlException.errorDynamicObject();
		}
		IControlParameter parameter = new ControlParameter();
		parameter.setCalcParameter(new CalcObjectParameter(bizObj, null));
		// The caller's field names are appended to the data manager's apply-field collection
		// before the query. A null appilyValue makes addAll throw NullPointerException.
		parameter.getDataManager().getApplyFields().addAll(appilyValue);
		parameter.getControlManager().setQueryBalance(true);// 只查询余额 不控制和回写
		return new QueryBalanceImpl(parameter).queryDimenMember();
	}

	/**
	 * Same query-only setup again. It returns the engine's three-level map from queryOrgNumbers
	 * unchanged.
	 */
	public Map<String, Map<String, Map<String, String>>> queryOrgNumbers(DynamicObject bizObj) {
		if (bizObj == null || bizObj.getDataEntityType() == null) {
			ControlException.errorDynamicObject();
		}

		IControlParameter parameter = new ControlParameter();
		parameter.setCalcParameter(new CalcObjectParameter(bizObj, null));
		parameter.getControlManager().setQueryBalance(true);// 只查询余额 不控制和回写
		return new QueryBalanceImpl(parameter).queryOrgNumbers();
	}

	public Map<String, String> queryOrgNumber(DynamicObject bizObj) {
		if (bizObj == null || bizObj.getDataEntityType() == null) {
			ControlException.errorDynamicObject();
		}

		// The null check above is repeated inside queryOrgNumbers, since that method is called
		// directly.
		Map<String, Map<String, Map<String, String>>> map = queryOrgNumbers(bizObj);
		if (map == null || map.isEmpty()) {
			return new HashMap<>(1);
		}
		// Scans outer values, then inner values, and returns the first inner map that is non-null
		// and non-empty. For example, with {k1:{a:{}, b:{x:"y"}}} it skips a and returns {x:"y"}.
		// Which map wins depends on the maps' iteration order.
		for (Map<String, Map<String, String>> subMap : map.values()) {
			if (subMap == null) {
				continue;
			}
			for (Map<String, String> rMap : subMap.values()) {
				if (rMap == null || rMap.isEmpty()) {
					continue;
				}
				return rMap;
			}
		}
		// Reached when every inner map is null or empty. The caller gets an empty map, never null.
		return new HashMap<>(1);
	}

	/**
	 * 当前规则的控制项，单据关联的预算项目，按维度组合 查询余额
	 * 
	 * @param bizObjMaps
	 * @return
	 */
	@SdkDeprecated
	@Override
	public Collection<IBudgetBalance> queryBalance(List<Map<String, Object>> bizObjMaps) {

		// A null or empty list goes to the same DynamicObject error path as the single-object
		// overloads.
		if (bizObjMaps == null || bizObjMaps.isEmpty()) {
			ControlException.errorDynamicObject();
		}

		IControlParameter parameter = new ControlParameter();
		// List input turns the standard flag off, as in the other map-driven calls.
		parameter.getControlManager().setStandard(false);
		parameter.setCalcParameter(new CalcObjectParameter(bizObjMaps));
		parameter.getControlManager().setQueryBalance(true);// 只查询余额 不控制和回写
		return new QueryBalanceImpl(parameter).queryBalance();
	}

	/**
	 * 当前规则的控制项，单据关联的预算项目，按维度组合 查询余额
	 * 
	 * @param modelId 模型ID
	 * @param members 成员组合
	 * @return 余额集合
	 */
	@Override
	public Collection<IBudgetBalance> queryBalance(Long modelId, List<Map<String, String>> members,
			Collection<String> types) {
		// Delegates with hasQuerySetRule false.
		return queryBalance(modelId, members, types, false);
	}

	/**
	 * 当前规则的控制项，单据关联的预算项目，按维度组合 查询余额
	 * 
	 * @param modelId         模型ID
	 * @param members         成员组合
	 * @param hasQuerySetRule 是否查询设置规则
	 * @return 余额集合
	 */
	public Collection<IBudgetBalance> queryBalance(Long modelId, List<Map<String, String>> members,
			Collection<String> types, boolean hasQuerySetRule) {
		// 检查成员组合数量是否超过限制
		this.checkMemberSize(members);

		// Empty list returned when the model id counts as null for IDUtils or there are no member
		// combinations. The size limit has already been checked by this point.
		Collection<IBudgetBalance> balances = new ArrayList<>();
		if (IDUtils.isNull(modelId) || members == null || members.isEmpty()) {
			return balances;
		}
		IControlParameter parameter = new ControlParameter();
		// Member balance queries never use centralized querying. Every member-based overload sets
		// this to false.
		parameter.setQueryCentralized(false);// 不集中查询
		parameter.setCalcParameter(new CalcMemberParameter(modelId, members, types, hasQuerySetRule));
		return new QueryBalanceImpl(parameter).queryMemberBalance();
	}

	/**
	 * Same as the previous overload plus a business model id. There is no try/catch, so engine
	 * exceptions reach the caller unchanged.
	 */
	public Collection<IBudgetBalance> queryBalance(Long modelId, List<Map<String, String>> members,
			Collection<String> types, boolean hasQuerySetRule, Long businessModelId) {
		// 检查成员组合数量是否超过限制
		this.checkMemberSize(members);

		Collection<IBudgetBalance> balances = new ArrayList<>();
		if (IDUtils.isNull(modelId) || members == null || members.isEmpty()) {
			return balances;
		}
		IControlParameter parameter = new ControlParameter();
		parameter.setQueryCentralized(false);// 不集中查询
		parameter.setCalcParameter(new CalcMemberParameter(modelId, members, types, hasQuerySetRule, businessModelId));
		return new QueryBalanceImpl(parameter).queryMemberBalance();
	}

	/**
	 * 是否超支
	 * 
	 * @param bizObj
	 * @param operation
	 * @return
	 */
	@Override
	public IControlResult isBeyond(DynamicObject bizObj, String operation) {

		// Validates the object and operation, turns on balance validation, and answers through
		// BeyondBalanceImpl.isBeyond rather than running a full request.
		checkBizParam(bizObj);
		checkBizParam(operation);

		IControlParameter parameter = new ControlParameter();
		parameter.setCalcParameter(new CalcObjectParameter(bizObj, operation));
		parameter.getControlManager().setValidBalance(true);// 校验余额

		return new BeyondBalanceImpl(parameter).isBeyond();
	}

	/**
	 * Adjustment-check query. It logs the adjust and submit amounts, sorts the members, and passes
	 * both amount maps with the adjust-check flag. Unlike the stricter overloads, failures other
	 * than EB090002 are logged and turned into an empty list.
	 */
	public Collection<IBudgetBalance> queryBalance(Long modelId, List<Map<String, String>> members,
			Collection<String> types, boolean hasQuerySetRule, Long businessModelId,
			Map<String, BigDecimal> adjustValueMap, Map<String, BigDecimal> submitValueMap) {
		// 检查成员组合数量是否超过限制
		this.checkMemberSize(members);

		Collection<IBudgetBalance> balances = new ArrayList<>();
		// The member limit was checked before this try, so its KDBizException always reaches the
		// caller, even though the catch blocks below would otherwise swallow it.
		try {
			if (IDUtils.isNull(modelId) || members == null || members.isEmpty()) {
				return balances;
			}
			// Both maps are serialized in full into the info log on every call that passes the
			// empty-input check.
			log.info("adjustCheck adjustValueMap " + JSONUtils.toString(adjustValueMap) + " submitValueMap "
					+ JSONUtils.toString(submitValueMap));
			// 按单据、年度、期间排序后再查询
			this.sortMembersByPeriod(modelId, members);
			// members has already been reordered in place just above, so the caller's list stays
			// sorted after this method returns.
			IControlParameter parameter = new ControlParameter();
			parameter.setHasAdjustCheck(true);
			parameter.setQueryCentralized(false);// 不集中查询
			parameter.setAdjustValueMap(adjustValueMap);
			parameter.setSubmitValueMap(submitValueMap);
			parameter.setCalcParameter(new CalcMemberParameter(modelId, members, types, hasQuerySetRule, businessModelId));
			return new QueryBalanceImpl(parameter).queryMemberBalance();
		} catch (KDBizException ex) {
			// EB090002 is rethrown as a new KDBizException built from the message alone. Every
			// other business error is logged and becomes an empty result, so callers cannot tell a
			// failure from "no balances".
			if ("EB090002".equals(ex.getErrorCode().getCode())) {
				throw new KDBizException(ex.getMessage());
			} else {
				log.error("adjustment check error", ex);
				return balances;
			}

		} catch (Exception ex) {
			log.error("adjustment check error", ex);
			return balances;
		}

	}

	/**
	 * Orders member maps by bill number first, then by time. It sorts the caller's list in place.
	 */
	private void sortMembersByPeriod(Long modelId, List<Map<String, String>> members) {
		// 排序规则: billNumber > year > period

		// 年度期间维度是在eb还是在fi
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
		// The model decides which time dimensions are compared. An EB-based model compares Year
		// then Period; any other model compares only BudgetPeriod.
		boolean modelByEB = modelCacheHelper.getModelobj().isModelByEB();
		// Collections.sort is stable, so members whose keys compare equal keep their original
		// relative order.
		Collections.sort(members, (map1, map2) -> {
			int result = 0;
			String billNumber1;
			String billNumber2;
			billNumber1 = map1.get("billNumber");
			billNumber2 = map2.get("billNumber");

			if (StringUtils.equals(billNumber1, billNumber2)) {
				// billNumber 相同，按照年度期间排序
				if (modelByEB) {
					String year1 = map1.get(SysDimensionEnum.Year.getNumber());
					String year2 = map2.get(SysDimensionEnum.Year.getNumber());
					String period1 = map1.get(SysDimensionEnum.Period.getNumber());
					String period2 = map2.get(SysDimensionEnum.Period.getNumber());
					// Year is compared only when both maps have a year, and Period breaks ties
					// only when both have a period. If either year is missing but both periods
					// exist, the period alone decides. Otherwise the pair counts as equal.
					if (StringUtils.isNotEmpty(year1) && StringUtils.isNotEmpty(year2)) {
						// 都有年度，先比年度，再比期间
						result = year1.compareTo(year2);
						if (result == 0 && StringUtils.isNotEmpty(period1) && StringUtils.isNotEmpty(period2)) {

							result = period1.compareTo(period2);
						}
					} else if (StringUtils.isNotEmpty(period1) && StringUtils.isNotEmpty(period2)) {
						result = period1.compareTo(period2);
					}
				} else {
					// 按预算期间排序
					String budgetPeriod1 = map1.get(SysDimensionEnum.BudgetPeriod.getNumber());
					String budgetPeriod2 = map2.get(SysDimensionEnum.BudgetPeriod.getNumber());
					if (StringUtils.isNotEmpty(budgetPeriod1) && StringUtils.isNotEmpty(budgetPeriod2)) {
						result = budgetPeriod1.compareTo(budgetPeriod2);
					}
				}

			} else {
				// Different bill numbers are ordered lexicographically by the bill number string.
				// The time fields are not consulted.
				result = billNumber1.compareTo(billNumber2);
			}

			return result;
		});
	}

	/**
	 * Adds the actual-occurrence control-rule switch. Unlike the adjust-check overload, every
	 * failure other than EB090002 becomes a generic localized "query balance error" exception.
	 */
	public Collection<IBudgetBalance> queryBalance(Long modelId, List<Map<String, String>> members,
												   Collection<String> types, boolean hasQuerySetRule, boolean hasQueryActControlRule) {
		// 检查成员组合数量是否超过限制
		this.checkMemberSize(members);

		Collection<IBudgetBalance> balances = new ArrayList<>();
		try {
			if (IDUtils.isNull(modelId) || members == null || members.isEmpty()) {
				return balances;
			}
			IControlParameter parameter = new ControlParameter();
			parameter.setQueryCentralized(false);// 不集中查询
			parameter.setHasQueryActControlRule(hasQueryActControlRule); // 设置是否要查询实际发生控制规则
			parameter.setCalcParameter(new CalcMemberParameter(modelId, members, types, hasQuerySetRule));
			return new QueryBalanceImpl(parameter).queryMemberBalance();
		} catch (KDBizException ex) {
			// EB090002 passes through with its original message. Any other business error is
			// logged and replaced by the generic message below.
			if ("EB090002".equals(ex.getErrorCode().getCode())) {
				throw new KDBizException(ex.getMessage());
			} else {
				log.error("query members balance by control rule error", ex);
				// The message is loaded through ResManager by key BgControlCallerImpl_0, so
				// callers see localized text instead of the underlying cause.
				throw new KDBizException(ResManager.loadKDString("查询可用预算余额异常，请联系管理员。", "BgControlCallerImpl_0", "epm-eb-business", new Object[0]));
			}
		} catch (Exception ex) {
			log.error("query members balance by control rule error", ex);
			throw new KDBizException(ResManager.loadKDString("查询可用预算余额异常，请联系管理员。", "BgControlCallerImpl_0", "epm-eb-business", new Object[0]));
		}
	}

	/**
	 * Fills the remaining flags with isNotFillPeriod false and isDefaultZero true before reaching
	 * the full overload.
	 */
	public Collection<IBudgetBalance> queryBalance(Long modelId, List<Map<String, String>> members,
												   Collection<String> types, boolean hasQuerySetRule, boolean hasQueryActControlRule, Long businessModelId,
												   boolean isNoCtrlException) {
		return queryBalance(modelId, members, types, hasQuerySetRule, hasQueryActControlRule, false, businessModelId, true, isNoCtrlException);
	}

	/**
	 * 当前规则的控制项，单据关联的预算项目，按维度组合 查询余额
	 *
	 * @param modelId                  模型ID
	 * @param members                  成员组合
	 * @param hasQuerySetRule          是否查询设置规则
	 * @param hasQueryActControlRule   是否实际发生查询规则
	 * @param businessModelId          业务模型
	 * @return 余额集合
	 */
	@SdkDeprecated
	public Collection<IBudgetBalance> queryBalance(Long modelId, List<Map<String, String>> members,
			Collection<String> types, boolean hasQuerySetRule, boolean hasQueryActControlRule, Long businessModelId) {
		// Delegation chain: this adds isNotFillPeriod false, the next adds isDefaultZero true,
		// then isNoCtrlException false, and it ends in the nine-argument overload.
		return queryBalance(modelId, members, types, hasQuerySetRule, hasQueryActControlRule, false, businessModelId);
	}

	/**
	 * 当前规则的控制项，单据关联的预算项目，按维度组合 查询余额
	 *
	 * @param modelId                  模型ID
	 * @param members                  成员组合
	 * @param hasQuerySetRule          是否查询设置规则
	 * @param hasQueryActControlRule   是否实际发生查询规则
	 * @param isNotFillPeriod          是否不填充期间
	 * @param businessModelId          业务模型
	 * @return 余额集合
	 */
	public Collection<IBudgetBalance> queryBalance(Long modelId, List<Map<String, String>> members,
			Collection<String> types, boolean hasQuerySetRule, boolean hasQueryActControlRule, boolean isNotFillPeriod,
			Long businessModelId) {
		// Adds isDefaultZero true.
		return queryBalance(modelId, members, types, hasQuerySetRule, hasQueryActControlRule, isNotFillPeriod,
				businessModelId, true);
	}

	public Collection<IBudgetBalance> queryBalance(Long modelId, List<Map<String, String>> members,
			Collection<String> types, boolean hasQuerySetRule, boolean hasQueryActControlRule, boolean isNotFillPeriod,
			Long businessModelId, boolean isDefaultZero) {
		// Adds isNoCtrlException false.
		return queryBalance(modelId, members, types, hasQuerySetRule, hasQueryActControlRule, isNotFillPeriod,
				businessModelId, isDefaultZero, false);
	}

	/**
	 * Fullest member-balance query. Every flag is set explicitly on the parameter, and errors are
	 * handled the same way as in the hasQueryActControlRule overload.
	 */
	public Collection<IBudgetBalance> queryBalance(Long modelId, List<Map<String, String>> members,
			Collection<String> types, boolean hasQuerySetRule, boolean hasQueryActControlRule, boolean isNotFillPeriod,
			Long businessModelId, boolean isDefaultZero, boolean isNoCtrlException) {
		// 检查成员组合数量是否超过限制
		this.checkMemberSize(members);

		Collection<IBudgetBalance> balances = new ArrayList<>();
		try {
			if (IDUtils.isNull(modelId) || members == null || members.isEmpty()) {
				return balances;
			}
			IControlParameter parameter = new ControlParameter();
			// These three flags are passed through unchanged. Their effect on the result lives in
			// QueryBalanceImpl.
			parameter.setNoCtrlException(isNoCtrlException);
			parameter.setDefaultZero(isDefaultZero);
			parameter.setQueryCentralized(false);// 不集中查询
			parameter.setHasQueryActControlRule(hasQueryActControlRule);// 设置是否要查询实际发生控制规则
			parameter.setNotFillPeriod(isNotFillPeriod);
			parameter.setCalcParameter(
					new CalcMemberParameter(modelId, members, types, hasQuerySetRule, businessModelId));
			return new QueryBalanceImpl(parameter).queryMemberBalance();
		} catch (KDBizException ex) {
			if ("EB090002".equals(ex.getErrorCode().getCode())) {
				throw new KDBizException(ex.getMessage());
			} else {
				log.error("query members balance by control rule error", ex);
				throw new KDBizException(ResManager.loadKDString("查询可用预算余额异常，请联系管理员。", "BgControlCallerImpl_0", "epm-eb-business", new Object[0]));
			}
		} catch (Exception ex) {
			log.error("query members balance by control rule error", ex);
			throw new KDBizException(ResManager.loadKDString("查询可用预算余额异常，请联系管理员。", "BgControlCallerImpl_0", "epm-eb-business", new Object[0]));
		}
	}

	/**
	 * 当前规则的控制项，单据关联的预算项目，按维度组合 查询余额，判断预占后余额
	 * 
	 * @param modelId                模型ID
	 * @param members                成员组合
	 * @param hasQuerySetRule        是否查询设置规则
	 * @param hasQueryActControlRule 是否实际发生查询规则
	 * @param submitValueMap         预算提交金额
	 * @return 余额集合
	 */
	public Collection<IBudgetBalance> queryBalance(Long modelId, List<Map<String, String>> members,
			Collection<String> types, boolean hasQuerySetRule, boolean hasQueryActControlRule,
			Map<String, BigDecimal> submitValueMap) {
		// 检查成员组合数量是否超过限制
		this.checkMemberSize(members);

		Collection<IBudgetBalance> balances = new ArrayList<>();
		try {
			if (IDUtils.isNull(modelId) || members == null || members.isEmpty()) {
				return balances;
			}
			// Logs the submit amounts as JSON before building the parameter.
			log.info("query members balance by control rule and budget occupation submitValueMap "
					+ JSONUtils.toString(submitValueMap));
			IControlParameter parameter = new ControlParameter();
			parameter.setQueryCentralized(false);// 不集中查询
			parameter.setHasQueryActControlRule(hasQueryActControlRule);// 设置是否要查询实际发生控制规则
			// Always on in this variant, alongside the caller's own hasQueryActControlRule. The
			// submit amounts are passed so the engine can report balances as they would stand
			// after occupation.
			parameter.setHasQueryActControlRuleByBudOcc(true); // 手工预占求余额需要查
			parameter.setSubmitValueMap(submitValueMap);
			parameter.setCalcParameter(new CalcMemberParameter(modelId, members, types, hasQuerySetRule));
			return new QueryBalanceImpl(parameter).queryMemberBalance();
		} catch (KDBizException ex) {
			if ("EB090002".equals(ex.getErrorCode().getCode())) {
				throw new KDBizException(ex.getMessage());
			} else {
				log.error("query members balance by control rule and budget occupation error", ex);
				throw new KDBizException(ResManager.loadKDString("查询可用预算余额异常，请联系管理员。", "BgControlCallerImpl_0", "epm-eb-business", new Object[0]));
			}
		} catch (Exception ex) {
			log.error("query members balance by control rule and budget occupation error", ex);
			throw new KDBizException(ResManager.loadKDString("查询可用预算余额异常，请联系管理员。", "BgControlCallerImpl_0", "epm-eb-business", new Object[0]));
		}

	}

	/**
	 * 当前规则的控制项，单据关联的预算项目，按维度组合 查询余额，判断预占后余额
	 * 
	 * @param modelId                模型ID
	 * @param members                成员组合
	 * @param hasQuerySetRule        是否查询设置规则
	 * @param hasQueryActControlRule 是否实际发生查询规则
	 * @param businessModelId        业务模型ID
	 * @param submitValueMap         预算提交金额
	 * @return 余额集合
	 */
	public Collection<IBudgetBalance> queryBalance(Long modelId, List<Map<String, String>> members,
			Collection<String> types, boolean hasQuerySetRule, boolean hasQueryActControlRule, Long businessModelId,
			Map<String, BigDecimal> submitValueMap) {
		// 检查成员组合数量是否超过限制
		this.checkMemberSize(members);

		Collection<IBudgetBalance> balances = new ArrayList<>();
		try {
			if (IDUtils.isNull(modelId) || members == null || members.isEmpty()) {
				return balances;
			}
			log.info("query members balance by control rule and budget occupation submitValueMap "
					+ JSONUtils.toString(submitValueMap));
			IControlParameter parameter = new ControlParameter();
			parameter.setQueryCentralized(false);// 不集中查询
			parameter.setHasQueryActControlRule(hasQueryActControlRule);// 设置是否要查询实际发生控制规则
			// Always enabled for occupation-based balance queries, whatever the caller passes for
			// hasQueryActControlRule.
			parameter.setHasQueryActControlRuleByBudOcc(true); // 手工预占求余额需要查
			parameter.setSubmitValueMap(submitValueMap);
			parameter.setCalcParameter(
					new CalcMemberParameter(modelId, members, types, hasQuerySetRule, businessModelId));
			return new QueryBalanceImpl(parameter).queryMemberBalance();
		} catch (KDBizException ex) {
			if ("EB090002".equals(ex.getErrorCode().getCode())) {
				throw new KDBizException(ex.getMessage());
			} else {
				log.error("query members balance by control rule and budget occupation error", ex);
				throw new KDBizException(ResManager.loadKDString("查询可用预算余额异常，请联系管理员。", "BgControlCallerImpl_0", "epm-eb-business", new Object[0]));
			}
		} catch (Exception ex) {
			log.error("query members balance by control rule and budget occupation error", ex);
			throw new KDBizException(ResManager.loadKDString("查询可用预算余额异常，请联系管理员。", "BgControlCallerImpl_0", "epm-eb-business", new Object[0]));
		}

	}

	/**
	 * Called first by every member-based query. The limit comes from
	 * LimitingUtils.getControlBalanceLimiting. If it is exceeded, a warning is logged and a
	 * KDBizException is thrown whose localized text includes the limit.
	 */
	private void checkMemberSize(Collection<Map<String, String>> members) {
		// 检查成员组合数量是否超过限制
		int limitingSize = LimitingUtils.getControlBalanceLimiting();
		// Because this runs outside the callers' try blocks, an over-limit request always fails
		// with this message rather than the generic error or an empty list.
		if (LimitingUtils.isLimiting(members, limitingSize)) {
			String msg = ResManager.loadResFormat("预算余额查询的维度成员组合参数超出最大限制(%1)条。",
					"BgControlCallerImpl_1", "epm-eb-business", new Object[] { limitingSize });
			log.warn(msg);
			throw new KDBizException(msg);
		}
	}

	/**
	 * 释放分录预算
	 * 
	 * @param entityNumber 单据标识
	 * @param bizId        业务对象ID(单据ID)
	 * @param entryId      分录ID
	 */
	@Override
	public void releaseEntryBudget(String entityNumber, String bizId, String entryId) {

		// Runs with no parameter validation and without switching the standard flag off. This
		// differs from the per-entry branch of closeBudget(List), though both end in
		// CloseBudgetImpl.closeBudget.
		IControlParameter parameter = new ControlParameter();
		parameter.setCalcParameter(new CalcEntryIdParameter(entityNumber, bizId, entryId));
		writeControlLog(parameter, "releaseEntryBudget");
		new CloseBudgetImpl(parameter).closeBudget();
	}

	/**
	 * 预算回滚，未传入请求ID时使用当前请求的traceId
	 * 
	 * @param entityNumber 	单据标识
	 * @param bizIds 		单据ID集合
	 * @param requestId 	预算请求ID
	 */
	@Override
	public void budgetRollBack(String entityNumber, Set<String> bizIds, String requestId){

		IControlParameter parameter = new ControlParameter();
		// Only null is replaced by the current request's trace id; an empty string is passed
		// through as given. So a rollback and a success mark issued without an id in the same
		// request target the same id.
		if (requestId == null) {
			requestId = RequestContext.get().getTraceId();
		}
		parameter.setCalcParameter(new CalcBizIdSetParameter(entityNumber, bizIds, requestId));
		// The entity number, id set and request id are bundled into one calc parameter;
		// BudgetTransactionImpl.rollBack does the work.
		new BudgetTransactionImpl(parameter).rollBack();
	}

	/**
	 * 标记预算事务成功，未传入请求ID时使用当前请求的traceId
	 *
	 * @param entityNumber	单据标识
	 * @param bizIds 		单据ID集合
	 * @param requestId 	预算请求ID
	 */
	@Override
	public void requestSuccess(String entityNumber, Set<String> bizIds, String requestId){
		IControlParameter parameter = new ControlParameter();
		// Same trace-id fallback as budgetRollBack, so both calls agree on the request id when
		// neither is given one.
		if (requestId == null) {
			requestId = RequestContext.get().getTraceId();
		}
		parameter.setCalcParameter(new CalcBizIdSetParameter(entityNumber, bizIds, requestId));
		// Marks the transaction for the given bills and request as successful through
		// BudgetTransactionImpl.
		new BudgetTransactionImpl(parameter).requestSuccess();
	}

	/**
	 * Shared builder for occupationBudget and executeBudget. It validates the maps, logs them
	 * under the operation name, turns off the standard flag, picks occupation or execute control,
	 * and attaches the maps, write-off data, upstream id, delete-entry flag and applier. It does
	 * not set negative occupation.
	 */
	private IControlParameter getControlParameter(List<Map<String, Object>> bizObjMaps, String operation,
			String upstreamId, Boolean isdelEntry, List<Map<String, Object>> writeoffMaps, String budgetappliernumber) {
		checkBizParam(bizObjMaps);
		IControlParameter parameter = new ControlParameter();
		writeControlLog(parameter, bizObjMaps, operation);
		parameter.getControlManager().setStandard(false);

		// 启用预占、执行控制
		if ("occupationBudget".equals(operation)) {
			// Only the exact string "occupationBudget" selects occupation. Any other value, such
			// as "executeBudget", selects execute control.
			parameter.getControlManager().setOccupation(true);// 预占控制
		} else {
			parameter.getControlManager().setExecute(true);// 执行预算控制
		}

		// The write-off maps go into the calc parameter together with the bill maps and may be
		// null when the caller has none.
		parameter.setCalcParameter(new CalcObjectParameter(bizObjMaps, writeoffMaps));
		parameter.setOperation(operation);

		// 上游单据ID非空
		if (upstreamId != null) {
			// Any non-null upstream id is set here, including an empty one.
			parameter.getDataManager().setUpstreamId(upstreamId);
		}

		parameter.getControlManager().setDelEntry(isdelEntry);
		// 设置申请人
		parameter.setApplier(budgetappliernumber);
		// The parameter is returned without running an engine, so callers can adjust more flags
		// first, as occupationBudget does for negative occupation.
		return parameter;
	}

	/**
	 * Query fields for a bill come straight from QueryFieldByBill.queryFieldByDefault with fixed
	 * flags true and false. No parameter object is built.
	 */
	@Override
	public Set<String> getQueryField(String entityNumber) {
		return QueryFieldByBill.queryFieldByDefault(entityNumber, true, false);
	}

	/**
	 * 预扣预算
	 *
	 * @param dynamicObject
	 * @param operation
	 * @return 预扣结果
	 */
	@Override
	public List<Map<String, Object>> preDeductBudget(DynamicObject dynamicObject, String operation) {
		// Validates the object and operation, turns on balance validation, and returns the per-row
		// maps produced by PreDeductBudgetImpl.preDeduct.
		checkBizParam(dynamicObject);
		checkBizParam(operation);

		IControlParameter parameter = new ControlParameter();
		parameter.setCalcParameter(new CalcObjectParameter(dynamicObject, operation));
		parameter.getControlManager().setValidBalance(true);
		return new PreDeductBudgetImpl(parameter).preDeduct();
	}
}
