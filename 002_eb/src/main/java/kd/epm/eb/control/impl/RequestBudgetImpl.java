/*
 * Runs a bill's budget occupation or execution request. It validates the parameter, applies
 * bill-specific checks, reads the entity's registration settings and matches a control process
 * scheme. It then checks idempotency, logs the process timing, condition and range, loads the
 * budget models, resolves source bills and hands the calculation to a CalcControl through lock.
 * Each early exit sets a code on the parameter's result object and returns that object. In
 * finally, the collected stats are logged and saved, and balance detail logs are added only when a
 * CalcControl was created.
 */
package kd.epm.eb.control.impl;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.flex.FlexBDValueCondition;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.enums.BillFieldTypeEmum;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.BizOrgUnit;
import kd.epm.eb.common.resource.ControlException;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.eums.ControlLogTypeEnum;
import kd.epm.eb.control.eums.ControlResultEnum;
import kd.epm.eb.control.face.IControlParameter;
import kd.epm.eb.control.face.IControlResult;
import kd.epm.eb.control.impl.calc.CalcControl;
import kd.epm.eb.control.impl.model.BgControlData;
import kd.epm.eb.control.utils.BgControlLogAddUtils;
import kd.epm.eb.control.utils.BgControlLogUtils;
import kd.epm.eb.control.utils.BgControlProcessUtils;
import kd.epm.eb.control.utils.BgControlRecordUtils;
import kd.epm.eb.control.utils.BgRegisterUtils;

/**
 * @desc 预占,执行-单据
 */
public class RequestBudgetImpl extends AbstractControlImpl {
	private static final Log log = LogFactory.getLog(RequestBudgetImpl.class);
	public RequestBudgetImpl(IControlParameter _parameter) {
		super(_parameter);
	}

	// 预占,执行
	public IControlResult requestBudget() {
		//获取控制方案
		//获取控制模型信息
		//判断是否需要控制，如果控制：调用结果查询数据，最后进行数据计算，操作控制结果，作为总结，直接返回并更新源
		getStats().addInfo("begin requestBudget.");
		// Resets the stats' log collections to null before this run starts adding details to them.
		getStats().setLogs(null);
		getStats().setControllogs(null);
		//底层特殊异常
		boolean isBeforeException = true;
		// 创建计控子类
		CalcControl calc = null;
		// Declared outside the try so the save callback in finally can read them; both stay null
		// when the method exits or throws before they are created.
		BgControlData controlData = null;
		try {
			//基础信息检查
			IControlParameter parameter = getParameter();
			// Both guards call ControlException.errorControlParameter() and then return null.
			if (parameter == null) {
				ControlException.errorControlParameter();
				return null;
			}
			if (parameter.getCalcParameter() == null || !parameter.getCalcParameter().check()) {
				ControlException.errorControlParameter();
				return null;
			}
			
			// 单据的特殊检查
			if(!specialCheck(parameter.getEntityNumber(), parameter.getBizObj()) ){
				// A bill rejected by specialCheck ends as DONTCONTROL with code "dont-control-fm",
				// before any process log detail is written.
				parameter.getResult().setResult(ControlResultEnum.DONTCONTROL);
				getParameter().getResult().setCode("dont-control-fm");
				return getParameter().getResult();
			}
			
			//设置再次占用标识
			String props[] = BgRegisterUtils.queryRegisterBizUnit(getParameter().getEntityNumber());
			parameter.getControlManager().setOccAgain(BgRegisterUtils.isOccAgain(props));

			parameter.getControlManager().setDeductByEntry(BgRegisterUtils.isDeductByEntry(props));
			//检查档案设置
			BgRegisterUtils.checkHasDefaultSet(parameter,props,getStats());
			Object[] objProps = BgRegisterUtils.getBizUnit(getStats(), getParameter(), props);

			BgRegisterUtils.checkDefaultProps(getStats(),objProps,props);

			// getBizUnit returns the org unit at index 0 and the business time at index 1;
			// checkDefaultProps runs on them before these casts.
			BizOrgUnit bizOrgUnit = (BizOrgUnit) objProps[0];
			Date bizTime = (Date) objProps[1];

			controlData = new BgControlData(BgRegisterUtils.isMultiControl(props),bizOrgUnit,
					bizTime,getStats());

			//检查是否需要控制
			if(!isControl(getManagerParam(bizOrgUnit)))
			{
				// Three exits below use the same code "dont-control-process-scheme": control not
				// enabled for the org unit, no matching process, and neither execution nor
				// occupation. The code alone does not tell them apart.
				BgControlLogUtils.addDetail(getStats(),ControlLogTypeEnum.CONTROLPROCESSADD,0,null,ResManager.loadKDString("未匹配到启用的控制过程方案。","ControlLog_NoProcessScheme","epm-eb-business",new Object[0]),null,false);
				BgControlLogUtils.addDetail(getStats(),ControlLogTypeEnum.CONTROLRESULT,0,null,ResManager.loadKDString("不控制","ControlLog_DontControl","epm-eb-business",new Object[0]),null,false);
				getParameter().getResult().setResult(ControlResultEnum.DONTCONTROL);
				getParameter().getResult().setCode("dont-control-process-scheme");
				return getParameter().getResult();
			}

			if(isShowBeyondMessage(getManagerParam(bizOrgUnit)))
			{
				getParameter().getResult().setShowBeyondMessage(true);
			}

			//加载控制过程
			BgControlProcessUtils.queryProcessSet(getParameter(),controlData,
					getParentOrgIds(controlData), getStats());
			// queryProcessSet fills controlData's process map; a null or empty map means no scheme
			// matched the org unit or its parent orgs.
			if(controlData.getProcess() == null || controlData.getProcess().isEmpty()){
				getStats().addInfo("not suit control processes");
				BgControlLogUtils.addDetail(getStats(),ControlLogTypeEnum.CONTROLPROCESSADD,0,null,ResManager.loadKDString("未匹配到启用的控制过程方案。","ControlLog_NoProcessScheme","epm-eb-business",new Object[0]),null,false);
				BgControlLogUtils.addDetail(getStats(),ControlLogTypeEnum.CONTROLRESULT,0,null,ResManager.loadKDString("不控制","ControlLog_DontControl","epm-eb-business",new Object[0]),null,false);
				getParameter().getResult().setResult(ControlResultEnum.DONTCONTROL);
				getParameter().getResult().setCode("dont-control-process-scheme");
				return getParameter().getResult();
			}


			//默认检查幂等性
			parameter.setCheckIdempotent(true);
			//如果支持再次占用且是执行，则标识不需要检查幂等性
			if (parameter.getControlManager().canOccAgain() &&
					parameter.getControlManager().isExecute()) {
				// For example, an entity registered for re-occupation that is executing skips the
				// duplicate-record check, while an occupation request on the same entity still
				// performs it.
				parameter.setCheckIdempotent(false);
			}

			//检查是否执行或者是相同操作的占用记录
			if (BgControlRecordUtils
					.checkIdempotent(getParameter(), getStats())) {
				BgControlLogUtils.addDetail(getStats(),ControlLogTypeEnum.CONTROLRESULT,0,null,ResManager.loadKDString("单据已有执行或相同操作的占用记录。","ControlLog_CheckIdempotent","epm-eb-business",new Object[0]),null,false);
				// This exit leaves the result enum as it was and only sets the code.
				getParameter().getResult().setCode("success-check-idempotent");
				return getParameter().getResult();
			}

			//如果既不是执行也不是占用则返回
			if (!getParameter().getControlManager().isExecute() &&
					!getParameter().getControlManager().isOccupation()) {
				getStats().addInfo("not control value prop!" + getParameter().getBizId());
				BgControlLogUtils.addDetail(getStats(),ControlLogTypeEnum.CONTROLPROCESSADD,0,null,ResManager.loadKDString("未匹配到启用的控制过程方案。","ControlLog_NoProcessScheme","epm-eb-business",new Object[0]),null,false);
				BgControlLogUtils.addDetail(getStats(),ControlLogTypeEnum.CONTROLRESULT,0,null,ResManager.loadKDString("不控制","ControlLog_DontControl","epm-eb-business",new Object[0]),null,false);
				getParameter().getResult().setResult(ControlResultEnum.DONTCONTROL);
				getParameter().getResult().setCode("dont-control-process-scheme");
				return getParameter().getResult();
			}

			//进入主体
			String controltype;
			String oper;
			// Execution is tested first, so when both the execute and occupation flags are set the
			// execution path is taken. A negative occupation during execution is reported through
			// errNegativeExecute.
			if(getParameter().getControlManager().isExecute()) {
				if (getParameter().getControlManager().isNegativeOcc()) {
					//如果正执行，报错。
					ControlException.errNegativeExecute();
					return getParameter().getResult();
				}
				controltype = BillFieldTypeEmum.RUNOPERATION.getName();
				// The matched process supplies the operation key, and getBizRegName resolves its
				// display name for the log entry.
				oper = (String) controlData.getProcess().get("controlprocess.entryentity.runoperation");
				String operName = BgControlLogUtils.getBizRegName(getParameter().getEntityNumber(),
						oper,BillFieldTypeEmum.RUNOPERATION.getNumber());
				BgControlLogUtils.addDetail(getStats(),ControlLogTypeEnum.CONTROLPROCESSEXECUTE,0,null,
						ResManager.loadResFormat("%1时机：%2","ControlLog_ProcessAdd1","epm-eb-business",new Object[]{controltype,oper,operName}),null,false);
			}
			else {
				controltype = BillFieldTypeEmum.TAKEOPERATION.getName();
				oper = (String) controlData.getProcess().get("controlprocess.entryentity.takeoperation");
				String operName = BgControlLogUtils.getBizRegName(getParameter().getEntityNumber(),
						oper,BillFieldTypeEmum.TAKEOPERATION.getNumber());
				BgControlLogUtils.addDetail(getStats(),ControlLogTypeEnum.CONTROLPROCESSOCC,0,null,
						ResManager.loadResFormat("%1时机：%2 - %3","ControlLog_ProcessAdd","epm-eb-business",new Object[]{controltype,oper,operName}),null,false);
			}

			// The logged condition starts as the localized empty text and is replaced by the
			// process condition string when it is not empty. It is replaced again by the
			// description of the serialized filter when that filter starts with "{" and parses; a
			// parse failure is swallowed and keeps the earlier text.
			String procCondition=ResManager.loadKDString("空","ControlLog_Null","epm-eb-business",new Object[0]);
			if(StringUtils.isNotEmpty((String) controlData.getProcess().get("controlprocess.entryentity.condition"))){
				procCondition=(String) controlData.getProcess().get("controlprocess.entryentity.condition");
			}
			//序列化的过滤条件可解析时，以其描述覆盖条件文本
			String seqfilter = (String) controlData.getProcess().get("controlprocess.entryentity.serqfilter");
			if(StringUtils.isNotEmpty(seqfilter) && seqfilter.startsWith("{")){
				try{
					FlexBDValueCondition fc = SerializationUtils.fromJsonString(seqfilter,FlexBDValueCondition.class);
					procCondition=fc.getDescription().getLocaleValue();
				}
				catch(Throwable e){

				}

			}
			BgControlLogUtils.addDetail(getStats(),ControlLogTypeEnum.CONTROLPROCESSCONDITION,0,null,
					procCondition,null,false);

			// Logs the number and name of the org that the matched process is attached to.
			BgControlLogUtils.addDetail(getStats(),ControlLogTypeEnum.CONTROLPROCESSRANGE,0,null,
					ResManager.loadResFormat("业务单元：%1 - %2","ControlLog_ProcessOrg","epm-eb-business",
							new Object[]{controlData.getProcess().get("org.number"),controlData.getProcess().get("org.name")}),null,false);

			//加载控制模型
			Collection<BizModel> models = getParameter().getBizUtils().queryModel(bizTime,true);
			models = getParameter().getBizUtils().filterModel(models,controlData);
			// When no model matches bizTime and controlData, the result is PASS with code
			// "success-no-model", no CalcControl is created, and finally adds no balance logs.
			if(models==null || models.isEmpty()){
				getStats().addInfo("not control model!" + getParameter().getBizId());
				getParameter().getResult().setCode("success-no-model");
				getParameter().getResult().setResult(ControlResultEnum.PASS);
			}
			else{
				controlData.setBizModels(models);
				//检查数据状态
				if(StringUtils.isEmpty(getParameter().getDataManager().getUpstreamId()))
				{

					// Source bills are looked up only when there is no upstream id and no source
					// unit is already set; an empty lookup only adds an info line, and checkSource
					// still runs.
					if(getParameter().getDataManager().getSourceBizUnit()== null)
					{
						//获取上游数据
						Map<String,HashSet<Long>> sourceBills = getSourceBillsV2(models,getParameter(), controlData.getStats());
						if(sourceBills!=null && !sourceBills.isEmpty()){
							getParameter().getDataManager().setSourceBizUnit(sourceBills);
						}
						else{
							//未找到源头
							getStats().addInfo("not find source bizId.");
						}
					}
					//检查源头
					checkSource();
				}
				else{
					getStats().addInfo("has upstreamId. upstreamId = " + getParameter().getDataManager().getUpstreamId());
				}

				getStats().add("begin-CalcControl");

				// 创建计控子类
				calc = CalcControl.getInterface(controlData);
				// The calc needs the parameter and the filtered models before lock runs the
				// occupation or execution calculation.
				calc.setParameter(getParameter());
				calc.setModels(models);
				// 占用/执行数据计算
				lock(calc);
			}
			// Cleared only once the main path has finished, so a KDBizException from checkResult
			// is rethrown without the extra error detail.
			isBeforeException=false;
			checkResult(getParameter());

		} catch (KDBizException e) {
			if(isBeforeException)
			{
				// Records the exception message as an error-level control result (level 2) before
				// rethrowing.
				BgControlLogUtils.addDetail(getStats(),ControlLogTypeEnum.CONTROLRESULT,2,null,e.getMessage(),null,false);
			}
			throw e;
		}finally {
			getStats().addInfo("end requestBudget.");
			log.info(getStats().toString());
			// Copied into effectively final locals so the lambda below can capture them.
			CalcControl _calc = calc;
			BgControlData _controlData = controlData;
			BgControlLogUtils.finishInfo(getStats(),log);
			// Balance detail logs are built inside the save callback. A failure there is logged
			// and swallowed, so it does not replace the request's result or a pending exception.
			BgControlLogUtils.saveDetailLog(getParameter().getGlobalId(),getStats(),log,f -> {
				if (_calc != null) {
					try {
						BgControlLogAddUtils
								.addDetailBalanceLogs(getStats(), false, _calc.getControlParams(),
										_calc.getFilterControlParams(), _calc.getHistoryRecords(),
										getParameter(), _controlData);
					} catch (Throwable e) {
						log.info("", e);
					}
				}
			});
		}

		// Reached after the main path or after checkResult, and returns the same result object
		// that the early exits return.
		return getParameter().getResult();
	}

	/**
	 * 目前单据需要进行特殊控制判断，因此增加此方法。
	 * 研发项目资金来源单据，根据资金分录行进行判断。
	 * 研发项目立项申请单上数据，根据基金来源行进行判断。
	 */
	protected boolean specialCheck(String entityNumber,DynamicObject bill)
	{
		// Without an entity number or a bill there is nothing to inspect, so control goes ahead.
		if(StringUtils.isEmpty(entityNumber) || bill == null)
		{
			return true;
		}
		//单据--研发立项申请
		if("pmas_pro_approval".equals(entityNumber))
		{
			// For the approval bill, an empty fundsourceentry collection stops control. A value
			// that is not a collection, including null, falls through to true.
			Object obj = bill.get("fundsourceentry");
			if(obj instanceof DynamicObjectCollection)
			{
				DynamicObjectCollection entry = (DynamicObjectCollection)obj;
				if(entry.isEmpty())
				{
					getStats().addInfo(entityNumber+" fundsourceentry is null. is not control.");
					return false;
				}
			}
		}
		else if("pmas_projfundsource".equals(entityNumber))
		{
			// The fund source bill follows the same rule on its fundentry collection.
			Object obj = bill.get("fundentry");
			if(obj instanceof DynamicObjectCollection)
			{

				DynamicObjectCollection entry = (DynamicObjectCollection)obj;
				if(entry.isEmpty())
				{
					getStats().addInfo(entityNumber+" fundentry is null. is not control.");
					return false;
				}
			}

		}

		return true;
	}

	@Override
	protected void checkResult(IControlParameter parameter) {
		// Only delegates to the parent check; it is the final step of requestBudget after a
		// successful main path.
		super.checkResult(parameter);
	}
}
