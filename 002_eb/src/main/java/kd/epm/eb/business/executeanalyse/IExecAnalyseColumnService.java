package kd.epm.eb.business.executeanalyse;

import java.util.Map;

import kd.epm.eb.common.execanalyse.AnalyseQueryParameter;
import kd.epm.eb.control.face.IBudgetBalance;

/**
 * Computes values for analysis columns that are read from the database.
 */
public interface IExecAnalyseColumnService {

	/**
	 * 填充数据库列
	 * @param queryParameter	查询参数
	 * @param rowDatas	行集合
	 * @param preBalVoMap	预算数据
	 */
	void fillDatas(AnalyseQueryParameter queryParameter, Object[] rowDatas, Map<String, IBudgetBalance> preBalVoMap);


}
