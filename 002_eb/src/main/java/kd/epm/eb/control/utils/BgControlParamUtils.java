/*
 * Turns the rows of field values read from a business document into budget control parameters,
 * each holding a budget-side and an actual-side member for every dimension of the control model.
 * builderParams is the entry point: it builds one parameter per row, then runs a fixed pipeline
 * that resolves orgs and accounts, applies the whitelist, marks free-entry accounts, maps and
 * verifies members, attaches control rules, fills period members, computes amounts and optionally
 * merges duplicate rows. The IControlParameter set on the instance is read by every step, and some
 * steps write back into it. Missing members from all rows are collected and reported as one
 * combined error.
 */
package kd.epm.eb.control.utils;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.control.BgControlCache;
import kd.epm.eb.common.ebcommon.common.Tuple;
import kd.epm.eb.common.enums.BgControlPeriodTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.BizOrgUnit;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.resource.ControlException;
import kd.epm.eb.common.resource.ResourceUtils;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.CacheServiceHelper;
import kd.epm.eb.common.utils.CalendarHelper;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.DynamicObjectUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.MemberServiceHelper;
import kd.epm.eb.common.utils.OrgUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.control.Centralized;
import kd.epm.eb.control.eums.ControlTypeEnum;
import kd.epm.eb.control.face.IControlParam;
import kd.epm.eb.control.face.IControlParameter;
import kd.epm.eb.control.impl.CalcMemberParameter;
import kd.epm.eb.control.impl.model.BgControlData;
import kd.epm.eb.control.impl.model.BgControlScheme;
import kd.epm.eb.control.impl.model.BgItemMapping;
import kd.epm.eb.control.impl.model.BgItemMappingMember;
import kd.epm.eb.control.impl.model.ControlParam;
import kd.epm.eb.control.impl.model.ControlParamType;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * get() returns a fresh instance configured through the fluent setters. builderParams returns an
 * empty list until a parameter is set, and without a scheme getBizModel finds no model.
 */
public class BgControlParamUtils {
    private static final Log log = LogFactory.getLog(BgControlParamUtils.class);
	/**
	 * Request-wide parameter: entity number, control and data managers, business helpers and
	 * flags. Almost every step reads it through getParameter().
	 */
	private IControlParameter parameter= null;
	public BgControlParamUtils setParameter(IControlParameter parameter) {
		this.parameter = parameter;
		return this;
	}
	
	public IControlParameter getParameter() {
		return parameter;
	}
	
	private BgControlScheme scheme = null;
    /**
     * Optional external collection. It is passed to the whitelist step, and fillMembers adds to it
     * the free-type params it removes from the result, retyped as FREESTYLE. When it is null,
     * those params are simply dropped.
     */
    private Collection<IControlParam> filterControlParams;
	public BgControlParamUtils setScheme(BgControlScheme scheme) {
		this.scheme = scheme;
		return this;
	}
	public BgControlScheme getScheme() {
		return scheme;
	}
	
	public BgControlParamUtils setFilterControlParams(Collection<IControlParam> filterControlParams) {
        this.filterControlParams = filterControlParams;
        return this;
    }

	
	
	public static BgControlParamUtils get() {
		return new BgControlParamUtils();
	}

    /**
     * Looks up the scheme's model in the request's model map by the scheme's biz model key.
     * Returns null when the data, its model map, the scheme or the key is missing, and callers
     * treat null as an error or a skip.
     */
    private BizModel getBizModel(final BgControlData controlData) {
        if(controlData != null && 
                controlData.getBizModels() != null && 
                getScheme() != null && 
                getScheme().getBizModelKey() != null) {
            return controlData.getBizModels().get(getScheme().getBizModelKey());
        }
        return null;
    }
	
	/**
	 * 创建参数
	 * @param props
	 * @param propsMap
	 * @return
	 */
    public Collection<IControlParam> builderParams(BgControlData controlData, Map<String, String> props, List<Map<String, Object>> propsMap) {
        // With no parameter or no rows there is nothing to control, so an empty list is returned
        // instead of null and the stats log is not touched.
        if(getParameter() == null || controlData == null || propsMap == null || propsMap.isEmpty()){ return new ArrayList<>(); }
        controlData.getStats().add("begin-builderParams");
        // Read once, so every parameter built in this call carries the same logging flag.
        final boolean isNeedLog = BgControlLogUtils.isNeedLog();
		List<IControlParam> controlParams = new ArrayList<>(propsMap.size());
        for(Map<String, Object> values : propsMap) {
            // Each param starts with a default or row-supplied member for every dimension. Rows
            // that yield null are skipped.
            IControlParam param = this.createControlParam(controlData, props, values);
			if(param != null) {
                param.setNeedLog(isNeedLog);
				controlParams.add(param);
			}
		}
        
        //构造必要对象
        controlData.getStats().add("begin-buildObject");
        // Batch step that resolves org units and accounts for all params in two queries instead of
        // one per row, so it runs only after every param exists.
        this.buildObject(controlParams);
        controlData.getStats().add("end-buildObject");
        
        //控制白单据
        controlData.getStats().add("begin-whiteBillControl");
        // filterControlParams is handed to the whitelist here and receives removed params later in
        // fillMembers, so both steps share the same external collection.
        this.whiteBillControl(controlData.getStats(), this.getScheme(), controlParams);
        controlData.getStats().add("end-whiteBillControl");
        
        //判断预算科目是否自由录入类型
        controlData.getStats().add("begin-isFreeType");
        // setFreeType must come before fillMembers, because checkMember reads isFreeType to decide
        // whether an unknown account is reported as an error or its param is moved out of the
        // result.
        this.setFreeType(controlParams, controlData);
        controlData.getStats().add("end-isFreeType");
        
        //填充控制成员
        controlData.getStats().add("begin-fillMembers");
        this.fillMembers(controlData, controlParams);
        controlData.getStats().add("end-fillMembers");
        
        //构造控制项
        controlData.getStats().add("begin-buildControlRule");
        this.buildControlRule(controlData, controlParams);
        controlData.getStats().add("end-buildControlRule");
        
        //填充控制时间成员    
        controlData.getStats().add("begin-fillPeriodMembers");
        // Runs after buildControlRule and reads each param's getSetting() period type. It also
        // overwrites the Year-based period member set in buildPeriod with the Period or
        // BudgetPeriod member.
        this.fillPeriodMembers(this.getBizModel(controlData), controlData, controlParams);
        controlData.getStats().add("end-fillPeriodMembers");
        
        //扣减系数
        controlData.getStats().add("begin-buildProcess");
        this.buildProcess(controlData, controlParams);
        controlData.getStats().add("end-buildProcess");   
        // Merging comes last so that it sums the amounts left by buildProcess. When merging is
        // off, the same list is returned.
        return mergeControlParams(controlData, controlParams);
	}
    /**
     * 合并相同节点
     * @param controlData
     * @param controlParams
     * @return
     */
    public Collection<IControlParam> mergeControlParams(final BgControlData controlData, List<IControlParam> controlParams){
        // Merging is switched on globally by BgControlLogUtils.isMergeEntry. Otherwise the input
        // list itself is returned unchanged.
        if(controlParams == null || controlParams.isEmpty() || !BgControlLogUtils.isMergeEntry()){
            return controlParams;
        }
        Map<String, IControlParam> paramMap = new LinkedHashMap<>(controlParams.size());
        String key = null;
        IControlParam merge = null;
        for(IControlParam param : controlParams){
            // Two rows are duplicates when the budget member key, the actual member key and the
            // request key all match, joined with '!'. Example: two rows with equal keys and
            // amounts 100 and 50 become one param with amount 150 and the sum of their amends.
            key = param.getMemberKeyByBudget()+"!"+param.getMemberKeyByActual()+"!"+param.getReqKey();
            merge = paramMap.get(key);
            // The first param with a key is kept and changed in place, and later ones only add
            // their amounts before being dropped. LinkedHashMap keeps the params in first-seen
            // order.
            if(merge != null){
                merge.setAmend(add(merge.getAmend(), param.getAmend()));
                merge.setAmount(add(merge.getAmount(), param.getAmount()));
            }else{
                paramMap.put(key, param);
            }
        }
        return new ArrayList<>(paramMap.values());
    }
    /**
     * Null-tolerant sum. add(null, 5) is 5, add(3, null) is 3 and add(null, null) is null, so a
     * missing amount never turns a known one into null.
     */
    public static BigDecimal add(BigDecimal value1, BigDecimal value2){
        if(value2 != null){
            if(value1 == null){ return value2; }
            return value1.add(value2);
        }
        return value1;
    }
    
    
	/**
	 * 判断预算科目是否自由录入类型
	 * @param controlParams
	 */
	private void setFreeType(List<IControlParam> controlParams, final BgControlData controlData){
        // Free entry is decided once per control model and request, not per row, so every param
        // receives the same flag.
        boolean freeType = BgControlWhiteUtils.isFreeType(this.getBizModel(controlData), controlData);
		for(IControlParam controlParam : controlParams) {
            controlParam.setFreeType(freeType);
		}
	}
	
	/**
	 * 控制白单据
	 * @param controlParams
	 */
    private void whiteBillControl(LogStats stats, BgControlScheme scheme, List<IControlParam> controlParams) {
        // Delegates to the whitelist utility with the document's entity number, the scheme, the
        // built params and the external filter collection.
        BgControlWhiteUtils.applyWhiteList(stats, this.getParameter().getEntityNumber(), controlParams, scheme, filterControlParams);
	}

	/**
	 * 创建ControlParam
	 * @param props
	 * @param values
	 */
	public IControlParam createControlParam(final BgControlData controlData, Map<String, String> props, Map<String, Object> values){
        // The base param already holds model defaults for every dimension, and the steps below
        // overwrite them from the row. buildChangeType and buildExtMember replace defaults only
        // for dimensions whose fields are named in props, so they must run after
        // createBaseControlParam.
        IControlParam controlParam = this.createBaseControlParam(controlData, props, values);
        //基础信息
        this.buildBase(controlParam, values);
        
        //组织
        this.buildOrg(controlParam, props);
        
        //科目
        this.buildAccount(controlParam, props);
        
        //期间
        this.buildPeriod(controlParam, props);
        
        //币别
        this.buildCurrency(controlParam, props);
        
        //版本
        this.buildVersion(controlParam);
        
        //变更类型
        this.buildChangeType(controlParam, props);
        
        //自定义成员
        this.buildExtMember(controlParam, props);
        
		return controlParam;
	}
    /**
     * 获取userDefinedAlias
     * @param param
     * @return
     */
    public static String getReqAlias(final IControlParam param, final Dimension dimension){
        // Returns null rather than throwing when the param or dimension is missing. The two info
        // logs show whether the field map or the value map was absent.
        if(param == null || dimension == null){ return null; }
        if(param.getPropValueMap() == null){ log.info("getReqAlias-propValueMap-null"); return null;}
        if(param.getProps() == null){ log.info("getReqAlias-props-null"); return null;}
        String aliasField = null;
        // props holds field names, not values: the alias prop gives the name of the row field that
        // holds the member alias. Example: for the Entity dimension with orgUnitAlias mapped to
        // f_orgname, the result is the string form of the row's f_orgname value.
        if(SysDimensionEnum.Entity.getNumber().equals(dimension.getNumber())){
            aliasField = param.getProps().get("orgUnitAlias");
        }else if(SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())){
            aliasField = param.getProps().get("bizItemAlias");
        }else if(SysDimensionEnum.Currency.getNumber().equals(dimension.getNumber())){
            aliasField = param.getProps().get("currencyAlias");
        }else if(SysDimensionEnum.ChangeType.getNumber().equals(dimension.getNumber())){
            aliasField = param.getProps().get("changeTypeAlias");
        }else if(BgDimensionServiceHelper.hasUserDefinedDimension(dimension)){
            // For user-defined dimensions the alias prop key is the dimension key plus "Alias". It
            // is consulted only when the dimension key itself is present in props.
            String userDefinedId = BgControlScheme.getUserDefendKey(dimension);
            if(param.getProps().containsKey(userDefinedId)){
                aliasField = param.getProps().get(userDefinedId+"Alias");
            }
        }
        // Non-string values are converted with String.valueOf. A null value yields null rather
        // than the text "null".
        if(aliasField != null && param.getPropValueMap().get(aliasField) != null){
            String value = String.valueOf(param.getPropValueMap().get(aliasField));
            if(StringUtils.isEmpty(value)){

            }
            return value;
        }
        return null;
    }
    
    /**
     * 创建BaseControlParam
     * @param controlData
     * @param props
     * @param values
     * @return
     */
    protected IControlParam createBaseControlParam(final BgControlData controlData, Map<String, String> props, Map<String, Object> values){
        ControlParam controlParam = new ControlParam();

        // Shares the request's stats log, so all later steps of this param log into one trail.
        controlParam.setStats(controlData.getStats());
        
        //基础设置
        controlParam.setControlScheme(this.getScheme());
        // Defaults are occupation control and the normal bill type. Only a non-standard control
        // manager in execute mode switches the control type to EXECUTE.
        controlParam.setControlType(ControlTypeEnum.OCCUPATION);//默认占用
        controlParam.setParamType(ControlParamType.NORMAL.getCode());//默认常规单据 
        // Without a parameter, defaultZero falls back to true.
        controlParam.setDefaultZero(this.getParameter() == null ? true : this.getParameter().isDefaultZero());
		if (!this.getParameter().getControlManager().isStandard()
				&& this.getParameter().getControlManager().isExecute()) {
			controlParam.setControlType(ControlTypeEnum.EXECUTE);// 执行预算
		}
        controlParam.setBizModel(this.getBizModel(controlData));
        
        // Without a model, no dimension defaults can be set, so after the error call the param is
        // returned with only its base settings.
        if(controlParam.getBizModel() == null){
            ControlException.errorBizModel();
            return controlParam;
        }
        
        controlParam.setProps(props);
        controlParam.setPropValueMap(values);
        
        // props maps logical names to row field names. entryProp names the entry id field and
        // entrySeqProp the sequence field; the sequence is taken only when it is already an
        // Integer.
        Object entryId = values.get(props.get("entryProp"));
        if(entryId != null) {
            controlParam.setEntryId(String.valueOf(entryId));
        }
        Object entrySeq = values.get(props.get("entrySeqProp"));
        if(entrySeq instanceof Integer){
            controlParam.setEntrySeq((Integer)entrySeq);
        }
        
        Member member = null;
        // The control version for this model, found by its scenario-version key, supplies the
        // audit trail and data type here and the version members in buildVersion.
        DynamicObject controlVersion = this.getParameter().getDataManager().getScenVersion()
                .get(BgControlUtils.getSVKey(controlParam.getBizModel()));
        
        //带入控制模型的应用视图，如果没有就空值
        Map<String, Long> viewMap = controlParam.getBizModel().getView();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(controlParam.getBizModel().getId());
        
        // setMember(true, …) sets the budget-side member and setMember(false, …) the actual-side
        // one. Every dimension gets a default here, and later steps overwrite it from the row or
        // from mapping.
        for(Dimension dimension : controlParam.getBizModel().getDimensions()){
            if(SysDimensionEnum.Metric.getNumber().equals(dimension.getNumber())){
                // When the scheme has a metric field, it is used as a leaf member on both sides.
                // Without it, Metric falls into the empty branch below and is left unset here.
                Member metric = this.getScheme().getMetricField();
                if(metric != null){
                    metric.setDimension(dimension);
                    metric.setLeaf(true);
                    controlParam.setMember(true, metric);
                    controlParam.setMember(false, metric);
                    continue;
                }
            }
            // Year and Period are set from the business time in buildPeriod and fillPeriodMembers.
            if(SysDimensionEnum.Year.getNumber().equals(dimension.getNumber()) || 
                    SysDimensionEnum.Period.getNumber().equals(dimension.getNumber()) ||
                    SysDimensionEnum.Metric.getNumber().equals(dimension.getNumber())){
                // 年度、期间、度量维度不在这里处理
            }else if(SysDimensionEnum.AuditTrail.getNumber().equals(dimension.getNumber())){
                // 稽核追踪
                member = null;
                // The budget audit trail comes from the control version only when the version has
                // the property and a non-zero id; otherwise it is ATTotal. The actual side always
                // uses EntityInput.
                if(controlVersion != null && controlVersion.getDataEntityType().getProperties().containsKey("audittrail.id")){
                    Long atId = (Long)controlVersion.get("audittrail.id");
                    if(atId != null && atId.longValue() != 0L){
                        member = new Member(atId, (String)controlVersion.get("audittrail.name"), (String)controlVersion.get("audittrail.number"));
                        member.setDimension(dimension);
                        controlParam.setMember(true, member);
                    }
                }
                
                if(member == null){
                	member = new Member(null, "ATTotal", "ATTotal");
                    member.setDimension(dimension);
                    controlParam.setMember(true, member);
                }
                
                // 实际BD数据应该用录入值
            	member = new Member(null, "EntityInput", "EntityInput");
                member.setDimension(dimension);
                controlParam.setMember(false, member);
            }else if(SysDimensionEnum.ChangeType.getNumber().equals(dimension.getNumber())){
                // 预算占用
            	member = new Member(null, "CurrentPeriod", "CurrentPeriod");
                member.setDimension(dimension);
                controlParam.setMember(true, member);
                
            	member = new Member(null, "Occupation", "Occupation");
                member.setDimension(dimension);
                controlParam.setMember(false, member);
            }else if(SysDimensionEnum.DataType.getNumber().equals(dimension.getNumber())){
                //数据类型
                member = null;
                //在预算控制版本中设置了数据类型
                if(controlVersion != null && controlVersion.getDataEntityType().getProperties().containsKey("datatype.id")){
                    Long dtId = (Long)controlVersion.get("datatype.id");
                    if(dtId != null && dtId.longValue() != 0L){
                        member = new Member(dtId);
                        if(controlVersion.getDataEntityType().getProperties().containsKey("datatype.name")){
                            member.setName((String)controlVersion.get("datatype.name"));
                        }
                        // A data type in the version must also carry its number. A version that
                        // has a data type id but no number property clears the scenario-version
                        // cache and fails the request, so a retry starts from a cleared cache.
                        if(controlVersion.getDataEntityType().getProperties().containsKey("datatype.number")){
                            member.setNumber((String)controlVersion.get("datatype.number"));
                        }else{
                            CacheServiceHelper.clearCacheByScenVer();
                            log.error("querycontrolversionerror,", JSONUtils.toString(controlVersion));
                            throw new KDBizException(ResManager.loadKDString("预算控制版本缓存数据异常，请稍后再试。", "BgControlParamUtils_1", "epm-eb-business", new Object[0]));
                        }
                    }
                }
                // When the version gives no data type, the budget side falls back to Budget. The
                // actual side is always Actual.
                if(member == null){
                    member = new Member(null, "Budget", "Budget");
                }
                member.setDimension(dimension);
                controlParam.setMember(true, member);
                
                // 实际BD数据应该用录入
                member = new Member(null, "Actual", "Actual");
                member.setDimension(dimension);
                controlParam.setMember(false, member);
            }else if(SysDimensionEnum.InternalCompany.getNumber().equals(dimension.getNumber())){
                // 内部公司 默认给内部公司无
                member = new Member(null, "ICNone", "ICNone");
                member.setDimension(dimension);
                controlParam.setMember(true, member);
                controlParam.setMember(false, member);
            }else if(kd.epm.eb.common.ebcommon.common.enums.dimension.SysDimensionEnum.Process.getNumber().equals(dimension.getNumber())){
                //默认给合并报表
                member = new Member(null, "IRpt", "IRpt");
                member.setDimension(dimension);
                controlParam.setMember(true, member);
                controlParam.setMember(false, member);
            }else if(kd.epm.eb.common.ebcommon.common.enums.dimension.SysDimensionEnum.Scenario.getNumber().equals(dimension.getNumber())){
                // 场景
                member = new Member(null, "NoScenario", "NoScenario");
                member.setDimension(dimension);
                controlParam.setMember(true, member);
                controlParam.setMember(false, member);
            } else {
                // For the remaining dimensions, user-defined ones get a root member on the budget
                // side and all others get their none member. The actual side always gets the none
                // member.
                if(BgDimensionServiceHelper.hasUserDefinedDimension(dimension)){
                    //自定义
                    if(!controlParam.getBizModel().isEBByModel() && viewMap.get(dimension.getNumber())!=null && viewMap.get(dimension.getNumber()) != 0){
                        // A non-EB model with a non-zero view for this dimension takes the root of
                        // that view from the model cache, copying only name and number so the id
                        // stays null. Otherwise the dimension's own root member is used.
                        Long viewId = viewMap.get(dimension.getNumber());
                        kd.epm.eb.common.cache.impl.Member rootMember = modelCacheHelper.getRootMember(dimension.getNumber(), viewId);
                        member = new Member(null, rootMember.getName(),rootMember.getNumber());
                        member.setDimension(dimension);
                    } else {
                        member = BgDimensionServiceHelper.getRootMember(dimension);
                    }
                } else {
                    member = BgDimensionServiceHelper.getNoneMember(dimension);
                }
                controlParam.setMember(true, member);
                
                member = BgDimensionServiceHelper.getNoneMember(dimension);
                controlParam.setMember(false, member);
            }
        }
        return controlParam;
    }
    
    /**
     * 构造 基本属性
     * @param controlParam
     * @param values
     */
    protected void buildBase(IControlParam controlParam, Map<String, Object> values){
        if(controlParam == null || values == null){ return; }
        // The row's id is preferred. When it is absent or empty, the parameter-level bizId is used
        // instead.
        Object id = values.get("id");
        if(id != null) {
            controlParam.setBizId(id.toString());
        }
        // The bill number comes from the entity's configured number field, and the plain number
        // field is the fallback.
        controlParam.setBizNumber((String)values.get(this.getParameter().getBizUtils().getBillNumberField(this.getParameter().getEntityNumber())));
        if(StringUtils.isEmpty(controlParam.getBizNumber())){
            controlParam.setBizNumber((String)values.get("number"));
        }
        if(StringUtils.isEmpty(controlParam.getBizId())){
        	controlParam.setBizId(this.getParameter().getBizId());
        }
        // 设置当前的业务数据编号
        if(StringUtils.isEmpty(this.getParameter().getBizNo())){
            // Only the first row that reaches this point while the request bizNo is still empty
            // sets it, so the request carries the first row's number.
            this.getParameter().setBizNo(controlParam.getBizNumber());
        }
    }
    /**
     * 构造 组织
     * @param controlParam
     * @param props
     */
    protected void buildOrg(IControlParam controlParam, Map<String, String> props){
        if(controlParam == null || controlParam.getBizModel() == null || props == null){ return; }
        //组织
        String orgField = props.get("orgUnit");
        Object orgObj;
        // One temporary object carries the row's org id, number and name. The three BizOrgUnit
        // wrappers share it until buildObject swaps in the queried org structure records.
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(SysDimensionEnum.Entity.getMemberTreemodel()); 
        buildModel(object,orgField,props.get("orgUnitNum"),props.get("orgUnitAlias"),controlParam.getPropValueMap());
        
        controlParam.setOrgUnitObj(true, new BizOrgUnit(SysDimensionEnum.Entity.getNumber(),object));
        controlParam.setOrgUnitObj(false, new BizOrgUnit(SysDimensionEnum.Entity.getNumber(),object));
        controlParam.setReqOrgUnitObj(new BizOrgUnit(SysDimensionEnum.Entity.getNumber(),object));
        
        // The same Member instance becomes the budget org, the actual org and the request member.
        Member orgUnit = Member.loadFromDynamicObject(object);
        orgUnit.setDimension(controlParam.getBizModel().getDimensionMap().get(SysDimensionEnum.Entity.getNumber()));
        
        controlParam.setOrgUnit(true, orgUnit);
        controlParam.setOrgUnit(false, orgUnit);
        //请求组织
        controlParam.setReqMember(orgUnit);
        
        // Records which row field fed the Entity dimension. getProp later uses it for
        // missing-member messages and mapping history.
        controlParam.setProp(SysDimensionEnum.Entity.getNumber(), orgField);
        orgObj  = controlParam.getPropValueMap().get(orgField);
        // When the row field holds a loaded record, its entity type name and id are kept as the
        // request object.
        if(orgObj instanceof DynamicObject){
            DynamicObject dy = (DynamicObject)orgObj;
            controlParam.setReqObj(SysDimensionEnum.Entity.getNumber(),dy.getDataEntityType().getName(),dy.getLong("id"));
        }
    }
    /**
     * 构造 预算科目
     * @param controlParam
     * @param props
     */
    protected void buildAccount(IControlParam controlParam, Map<String, String> props){
        if(controlParam == null || controlParam.getBizModel() == null || props == null){ return; }
        //预算科目
        String orgField = props.get("bizItem");
        Object orgObj  = null;
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(SysDimensionEnum.Account.getMemberTreemodel());
        buildModel(object,orgField,props.get("bizItemNum"),props.get("bizItemAlias"),controlParam.getPropValueMap());
        // One object fills the budget, actual and request account slots. buildObject later
        // replaces each slot with the queried item when its id is found.
        controlParam.setAccountObj(true, object);
        controlParam.setAccountObj(false, object);
        controlParam.setReqAccountObj(object);
        
        Member account = Member.loadFromDynamicObject(object);
        account.setDimension(controlParam.getBizModel().getDimensionMap().get(SysDimensionEnum.Account.getNumber()));
        
        controlParam.setAccount(true, account);
        controlParam.setAccount(false, account);
        //请求科目
        controlParam.setReqMember(account);
        controlParam.setProp(SysDimensionEnum.Account.getNumber(), orgField);
        
        orgObj  = controlParam.getPropValueMap().get(orgField);
        if(orgObj instanceof DynamicObject){
            DynamicObject dy = (DynamicObject)orgObj;
            controlParam.setReqObj(SysDimensionEnum.Account.getNumber(),dy.getDataEntityType().getName(),dy.getLong("id"));
        }
    }
    /**
     * 构造 期间
     * @param controlParam
     * @param props
     */
    protected void buildPeriod(IControlParam controlParam, Map<String, String> props){
        if(controlParam == null || props == null){ return; }
        String prop = props.get("bizTime");
        // bizTime names the row field that holds the business time. A value that ConvertUtils
        // cannot turn into a date triggers errorBizTime.
        Object propValue = controlParam.getPropValueMap().get(prop);
        Date bizTime = ConvertUtils.toDate(propValue);
        if(bizTime == null){
            ControlException.errorBizTime(prop, propValue);
        }
        controlParam.setBizTime(bizTime);
        
        Map<String, Dimension> dimensionMap = controlParam.getBizModel().getDimensionMap();
        // Only models with a Year dimension get a year member here: the calendar year N of the
        // business time becomes FYN on both sides. Budget-period models are filled in
        // fillPeriodMembers.
        if(dimensionMap.containsKey(SysDimensionEnum.Year.getNumber())) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(bizTime);
            //预算期间
            Member year = new Member(controlParam.getBizModel().getDimensionMap().get(SysDimensionEnum.Year.getNumber()));
            year.setNumber("FY"+calendar.get(Calendar.YEAR));
            controlParam.setMember(true, year);
            //实际期间
            controlParam.setMember(false, year);
        }else if(dimensionMap.containsKey(SysDimensionEnum.BudgetPeriod.getNumber())) {
            //预算期间在fillPeriodMembers中处理
        }
        
        // The Year prop is recorded even for budget-period models.
        controlParam.setProp(SysDimensionEnum.Year.getNumber(), prop);
    }
    /**
     * 构造 币别
     * @param controlParam
     * @param props
     */
    protected void buildCurrency(IControlParam controlParam, Map<String, String> props){
        if(controlParam == null || controlParam.getBizModel() == null || props == null){ return; }
        //币别
        Member currency = new Member(controlParam.getBizModel().getDimensionMap().get(SysDimensionEnum.Currency.getNumber()));
        buildMember(currency,props.get("currency"),props.get("currencyNum"),props.get("currencyAlias"),controlParam.getPropValueMap());
        
        controlParam.setMember(true, currency);
        controlParam.setMember(false, currency);
        
        controlParam.setProp(SysDimensionEnum.Currency.getNumber(), props.get("currency"));
    }
    /**
     * 构造 变更类型
     * @param controlParam
     * @param props
     */
    protected void buildChangeType(IControlParam controlParam, Map<String, String> props){
        if(controlParam == null || controlParam.getBizModel() == null || props == null){ return; }
        //变更类型
        String changeTypeId = props.get("changeType");
        // Applies only when a change type field is configured. It replaces the CurrentPeriod
        // budget default, while the actual side keeps Occupation.
        if(StringUtils.isNotEmpty(changeTypeId)){
            Member changeType = new Member(controlParam.getBizModel().getDimensionMap().get(SysDimensionEnum.ChangeType.getNumber()));
            buildMember(changeType,changeTypeId,props.get("changeTypeNum"),props.get("changeTypeAlias"),controlParam.getPropValueMap());
            
            controlParam.setMember(true, changeType);
            
            controlParam.setProp(SysDimensionEnum.ChangeType.getNumber(), changeTypeId);
        }
    }
    /**
     * 构造 版本
     * @param controlParam
     */
    protected void buildVersion(IControlParam controlParam){
        if(controlParam == null || controlParam.getBizModel() == null){ return; }
        Map<String, Dimension> dimensionMap = controlParam.getBizModel().getDimensionMap();
        // The budget version comes from version.* and the actual version from acversion.* of the
        // control version. With no version record, this step leaves the Version dimension without
        // members.
        DynamicObject controlVersion = this.getParameter().getDataManager().getScenVersion().get(BgControlUtils.getSVKey(controlParam.getBizModel()));
        if(controlVersion != null){
            try {
                Dimension versionDim = dimensionMap.get(SysDimensionEnum.Version.getNumber());
                Member version = new Member((Long)controlVersion.get("version.id"),(String)controlVersion.get("version.name"),(String)controlVersion.get("version.number"));
                version.setDimension(versionDim);
                controlParam.setMember(true, version);
                //实际版本
                version = new Member((Long)controlVersion.get("acversion.id"),(String)controlVersion.get("acversion.name"),(String)controlVersion.get("acversion.number"));
                version.setDimension(versionDim);
                controlParam.setMember(false, version);
            }catch (Exception e){
                CacheServiceHelper.clearCacheByScenVer();
                log.error("querycontrolversionerror,",JSONUtils.toString(controlVersion));
                throw new KDBizException(ResManager.loadKDString("预算控制版本缓存数据异常，请稍后再试。", "BgControlParamUtils_1", "epm-eb-business", new Object[0]));
            }
        }
    }
    /**
     * 构造 自定义成员
     * @param controlParam
     * @param props
     */
    protected void buildExtMember(IControlParam controlParam, Map<String, String> props){
        if(controlParam == null || controlParam.getBizModel() == null || props == null){ return; }
        Member member = null;
        Member noneMember = null;
        Collection<Dimension> dimensions = controlParam.getBizModel().getDimensions();
        if(dimensions != null) {
            String userDefinedId = null;
            String userDefinedNum = null;
            String userDefinedAlias = null;
            for(Dimension dimension : dimensions) {
                if(BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
                    // A user-defined dimension is taken from the row only when props hold its key.
                    // Its number and alias fields are that key plus "Num" and "Alias". All other
                    // dimensions keep the createBaseControlParam default.
                    userDefinedId = BgControlScheme.getUserDefendKey(dimension);
                    if(!props.containsKey(userDefinedId)){ continue; }
                    
                    userDefinedNum = userDefinedId+"Num";
                    userDefinedAlias = userDefinedId+"Alias";
                    
                    member = new Member(dimension);
                    member.setDimension(dimension);
                    buildMember(member, props.get(userDefinedId),props.get(userDefinedNum),props.get(userDefinedAlias),controlParam.getPropValueMap());
                    // When the row gives neither an id nor a number, the member takes the
                    // dimension's none number and name, and the param records that this dimension
                    // fell back to none.
                    if(member.getId() == null && StringUtils.isEmpty(member.getNumber())){
                        noneMember = BgDimensionServiceHelper.getNoneMember(dimension);
                        member.setNumber(noneMember.getNumber());
                        member.setName(noneMember.getName());
                        member.setDimension(dimension);
                        controlParam.setHasNoneMember(dimension.getNumber());
                    }
                    controlParam.setMember(true, member);
                    controlParam.setMember(false, member);
                    
                    controlParam.setProp(dimension.getNumber(), props.get(userDefinedId));
                }
            }
        }
    }
    
    /**
     * 构建成员
     * @param member
     * @param propId
     * @param propNumber
     * @param propAlias
     * @param values
     */
    private void buildMember(Member member, String propId,String propNumber,String propAlias, Map<String, Object> values){
        if(member == null || 
                values == null || values.isEmpty()){
            return;
        }
        Object obj = null;
        String tmpStr = null;
        if(StringUtils.isNotEmpty(propId)) {
            // A non-zero Long is used as the id, and a zero Long leaves the id unchanged. A String
            // is parsed, so "12" gives 12 and "x" leaves the id as it was. A record gives its id
            // field, and failures reading it are ignored.
            obj = values.get(propId);
            if(obj instanceof Long) {
                Long value = (Long)obj;
                if(value.longValue() != 0L){
                    member.setId((Long)obj);
                }
            }else if(obj instanceof String) {
                try {
                    member.setId(Long.parseLong((String)obj));
                }catch(NumberFormatException e) {
                }
            }else if(obj instanceof DynamicObject) {
            	try {
            		 member.setId(((DynamicObject)obj).getLong("id"));
            	}catch(Exception e){
            	}
               
            }
        }
        // Strings are trimmed, so " A01 " becomes "A01". Other non-null values use toString, and
        // null leaves the number or name untouched.
        if(StringUtils.isNotEmpty(propNumber)) {
            obj = values.get(propNumber);
            if(obj instanceof String) {
                tmpStr = (String)obj;
                if(tmpStr != null) {
                    member.setNumber(tmpStr.trim());
                }
            }else if(obj != null) {
                member.setNumber(obj.toString());
            }
        }
        if(StringUtils.isNotEmpty(propAlias)) {
            obj = values.get(propAlias);
            if(obj instanceof String) {
                tmpStr = (String)obj;
                if(tmpStr != null) {
                    member.setName(tmpStr.trim());
                }
            }else if(obj != null) {
                member.setName(obj.toString());
            }
        }
    }
    
    /**
     * Unlike buildMember, this copies values into the object as they are: number and name are set
     * even when the row value is null.
     */
    private void buildModel(DynamicObject object,String propId,String propNumber,String propAlias, Map<String, Object> values){
        if(object == null || values == null){ return; }
        if(StringUtils.isNotEmpty(propId)) {
            Object obj =  values.get(propId);
            // When the id field itself is absent, a flattened field propId.id is tried if it is
            // all digits. Example: values {org.id: 1001} with propId org set id 1001. A record
            // gives its id, and any other value is set unchanged.
            if(obj == null){
                if(values.get(propId+".id")!=null && NumberUtils.isDigits( String.valueOf(values.get(propId+".id")))){
                	Long baseDataId = IDUtils.toLong(values.get(propId+".id"));
                    object.set("id",baseDataId);
                }
            }else if(obj instanceof DynamicObject){
                object.set("id",((DynamicObject)obj).getLong("id"));
            }else{
                object.set("id",values.get(propId));
            }
        }
        if(StringUtils.isNotEmpty(propNumber)) {
            object.set("number",values.get(propNumber));
        }
        if(StringUtils.isNotEmpty(propAlias)) {
            object.set("name",values.get(propAlias));
        }
    }
	
    /**
     * 构造ControlParam to Object
     * 科目、组织
     * @param controlParams
     */
    public void buildObject(Collection<IControlParam> controlParams){
        if(controlParams == null || controlParams.isEmpty()){ return; }
        
        String number = null;
        Long id = null;
        
        // Each param contributes three org numbers and three item ids (budget, actual, request),
        // which explains the capacity. Duplicates collapse in the sets.
        Set<String> orgUnitNums = new HashSet<>(controlParams.size() * 3);
        Set<Long> itemIds = new HashSet<>(controlParams.size() * 3);
        for(IControlParam controlParam : controlParams){
            orgUnitNums.add(controlParam.getOrgUnitObj(true).getNumber());
            orgUnitNums.add(controlParam.getOrgUnitObj(false).getNumber());
            orgUnitNums.add(controlParam.getReqOrgUnitObj().getNumber());
            itemIds.add(controlParam.getAccountObj(true).getLong("id"));
            itemIds.add(controlParam.getAccountObj(false).getLong("id"));
            itemIds.add(controlParam.getReqAccountObj().getLong("id"));
        }
        // Two batch queries: org units by number from bos_org_structure for the configured org
        // type, and items by id for the entity's item type.
        Map<String, DynamicObject> bizOrgUnitMap = OrgUtils.getOrgUnitMapByNums("bos_org_structure", BgControlOrgUtils.getOrgUnitType(), orgUnitNums);
        Map<Object, DynamicObject> bizItemMap = this.getParameter().getBizUtils().queryBizItem(this.getParameter().getBizUtils().getBizItemType(this.getParameter().getEntityNumber()), itemIds);
        for(IControlParam controlParam : controlParams){
            // Only slots whose number or id was found are replaced. The others keep the temporary
            // object built in buildOrg or buildAccount.
            number = controlParam.getOrgUnitObj(true).getNumber();
            if(bizOrgUnitMap.containsKey(number)){
                controlParam.setOrgUnitObj(true, new BizOrgUnit("bos_org_structure", bizOrgUnitMap.get(number)));
            }
            number = controlParam.getOrgUnitObj(false).getNumber();
            if(bizOrgUnitMap.containsKey(number)){
                controlParam.setOrgUnitObj(false, new BizOrgUnit("bos_org_structure", bizOrgUnitMap.get(number)));
            }
            number = controlParam.getReqOrgUnitObj().getNumber();
            if(bizOrgUnitMap.containsKey(number)){
                controlParam.setReqOrgUnitObj(new BizOrgUnit("bos_org_structure", bizOrgUnitMap.get(number)));
            }
            
            id =  controlParam.getAccountObj(true).getLong("id");
            if(bizItemMap.containsKey(id)){
                controlParam.setAccountObj(true, bizItemMap.get(id));
            }
            id =  controlParam.getAccountObj(false).getLong("id");
            if(bizItemMap.containsKey(id)){
                controlParam.setAccountObj(false, bizItemMap.get(id));
            }
            id =  controlParam.getReqAccountObj().getLong("id");
            if(bizItemMap.containsKey(id)){
                controlParam.setReqAccountObj(bizItemMap.get(id));
            }
        }
    }
    public void fillMembers(BgControlData controlData, Collection<IControlParam> controlParams) {
        if(controlData == null || 
                controlParams == null || controlParams.isEmpty()){
            return;
        }
        // Falls back to the model of the first param that has one, looked up again in the
        // request's model map by its key.
        BizModel bizModel = this.getBizModel(controlData);
        if(bizModel == null){
            for(IControlParam controlParam : controlParams){
                if(controlParam.getBizModel() == null){ continue; }
                bizModel = controlData.getBizModels().get(controlParam.getBizModel().getKey());
                break;
            }
        }
        if(bizModel == null) {
            ControlException.errorBizModel();
            return;
        }
        Map<String, Set<Long>> memberIdMap = new HashMap<>();
        Collection<Dimension> dimensions = bizModel.getDimensions();
        Member member = null;
        // This map is shared by every step below. Its key is (row field, dimension name, kind),
        // where kind "none" means not found and "more" means mapping raised EB_EXCEPTION_00001.
        // Each value lists formatted member names.
        Map<Tuple<String, String,String>, List<String>> notExistMemberMap = Maps.newLinkedHashMap();
        controlData.getStats().add("begin-mappingMember-false");
        // The first mapping pass runs with hasNumber false, before numbers are known. Members that
        // only have an id are resolved right after.
        this.mappingMember(controlData.getStats(), bizModel, controlParams, false, notExistMemberMap);
        controlData.getStats().add("end-mappingMember-false");
        //收集成员ID
        controlData.getStats().add("begin-getMemberIds");
        // Collects, per dimension, the ids of members on both sides that have an id but no number,
        // so they can be resolved in one query by id.
        for(IControlParam controlParam : controlParams) {
            for(Dimension dimension : dimensions) {
                member = controlParam.getMember(true, dimension.getNumber());
                if(member != null && 
                        StringUtils.isEmpty(member.getNumber()) && 
                        member.getId() != null && member.getId().longValue()!=0L){
                    getMemberIds(memberIdMap, dimension.getNumber()).add(member.getId());
                }
                member = controlParam.getMember(false, dimension.getNumber());
                if(member != null && 
                        StringUtils.isEmpty(member.getNumber()) && 
                        member.getId() != null && member.getId().longValue()!=0L){
                    getMemberIds(memberIdMap, dimension.getNumber()).add(member.getId());
                }
            }
        }
        
        kd.epm.eb.common.cache.impl.Member object = null;
        Map<String, Set<String>> checkMemberMap = new HashMap<>();
        Map<String, Dimension> dimensionMap = bizModel.getDimensionMap();
        List<IControlParam> removeControlParam = new ArrayList<>(16);
        Map<String, Map<String, Member>> userMembers = MemberServiceHelper.queryUserDefinedSysMember(bizModel);
        // checkMemberById is called only for dimensions present in the id query result, so it can
        // index that result directly.
        Map<String, Map<Object, DynamicObject>> memberIds = MemberServiceHelper.queryByIds(bizModel.getDimensionMap(), memberIdMap);
        if(!memberIds.isEmpty()) {
            for(IControlParam controlParam : controlParams) {
                for(Dimension dimension : dimensions) {
                    if(memberIds.containsKey(dimension.getNumber())) {
                        this.checkMemberById(memberIds, userMembers, checkMemberMap,bizModel, 
                                controlParam, dimension, notExistMemberMap);
                    }
                }
            }
       }
        // The second mapping pass runs with numbers filled in. In non-standard mode this pass
        // first fills missing ids through handleMemberIdEmpty.
        controlData.getStats().add("begin-mappingMember-true");
        this.mappingMember(controlData.getStats(), bizModel, controlParams, true, notExistMemberMap);
        controlData.getStats().add("end-mappingMember-true");
        
        Map<String, Set<String>> memberNumMap = new HashMap<>();
        // Centralization is skipped when the calc parameter carries query-set rules. Otherwise it
        // runs only when the parameter requests it.
        boolean hasCentralized = true;
        // 是否有查询条件规则, 有则不做集中度转换
		if (this.getParameter().getCalcParameter() instanceof CalcMemberParameter) {
			CalcMemberParameter calcParam = (CalcMemberParameter) this.getParameter().getCalcParameter();
			// 有设置
			if (calcParam.isHasQuerySetRule()) {
				hasCentralized = false;//不支持，控制参数不为null，且包含查询设置规则的期间成员集中度问题
			}
		}
        //构造集中度关系
        if(hasCentralized && this.getParameter().isQueryCentralized()){
            controlData.getStats().add("begin-centralizedMember");
            this.centralizedMember(bizModel, controlData, controlParams);
            controlData.getStats().add("end-centralizedMember");
        }
        controlData.getStats().add("begin-replaceNoDimMember");
        
        // The actual side is handled first, then the budget side. Each pass reads only its own
        // side's account, so the two passes do not affect each other.
        this.replaceNoDimMember(bizModel, false, controlData, controlParams);//替换实际非发生额维度成员
        this.replaceNoDimMember(bizModel, true, controlData, controlParams);//替换预算非发生额维度成员
        
        
        
        //收集成员NUMBER
        controlData.getStats().add("end-replaceNoDimMember");
        // Collects every member number still needed per dimension for one query by number. Period,
        // BudgetPeriod and Metric are left out here.
        for(IControlParam controlParam : controlParams) {
            for(Dimension dimension : dimensions) {

            	// 普通预算的期间维度
                if (SysDimensionEnum.Period.getNumber().equals(dimension.getNumber())
                		|| SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension.getNumber())
                		|| SysDimensionEnum.Metric.getNumber().equals(dimension.getNumber())) {
                	// 不在这里处理了; 在 fillPeriodMembers 中处理
                	continue;
                }
                
                member = controlParam.getMember(true, dimension.getNumber());
                if(member == null){ 
                    BgControlLogUtils.info(controlData.getStats(), true, "budget member is null, dimension number = "+dimension.getNumber());
                    continue; 
                }
                if(member != null && StringUtils.isNotEmpty(member.getNumber())) {
                    this.getMembers(memberNumMap, dimension.getNumber()).add(member.getNumber());
                }
                member = controlParam.getMember(false, dimension.getNumber());
                if(member == null){
                    BgControlLogUtils.info(controlData.getStats(), true, "actual member is null, dimension number = "+dimension.getNumber());
                }
                if(member != null && StringUtils.isNotEmpty(member.getNumber())) {
                    this.getMembers(memberNumMap, dimension.getNumber()).add(member.getNumber());
                }
                // For Entity and Account the request member's number is also collected. The else
                // branch only makes sure the dimension has an entry in the map.
                if(SysDimensionEnum.Entity.getNumber().equals(dimension.getNumber())){
                    member = controlParam.getReqMember(dimension.getNumber());
                    if(member != null && StringUtils.isNotEmpty(member.getNumber())) {
                        this.getMembers(memberNumMap, dimension.getNumber()).add(member.getNumber());
                    }else{
                        this.getMembers(memberNumMap, dimension.getNumber());
                    }
                }else if(SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())){
                    member = controlParam.getReqMember(dimension.getNumber());
                    if(member != null && StringUtils.isNotEmpty(member.getNumber())) {
                        this.getMembers(memberNumMap, dimension.getNumber()).add(member.getNumber());
                    }else{
                        this.getMembers(memberNumMap, dimension.getNumber());
                    }
                }else if(SysDimensionEnum.ChangeType.getNumber().equals(dimension.getNumber())){
                    this.getMembers(memberNumMap, dimension.getNumber()).add("Occupation");
                    this.getMembers(memberNumMap, dimension.getNumber()).add("Execute");
                }
            }
        }
        controlData.getStats().add("begin-queryByNumber");
        
        // The queried members are also registered with the data manager under the model id.
        Map<String, Map<String, kd.epm.eb.common.cache.impl.Member>> members = MemberServiceHelper.queryByNumber(bizModel, dimensionMap, memberNumMap);
        this.getParameter().getDataManager().addModelMembers(bizModel.getId(), members);
        controlData.getStats().add("end-queryByNumber");

        for(IControlParam controlParam : controlParams) {
            for(Dimension dimension : dimensions) {
                // 普通预算的期间维度
                if (SysDimensionEnum.Period.getNumber().equals(dimension.getNumber())
                		|| SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension.getNumber())
                		|| SysDimensionEnum.Metric.getNumber().equals(dimension.getNumber())) {
                	// 不在这里处理了; 在 fillPeriodMembers 中处理
                	continue;
                }
                
                // checkMember replaces members found in the result and records the rest. For
                // Entity and Account, the request member is then swapped for the cached one when
                // it is found.
                this.checkMember(members,userMembers, checkMemberMap, bizModel, controlParam, 
                        dimension, removeControlParam,notExistMemberMap);
                
                if(SysDimensionEnum.Entity.getNumber().equals(dimension.getNumber())){
                    member = controlParam.getReqMember(dimension.getNumber());
                    if(member != null) {
                        object = members.containsKey(dimension.getNumber()) ? members.get(dimension.getNumber()).get(member.getNumber()) : null;
                        if(object != null) {
                            member = Member.loadFromCacheMember(object);
                            member.setDimension(dimension);
                            controlParam.setReqMember(member);
                        }else{
                            member = controlParam.getReqMember(dimension.getNumber());
                        }
                    }
                }else if(SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())){
                    member = controlParam.getReqMember(dimension.getNumber());
                    if(member != null) {
                        object = members.get(dimension.getNumber()).get(member.getNumber());
                        if(object != null) {
                            member = Member.loadFromCacheMember(object);
                            member.setDimension(dimension);
                            controlParam.setReqMember(member);
                        }else{
                            member = controlParam.getReqMember(dimension.getNumber());
                        }
                    }
                }
            }
        }
        
        
        // All missing members are reported together in one error, unless the request is a shared
        // query or no scheme is set.
        if(!this.getParameter().isHasShareQuery() &&
        		getScheme() != null && 
        		notExistMemberMap != null && 
                !notExistMemberMap.isEmpty()){
            int i = 1;
            StringBuilder str = new StringBuilder();
            // The rule record of the scheme's detail card supplies the bill field table, the rule
            // name and the card title used in the message.
            QFilter filter = new QFilter("cardentity", "=", getScheme().getDetailId());
            DynamicObject mateGroup = QueryServiceHelper.queryOne("eb_adddimmaterule", "id,name,bill.fieldtable,cardentity.title", filter.toArray());
            // Builds the list of affected fields. In standard mode, a tuple without a field shows
            // its dimension name; otherwise the field's display name on the bill entity is shown,
            // falling back to the raw field name when it cannot be resolved. Non-standard mode
            // shows the raw field. Names are joined with 、.
            String prop = notExistMemberMap.keySet().stream().map(k-> {
                if(parameter.getControlManager().isStandard()) {
                    if (k.p1 == null) {
                        return k.p2;
                    } else {
                        try {
                            String entityNumber = mateGroup.getString("bill.fieldtable");
                            IDataEntityProperty property = DynamicObjectUtils.getEntityProperty(
                                    BusinessDataServiceHelper.newDynamicObject(entityNumber), k.p1);
                            if(property == null){
                                return k.p1;
                            }
                            return DynamicObjectUtils.getDisplayName(property);
                        }catch(Exception e){
                            return k.p1;
                        }
                    }
                } else {
                    return k.p1;
                }
            }).collect(Collectors.joining("、"));
            str.append(ControlException.notExistByMemberFirst(prop, bizModel, mateGroup == null ? "" : mateGroup.getString("name"), mateGroup == null? "":mateGroup.getString("cardentity.title"))).append("\r\n");
            // Adds one numbered line per tuple, counting from 1. Tuples of kind "more" use the
            // multiple-member wording and all others the not-found wording.
            for(Map.Entry<Tuple<String, String, String>, List<String>> entry : notExistMemberMap.entrySet()){
            	String dimName = entry.getKey().p2;
            	List<String> notExistMembers = entry.getValue();
            	if("more".equals(entry.getKey().p3)) {
            		str.append(ControlException.existMoreMemberByDim(i++, dimName, notExistMembers)).append("\r\n");
            	} else {
            		str.append(ControlException.notExistMemberByDim(i++, dimName, notExistMembers)).append("\r\n");
            	}
            }
            // Removes the last character of the final line break before the error is raised.
            str.setLength(str.length() - 1);
            ControlException.notExistMember(str.toString());
        }
        // Removed params leave the result. A param may be listed more than once because both sides
        // can add it; the entry-sequence set makes sure each entry is retyped FREESTYLE and added
        // to filterControlParams only once.
        if(removeControlParam.size() > 0){
            Set<Integer> seqRptId = new HashSet<>(removeControlParam.size());
            for(IControlParam mapEnty : removeControlParam){
                controlParams.remove(mapEnty);
                //添加到自由类型
                if(this.filterControlParams != null && 
                        !seqRptId.contains(mapEnty.getEntrySeq())){
                    mapEnty.setParamType(ControlParamType.FREESTYLE.getCode());
                    this.filterControlParams.add(mapEnty);
                    seqRptId.add(mapEnty.getEntrySeq());
                }
            }
        }
        
    }
    /**
     * 实际/预算模型的非发生额维度，要根据科目的模板关系保持一致
     * @param bizModel
     * @param isBudget 预算/实际
     * @param controlParams
     */
    private void replaceNoDimMember(BizModel bizModel, boolean isBudget, BgControlData controlData, Collection<IControlParam> controlParams) {
        // Skipped for EB-by-model models and for empty input.
        if(controlData == null || bizModel == null || controlParams == null || 
                controlParams.isEmpty() || bizModel.isEBByModel() ){ return; }
        final Map<String, kd.epm.eb.common.cache.impl.Dimension> dimensionMap = bizModel.getModelCache().getDimensionMap();
        final kd.epm.eb.common.cache.impl.Dimension accountDim = bizModel.getModelCache().getDimension(SysDimensionEnum.Account.getNumber());
        Map<String, kd.epm.eb.common.cache.impl.Dimension> datasetDimMap = null;
        List<String> calcDims = new ArrayList<>();
        // Dimensions of the control model that are absent from the account's dataset are the
        // non-occurring dimensions for that account. Example: control dimensions Entity, Account,
        // Project and Year with dataset dimensions Entity, Account and Year leave Project to be
        // replaced.
        List<String> ctrlDims = bizModel.getDimensions().stream().map(d->d.getNumber()).collect(Collectors.toList());
        kd.epm.eb.common.cache.impl.Member accMember;
        Member _member;
        for(IControlParam param : controlParams){
            _member = param.getMember(isBudget, SysDimensionEnum.Account.getNumber());
            if(_member == null){ continue; }
            // The account is looked up by number in view 0 of the model cache. Unknown accounts
            // leave the param unchanged.
            accMember = accountDim.getMember(0L, _member.getNumber());
            if(accMember == null){ continue; }
            calcDims.clear();
            calcDims.addAll(ctrlDims);
            datasetDimMap = bizModel.getModelCache().getDimensionMap(accMember.getDatasetId());
            calcDims.removeAll(datasetDimMap.keySet());
            for(String dimNumber : calcDims){
                _member = param.getMember(isBudget, dimNumber);
                if(_member == null || _member.getNumber() == null || dimensionMap.get(dimNumber) == null){
                    continue;
                }
                kd.epm.eb.common.cache.impl.Dimension dimension=dimensionMap.get(dimNumber);
                kd.epm.eb.common.cache.impl.Member ctrlMember;
                // The budget side takes the root member of the dimension's view in the control
                // business model. The actual side takes the dimension's none member from any view.
                // When neither is found, the member stays.
                if(isBudget){
                    //预算取控制业务模型视图下的根成员
                    Long viewId = bizModel.getModelCache().getViewByBusModelAndDimNumber(bizModel.getControlBusModelId(), dimNumber);
                    ctrlMember = bizModel.getModelCache().getRootMember(dimNumber, viewId);
                }else{
                    ctrlMember = bizModel.getModelCache().getMemberByAnyView(bizModel.getControlBusModelId(), dimension.getNumber(), dimension.getNoneNumber());
                }
                if(ctrlMember != null){
                    Member _m = Member.loadFormCache(ctrlMember);
                    _m.setDimension(_member.getDimension());
                    param.setMember(isBudget, _m);
                }
            }
        }
    }
    /**
     * 检查成员是否存在
     * @param members
     * @param userMembers
     * @param checkMemberMap
     * @param bizModel
     * @param controlParam
     * @param dimension
     * @param removeControlParam
     */
    protected void checkMember(Map<String, Map<String, kd.epm.eb.common.cache.impl.Member>> members,
                               Map<String, Map<String, Member>> userMembers,
                               Map<String, Set<String>> checkMemberMap,
                               BizModel bizModel,
                               IControlParam controlParam, 
                               Dimension dimension,
                               List<IControlParam> removeControlParam,
                               Map<Tuple<String, String,String>, List<String>> notExistMemberMap) {
        if(members == null || 
                userMembers == null || 
                checkMemberMap == null || 
                bizModel == null || 
                controlParam == null || dimension == null){
            return;
        }
        kd.epm.eb.common.cache.impl.Member object = null;
        List<String> notExistMemberList = null;
        Member member = controlParam.getMember(true, dimension.getNumber());
        if(member != null) {
            if(StringUtils.isNotEmpty(member.getNumber())) {
                // Budget side: a member with a number is looked up in the query result for its
                // dimension.
                object = members.containsKey(dimension.getNumber()) ? 
                        members.get(dimension.getNumber()).get(member.getNumber()) : null;
                //科目所属业务模型与控制业务模型不一致时，视为成员不存在
                if(object != null && dimension.getNumber().equals(SysDimensionEnum.Account.getNumber())
                        && !bizModel.isEBByModel()){
                    // In a non-EB model, an account whose dataset belongs to a business model
                    // other than the control one counts as not found, even though the number
                    // exists.
                    kd.epm.eb.common.cache.impl.Member accMember = bizModel.getModelCache()
                        .getMember(SysDimensionEnum.Account.getNumber(), null, String.valueOf(object.getNumber()));
                    if(accMember != null && accMember.getDatasetId() != null && accMember.getDatasetId() != 0L){
                        Long busModelId = bizModel.getModelCache().getBusModelByDataSet(accMember.getDatasetId());
                        if(IDUtils.isNotNull(busModelId) && 
                                IDUtils.isNotNull(bizModel.getControlBusModelId()) && 
                                !busModelId.equals(bizModel.getControlBusModelId())){
                            object = null;
                        }
                    }
                }
                if(object != null) {
                    member = Member.loadFromCacheMember(object);
                    member.setDimension(dimension);
                    controlParam.setMember(true, member);//预算维度
                }else{
                    // Order matters: markFreeTypeAccountForRemoval runs before checkMember records
                    // the number. For two free-type rows with the same unknown account, the first
                    // passes the dedupe check and is removed in the else branch below. The second
                    // is already in the set, so markFreeTypeAccountForRemoval removes it.
                    member = controlParam.getMember(true, dimension.getNumber());
                    markFreeTypeAccountForRemoval(controlParam, checkMemberMap, member, removeControlParam);
                    // Only the first param with a given unknown number per dimension clears
                    // query-budget, writes mapping history and is reported. Later params with that
                    // number skip this block.
                    if(checkMember(checkMemberMap, member, dimension)==true) {
                        controlParam.setQueryBudget(false);
                        if (getParameter().getControlManager().isStandard()) {
                            // 记录成员映射历史
                            BgMemberMapHisUtils.write(controlParam.getBizModel().getId(),
                                    getParameter().getEntityNumber(),
                                    controlParam.getProp(member.getDimension().getNumber()),
                                    member);
                        }
						// 自由类型的科目在这里屏蔽
						if (!dimension.getNumber().equals(SysDimensionEnum.Account.getNumber())
								|| !controlParam.isFreeType()) {
							String membernumber = ControlException.memberNameAndNumberFormat(member);
							Tuple<String, String, String> tuple = Tuple.create(controlParam.getProp(dimension.getNumber()), dimension.getName(), "more");
							// Numbers already listed under the "more" tuple, where mapping found
							// several members, are not listed again as not found.
							if(!(notExistMemberMap.containsKey(tuple) && notExistMemberMap.get(tuple).contains(membernumber))) {
								notExistMemberList = notExistMemberMap.computeIfAbsent(Tuple.create(controlParam.getProp(dimension.getNumber()), dimension.getName(), "none"), f-> Lists.newLinkedList());
								notExistMemberList.add(membernumber);
							}
						} else {
							// An unknown free-type account is not reported as an error; the param
							// is moved out of the result instead.
							removeControlParam.add(controlParam);
						}
                    }
                }
            }
        }else if(BgDimensionServiceHelper.hasUserDefinedDimension(dimension)){//自定义维度没有成员时，取系统默认成员
            // A user-defined dimension with no budget member takes the model's system default,
            // looked up by the dimension number at both map levels.
            member = userMembers.get(dimension.getNumber()).get(dimension.getNumber());
            member.setDimension(dimension);
            controlParam.setMember(true, member);
        }
        // The actual side is handled the same way, but without the business-model check and
        // without a default for a null member.
        member = controlParam.getMember(false, dimension.getNumber());
        if(member != null && StringUtils.isNotEmpty(member.getNumber())) {
            object = members.containsKey(dimension.getNumber()) ? members.get(dimension.getNumber()).get(member.getNumber()) : null;
            if(object != null) {
                member = Member.loadFromCacheMember(object);
                member.setDimension(dimension);
                controlParam.setMember(false, member);
            }else{
                member = controlParam.getMember(false, dimension.getNumber());
                markFreeTypeAccountForRemoval(controlParam, checkMemberMap, member, removeControlParam);
                if(checkMember(checkMemberMap, member, dimension)==true) {
                    controlParam.setQueryBudget(false);
                    if (getParameter().getControlManager().isStandard()) {
                        // 记录成员映射历史
                        BgMemberMapHisUtils.write(controlParam.getBizModel().getId(),
                                getParameter().getEntityNumber(),
                                controlParam.getProp(member.getDimension().getNumber()),
                                member);
                    }
					// 自由类型的科目在这里屏蔽
					if (!dimension.getNumber().equals(SysDimensionEnum.Account.getNumber())
							|| !controlParam.isFreeType()) {
						String membernumber = ControlException.memberNameAndNumberFormat(member);
						Tuple<String, String, String> tuple = Tuple.create(controlParam.getProp(dimension.getNumber()), dimension.getName(), "more");
						if(!(notExistMemberMap.containsKey(tuple) && notExistMemberMap.get(tuple).contains(membernumber))) {
							notExistMemberList = notExistMemberMap.computeIfAbsent(Tuple.create(controlParam.getProp(dimension.getNumber()), dimension.getName(), "none"), f-> Lists.newLinkedList());
							notExistMemberList.add(membernumber);
						}
					} else {
						removeControlParam.add(controlParam);
					}
                }
            }
        }
        
    }
    
    /**
     * 验证相同业务科目相同实际科目自由录入业务类型
     * @param controlParam
     * @param memberMap
     * @param member
     * @param removeControlParam
     */
    private void markFreeTypeAccountForRemoval(IControlParam controlParam,Map<String, Set<String>> memberMap, Member member, List<IControlParam> removeControlParam){
        // Acts only on Account members. A free-type param is marked for removal when its account
        // number was already recorded in memberMap by an earlier check.
        if(!member.getDimension().getNumber().equals(SysDimensionEnum.Account.getNumber())){return;}
        if(memberMap == null || member == null){ return; }
        Set<String> members = memberMap.get(member.getDimension().getNumber());
        if(members == null){return;}
        if(members.contains(member.getNumber()) && controlParam.isFreeType()){
            removeControlParam.add(controlParam);
        }
        return;
    }
    
    /**
     * 根据id检查成员是否存在
     * @param members
     * @param userMembers
     * @param checkMemberMap
     * @param bizModel
     * @param controlParam
     * @param dimension
     */
    protected void checkMemberById(Map<String, Map<Object, DynamicObject>> members,
                                   Map<String, Map<String, Member>> userMembers,
                                   Map<String, Set<String>> checkMemberMap,
                                   BizModel bizModel,
                                   IControlParam controlParam,
                                   Dimension dimension,
                                   Map<Tuple<String, String, String>, List<String>> notExistMemberMap) {
        if(members == null || 
                userMembers == null || 
                checkMemberMap == null || 
                bizModel == null || 
                controlParam == null || dimension == null){
            return;
        }
        Member member = controlParam.getMember(true, dimension.getNumber());
        List<String> notExistMemberList = null;
        if(member != null) {
            // Only members with a non-zero id and no number are resolved here. A found record
            // replaces the budget member and also becomes the request member.
            if(member.getId() != null && 
                    member.getId().longValue()!=0L && 
                    StringUtils.isEmpty(member.getNumber())){
                DynamicObject object = members.get(dimension.getNumber()).get(member.getId());
                if(object != null) {
                    member = Member.loadFromDynamicObject(object);
                    member.setDimension(dimension);
                    controlParam.setMember(true, member);//预算维度
                    controlParam.setReqMember(member);//请求维度
                }else if(checkMember(checkMemberMap, member, dimension)==true) {
                	controlParam.setQueryBudget(false);
                    if (getParameter().getControlManager().isStandard()) {
                        // 记录成员映射历史
                        BgMemberMapHisUtils.write(controlParam.getBizModel().getId(),
                                getParameter().getEntityNumber(),
                                controlParam.getProp(member.getDimension().getNumber()),
                                member);
                    }
      				String membernumber = ControlException.memberNameAndNumberFormat(member);
      				Tuple<String, String, String> tuple = Tuple.create(controlParam.getProp(dimension.getNumber()), dimension.getName(), "more");
      				if(!(notExistMemberMap.containsKey(tuple) && notExistMemberMap.get(tuple).contains(membernumber))) {
      					notExistMemberList = notExistMemberMap.computeIfAbsent(Tuple.create(controlParam.getProp(dimension.getNumber()), dimension.getName(), "none"), f-> Lists.newLinkedList());
      					notExistMemberList.add(membernumber);
      				}
            	}
            }
        }else if(BgDimensionServiceHelper.hasUserDefinedDimension(dimension)){//自定义维度没有成员时，取系统默认成员
            member = userMembers.get(dimension.getNumber()).get(dimension.getNumber());
            member.setDimension(dimension);
            controlParam.setMember(true, member);
        }
        // Actual side: the found record replaces only the actual member. Missing ids are
        // deduplicated and reported the same way as in checkMember.
        member = controlParam.getMember(false, dimension.getNumber());
        if(member.getId() != null && 
                member.getId().longValue()!=0L && 
                StringUtils.isEmpty(member.getNumber())){
            DynamicObject object = members.get(dimension.getNumber()).get(member.getId());
            if(object != null) {
                member = Member.loadFromDynamicObject(object);
                member.setDimension(dimension);
                controlParam.setMember(false, member);
            }else if(checkMember(checkMemberMap, member, dimension)==true) {
                controlParam.setQueryBudget(false);
                if (getParameter().getControlManager().isStandard()) {
                    // 记录成员映射历史
                    BgMemberMapHisUtils.write(controlParam.getBizModel().getId(),
                            getParameter().getEntityNumber(),
                            controlParam.getProp(member.getDimension().getNumber()),
                            member);
                }
              String membernumber = ControlException.memberNameAndNumberFormat(member);
              Tuple<String, String, String> tuple = Tuple.create(controlParam.getProp(dimension.getNumber()), dimension.getName(), "more");
              if(!(notExistMemberMap.containsKey(tuple) && notExistMemberMap.get(tuple).contains(membernumber))) {
              	notExistMemberList = notExistMemberMap.computeIfAbsent(Tuple.create(controlParam.getProp(dimension.getNumber()), dimension.getName(), "none"), f-> Lists.newLinkedList());
              	notExistMemberList.add(membernumber);
              }
            }
        }
    }
    /**
     * 检查成员是否存在
     * @param memberMap
     * @param member
     * @param dimension
     * @return
     */
    private boolean checkMember(Map<String, Set<String>> memberMap, Member member, Dimension dimension){
        // Deduplicates on (dimension number, member number). It returns true and records the
        // number the first time, and false afterwards; with a null map or member it always returns
        // true. Example: numbers A, A, B give true, false, true.
        boolean check = true;
        if(memberMap != null && member != null){
            Set<String> members = memberMap.get(member.getDimension().getNumber());
            if(members == null){
                members = new HashSet<>();
                memberMap.put(member.getDimension().getNumber(), members);
            }
            if(members.contains(member.getNumber())){
                check = false;
            }else{
                members.add(member.getNumber());
            }
        }
        // Each newly seen number is logged together with the whole map so far.
        if(check){
            log.info(String.format("checkMember,memberMap:%s,member:%s,dimension:%s."
                    , memberMap == null ? null : SerializationUtils.toJsonString(memberMap)
                    , member == null ? null : member.getNumber()
                    , dimension == null ? null : dimension.getNumber()));
        }
        return check;
    }
    /**
     * Get-or-create. The returned set is stored in the map, so adding to it updates the map, and
     * calling it without adding still creates an empty entry.
     */
    private Set<String> getMembers(Map<String, Set<String>> memberMap, String dimensionNumber){
        Set<String> memberSet = memberMap.get(dimensionNumber);
        if(memberSet == null){
            memberSet = new HashSet<>();
            memberMap.put(dimensionNumber, memberSet);
        }
        return memberSet;
    }
    private Set<Long> getMemberIds(Map<String, Set<Long>> memberIdMap, String dimensionNumber){
        Set<Long> memberSet = memberIdMap.get(dimensionNumber);
        if(memberSet == null){
            memberSet = new HashSet<>();
            memberIdMap.put(dimensionNumber, memberSet);
        }
        return memberSet;
    }

    protected void mappingMember(LogStats stats, BizModel bizModel, Collection<IControlParam> controlParams, 
    		boolean hasNumber,
    		Map<Tuple<String, String,String>, List<String>> notExistMemberMap) {
        // Requires a scheme, because the mapping rules belong to it.
        if(this.getScheme() == null ||
                bizModel == null || 
                controlParams == null || controlParams.isEmpty()){
            return;
        }

        // In non-standard mode, missing ids are filled only on the pass that has numbers.
        if (!this.getParameter().getControlManager().isStandard()) {//自定义处理
        		if (hasNumber) {// 只处理一次就行了
        		handleMemberIdEmpty(bizModel, controlParams);
            	}
        }
        
        Member member = null;
        BgItemMappingMember _member;
        for(IControlParam controlParam : controlParams){
            for(Dimension dimension : bizModel.getDimensions()){
            	//脚手架预算核算维度映射内置维度
				if (!isNeedMappingDim(dimension)) {
					continue;
				}

                    //mapping
                member = controlParam.getMember(true, dimension.getNumber());
                if(this.getScheme() != null){
                    try{
                        // mapping returns two members, index 0 for the budget side and index 1 for
                        // the actual side, plus the raw mapping entry. The entry is kept on the
                        // param when mapping data is requested or detailed logging is on.
                        _member = this.getScheme().mapping(hasNumber, member, controlParam.getPropValueMap(), this.getParameter().getControlManager().isStandard());
                        if(_member.mapping != null && ( this.getParameter().isNeedMappingData() ||  LogStats.isNeedDetailLog(stats))){
                            controlParam.setMappingData(dimension.getNumber(), _member.mapping);
                        }
                        // A changed budget member, meaning a different instance or a different
                        // number, replaces the budget side. The original member becomes the
                        // request member, so the request keeps what the row supplied.
                        if(member != _member.member[0] || (member.getNumber() != null && !member.getNumber().equals(_member.member[0].getNumber()))){
                            controlParam.setMember(true, _member.member[0]);
                            controlParam.setReqMember(member);
                            
                            // In non-standard mode, a non-zero biid in the mapping overrides the
                            // request member with the id, name and number taken from biid, bina
                            // and binu.
                            if (!parameter.getControlManager().isStandard()) {
								Map<String, String> mapping = _member.mapping;
								if (StringUtils.isNotEmpty(mapping.get("biid")) && !"0".equals(mapping.get("biid"))) {
									Member reqMember = new Member(IDUtils.toLong(mapping.get("biid")),
											mapping.get("bina"), mapping.get("binu"));
									reqMember.setDimension(dimension);
									controlParam.setReqMember(reqMember);
								}
                            }
                        }
                        //变更类型不替换实际成员
                        if(SysDimensionEnum.ChangeType.getNumber().equals(dimension.getNumber())){
                            
                        }else if(member != _member.member[1] || 
                                (member.getNumber() != null && !member.getNumber().equals(_member.member[1].getNumber()))){
                            // ChangeType keeps its actual member (Occupation by default). Other
                            // dimensions take the mapped actual member when it differs.
                            controlParam.setMember(false, _member.member[1]);
                        }
                    }catch(KDBizException exception){
                        // Error EB_EXCEPTION_00001 is recorded under the "more" kind for this
                        // field and dimension, and processing continues. Any other business error
                        // stops the build.
                        if("EB_EXCEPTION_00001".equals(exception.getErrorCode().getCode())){
                            List<String> notExistMemberList = notExistMemberMap.computeIfAbsent(Tuple.create(controlParam.getProp(dimension.getNumber()), dimension.getName(), "more"), f-> Lists.newLinkedList());
                            notExistMemberList.add(ControlException.memberNameAndNumberFormat(member));
                        }else{
                            throw exception;
                        }
                    }
                }
            }
        }
    }

	// 处理映射时，核算维度成员ID为空的情况
	private void handleMemberIdEmpty(BizModel bizModel, Collection<IControlParam> controlParams) {
		// 按维度分组, 收集ID为空的成员编码
        Map<String, Set<String>> memNumMapByDimNum  = new HashMap<>(16);
        // First pass: collects, per mappable dimension, the numbers of budget members whose id is
        // empty.
        for(IControlParam controlParam : controlParams){
            for(Dimension dimension : bizModel.getDimensions()){
            	//脚手架预算核算维度映射内置维度
				if (!isNeedMappingDim(dimension)) {
					continue;
				}
                Member member = controlParam.getMember(true, dimension.getNumber());
                if(IDUtils.isEmptyLong(member.getId())) {
                	Set<String> memNumSet = memNumMapByDimNum.computeIfAbsent(dimension.getNumber(), k -> new HashSet<String>(16));
                	memNumSet.add(member.getNumber());
                }
            }
        }
		
        Map<Long, BgItemMapping> mappings = getScheme().getMappings();
        Map<String, Map<String, Long>> memIdMapByDimNum  = new HashMap<>(16);
        for(Map.Entry<String, Set<String>> entry : memNumMapByDimNum.entrySet()) {
        	String dimNumber = entry.getKey();
        	if (getScheme().getHasMappings() == null) {
				continue;
			}
            // Dimensions without a configured mapping id, or whose mapping has no children, are
            // skipped.
            Long mappingId = getScheme().getHasMappings().get(dimNumber);
            if(IDUtils.isEmptyLong(mappingId)) { continue; }
        	Set<String> memNumSet = entry.getValue();
            BgItemMapping bgItemMapping = mappings.get(mappingId);
            
            if(bgItemMapping != null && bgItemMapping.getChild() != null && !bgItemMapping.getChild().isEmpty()) {
            	// The mapping resolves all numbers of one dimension to ids in one call. An empty
            	// result adds nothing for that dimension.
            	Map<String, Long> memIdMap = bgItemMapping.getMemberIdsByNumberSet(memNumSet);
				if (memIdMap != null && memIdMap.size() > 0) {
					memIdMapByDimNum.put(dimNumber, memIdMap);
				}
			}
        }
        
		for (IControlParam controlParam : controlParams) {
			for (Dimension dimension : bizModel.getDimensions()) {
				//脚手架预算核算维度映射内置维度
				if (!isNeedMappingDim(dimension)) {
					continue;
				}
				// Third pass writes the ids back. A number the mapping did not return sets the id
				// to null.
				Member member = controlParam.getMember(true, dimension.getNumber());
				if (IDUtils.isEmptyLong(member.getId()) && memIdMapByDimNum.get(dimension.getNumber()) != null) {
					member.setId(memIdMapByDimNum.get(dimension.getNumber()).get(member.getNumber()));
				}
			}
		}
	}

	/**
	 * 脚手架预算核算维度映射内置维度
	 * 
	 * @param dimension
	 * @return
	 */
	private boolean isNeedMappingDim(Dimension dimension) {
		if (dimension == null) {
			return false;
		}
		// Mapping applies to user-defined dimensions plus Entity, Account, Currency and
		// ChangeType. All other dimensions keep their defaults.
		return BgDimensionServiceHelper.hasUserDefinedDimension(dimension)
				|| SysDimensionEnum.Entity.getNumber().equals(dimension.getNumber())
				|| SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())
				|| SysDimensionEnum.Currency.getNumber().equals(dimension.getNumber())
				|| SysDimensionEnum.ChangeType.getNumber().equals(dimension.getNumber());
	}
    /**
     * 构建集中度关系
     * @param controlParams
     */
    protected void centralizedMember(BizModel bizModel, final BgControlData controlData, Collection<IControlParam> controlParams){
        if(controlData == null || controlParams == null || controlParams.isEmpty() || bizModel == null){ return; }
        controlData.getStats().addInfo("begin-centralizedMember.");
        // Configurations are cached per model and control business model, under the key built by
        // getCentralizedKey.
        String _centralizedKey = getCentralizedKey(bizModel);
        List<Centralized> centralizeds = BgControlCache.getCentralized(_centralizedKey);
        if(centralizeds != null && !centralizeds.isEmpty()){
            Member member, oldMember;
            for(IControlParam controlParam : controlParams){
                // When a target org is found, it replaces the Entity member on both sides and
                // keeps the dimension of the current budget entity.
                member = getCentData(controlParam, centralizeds);
                if(member != null){
                    oldMember = controlParam.getMember(true, SysDimensionEnum.Entity.getNumber());
                    member.setDimension(oldMember.getDimension());
                    controlParam.setMember(true, member);
                    controlParam.setMember(false, member);
                }
            }
        }
        controlData.getStats().add("end-centralizedMember.");
    }
    public static String getCentralizedKey(BizModel bizModel){
        // The key is modelId@busModelId, with 0 for EB-by-model models or when no control business
        // model is set. Example: model 10 with control business model 20 gives 10@20.
        String _modelId = String.valueOf(bizModel.getId());
        String _busModelId;
        if(!bizModel.isEBByModel() && !IDUtils.isNull(bizModel.getControlBusModelId())){
            _busModelId = String.valueOf(bizModel.getControlBusModelId());
        }else{
            _busModelId = "0";
        }
        return _modelId + "@"+ _busModelId;
    }
    /**
     * 处理集中度转换
     * @param controlParam
     * @param centralizedList
     * @return
     */
    private Member getCentData(IControlParam controlParam, List<Centralized> centralizedList){
        if(controlParam == null ||
                centralizedList == null ||
                centralizedList.isEmpty()){
            return null;
        }
        Member _account = controlParam.getMember(true, SysDimensionEnum.Account.getNumber());
        Member _orgUnit = controlParam.getMember(true, SysDimensionEnum.Entity.getNumber());
        Member _bizMember;
        Member centraMember = null;
        Set<String> lastCentraMember = new HashSet<>(16);
        // Every configuration is checked, and all matches must point to the same target org. The
        // last match is returned, or null when nothing matches.
        for(Centralized centralized : centralizedList){
            // A configuration bound to a business model applies only when that is the param's
            // control business model.
            if(IDUtils.isNotNull(centralized.getBusModelId()) && 
                    centralized.getBusModelId().compareTo(controlParam.getBizModel().getControlBusModelId()) != 0){
                continue;//非控制模型的配置不生效
            }
            if(_account == null || !centralized.getAccounts().contains(_account.getNumber())){
                continue;
            }
            if(_orgUnit == null){ continue; }
            // A configuration on another dimension also requires the param's budget member on that
            // dimension to be in the entry's business range. An Entity configuration matches on
            // the org alone.
            if(!SysDimensionEnum.Entity.getNumber().equals(centralized.getDimNumber())){
                _bizMember = controlParam.getMember(true, centralized.getDimNumber());
            } else {
                _bizMember = null;
            }
            for(Centralized.CentEntry _centEntry : centralized.getEntries().values()){
                Member n = _orgUnit;
                // An org matches an entry when the org range holds its number exactly, or holds an
                // entry that starts with the number followed by #. Example: O1 matches both O1 and
                // O1#X.
                if (!_centEntry.getOrgRange().contains(n.getNumber()) && !_centEntry.getOrgRange().stream().anyMatch(k -> k.startsWith(n.getNumber() + "#"))) {
                    continue;
                }
                if(_bizMember != null){
                    if(_centEntry.getBizRange().contains(_bizMember.getNumber())){
                        // A second match with a different target raises a conflict naming both
                        // targets. Example: entry A with range {O1} targets T1, and entry B with
                        // range {O1#X} targets T2. For org O1, A sets T1; B then gives mem O1#X
                        // and tip X, since A's range entry has no #, so the error names O1, X, T1
                        // and T2.
                        if(centraMember != null && !centraMember.getNumber().equals(_centEntry.toCentOrgMember().getNumber())){
                            String mem = _centEntry.getOrgRange().stream()
                                    .filter(k -> k.equals(n.getNumber()) || k.startsWith(n.getNumber() + "#"))
                                    .findFirst().get();
                            if(mem.contains("#")){
                                String s2 = lastCentraMember.stream()
                                        .filter(k-> k.equals(n.getNumber()) || k.startsWith(n.getNumber()+"#"))
                                        .findFirst().get();
                                String tip = s2.contains("#") ? s2.split("#")[1]+ "、" +mem.split("#")[1] : mem.split("#")[1];
                                throw new KDBizException(ResourceUtils.moreCentral(controlParam.getBizModel().getName(),
                                        getBusinessModelName(controlParam.getBizModel()),
                                        mem.split("#")[0],
                                        tip,
                                        centraMember.getNumber(),
                                        _centEntry.toCentOrgMember().getNumber()));
                            }

                            // When the new entry has no #, the whole match is named. The tip comes
                            // from the earlier range only, or is empty.
                            String s2 = lastCentraMember.stream()
                                    .filter(k-> k.equals(n.getNumber()) || k.startsWith(n.getNumber()+"#"))
                                    .findFirst().get();
                            String tip = s2.contains("#") ? s2.split("#")[1] : "";
                            throw new KDBizException(ResourceUtils.moreCentral(controlParam.getBizModel().getName(),
                                    getBusinessModelName(controlParam.getBizModel()),
                                    mem,
                                    tip,
                                    centraMember.getNumber(),
                                    _centEntry.toCentOrgMember().getNumber()));
                        }
                        // On the first match or the same target, the target and its org range are
                        // remembered for any later conflict message.
                        centraMember = _centEntry.toCentOrgMember();
                        lastCentraMember = _centEntry.getOrgRange();
                    }
                }else{
                    // Configurations without a business dimension follow the same conflict rules
                    // on the org match alone.
                    if(centraMember != null && !centraMember.getNumber().equals(_centEntry.toCentOrgMember().getNumber())){
                        String mem = _centEntry.getOrgRange().stream()
                                .filter(k -> k.equals(n.getNumber()) || k.startsWith(n.getNumber() + "#"))
                                .findFirst().get();
                        if(mem.contains("#")){
                            String s2 = lastCentraMember.stream()
                                    .filter(k-> k.equals(n.getNumber()) || k.startsWith(n.getNumber()+"#"))
                                    .findFirst().get();
                            String tip = s2.contains("#") ? s2.split("#")[1]+"、"+mem.split("#")[1] : mem.split("#")[1];
                            throw new KDBizException(ResourceUtils.moreCentral(controlParam.getBizModel().getName(),
                                    getBusinessModelName(controlParam.getBizModel()),
                                    mem.split("#")[0],
                                    tip,
                                    centraMember.getNumber(),
                                    _centEntry.toCentOrgMember().getNumber()));
                        }

                        String s2 = lastCentraMember.stream()
                                .filter(k-> k.equals(n.getNumber()) || k.startsWith(n.getNumber()+"#"))
                                .findFirst().get();
                        String tip = s2.contains("#") ? s2.split("#")[1] : "";
                        throw new KDBizException(ResourceUtils.moreCentral(controlParam.getBizModel().getName(),
                                getBusinessModelName(controlParam.getBizModel()),
                                mem,
                                tip,
                                centraMember.getNumber(),
                                _centEntry.toCentOrgMember().getNumber()));
                    }
                    centraMember = _centEntry.toCentOrgMember();
                    lastCentraMember = _centEntry.getOrgRange();
                }
            }

        }
        return centraMember;
    }

    /**
     * 构造控制项
     * @param controlParams
     */
    protected void buildControlRule(final BgControlData controlData, Collection<IControlParam> controlParams){
        // Delegates the rule lookup for all params to the control rule interface.
        BgControlRuleUtils.getInterface().queryControlRule(controlData, controlParams);
    }
    
    /**
     * 根据业务时间填充期间维度成员
     * @param bizModel
     * @param controlData
     * @param controlParams
     */
    public void fillPeriodMembers(BizModel bizModel, final BgControlData controlData, Collection<IControlParam> controlParams){
        if(controlData == null ||
                controlParams == null || controlParams.isEmpty() || 
                bizModel == null){
            return;
        }
        // The parameter can switch period filling off entirely.
        if(parameter.isNotFillPeriod()) {
            return;
        }
        Map<String, Dimension> dimensionMap = bizModel.getDimensionMap();
        Map<String, Set<String>> memberNumMap = new HashMap<>();
        String periodNum = null;
        Dimension dimension = null;
        Member member = null;
        // EB-by-model models use the Period dimension; other models use BudgetPeriod.
        boolean isEbModel = bizModel.isEBByModel();//是否为EB独立模型
        if(isEbModel) {
            dimension = dimensionMap.get(SysDimensionEnum.Period.getNumber());
        }else{
            dimension = dimensionMap.get(SysDimensionEnum.BudgetPeriod.getNumber());
        }
        CalendarHelper helper = new CalendarHelper();
        for(IControlParam controlParam : controlParams) {
            //预算期间
            helper.setTime(controlParam.getBizTime());
            // The period type comes from the param's control setting. Models with user-defined
            // periods compute the number directly from the business time.
            int periodType = controlParam.getSetting().getPeriodType().getIndex();
            if(controlParam.getBizModel().getPeriodUtils().isPeriodUserDefine()) {
                periodNum = controlParam.getBizModel().getPeriodUtils().getPeriodNumber(periodType, controlParam.getBizTime());
            }else{
                // For built-in periods, EB models use only the month, quarter or half-year index,
                // while other models also include the year. YEAR uses the same form for both.
                if(BgControlPeriodTypeEnum.MONTH.getIndex() == periodType) {
                    if(isEbModel) {
                        periodNum = BgPeriodUtils.getPeriodMonth(helper.getCurrentlyMonth());
                    }else{
                        periodNum = BgPeriodUtils.getBgPeriodMonth(helper.getCurrentlyYear(), helper.getCurrentlyMonth());
                    }
                }else if(BgControlPeriodTypeEnum.QUARTER.getIndex() == periodType) {
                    if(isEbModel) {
                        periodNum = BgPeriodUtils.getPeriodQuarter(helper.getCurrentlyQuarter());
                    }else{
                        periodNum = BgPeriodUtils.getBgPeriodQuarter(helper.getCurrentlyYear(), helper.getCurrentlyQuarter());
                    }
                }else if(BgControlPeriodTypeEnum.HALFYEAR.getIndex() == periodType) {
                    if(isEbModel) {
                        periodNum = BgPeriodUtils.getPeriodHalfYear(helper.getCurrentlyHalfYear());
                    }else{
                        periodNum = BgPeriodUtils.getBgPeriodHalfYear(helper.getCurrentlyYear(), helper.getCurrentlyQuarter());
                    }
                }else if(BgControlPeriodTypeEnum.YEAR.getIndex() == periodType) {
                    periodNum = BgPeriodUtils.getPeriodYear(helper.getCurrentlyYear());
                }
            }
            
            // The same non-leaf period member is used on both sides until the query below replaces
            // it.
            Member period = new Member(dimension);
            period.setNumber(periodNum);
            period.setLeaf(false);
            controlParam.setMember(true, period);
            controlParam.setMember(false, period);
            
            this.getMembers(memberNumMap, dimension.getNumber()).add(controlParam.getMember(true, dimension.getNumber()).getNumber());
        }
        
        // One query covers all period numbers. A number that is not in the model raises
        // notExistMember at once for that param, unlike the collected report in fillMembers.
        Map<String, Map<String, kd.epm.eb.common.cache.impl.Member>> members = MemberServiceHelper.queryByNumber(bizModel, dimensionMap, memberNumMap);
        kd.epm.eb.common.cache.impl.Member object = null;
        for(IControlParam controlParam : controlParams) {
            //预算期间
            object = members.get(dimension.getNumber()).get(controlParam.getMember(true, dimension.getNumber()).getNumber());
            if(object != null) {
                member = Member.loadFromCacheMember(object);
                member.setDimension(dimension);
                controlParam.setMember(true, member);
            }else{
                member = controlParam.getMember(true, dimension.getNumber());
                ControlException.notExistMember(ControlException.notExistByMember(dimension, bizModel, member));
            }
            //实际期间
            object = members.get(dimension.getNumber()).get(controlParam.getMember(false, dimension.getNumber()).getNumber());
            if(object != null) {
                member = Member.loadFromCacheMember(object);
                member.setDimension(dimension);
                controlParam.setMember(false, member);
            }else{
                member = controlParam.getMember(false, dimension.getNumber());
                ControlException.notExistMember(ControlException.notExistByMember(dimension, bizModel, member));
            }
        }
    }
    
    protected void buildProcess(final BgControlData controlData, Collection<IControlParam> controlParams) {
        if(controlParams == null || controlParams.isEmpty()){ return; }
        // When mapping data is requested, the process runs up to twice on the shared managers. The
        // first run uses the execution apply fields with execute and occupation on and stores each
        // amount as exeAmount; the second uses the occupation apply fields with execute off and
        // stores occAmount. Afterwards the flags and apply fields keep their last settings, and
        // getAmount holds the result of the last run.
        if(this.getParameter().isNeedMappingData()) {
            if(!this.getParameter().getDataManager().getExeApplyFields().isEmpty()){
                //先填充执行
                BgControlLogUtils.info(controlData.getStats(), true, "queryMappings-getExeApplyFields="+JSONUtils.toString(this.getParameter().getDataManager().getExeApplyFields()));
                this.getParameter().getControlManager().setExecute(true);
                this.getParameter().getControlManager().setOccupation(true);
                // The apply fields are replaced, not merged, before each run.
                this.getParameter().getDataManager().getApplyFields().clear();
                this.getParameter().getDataManager().getApplyFields().addAll(this.getParameter().getDataManager().getExeApplyFields());
                //处理
                BgControlProcessUtils.buildProcess(this.getParameter(), controlData, controlParams);
                for(IControlParam param : controlParams){
                    param.setExeAmount(param.getAmount());
                }
            }
            
            if(!this.getParameter().getDataManager().getOccApplyFields().isEmpty()){
                //再填充占用
                BgControlLogUtils.info(controlData.getStats(), true, "queryMappings-getOccApplyFields="+JSONUtils.toString(this.getParameter().getDataManager().getOccApplyFields()));
                this.getParameter().getControlManager().setExecute(false);
                this.getParameter().getControlManager().setOccupation(true);
                this.getParameter().getDataManager().getApplyFields().clear();
                this.getParameter().getDataManager().getApplyFields().addAll(this.getParameter().getDataManager().getOccApplyFields());
                BgControlProcessUtils.buildProcess(this.getParameter(), controlData, controlParams);
                for(IControlParam param : controlParams){
                    param.setOccAmount(param.getAmount());
                }
            }
        }else{
            //处理
            BgControlProcessUtils.buildProcess(this.getParameter(), controlData, controlParams);
        }
    }

    /**
     * 获取当前预算方案的业务模型名称
     * @param bizModel
     * @return
     */
    private String getBusinessModelName(BizModel bizModel){
        // Only models recognized by isBgmdModel get a name, loaded from the control business model
        // record. All other models yield null, which is passed unchanged into the conflict
        // message.
        if(CommonUtils.isBgmdModel(bizModel.getId())){
            DynamicObject bussObj = BusinessDataServiceHelper.loadSingle(bizModel.getControlBusModelId(), "eb_businessmodel", "id,name");
            if(bussObj != null){
                return bussObj.getString("name");
            }
        }
        return null;
    }
}
