/*
 * Rescales and reformats the numeric cells of one slice of rows in the entryentity1 grid after the
 * display unit changes; the slice runs from startIndex inclusive to endIndex exclusive. For each
 * row it resolves the row dimension members to numbers and joins them with ! to find that row's
 * values in the analyse data map. Each eligible entryentity_ column is then rewritten as its value
 * divided by ten to the unit power. Several tasks can split one grid. Each task counts down the
 * shared latch in finally, so a waiting caller is released even after an error, which is only
 * logged with the thread index.
 */
package kd.epm.eb.business.executeanalyse.runtask;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.executeanalyse.AnalyseBudgetQueryService;
import kd.epm.eb.business.executeanalyse.ExecuteAnalyseUtil;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.execanalyse.AnalysePreColType;
import kd.epm.eb.common.execanalyse.SchemeColSetting;
import kd.epm.eb.common.execanalyse.UpdateRowUnitParameter;
import kd.epm.eb.common.utils.ConvertUtils;

public class UpdateRowUnitTask implements Runnable {

	private IFormView formView = null;
	
	// 页面展示数据集合的开始位置 
	private int startIndex = 0;
	
	// 页面展示数据集合的结束位置
	private int endIndex = 0;
	
	private CountDownLatch countDownLatch = null;
	
	private final UpdateRowUnitParameter updateRowUnitParameter;
	
	private int curThreadIndex = 0;
	
	private static final Log log = LogFactory.getLog(UpdateRowShowTypeTask.class);
	
	public UpdateRowUnitTask(IFormView formView, CountDownLatch countDownLatch, UpdateRowUnitParameter updateRowUnitParameter, int startIndex, int endIndex, int curThreadIndex) {
		this.formView = formView;
		this.countDownLatch = countDownLatch;
		this.startIndex = startIndex;
		this.endIndex = endIndex;
		this.curThreadIndex = curThreadIndex;
		this.updateRowUnitParameter = updateRowUnitParameter;
	}

	@Override
	public void run() {
		try {
			Map<String, Object[]> analyseDataMap = updateRowUnitParameter.getAnalyseDataMap();
			List<String> colKeyList=updateRowUnitParameter.getColKeyList();
			IModelCacheHelper modelCacheHelper = updateRowUnitParameter.getModelCacheHelper();
			
			Map<String, Long> viewMap = modelCacheHelper.getViewsByDataSet(updateRowUnitParameter.getDataSetId());
			
			ExecuteAnalyseUtil instance = ExecuteAnalyseUtil.getInstance();
			
			// 处理成当前指标精度格式化类
			int metricScale = updateRowUnitParameter.getMetricScale();
			// This one format serves preset columns for the whole slice. Formula columns get their
			// own formats, cached in the map below across the rows of this slice.
			DecimalFormat decimalFormat = instance.getCurMetricBigDecimalFormat(metricScale, updateRowUnitParameter.isShowSqe());
			// 计算公式的精度对象集合
			Map<String,DecimalFormat> formulaDecimalFormatMap = new HashMap<>(16);
			for(int i = startIndex; i < endIndex; i++ ){
				DynamicObject rowEntity = formView.getModel().getEntryRowEntity("entryentity1", i);
				List<String> rowMembers = new ArrayList<>(16);
				for(String rowControlKey : updateRowUnitParameter.getRowControlKeys()){
					// A row key with no dimension mapping, or whose member is not found in the
					// dataset's view, is skipped. The joined key then has fewer parts and normally
					// finds no data row.
					String memberIdStr = rowEntity.getString(rowControlKey);
					Long memberId = ConvertUtils.toLong(memberIdStr);
					String dimKey = updateRowUnitParameter.getColKeys().get(rowControlKey);
					if(dimKey == null){
						continue;
					}
					Member member = modelCacheHelper.getMember(dimKey, viewMap.get(dimKey), memberId);
					if(member == null){
						continue;
					}
					String memberNumber = member.getNumber();
					rowMembers.add(memberNumber);
				}
				
				String insertEntryKey = String.join("!", rowMembers);
				Object[] data = analyseDataMap.get(insertEntryKey);
				
				if(data == null){
					continue;
				}
				// 设置列值
				for(Map.Entry<String,String> colKey : updateRowUnitParameter.getColKeys().entrySet()) {
                    String key = colKey.getKey();
                    String value = colKey.getValue();
                    if(!key.startsWith("entryentity_")){
                        continue;
                    }
					
					// Total amount columns, dimension columns, budget-to-actual rate columns and
					// rate formulas are left untouched by the unit change.
					if(instance.isAmountTotalColType(value)){
						continue;
					}
					
					if(AnalyseBudgetQueryService.getInstance().isDimensionCol(value, modelCacheHelper)){
						continue;
					}
					
					AnalysePreColType preColType = AnalysePreColType.getColByNumber(value);
					if(AnalysePreColType.BUD_ACT_RATE == preColType){
						continue;
					}
					
					// 列值索引
	                int index = colKeyList.indexOf(key);
	                if(index == -1){
	                    log.error("UpdateRowUnitTask -- error: " + key + " " + colKeyList.toString());
	                    continue;
	                }
	                
					DecimalFormat formulaDecimalFormat = null;
					// No preset column type means a formula column. A value not of the form
					// formula<id>, or an id without a setting, is skipped.
					if(preColType == null){
						SchemeColSetting setting = this.getCurFormulaSetting(value);
						if(setting == null){
							continue;
						}
						// 忽略比率计算公式
						if(instance.isRateFormula(setting)){
							continue;
						}
						formulaDecimalFormat = instance.getFormulaDecimalFormat(setting, formulaDecimalFormatMap);
					}
	                
	                Object fieldValue = data[index];
					BigDecimal bigDecimal = ConvertUtils.toDecimal(fieldValue);
					// Null or zero values are not rewritten, so those cells keep their current
					// text.
					if (bigDecimal == null || BigDecimal.ZERO.compareTo(bigDecimal) == 0) {
						continue;
					}

					int unitAbs = updateRowUnitParameter.getUnit();
					// 修改展示单位
					bigDecimal = bigDecimal.divide(BigDecimal.TEN.pow(unitAbs), metricScale, BigDecimal.ROUND_HALF_UP);
					if(preColType != null){
						rowEntity.set(key, decimalFormat.format(bigDecimal));
					}else if(formulaDecimalFormat != null){
						rowEntity.set(key, formulaDecimalFormat.format(bigDecimal));
					}
				}
			}
			
        } catch (Exception e) {
            String errInfo = "updateRowUnitProPool-%s: %s";
            log.error(String.format(errInfo, curThreadIndex, Arrays.toString(e.getStackTrace())));
        } finally {
        	countDownLatch.countDown();
        }
	}
	
	/**
	 * Example: formula1001 looks up the setting for column id 1001. A non-numeric remainder throws
	 * NumberFormatException, which ends this slice through the catch in run.
	 */
	private SchemeColSetting getCurFormulaSetting(String fieldKey){
		if(!fieldKey.startsWith("formula")){
			return null;
		}
		
		String colId = fieldKey.replace("formula", "");
		return updateRowUnitParameter.getColSettingMap().get(Long.parseLong(colId));
	}

}
