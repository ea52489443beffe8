/*
 * Looks up, for each bill id of a batch parameter, the budget combinations and balances the bill
 * maps to. It loads the bill and runs a balance-only query on it through QueryBalanceImpl with a
 * new ControlParameter. It keeps only the balances whose model passes the optional control-model
 * and business-model filters. Results are keyed by bill id in the order of the id set.
 */
package kd.epm.eb.control.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.control.face.IBatchControlParameter;
import kd.epm.eb.control.face.IBudgetBalance;
import kd.epm.eb.control.face.IControlParameter;

/**
 * @desc 按单据查询预算映射：每张单据按控制规则映射到的预算维度组合及其余额（带映射数据），
 * 指定了控制模型、业务模型时只留这些模型的结果
 */
public class QueryMappingsImpl extends AbstractControlImpl {

	private static final Log log = LogFactory.getLog(QueryMappingsImpl.class);

	public QueryMappingsImpl(IControlParameter parameter) {
		super(parameter);
	}

	/**
	 * @return 单据id -> 余额；单据不存在或不受控制时为空集合
	 */
	public Map<String, List<IBudgetBalance>> queryMappings() {
		Map<String, List<IBudgetBalance>> mappings = new LinkedHashMap<>(16);
		// A parameter that is not a batch carries no id set, so the result is empty.
		if (!(getParameter() instanceof IBatchControlParameter)) {
			return mappings;
		}
		IBatchControlParameter batch = (IBatchControlParameter) getParameter();
		Set<String> bizIds = batch.getBizIds();
		if (bizIds == null || bizIds.isEmpty()) {
			return mappings;
		}
		String entityNumber = batch.getEntityNumber();
		for (String bizId : bizIds) {
			List<IBudgetBalance> balances = new ArrayList<>(16);
			// The list is put in before loading, so missing or uncontrolled bills still appear
			// with an empty list.
			mappings.put(bizId, balances);
			DynamicObject bizObj = BusinessDataServiceHelper.loadSingle(IDUtils.toLong(bizId), entityNumber);
			if (bizObj == null) {
				getStats().addInfo("bill not found: " + entityNumber + " " + bizId);
				continue;
			}
			// Each bill gets its own parameter, so settings and results do not carry over between
			// bills.
			ControlParameter parameter = new ControlParameter();
			parameter.setNeedMappingData(batch.isNeedMappingData());
			parameter.setCalcParameter(new CalcObjectParameter(bizObj, null));
			// In query-balance mode CalcControl only runs the check and collects no control
			// records, so nothing is saved for the bill.
			parameter.getControlManager().setQueryBalance(true);
			Collection<IBudgetBalance> billBalances;
			try {
				billBalances = new QueryBalanceImpl(parameter).queryBalance();
			} catch (KDBizException ex) {
				// 不受控制（无控制过程、无模型）的单据没有映射
				log.info("query mappings of " + bizId + ": " + ex.getMessage());
				// The bill keeps its empty list, and the other bills are still queried.
				continue;
			}
			for (IBudgetBalance balance : billBalances) {
				if (isInModel(balance.getBizModel(), batch.getBizModelId(), batch.getBussModelId())) {
					balances.add(balance);
				}
			}
		}
		return mappings;
	}

	/**
	 * Each filter applies only when its id is set. With bizModelId 5 and no bussModelId, a balance
	 * of model 5 is kept whatever its control business model. A balance without a model is never
	 * kept.
	 */
	private boolean isInModel(BizModel bizModel, Long bizModelId, Long bussModelId) {
		if (bizModel == null) {
			return false;
		}
		if (IDUtils.isNotNull(bizModelId) && !bizModelId.equals(bizModel.getId())) {
			return false;
		}
		return !IDUtils.isNotNull(bussModelId) || bussModelId.equals(bizModel.getControlBusModelId());
	}
}
