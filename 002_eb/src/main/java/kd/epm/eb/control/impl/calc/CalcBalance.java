/*
 * Works out budget control balances for a business document or for plain member maps. calc first
 * runs beforeCalc, which completes each model's control dimensions, turns scheme-mapped document
 * rows into control parameters, marks negative deductions, appends write-off parameters, checks
 * for non-leaf members and gathers the members to query. It then takes the optional lock and runs
 * lockDo, which aggregates EB cubes, reads cube rows through queryOlap and fills each parameter's
 * budget, in-transit and actual values in fillValue. calcMember builds parameters from member maps
 * and reuses the same gathering, aggregation and read. The controlParams, filterControlParams and
 * members fields carry state between these stages, so members must exist before lockDo.
 */
package kd.epm.eb.control.impl.calc;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.OlapServerRuntimeException;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QFilter.QFilterNest;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.expr.business.AggregateExpr;
import kd.epm.eb.business.expr.command.ScriptCommand;
import kd.epm.eb.business.expr.face.IExpress;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.ModelCacheServiceHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.constant.BgConstant;
import kd.epm.eb.common.enums.BgControlPeriodTypeEnum;
import kd.epm.eb.common.enums.BgControlSettingTypeEnum;
import kd.epm.eb.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BgData;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.resource.ControlException;
import kd.epm.eb.common.shrek.controller.ShrekOlapReader;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.utils.BgDataUtils;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.DimMembers;
import kd.epm.eb.common.utils.DynamicObjectUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.control.BgContParamUtils;
import kd.epm.eb.common.utils.control.ConditionUtils;
import kd.epm.eb.common.utils.lock.LockHandler;
import kd.epm.eb.common.utils.obj.ObjectUtils;
import kd.epm.eb.common.utils.obj.ObjectValueToMap;
import kd.epm.eb.control.eums.ControlTypeEnum;
import kd.epm.eb.control.face.IBatchControlParameter;
import kd.epm.eb.control.face.IControlParam;
import kd.epm.eb.control.face.IControlParameter;
import kd.epm.eb.control.impl.CalcMemberParameter;
import kd.epm.eb.control.impl.model.BgControlData;
import kd.epm.eb.control.impl.model.BgControlRecord;
import kd.epm.eb.control.impl.model.BgControlScheme;
import kd.epm.eb.control.impl.model.BgControlSetting;
import kd.epm.eb.control.impl.model.BudgetBalance;
import kd.epm.eb.control.impl.model.ControlParam;
import kd.epm.eb.control.impl.model.ControlParamType;
import kd.epm.eb.control.utils.BgControlLogAddUtils;
import kd.epm.eb.control.utils.BgControlLogUtils;
import kd.epm.eb.control.utils.BgControlParamUtils;
import kd.epm.eb.control.utils.BgControlRecordUtils;
import kd.epm.eb.control.utils.BgControlRuleUtils;
import kd.epm.eb.control.utils.BgControlSchemeUtils;
import kd.epm.eb.control.utils.BgControlUtils;
import kd.epm.eb.control.utils.OQLBuilder;
import kd.epm.eb.control.utils.WriteOffsUtils;
import kd.epm.eb.ebBusiness.serviceHelper.OlapServiceHelper;
import kd.epm.eb.ebBusiness.sql.MDResultSet;
import kd.epm.eb.ebBusiness.sql.SQLBuilder;
import kd.epm.eb.olap.IOlapServiceCaller;
import kd.epm.eb.olap.OlapServiceCaller;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.base.KDValue;
import kd.epm.eb.olap.impl.utils.KDOlapRequestUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.NotNull;

public class CalcBalance implements Runnable, Callable<Collection<IControlParam>> {

    private static final Log log = LogFactory.getLog(CalcBalance.class);

    /**
     * 获取日志截取的日志最大长度配置；
     */
    private Integer maxLength = null;

    /**
     * Reads the configured log truncation length on the first call and caches it on this instance.
     * builderParams logs the document rows only when the value is above zero, and builderMembers
     * passes it to the JSON helper to cut the group-rule dump, so zero or a negative value turns
     * the row logging off.
     */
    public Integer getMaxLength() {
        if (maxLength == null) {
            maxLength = BgControlLogUtils.getLogMaxLength();
        }
        return maxLength;
    }

    /**
     * Optional lock that calc takes after parameters and members are built and before aggregation
     * and cube reads; when it is null, calc runs the whole path without locking. No unlock call
     * appears in this class.
     */
    private LockHandler handler = null;

    public LockHandler getHandler() {
        return handler;
    }

    /**
     * Request context read throughout: entity number, bill id, the bill data object or its row
     * maps, the control manager flags, the adjust-check submit and adjust maps, and the data
     * manager that receives the models and the negative-occupation set.
     */
    private IControlParameter parameter = null;

    protected IControlParameter getParameter() {
        return parameter;
    }

    /**
     * Holds the budget models keyed by model key, the log stats, the control process, the business
     * org unit and the multi-control flag that decides whether scheme processing stops at the
     * first scheme that yields parameters.
     */
    private BgControlData controlData = null;

    protected BgControlData getControlData() {
        return controlData;
    }

    /**
     * Any argument may be null: every calc and query entry point returns early when parameter or
     * controlData is missing, and a null handler only means calc skips locking.
     */
    public CalcBalance(IControlParameter parameter, BgControlData controlData, LockHandler handler) {
        this.parameter = parameter;
        this.controlData = controlData;
        this.handler = handler;
    }

    /**
     * Parameters built by the scheme path or the member path, plus any write-off parameters; each
     * build step appends to it and nothing in this class clears it.
     */
    private Collection<IControlParam> controlParams = new LinkedList<>();

    public Collection<IControlParam> getControlParams() {
        return controlParams;
    }

    /**
     * Parameters built from document rows that failed a scheme condition when that scheme keeps
     * only matching rows; they carry the OUT_CONDITION param type and are never passed to member
     * gathering, aggregation or the cube read here.
     */
    private Collection<IControlParam> filterControlParams = new LinkedList<>();

    public Collection<IControlParam> getFilterControlParams() {
        return filterControlParams;
    }

    /**
     * Executor entry: runs calc, logs any throwable and rethrows it unchanged, so the failure
     * still reaches whoever reads the Future.
     */
    @Override
    public Collection<IControlParam> call() {
        Collection<IControlParam> result = null;
        try {
            result = calc();
        } catch (Throwable ex) {
            log.error(ex);
            throw ex;
        }
        return result;
    }

    /**
     * Synchronous twin of call with the same calc path and the same log-and-rethrow handling.
     */
    public Collection<IControlParam> queryBudget() {
        Collection<IControlParam> result = null;
        try {
            result = calc();
        } catch (Throwable ex) {
            log.error(ex);
            throw ex;
        }
        return result;
    }

    /**
     * Balance query driven by the member maps of the calc parameter instead of by document fields;
     * errors propagate without the extra logging that call adds.
     */
    public Collection<IControlParam> queryMemberBudget() {
        return calcMember();
    }

    /**
     * 查询控制组织：设置的预算控制方案中机构维度对应的单据字段中的编码，按照预算控制方案和预算模型两个维度组织成map结构;
     *
     * @return 预算方案key、预算模型key、机构值
     */
    public Map<String, Map<String, Map<String, String>>> queryOrgMembers() {
        // Returns null when the context is incomplete. Dimensions are completed first because
        // builderOrgParams reads the Entity dimension from each model's dimension map and would
        // find nothing on a model without dimensions.
        if (getParameter() == null || getControlData() == null) {
            return null;
        }
        filterControlDims();
        return builderOrgParams();
    }

    /**
     * 补全预算模型的控制维度，并登记到数据管理器的模型缓存中
     */
    private void filterControlDims() {
        // Models that arrive without dimensions load the model's dimensions, keep only the control
        // ones and store them back; every model, loaded or not, is then put into the data
        // manager's model map under its key, replacing any earlier entry for that key.
        for (BizModel bizModel : getControlData().getBizModels().values()) {
            if (bizModel.getDimensions() == null || bizModel.getDimensions().isEmpty()) {
                List<Dimension> dimensions = BgDimensionServiceHelper.getDimensionByModel(bizModel, false);
                dimensions = bizModel.filterControlDims(dimensions);
                bizModel.setDimension(dimensions);
            }
            getParameter().getDataManager().getModel().put(bizModel.getKey(), bizModel);
        }
    }

    /**
     * 查询维度成员：构建控制参数并检查成员
     */
    public Collection<IControlParam> queryDimensionMember() {
        // Runs the same preparation as beforeCalc up to the leaf check, but without
        // negative-occupation marking, write-off parameters, member gathering or any cube read,
        // and returns the accumulated parameters so a caller can inspect the resolved dimension
        // members.
        if (getParameter() == null || getControlData() == null) {
            return null;
        }
        filterControlDims();
        checkControlManageId();
        // Built into locals first and then appended to the instance collections, so anything
        // already in those collections is kept.
        Collection<IControlParam> controlParams = new LinkedList<>();
        Collection<IControlParam> filtercontrolParams = new LinkedList<>();

        builderParams(controlParams, filtercontrolParams);
        getControlParams().addAll(controlParams);
        getFilterControlParams().addAll(filtercontrolParams);

        // The leaf check runs over every accumulated parameter, not only the ones just built.
        checkControlParams(getControlData().getBizModels(), getControlParams());
        return getControlParams();
    }

    /**
     * 检查: 非EB模型没有控制管理者时抛出错误；
     */
    private void checkControlManageId() {
        // Only non-EB models need a control manager; a null or zero id is reported through
        // ControlException. EB models pass whatever their id is.
        for (BizModel bizModel : getControlData().getBizModels().values()) {
            if (!bizModel.isEBByModel() && (bizModel.getControlManagerId() == null || bizModel.getControlManagerId() == 0)) {
                ControlException.errorNoControlDimension();
            }
        }
    }

    /**
     * The Runnable contract is met with an empty body; all work runs through call, queryBudget,
     * the other query methods or calc.
     */
    @Override
    public void run() {
    }

    /**
     * Members to query per budget model key: a list whose index 0 is the budget-side map and index
     * 1 the actual-side map, each mapping dimension number to member number to Member. beforeCalc
     * or builderMembersForReturn fills it and lockDo reads it; while it is null, aggregate and
     * queryOlap both return at once.
     */
    private Map<Long, List<Map<String, Map<String, Member>>>> members = null;

    /**
     * Preparation phase of calc, run before any lock. The order matters: dimensions are completed
     * before schemes map fields to members, the negative-occupation set is computed from scheme
     * parameters before write-off parameters are appended, and members are gathered last so they
     * cover the write-off parameters too.
     */
    public void beforeCalc() {
        if (getParameter() == null || getControlData() == null) {
            return;
        }


        getControlData().getStats().add("begin calc Balance.");

        filterControlDims();
        checkControlManageId();


        getControlData().getStats().add("end filterControlDims&checkControlManageId.");

        // Parameters are built into locals and appended, so earlier contents of the instance lists
        // remain in front of the new ones.
        Collection<IControlParam> controlParams = new LinkedList<>();
        Collection<IControlParam> filterontrolParams = new LinkedList<>();
        builderParams(controlParams, filterontrolParams);
        getControlParams().addAll(controlParams);
        getFilterControlParams().addAll(filterontrolParams);

        getControlData().getStats().add("end builder params.");

        //记录本次会扣减为负数的预算模型
        buildNegativeOcc();

        //添加冲销数据
        if (WriteOffsUtils.verifyWriteOffs(getParameter())) {
            // Write-off parameters are appended after the scheme parameters; the current list is
            // passed in as input to their construction.
            getControlParams().addAll(WriteOffsUtils.get().builderParams(getParameter()
                    , getControlData(), getControlParams()));
            getControlData().getStats().add("end builder writeOffs params.");
        }


        // The leaf check and member gathering see the full list, write-offs included, and the
        // gathered members are kept on the instance for lockDo.
        checkControlParams(getControlData().getBizModels(), getControlParams());
        members = builderMembers(getControlData().getBizModels(), getControlParams());
        // The member dump is logged only when the first parameter asks for logging, and it is
        // passed as a supplier so the string is built inside the log helper.
        if (!getControlParams().isEmpty())
            BgControlLogUtils.info(log,
                    getControlParams().iterator().next().isNeedLog(),
                    () -> members.toString());
        getControlData().getStats().add("end builderMembers.");
    }

    /**
     * 查找：操作类型是扣减额“扣减额是负数”、管控对象和校验小于0，那么就是我们此次即将扣减为负数的场景
     */
    private void buildNegativeOcc() {
        // Collects negative-occupation keys and stores them on the data manager. On occupation
        // with negative occupation enabled, amounts of deducting parameters are summed per model
        // and member key; if any key's total is below zero, the bill id and model key form one
        // entry. Example: two rows of model 7 on the same members with -50 and 20 total -30, so
        // model 7 is marked. On execution the keys come from the bill's stored control records.
        Set<String> negativeOcc = new HashSet<>(16);
        //是占用的就计算
        if (getParameter().getControlManager().isOccupation()) {
            if (getControlParams() != null && getParameter().getControlManager().isNegativeOcc()) {
                // 模型 -》 成员维度 -》 值
                Map<Long, Map<String, BigDecimal>> occvalues = new HashMap<>(10);
                for (IControlParam param : getControlParams()) {
                    // Only-check, write-off and amount-less parameters do not deduct, so they are
                    // left out of the sums.
                    if (!param.isOnlyCheck() && !param.isWriteOffs() && param.getBizModel() != null && param.getAmount() != null) {
                        Map<String, BigDecimal> mvalue = occvalues.computeIfAbsent(param.getBizModel().getKey(), f -> new HashMap<>(16));
                        // Amounts on identical member combinations are merged before the sign
                        // test, so a negative line offset by a larger positive one on the same
                        // members does not mark the model; a key with a single row keeps its own
                        // amount.
                        String memberKey = param.getMemberKey(false, false, param.getBizModel().getDimensions());
                        if (mvalue.get(memberKey) != null) {
                            mvalue.put(memberKey, mvalue.get(memberKey).add(param.getAmount()));
                        } else {
                            mvalue.put(memberKey, param.getAmount());
                        }
                    }
                }
                //查找负数
                for (Map.Entry<Long, Map<String, BigDecimal>> be : occvalues.entrySet()) {
                    for (BigDecimal e : be.getValue().values()) {
                        // One negative total is enough to mark a model; the inner loop stops at
                        // the first one and the outer loop moves to the next model.
                        if (e != null && e.compareTo(BigDecimal.ZERO) < 0) {
                            //这种情况会走占用，那么当前数据就是扣减发生负数
                            // ， 以后执行数据需要这个标记；
                            negativeOcc.add(BgControlUtils.getNegativeOccKey(getParameter().getBizId(), be.getKey()));
                            break;
                        }
                    }
                }
            }
        } else if (getParameter().getControlManager().isExecute()) {
            //执行时，根据控制记录判断是否存在扣减为负数的数据；
            List<BgControlRecord> records = BgControlRecordUtils.query(getParameter().getBizId()
                    , getControlData().getBizModels());

            BgControlUtils.buildHasNegativeOcc(records, negativeOcc);
        }
        log.info("budget-control-log : NegativeOcc:" + JSONUtils.toString(negativeOcc));

        // Stored even when no key was found, replacing whatever set the data manager held before.
        getParameter().getDataManager().setNegativeOcc(negativeOcc);
    }

    /**
     * Balance calculation entry. Without context it returns the parameter list untouched.
     * Otherwise parameters and members are prepared first, the lock is taken only when a handler
     * exists, and lockDo aggregates and reads balances.
     */
    protected Collection<IControlParam> calc() {
        if (getParameter() == null || getControlData() == null) {
            return getControlParams();
        }

        beforeCalc();

        if (getHandler() != null) {
            //加锁
            getHandler().tryLock();
        }

        return this.lockDo();
    }

    /**
     * 加锁后执行汇总并查询余额
     */
    public Collection<IControlParam> lockDo() {
        // Needs members from beforeCalc or builderMembersForReturn; with members null or empty,
        // aggregate and queryOlap both return at once and the parameters come back without balance
        // values.
        long st = System.currentTimeMillis();

        // Aggregation runs before the read so that EB cubes are aggregated over exactly the
        // members about to be queried.
        aggregate(getControlParams(), members);
        getControlData().getStats().add("end aggregate.");

        queryOlap(getControlData().getBizModels(), members);

        getControlData().getStats().add("end calc Balance.");

        Collection<IControlParam> params = getControlParams();

        // The member-permission flag is derived from the manager parameters of the entity and the
        // business org, and the same value is stamped on every parameter; with no parameters or no
        // org unit this step and the timing log are both skipped.
        if (params != null && !params.isEmpty() && getControlData().getBizOrgUnit() != null) {
            boolean[] _param = BgContParamUtils.getManagerParam(getParameter().getEntityNumber(), getControlData().getBizOrgUnit().getOrgId());
            boolean isCheckPermission = BgContParamUtils.isShowCheckMemPermission(_param);
            for (IControlParam param : params) {
                param.setCheckPermission(isCheckPermission);
            }

            st = System.currentTimeMillis() - st;
            BgControlLogUtils.info(getControlData().getStats(), params.iterator().next().isNeedLog(), "budget-control-log : use_time_lockDo:" + st);
        }

        return params;
    }

    /**
     * For each scheme group, resolves the document's org field into the entity member each model's
     * scheme maps to, giving group key to model key to orgNumber and modelId. Returns null when no
     * scheme exists, and returns whatever has been built so far as soon as the document object
     * filters to nothing.
     */
    protected Map<String, Map<String, Map<String, String>>> builderOrgParams() {
        Map<String, Collection<BgControlScheme>> schemes = BgControlSchemeUtils
                .query(getControlData(),
                        getParameter().getEntityNumber(), true);
        if (schemes == null || schemes.isEmpty()) {
            BgControlLogAddUtils.addDetailModel(getControlData().getStats(), getControlData().getBizModels().values());
            ControlException.notDimensionMappings(getParameter().getEntityNumber());
            return null;
        }

        DynamicObject model = null;
        Map<String, Map<String, Map<String, String>>> map = new HashMap<>(2);
        OQLBuilder oqlBuilder = new OQLBuilder();
        Set<Long> hasBizModel = new HashSet<>(10);
        BizModel bizModel = null;
        for (Map.Entry<String, Collection<BgControlScheme>> entry : schemes.entrySet()) {
            hasBizModel.clear();
            for (BgControlScheme scheme : entry.getValue()) {
                if (hasBizModel.contains(scheme.getBizModelKey())) {
                    continue;
                }
                bizModel = getControlData().getBizModels().get(scheme.getBizModelKey());
                if (bizModel == null) {
                    BgControlLogUtils.info(getControlData().getStats(), true, "nofound-bizmodel=" + scheme.getBizModelKey());
                    continue;
                }
                // Both the org field and its extension field are read from the document and handed
                // to the scheme mapping together.
                String orgUnitFields = scheme.getOrgUnitFields();
                String orgUnitExtFields = scheme.getOrgUnitExtFields();
                model = ObjectUtils.filterObject(getParameter().getBizObj(), oqlBuilder
                        .getBuilder().toArrays(), true);
                if (model == null) {
                    //单据数据为空，那么就没有了
                    return map;
                }
                // Only the first row of the mapped properties is used, so a document with several
                // entry rows contributes the org of its first row.
                List<Map<String, Object>> propsMap = ObjectUtils.toMap(model,
                        new String[]{orgUnitFields, orgUnitExtFields});
                if (!propsMap.isEmpty()) {
                    Map<String, Object> propMap = propsMap.get(0);
                    Dimension dimension = bizModel.getDimensionMap().get(SysDimensionEnum.Entity.getNumber());
                    Member member = new Member(dimension);
                    Object obj = propMap.get(orgUnitFields);
                    // The org field must hold a data object; its number becomes the source entity
                    // member number handed to the scheme mapping, and any other value type is
                    // reported as an error.
                    if (obj instanceof DynamicObject) {
                        DynamicObject o = (DynamicObject) obj;
                        member.setNumber(o.getString("number"));
                    } else {
                        //非数据对象
                        ControlException.errorOrgNoDynamicObject();
                    }
                    // The scheme mapping turns the document org into the model's entity member;
                    // the number of the second element of the returned member array is what gets
                    // stored as orgNumber.
                    Member[] _member = scheme.mapping(true
                            , member
                            , propMap
                            , getParameter().getControlManager().isStandard()).member;

                    String number = _member[1].getNumber();

                    // Entries are keyed by the model key as a string; a later scheme for the same
                    // model in the same group overwrites orgNumber and modelId.
                    Map<String, String> _map = map.computeIfAbsent(entry.getKey()
                            , f -> new HashMap<>(10))
                            .computeIfAbsent(scheme.getBizModelKey().toString(), f -> new HashMap<>(2));
                    _map.put("orgNumber", number);
                    _map.put("modelId", bizModel.getId().toString());
                }
            }
        }
        return map;
    }

    /**
     * 根据控制方案构建控制对象.
     *
     * @param controlParams       控制对象
     * @param filterControlParams 不满足方案条件的控制对象
     */
    protected void builderParams(Collection<IControlParam> controlParams, Collection<IControlParam> filterControlParams) {
        // Batch requests carry their schemes already; other requests query the schemes for the
        // entity number, grouped by key.
        Map<String, Collection<BgControlScheme>> schemas = null;
        if (getParameter() instanceof IBatchControlParameter) {
            schemas = ((IBatchControlParameter) getParameter()).getSchemes();
        } else {
            schemas = BgControlSchemeUtils.query(getControlData(), getParameter().getEntityNumber(), true);
        }

        // 检查查询到的方案能否走当前流程
        if (schemas != null && getControlData().getProcess() != null) {
            Long processId = IDUtils.toLong(getControlData().getProcess().get("controlprocess.id"));
            Iterator<Entry<String, Collection<BgControlScheme>>> itG = schemas.entrySet().iterator();
            while (itG.hasNext()) {
                Entry<String, Collection<BgControlScheme>> gEntry = itG.next();
                if (gEntry.getValue() != null) {

                    Iterator<BgControlScheme> itS = gEntry.getValue().iterator();

                    while (itS.hasNext()) {
                        if (!itS.next().isInProcess(processId)) {
                            itS.remove();
                        }
                    }
                }
                if (gEntry.getValue() == null || gEntry.getValue().isEmpty()) {
                    itG.remove();
                }
            }
        }

        // No usable scheme: the model details are logged and a no-mapping error is reported for
        // the entity, and nothing is built.
        if (schemas == null || schemas.isEmpty()) {
            BgControlLogAddUtils.addDetailModel(getControlData().getStats(), getControlData().getBizModels().values());
            ControlException.notDimensionMappings(getParameter().getEntityNumber());
            return;
        }
        getControlData().getStats().add("end-query-scheme");
        DynamicObject model = null;
        boolean hasWriteSchema = false;//是否有写入控制
        List<Map<String, Object>> propsMap = new LinkedList<>();
        OQLBuilder oqlBuilder = new OQLBuilder();
        if (schemas != null && !schemas.isEmpty()) {
            DynamicObject bizObjDyn = null;
            // Standard calls need the document as a data object. If none was passed, every
            // scheme's query fields are unioned, parent fields are added and the document is
            // loaded once by bill id with all of them, so each scheme filters the same loaded
            // object. Non-standard calls leave it null and read row maps instead.
            if (getParameter().getControlManager().isStandard()) {
                if (getParameter().getBizObj() == null) {
                    Set<String> fields = new HashSet<>(10);
                    for (Entry<String, Collection<BgControlScheme>> subSchemes : schemas.entrySet()) {
                        for (BgControlScheme schema : subSchemes.getValue()) {
                            oqlBuilder.builder(getParameter(), getParameter().getEntityNumber(), getControlData(), schema, true);
                            if (StringUtils.isNotEmpty(oqlBuilder.getFields()))
                                fields.addAll(Arrays.asList(oqlBuilder.getFields().split(",")));
                        }
                    }
                    OQLBuilder.addParentField(fields);
                    bizObjDyn = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(getParameter().getBizId()), getParameter().getEntityNumber()
                            , String.join(",", fields));
                } else {
                    bizObjDyn = getParameter().getBizObj();
                }
            }

            // hasSchemeKeys tracks models already served within the current group;
            // hasCheckSchemeKeys tracks, across all groups, models that got a writing scheme with
            // rows; bizModelMap lists per group the models still lacking one; hasOnlyCheck records
            // group and model pairs that had only-check schemes.
            Set<Long> hasSchemeKeys = new HashSet<>(10);
            Set<Long> hasCheckSchemeKeys = new HashSet<>(10);
            BizModel bizModel = null;
            Map<String, Collection<BizModel>> bizModelMap = new HashMap<>(10);
            Set<String> hasOnlyCheck = new HashSet<>(10);
            StringBuilder noMemberMsg = new StringBuilder();
            String parseErrMsg = null;
            String emptyEntryErr = null;
            for (Map.Entry<String, Collection<BgControlScheme>> subSchemes : schemas.entrySet()) {
                hasSchemeKeys.clear();
                for (BgControlScheme schema : subSchemes.getValue()) {
                    parseErrMsg = null;
                    // A model is claimed by the first scheme of the group that yields rows;
                    // schemes whose rows end up empty do not claim it, so a later scheme for the
                    // same model still gets its turn.
                    if (hasSchemeKeys.contains(schema.getBizModelKey())) { // 控制方案 - 模型
                        continue;
                    }
                    bizModel = getControlData().getBizModels().get(schema.getBizModelKey());
                    if (bizModel == null) {
                        BgControlLogUtils.info(getControlData().getStats(), true, "nofound-scheme=" + schema.getBizModelKey());
                        continue;
                    }
                    // Reset per scheme; in the standard branch the list is replaced by the
                    // converter's result, and the condition step below may then edit that new
                    // list.
                    propsMap.clear();

                    // Rebuilding the builder per scheme refreshes its filter arrays, field list,
                    // props and entry property, all of which the rest of this iteration reads.
                    oqlBuilder.builder(getParameter(), getParameter().getEntityNumber(), getControlData(), schema, true);
                    getControlData().getStats().add("begin-filterObject");
                    if (getParameter().getControlManager().isStandard()) {
                        if (bizObjDyn != null) {
                            // The loaded document is filtered with this scheme's builder arrays;
                            // when either the document or the filtered result is null, propsMap
                            // stays empty and the scheme is skipped further down.
                            model = ObjectUtils.filterObject(bizObjDyn, oqlBuilder
                                    .getBuilder().toArrays(), true);
                            if (model != null) {
                                ObjectValueToMap obj2Map = new ObjectValueToMap();
                                // Converts the filtered object into one map per row for the
                                // scheme's comma-separated field list.
                                propsMap = obj2Map.execute(model, oqlBuilder.getFields().split(","));
                                //此处为select的值不存在
                                if (!obj2Map.getErrorMessage().isEmpty()) {
                                    parseErrMsg = StringUtils.join(obj2Map.getErrorMessage(), "\r\n");
                                }
                                // The empty-entry message is not reset between schemes and is only
                                // reported when no writing scheme was found at all.
                                if (obj2Map.emptyEntryErrMessage != null) {
                                    emptyEntryErr = obj2Map.emptyEntryErrMessage;
                                }
                            }
                        }
                    } else {

                        Map.Entry<String, Object> entry = null;
                        Map<String, Object> propMap = null;
                        // Non-standard rows arrive as plain maps; keys are lower-cased because
                        // checkPropMap matches lower-case property keys, and the linked map keeps
                        // the original field order.
                        for (Map<String, Object> bizObj : getParameter().getBizObjMaps()) {
                            propMap = Maps.newLinkedHashMapWithExpectedSize(bizObj.size());
                            Iterator<Map.Entry<String, Object>> iter = bizObj.entrySet().iterator();
                            while (iter.hasNext()) {
                                entry = iter.next();
                                propMap.put(entry.getKey().toLowerCase(), entry.getValue());
                            }
                            propsMap.add(propMap);
                        }
                    }
                    getControlData().getStats().add("end-filterObject");

                    try {
                        // An effectively final alias is needed for the lambda, and any logging
                        // failure is swallowed so a log problem cannot stop budget control.
                        List<Map<String, Object>> _propsMap = propsMap;
                        //debug提示：触发线程，导致变量的改变，异步日志时，需要注意；
                        BgControlLogUtils.infoThread(getControlData().getStats(), getMaxLength() > 0, () -> JSONUtils.toString(_propsMap, getMaxLength()));
                    } catch (Throwable e) {

                    }

                    getControlData().getStats().add("end-log-propsMap");

                    // 过滤条件
                    if (StringUtils.isNotEmpty(schema.getCondition()) && schema.getFilter() != null) {
                        getControlData().getStats().addInfo("begin-run-condition.");
                        BgControlLogUtils.info(getControlData().getStats(), true, "condition" + schema.getCondition());
                        List<Map<String, Object>> _filterProps = Lists.newArrayListWithCapacity(propsMap.size());
                        List<Map<String, Object>> _noFilterProps = Lists.newArrayListWithCapacity(propsMap.size());
                        ConditionUtils utils = ConditionUtils.get();
                        ConditionUtils.QFilterEvaluator evaluator = new ConditionUtils.QFilterEvaluator();
                        for (Map<String, Object> variable : propsMap) {
                            evaluator.setValues(variable);
                            QFilter filter = schema.getFilter();
                            // For non-standard rows, nested clauses whose value is the text EMPTY
                            // on a property other than the root clause's are removed from the
                            // scheme's own filter object, so the removal also holds for later rows
                            // and later uses of that scheme.
                            if (!parameter.getControlManager().isStandard()) {
                                Iterator<QFilterNest> iterator = filter.getNests(true).iterator();
                                while (iterator.hasNext()) {
                                    QFilterNest next = iterator.next();
                                    QFilter nextFilter = next.getFilter();
                                    if (nextFilter != null && nextFilter.getValue() != null && !filter.getProperty().equals(nextFilter.getProperty())) {
                                        if ("EMPTY".equals(nextFilter.getValue().toString())) {
                                            next.remove();
                                        }
                                    }
                                }
                            }
                            // Rows are split by the condition result into a matching and a
                            // non-matching list.
                            if (utils.run(filter, evaluator)) {
                                _filterProps.add(variable);
                            } else {
                                _noFilterProps.add(variable);
                            }
                        }
                        // Schemes limited to matching rows keep only those rows, and non-matching
                        // rows become OUT_CONDITION parameters only when both lists are non-empty.
                        // Other schemes keep every row if at least one matches and drop all
                        // otherwise. Example with three rows and one match: the first kind keeps
                        // one row and records two out-of-condition parameters; the second kind
                        // keeps all three.
                        if (schema.isOnlycontrolsuit()) {
                            if (!_filterProps.isEmpty() && !_noFilterProps.isEmpty()) {
                                BgControlParamUtils bgControlParamUtils = BgControlParamUtils.get().setParameter(parameter).setScheme(schema);
                                Collection<IControlParam> params = new ArrayList<>(_noFilterProps.size());
                                for (Map<String, Object> nofilterProp : _noFilterProps) {
                                    // Each parameter gets its own copy of the builder props, so
                                    // one parameter's changes never reach another's map.
                                    IControlParam controlParam = bgControlParamUtils.createControlParam(getControlData(), new HashMap<>(oqlBuilder.getProps()), nofilterProp);
                                    controlParam.setParamType(ControlParamType.OUT_CONDITION.getCode());
                                    params.add(controlParam);
                                }
                                bgControlParamUtils.buildObject(params);
                                filterControlParams.addAll(params);
                            }
                            propsMap.clear();
                            propsMap.addAll(_filterProps);
                        } else {
                            if (_filterProps.isEmpty()) {
                                propsMap.clear();
                            }
                        }

                        getControlData().getStats().add("end-run-condition.");
                    }
                    // No rows left: the scheme is skipped without claiming the model, so another
                    // scheme for the same model may still apply in this group.
                    if (propsMap.isEmpty()) {
                        getControlData().getStats().add("propsMap-isEmpty.");
                        continue;
                    }

                    // Parse errors are raised only here, once the scheme has been shown to apply
                    // to at least one row.
                    if (parseErrMsg != null) {
                        throw new KDBizException(parseErrMsg);
                    }

                    // Entry-id and required-value checks run on exactly the rows that will become
                    // parameters.
                    checkControlParam(getParameter(), oqlBuilder, propsMap);
                    checkPropMap(getParameter(), oqlBuilder, schema, propsMap);

                    hasSchemeKeys.add(schema.getBizModelKey());
                    if (!schema.isOnlyCheck()) {
                        hasCheckSchemeKeys.add(schema.getBizModelKey());
                    }

                    //预算模型 - 方案
                    if (schema.isOnlyCheck()) {
                        // The key is the group id and the model id joined by an exclamation mark;
                        // it is later handed to the no-mapping error.
                        hasOnlyCheck.add(schema.getGroupId() + "!" + schema.getModelId());
                    }

                    if (!schema.isOnlyCheck()) {
                        hasWriteSchema = true;
                    }

                    //判断是否存在映射数据信息
                    if (schema.hasMapping(bizModel)) {
                        //加载映射和机构相关的数据
                        schema.loadMapping(bizModel);
                    }
                    Collection<IControlParam> _params = null;
                    try {
                        // Missing-member errors are collected instead of thrown at once, so one
                        // message can name every missing member; in single-control mode the first
                        // such error ends this group's scheme loop. Any other business error stops
                        // processing immediately.
                        _params = builderParams(getParameter(), schema,
                                getControlData(), new HashMap(oqlBuilder.getProps())
                                , propsMap, filterControlParams);
                    } catch (KDBizException e) {
                        if (e.getErrorCode() != null && "error-not-exist-member".equals(e.getErrorCode().getCode())) {
                            if (noMemberMsg.length() > 0) {
                                noMemberMsg.append("\r\n");
                            }
                            noMemberMsg.append(e.getMessage());
                            if (!getControlData().isMultiControl()) {
                                //单个预算控制，抛出信息
                                break;
                            }
                        } else {
                            throw e;
                        }
                    }

                    // In single-control mode any non-null result, even an empty one, ends the
                    // scheme loop of this group.
                    if (_params != null) {
                        controlParams.addAll(_params);

                        if (!getControlData().isMultiControl()) {
                            //单个预算控制，只要有一个获取到就中断；
                            break;
                        }
                    }
                }

                // After each group, every model that has not yet got a writing scheme is listed
                // under that group's key; because hasCheckSchemeKeys spans all groups, a model
                // covered by an earlier group is not listed for later ones.
                for (BizModel _bizModel : getControlData().getBizModels().values()) {
                    if (!hasCheckSchemeKeys.contains(_bizModel.getKey())) {
                        bizModelMap.computeIfAbsent(subSchemes.getKey()
                                , f -> new ArrayList<>(10)).add(_bizModel);
                    }
                }
            }

            // The rule check runs once, after all groups, so it sees the complete parameter list.
            BgControlRuleUtils.getInterface().checkHasCtrlRule(getParameter(), controlParams, true);

            // All collected missing-member messages are reported together, one per line.
            if (noMemberMsg.length() > 0) {
                ControlException.notExistMember(noMemberMsg.toString());
            }

            //没有写入控制的方案时
            if (!hasWriteSchema) {
                if(emptyEntryErr!=null){
                    ControlException.nullEntityErr(emptyEntryErr);
                }
                if (getControlData().isMultiControl()) {
                    if (!bizModelMap.isEmpty()) {
                        BgControlLogAddUtils.addDetailModel(getControlData().getStats(), getControlData().getBizModels().values());
                        ControlException.notDimensionMappings(bizModelMap, getParameter().getEntityNumber(), hasOnlyCheck);
                    }
                } else if (controlParams.isEmpty()) {
                    BgControlLogAddUtils.addDetailModel(getControlData().getStats(), getControlData().getBizModels().values());
                    ControlException.notDimensionMapping(getControlData()
                            .getBizModels().values().iterator().next(), getParameter().getEntityNumber());
                }
            }

            BgControlLogAddUtils.addDetailLogs(getControlData().getStats()
                    , getControlData().isMultiControl()
                    , controlParams
                    , getParameter().getEntityNumber());
        }

        return;
    }

    /**
     * Non-standard deduct-by-entry calls need a distinct entry id in every row. Example: rows with
     * entry ids 11, 12 and 11 pass the first two and report a repeated id on the third; an empty
     * or missing id is reported as a null entry id. Other calls are not checked.
     */
    protected void checkControlParam(IControlParameter parameter
            , OQLBuilder oqlBuilder, List<Map<String, Object>> propsMap) {
        if (!parameter.getControlManager().isStandard() && parameter.getControlManager().getDeductByEntry()) {

            Set<String> repeatEntryIds = new HashSet<>();
            for (Map<String, Object> prop : propsMap) {
                // A missing entry property on the builder is reported for each row, and that row
                // is then passed over.
                String entryProp = oqlBuilder.getEntryProp();
                if (StringUtils.isEmpty(entryProp)) {
                    // 分录ID属性不存在
                    ControlException.nullEntryId();
                    continue;
                }
                if (prop.get(oqlBuilder.getEntryProp()) == null || "".equals(prop.get(oqlBuilder.getEntryProp()))) {
                    // 单据的分录ID不存在
                    ControlException.nullEntryId();
                } else {
                    // Entry ids are read as strings, and the set catches a duplicate anywhere
                    // within the rows of one call.
                    String entryId = (String) prop.get(oqlBuilder.getEntryProp());
                    if (repeatEntryIds.contains(entryId)) {
                        ControlException.repeatEntryId();
                    } else {
                        repeatEntryIds.add(entryId);
                    }
                }
            }

        }

    }


    /**
     * Reports document fields that are empty although the scheme mapping needs them. Having no
     * rows at all is itself reported as a null property value.
     */
    protected void checkPropMap(IControlParameter parameter
            , OQLBuilder oqlBuilder, BgControlScheme schema, List<Map<String, Object>> propsMap) {
        if (parameter == null || propsMap == null || propsMap.isEmpty()) {
            ControlException.propValueIsNull();
            return;
        }

        // Required fields are the bill id and bill number field, except when only querying or
        // validating the balance, plus every mapped property apart from the entry-id and
        // entry-sequence props, keys starting with userdefined and keys ending in Ext.
        Set<String> checkFields = Sets.newLinkedHashSetWithExpectedSize(oqlBuilder.getProps().size());

        if (!parameter.getControlManager().isQueryBalance() && !parameter.getControlManager().isValidBalance()) {
            // 非查询余额、非校验余额时，单据ID不能为空
            checkFields.add("id");
            // 单据编号不能为空
            checkFields.add(parameter.getBizUtils().getBillNumberField(parameter.getEntityNumber()));
        }


        Entry<String, String> entry = null;
        Iterator<Entry<String, String>> iterator = oqlBuilder.getProps().entrySet().iterator();
        while (iterator.hasNext()) {
            entry = iterator.next();
            // 过滤分录属性、自定义属性、扩展属性
            if (Arrays.asList("entryProp", "entrySeqProp").contains(entry.getKey())
                    || entry.getKey().startsWith("userdefined") || entry.getKey().endsWith("Ext")) {
                continue;
            }

            checkFields.add(entry.getValue());
        }

        List<String> checkResult = new ArrayList<>();
        // Checked row by row; the repeat set is per row and dedups by field number, so a field
        // with both .name and .number empty adds one name for that row. On non-standard calls the
        // field number stays empty, so a row adds at most one name.
        for (Map<String, Object> props : propsMap) {
            Set<String> repeat = new HashSet<>(16);
            //propMap 的 key 必须是小写
            for (Map.Entry<String, Object> prop : props.entrySet()) {
                if (checkFields.contains(prop.getKey())) {
                    if (prop.getValue() == null || "".equals(prop.getValue())) {
                        // 属性[%1]的值不能为空
                        String propName = prop.getKey();
                        String fieldNumber = "";
                        if (parameter.getControlManager().isStandard()) {
                            // Standard calls strip .name and .number to find the document
                            // property, show its display name when one is found and append a
                            // localized suffix telling which part was empty. Example: an empty
                            // org.number gives the org field's display name followed by the number
                            // suffix.
                            propName = propName.replaceAll("\\.name|\\.number", "");
                            fieldNumber = propName.replaceAll("\\.name|\\.number", "");
                            Optional<IDataEntityProperty> optional = Optional.ofNullable(DynamicObjectUtils.getEntityProperty(parameter.getBizObj(), propName));
                            if (optional.isPresent()) {
                                propName = DynamicObjectUtils.getDisplayName(optional.get());
                            }
                            if (prop.getKey().endsWith(".name")) {
                                propName += ResManager.loadKDString(".名称", "CalcBalance_3", "epm-eb-business");
                            }
                            if (prop.getKey().endsWith(".number")) {
                                propName += ResManager.loadKDString(".编码", "CalcBalance_4", "epm-eb-business");
                            }

                        }

                        if (repeat.add(fieldNumber)) {
                            checkResult.add(propName);
                        }

                    }
                }
            }
        }

        // All empty fields from all rows are reported in one comma-joined message.
        if (!checkResult.isEmpty()) {
            ControlException.propValueIsNull(StringUtils.join(checkResult, ","));
        }
    }

    /**
     * Builds one OCCUPATION parameter per member map per setting type, sets preset and caller
     * members on both sides, then runs the same member gathering, aggregation and cube read as
     * lockDo. Only the first budget model is used. Example: two member maps with types MONTH and
     * QUARTER give four parameters.
     */
    protected Collection<IControlParam> calcMember() {
        if (getParameter() == null || getControlData() == null || getControlData().getBizModels() == null
                || getControlData().getBizModels().isEmpty()) {
            return getControlParams();
        }

        filterControlDims();

        CalcMemberParameter calcParam = (CalcMemberParameter) getParameter().getCalcParameter();

        // Without explicit types the monthly setting type alone is used.
        Collection<String> types = calcParam.getTypes();
        if (types == null) {
            types = new ArrayList<>();
            types.add(BgControlSettingTypeEnum.MONTH.getNumber());
        }
        IControlParam controlParam = null;
        BgControlSetting setting = null;
        Member member = null;
        // 维度
        Dimension dimen = null;


        Calendar calendar = new GregorianCalendar();
        // 仅取第一个预算模型
        BizModel bizModel = getControlData().getBizModels().values().iterator().next();
        Map<String, Dimension> dimensionMap = bizModel.getDimensionMap();


        BgControlLogUtils.info(controlData.getStats(), true, "controlDim"
                + SerializationUtils.toJsonString(dimensionMap.keySet()));

        boolean needLog = BgControlLogUtils.isNeedLog();

        for (Map<String, String> memberObj : calcParam.getMembers()) {
            for (String type : types) {
                controlParam = new ControlParam();
                controlParam.setDefaultZero(getParameter() == null ? true : getParameter().isDefaultZero());
                ((ControlParam) controlParam).setStats(getControlData().getStats());
                controlParam.setBizModel(bizModel);
                Long modelId = bizModel.getId();
                controlParam.setControlType(ControlTypeEnum.OCCUPATION);
                boolean ebByModel = controlParam.getBizModel().isEBByModel();
                // 情景（预算 执行）
                member = new Member(null, "NoScenario", "NoScenario");
                member.setDimension(dimensionMap.get(SysDimensionEnum.Scenario.getNumber()));
                controlParam.setMember(true, member);
                controlParam.setMember(false, member);
                // 变动类型 - 预算 = 当期， 执行 = EBChanges
                member = new Member(null, "CurrentPeriod", "CurrentPeriod");
                member.setDimension(dimensionMap.get(SysDimensionEnum.ChangeType.getNumber()));
                controlParam.setMember(true, member);
                member = new Member(null, "EBChanges", "EBChanges");
                member.setDimension(dimensionMap.get(SysDimensionEnum.ChangeType.getNumber()));
                controlParam.setMember(false, member);
                // 数据类型
                member = new Member(null, "Budget", "Budget");
                member.setDimension(dimensionMap.get(SysDimensionEnum.DataType.getNumber()));
                controlParam.setMember(true, member);
                member = new Member(null, "Actual", "Actual");
                member.setDimension(dimensionMap.get(SysDimensionEnum.DataType.getNumber()));
                controlParam.setMember(false, member);
                // 流程(预算 执行)
                member = new Member(null, "IRpt", "IRpt");
                member.setDimension(dimensionMap.get(SysDimensionEnum.Process.getNumber()));
                controlParam.setMember(true, member);
                controlParam.setMember(false, member);
                // 系统预置事务类型(预算  执行)
                member = new Member(null, "ATTotal", "ATTotal");
                member.setDimension(dimensionMap.get(SysDimensionEnum.AuditTrail.getNumber()));
                controlParam.setMember(true, member);
                controlParam.setMember(false, member);

                // 内部公司预算 - 执行  ICNone
                if (dimensionMap.containsKey(SysDimensionEnum.InternalCompany.getNumber())) {
                    member = new Member(null, "ICNone", "ICNone");
                    member.setDimension(dimensionMap.get(SysDimensionEnum.InternalCompany.getNumber()));
                    controlParam.setMember(true, member);
                    controlParam.setMember(false, member);
                }

                // 变动类型（执行）
                member = new Member(null, "EBChanges", "EBChanges");
                member.setDimension(dimensionMap.get(SysDimensionEnum.ChangeType.getNumber()));
                controlParam.setMember(false, member);


                // Caller members override the presets on both sides, and dimension numbers unknown
                // to the model are ignored. A DataType entry changes only the budget side and only
                // on non-EB models; on EB models it is dropped.
                for (Entry<String, String> memberData : memberObj.entrySet()) {
                    member = new Member(null, memberData.getValue(), memberData.getValue());
                    dimen = dimensionMap.get(memberData.getKey());
                    if (dimen == null) {
                        continue;
                    }
                    // The long number is looked up by the dimension number argument, before the
                    // dimension object is attached to the member.
                    fillMemberLongNumberByEntityOrAccount(member, controlParam, memberData.getKey());
                    member.setDimension(dimen);

                    // Custom dimensions named by the caller are recorded in the parameter's list
                    // of user-defined query dimensions.
                    if (BgDimensionServiceHelper.hasUserDefinedDimension(dimen)) {
                        // 记录用户定义维度
                        controlParam.getQueryUserDefDims().add(dimen.getNumber());
                    }

                    if (!memberData.getKey().equals(SysDimensionEnum.DataType.getNumber())) {
                        controlParam.setMember(true, member);
                        controlParam.setMember(false, member);
                    } else if (!ebByModel) {
                        // 非EB模型时，数据类型仅设置预算侧；
                        controlParam.setMember(true, member);
                    }

                    // Entity and Account members become request members; when both are given,
                    // whichever the map yields last is the one kept.
                    if (member.getDimension().getNumber().equals(SysDimensionEnum.Entity.getNumber())) {
                        controlParam.setReqMember(member);
                    } else if (member.getDimension().getNumber().equals(SysDimensionEnum.Account.getNumber())) {
                        controlParam.setReqMember(member);
                    }
                }

                // 检查剩余维度
                for (Dimension dimension : bizModel.getDimensions()) {
                    member = controlParam.getMember(true, dimension.getNumber());
                    if (member == null) {
                        member = new Member(null, dimension.getNumber(), dimension.getNumber());
                        fillMemberLongNumberByEntityOrAccount(member, controlParam, dimension.getNumber());
                        member.setDimension(dimension);
                        controlParam.setMember(true, member);
                        controlParam.setMember(false, member);
                    }
                }

                // 执行侧版本为ACTUAL
                member = new Member(null, "ACTUAL", "ACTUAL");
                member.setDimension(bizModel.getDimensionMap().get(SysDimensionEnum.Version.getNumber()));
                controlParam.setMember(false, member);

                // 执行侧系统预置事务类型为EntityInput
                member = new Member(null, "EntityInput", "EntityInput");
                member.setDimension(bizModel.getDimensionMap().get(SysDimensionEnum.AuditTrail.getNumber()));
                controlParam.setMember(false, member);

                // EB models take business time from the Year and Period members; with
                // query-set-rule on, the period prefix M_, Q_ or HF_ picks month, quarter or
                // half-year, and any other prefix keeps the default period type.
                if (ebByModel) {
                    String yearNum = controlParam.getMember(true, SysDimensionEnum.Year.getNumber()).getNumber();
                    String periodNum = controlParam.getMember(true, SysDimensionEnum.Period.getNumber()).getNumber();
                    controlParam.setBizTime(parseBizTime(calendar, yearNum, periodNum));

                    // 创建规则
                    setting = BgControlSetting.createDefault();
                    setting.setSettingType(BgControlSettingTypeEnum.valueOf(type));
                    // 按期间模版设置进行查询期间类型
                    if (calcParam.isHasQuerySetRule()) {
                        if (periodNum.startsWith("M_")) {
                            setting.setPeriodType(BgControlPeriodTypeEnum.MONTH);
                        } else if (periodNum.startsWith("Q_")) {
                            setting.setPeriodType(BgControlPeriodTypeEnum.QUARTER);
                        } else if (periodNum.startsWith("HF_")) {
                            setting.setPeriodType(BgControlPeriodTypeEnum.HALFYEAR);
                        }
                    }
                } else {
                    // Non-EB models read a single BudgetPeriod member shaped year.period. Example:
                    // FY2024.M03 gives year FY2024 and period M03, so parseBizTime returns the
                    // first of March 2024. Without a dot the period is empty and parseBizTime
                    // returns the current time.
                    String budgetPeriod = controlParam.getMember(true, SysDimensionEnum.BudgetPeriod.getNumber()).getNumber();
                    String[] arr = budgetPeriod.split("\\.");
                    String yearNum = arr[0];
                    String periodNum = "";
                    if (arr.length > 1) {
                        periodNum = arr[1];
                    }
                    controlParam.setBizTime(parseBizTime(calendar, yearNum, periodNum));
                    // Models with user-defined periods replace that time with the period utility's
                    // parse of the full budget-side period number, falling back to the actual side
                    // when the budget side has none.
                    if (controlParam.getBizModel().getPeriodUtils().isPeriodUserDefine()) {
                        String pnumber = controlParam.getFullPeriodNumber(true);
                        if (pnumber == null) {
                            pnumber = controlParam.getFullPeriodNumber(false);
                        }
                        controlParam.setBizTime(controlParam.getBizModel().getPeriodUtils().parseBizTime(pnumber));
                    }


                    // 创建规则
                    setting = BgControlSetting.createDefault();
                    setting.setSettingType(BgControlSettingTypeEnum.valueOf(type));
                    if (calcParam.isHasQuerySetRule()) {
                        // Non-EB period numbers are matched on M, Q and HF without the underscore
                        // used for EB models.
                        if (periodNum.startsWith("M")) {
                            setting.setPeriodType(BgControlPeriodTypeEnum.MONTH);
                        } else if (periodNum.startsWith("Q")) {
                            setting.setPeriodType(BgControlPeriodTypeEnum.QUARTER);
                        } else if (periodNum.startsWith("HF")) {
                            setting.setPeriodType(BgControlPeriodTypeEnum.HALFYEAR);
                        }
                    }
                }
                controlParam.setSetting(setting);

                // Over-budget checking: the parameter carries the bill number from the billNumber
                // key of the member map and is cast to BudgetBalance to read its budget members by
                // dimension number.
                if (getParameter().isHasAdjustCheck()) {
                    // 此处设置单据编号
                    controlParam.setBizNumber(memberObj.get("billNumber"));
                    controlParam.setAdjustCheckFlag(true);
                    IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
                    Map<String, Member> budgetMemberMap = (Map<String, Member>) ((BudgetBalance) controlParam).get("BUDGET_MEMBER");
                    // 按科目所在数据集确定需要检查的维度
                    Set<String> datasetdimnumber = null;
                    // When an account is known, only custom dimensions of the account's dataset
                    // are counted; otherwise every non-preset dimension counts.
                    Member acc = budgetMemberMap.get(SysDimensionEnum.Account.getNumber());
                    if (acc != null) {
                        datasetdimnumber = Sets.newHashSet(modelCacheHelper.getDimensionNums(modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, acc.getNumber()).getDatasetId()));
                    }
                    int userDefinedDimCount = 0;
                    int userDefinedDimTotalCount = 0;
                    // Counts custom dimensions and how many of them sit at total level, meaning
                    // the member number equals the dimension number or the root of the control
                    // business model's view. The total flag is set only when every counted one is
                    // a total. Example: two custom dimensions both at root give 2 and 2, flag set;
                    // one at a leaf gives 2 and 1, no flag.
                    for (Entry<String, Member> entry : budgetMemberMap.entrySet()) {
                        String dimNumber = entry.getKey();
                        Member budgetMember = entry.getValue();
                        kd.epm.eb.common.cache.impl.Dimension dimension = modelCacheHelper.getDimension(dimNumber);
                        if (!dimension.isPreset() && (datasetdimnumber == null ||
                                datasetdimnumber.contains(dimension.getNumber()))) {
                            userDefinedDimCount++;
                            if (dimNumber.equals(budgetMember.getNumber())) {
                                userDefinedDimTotalCount++;
                            } else if (IDUtils.isNotNull(bizModel.getControlBusModelId())) {
                                Long viewId = modelCacheHelper.getViewByBusModelAndDimNumber(bizModel.getControlBusModelId(), dimNumber);
                                if (IDUtils.isNotNull(viewId) && budgetMember.getNumber().equals(modelCacheHelper.getRootMember(dimNumber, viewId).getNumber())) {
                                    userDefinedDimTotalCount++;
                                }
                            }
                        }
                    }
                    if (userDefinedDimCount > 0 && userDefinedDimCount == userDefinedDimTotalCount) {
                        controlParam.setAdjustCheckTotalFlag(true);
                    }
                }
                // Querying control rules by in-transit occupation stamps the literal bill number
                // text null and sets the balance-and-occupation flag, which makes the occupation
                // helpers accept the amounts of every submitted bill.
                if (getParameter().isHasQueryActControlRule() && getParameter().isHasQueryActControlRuleByBudOcc()) {
                    controlParam.setBizNumber("null");
                    controlParam.setQueryBalanceAndBudOccFlag(true);
                }
                controlParam.setNeedLog(needLog);
                getControlParams().add(controlParam);
            }
        }

        // Rules are looked up only with query-set-rule and either adjust checking or rule
        // querying. Error code EB090002 is rethrown; any other failure is logged and the balance
        // query continues without rules.
        if (calcParam.isHasQuerySetRule() && (getParameter().isHasAdjustCheck() || getParameter().isHasQueryActControlRule())) {
            try {
                BgControlRuleUtils.getInterface().queryControlRule(getControlData(), getControlParams());
                BgControlRuleUtils.getInterface().checkHasCtrlRule(getParameter(), getControlParams(), false);
            } catch (KDBizException e) {
                if ("EB090002".equals(e.getErrorCode().getCode())) {
                    throw e;
                }
                log.error("query control rule error", e);
            } catch (Exception e) {
                log.error("query control rule error", e);
            }
        }

        // Members and period members are filled on the parameters before gathering; the gathered
        // members stay local and do not replace the members field.
        BgControlParamUtils utils = BgControlParamUtils.get();
        utils.setParameter(this.getParameter());
        utils.fillMembers(getControlData(), getControlParams());
        utils.fillPeriodMembers(bizModel, getControlData(), getControlParams());
        Map<Long, List<Map<String, Map<String, Member>>>> dimMembers = builderMembers(getControlData().getBizModels(), getControlParams());
        aggregate(getControlParams(), dimMembers);

        BgControlLogUtils.infoThread(getControlData().getStats(), true, () -> "CalcBalance.queryOlap: " + dimMembers.toString());

        queryOlap(getControlData().getBizModels(), dimMembers);
        return getControlParams();
    }

    /**
     * Copies the cached long number onto Entity and Account members, using the view the control
     * business model assigns to that dimension; other dimensions and members absent from the cache
     * are left unchanged.
     */
    private void fillMemberLongNumberByEntityOrAccount(Member member, IControlParam controlParam, String dimNumber) {
        if (member == null || controlParam == null || controlParam.getBizModel() == null) {
            return;
        }

        if (SysDimensionEnum.Entity.getNumber().equals(dimNumber) || SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
            IModelCacheHelper cacheHelper = ModelCacheContext.getOrCreate(controlParam.getBizModel().getId());
            Long viewId = cacheHelper.getViewByBusModelAndDimNumber(controlParam.getBizModel().getControlBusModelId(), dimNumber);
            kd.epm.eb.common.cache.impl.Member cacheHelperMember = cacheHelper.getMember(dimNumber, viewId, member.getNumber());
            if (cacheHelperMember != null) {
                member.setLongNumber(cacheHelperMember.getLongNumber());
            }
        }
    }

    /**
     * 根据年度和期间编码解析业务日期
     */
    private Date parseBizTime(Calendar calendar, String yearNum, String periodNum) {
        // A missing year or period yields the current time instead of a parsed date.
        if (calendar == null || StringUtils.isEmpty(yearNum) || StringUtils.isEmpty(periodNum)) {
            return new Date();
        }

        String _year = "";
        String _month = "";

        // Keeps only the digits of each number. Example: year FY2024 gives 2024 and period M_M03
        // gives 03, so the result is 1 March 2024.
        StringBuilder str = new StringBuilder();
        int in = yearNum.length();
        for (int i = 0; i < in; i++) {
            char _char = yearNum.charAt(i);
            if (Character.isDigit(_char)) {
                str.append(_char);
            }
        }

        _year = str.toString();
        str.setLength(0);
        int in1 = periodNum.length();
        for (int i = 0; i < in1; i++) {
            char _char = periodNum.charAt(i);
            if (Character.isDigit(_char)) {
                str.append(_char);
            }
        }

        _month = str.toString();
        // Quarter periods map to their last month, Q1 to 3 through Q4 to 12, half-years to 6 or
        // 12, and year totals to 12. Example: Q_Q2 yields the digit 2 and month 6; HF_HF1 yields
        // 6.
        if (periodNum.startsWith("M_Q") || periodNum.startsWith("Q_Q")) {
            if ("1".equals(_month)) {
                _month = "3";
            } else if ("2".equals(_month)) {
                _month = "6";
            } else if ("3".equals(_month)) {
                _month = "9";
            } else if ("4".equals(_month)) {
                _month = "12";
            }
        } else if (periodNum.startsWith("M_HF") || periodNum.startsWith("Q_HF") || periodNum.startsWith("HF_")) {
            if ("1".equals(_month)) {
                _month = "6";
            } else if ("2".equals(_month)) {
                _month = "12";
            }
        } else {
            // 年度汇总
            if (periodNum.endsWith("_YearTotal")) {
                _month = "12";
            }
        }
        // The calendar is shared by the calls of one calcMember run; only year, month and day are
        // set, so the time of day stays as when it was created. A number with no digits fails
        // parseInt and the exception propagates.
        try {
            calendar.set(Calendar.YEAR, Integer.parseInt(_year));
            // Calendar months count from zero, hence the minus one.
            calendar.set(Calendar.MONTH, Integer.parseInt(_month) - 1);
            calendar.set(Calendar.DATE, 1);
        } catch (Exception ex) {
            throw ex;
        }

        return calendar.getTime();
    }

    /**
     * Aggregates EB cubes over the members about to be read. For each EB model, every dimension's
     * member numbers from both the budget and actual maps are unioned into one aggregate
     * expression and run on the model's cube; non-EB and unknown models are skipped.
     */
    public void aggregate(Collection<IControlParam> controlParams, Map<Long, List<Map<String, Map<String, Member>>>> members) {
        if (controlParams == null || controlParams.isEmpty() || members == null || members.isEmpty()) {
            return;
        }
        for (Map.Entry<Long, List<Map<String, Map<String, Member>>>> entry : members.entrySet()) {
            if (getControlData().getBizModels() == null || getControlData().getBizModels().get(entry.getKey()) == null
                    || !getControlData().getBizModels().get(entry.getKey()).isEBByModel()) {
                continue;
            }
            AggregateExpr expr = new AggregateExpr();
            for (Map<String, Map<String, Member>> dimMember : entry.getValue()) {
                for (Map.Entry<String, Map<String, Member>> dim : dimMember.entrySet()) {
                    expr.addMembers(dim.getKey(), dim.getValue().keySet());
                }
            }
            List<IExpress> expresses = new ArrayList<>();
            expresses.add(expr);
            ScriptCommand command;
            try {
                command = ScriptCommand.getIntance(OlapServiceHelper.getOlapConnection(getControlData().getBizModels().get(entry.getKey()).getCubeNumber()));
                command.execute(getControlData().getBizModels().get(entry.getKey()).getId(),
                        expresses);
            } catch (Throwable ex) {
                // 发布模型命令执行失败
                log.error("command-execute-error:", ex);
                // Connection and OLAP server failures are reported as an OLAP connection error;
                // anything else becomes a business error EB040551 carrying the original message.
                if (ex instanceof ConnectException || ex instanceof OlapServerRuntimeException) {
                    ControlException.connectOlapFail();
                } else {
                    throw new KDBizException(new ErrorCode("EB040551", ex.getMessage()));
                }
            }
        }
    }

    /**
     * Reads cube rows for each model's members from the EB cube, from the Shrek engine when it is
     * started, or from the OLAP service otherwise, then groups the rows by data key and fills the
     * parameters.
     */
    public void queryOlap(Map<Long, BizModel> bizModelMap, Map<Long, List<Map<String, Map<String, Member>>>> members) {
        if (bizModelMap == null || bizModelMap.isEmpty() || members == null || members.isEmpty()) {
            return;
        }

        BizModel bizModel = null;
        String dataKey = null;
        Map<String, Collection<BgData>> bgDataMap = new HashMap<>();
        Collection<BgData> _bgDatas = null;

        for (Map.Entry<Long, List<Map<String, Map<String, Member>>>> entry : members.entrySet()) {
            bizModel = bizModelMap.get(entry.getKey());
            if (bizModel == null) {
                BgControlLogUtils.info(getControlData().getStats(), true, "nofound-bizModel=" + entry.getKey());
                continue;
            }
            // Grouped rows belong to one model, so the map is emptied before each model.
            bgDataMap.clear();
            List<BgData> bgDatas = new LinkedList<>();


            if (bizModel.isEBByModel()) {
                queryOlapByEb(bizModel, entry.getValue(), bgDatas);
            } else if (ShrekOlapServiceHelper.isStartShrek()) {
                queryOlapByShrek(bizModel, entry.getValue(), bgDatas);
            } else {
                queryOlapByDB(bizModel, entry.getValue(), bgDatas);
            }

            // hasDataNumbers records which member numbers actually came back per dimension;
            // fillValue uses it to skip group rules whose members are absent from the result.
            Map<String, Set<String>> hasDataNumbers = new HashMap<>(10);
            for (BgData bgData : bgDatas) {
                // Rows with the same key are kept together in one list; fillValue then tells them
                // apart by change type, version and period.
                dataKey = bgData.getDataKey(bizModel.getDimensions(), true);
                for (Map.Entry<String, String> entry2 : bgData.getMemberMap().entrySet()) {
                    hasDataNumbers.computeIfAbsent(entry2.getKey(), f -> new HashSet<>(10))
                            .add(entry2.getValue());
                }

                if (bgDataMap.containsKey(dataKey)) {
                    _bgDatas = bgDataMap.get(dataKey);
                } else {
                    _bgDatas = new LinkedList<>();
                    bgDataMap.put(dataKey, _bgDatas);
                }
                _bgDatas.add(bgData);
            }
            // With over-budget checking and no rows at all, only submitted and adjusted amounts
            // are filled for this model, and queryOlap returns right after it.
            if (getParameter().isHasAdjustCheck() && bgDataMap.isEmpty()) {
                //超预算校验且查询不到预算数据时，仅处理提交和调整数据
                fillValueByBudgetZeroAdjustCheck(bizModel, getControlParams());
                return;
            }
            fillValue(bizModel, getControlParams(), bgDataMap, hasDataNumbers);
        }

    }

    /**
     * Queries the EB cube directly: every control dimension is selected and filtered to the union
     * of member numbers from the budget and actual maps, with the money measure. Each side's map
     * must hold an entry for every dimension. Each result row becomes a BgData with one member per
     * dimension.
     */
    private void queryOlapByEb(BizModel bizModel, List<Map<String, Map<String, Member>>> members, List<BgData> bgDatas) {
        if (bizModel == null || bizModel.getDimensions() == null || bizModel.getDimensions().isEmpty()
                || members == null || members.isEmpty() || bgDatas == null) {
            return;
        }

        List<Dimension> dimensions = bizModel.getDimensions();
        Set<String> memberSet = new LinkedHashSet<>();

        SQLBuilder builder = new SQLBuilder(bizModel.getCubeNumber());

        for (Dimension dimension : dimensions) {
            builder.addSelectField(dimension.getNumber());
            memberSet.clear();
            for (Map<String, Map<String, Member>> dimMembers : members) {
                Map<String, Member> memberMap = dimMembers.get(dimension.getNumber());
                memberSet.addAll(memberMap.keySet());
            }
            builder.addFilter(dimension.getNumber(), memberSet.toArray(new String[memberSet.size()]));
        }


        builder.addMeasures(FacTabFieldDefEnum.FIELD_MONEY.getField());
        MDResultSet rst = null;
        Long modelId = bizModel.getId();
        try {
            rst = OlapServiceHelper.queryData(builder);
            while (rst.next()) {
                BgData bgData = new BgData(modelId);
                for (Dimension dimension : dimensions) {
                    bgData.setMember(dimension.getNumber(), rst.getString(dimension.getNumber()));
                }
                bgData.setValue(rst.getBigDecimal(FacTabFieldDefEnum.FIELD_MONEY.getField()));
                bgDatas.add(bgData);
            }
        } finally {
            // The result set is closed even when reading fails.
            if (rst != null) {
                rst.close();
            }
        }
    }

    /**
     * Queries the Shrek engine dataset by dataset. Requested accounts are grouped by their
     * dataset; control dimensions a dataset lacks are filled on each returned row from the
     * dimension's root or number and its none member; dataset dimensions outside the control set
     * are pinned to ICNone, the view root or the dimension number.
     */
    private void queryOlapByShrek(BizModel bizModel, List<Map<String, Map<String, Member>>> members, List<BgData> bgDatas) {
        if (bizModel == null || bizModel.getDimensions() == null || bizModel.getDimensions().isEmpty()
                || members == null || members.isEmpty() || bgDatas == null) {
            return;
        }

        List<Dimension> dimensions = bizModel.getDimensions();
        Long modelId = bizModel.getId();

        kd.epm.eb.common.cache.impl.Dimension accountDim = bizModel.getModelCache().getDimension(SysDimensionEnum.Account.getNumber());
        //数据集ID  科目得到的编码
        Map<Long, Set<String>> accountMap = Maps.newHashMapWithExpectedSize(16);
        // Account numbers unknown to the model cache are dropped; when no account is known,
        // nothing is queried.
        for (Map<String, Map<String, Member>> dimMembers : members) {
            Map<String, Member> memberMap = dimMembers.get(SysDimensionEnum.Account.getNumber());
            for (String memberNumber : memberMap.keySet()) {
                kd.epm.eb.common.cache.impl.Member member = accountDim.getMember(null, memberNumber);
                if (member != null) {
                    Set<String> accounts = accountMap.computeIfAbsent(member.getDatasetId(), f -> Sets.newLinkedHashSet());
                    accounts.add(member.getNumber());
                }
            }
        }
        // Root members of the control business model's default views, used for the control
        // dimensions a dataset lacks.
        Map<String, String> rootMembers = getDefDimRootMember(bizModel);
        if (!accountMap.isEmpty()) {
            Dataset dataset = null;
            BigDecimal value = null;
            Map<String, kd.epm.eb.common.cache.impl.Dimension> dimensionMap = bizModel.getModelCache().getDimensionMap();
            DimMembers dimMembers = new DimMembers();
            try {
                for (Entry<Long, Set<String>> entry : accountMap.entrySet()) {
                    Long datasetId = entry.getKey();
                    Set<String> accounts = entry.getValue();

                    // The dataset definition is loaded fresh for each dataset id.
                    dataset = Dataset.of(DatasetServiceHelper.loadDatasets(datasetId));

                    List<String> ctrlDims = dimensions.stream().map(d -> d.getNumber()).collect(Collectors.toList());
                    Map<String, kd.epm.eb.common.cache.impl.Dimension> datasetDimMap = bizModel.getModelCache().getDimensionMap(datasetId);
                    // ctrlDims becomes the control dimensions absent from this dataset; its order
                    // is the order used when filling the cloned rows below.
                    ctrlDims.removeAll(datasetDimMap.keySet());
                    boolean hasMissingDims = !ctrlDims.isEmpty();
                    if (hasMissingDims) {
                        dimMembers.clear();
                        for (String addDim : ctrlDims) {
                            // DimMembers gets, per missing dimension, two candidates: the root
                            // member, or the dimension number when no root is known, and the
                            // dimension's none member.
                            dimMembers.addMembers(Arrays.asList(rootMembers.containsKey(addDim) ? rootMembers.get(addDim) : addDim,
                                    dimensionMap.get(addDim).getNoneNumber()));
                        }
                    }

                    List<String> dimensionNums = Lists.newArrayListWithCapacity(dimensions.size());
                    // 维度 -> 查询成员
                    Map<String, Set<String>> membersMap = Maps.newHashMapWithExpectedSize(dimensions.size());
                    // Query dimensions are the control dimensions the dataset has, in control
                    // order; the account filter holds only this dataset's accounts, the other
                    // dimensions the union from both sides.
                    for (Dimension dimension : dimensions) {
                        if (datasetDimMap.containsKey(dimension.getNumber())) {
                            dimensionNums.add(dimension.getNumber());
                            Set<String> memberSet = membersMap.computeIfAbsent(dimension.getNumber(), f -> Sets.newLinkedHashSet());
                            for (Map<String, Map<String, Member>> _dimMembers : members) {
                                if (SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())) {
                                    memberSet.addAll(accounts);
                                } else {
                                    Map<String, Member> memberMap = _dimMembers.get(dimension.getNumber());
                                    memberSet.addAll(memberMap.keySet());
                                }
                            }
                        }
                    }

                    // Dataset dimensions outside the control set still need a filter:
                    // InternalCompany uses ICNone, others the root of the dataset's view, or the
                    // dimension number when no view is found.
                    for (String dimension : datasetDimMap.keySet()) {
                        membersMap.computeIfAbsent(dimension, f -> {
                            Set<String> _members = new HashSet<>();
                            if (SysDimensionEnum.InternalCompany.getNumber().equals(dimension)) {
                                _members.add("ICNone");
                            } else {
                                Long viewId = bizModel.getModelCache().getViewByDataSetAndDimNumber(datasetId, dimension);
                                if (IDUtils.isNotNull(viewId)) {
                                    _members.add(bizModel.getModelCache().getRootMember(dimension, viewId).getNumber());
                                } else {
                                    _members.add(dimension);
                                }
                            }
                            return _members;
                        });
                    }

                    SelectCommandInfo queryInfo = new SelectCommandInfo();
                    queryInfo.addDims(dimensionNums.toArray(new String[]{}));
                    queryInfo.addMeasures(FacTabFieldDefEnum.FIELD_MONEY.getField());
                    for (Entry<String, Set<String>> dim : membersMap.entrySet()) {
                        queryInfo.addFilter(dim.getKey(), dim.getValue().toArray(new String[]{}));
                    }
                    // The reader is closed by try-with-resources after each dataset.
                    try (ShrekOlapReader reader = ShrekOlapServiceHelper.queryReader(Model.of(bizModel), dataset, queryInfo, getControlData().getStats())) {
                        while (reader.hasNext()) {
                            // Each reader row holds the measure first and then the selected
                            // dimensions in dimensionNums order; rows with a null or non-numeric
                            // measure are ignored.
                            Object[] values = reader.next();
                            if (values != null && values[0] != null) {
                                if (values[0] instanceof BigDecimal) {
                                    value = (BigDecimal) values[0];
                                } else if (values[0] instanceof Number) {
                                    value = new BigDecimal(values[0].toString());
                                } else {
                                    value = null;
                                }
                                if (value != null) {
                                    BgData bgData = new BgData(modelId);
                                    bgData.setValue(value);
                                    int in = dimensionNums.size();
                                    for (int i = 0; i < in; i++) {
                                        bgData.setMember(dimensionNums.get(i), (String) values[i + 1]);
                                    }
                                    // Each row is cloned once per candidate combination from
                                    // DimMembers, with the missing dimensions set from it, so the
                                    // row can match keys built with either candidate.
                                    if (hasMissingDims) {
                                        dimMembers.reset();
                                        while (dimMembers.hasNext()) {
                                            String[] tmpNumbers = dimMembers.next();
                                            BgData tmpData = bgData.clone();
                                            int in1 = ctrlDims.size();
                                            for (int i = 0; i < in1; i++) {
                                                tmpData.setMember(ctrlDims.get(i), tmpNumbers[i]);
                                            }
                                            bgDatas.add(tmpData);
                                        }
                                    } else {
                                        bgDatas.add(bgData);
                                    }
                                }
                            }
                        }

                    }
                }
            } catch (Exception ex) {
                throw ex;
            }
        }



    }

    /**
     * Queries through the OLAP service caller. The SQL builder only collects the selected fields,
     * member filters and measure, which are copied into a select command; the request properties
     * switch off dataset, calc, save and read-permission handling.
     */
    private void queryOlapByDB(BizModel bizModel, List<Map<String, Map<String, Member>>> members, List<BgData> bgDatas) {
        if (bizModel == null || bizModel.getDimensions() == null || bizModel.getDimensions().isEmpty()
                || members == null || members.isEmpty() || bgDatas == null) {
            return;
        }

        List<Dimension> dimensions = bizModel.getDimensions();
        BgData bgData = null;
        Set<String> memberSet = new HashSet<>();

        SQLBuilder builder = new SQLBuilder(bizModel.getCubeNumber());
        for (Dimension dimension : dimensions) {
            builder.addSelectField(dimension.getNumber());
            memberSet.clear();
            // Each side's map must hold an entry for every dimension, as in the EB query.
            for (Map<String, Map<String, Member>> dimMembers : members) {
                Map<String, Member> memberMap = dimMembers.get(dimension.getNumber());
                memberSet.addAll(memberMap.keySet());
            }

            builder.addFilter(dimension.getNumber(), memberSet.toArray(new String[memberSet.size()]));
        }

        builder.addMeasures(FacTabFieldDefEnum.FIELD_MONEY.getField());

        Long modelId = bizModel.getId();


        SelectCommandInfo queryInfo = new SelectCommandInfo();
        queryInfo.addDims(builder.getSelectField());
        queryInfo.addMeasures(builder.getMeasures());
        //过滤条件
        builder.getFilters().forEach(p -> {
            queryInfo.addFilter(p.p1, p.p2);
        });

        IModelCacheHelper cacheHelper = ModelCacheContext.getOrCreate(modelId);

        IKDOlapRequest request = KDOlapRequestUtils.of(cacheHelper, modelId,
                bizModel.getControlBusModelId(), null, queryInfo, null);
        request.getOlapQuery().setUseDimension(bizModel.getDimensionArrays());
        request.getOlapQuery().setDimensionMap(bizModel.getDimensionMap(cacheHelper));
        request.getProperties().setPropertyValue("IGNORE_DATASET", KDValue.valueOf(BgConstant.TRUE_STR));
        request.getProperties().setPropertyValue("IGNORE_CALC", KDValue.valueOf(BgConstant.TRUE_STR));
        request.getProperties().setPropertyValue("IGNORE_SAVE", KDValue.valueOf(BgConstant.TRUE_STR));
        request.getProperties().setPropertyValue("IGNORE_PERM_READ", KDValue.valueOf(BgConstant.TRUE_STR));

        IOlapServiceCaller caller = new OlapServiceCaller();
        List<IKDCell> cells = caller.query(request);
        IKDCell cell = null;

        // Cell member numbers are read by position, so they line up with the model's dimension
        // order set on the query.
        if (cells != null && !cells.isEmpty()) {
            for (Iterator<IKDCell> iterator = cells.iterator(); iterator.hasNext(); ) {
                cell = iterator.next();
                bgData = new BgData(modelId);
                int in = dimensions.size();
                for (int i = 0; i < in; i++) {
                    bgData.setMember(dimensions.get(i).getNumber(), cell.getMeta().getNumber()[i]);
                }
                bgData.setValue(cell.getValue().getDecimal());
                bgDatas.add(bgData);
            }
        }

    }

    /**
     * Returns only the given member numbers, with no hierarchy expansion; null or empty input
     * gives an empty set.
     */
    protected Set<String> getChildren(Dimension dimension, Map<String, Member> members) {
        Set<String> children = new HashSet<>();
        if (dimension == null || members == null || members.isEmpty()) {
            return children;
        }

        children.addAll(members.keySet());
        return children;
    }

    /**
     * @param bizModel      预算模型
     * @param controlParams 控制参数
     * @param bgDataMap     填充数据
     * @param hasNumbers    查询数据中各维度已有的成员编码
     */
    protected void fillValue(BizModel bizModel, Collection<IControlParam> controlParams,
                             Map<String, Collection<BgData>> bgDataMap, Map<String, Set<String>> hasNumbers) {
        if (bizModel == null || controlParams == null || controlParams.isEmpty()
                || bgDataMap == null || bgDataMap.isEmpty()) {
            return;
        }

        long l = System.currentTimeMillis();
        String yearNum = null;
        Collection<BgData> bgDatas = null;
        Map<String, BigDecimal> valueMap = null;
        String bgDataKey = null;
        int groupNo = 0;
        List<BgControlSetting> rules = null;
        String acDataKey = null;
        String ruleKey = null;
        boolean isEbByModel = bizModel.isEBByModel();

        // Either AuditTrail segment is swapped for the BudgetOccupation one to find the in-transit
        // rows of the same cell.
        final String AT_ATTotal = "AuditTrail_ATTotal";// 包含组合科目组汇总维度情况
        final String AT_BO = "AuditTrail_BudgetOccupation";// 包含组合科目组汇总维度情况
        boolean hasAdjustCheck = getParameter().isHasAdjustCheck();
        boolean hasQueryActControlRule = getParameter().isHasQueryActControlRule();
        boolean hasQueryActControlRuleByBudOcc = getParameter().isHasQueryActControlRuleByBudOcc();
        Map<String, BigDecimal> adjustValueMap = getParameter().getAdjustValueMap();
        Map<String, BigDecimal> submitValueMap = getParameter().getSubmitValueMap();
        List<Dimension> dimensions = bizModel.getDimensions();
        BgControlLogUtils.info(getControlData().getStats(), controlData.isNeedLog(), "bgDataKey-" + StringUtils.join(bgDataMap.keySet(), ","));
        // Keys of adjusted amounts already handed out, shared across all parameters of this call.
        Set<String> existKeys = Sets.newHashSetWithExpectedSize(controlParams.size());
        //维度缓存
        Map<String, String> dimNumbers = Maps.newHashMapWithExpectedSize(dimensions.size());
        //根成员缓存
        Map<String, String> rootMember = getRootMember(bizModel);
        for (Dimension dim : dimensions) {
            dimNumbers.put(String.valueOf(dim.getId()), dim.getNumber());
        }
        // Submitted amounts are reshaped with the parameters so group-rule keys get their share;
        // adjusted amounts are reshaped without them.
        Map<String, Map<String, Map<String, BigDecimal>>> dealSubmitValueMap = beforeDealAdjustMap(submitValueMap, isEbByModel, bizModel, dimensions, rootMember, controlParams);
        Map<String, Map<String, Map<String, BigDecimal>>> dealAdjustValueMap = beforeDealAdjustMap(adjustValueMap, isEbByModel, bizModel, dimensions, rootMember, null);
        for (IControlParam controlParam : controlParams) {
            // Parameters of other models are skipped; parameters that do not query budget are
            // skipped after their EB flag is set.
            if (!controlParam.checkBizModel(bizModel)) {
                continue;
            }
            controlParam.setEbByModel(isEbByModel);
            if (!controlParam.isQueryBudget()) { //排除仅仅算术运算和不查预算的参数
                continue;
            }

            Map<Long, Boolean> hasUserDefinedDimensionMap = new HashMap(dimensions.size());
            for (Dimension dimension0 : dimensions) {
                hasUserDefinedDimensionMap.put(dimension0.getId(), BgDimensionServiceHelper.hasUserDefinedDimension(dimension0));
            }
            List<List<String>> bgPeriods;
            // Accumulating parameters read budget over the actual periods; every period entry
            // holds year, period and a leaf flag.
            if (controlParam.isAddup()) {
                bgPeriods = controlParam.getAcPeriod();// 期间：year + period + leaf
            } else {
                bgPeriods = controlParam.getBgPeriod();// 期间：year + period + leaf
            }
            List<List<String>> acPeriods = controlParam.getAcPeriod();// 期间：year + period + leaf

            String ctBgMemberNum = controlParam.getMember(true, SysDimensionEnum.ChangeType.getNumber()).getNumber();
            controlParam.getMember(false, SysDimensionEnum.ChangeType.getNumber()).getNumber();
            String verBgMemberNum = controlParam.getVersion(true).getNumber();
            String verAcMemberNum = controlParam.getVersion(false).getNumber();
            // 预算数据
            if (IDUtils.isNotEmptyLong(controlParam.getSetting().getGroupId())) {
                bgDataKey = controlParam.getBgDataKey(bizModel.getDimensions(), controlParam.getSetting(), controlParam,
                        controlParam.getSetting().getOboMemberNumberMap(), controlParam.getSetting().getOboDimIds(), hasUserDefinedDimensionMap);
            } else {
                bgDataKey = controlParam.getBgDataKey(bizModel.getDimensions(), controlParam, hasUserDefinedDimensionMap);
            }
            String periodNum1;
            // Budget rows must match the budget change type and version; the value is stored per
            // period key, with EB rows matching on year and period and non-EB rows on the budget
            // period alone. A later row with the same period key overwrites an earlier one.
            if (bgDataMap.containsKey(bgDataKey)) {
                bgDatas = bgDataMap.get(bgDataKey);
                for (BgData data : bgDatas) {
                    String changeType = data.getMemberNumber(SysDimensionEnum.ChangeType.getNumber());
                    String version = data.getMemberNumber(SysDimensionEnum.Version.getNumber());
                    if (changeType == null || version == null) {
                        continue;
                    }
                    if (isEbByModel) {
                        yearNum = data.getMemberNumber(SysDimensionEnum.Year.getNumber());
                        periodNum1 = data.getMemberNumber(SysDimensionEnum.Period.getNumber());
                    } else {
                        periodNum1 = data.getMemberNumber(SysDimensionEnum.BudgetPeriod.getNumber());
                    }
                    if (changeType.equals(ctBgMemberNum) && version.equals(verBgMemberNum)) {
                        for (List<String> period : bgPeriods) {
                            if (isEbByModel) {
                                if (period.get(0).equals(yearNum) && period.get(1).equals(periodNum1)) {
                                    controlParam.getBudgetValues().put(data.getPeriodKey(true), data.getValue());
                                }
                            } else if (periodNum1.equals(period.get(1))) {
                                controlParam.getBudgetValues().put(data.getPeriodKey(false), data.getValue());
                            }
                        }
                    }
                }
            }

            // Adjust checking resets the parameter's amounts and then sets the amount this bill
            // adjusts.
            if (hasAdjustCheck) {
                dealAdjustCheckBudgetAmount(bizModel.getDimensions(), isEbByModel, dealAdjustValueMap
                        , submitValueMap, existKeys, controlParam, hasUserDefinedDimensionMap, rootMember);
            }

            // 在途占用
            String auditTrail = bgDataKey.contains("AuditTrail_") ?
                    Arrays.stream(bgDataKey.split("!")).filter(k -> k.startsWith("AuditTrail_")).findFirst().get() : AT_ATTotal;
            if (bgDataKey.indexOf(auditTrail) >= 0) {
                bgDataKey = bgDataKey.replace(auditTrail, AT_BO);
                if (bgDataMap.containsKey(bgDataKey)) {
                    bgDatas = bgDataMap.get(bgDataKey);
                    for (BgData data : bgDatas) {
                        String changeType = data.getMemberNumber(SysDimensionEnum.ChangeType.getNumber());
                        String version = data.getMemberNumber(SysDimensionEnum.Version.getNumber());
                        if (changeType == null || version == null) {
                            continue;
                        }
                        if (isEbByModel) {
                            yearNum = data.getMemberNumber(SysDimensionEnum.Year.getNumber());
                            periodNum1 = data.getMemberNumber(SysDimensionEnum.Period.getNumber());
                        } else {
                            periodNum1 = data.getMemberNumber(SysDimensionEnum.BudgetPeriod.getNumber());
                        }
                        if (verifyBudget(changeType, ctBgMemberNum, version, verBgMemberNum)) {
                            for (List<String> period : bgPeriods) {
                                if (isEbByModel) {
                                    if (period.get(0).equals(yearNum) && period.get(1).equals(periodNum1)) {
                                        controlParam.getBudgetOccupationValues().put(data.getPeriodKey(true), data.getValue());
                                    }
                                } else if (periodNum1.equals(period.get(1))) {
                                    controlParam.getBudgetOccupationValues().put(data.getPeriodKey(false), data.getValue());
                                }
                            }
                        }
                    }
                }

                // 超预算校验或按在途查询控制规则时，计入提交中的在途占用
                if (hasAdjustCheck || (hasQueryActControlRule && hasQueryActControlRuleByBudOcc)) {
                    // Submitted in-transit amounts are looked up with root members in the key
                    // turned into dimension numbers, matching the reshaped submit map.
                    String _bgDataKey = replaceRootMember(bgDataKey, rootMember);
                    dealAdjustCheckBudgetOccupation(bgPeriods, _bgDataKey, isEbByModel,
                            dealSubmitValueMap, controlParam, bizModel.getDimensions());
                }
            }

            // 实际数据
            if (IDUtils.isNotEmptyLong(controlParam.getSetting().getGroupId())) {
                acDataKey = controlParam.getAcDataKey(bizModel.getDimensions(), controlParam.getSetting(), controlParam,
                        controlParam.getSetting().getOboMemberNumberMap(), controlParam.getSetting().getOboDimIds(), hasUserDefinedDimensionMap);
            } else {
                acDataKey = controlParam.getAcDataKey(bizModel.getDimensions(), controlParam, hasUserDefinedDimensionMap);
            }
            BgControlLogUtils.info(getControlData().getStats(), getControlData().isNeedLog(), "acDataKey-" + acDataKey);
            // Actual rows must have change type Execute, Occupation or ActualChanges and the
            // actual version; values are grouped by change type and then by period key.
            if (bgDataMap.containsKey(acDataKey)) {
                bgDatas = bgDataMap.get(acDataKey);
                for (BgData data : bgDatas) {
                    String changeType = data.getMemberNumber(SysDimensionEnum.ChangeType.getNumber());
                    String version = data.getMemberNumber(SysDimensionEnum.Version.getNumber());
                    if (changeType == null || version == null) {
                        continue;
                    }
                    if (isEbByModel) {
                        yearNum = data.getMemberNumber(SysDimensionEnum.Year.getNumber());
                        periodNum1 = data.getMemberNumber(SysDimensionEnum.Period.getNumber());
                    } else {
                        periodNum1 = data.getMemberNumber(SysDimensionEnum.BudgetPeriod.getNumber());
                    }
                    if (verifyActual(changeType, version, verAcMemberNum)) {
                        for (List<String> period : acPeriods) {
                            if (isEbByModel) {
                                if (period.get(0).equals(yearNum) && period.get(1).equals(periodNum1)) {
                                    valueMap = controlParam.getActualValues().computeIfAbsent(changeType, f -> new HashMap<>());
                                    valueMap.put(data.getPeriodKey(true), data.getValue());
                                }
                            } else if (period.get(1).equals(periodNum1)) {
                                valueMap = controlParam.getActualValues().computeIfAbsent(changeType, f -> new HashMap<>());
                                valueMap.put(data.getPeriodKey(false), data.getValue());
                            }
                        }
                    }
                }
            }

            // Group control: every rule of this parameter's group number contributes budget,
            // in-transit and actual rows to the ext maps, keyed by each row's data key.
            groupNo = controlParam.getSetting().getGroupNo();
            // 组合控制规则
            if (groupNo > 0) {
                long l1 = System.currentTimeMillis();
                // 要走组合控制的科目
                rules = controlParam.getGroupRuleMap().get(groupNo);
                if (rules != null) {
                    // 当前期间 + 政策 的key
                    ruleKey = controlParam.getSetting().getKey(controlParam.getBizModel(),
                            controlParam.getControlScheme(),
                            bizModel.getDimensions(), controlParam,
                            controlParam.getSetting().getOboMemberNumberMap(),
                            controlParam.getSetting().getOboDimIds(), hasUserDefinedDimensionMap);
                    for (BgControlSetting rule : rules) {
                        // 规则成员在查询数据中不存在时跳过
                        boolean isExist = true;
                        String dimNumber = null;
                        // A rule is skipped when one of its members, looked up by dimension id or
                        // directly for Account, is missing from the returned numbers of that
                        // dimension; dimensions that returned nothing never exclude it.
                        for (Entry<String, String> entry : rule.getMemberMap().entrySet()) {
                            if (SysDimensionEnum.Account.getNumber().equals(entry.getKey())) {
                                dimNumber = entry.getKey();
                            } else {
                                dimNumber = dimNumbers.get(entry.getKey());
                            }

                            if (hasNumbers.containsKey(dimNumber) && !hasNumbers.get(dimNumber).contains(entry.getValue())) {
                                isExist = false;
                                break;
                            }
                        }
                        if (!isExist) {
                            continue;
                        }

                        // 若政策key 相等则代表过滤完当前存在的是相同维度 那么忽略对在途的数据控制
                        boolean ignore = ruleKey.equals(rule.getKey(controlParam.getBizModel(),
                                controlParam.getControlScheme(),
                                bizModel.getDimensions(), controlParam,
                                rule.getOboMemberNumberMap(), rule.getOboDimIds(), hasUserDefinedDimensionMap)) ? true : false;
                        // 预算
                        bgDataKey = controlParam.getBgDataKey(bizModel.getDimensions(), rule, controlParam,
                                rule.getOboMemberNumberMap(), rule.getOboDimIds(), hasUserDefinedDimensionMap);
                        if (bgDataMap.containsKey(bgDataKey)) {
                            bgDatas = bgDataMap.get(bgDataKey);
                            for (BgData data : bgDatas) {
                                String changeType = data.getMemberNumber(SysDimensionEnum.ChangeType.getNumber());
                                String version = data.getMemberNumber(SysDimensionEnum.Version.getNumber());
                                if (changeType == null || version == null) {
                                    continue;
                                }
                                String periodNum2;
                                if (isEbByModel) {
                                    yearNum = data.getMemberNumber(SysDimensionEnum.Year.getNumber());
                                    periodNum2 = data.getMemberNumber(SysDimensionEnum.Period.getNumber());
                                } else {
                                    periodNum2 = data.getMemberNumber(SysDimensionEnum.BudgetPeriod.getNumber());

                                }
                                if (verifyBudget(changeType, ctBgMemberNum, version, verBgMemberNum)) {
                                    for (List<String> period : bgPeriods) {
                                        if (isEbByModel) {
                                            if (period.get(0).equals(yearNum) && period.get(1).equals(periodNum2)) {
                                                // Rows are cloned before setting ignore so the
                                                // shared rows in bgDataMap keep their own flag.
                                                data = data.clone();
                                                data.setIgnore(ignore);
                                                controlParam.getExtBgData().put(data.getDataKey(bizModel.getDimensions()), data);
                                            }
                                        } else {
                                            if (period.get(1).equals(periodNum2)) {
                                                data = data.clone();
                                                data.setIgnore(ignore);
                                                controlParam.getExtBgData().put(data.getDataKey(bizModel.getDimensions()), data);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // In-transit rows for the rule reuse the AuditTrail segment found in the
                        // parameter's own key.
                        if (bgDataKey.indexOf(auditTrail) >= 0) {// 在途占用
                            bgDataKey = bgDataKey.replace(auditTrail, AT_BO);
                            if (bgDataMap.containsKey(bgDataKey)) {
                                bgDatas = bgDataMap.get(bgDataKey);
                                for (BgData data : bgDatas) {
                                    String changeType = data.getMemberNumber(SysDimensionEnum.ChangeType.getNumber());
                                    String version = data.getMemberNumber(SysDimensionEnum.Version.getNumber());
                                    if (changeType == null || version == null) {
                                        continue;
                                    }
                                    String periodNum2;
                                    if (isEbByModel) {
                                        yearNum = data.getMemberNumber(SysDimensionEnum.Year.getNumber());
                                        periodNum2 = data.getMemberNumber(SysDimensionEnum.Period.getNumber());
                                    } else {
                                        periodNum2 = data.getMemberNumber(SysDimensionEnum.BudgetPeriod.getNumber());
                                    }
                                    if (verifyBudget(changeType, ctBgMemberNum, version, verBgMemberNum)) {
                                        for (List<String> period : bgPeriods) {
                                            if (isEbByModel) {
                                                if (period.get(0).equals(yearNum) && period.get(1).equals(periodNum2)) {
                                                    data = data.clone();
                                                    data.setIgnore(ignore);
                                                    controlParam.getExtBgOcData().put(data.getDataKey(bizModel.getDimensions()), data);
                                                }
                                            } else if (period.get(1).equals(periodNum2)) {
                                                data = data.clone();
                                                data.setIgnore(ignore);
                                                controlParam.getExtBgOcData().put(data.getDataKey(bizModel.getDimensions()), data);
                                            }
                                        }
                                    }
                                }
                            }

                            // 超预算校验或按在途查询控制规则时，计入提交中的在途占用
                            if (hasAdjustCheck || (hasQueryActControlRule && hasQueryActControlRuleByBudOcc)) {
                                String _bgDataKey = replaceRootMember(bgDataKey, rootMember);
                                dealAdjustCheckGroupBudgetOccupation(bgPeriods, _bgDataKey, isEbByModel, dealSubmitValueMap,
                                        controlParam, ignore, bizModel.getDimensions());
                            }
                        }

                        // 实际
                        acDataKey = controlParam.getAcDataKey(bizModel.getDimensions(), rule, controlParam,
                                rule.getOboMemberNumberMap(), rule.getOboDimIds(), hasUserDefinedDimensionMap);
                        // Actual rows for the rule use the actual periods and the same change-type
                        // and version test as the parameter's own actual rows.
                        if (bgDataMap.containsKey(acDataKey)) {
                            bgDatas = bgDataMap.get(acDataKey);
                            for (BgData data : bgDatas) {
                                String changeType = data.getMemberNumber(SysDimensionEnum.ChangeType.getNumber());
                                String version = data.getMemberNumber(SysDimensionEnum.Version.getNumber());
                                if (changeType == null || version == null) {
                                    continue;
                                }
                                String periodNum2;
                                if (isEbByModel) {
                                    yearNum = data.getMemberNumber(SysDimensionEnum.Year.getNumber());
                                    periodNum2 = data.getMemberNumber(SysDimensionEnum.Period.getNumber());
                                } else {
                                    periodNum2 = data.getMemberNumber(SysDimensionEnum.BudgetPeriod.getNumber());

                                }
                                if (verifyActual(changeType, version, verAcMemberNum)) {
                                    for (List<String> period : acPeriods) {
                                        if (isEbByModel) {
                                            if (period.get(0).equals(yearNum) && period.get(1).equals(periodNum2)) {
                                                data = data.clone();
                                                data.setIgnore(ignore);
                                                controlParam.getExtAcData().put(data.getDataKey(bizModel.getDimensions()), data);
                                            }
                                        } else {
                                            if (period.get(1).equals(periodNum2)) {
                                                data = data.clone();
                                                data.setIgnore(ignore);
                                                controlParam.getExtAcData().put(data.getDataKey(bizModel.getDimensions()), data);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                l1 = System.currentTimeMillis() - l1;
                BgControlLogUtils.info(getControlData().getStats(), controlParam.isNeedLog(), "budget-control-log : use_time_fillValue_group:" + l1);
            }
        }

        l = System.currentTimeMillis() - l;
        if (controlParams != null && !controlParams.isEmpty()) {
            BgControlLogUtils.info(getControlData().getStats(), controlParams.iterator().next().isNeedLog(), "budget-control-log : use_time_fillValue:" + l);
        }
    }

    /**
     * 用户定义维度的根成员编码 -> 维度编码
     */
    private Map<String, String> getRootMember(BizModel bizModel) {
        if (bizModel == null) {
            return Collections.emptyMap();
        }
        List<Dimension> dimensions = bizModel.getDimensions();
        Map<String, String> rootMember = Maps.newHashMapWithExpectedSize(dimensions.size());
        for (Dimension dim : dimensions) {
            if (BgDimensionServiceHelper.hasUserDefinedDimension(dim)) {
                // All views of a custom dimension are scanned, so a root of any view maps back to
                // the dimension. Example: roots R1 and R2 of Custom1 both map to Custom1.
                List<Long> viewIds = bizModel.getModelCache().getDimension(dim.getNumber()).getViewList();
                if (viewIds != null) {
                    for (Long viewId : viewIds) {
                        kd.epm.eb.common.cache.impl.Member m = bizModel.getModelCache().getRootMember(dim.getNumber(), viewId);
                        if (m != null) {
                            rootMember.put(m.getNumber(), dim.getNumber());
                        }
                    }
                }
            }
        }
        return rootMember;
    }

    /**
     * Dimension number to the root member of the view the control business model uses for each
     * custom dimension; dimensions without a root are left out.
     */
    private Map<String, String> getDefDimRootMember(BizModel bizModel) {
        if (bizModel == null) {
            return Collections.emptyMap();
        }
        List<Dimension> dimensions = bizModel.getDimensions();
        Long businessModelId = bizModel.getControlBusModelId();
        IModelCacheHelper modelCache = bizModel.getModelCache();
        Map<String, String> rootMemberMap = Maps.newHashMapWithExpectedSize(dimensions.size());
        for (Dimension dim : dimensions) {
            if (BgDimensionServiceHelper.hasUserDefinedDimension(dim)) {
                Long defaultView = modelCache.getViewByBusModelAndDimNumber(businessModelId, dim.getNumber());
                kd.epm.eb.common.cache.impl.Member rootMember = modelCache.getRootMember(dim.getNumber(), defaultView);
                if (rootMember != null) {
                    rootMemberMap.put(dim.getNumber(), rootMember.getNumber());
                }
            }
        }
        return rootMemberMap;
    }

    /**
     * Turns a submit or adjust map into period to dimension key to bill number to amount. Incoming
     * keys are exclamation-separated dim_member segments with a period segment and a billnumber_
     * segment. When controlParams is given, amounts are first copied under each matching
     * parameter's group-rule keys so group checks see submitted amounts too.
     */
    private Map<String, Map<String, Map<String, BigDecimal>>> beforeDealAdjustMap(Map<String, BigDecimal> submitValueMap, boolean isEbByModel
            , BizModel bizModel, List<Dimension> dimensions, Map<String, String> rootMember, Collection<IControlParam> controlParams) {
        if (submitValueMap == null || submitValueMap.isEmpty()) {
            return Collections.emptyMap();
        }

        IModelCacheHelper modelcache = bizModel.getModelCache();
        Map<String, IControlParam> controlParamMap = new HashMap<>(16);
        if (controlParams != null) {
            Map<Long, Boolean> hasUserDefinedDimensionMap = new HashMap<>(dimensions.size());
            for (Dimension dimension : dimensions) {
                hasUserDefinedDimensionMap.put(dimension.getId(), BgDimensionServiceHelper.hasUserDefinedDimension(dimension));
            }
            // Parameters are indexed by their in-transit key: internal company dropped, AuditTrail
            // set to BudgetOccupation and the period segment appended.
            for (IControlParam controlParam : controlParams) {
                if (controlParam != null && controlParam.getBizModel() != null &&
                        controlParam.getBizModel().getKey().equals(bizModel.getKey())) {
                    String bgDataKey = null;
                    bgDataKey = controlParam.getBgDataKey(dimensions, controlParam, hasUserDefinedDimensionMap);
                    bgDataKey = bgDataKey.replaceAll("!InternalCompany_InternalCompany", "").replaceAll("!InternalCompany_ICNone", "");
                    // 审计线索替换为在途占用
                    int audittrail = bgDataKey.indexOf(SysDimensionEnum.AuditTrail.getNumber() + "_");
                    // audittrail greater than zero means the segment is not the first one; the
                    // rebuilt key keeps the text before it and after its closing exclamation mark.
                    if (audittrail > 0) {
                        int endindex = bgDataKey.indexOf("!", audittrail);
                        String bk = new StringBuilder().append(bgDataKey.substring(0, audittrail)).
                                append(SysDimensionEnum.AuditTrail.getNumber()).append("_").append("BudgetOccupation").
                                append("!").append(bgDataKey.substring(endindex + 1)).toString();
                        bgDataKey = bk;
                    }

                    String periodKey = null;
                    if (isEbByModel) {
                        periodKey = SysDimensionEnum.Period.getNumber() + "_" + controlParam.getMember(true, SysDimensionEnum.Year.getNumber()).getNumber() + "_" + controlParam.getMember(true, SysDimensionEnum.Period.getNumber());
                    } else {
                        periodKey = SysDimensionEnum.BudgetPeriod.getNumber() + "_" + controlParam.getMember(true, SysDimensionEnum.BudgetPeriod.getNumber()).getNumber();
                    }
                    bgDataKey = bgDataKey + periodKey + "!";
                    controlParamMap.put(bgDataKey, controlParam);
                }
            }
            // When the first submitted key carries an internal company but the model has no such
            // dimension, group keys gain InternalCompany_ICNone right after the occupation segment
            // so they line up with the submitted keys.
            String ic = "";
            if (submitValueMap.keySet().iterator().next().indexOf("!InternalCompany_") > 0) {
                ic = "InternalCompany_ICNone!";
                for (Dimension d : dimensions) {
                    if (SysDimensionEnum.InternalCompany.getNumber().equals(d.getNumber())) {
                        ic = "";
                        break;
                    }
                }
            }
            Map<String, BigDecimal> _submitValueMap = new HashMap<>(submitValueMap);
            Set<String> groupBgDataKey = new HashSet<>(16);
            for (Map.Entry<String, BigDecimal> entry : submitValueMap.entrySet()) {
                String key = entry.getKey();
                BigDecimal value = entry.getValue();
                // Zero and null amounts are not spread to group keys.
                if (value == null || BigDecimal.ZERO.compareTo(value) == 0) {
                    continue;
                }
                // Each entry's key is normalized like the parameter keys: bill segment removed,
                // reordered by control dimensions, internal company removed, roots replaced and
                // period appended; entries with no matching parameter are skipped.
                String billNumberStr = getAdjustBillNumber(key);
                String realKey = key.replaceAll(billNumberStr, "");
                String periodStr = getAdjustPeriodKey(key, isEbByModel);
                realKey = getRealKeyByControlDimension(realKey, dimensions, modelcache, bizModel.getControlBusModelId(), rootMember);
                if (StringUtils.isEmpty(realKey)) {
                    continue;
                }
                realKey = realKey.replaceAll("!InternalCompany_InternalCompany", "").replaceAll("!InternalCompany_ICNone", "");
                realKey = replaceRootMember(realKey, rootMember);
                realKey = realKey + periodStr + "!";
                IControlParam controlParam = controlParamMap.get(realKey);
                if (controlParam == null) {
                    continue;
                }
                // Group settings are the parameter's own group setting, when it has a group
                // number, plus any parent group settings on the actual side.
                List<BgControlSetting> groupSettings = new ArrayList(10);
                if (controlParam.getSetting() != null && controlParam.getSetting().getGroupNo() > 0) {
                    groupSettings.add(controlParam.getSetting());
                }
                if (controlParam.getActParentGroupSetting() != null) {
                    groupSettings.addAll(controlParam.getActParentGroupSetting());
                }
                if (groupSettings.isEmpty()) {
                    continue;
                }
                groupBgDataKey.clear();
                for (BgControlSetting setting : groupSettings) {
                    String bgDataKey = controlParam.getBgDataKey(dimensions, setting, controlParam,
                            setting.getOboMemberNumberMap(), setting.getOboDimIds(), hasUserDefinedDimensionMap);
                    bgDataKey = bgDataKey.replaceAll("!InternalCompany_InternalCompany", "!InternalCompany_ICNone");
                    bgDataKey = bgDataKey + periodStr + "!" + billNumberStr;
                    int audittrail = bgDataKey.indexOf(SysDimensionEnum.AuditTrail.getNumber() + "_");
                    if (audittrail > 0) {
                        int endindex = bgDataKey.indexOf("!", audittrail);
                        String bk = new StringBuilder().append(bgDataKey.substring(0, audittrail)).
                                append(SysDimensionEnum.AuditTrail.getNumber()).append("_").append("BudgetOccupation").
                                append("!").append(ic).append(bgDataKey.substring(endindex + 1)).toString();
                        bgDataKey = bk;
                    }
                    // A group key already in the original map is left alone, and one entry adds to
                    // a given group key at most once; amounts from different entries on one group
                    // key are summed. Example: two entries of the same bill of 30 and 20 that
                    // reach one group key give 50.
                    if (submitValueMap.containsKey(bgDataKey) || groupBgDataKey.contains(bgDataKey)) {
                        continue;
                    }
                    groupBgDataKey.add(bgDataKey);
                    if (_submitValueMap.containsKey(bgDataKey)) {
                        _submitValueMap.put(bgDataKey, value.add(_submitValueMap.get(bgDataKey)));
                    } else {
                        _submitValueMap.put(bgDataKey, value);
                    }
                }
            }
            submitValueMap = _submitValueMap;
        }

        // 期间 -> 维度key -> 单据编号 -> 金额
        Map<String, Map<String, Map<String, BigDecimal>>> dealAdjustMap = new HashMap(16);
        Map<String, Map<String, BigDecimal>> _dealAdjustMap1 = null;
        Map<String, BigDecimal> _dealAdjustMap2 = null;
        // Second phase: every entry is filed under its period and its key without bill and period
        // segments; amounts for the same bill on the same key are summed.
        if (submitValueMap != null && !submitValueMap.isEmpty() && bizModel != null &&
                dimensions != null && !dimensions.isEmpty()) {
            for (Map.Entry<String, BigDecimal> entry : submitValueMap.entrySet()) {
                String key = entry.getKey();
                BigDecimal value = entry.getValue();
                String billNumberStr = getAdjustBillNumber(key);// 返回结果如：billnumber_单据编号
                String billNumber = billNumberStr.replaceAll("billnumber_", "");
                String realKey = key.replaceAll(billNumberStr, "");
                String periodStr = getAdjustPeriodKey(key, isEbByModel);
                String[] split = periodStr.split("_");
                if (isEbByModel) {
                    // EB period segments must split into at least four parts on underscores; parts
                    // one to three form the period key, matching the year and period pair built by
                    // the occupation helpers.
                    if (split.length >= 4) {
                        String periodKey = split[1] + "_" + split[2] + "_" + split[3];
                        realKey = realKey.replaceAll(periodStr + "!", "");//获取所有数据维度成员
                        _dealAdjustMap1 = dealAdjustMap.computeIfAbsent(periodKey, f -> new HashMap<>(16));
                        _dealAdjustMap2 = _dealAdjustMap1.computeIfAbsent(realKey, f -> new HashMap<>(2));
                        if (_dealAdjustMap2.get(billNumber) == null) {
                            _dealAdjustMap2.put(billNumber, value);
                        } else if (value != null) {
                            _dealAdjustMap2.put(billNumber, value.add(_dealAdjustMap2.get(billNumber)));
                        }
                    }
                } else {
                    // Non-EB keys are reordered by control dimension and stripped of internal
                    // company so they match the parameters' keys; part one of the period segment
                    // is the period key.
                    if (split.length >= 2) {
                        String periodKey = split[1];
                        realKey = realKey.replaceAll(periodStr + "!", "");//获取所有数据维度成员
                        // 按控制维度的顺序重组key
                        String realKeyByControlDimension = getRealKeyByControlDimension(realKey, dimensions, modelcache, bizModel.getControlBusModelId(), rootMember);
                        if (StringUtils.isEmpty(realKeyByControlDimension)) {
                            continue;
                        }
                        realKeyByControlDimension = realKeyByControlDimension.replaceAll("!InternalCompany_InternalCompany", "").replaceAll("!InternalCompany_ICNone", "");
                        _dealAdjustMap1 = dealAdjustMap.computeIfAbsent(periodKey, f -> new HashMap<>(16));
                        _dealAdjustMap2 = _dealAdjustMap1.computeIfAbsent(realKeyByControlDimension, f -> new HashMap<>(2));
                        if (_dealAdjustMap2.get(billNumber) == null) {
                            _dealAdjustMap2.put(billNumber, value);
                        } else if (value != null) {
                            _dealAdjustMap2.put(billNumber, value.add(_dealAdjustMap2.get(billNumber)));
                        }
                    }
                }
            }
        }
        return dealAdjustMap;
    }

    /**
     * @param bizModel      预算模型
     * @param controlParams 控制参数
     */
    protected void fillValueByBudgetZeroAdjustCheck(BizModel bizModel, Collection<IControlParam> controlParams) {
        if (bizModel == null || controlParams == null || controlParams.isEmpty()) {
            return;
        }
        int groupNo = 0;
        boolean isEbByModel = bizModel.isEBByModel();
        final String AT_ATTotal = "AuditTrail_ATTotal";// 包含组合科目组汇总维度情况
        final String AT_BO = "AuditTrail_BudgetOccupation";// 包含组合科目组汇总维度情况
        boolean hasAdjustCheck = getParameter().isHasAdjustCheck();
        Map<String, BigDecimal> adjustValueMap = getParameter().getAdjustValueMap();
        Map<String, BigDecimal> submitValueMap = getParameter().getSubmitValueMap();
        Set<String> existKeys = Sets.newHashSetWithExpectedSize(controlParams.size());
        List<Dimension> dimensions = bizModel.getDimensions();
        //根成员缓存
        Map<String, String> rootMember = getRootMember(bizModel);
        // Same reshaping as fillValue; with no cube rows only submitted occupation and adjusted
        // amounts can be filled.
        Map<String, Map<String, Map<String, BigDecimal>>> dealSubmitValueMap = beforeDealAdjustMap(submitValueMap, isEbByModel, bizModel, dimensions, rootMember, controlParams);
        Map<String, Map<String, Map<String, BigDecimal>>> dealAdjustValueMap = beforeDealAdjustMap(adjustValueMap, isEbByModel, bizModel, dimensions, rootMember, null);
        for (IControlParam controlParam : controlParams) {
            if (!controlParam.checkBizModel(bizModel)) {
                continue;
            }
            controlParam.setEbByModel(isEbByModel);
            if (!controlParam.isQueryBudget()) { //排除仅仅算术运算和不查预算的参数
                continue;
            }

            Map<Long, Boolean> hasUserDefinedDimensionMap = new HashMap(dimensions.size());
            for (Dimension dimension : dimensions) {
                hasUserDefinedDimensionMap.put(dimension.getId(), BgDimensionServiceHelper.hasUserDefinedDimension(dimension));
            }
            List<List<String>> bgPeriods;
            if (controlParam.isAddup()) {
                bgPeriods = controlParam.getAcPeriod();// 期间：year + period + leaf
            } else {
                bgPeriods = controlParam.getBgPeriod();// 期间：year + period + leaf
            }
            // 在途占用
            String bgDataKey = controlParam.getBgDataKey(bizModel.getDimensions(), controlParam, hasUserDefinedDimensionMap);
            String _bgDataKey = replaceRootMember(bgDataKey, rootMember);
            String auditTrail = bgDataKey.contains("AuditTrail_") ?
                    Arrays.stream(bgDataKey.split("!")).filter(k -> k.startsWith("AuditTrail_")).findFirst().get() : AT_ATTotal;
            if (_bgDataKey.indexOf(auditTrail) >= 0) {
                _bgDataKey = _bgDataKey.replace(auditTrail, AT_BO);
                if (hasAdjustCheck) {
                    dealAdjustCheckBudgetOccupation(bgPeriods, _bgDataKey, isEbByModel, dealSubmitValueMap, controlParam, bizModel.getDimensions());
                }
            }

            if (hasAdjustCheck) {
                dealAdjustCheckBudgetAmount(bizModel.getDimensions(), isEbByModel, dealAdjustValueMap
                        , submitValueMap, existKeys, controlParam, hasUserDefinedDimensionMap, rootMember);
            }
            _bgDataKey = replaceRootMember(bgDataKey, rootMember);
            groupNo = controlParam.getSetting().getGroupNo();
            // 组合控制规则
            if (groupNo > 0) {
                // 要走组合控制的科目
                List<BgControlSetting> rules = controlParam.getGroupRuleMap().get(groupNo);
                if (rules != null) {
                    // 当前期间 + 政策 的key
                    String ruleKey = controlParam.getSetting().getKey(controlParam.getBizModel(),
                            controlParam.getControlScheme(),
                            bizModel.getDimensions(), controlParam,
                            controlParam.getSetting().getOboMemberNumberMap(),
                            controlParam.getSetting().getOboDimIds(), hasUserDefinedDimensionMap);
                    for (BgControlSetting rule : rules) {
                        // 若政策key 相等则代表过滤完当前存在的是相同维度 那么忽略对在途的数据控制
                        boolean ignore = ruleKey.equals(rule.getKey(controlParam.getBizModel(),
                                controlParam.getControlScheme(),
                                bizModel.getDimensions(), controlParam,
                                rule.getOboMemberNumberMap(), rule.getOboDimIds(), hasUserDefinedDimensionMap)) ? true : false;
                        if (_bgDataKey.indexOf(AT_ATTotal) >= 0) {
                            _bgDataKey = _bgDataKey.replace(AT_ATTotal, AT_BO);
                            if (hasAdjustCheck) {
                                dealAdjustCheckGroupBudgetOccupation(bgPeriods, _bgDataKey, isEbByModel, dealSubmitValueMap,
                                        controlParam, ignore, bizModel.getDimensions());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 组合科目在途占用
     */
    private void dealAdjustCheckGroupBudgetOccupation(List<List<String>> bgPeriods, String bgDataKey, boolean isEbByModel, Map<String, Map<String, Map<String, BigDecimal>>> submitValueMap
            , IControlParam controlParam, boolean ignore, List<Dimension> dimensions) {
        // Fills in-transit amounts of submitted bills for group rules. Per budget period the
        // amounts under this key are taken; only the current bill counts during adjust checking
        // unless the balance-and-occupation flag accepts every bill. EB rows are stored per bill,
        // non-EB amounts are summed per key and period.
        if (submitValueMap == null || submitValueMap.isEmpty()) {
            return;
        }
        Map<String, Map<String, BigDecimal>> _submitValueMap1 = null;
        Map<String, BigDecimal> _submitValueMap2 = null;
        String periodKey = null;
        for (List<String> period : bgPeriods) {
            if (isEbByModel) {
                periodKey = period.get(0) + "_" + period.get(1);
            } else {
                periodKey = period.get(1);
            }
            _submitValueMap1 = submitValueMap.get(periodKey);
            if (_submitValueMap1 == null || _submitValueMap1.isEmpty()) {
                continue;
            }
            String realKey = bgDataKey;
            // Non-EB keys in the submit map have no internal company, so it is stripped here too.
            if (!isEbByModel) {
                realKey = realKey.replaceAll("!InternalCompany_InternalCompany", "").replaceAll("!InternalCompany_ICNone", "");
            }
            _submitValueMap2 = _submitValueMap1.get(realKey);
            if (_submitValueMap2 == null || _submitValueMap2.isEmpty()) {
                continue;
            }

            for (Map.Entry<String, BigDecimal> billEntry : _submitValueMap2.entrySet()) {
                if (billEntry.getValue() == null) {
                    continue;
                }
                boolean adjustCheckFlag = controlParam.getAdjustCheckFlag() && StringUtils.equals(billEntry.getKey(), controlParam.getBizNumber());
                if (!adjustCheckFlag && !controlParam.getQueryBalanceAndBudOccFlag()) {
                    continue;
                }
                if (isEbByModel) {
                    BgData data = new BgData();
                    data.setIgnore(ignore);
                    data.setValue(billEntry.getValue());
                    data.setMember(SysDimensionEnum.Year.getNumber(), period.get(0));
                    data.setMember(SysDimensionEnum.Period.getNumber(), period.get(1));
                    // EB entries are keyed by the dimension key plus the bill segment, so each
                    // bill keeps its own row with year, period and ignore flag.
                    controlParam.getExtAdjustCheckBgOcData().put(realKey + "billnumber_" + billEntry.getKey() + "!", data);
                } else {
                    // Non-EB amounts accumulate in one row per key and period. Example: bills of
                    // 40 and 60 on the same key and period give one row of 100.
                    String extAdjustCheckBgOcDataKey = bgDataKey + periodKey;
                    Map<String, BgData> extAdjustCheckBgOcData = controlParam.getExtAdjustCheckBgOcData();
                    if (extAdjustCheckBgOcData.get(extAdjustCheckBgOcDataKey) != null) {
                        BgData bgData = extAdjustCheckBgOcData.get(extAdjustCheckBgOcDataKey);
                        if (bgData.getValue() != null) {
                            bgData.setValue(bgData.getValue().add(billEntry.getValue()));
                        } else {
                            bgData.setValue(billEntry.getValue());
                        }
                    } else {
                        BgData data = new BgData();
                        data.setIgnore(ignore);
                        data.setValue(billEntry.getValue());
                        data.setMember(SysDimensionEnum.BudgetPeriod.getNumber(), period.get(1));
                        controlParam.getExtAdjustCheckBgOcData().put(extAdjustCheckBgOcDataKey, data);
                    }
                }
            }
        }
    }

    private void dealAdjustCheckBudgetAmount(List<Dimension> dimensions, boolean isEbByModel, Map<String, Map<String, Map<String, BigDecimal>>> dealAdjustValueMap
            , Map<String, BigDecimal> submitValueMap, Set<String> existKeys, IControlParam controlParam, Map<Long, Boolean> hasUserDefinedDimensionMap, Map<String, String> rootMember) {
        // Resets the parameter's amounts, then sets the amount this bill adjusts for the
        // parameter's key and period from the reshaped adjust map; any missing lookup leaves all
        // four at zero.
        controlParam.setAmend(BigDecimal.ZERO);
        controlParam.setAmount(BigDecimal.ZERO);
        controlParam.setAdjustCheckAmount(BigDecimal.ZERO);
        controlParam.setAdjustCheckAmend(BigDecimal.ZERO);
        controlParam.setAdjustCheckFlag(true);
        Map<String, Map<String, BigDecimal>> subMap = null;
        Map<String, BigDecimal> subMap1 = null;
        // Non-EB keys are built without internal company, on a copy so the caller's list is
        // unchanged.
        if (!isEbByModel && dimensions != null) {
            dimensions = new ArrayList(dimensions);
            dimensions.removeIf(f -> SysDimensionEnum.InternalCompany.getNumber().equals(f.getNumber()));
        }
        if (dealAdjustValueMap != null && dealAdjustValueMap.size() > 0) {
            String periodKey = controlParam.getFullPeriodNumber(true);
            if (periodKey == null) {
                return;
            }
            subMap = dealAdjustValueMap.get(periodKey);
            if (subMap == null || subMap.isEmpty()) {
                return;
            }
            String bgDataKey = controlParam.getBgDataKey(dimensions, controlParam, hasUserDefinedDimensionMap);
            bgDataKey = replaceRootMember(bgDataKey, rootMember);
            if (!isEbByModel) {
                bgDataKey = bgDataKey.replaceAll("!InternalCompany_InternalCompany", "").replaceAll("!InternalCompany_ICNone", "");
                bgDataKey = getRealKeyByControlDimension(bgDataKey, dimensions, controlParam, rootMember);
            }
            subMap1 = subMap.get(bgDataKey);
            if (subMap1 == null || subMap1.isEmpty() || subMap1.get(controlParam.getBizNumber()) == null) {
                return;
            }
            BigDecimal value = subMap1.get(controlParam.getBizNumber());
            // EB: the first parameter with a given key and period takes the amount and later ones
            // stay zero through existKeys. Non-EB: the bill's entry is removed after use, with the
            // same effect. Example: two parameters on one key and a bill of 80 get 80 and 0.
            if (isEbByModel) {
                String bgDataKeyByPeriod = bgDataKey + SysDimensionEnum.Period.getNumber() + "_" + periodKey + "!";
                if (!existKeys.contains(bgDataKeyByPeriod)) {
                    controlParam.setAdjustCheckAmount(value);
                    controlParam.setAdjustCheckAmend(value);
                    existKeys.add(bgDataKeyByPeriod);
                }
            } else {
                controlParam.setAdjustCheckAmount(value);
                controlParam.setAdjustCheckAmend(value);
                subMap1.remove(controlParam.getBizNumber());
            }
        }
    }

    private String getRealKeyByControlDimension(String realKey, List<Dimension> controlDimensions
            , IControlParam controlParam, Map<String, String> rootMembers) {
        // Resolves the model cache from the parameter's model and delegates with the control
        // business model id.
        Long modelId = controlParam.getBizModel().getId();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        return getRealKeyByControlDimension(realKey, controlDimensions, modelCacheHelper,
                controlParam.getBizModel().getControlBusModelId(), rootMembers);
    }

    private String getRealKeyByControlDimension(String realKey
            , List<Dimension> controlDimensions, IModelCacheHelper modelCacheHelper, Long bussModelId, Map<String, String> rootMembers) {
        // Rebuilds a key in control dimension order. Example: Account_A1!Entity_E1! with control
        // dimensions Entity, Account and Custom1 gives Entity_E1!Account_A1!Custom1_Custom1!.
        // Returns null when the key has no account or the account is unknown to the cache.
        List<String> controlDimNumbers = controlDimensions.stream().map(Dimension::getNumber).collect(Collectors.toList());
        String[] split = realKey.split("!");
        StringBuilder realKeySb = new StringBuilder();
        Map<String, String> existDimAndMemberMap = new HashMap<>(split.length);
        String accountnumber = null;
        for (String dimAndMember : split) {
            String[] split1 = dimAndMember.split("_");
            // Segments without an underscore are copied to the front of the result as they stand.
            if (split1.length == 1) {
                realKeySb.append(split1[0]).append("!");
            }
            //考虑根成员
            String replace = replaceRootMember(split1, rootMembers);
            if (replace != null) {
                existDimAndMemberMap.put(split1[0], split1[0] + "_" + replace);
            } else {
                existDimAndMemberMap.put(split1[0], dimAndMember);
            }
            if (SysDimensionEnum.Account.getNumber().equals(split1[0]) && split1.length > 1) {
                accountnumber = split1[1];
            }
        }
        if (accountnumber == null) {
            log.info("getRealKeyByControlDimension-accountnumber-null:" + realKey);
            return null;
        }
        kd.epm.eb.common.cache.impl.Member cacheAccount = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, accountnumber);
        if (cacheAccount == null) {
            log.info("getRealKeyByControlDimension-accountnumber-cacheAccount:" + accountnumber);
            return null;
        }
        List<kd.epm.eb.common.cache.impl.Dimension> dimensionList = null;
        if (modelCacheHelper.getModelobj().isModelByEB()) { //EB模式下
            dimensionList = modelCacheHelper.getDimensionList();
        } else {//财务
            dimensionList = modelCacheHelper.getDimensionList(cacheAccount.getDatasetId());
        }
        List<String> dimNumbers = dimensionList.stream().map(BaseCache::getNumber).collect(Collectors.toList());
        controlDimNumbers.removeAll(dimNumbers);
        // Configured ignored dimensions are left out; InternalCompany is written as
        // InternalCompany_InternalCompany; dimensions absent from the key are written as their own
        // number.
        for (Dimension controlDimension : controlDimensions) {
            //过滤掉配置的忽略维度
            Set<String> ignDimNumbers = BgDataUtils.getIgnDimNumbers();
            if (ignDimNumbers != null && ignDimNumbers.contains(controlDimension.getNumber())) {
                continue;
            }
            String controlDimensionNumber = controlDimension.getNumber();
            if (SysDimensionEnum.InternalCompany.getNumber().equals(controlDimensionNumber)) {
                realKeySb.append(SysDimensionEnum.InternalCompany.getNumber())
                        .append("_")
                        .append(SysDimensionEnum.InternalCompany.getNumber())
                        .append("!");
            } else if (existDimAndMemberMap.containsKey(controlDimensionNumber)) {
                realKeySb.append(existDimAndMemberMap.get(controlDimensionNumber)).append("!");
            } else {
                realKeySb.append(controlDimensionNumber).append("_")
                        .append(controlDimensionNumber).append("!");
            }
        }
        return realKeySb.toString();
    }

    private String replaceRootMember(String[] split1, Map<String, String> rootMembers) {
        // Returns the dimension number when the segment's member is a root of that same dimension,
        // else null. Example: Custom1 and R1 with R1 mapped to Custom1 give Custom1; R1 under
        // Custom2 gives null.
        if (split1.length > 1 && rootMembers != null) {
            String dimension = rootMembers.get(split1[1]);
            if (split1[0].equals(dimension)) {
                return split1[0];
            }
        }
        return null;
    }

    /**
     * 将根成员转换为维度编码
     */
    private String replaceRootMember(String bgDataKey, Map<String, String> rootMembers) {
        if (StringUtils.isEmpty(bgDataKey) || rootMembers == null || rootMembers.isEmpty())
            return bgDataKey;

        // Each segment is rewritten and an exclamation mark follows every one, so a key without a
        // trailing mark gains one. Example: Custom1_R1!Account_A! becomes
        // Custom1_Custom1!Account_A!.
        String[] split = bgDataKey.split("!");
        StringBuilder realKeySb = new StringBuilder();
        for (String dimAndMember : split) {
            String[] split1 = dimAndMember.split("_");
            String replace = replaceRootMember(split1, rootMembers);
            if (replace != null) {
                realKeySb.append(split1[0]).append("_").append(replace).append("!");
            } else {
                realKeySb.append(dimAndMember).append("!");
            }
        }
        return realKeySb.toString();
    }

    private void dealAdjustCheckBudgetOccupation(List<List<String>> bgPeriods, String bgDataKey, boolean isEbByModel, Map<String, Map<String, Map<String, BigDecimal>>> submitValueMap, IControlParam controlParam, List<Dimension> dimensions) {
        // Non-group counterpart of the group helper: submitted in-transit amounts per budget
        // period go to the parameter's adjust-check occupation map. EB keeps the last accepted
        // bill's amount per period key; non-EB sums amounts across accepted bills.
        if (submitValueMap == null || submitValueMap.isEmpty()) {
            return;
        }
        Map<String, Map<String, BigDecimal>> _submitValueMap1 = null;
        Map<String, BigDecimal> _submitValueMap2 = null;
        String periodKey = null;
        for (List<String> period : bgPeriods) {
            if (isEbByModel) {
                periodKey = period.get(0) + "_" + period.get(1);
            } else {
                periodKey = period.get(1);
            }
            _submitValueMap1 = submitValueMap.get(periodKey);
            if (_submitValueMap1 == null || _submitValueMap1.isEmpty()) {
                continue;
            }
            String realKey = bgDataKey;
            if (!isEbByModel) {
                realKey = realKey.replaceAll("!InternalCompany_InternalCompany", "").replaceAll("!InternalCompany_ICNone", "");
            }

            _submitValueMap2 = _submitValueMap1.get(realKey);
            if (_submitValueMap2 == null || _submitValueMap2.isEmpty()) {
                continue;
            }

            for (Map.Entry<String, BigDecimal> billEntry : _submitValueMap2.entrySet()) {
                if (billEntry.getValue() == null) {
                    continue;
                }
                boolean adjustCheckFlag = controlParam.getAdjustCheckFlag() && StringUtils.equals(billEntry.getKey(), controlParam.getBizNumber());
                if (!adjustCheckFlag && !controlParam.getQueryBalanceAndBudOccFlag()) {
                    continue;
                }
                if (isEbByModel) {
                    controlParam.getAdjustCheckBudgetOccupationValues().put(periodKey, billEntry.getValue());
                } else {
                    Map<String, BigDecimal> adjustCheckBudgetOccupationValues = controlParam.getAdjustCheckBudgetOccupationValues();
                    if (adjustCheckBudgetOccupationValues.get(periodKey) != null) {
                        BigDecimal bigDecimal = adjustCheckBudgetOccupationValues.get(periodKey);
                        adjustCheckBudgetOccupationValues.put(periodKey, bigDecimal.add(billEntry.getValue()));
                    } else {
                        adjustCheckBudgetOccupationValues.put(periodKey, billEntry.getValue());
                    }
                }
            }
        }
    }

    // 从key中获取期间段
    private String getAdjustPeriodKey(String key, boolean isEbByModel) {
        // Returns the last segment starting with Period for EB keys or BudgetPeriod otherwise, or
        // an empty string when there is none.
        String periodStr = "";
        String[] split = key.split("!");
        for (String s : split) {
            if (isEbByModel) {
                if (s.startsWith(SysDimensionEnum.Period.getNumber())) {
                    periodStr = s;
                }
            } else {
                if (s.startsWith(SysDimensionEnum.BudgetPeriod.getNumber())) {
                    periodStr = s;
                }
            }
        }
        return periodStr;
    }

    private String getAdjustBillNumber(String key) {
        // Returns the last segment starting with billnumber, the prefix followed by the bill
        // number, or an empty string when there is none.
        String billNumberStr = "";
        String[] split = key.split("!");
        for (String s : split) {
            if (s.startsWith("billnumber")) {
                billNumberStr = s;
            }
        }
        return billNumberStr;
    }

    protected boolean verifyBudget(@NotNull String changeType, @NotNull String ctrlParamChangeType,
                                   @NotNull String version, @NotNull String ctrlParamVersion) {
        // Budget rows count only when both change type and version equal the parameter's
        // budget-side members.
        return changeType.equals(ctrlParamChangeType) && version.equals(ctrlParamVersion);
    }

    protected boolean verifyActual(@NotNull String changeType, @NotNull String version,
                                   @NotNull String ctrlParamVersion) {
        // Actual rows count for the three execution change types Execute, Occupation and
        // ActualChanges, the same ones builderMembers adds to the actual side, and only with the
        // actual-side version.
        return (changeType.equals("Execute") || changeType.equals("Occupation") || changeType.equals("ActualChanges"))
                && version.equals(ctrlParamVersion);
    }

    /**
     * 此时使用的props用于维度映射，表单基础数据和扩展数据，即方案中将要使用的属性和其用户定义属性都会包含进来
     */
    protected Collection<IControlParam> builderParams(IControlParameter parameter, BgControlScheme scheme
            , BgControlData controlData, Map<String, String> props, List<Map<String, Object>> propsMap
            , Collection<IControlParam> filterControlParams) {
        // A per-scheme stats object shares the main log list when one exists and is put on the
        // scheme for the build; the finally block puts the main stats back and logs the scheme's
        // timeline even on failure.
        LogStats schemeStats = new LogStats("budget-control-log : ");
        schemeStats.addInfo("begin-builderParams");
        if (controlData.getStats().getLogs() != null) {
            schemeStats.setLogs(controlData.getStats().getLogs());
        }
        if (scheme != null) {
            scheme.setStats(schemeStats);
        }
        try {
            Collection<IControlParam> params = BgControlParamUtils.get()
                    .setParameter(parameter)
                    .setScheme(scheme)
                    .setFilterControlParams(filterControlParams)
                    .builderParams(controlData, props, propsMap);
            // After building, member names for a fixed set of dimensions are filled from the
            // cache, and business model and model names are loaded in two batched queries by id.
            if (params != null) {
                Map<Long, String> bussModelNames = new HashMap<Long, String>(10);
                Map<Long, String> modelNames = new HashMap<Long, String>(10);
                IModelCacheHelper cacheHelper = null;
                Map<Long, IModelCacheHelper> cacheHelpers = new HashMap<Long, IModelCacheHelper>(10);
                for (IControlParam param : params) {
                    if (param.getBizModel() == null) {
                        continue;
                    }
                    // One cache helper per model id is reused across parameters.
                    cacheHelper = cacheHelpers.get(param.getBizModel().getId());
                    if (cacheHelper == null) {
                        cacheHelper = ModelCacheContext.getOrCreate(param.getBizModel().getId());
                        cacheHelpers.put(param.getBizModel().getId(), cacheHelper);
                    }
                    modelNames.put(param.getBizModel().getId(), null);
                    if (param.getBizModel().getStartVersion() != null) {
                        Long busId = IDUtils.toLong(param.getBizModel().getStartVersion().get("bussmodel.id"));
                        if (IDUtils.isNotNull(busId)) {
                            bussModelNames.put(busId, null);
                        }
                    }
                    // Only these dimensions get display names; AuditTrail is named on both sides,
                    // the rest only on the budget side.
                    setName(param, true, SysDimensionEnum.Version.getNumber(), cacheHelper);
                    setName(param, true, SysDimensionEnum.DataType.getNumber(), cacheHelper);
                    setName(param, true, SysDimensionEnum.Currency.getNumber(), cacheHelper);
                    setName(param, true, SysDimensionEnum.ChangeType.getNumber(), cacheHelper);
                    setName(param, true, SysDimensionEnum.AuditTrail.getNumber(), cacheHelper);
                    setName(param, false, SysDimensionEnum.AuditTrail.getNumber(), cacheHelper);
                    setName(param, true, SysDimensionEnum.BudgetPeriod.getNumber(), cacheHelper);
                    setName(param, true, SysDimensionEnum.Year.getNumber(), cacheHelper);
                    setName(param, true, SysDimensionEnum.Period.getNumber(), cacheHelper);
                }

                if (!bussModelNames.isEmpty()) {
                    try (DataSet ds = QueryServiceHelper.queryDataSet("queryBusModel", "eb_businessmodel",
                            "id,name",
                            new QFilter("id", "in", new HashSet<>(bussModelNames.keySet())).toArray(), null)) {
                        while (ds != null && ds.hasNext()) {
                            Row r = ds.next();
                            bussModelNames.put(r.getLong("id"), r.getString("name"));
                        }
                    }
                }

                if (!modelNames.isEmpty()) {
                    try (DataSet ds = QueryServiceHelper.queryDataSet("queryModel", "epm_model", "id,name",
                            new QFilter("id", "in", new HashSet<>(modelNames.keySet())).toArray(), null)) {
                        while (ds != null && ds.hasNext()) {
                            Row r = ds.next();
                            modelNames.put(r.getLong("id"), r.getString("name"));
                        }
                    }
                }

                // Names are written back only for parameters whose model has a start version; the
                // model object name is set in the same branch, and an id the query did not return
                // gets null.
                for (IControlParam param : params) {
                    if (param.getBizModel() == null || param.getBizModel().getStartVersion() == null) {
                        continue;
                    }
                    Long busId = IDUtils.toLong(param.getBizModel().getStartVersion().get("bussmodel.id"));
                    if (IDUtils.isNotNull(busId)) {
                        param.getBizModel().getStartVersion().set("bussmodel.name", bussModelNames.get(busId));
                    }

                    if (param.getBizModel().getObject() != null) {
                        param.getBizModel().getObject().set("name", modelNames.get(param.getBizModel().getId()));
                    }
                }
            }
            return params;
        } finally {
            if (scheme != null) {
                scheme.setStats(controlData.getStats());
                BgControlLogUtils.info(getControlData().getStats(), true, schemeStats.toString());
            }
        }
    }

    private void setName(IControlParam param, boolean isBudget, String dimNumber, IModelCacheHelper cacheHelper) {
        // Replaces a member's name with the cached name found in any view of the control business
        // model; members absent from the cache keep their name.
        if (param == null || StringUtils.isEmpty(dimNumber) || cacheHelper == null) {
            return;
        }

        Member m = param.getMember(isBudget, dimNumber);
        if (m != null) {
            kd.epm.eb.common.cache.impl.Member _m = cacheHelper.getMemberByAnyView(param.getBizModel().getControlBusModelId(), dimNumber, m.getNumber());
            if (_m != null) {
                m.setName(_m.getName());
            }
        }
    }

    /**
     * 检查预算控制的维度成员获取情况；
     *
     * @param bizModels     预算模型
     * @param controlParams 控制对象
     */
    protected void checkControlParams(Map<Long, BizModel> bizModels, Collection<IControlParam> controlParams) {
        if (bizModels == null || bizModels.isEmpty() || controlParams == null || controlParams.isEmpty()) {
            return;
        }
        // Collects non-leaf actual-side members per model and dimension name, skipping Version,
        // Year and BudgetPeriod and dimensions without a member. Unless the query is shared, each
        // model with such members produces one message: a header line followed by a numbered line
        // per dimension.
        Member member = null;
        Map<Long, Map<String, List<String>>> notLeafMemberMap = Maps.newLinkedHashMap();
        BizModel bizModel = null;
        for (IControlParam controlParam : controlParams) {
            if (controlParam.getBizModel() == null) {
                continue;
            }
            bizModel = bizModels.get(controlParam.getBizModel().getKey());
            if (bizModel == null) {
                BgControlLogUtils.info(getControlData().getStats(), true, "nofound-bizModel=" + controlParam.getBizModel().getKey());
                continue;
            }
            Map<String, List<String>> subMap = notLeafMemberMap.computeIfAbsent(bizModel.getKey(), f -> new HashMap(10));
            for (Dimension dimension : bizModel.getDimensions()) {
                List<String> notLeafMemberList = null;
                if (SysDimensionEnum.Version.getNumber().equals(dimension.getNumber())
                        || SysDimensionEnum.Year.getNumber().equals(dimension.getNumber())
                        || SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension.getNumber())) {
                    // 版本、年度、预算期间不检查末级
                    continue;
                }

                member = controlParam.getMember(false, dimension.getNumber());
                if (member == null) {
                    // 单据缺少维度数据不在这里处理
                    continue;
                }
                if (member.isLeaf()) {
                    // 是末级的就不报错
                    continue;
                }
                notLeafMemberList = subMap.computeIfAbsent(dimension.getName(), f -> Lists.newLinkedList());

                notLeafMemberList.add(ControlException.memberNameAndNumberFormat(member));
            }
        }
        //非共享查询时，存在非末级成员则报错
        if (!getParameter().isHasShareQuery()) {
            for (Entry<Long, Map<String, List<String>>> entryMap : notLeafMemberMap.entrySet()) {
                if (entryMap.getValue() != null &&
                        !entryMap.getValue().isEmpty()) {
                    int i = 1;
                    StringBuilder str = new StringBuilder();
                    List<String> notLeafMemberDimNames = new ArrayList<>(entryMap.getValue().keySet());
                    str.append(ControlException.notLeafByMemberFirst(notLeafMemberDimNames, bizModels.get(entryMap.getKey()))).append("\r\n");
                    for (Entry<String, List<String>> entry : entryMap.getValue().entrySet()) {
                        String dimName = entry.getKey();
                        List<String> notLeafMembers = entry.getValue();
                        str.append(ControlException.notLeafMemberByDim(i++, dimName, notLeafMembers)).append("\r\n");
                    }
                    str.setLength(str.length() - 1);
                    ControlException.notExistMember(str.toString());
                }
            }
        }
    }


    public void builderMembersForReturn(Map<Long, BizModel> bizModelMap, Collection<IControlParam> controlParams) {
        // Gathers members into the instance field, so a caller can prepare lockDo without running
        // beforeCalc.
        members = builderMembers(bizModelMap, controlParams);
    }

    public Map<Long, List<Map<String, Map<String, Member>>>> builderMembers(Map<Long, BizModel> bizModelMap, Collection<IControlParam> controlParams) {
        // Gathers the members to query per model: a list of exactly two maps, budget side at index
        // 0 and actual side at index 1, each dimension number to member number to Member.
        // Parameters that do not query budget or whose model is missing are skipped.
        Map<Long, List<Map<String, Map<String, Member>>>> members = new HashMap<>(10);
        if (bizModelMap == null || bizModelMap.isEmpty() || controlParams == null || controlParams.isEmpty()) {
            return members;
        }

        Map<String, Map<String, Member>> bgMemberMap = new HashMap<>(16);
        Map<String, Map<String, Member>> acMemberMap = new HashMap<>(16);
        List<Dimension> dimensions = null;
        Map<String, Member> memberMap = null;
        List<Map<String, Map<String, Member>>> subMembers = null;
        BizModel bizModel = null;
        List<List<String>> periods = null;
        List<BgControlSetting> rules = null;
        int groupNo = 0;
        Member member = null;
        Long userDefinedId = null;
        kd.epm.eb.common.cache.impl.Member cacheMember = null;
        String groupAccountNumber = null;
        String groupAccountName = null;
        String userDefNumber = null;
        String userDefName = null;
        Map<Long, Set<String>> oboMemberNumberMap = null;
        Map<Long, Boolean> hasUserDefinedDimensionMap = null;
        Long modelId = null;
        IModelCacheHelper modelCacheHelper = null;
        Long viewId = null;

        Member budgetOccupation = new Member(0L, ResManager.loadKDString("在途占用预算", "CalcBalance_1",
                "epm-eb-business"), "BudgetOccupation");

        for (IControlParam controlParam : controlParams) {
            if (!controlParam.isQueryBudget()) {
                BgControlLogUtils.infoThread(getControlData().getStats(), true, () -> SerializationUtils.toJsonString(controlParam.toMap()));
                continue;
            }
            bizModel = bizModelMap.get(controlParam.getBizModel().getKey());
            if (bizModel == null) {
                BgControlLogUtils.info(getControlData().getStats(), true, "nofound-bizmodel=" + controlParam.getBizModel().getKey());
                continue;
            }
            // All parameters of one model share the same pair, so members accumulate across
            // parameters.
            subMembers = members.get(bizModel.getKey());
            if (subMembers == null) {
                subMembers = new ArrayList<Map<String, Map<String, Member>>>(20);
                members.put(bizModel.getKey(), subMembers);
                bgMemberMap = new HashMap<>();
                subMembers.add(bgMemberMap);
                acMemberMap = new HashMap<>();
                subMembers.add(acMemberMap);
            } else {
                bgMemberMap = subMembers.get(0);
                acMemberMap = subMembers.get(1);
            }

            dimensions = bizModel.getDimensions();

            for (Dimension dimension0 : dimensions) {
                if (SysDimensionEnum.Year.getNumber().equals(dimension0.getNumber())) {
                    // 年度随期间一起处理
                    continue;
                } else if (SysDimensionEnum.Period.getNumber().equals(dimension0.getNumber())) {
                    // Period entries are year, period and leaf flag text; year members are marked
                    // leaf and period members take the flag from true or false text. The budget
                    // side uses the budget periods, the actual side the actual periods.
                    Map<String, Member> yearMap = getMembers(SysDimensionEnum.Year.getNumber(), bgMemberMap);
                    Map<String, Member> periodMap = getMembers(SysDimensionEnum.Period.getNumber(), bgMemberMap);
                    periods = controlParam.getBgPeriod();
                    for (List<String> period : periods) {
                        member = new Member(dimension0);
                        member.setNumber(period.get(0));
                        member.setLeaf(true);
                        yearMap.put(member.getNumber(), member);

                        member = new Member(dimension0);
                        member.setNumber(period.get(1));
                        member.setLeaf(Boolean.parseBoolean(period.get(2)));
                        periodMap.put(member.getNumber(), member);
                    }

                    yearMap = getMembers(SysDimensionEnum.Year.getNumber(), acMemberMap);
                    periodMap = getMembers(SysDimensionEnum.Period.getNumber(), acMemberMap);
                    periods = controlParam.getAcPeriod();
                    for (List<String> period : periods) {
                        member = new Member(dimension0);
                        member.setNumber(period.get(0));
                        member.setLeaf(true);
                        yearMap.put(member.getNumber(), member);

                        member = new Member(dimension0);
                        member.setNumber(period.get(1));
                        member.setLeaf(Boolean.parseBoolean(period.get(2)));
                        periodMap.put(member.getNumber(), member);
                    }
                } else if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension0.getNumber())) {
                    Map<String, Member> periodMap = getMembers(SysDimensionEnum.BudgetPeriod.getNumber(), bgMemberMap);
                    periods = controlParam.getBgPeriod();
                    for (List<String> period : periods) {
                        member = new Member(dimension0);
                        member.setNumber(period.get(1));
                        member.setLeaf(Boolean.parseBoolean(period.get(2)));
                        periodMap.put(member.getNumber(), member);
                    }

                    periodMap = getMembers(SysDimensionEnum.BudgetPeriod.getNumber(), acMemberMap);
                    periods = controlParam.getAcPeriod();
                    for (List<String> period : periods) {
                        member = new Member(dimension0);
                        member.setNumber(period.get(1));
                        member.setLeaf(Boolean.parseBoolean(period.get(2)));
                        periodMap.put(member.getNumber(), member);
                    }
                } else if (SysDimensionEnum.ChangeType.getNumber().equals(dimension0.getNumber())) {
                    memberMap = getMembers(dimension0.getNumber(), bgMemberMap);
                    member = controlParam.getMember(true, SysDimensionEnum.ChangeType.getNumber());
                    memberMap.put(member.getNumber(), member);
                    memberMap = getMembers(dimension0.getNumber(), acMemberMap);
                    member = controlParam.getMember(false, SysDimensionEnum.ChangeType.getNumber());
                    memberMap.put(member.getNumber(), member);
                    if (!memberMap.containsKey("Execute")) {
                        member = new Member(null, "Execute", "Execute");
                        member.setDimension(dimension0);
                        member.setLeaf(true);
                        memberMap.put("Execute", member);
                    }
                    if (!memberMap.containsKey("Occupation")) {
                        member = new Member(null, "Occupation", "Occupation");
                        member.setDimension(dimension0);
                        member.setLeaf(true);
                        memberMap.put("Occupation", member);
                    }
                    if (!memberMap.containsKey("ActualChanges")) {
                        member = new Member(null, "ActualChanges", "ActualChanges");
                        member.setDimension(dimension0);
                        member.setLeaf(true);
                        memberMap.put("ActualChanges", member);
                    }
                } else if (SysDimensionEnum.Version.getNumber().equals(dimension0.getNumber())
                        || SysDimensionEnum.DataType.getNumber().equals(dimension0.getNumber())) {
                    memberMap = getMembers(dimension0.getNumber(), bgMemberMap);
                    member = controlParam.getMember(true, dimension0.getNumber());
                    memberMap.put(member.getNumber(), member);
                    memberMap = getMembers(dimension0.getNumber(), acMemberMap);
                    member = controlParam.getMember(false, dimension0.getNumber());
                    memberMap.put(member.getNumber(), member);
                } else if (SysDimensionEnum.AuditTrail.getNumber().equals(dimension0.getNumber())) {
                    memberMap = getMembers(dimension0.getNumber(), bgMemberMap);
                    member = controlParam.getMember(true, SysDimensionEnum.AuditTrail.getNumber());
                    memberMap.put(member.getNumber(), member);
                    memberMap = getMembers(dimension0.getNumber(), acMemberMap);
                    member = controlParam.getMember(false, SysDimensionEnum.AuditTrail.getNumber());
                    memberMap.put(member.getNumber(), member);
                    memberMap = getMembers(dimension0.getNumber(), bgMemberMap);
                    memberMap.put(budgetOccupation.getNumber(), budgetOccupation);
                } else {
                    memberMap = getMembers(dimension0.getNumber(), bgMemberMap);
                    member = controlParam.getMember(true, dimension0.getNumber());
                    memberMap.put(member.getNumber(), member);
                    memberMap = getMembers(dimension0.getNumber(), acMemberMap);
                    member = controlParam.getMember(false, dimension0.getNumber());
                    memberMap.put(member.getNumber(), member);
                }
            }

            if (controlParam != null && controlParam.isNeedLog()) {
                log.info("groupRuleMap," + JSONUtils.toString(controlParam.getGroupRuleMap(), getMaxLength()));
            }
            // 控制规则的维度成员
            if (!controlParam.getGroupRuleMap().isEmpty()) {
                groupNo = controlParam.getSetting().getGroupNo();
                rules = controlParam.getGroupRuleMap().get(groupNo);
                if (rules == null) {
                    continue;
                }

                modelId = controlParam.getBizModel().getId();
                modelCacheHelper = ModelCacheContext.getOrCreate(modelId);

                // Other-side members from the first rule are added to the budget side only when
                // the cached member equals the parameter's own member for that dimension.
                oboMemberNumberMap = rules.get(0).getOboMemberNumberMap();
                hasUserDefinedDimensionMap = new HashMap<>(dimensions.size());
                for (Dimension dimension0 : dimensions) {
                    member = controlParam.getMember(true, dimension0.getNumber());
                    if (CollectionUtils.isNotEmpty(oboMemberNumberMap.get(dimension0.getId()))) {
                        for (String oboMemberNumber : oboMemberNumberMap.get(dimension0.getId())) {
                            memberMap = getMembers(dimension0.getNumber(), bgMemberMap);
                            kd.epm.eb.common.cache.impl.Member oboMember = modelCacheHelper.getMemberByAnyView(bizModel.getControlBusModelId(), dimension0.getNumber(), oboMemberNumber);
                            if (oboMember != null && oboMember.getNumber().equals(member.getNumber())) {
                                member = new Member(null, oboMember.getName(), oboMember.getNumber());
                                memberMap.put(member.getNumber(), member);
                            }
                        }
                    }
                    hasUserDefinedDimensionMap.put(dimension0.getId(), BgDimensionServiceHelper.hasUserDefinedDimension(dimension0));
                }
                // Each rule adds its account, or its group account when one is set.
                for (BgControlSetting setting : rules) {
                    memberMap = getMembers(SysDimensionEnum.Account.getNumber(), bgMemberMap);

                    groupAccountNumber = setting.getGroupAccountNumber();
                    if (StringUtils.isNotEmpty(groupAccountNumber)) {
                        groupAccountName = setting.getGroupAccountName();
                        member = new Member(null, groupAccountName, groupAccountNumber);
                    } else {
                        member = new Member(null, setting.getAccountName(), setting.getAccountNumber());
                    }
                    memberMap.put(member.getNumber(), member);
                    // 非超预算校验、非查询控制规则时，按规则上的用户定义维度取成员
                    if (!getParameter().isHasAdjustCheck() && !getParameter().isHasQueryActControlRule()) {
                        Map<Long, String[]> userDefinedMapNew = new HashMap<>(7);
                        for (int i = 1; i <= 7; i++) {// 用户自定义维度最多7个
                            if (setting.getObject() != null) {
                                if (setting.getObject().getDynamicObject("userDefinedRuleField") != null) {
                                    DynamicObject dynamicObject = setting.getObject().getDynamicObject("userDefinedRuleField");
                                    // 用户定义维度不为空 且用户定义值维度不为空
                                    if (dynamicObject.get("dimentions.userdefineddimid" + i) != null
                                            && dynamicObject.get("dimentions.userdefined" + i + ".number") != null) {
                                        userDefinedMapNew.put(dynamicObject.getLong("dimentions.userdefineddimid" + i),
                                                new String[]{dynamicObject.getString("dimentions.userdefined" + i + ".number"), dynamicObject.getString("dimentions.userdefined" + i + ".name")});
                                    }
                                }
                            }
                        }
                        for (Dimension dimension0 : dimensions) {
                            if (BgDimensionServiceHelper.hasUserDefinedDimension(dimension0)) {
                                member = null;// 每次必须置空
                                String[] userdefs = userDefinedMapNew.get(dimension0.getId());
                                if (userdefs != null && userdefs.length >= 2) {
                                    userDefNumber = userDefinedMapNew.get(dimension0.getId())[0];
                                    userDefName = userDefinedMapNew.get(dimension0.getId())[1];
                                } else {
                                    userDefNumber = null;
                                    userDefName = null;
                                }
                                memberMap = getMembers(dimension0.getNumber(), bgMemberMap);
                                if (StringUtils.isNotEmpty(userDefNumber)) {
                                    // A missing name falls back to the number.
                                    if (StringUtils.isEmpty(userDefName)) {
                                        userDefName = userDefNumber;
                                    }
                                    member = new Member(null, userDefName, userDefNumber);
                                } else {
                                    List<Long> oboDimIdList = setting.getOboDimIds();
                                    if (CollectionUtils.isNotEmpty(oboDimIdList) &&
                                            oboDimIdList.contains(dimension0.getId())) {//说明这个维度出现在对方科目中，他可以选根成员也可以选实际成员，不做处理。
                                        continue;
                                    }
                                    List<kd.epm.eb.common.Pair<kd.epm.eb.common.cache.impl.Member, Long>> pairs = ModelCacheServiceHelper.getMemberByAnyViewPair(modelCacheHelper.getModelobj()
                                            , bizModel.getControlBusModelId()
                                            , dimension0.getNumber(), dimension0.getNumber(), false);
                                    if (pairs != null) {
                                        for (kd.epm.eb.common.Pair<kd.epm.eb.common.cache.impl.Member, Long> p : pairs) {
                                            member = new Member(null, p.p1.getName(), p.p1.getNumber());
                                            // 不同视图下的默认成员
                                            memberMap.put(member.getNumber(), member);
                                        }
                                    }

                                }
                                if (member != null) {
                                    memberMap.put(member.getNumber(), member);
                                }
                            }
                        }
                    } else {
                        // Adjust checking or rule querying: every slot is checked against each
                        // custom dimension; a slot naming it adds that member when number and name
                        // are present, and any other slot adds the dimension's root under the
                        // control business model view, unless it is an other-side dimension. So
                        // the set usually holds both the root and the named member.
                        for (Dimension dimension0 : dimensions) {
                            if (hasUserDefinedDimensionMap.get(dimension0.getId())) {
                                for (int i = 1; i <= 7; i++) {// 用户自定义维度最多7个
                                    member = null;// 每次必须置空
                                    userDefinedId = setting.getObject().getDynamicObject("userDefinedRuleField").getLong("dimentions.userdefineddimid" + i);
                                    memberMap = getMembers(dimension0.getNumber(), bgMemberMap);
                                    if (userDefinedId != null && userDefinedId.equals(dimension0.getId())) {
                                        userDefNumber = setting.getObject().getDynamicObject("userDefinedRuleField").getString("dimentions.userdefined" + i + ".number");
                                        userDefName = setting.getObject().getDynamicObject("userDefinedRuleField").getString("dimentions.userdefined" + i + ".name");
                                        if (StringUtils.isNotEmpty(userDefNumber) && StringUtils.isNotEmpty(userDefName)) {
                                            member = new Member(null, userDefName, userDefNumber);
                                        }
                                    } else {
                                        List<Long> groupRuleOboDimIdList = setting.getOboDimIds();
                                        if (CollectionUtils.isNotEmpty(groupRuleOboDimIdList) &&
                                                groupRuleOboDimIdList.contains(dimension0.getId())) {//说明这个维度出现在对方科目中，他可以选根成员也可以选实际成员，不做处理。
                                            continue;
                                        }
                                        viewId = modelCacheHelper.getViewByBusModelAndDimNumber(bizModel.getControlBusModelId(), dimension0.getNumber());
                                        cacheMember = modelCacheHelper.getRootMember(dimension0.getNumber(), viewId);
                                        member = new Member(null, cacheMember.getName(), cacheMember.getNumber());
                                    }
                                    if (member != null) {
                                        memberMap.put(member.getNumber(), member);
                                    }
                                }
                            }
                        }
                    }

                }
            }
        }

        // bgMemberMap and acMemberMap hold the pair of the last model handled here, so the whole
        // result is cleared only when that pair is empty.
        if (bgMemberMap.isEmpty() && acMemberMap.isEmpty()) {
            members.clear();
        }

        return members;
    }

    private Map<String, Member> getMembers1(Dimension dimenion, Map<String, Map<String, Member>> dimMembers) {
        // Dimension-object variant of getMembers.
        return this.getMembers(dimenion.getNumber(), dimMembers);
    }


    private Map<String, Member> getMembers(String dimNumber, Map<String, Map<String, Member>> dimMembers) {
        // Returns the member map for a dimension, creating it on first use; an empty dimension
        // number or a null map is a business error.
        if (StringUtils.isEmpty(dimNumber) || dimMembers == null) {
            throw new KDBizException("error members parameter." );
        }
        return dimMembers.computeIfAbsent(dimNumber, f -> new HashMap<>());
    }

}
