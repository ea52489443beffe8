/*
 * Holds one control call's input and working state: a calculation parameter plus flags, value maps
 * and helper objects that the control code reads and sets while it runs. Bill-level data such as
 * entity number, operation, bill object and write-off maps is not stored here but read from the
 * calculation parameter by testing its concrete type. Set the calculation parameter before those
 * getters are used. The control manager, data manager and result are created with each instance
 * and have no setters, so every caller sharing this object shares the same three. The
 * business-unit helper is built lazily from this object itself.
 */
package kd.epm.eb.control.impl;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.control.face.ICalcParameter;
import kd.epm.eb.control.face.IControlManager;
import kd.epm.eb.control.face.IControlParameter;
import kd.epm.eb.control.face.IControlResult;
import kd.epm.eb.control.face.IDataManager;
import kd.epm.eb.control.impl.model.ControlResult;
import kd.epm.eb.control.utils.BizUnitUtils;

/**
 * 描述 : 控制入参的数据类
 */
public class ControlParameter implements IControlParameter,Serializable {

	private static final long serialVersionUID = -4874224819715764388L;

	/**
	 * The no-argument form leaves globalId at 0 and calcParameter null, so setCalcParameter must
	 * follow before bill getters such as getBizId or getBizNumber are called.
	 */
	public ControlParameter() {
    }

    /**
     * Field initializers run before this body, so the declared 0 default of globalId is replaced
     * here while all other fields keep their declared defaults.
     */
    public ControlParameter(long globalId) {
        this.globalId = globalId;
    }

    /**
     * 获取入参的id
     */
    private long globalId=0;

    /**
     *
     * @param globalId 设置入参id
     */
    @Override
    public void setGlobalId(long globalId) {
        this.globalId = globalId;
    }

    /**
     *
     * @return 获取入参id
     */
    @Override
    public long getGlobalId() {
        return this.globalId;
    }


    /**
     * 获取入参参数
     */
    private ICalcParameter calcParameter=null;

    /**
     *
     * @param calcParameter 设置入参参数
     */
    @Override
    public void setCalcParameter(ICalcParameter calcParameter) {
        // The concrete type set here decides which bill getters below return values, since each of
        // them tests this object with instanceof.
        this.calcParameter=calcParameter;
    }

    /**
     *
     * @return 获取入参参数
     */
    @Override
    public ICalcParameter getCalcParameter() {
        return this.calcParameter;
    }

    /**
     * 获取控制管理器
     */
    private IControlManager controlManager=new ControlManagerImpl();

    /**
     *
     * @return 获取控制管理器
     */
    @Override
    public IControlManager getControlManager() {
        // Returns the manager created with this object; with no setter it stays the same instance
        // for the object's life, and PreDeductBudgetImpl asks it whether the operation is execute
        // or occupation.
        return this.controlManager;
    }

    /**
     * 获取数据管理器
     */
    private IDataManager dataManager=new DataManagerImpl();

    /**
     *
     * @return 获取数据管理器
     */
    @Override
    public IDataManager getDataManager() {
        return this.dataManager;
    }

    /**
     * 返回结果
     */
    private IControlResult result=new ControlResult();

    /**
     *
     * @return 控制结果
     */
    @Override
    public IControlResult getResult() {
        return this.result;
    }


    private BizUnitUtils bizUnitUtils = null;		// 业务单元工具类

    /**
     *
     * @return 业务单元工具类
     */
	@Override
	public BizUnitUtils getBizUtils() {
		// Created on first call and cached, so later calls return the same helper; it is handed
		// this parameter object so it can read bill data back from here.
		if(bizUnitUtils == null){
			bizUnitUtils = new BizUnitUtils(this);
		}
		return bizUnitUtils;
	}

    /**
     *
     * @return 获取入参的单据编码
     */
    @Override
    public String getEntityNumber() {
        // Tests the calculation parameter's type in this order and returns null for any other
        // type, and also when no calculation parameter is set, because instanceof is false for
        // null.
        if(getCalcParameter() instanceof CalcBizIdParameter){
            return ((CalcBizIdParameter) getCalcParameter()).getEntityNumber();
        }else if (getCalcParameter() instanceof CalcObjectParameter){
            return ((CalcObjectParameter)getCalcParameter()).getEntityNumber();
        }else if(getCalcParameter() instanceof CalcEntryIdParameter){
            return ((CalcEntryIdParameter) getCalcParameter()).getEntityNumber();
        }else if(getCalcParameter() instanceof CalcBizIdSetParameter) {
            return ((CalcBizIdSetParameter) getCalcParameter()).getEntityNumber();
        }
        return null;
    }

    /**
     * @return 获取入参的单据id
     */
    @Override
    public String getBizId() {
        // Unlike the type-tested getters, this delegates directly, so calcParameter must be
        // non-null when it is called.
        return getCalcParameter().getBizId();
    }

    @Override
	public String getEntryId() {
    	// Only entry-id parameters carry entry ids; the value may hold several ids joined by
    	// commas, as getEntryIdArr shows.
    	if(getCalcParameter() instanceof CalcEntryIdParameter) {
    		return ((CalcEntryIdParameter) getCalcParameter()).getEntryId();
    	}
	    return null;
    }

    @Override
	public List<String> getEntryIdArr() {
		String entryIds = getEntryId();
		// With no entry id an empty, growable list is returned.
		if(entryIds == null) {
			return new ArrayList<>(16);
		}
		// Splits on commas, e.g. "101,102" gives ["101", "102"]; the list from Arrays.asList is
		// backed by the split array and has a fixed size, so callers cannot add or remove items.
		return Arrays.asList(entryIds.split(","));
	}

    /**
     * 获取入参的单据号
     *
     */
    private String bizNo = null;								// 单据号

    /**
     * @param bizNo 设置单据编号
     *
     */
    @Override
    public void setBizNo(String bizNo) {
        this.bizNo = bizNo;
    }

    /**
     * @return 获取单据编号
     *
     */
    @Override
    public String getBizNo() {
        return this.bizNo;
    }

	@Override
	public String getBizNumber() {
		// Delegates directly like getBizId, so calcParameter must be non-null here.
		return getCalcParameter().getBizNumber();
	}

    /**
     *
     * @return 获取入参的单据对象
     */
    @Override
    public DynamicObject getBizObj() {
        // Only object parameters carry a bill object; every other type, or no parameter, gives
        // null.
        if(getCalcParameter() instanceof CalcObjectParameter){
            return ((CalcObjectParameter) getCalcParameter()).getBizObj();
        }
        return null;
    }

    /**
     *
     * @return 获取入参的核销集合
     */
    @Override
    public LinkedHashMap<String, List<Map<String, Object>>> getWriteoffMaps() {
        if (getCalcParameter() instanceof CalcObjectParameter){
            return ((CalcObjectParameter) getCalcParameter()).getWriteoffMaps();
        }
        return null;
    }

    /**
     * 业务对象,数据需要特殊处理,不一定就是db数据
     */
    @Override
    public List<Map<String,Object>> getBizObjMaps() {
        // Row maps prepared by the object parameter, which may differ from stored database rows;
        // null for every other type.
        if (getCalcParameter() instanceof CalcObjectParameter){
            return ((CalcObjectParameter) getCalcParameter()).getBizObjMaps();
        }

        return null;
    }

    /**
     *
     * @return 获取入参的操作项
     */
    @Override
    public String getOperation() {
        // Entry-id parameters store no operation and always report "releaseEntry"; bill-id and
        // object parameters report their own value, and any other type gives null.
        if(getCalcParameter() instanceof CalcBizIdParameter){
            return ((CalcBizIdParameter)getCalcParameter()).getOperation();
        }else if (getCalcParameter() instanceof CalcObjectParameter){
            return ((CalcObjectParameter)getCalcParameter()).getOperation();
        }else if(getCalcParameter() instanceof CalcEntryIdParameter) {
			return "releaseEntry";
		}
        return null;
    }

    /**
     * @param operation 设置操作项
     */
    @Override
    public void setOperation(String operation) {
        // Only bill-id and object parameters keep an operation; for entry-id, bill-id-set or other
        // types the call has no effect, so getOperation returns what it did before.
        if(getCalcParameter() instanceof CalcBizIdParameter){
            ((CalcBizIdParameter)getCalcParameter()).setOperation(operation);
        }else if (getCalcParameter() instanceof CalcObjectParameter){
            ((CalcObjectParameter)getCalcParameter()).setOperation(operation);
        }
    }

	private boolean hasShareQuery = false;
	@Override
	public boolean isHasShareQuery() {
		return hasShareQuery;
	}

	@Override
	public void setHasShareQuery(boolean hasShareQuery) {
		this.hasShareQuery = hasShareQuery;
	}

	private boolean hasAdjustCheck = false;

	/**
	 * Starts as an empty map; the getter returns this same instance, so entries that callers add
	 * are kept here, while the setter replaces the whole map.
	 */
	private Map<String,BigDecimal> adjustValueMap = new HashMap<>(16);

	@Override
	public boolean isHasAdjustCheck() {
		return hasAdjustCheck;
	}

	@Override
	public void setHasAdjustCheck(boolean hasAdjustCheck) {
		this.hasAdjustCheck = hasAdjustCheck;
	}

	@Override
	public Map<String, BigDecimal> getAdjustValueMap() {
		return adjustValueMap;
	}

	@Override
	public void setAdjustValueMap(Map<String, BigDecimal> adjustValueMap) {
		this.adjustValueMap = adjustValueMap;
	}


	/**
	 * Shared the same way as the adjust map: the getter exposes the live map and the setter swaps
	 * it for another.
	 */
	private Map<String,BigDecimal> submitValueMap = new HashMap<>(16);

	@Override
	public Map<String, BigDecimal> getSubmitValueMap() {
		return submitValueMap;
	}

	@Override
	public void setSubmitValueMap(
			Map<String, BigDecimal> submitValueMap) {
		this.submitValueMap = submitValueMap;
	}

	private boolean hasQueryActControlRule = false;

	@Override
	public boolean isHasQueryActControlRule() {
		return hasQueryActControlRule;
	}

	@Override
	public void setHasQueryActControlRule(boolean hasQueryActControlRule) {
		this.hasQueryActControlRule = hasQueryActControlRule;
	}

	/**
	 * Unlike the other flags this field has no private modifier, so classes in the same package
	 * can read or write it directly as well as through the accessors.
	 */
	boolean isCheckIdempotent = false;
	@Override
	public boolean isCheckIdempotent() {
		return isCheckIdempotent;
	}

	@Override
	public void setCheckIdempotent(boolean isCheckIdempotent) {
		this.isCheckIdempotent = isCheckIdempotent;
	}

	private boolean hasQueryActControlRuleByBudOcc = false;

	@Override
	public boolean isHasQueryActControlRuleByBudOcc() {
		return hasQueryActControlRuleByBudOcc;
	}

	@Override
	public void setHasQueryActControlRuleByBudOcc(
			boolean hasQueryActControlRuleByBudOcc) {
		this.hasQueryActControlRuleByBudOcc = hasQueryActControlRuleByBudOcc;
	}

	private boolean isNeedMappingData = false;

	@Override
	public void setNeedMappingData(boolean isNeedMappingData) {
		this.isNeedMappingData = isNeedMappingData;
	}

	@Override
	public boolean isNeedMappingData() {
		return isNeedMappingData;
	}

	private boolean isNotFillPeriod = false;

	@Override
	public void setNotFillPeriod(boolean isNotFillPeriod) {
		this.isNotFillPeriod = isNotFillPeriod;
	}

	@Override
	public boolean isNotFillPeriod() {
		return isNotFillPeriod;
	}

	/**
	 * Defaults to true, as do isDefaultZero and isNoCtrlException; every other flag in this class
	 * starts false, so callers only set the ones that differ.
	 */
	private boolean isQueryCentralized = true;
	@Override
	public boolean isQueryCentralized() {
		return isQueryCentralized;
	}

	@Override
	public void setQueryCentralized(boolean isQueryCentralized) {
		this.isQueryCentralized = isQueryCentralized;
	}


	private boolean isDefaultZero = true;

	@Override
	public boolean isDefaultZero() {
		return isDefaultZero;
	}

	@Override
	public void setDefaultZero(boolean isDefaultZero) {
		this.isDefaultZero = isDefaultZero;
	}


	private String applier = null;

	@Override
	public String getApplier() {
		return applier;
	}

	@Override
	public void setApplier(String applier) {
		this.applier = applier;
	}


	private boolean isNoCtrlException = true;

	@Override
	public boolean isNoCtrlException() {
		return isNoCtrlException;
	}

	@Override
	public void setNoCtrlException(boolean isNoCtrlException) {
		this.isNoCtrlException = isNoCtrlException;
	}


}
