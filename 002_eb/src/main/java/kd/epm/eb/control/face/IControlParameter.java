/*
 * Describes one control request end to end. It carries the document's entity, id, number, entries
 * and writeoff sources as input. It exposes the request flags through IControlManager, data access
 * through IDataManager, and the outcome through IControlResult. Extra flags and maps choose
 * optional steps such as share queries, adjustment checks, period filling and member mapping.
 */
package kd.epm.eb.control.face;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.control.utils.BizUnitUtils;

/**
 * 控制单次请求的入参和出参
 *
 */
public interface IControlParameter {

	/**
	 * 设置当前控制单据ID
	 * 
	 * @param globalId
	 */
	void setGlobalId(long globalId);

	/**
	 * 获取当前控制单据ID
	 */
	long getGlobalId();

	/**
	 * Only the calculation parameter can be replaced. The control manager, data manager, result
	 * and biz utils have getters only, so each comes with the implementing object.
	 */
	void setCalcParameter(ICalcParameter calcParameter);

	ICalcParameter getCalcParameter();

	IControlManager getControlManager();

	IDataManager getDataManager();

	IControlResult getResult();

	BizUnitUtils getBizUtils();

	/**
	 * 业务模型 - ID
	 * 
	 * @return
	 */
	String getEntityNumber();

	/**
	 * 业务数据ID
	 * 
	 * @return
	 */
	String getBizId();

	/**
	 * 业务数据编号
	 * 
	 * @return
	 */
	String getBizNumber();

	/**
	 * 单据分录
	 * 
	 * @return
	 */
	String getEntryId();

	/**
	 * 单据分录集合
	 * 
	 * @return
	 */
	List<String> getEntryIdArr();

	/**
	 * 业务单据编号
	 * 
	 * @return
	 */
	String getBizNo();

	void setBizNo(String bizNo);

	/**
	 * 业务数据，当前单据体
	 * 
	 * @return
	 */
	DynamicObject getBizObj();

	/**
	 * Unlike getBizObj, which returns one DynamicObject, this gives a list of plain maps.
	 */
	List<Map<String, Object>> getBizObjMaps();

	/**
	 * 获取全部被冲销单据信息
	 * 
	 * @return
	 */
	LinkedHashMap<String, List<Map<String, Object>>> getWriteoffMaps();

	/**
	 * 获取执行的实现逻辑
	 * 
	 * @return
	 */
	String getOperation();

	/**
	 * 设置执行的实现逻辑
	 * 
	 * @param operation
	 */
	void setOperation(String operation);

	boolean isHasShareQuery();

	void setHasShareQuery(boolean hasShareQuery);

	boolean isHasAdjustCheck();

	void setHasAdjustCheck(boolean hasAdjustCheck);

	/**
	 * The adjustment and submit values are separate string-keyed amount maps, each replaceable as
	 * a whole.
	 */
	Map<String, BigDecimal> getAdjustValueMap();

	void setAdjustValueMap(Map<String, BigDecimal> adjustValueMap);

	Map<String, BigDecimal> getSubmitValueMap();

	void setSubmitValueMap(Map<String, BigDecimal> submitValueMap);

	boolean isHasQueryActControlRule();

	void setHasQueryActControlRule(boolean hasQueryActControlRule);

	boolean isCheckIdempotent();

	void setCheckIdempotent(boolean checkIdempotent);

	boolean isHasQueryActControlRuleByBudOcc();

	void setHasQueryActControlRuleByBudOcc(boolean hasQueryActControlRuleByBudOcc);

	/**
	 * 指定不需要从数据模型中获取日期时段相关的值
	 * 
	 * @param notFillPeriod
	 */
	void setNotFillPeriod(boolean notFillPeriod);

	boolean isNotFillPeriod();

	/**
	 * 标记是否需要处理专业维到组织维的映射（默认false）
	 * 
	 * @param needMappingData
	 */
	void setNeedMappingData(boolean needMappingData);

	boolean isNeedMappingData();
	
	/**
	 * 标记是否是查询1字段
	 */
	void setQueryCentralized(boolean queryCentralized);
	
	/**
	 * 标记是否是查询1字段
	 */
	boolean isQueryCentralized();
	
	/**
	 * 当前预算数据为空时，默认值为0
	 */
	void setDefaultZero(boolean defaultZero);
	
	/**
	 * IBudgetBalance declares its own defaultZero pair. These interfaces do not link the two
	 * values.
	 */
	boolean isDefaultZero();

	/**
	 * 当前操作人
	 */
	void setApplier(String applier);
	
	String getApplier();

	/**
	 * 如果数据控制前置模式没有控制内容，返回的数据中不需要空列表
	 */
	void setNoCtrlException(boolean isNoCtrlException);
	
	boolean isNoCtrlException();
	
}
