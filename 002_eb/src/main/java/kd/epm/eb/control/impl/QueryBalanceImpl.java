/*
 * Answers available-budget queries, either from a business document or from explicit member
 * combinations. The first three public methods share one opening sequence: they look up the
 * entity's registered business-unit properties, read the business org and business time from the
 * document, wrap them in a BgControlData, then query the models valid at that time and filter them
 * against that data. queryOrgNumbers and queryDimenMember then pass the data to CalcBalance, while
 * queryBalance also needs a matching control process and runs CalcControl. queryMemberBalance
 * reads no document: it takes the model id and member combinations from a CalcMemberParameter,
 * then runs CalcBalance and BalanceCheck.
 */
package kd.epm.eb.control.impl;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.BizOrgUnit;
import kd.epm.eb.common.resource.ControlException;
import kd.epm.eb.common.utils.DateTimeUtils;
import kd.epm.eb.common.utils.ModelUtils;
import kd.epm.eb.common.utils.limiting.LimitingUtils;
import kd.epm.eb.control.eums.ControlResultEnum;
import kd.epm.eb.control.face.IBudgetBalance;
import kd.epm.eb.control.face.IControlParam;
import kd.epm.eb.control.face.IControlParameter;
import kd.epm.eb.control.impl.calc.BalanceCheck;
import kd.epm.eb.control.impl.calc.CalcBalance;
import kd.epm.eb.control.impl.calc.CalcControl;
import kd.epm.eb.control.impl.model.BgControlData;
import kd.epm.eb.control.utils.BgControlLogUtils;
import kd.epm.eb.control.utils.BgControlProcessUtils;
import kd.epm.eb.control.utils.BgControlUtils;
import kd.epm.eb.control.utils.BgRegisterUtils;

/**
 * 可用预算查询
 *
 */
public class QueryBalanceImpl extends AbstractControlImpl {

    /**
     * Shared logger for every instance; queryBalance and queryMemberBalance write the collected
     * stats text to it.
     */
    private static final Log log = LogFactory.getLog(QueryBalanceImpl.class);

    /**
     * The parameter passed here is what getParameter returns in every method below, so all of them
     * read the same entity, result and calc settings.
     */
    public QueryBalanceImpl(IControlParameter parameter) {
        super(parameter);
    }

    /**
     * 查询维度成员组合相关的责任中心、年度及版本
     *
     * @return 维度成员组合相关的责任中心、年度及版本；无参数或无模型时返回null
     */
    public Map<String, Map<String, Map<String, String>>> queryOrgNumbers() {
        // A missing parameter yields null here, while queryBalance and queryMemberBalance return
        // an empty list in the same case.
        if (getParameter() == null) {
            return null;
        }
        getStats().addInfo("begin queryOrgNumber");
        // 数据id提取
        String[] props = BgRegisterUtils.queryRegisterBizUnit(getParameter().getEntityNumber());
        if (props == null) {// 系统内置业务字段默认取值方案
            ControlException.notDefaultBizProp(getParameter().getEntityNumber());
        }

        // The casts below depend on getBizUnit returning the business org at index 0 and the
        // business time at index 1.
        Object[] objProps = BgRegisterUtils.getBizUnit(getStats(), getParameter(), props);
        BgRegisterUtils.checkDefaultProps(getStats(), objProps, props);
        // 业务组织、业务时间
        BizOrgUnit bizOrgUnit = (BizOrgUnit)objProps[0];
        Date bizTime = (Date)objProps[1];

        // 控制对象数据
        BgControlData controlData =
            new BgControlData(BgRegisterUtils.isMultiControl(props), bizOrgUnit, bizTime, getStats());

        Collection<BizModel> models = getParameter().getBizUtils().queryModel(bizTime, true);

        // Keeps only the models that fit the org and time in controlData; null and empty are both
        // treated as having no model.
        models = getParameter().getBizUtils().filterModel(models, controlData);
        if (models == null || models.isEmpty()) {
            // 没模型
            return null;
        }

        // The filtered models are stored before CalcBalance is built, because CalcBalance receives
        // controlData rather than the models themselves.
        controlData.setBizModels(models);
        // 查询组织成员
        CalcBalance calc = new CalcBalance(getParameter(), controlData, null);
        return calc.queryOrgMembers();
    }

    /**
     * Follows the same steps as queryOrgNumbers but returns dimension members, and it also rejects
     * more than one model unless the registered properties mark the document as multi-control.
     */
    public Collection<IControlParam> queryDimenMember() {
        getStats().addInfo("begin queryBalance");
        if (getParameter() == null) {
            return null;
        }
        // 数据id提取
        String[] props = BgRegisterUtils.queryRegisterBizUnit(getParameter().getEntityNumber());
        if (props == null) {// 系统内置业务字段默认取值方案
            ControlException.notDefaultBizProp(getParameter().getEntityNumber());
        }

        Object[] objProps = BgRegisterUtils.getBizUnit(getStats(), getParameter(), props);
        BgRegisterUtils.checkDefaultProps(getStats(), objProps, props);
        // 业务组织、业务时间
        BizOrgUnit bizOrgUnit = (BizOrgUnit)objProps[0];
        Date bizTime = (Date)objProps[1];

        // 控制对象数据
        BgControlData controlData =
            new BgControlData(BgRegisterUtils.isMultiControl(props), bizOrgUnit, bizTime, getStats());

        Collection<BizModel> models = getParameter().getBizUtils().queryModel(bizTime, true);

        models = getParameter().getBizUtils().filterModel(models, controlData);
        if (models == null || models.isEmpty()) {
            // 没模型
            return null;
        }
        // For example, two matching models with isMultiControl false go to
        // ControlException.existMoreModel, while one model, or any number under multi-control,
        // goes on.
        if (models.size() > 1 && !controlData.isMultiControl()) {
            // 存在多个模型，不处理
            ControlException.existMoreModel(models);
        }

        controlData.setBizModels(models);
        // 查询维度成员
        CalcBalance calc = new CalcBalance(getParameter(), controlData, null);
        return calc.queryDimensionMember();
    }

    public Collection<IBudgetBalance> queryBalance() {
        getStats().addInfo("begin queryBalance");
        // 返回结果
        Collection<IBudgetBalance> balances = new ArrayList<>();
        // The finally block appends the end marker and logs the stats even when a ControlException
        // or the calculation breaks off the query.
        try {

            if (getParameter() == null) {
                return balances;
            }
            // 数据id提取
            String[] props = BgRegisterUtils.queryRegisterBizUnit(getParameter().getEntityNumber());
            if (props == null) {// 系统内置业务字段默认取值方案
                ControlException.notDefaultBizProp(getParameter().getEntityNumber());
            }

            Object[] objProps = BgRegisterUtils.getBizUnit(getStats(), getParameter(), props);
            // Records the entity number in the stats so the logged trace shows which document type
            // was queried.
            getStats().add(getParameter().getEntityNumber());
            BgRegisterUtils.checkDefaultProps(getStats(), objProps, props);
            // 业务组织、业务时间
            BizOrgUnit bizOrgUnit = (BizOrgUnit)objProps[0];
            Date bizTime = (Date)objProps[1];

            // 控制对象数据
            BgControlData controlData =
                new BgControlData(BgRegisterUtils.isMultiControl(props), bizOrgUnit, bizTime, getStats());

            getStats().add("bizOrgUnit(id = " + bizOrgUnit.getId() + "; number = " + bizOrgUnit.getNumber() + ")");
            getStats().add("bizTime = " + DateTimeUtils.format(DateTimeUtils.parse(bizTime)));
            // 查询流程
            BgControlProcessUtils.queryProcessSet(getParameter(), controlData, getParentOrgIds(controlData), getStats());
            // The result is set to DONTCONTROL with its code before ControlException is called, so
            // the caller can read that outcome on the shared parameter.
            if (controlData.getProcess() == null || controlData.getProcess().isEmpty()) {// 不需要控制，
                getStats().addInfo("not suit control processes");
                getParameter().getResult().setResult(ControlResultEnum.DONTCONTROL);
                getParameter().getResult().setCode("dont-control-process-scheme");
                ControlException.notControlProcess();
            }

            Collection<BizModel> models = getParameter().getBizUtils().queryModel(bizTime, true);

            models = getParameter().getBizUtils().filterModel(models, controlData);
            if (models != null && !models.isEmpty()) {
                if (models.size() > 1 && !controlData.isMultiControl()) {// 存在多个模型，不处理
                    ControlException.existMoreModel(models);
                }

                controlData.setBizModels(models);
                // 查询维度成员余额
                CalcControl calc = CalcControl.getInterface(controlData);
                calc.setParameter(getParameter());
                calc.setModels(models);
                calc.handler();
                // The returned balances are the control params the calculator built during
                // handler.
                balances.addAll(calc.getControlParams());
            } else {// 没有模型或版本
                ControlException.notModelOrVersion();
            }

        }
        finally {
            getStats().addInfo("end queryBalance.");
            log.info(getStats().toString());
            BgControlLogUtils.finishInfo(getStats(), log);
        }
        return balances;
    }

    /**
     * Queries balances for the member combinations in the calc parameter, and in adjust-check mode
     * first drops metrics that are not controlled.
     */
    public Collection<IBudgetBalance> queryMemberBalance() {
        getStats().addInfo("begin queryMemberBalance");
        // 返回结果
        Collection<IBudgetBalance> balances = new ArrayList<>();

        // Returns an empty list, not null, when there is no calc parameter or when its own check
        // fails.
        if (getParameter() == null || getParameter().getCalcParameter() == null
            || !getParameter().getCalcParameter().check()) {
            return balances;
        }
        // Turns centralized querying off on the shared parameter before any calculator reads it.
        getParameter().setQueryCentralized(false);

        if (getParameter().getCalcParameter() instanceof CalcMemberParameter) {
            if (getParameter().isHasAdjustCheck()) {
                CalcMemberParameter calcMemberParameter = (CalcMemberParameter)getParameter().getCalcParameter();
                Set<String> metricNumbers = new HashSet<>(16);
                // 获取非货币和货币度量类型且是聚合的度量
                QFilter qFilter = new QFilter("model", "=", calcMemberParameter.getModelId())
                    .and(new QFilter("datatype", "in", Sets.newHashSet(MetricDataTypeEnum.CURRENCY.getIndex(),
                        MetricDataTypeEnum.NONMONETARY.getIndex())))
                    .and(new QFilter("isagg", "=", '1'));
                // Collects the numbers of the model's aggregated metrics whose data type is
                // currency or non-monetary, and only those are kept in the member combinations;
                // try-with-resources closes the DataSet.
                try (DataSet ds = QueryServiceHelper.queryDataSet("queryCheckMetric",
                    SysDimensionEnum.Metric.getMemberTreemodel(), "number", new QFilter[] {qFilter}, null)) {
                    if (ds != null) {
                        ds.forEach(v -> metricNumbers.add(v.getString("number")));
                    }
                }
                // 进行上面筛选度量进行过滤
                calcMemberParameter.removeNoControlMetric(metricNumbers);
            }
            // 校验数据大小
            checkMemberSize(((CalcMemberParameter)getParameter().getCalcParameter()).getMembers());
        }

        // 拼装model
        BizModel bizModel =
            ModelUtils.getBizModel(((CalcMemberParameter)getParameter().getCalcParameter()).getModelId());

        // 设置业务模型
        Long businessModelId = ((CalcMemberParameter)getParameter().getCalcParameter()).getBussinessModelId();
        // A business model id of null or 0 leaves the control business model id that getBizModel
        // loaded unchanged.
        if (businessModelId != null && businessModelId != 0L) {
            bizModel.setControlBusModelId(businessModelId);
        }

        // 提前查询预算模型的控制维度
        BgControlUtils.queryControlDimension(bizModel);

        Set<Long> controlDims = bizModel.getControlDims();
        // In adjust-check mode, a model that is not EB-by-model and has no control dimensions
        // returns an empty result before any balance is calculated.
        if (getParameter().isHasAdjustCheck() && !bizModel.isEBByModel() && controlDims == null) {
            return balances;
        }

        // 日志记录
        log.info("modelid:" + bizModel.getId() + "busmodel:" + bizModel.getControlBusModelId());

        // The control dimensions are logged only when queryControlDimension produced a set.
        if (controlDims != null) {
            log.info("controlDimIds" + SerializationUtils.toJsonString(controlDims));
        }

        // 查询维度成员余额
        CalcBalance calc = new CalcBalance(getParameter(), new BgControlData(bizModel, null, null, getStats()), null);
        // The model-only BgControlData has no org or time; queryMemberBudget builds the control
        // params from the calc parameter's member combinations.
        Collection<IControlParam> controlParams = calc.queryMemberBudget();

        // 拼装的业务单据的余额校验
        BalanceCheck balanceCheck = BalanceCheck.getInterface(getStats()).setParameter(getParameter())
            .setControlParams(controlParams);
        // Adjust checks run BalanceCheck.calc on the control params, while all other calls run
        // check.
        if (getParameter().isHasAdjustCheck()) {
            // 调整校验时执行计算
            balanceCheck.calc();
        }
        else {
            balanceCheck.check();
        }

        // The result comes from the CalcBalance instance after BalanceCheck has worked on the
        // control params that CalcBalance produced.
        balances.addAll(calc.getControlParams());
        getStats().addInfo("end queryMemberBalance.");
        log.info(getStats().toString());

        return balances;
    }

    /**
     * 成员组合校验大小
     *
     * @param members map集合
     */
    private void checkMemberSize(Collection<Map<String, String>> members) {
        // 获取限制条数
        int limitingSize = LimitingUtils.getControlBalanceLimiting();
        // When isLimiting reports that the combinations exceed the configured limit, the method
        // logs a localized message with the limit filled in and throws it as a KDBizException.
        if (LimitingUtils.isLimiting(members, limitingSize)) {
            String msg = ResManager.loadResFormat("预算余额查询的维度成员组合参数超出最大限制(%1)条。", "BgControlCallerImpl_1",
                "epm-eb-business", limitingSize);
            log.warn(msg);
            throw new KDBizException(msg);
        }
    }
}
