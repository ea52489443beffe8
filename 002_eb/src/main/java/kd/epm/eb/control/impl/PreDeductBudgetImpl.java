/*
 * Runs a budget pre-deduction check for one bill and returns, without deducting, one row map per
 * control parameter describing the budget position. preDeduct validates the parameter, resolves
 * the bill's business unit and time from its registration, picks models and control processes, and
 * rejects bills already deducted. It then lets CalcControl compute control parameters. These are
 * turned into flat maps keyed by fixed names plus budget_ and actual_ dimension keys built by the
 * two key helpers. Statistics gathered along the way are logged when the method ends, whether it
 * returns or throws.
 */
package kd.epm.eb.control.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.BizOrgUnit;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.resource.ControlException;
import kd.epm.eb.control.face.IControlParam;
import kd.epm.eb.control.face.IControlParameter;
import kd.epm.eb.control.impl.calc.CalcControl;
import kd.epm.eb.control.impl.model.BgControlData;
import kd.epm.eb.control.impl.model.BgControlSetting;
import kd.epm.eb.control.impl.model.ControlParamType;
import kd.epm.eb.control.utils.BgControlProcessUtils;
import kd.epm.eb.control.utils.BgControlRecordUtils;
import kd.epm.eb.control.utils.BgRegisterUtils;

/**
 * 预算预扣
 */
public class PreDeductBudgetImpl extends AbstractControlImpl {

    private static final Log log = LogFactory.getLog(PreDeductBudgetImpl.class);


    /**
     * The parameter goes to the base class and is read back through getParameter throughout
     * preDeduct.
     */
    public PreDeductBudgetImpl(IControlParameter parameter) {
        super(parameter);
    }

    /**
     * key拼接
     */
    private String split = "_";


    /**
     * 预扣
     *
     * @return java.util.List<java.util.Map < java.lang.String, java.lang.Object>>
     */
    public List<Map<String, Object>> preDeduct() {

        // Returned unchanged on early exits, so callers get an empty list when validation, process
        // lookup or the operation test stops the run.
        List<Map<String, Object>> results = new ArrayList<>();

        getStats().addInfo("begin PreDeductBudget" );
        BgControlData controlData;
        try{

            // 检查参数
            IControlParameter parameter = getParameter();
            // A missing calculation parameter, or one whose check fails, is handled like a missing
            // parameter; if the ControlException call returns instead of throwing, the method ends
            // with the empty list.
            if (parameter == null) {
                ControlException.errorControlParameter();
                return results;
            } else {
                if (parameter.getCalcParameter() == null || !parameter.getCalcParameter().check()) {
                    ControlException.errorControlParameter();
                    return results;
                }
            }

            // 查询单据注册的业务单元属性
            String[] props = BgRegisterUtils.queryRegisterBizUnit(getParameter().getEntityNumber());
            // Index 0 must hold the BizOrgUnit and index 1 the bill Date, as the casts below rely
            // on; checkDefaultProps inspects these values first.
            Object[] objProps = BgRegisterUtils.getBizUnit(getStats(), getParameter(), props);					// 要获取至少两个属性, 组织、单据时间

            // 默认值检查
            BgRegisterUtils.checkDefaultProps(getStats(), objProps, props);

            BizOrgUnit bizOrgUnit = (BizOrgUnit) objProps[0]; 									// 业务单元
            Date bizTime = (Date) objProps[1];												// 单据时间

            // Whether control is multi-dimensional is derived from the registered property names,
            // and that flag decides how models are assigned just below.
            controlData = new BgControlData(BgRegisterUtils.isMultiControl(props),bizOrgUnit, bizTime, getStats());
            // BizModel
            Collection<BizModel> models = getParameter().getBizUtils().queryModel(bizTime, false);				// 查询模型、版本
            models = getParameter().getBizUtils().filterModel(models, controlData);
            if (models == null || models.isEmpty()) { 															// 没有模型、版本
                ControlException.notModelOrVersion();
            } else {
                // With several models under single-dimension control, controlData is given no
                // models; calc still receives the full filtered collection through setModels
                // later, and the empty case continues only if notModelOrVersion returns.
                if(models.size() <= 1 || controlData.isMultiControl() ){					// 只有一个模型，或多维控制时才设置模型
                    controlData.setBizModels(models);
                }
            }

            // ControlProcess
            BgControlProcessUtils.queryProcessSet(getParameter(),controlData,getParentOrgIds(controlData), getStats());
            // No control process for this bill means nothing to check, so the empty list is
            // returned.
            if (controlData.getProcess()== null || controlData.getProcess().isEmpty()) {
                ControlException.notControlProcess(); 									// 没有控制流程
                return results;
            }

            //预占和执行才进入,其他都退出
            if(!getParameter().getControlManager().isExecute() && !getParameter().getControlManager().isOccupation()){
                // Only execution or occupation operations are pre-deducted; any other operation
                // returns the empty list after the noDeductOperation report.
                ControlException.noDeductOperation();
                return results;
            }

            // 校验是否已经扣减过
            if(BgControlRecordUtils.checkIdempotent(getParameter(),getStats())){
                // A bill with an existing deduction record is rejected with a business exception,
                // so callers see the message rather than an empty list.
                throw new KDBizException(ResManager.loadKDString("本单据已发生扣减，无法操作预扣减。",
                        "PreDeductBudgetImpl_0", "epm-eb-business",new Object[0]));
            }
            // 源单维度: 需要查控规则
            if (getParameter().getDataManager().getSourceBizUnit() == null) {
                // Source bills are looked up only when the data manager has none yet, and are
                // stored there for later steps to reuse; an empty lookup is only logged.
                Map<String, HashSet<Long>> sourceBills = getSourceBillsV2(models, getParameter(),controlData.getStats());
                if (sourceBills == null || sourceBills.isEmpty()) {
                    getStats().addInfo("not find source bizId." ); 			// 没有查控规则
                } else {
                    getParameter().getDataManager().setSourceBizUnit(sourceBills); 				// 查控规则保存起来
                }
            }

            // The calculator receives the parameter and models before handler runs; the normal and
            // filtered control parameters are read from it afterwards.
            CalcControl calc = CalcControl.getInterface(controlData);			// 控制对象
            calc.setParameter(getParameter());
            calc.setModels(models); 											// BizModel
            calc.handler();

            //获取正常的控制参数
            List<IControlParam> controlParams = calc.getControlParams();
            //获取不需要参与预算控制的控制参数
            List<IControlParam> filterControlParams = calc.getFilterControlParams();
            if(!filterControlParams.isEmpty()){
                // Filtered parameters, which take no part in budget control, are appended after
                // the normal ones to the list calc returned, so they also appear in the result,
                // but with only the common fields.
                controlParams.addAll(filterControlParams);
            }

            //把所有业务模型id,放入一个集合,然后根据id一次性获取业务模型;避免循环;
            Set<Long> businessModelIds = controlParams.stream().map(k -> k.getBizModel().getControlBusModelId()).collect(Collectors.toSet());
            Map<Object, DynamicObject> bussnessmodelMap = BusinessDataServiceHelper.loadFromCache(businessModelIds.toArray(new Long[0]), "eb_businessmodel");

            //组装数据;
            for(IControlParam controlParam:controlParams){
                Map<String, Object> retMap = new HashMap<>(16);
                //行号
                Integer entrySeq = controlParam.getEntrySeq();
                if(entrySeq != null){
                    // The row number is stored as a string and the key is left out when the
                    // parameter has no entry sequence.
                    retMap.put("rowindex",String.valueOf(entrySeq));
                }
                //ControlParamType;控制结果
                retMap.put("controlresult",ControlParamType.getTypeByCode(controlParam.getParamType()).getName());
                //只取实体和科目
                //实体
                Member reqEntityMember = controlParam.getReqMember(SysDimensionEnum.Entity.getNumber());
                // Entity and account request members are optional; their keys are absent when the
                // member is not found.
                if(reqEntityMember != null){
                    retMap.put("req_entity_number",reqEntityMember.getNumber());
                    retMap.put("req_entity_name",reqEntityMember.getName());
                }
                //科目
                Member reqAccountMember = controlParam.getReqMember(SysDimensionEnum.Account.getNumber());
                if(reqAccountMember != null){
                    retMap.put("req_account_number",reqAccountMember.getNumber());
                    retMap.put("req_account_name",reqAccountMember.getName());
                }
                //控制模型
                retMap.put("controlmodel_number",controlParam.getBizModel().getNumber());
                retMap.put("controlmodel_name",controlParam.getBizModel().getName());
                //只有正常的控制参数才输出下面的数据
                if("normal".equals(controlParam.getParamType())){
                    //业务模型;根据上面查询好的数据情况,找到业务模型;
                    Long busModelId = controlParam.getBizModel().getControlBusModelId();
                    // A business model id missing from the loaded map yields an empty name instead
                    // of failing.
                    retMap.put("controlbusinessmodel",bussnessmodelMap.containsKey(busModelId) ?
                            bussnessmodelMap.get(busModelId).getString("name") : "");
                    //预算维度<k,v>:约定key的组成规则为:budget_控制维度编码_number/name
                    Map<String, Member> budgetMemberMap  = controlParam.getAllDimMemberMap(true);
                    // Each dimension adds two keys, e.g. an Entity member from the map fetched
                    // with true becomes budget_entity_number and budget_entity_name.
                    for (Map.Entry<String, Member> entry : budgetMemberMap.entrySet()) {
                        Member member = entry.getValue();
                        retMap.put(getBudgetKey(entry.getKey(),"number"), member.getNumber());
                        retMap.put(getBudgetKey(entry.getKey(),"name"), member.getName());
                    }
                    //实际维度<k,v>:约定key的组成规则为:actual_控制维度编码_number/name
                    Map<String, Member> actualMemberMap = controlParam.getAllDimMemberMap(false);
                    for (Map.Entry<String, Member> entry : actualMemberMap.entrySet()) {
                        Member member = entry.getValue();
                        retMap.put(getActualKey(entry.getKey(),"number"), member.getNumber());
                        retMap.put(getActualKey(entry.getKey(),"name"), member.getName());
                    }
                    //控制设置
                    BgControlSetting setting = controlParam.getSetting();
                    //管控方式:SettingType
                    retMap.put("controltype", setting.getSettingType().getName());
                    //允许超支
                    retMap.put("canbeyond",setting.isBeyond());
                    //系数
                    retMap.put("coefficient",setting.getCoefficient());
                    //预算数
                    retMap.put("budget",controlParam.getBudget());
                    //预算调整后的金额
                    retMap.put("realbudget",controlParam.getRealBudget());
                    //实际数
                    retMap.put("actual",controlParam.getActual());
                    //占用数
                    retMap.put("occupation",controlParam.getOccupation());
                    //执行数
                    retMap.put("excute",controlParam.getExecute());
                    //可用余额;
                    retMap.put("balance",controlParam.getBalance());
                    //申请数
                    retMap.put("amount",controlParam.getAmount());
                    //是否超支
                    retMap.put("isbeyond",controlParam.isBeyondBudget());
                    //超支差额
                    retMap.put("beyondbalancevalue",controlParam.getBeyondBalanceValue());
                }
                // Every control parameter adds exactly one map, so the list length equals the
                // number of normal plus filtered parameters.
                results.add(retMap);
            }
        } finally {
            // Runs on every exit, thrown exceptions included, so the end marker and the gathered
            // stats are logged each time.
            getStats().addInfo("end PreDeductBudget" );
            log.info(getStats().toString());
        }

        return results;
    }

    /**
     * 获取预算key;组合成budget_控制维度编码_number/name
     *
     * @param dimNum        dim num
     * @param numberOrName number or name
     * @return java.lang.String
     */
    private String getBudgetKey(String dimNum,String numberOrName){
        // Lowercases with Locale.ROOT so the key does not change with the server locale; e.g.
        // dimNum "Account" with "name" gives "budget_account_name".
        return "budget"
                + split+dimNum.toLowerCase(Locale.ROOT)
                + split+numberOrName;
    }

    /**
     * 获取实际key;组合成actual_控制维度编码_number/name
     *
     * @param dimNum        dim num
     * @param numberOrName number or name
     * @return java.lang.String
     */
    private String getActualKey(String dimNum,String numberOrName){
        // Same layout as getBudgetKey with an actual prefix, e.g. "Entity" and "number" give
        // "actual_entity_number".
        return "actual"
                + split+dimNum.toLowerCase(Locale.ROOT)
                + split+numberOrName;
    }
}
