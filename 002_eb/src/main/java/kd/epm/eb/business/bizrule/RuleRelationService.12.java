package kd.epm.eb.business.bizrule;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.constant.BgFormConstant;
import kd.epm.eb.common.enums.AggType;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.DbUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.common.utils.log.EpmLogFactory;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Per-model upgrade steps for bizrule data: they set formula aggregation types from the functions
 * that read them, and rewrite rule batch templates.
 */
public class RuleRelationService {

	private static final Log log = EpmLogFactory.getLog(RuleRelationService.class);

	// 公式编辑中的FormulaPojo转换为规则函数
	public static IRuleFunction  functionFormulaPojoToRuleFunction(IModelCacheHelper modelCache,FormulaPojo formulaPojo){
		String functionName = formulaPojo.getToolEnumKeyString();
		RuleFunctionEnum functionEunm=RuleFunctionEnum.getFunctionEnumByName(functionName);
		Class<?>  clazz = null;
		try {
			String shortName = functionEunm.getShortName();
			// The converter is found by naming convention: "<shortName>FunctionConvert" in this
			// package. It needs a public no-arg constructor and a public
			// convertToFunction(IModelCacheHelper, FormulaPojo).
			clazz = Class.forName("kd.epm.eb.formplugin.rulemanage.functionEdit.convert."+shortName+"FunctionConvert");
			Object instance = clazz.newInstance();
			Method method = clazz.getMethod("convertToFunction",IModelCacheHelper.class,FormulaPojo.class);
			Object returnz = method.invoke(instance,modelCache,formulaPojo);
            return (IRuleFunction)returnz;
		} catch (Exception e) {
			log.error("convertToFunctionError:",e);
			throw new KDBizException(ResManager.loadResFormat("%1函数转换异常，请检查。","RuleJsUtils_3","epm-eb-formplugin",functionEunm.getName()));
		}
	}

	private void updatePeriodShiftAggType(long modelId){
		List<Map<String, Object>> ruleAccMapList = DbUtils.getRowMapList(this.getClass().getName(), DBRoute.of("epm"),
				"select fpkid,faggtype,fperiodshift from t_eb_bizruleformulaacc where fruleid in (select fid from t_eb_bizruleset where fmodel = ?) and fperiodshift = ?", new Object[]{modelId,true});
		if(CollectionUtils.isEmpty(ruleAccMapList)){
			return;
		}
		// Only the first row's aggregation type is checked. If it is already something other than
		// SUM, the model is taken as upgraded and no period-shift row changes.
		Map<String, Object> ruleAcc = ruleAccMapList.get(0);
		Object obj = ruleAcc.get("faggtype");
		int aggType = 0;
		if(obj instanceof Number){
			Number number = (Number) obj;
			aggType = number.intValue();
		}
		if(AggType.SUM.getIndex() != aggType){
			return;
		}
        List<Object> pkIds = ruleAccMapList.stream().map(e -> e.get("fpkid")).collect(Collectors.toList());
		SqlBuilder sql = new SqlBuilder();
		// The enum index is written as a long. All rows with fperiodshift set are moved to
		// PERIODSHIFT in one statement.
		sql.append("update t_eb_bizruleformulaacc set faggtype = ?",new Object[]{IDUtils.toLong(AggType.PERIODSHIFT.getIndex())});
		sql.append(" where ");
		sql.appendIn("fpkid",pkIds);
		DB.execute(BgBaseConstant.epm,sql);
	}

	// 更新自身取值的聚合方式
	private void updateShowRuleFuncAggType(long modelId){
		List<Object[]> ruleAccValues = new ArrayList<>(16);
		List<Map<String, Object>> ruleFunctionMapList = DbUtils.getRowMapList(this.getClass().getName(), DBRoute.of("epm"),
				"select fid,ffunctioninfostr,fruleid,ffunctiontype from t_eb_rulefunction where fruleid in (select fid from t_eb_bizruleset where fmodel = ?) and ffunctiontype in ('YearValue','RecognitionP','RecognitionSP','RecognitionPC')", new Object[]{modelId});
		if(CollectionUtils.isEmpty(ruleFunctionMapList)){
			return;
		}

		// 按规则分组(Key:RuleId,Value:functionMapList)
		Map<Long, List<Map<String, Object>>> ruleFuncMapGroupRuleId = ruleFunctionMapList.stream().collect(Collectors.groupingBy(e -> (Long)e.get("fruleid")));
		Set<Long> ruleIdSet = new HashSet<>(ruleFuncMapGroupRuleId.keySet());


		// 当前规则下所有的公式列表
		List<Map<String, Object>> ruleAccMapList = DbUtils.getRowMapList(this.getClass().getName(), DBRoute.of("epm"),
				StrUtils.format("select fpkid,fmemberkey,fruleid,faggtype from t_eb_bizruleformulaacc where fruleid in {}",DbUtils.getInValueString(ruleIdSet)), null);
		Map<Long, List<Map<String, Object>>> ruleAccMapGroupRuleId = ruleAccMapList.stream().collect(Collectors.groupingBy(e -> (Long)e.get("fruleid")));

		boolean hasUpgrade = false;
		for (Map.Entry<Long, List<Map<String, Object>>>  entry : ruleFuncMapGroupRuleId.entrySet()) {
			// When one formula is found already off SUM, the whole model is treated as upgraded
			// and scanning stops. Rows collected before that point are still written by the batch
			// below.
			if(hasUpgrade){
				break;
			}
			Long ruleId = entry.getKey();
			List<Map<String, Object>> ruleFuncList = entry.getValue();
			List<Map<String, Object>> ruleAccList = ruleAccMapGroupRuleId.get(ruleId);
			// 组装公式列表map key是公式的取值key
		    Map<String, List<Map<String, Object>>> ruleAccMemberKeyMap = ruleAccList.stream().collect(Collectors.groupingBy(e -> (String)e.get("fmemberkey")));

		    // 遍历取值函数
			for (Map<String, Object> ruleFunc : ruleFuncList) {
				String functionInfoStr = (String) ruleFunc.get("ffunctioninfostr");
				String functionType = (String) ruleFunc.get("ffunctiontype");
				Map<String, Object> allValues = SerializationUtils.fromJsonString(functionInfoStr, Map.class);
				if (allValues == null) {
					continue;
				}
				// 获取账号维度的取值
				Object accountMemberKey = allValues.get("accountmemberkey");
				// Only account member keys with the prefix "formult" are matched against formula
				// member keys. Any other value is left alone.
				if (accountMemberKey == null || StringUtils.isBlank(accountMemberKey.toString()) || !accountMemberKey.toString().startsWith("formult")) {
					continue;
				}
				// Index 0 holds the new faggtype and index 1 the fpkid. This follows the parameter
				// order of the batch update.
				Object[] oneRowRuleAccVal = new Object[2];
				// 通过key获取到公式
				List<Map<String, Object>> detailRuleAccList = ruleAccMemberKeyMap.get(accountMemberKey.toString());
				if(CollectionUtils.isEmpty(detailRuleAccList)){
					continue;
				}
				// When several formula rows share a member key, only the first is updated.
				Map<String, Object> stringObjectMap = detailRuleAccList.get(0);
				oneRowRuleAccVal[1] = (Long)stringObjectMap.get("fpkid");
				// 公式的聚合已经不是求和，说明已升级过，停止处理
				Object obj = stringObjectMap.get("faggtype");
				int aggType = 0;
				// A non-numeric faggtype is not taken as an upgrade marker, so the row is still
				// rewritten.
				if(obj instanceof Number){
					Number number = (Number) obj;
					aggType = number.intValue();
					if(AggType.SUM.getIndex() != aggType){
						hasUpgrade = true;
						break;
					}
				}

				// YearValue maps to YEARVALUE and the three Recognition types map to FINANCE. The
				// query above loads only these four types.
				if(RuleFunctionEnum.YearValue.getName().equals(functionType)){
					oneRowRuleAccVal[0] = IDUtils.toLong(AggType.YEARVALUE.getIndex());
				} else if(RuleFunctionEnum.RecognitionP.getName().equals(functionType) || RuleFunctionEnum.RecognitionSP.getName().equals(functionType) || RuleFunctionEnum.RecognitionPC.getName().equals(functionType)){
					oneRowRuleAccVal[0] = IDUtils.toLong(AggType.FINANCE.getIndex());
				} else {
					oneRowRuleAccVal[0] = IDUtils.toLong(AggType.SUM.getIndex());
				}
				ruleAccValues.add(oneRowRuleAccVal);
			}
		}
		// 批量更新公式的聚合方式
		if(ruleAccValues.size() > 0){
			String sql =  "update t_eb_bizruleformulaacc set faggtype = ? where fpkid = ?";
			DB.executeBatch(BgFormConstant.DBROUTE,sql, ruleAccValues);
		}
	}

	// 账号函数增加主体维度
	private void updateHasAccountFunction(long modelId){
		updateHasAccountFunctionTable(modelId);
		updateHasAccountFunctionTableByRuleBatch(modelId);
	}

	private void updateHasAccountFunctionTableByRuleBatch(long modelId) {
		List<Object[]> ruleBatchValues = new ArrayList<>(16);
		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
		// 当前模型下所有的规则方案列表
		List<Map<String, Object>> ruleBatchList = DbUtils.getRowMapList(this.getClass().getName(), DBRoute.of("epm"),
				"select fid,fruletemplate from t_eb_rulebatch where fmodel = ?", new Object[]{modelId});

		if(CollectionUtils.isEmpty(ruleBatchList)){
			return;
		}

		Map<Long, Map<String, Long>> dimViewMap = DimensionViewServiceHelper.getInstance().queryDimViewMap(modelId);
		for (Map<String, Object> detailRuleBatchMap : ruleBatchList) {
			// Index 0 holds the rewritten template JSON and index 1 the batch fid, matching the
			// update statement.
			Object[] oneRowVal = new Object[2];
			oneRowVal[1] = detailRuleBatchMap.get("fid");
			String ruleTemplateStr = (String) detailRuleBatchMap.get("fruletemplate");
			RuleManageRowPojo ruleManageRowPojo = JsonUtils.readValue(ruleTemplateStr, RuleManageRowPojo.class);
			List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
			// The first formula in the template is passed to the handler as the main formula for
			// every function it processes.
			FormulaPojo mainFormulaPojo = formulaPojoList.get(0);

			String dimensionNumberString = ruleManageRowPojo.getDimensionNumberString();
			for (FormulaPojo currPojo : formulaPojoList) {
				// 只处理年度取值函数和成员函数
				if(!currPojo.getTypeString().equals("function") || !(currPojo.getToolEnumKeyString().equals(RuleFunctionEnum.YearValue.getName()) || RuleFunctionEnum.Member.getName().equals(currPojo.getToolEnumKeyString()))){
					continue;
				}
				// The boolean argument is true only for Member functions. YearValue functions pass
				// false.
				handleAccountMainMember(modelCache,ruleManageRowPojo,mainFormulaPojo,dimensionNumberString,currPojo, RuleFunctionEnum.Member.getName().equals(currPojo.getToolEnumKeyString()),dimViewMap);
			}
			// 回写规则模板
			oneRowVal[0] = SerializationUtils.toJsonString(ruleManageRowPojo);
			ruleBatchValues.add(oneRowVal);
		}

		// 批量更新规则方案模板
		if(ruleBatchValues.size() > 0){
			String sql =  "update t_eb_rulebatch set fruletemplate = ? where fid = ?";
			DB.executeBatch(BgFormConstant.DBROUTE,sql, ruleBatchValues);
		}
	}

}
