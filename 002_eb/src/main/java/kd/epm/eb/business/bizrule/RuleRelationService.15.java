package kd.epm.eb.business.bizrule;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.template.TemplateTaskService;
import kd.epm.eb.business.template.entity.TemplateTaskDto;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.constant.BgFormConstant;
import kd.epm.eb.common.dao.formula.DimMemberPojo;
import kd.epm.eb.common.dao.formula.FormulaMemberPojo;
import kd.epm.eb.common.params.ParamEnum;
import kd.epm.eb.common.params.ParamQueryServiceHelper;
import kd.epm.eb.common.utils.Builder;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.base.DbUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.cache.Cache;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.common.utils.log.EpmLogFactory;
import kd.epm.eb.olap.impl.bizrule.RuleCacheService;
import kd.epm.eb.olap.impl.bizrule.entity.FormulaMemberDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @Description 建立引用关系
 */
public class RuleRelationService {

	private static final Log log = EpmLogFactory.getLog(RuleRelationService.class);

	/**
	 * 升级数据 - 升级读取函数
	 */
	private void upFunctionTable(long modelId) {
		List<Object[]> valuse = new ArrayList<>(16);
		// 补齐数据，获取缓存
		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
		DataSet dataSet = DB.queryDataSet("getBizRuleAcctInfo",
										  BgFormConstant.DBROUTE,
										  "select fid,ffunctioninfostr from t_eb_rulefunction where fruleid in (select fid from t_eb_bizruleset where fmodel = ?)",
										  new Object[] { modelId });
		try {
			for (Row row : dataSet) {
				// Slot 0 takes the rewritten JSON and slot 1 the fid, in the order of the update
				// statement.
				Object[] oneRowVal = new Object[2];
				oneRowVal[1] = row.getLong("fid");
				String ffunctioninfostr = row.getString("ffunctioninfostr");
				Map<String, Object> allValues = SerializationUtils.fromJsonString(ffunctioninfostr, Map.class);
				if (allValues != null) {
					Object accountMemberKey = allValues.get("account");
					// Only values starting with "formult" are formula member keys. Other values
					// are kept as read, but every row is still re-serialized and written back.
					if (accountMemberKey != null && StringUtils.isNotBlank(accountMemberKey.toString()) && accountMemberKey.toString().startsWith("formult")) {
						List<Map<String, Object>> bizruleformulaaccMapList = DbUtils.getRowMapList(getClass().getName(),
																								   DBRoute.of("epm"),
																								   "select fpkid,fmemberkey,fruleid,fdimenstionjsonfix,fisleft,fmemberid from t_eb_bizruleformulaacc where fmemberkey = ?",
																								   new Object[] { accountMemberKey.toString() });
						Map<String, Object> stringObjectMap = bizruleformulaaccMapList.get(0);

						FormulaMemberPojo accountMemberPojo = toFormulaMemberPojo(modelCache, stringObjectMap);
						allValues.put("account", JsonUtils.getJsonString(accountMemberPojo));
						allValues.put("accountmemberkey", accountMemberPojo.getMemberKey());
					}

					Object periodMemberKey = allValues.get("returnperiod");
					if (periodMemberKey != null && StringUtils.isNotBlank(periodMemberKey.toString()) && periodMemberKey.toString().startsWith("formult")) {
						List<Map<String, Object>> bizruleformulaaccMapList = DbUtils.getRowMapList(getClass().getName(),
																								   DBRoute.of("epm"),
																								   "select fpkid,fmemberkey,fruleid,fdimenstionjsonfix,fisleft,fmemberid from t_eb_bizruleformulaacc where fmemberkey = ?",
																								   new Object[] { periodMemberKey.toString() });
						Map<String, Object> stringObjectMap = bizruleformulaaccMapList.get(0);
						FormulaMemberPojo periodMemberPojo = toFormulaMemberPojo(modelCache, stringObjectMap);
						allValues.put("returnperiod", JsonUtils.getJsonString(periodMemberPojo));
						allValues.put("returnperiodmemberkey", periodMemberPojo.getMemberKey());
					}
				}
				oneRowVal[0] = JsonUtils.getJsonString(allValues);
				valuse.add(oneRowVal);
			}

			// This avoids issuing an empty batch when the model has no function rows.
			if (valuse.size() > 0) {
				String sql = "update t_eb_rulefunction set ffunctioninfostr = ? where fid = ?";
				DB.executeBatch(BgFormConstant.DBROUTE, sql, valuse);
			}
		} finally {
			if (dataSet != null) {
				dataSet.close();
			}
		}
	}

	/**
	 * Builds the formula member from one t_eb_bizruleformulaacc row. Its fdimenstionjsonfix is
	 * normalized the same way as in upMembTable, and an empty or unparsable list leaves
	 * refDimMembers empty.
	 */
	private FormulaMemberPojo toFormulaMemberPojo(IModelCacheHelper modelCache, Map<String, Object> stringObjectMap) {
		FormulaMemberPojo accountMemberPojo = new FormulaMemberPojo();
		accountMemberPojo.setMemberKey(Convert.toStr(stringObjectMap.get("fmemberkey")));
		accountMemberPojo.setMainDimMemberId(Convert.toLong(stringObjectMap.get("fmemberid")));
		accountMemberPojo.setRuleId(Convert.toLong(stringObjectMap.get("fruleid")));
		List<DimMemberPojo> refDimMembers = new ArrayList<>(16);
		String fdimenstionjsonfixString = ObjUtils.getString(stringObjectMap.get("fdimenstionjsonfix"));
		// Only text starting with "[{" is treated as JSON already. Anything else is assumed to be
		// the backtick format and converted first.
		if (!fdimenstionjsonfixString.startsWith("[{")) {
			fdimenstionjsonfixString = changeStr(fdimenstionjsonfixString);
		}
		List<FormulaMemberDto> formulaMemberDtoList = JSON.parseArray(fdimenstionjsonfixString, FormulaMemberDto.class);
		if (CollectionUtils.isNotEmpty(formulaMemberDtoList)) {
			for (FormulaMemberDto formulaMemberDto : formulaMemberDtoList) {
				DimMemberPojo dimMemberPojo = getDimMemberPojo(modelCache, formulaMemberDto);
				refDimMembers.add(dimMemberPojo);
			}
		}
		accountMemberPojo.setRefDimMembers(refDimMembers);
		return accountMemberPojo;
	}

	/**
	 * 升级数据： 升级读取公式，公式清单
	 */
	private void upMembTable(long modelId) {
		// With no rules in the model, nothing is read or written.
		List<Map<String, Object>> bizrulesetRowMapList = DbUtils.getRowMapList("getBizRuleAcctInfo",
				DBRoute.of("epm"), "select fid,fmaindimensionid from t_eb_bizruleset where FMODEL = ?",
				ObjUtils.getObjectArray(modelId));
		if (CollectionUtils.isEmpty(bizrulesetRowMapList)) {
			return;
		}
		List<Object[]> valuse = new ArrayList<>(16);
		// 补齐数据，获取缓存
		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
		Map<Long, Dimension> bizruleIdDimensionMap = new HashMap<>(16);
		for (Map<String, Object> bizrulesetRowMap : bizrulesetRowMapList) {
			Long bizruleIdLong = ObjUtils.getLong(bizrulesetRowMap.get("fid"));
			Long fmaindimensionidLong = ObjUtils.getLong(bizrulesetRowMap.get("fmaindimensionid"));
			Dimension dimension = null;
			// A null or zero main dimension id is stored as null, and upMembTable then skips that
			// rule's rows.
			if (fmaindimensionidLong != null && fmaindimensionidLong != 0L) {
				dimension = modelCache.getDimension(fmaindimensionidLong);
			}
			bizruleIdDimensionMap.put(bizruleIdLong, dimension);
		}

		List<Map<String, Object>> rowMapList = DbUtils.getRowMapList("getBizRuleAcctInfo", DBRoute.of("epm"),
				"select fpkid,fruleid,faccountid,fdimenstionjsonfix from t_eb_bizruleformulaacc where FRULEID in (select fid from t_eb_bizruleset where FMODEL = ?)",
				ObjUtils.getObjectArray(modelId));
		for (Map<String, Object> map : rowMapList) {

			// The slot order matches the update statement: fmemberid, fdimenstionjsonfix, fpkid.
			// fmemberid defaults to faccountid and is replaced only by a non-zero main-dimension
			// member id.
			Object[] oneRowVal = new Object[3];
			oneRowVal[2] = ObjUtils.getLong(map.get("fpkid"));
			oneRowVal[0] = ObjUtils.getLong(map.get("faccountid"));

			String dimensionjsonfix = ObjUtils.getString(map.get("fdimenstionjsonfix"));
			// An empty JSON still yields an update that writes faccountid and the empty text.
			if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(dimensionjsonfix)) {
				if (!dimensionjsonfix.startsWith("[{")) {
					dimensionjsonfix = changeStr(dimensionjsonfix);
				}

				// 主维度
				Long fruleidLong = ObjUtils.getLong(map.get("fruleid"));
				Dimension dimension = bizruleIdDimensionMap.get(fruleidLong);
				// Such rows are never added to the batch, so their stored member id and JSON stay
				// unchanged.
				if (dimension == null) { // 规则没有主维度时跳过该行
					continue;
				}

				// A trailing backtick would make the JSON parse fail, so one is removed before
				// reading.
				if (dimensionjsonfix.endsWith("`")) {
					dimensionjsonfix = dimensionjsonfix.substring(0, dimensionjsonfix.length() - 1);
				}
				DimMemberPojo[] dimMemberPojoArray = JsonUtils.readValue(dimensionjsonfix, DimMemberPojo[].class);
				// The first non-null member whose dimension number equals the rule's main
				// dimension supplies the member id.
				Optional<DimMemberPojo> dimMemberPojoOptional = Arrays.stream(dimMemberPojoArray)
						.filter(dimMemberPojo -> dimMemberPojo != null && dimension.getNumber().equals(dimMemberPojo.getDimNumber()))
						.findFirst();
				if (dimMemberPojoOptional.isPresent()) {
					Long dimMemberPojoIdLong = dimMemberPojoOptional.get().getId();
					if (dimMemberPojoIdLong != null && dimMemberPojoIdLong != 0L) {
						oneRowVal[0] = dimMemberPojoIdLong;
					}
				}
			}
			oneRowVal[1] = dimensionjsonfix;
			valuse.add(oneRowVal);
		}

		if (valuse.size() > 0) {
			String sql = "update t_eb_bizruleformulaacc set fmemberid = ?,fdimenstionjsonfix = ? where fpkid = ?";
			DB.executeBatch(BgFormConstant.DBROUTE, sql, valuse);
		}
	}

	/**
	 * Converts the older backtick-separated member format to a JSON array. Each segment loses its
	 * first and last character and all spaces, then splits on commas into id, number, longNumber,
	 * name, dimNum, shortDimNum and an optional dataSetNum. For example
	 * "[1,A,A.B,Name,Account,AC]" gives one member with id 1. A segment with fewer than six
	 * values, or a non-numeric id, throws.
	 */
	public String changeStr(String s) {
		String[] split = s.split("`");
		List<DimMemberPojo> memberPojos = new ArrayList<>(16);
		String dataSetNum = null;
		for (String s1 : split) {
			String substring = s1.substring(1, s1.length() - 1).replace(" ", "");
			String[] values = substring.split(",");
			Long id = Long.valueOf(values[0]);
			String number = values[1];
			String longNumber = values[2];
			String name = values[3];
			String dimNum = values[4];
			String shortDimNum = values[5];
			if (values.length > 6) {
				dataSetNum = values[6];
			}
			DimMemberPojo memberPojo = new DimMemberPojo(id, number, longNumber, name, dimNum, shortDimNum, dataSetNum);
			memberPojos.add(memberPojo);
		}
		return SerializationUtils.toJsonString(memberPojos);
	}

	/**
	 * 获取模型下所有数据集和业务模型的关系
	 */
	private Map<Long, Long> getDataSetAndBizModel(long modelId) {
		Map<Long, Long> allDataSetId = new HashMap<>();
		DataSet dataSet = DB.queryDataSet("getDataSetAndBizModel", BgFormConstant.DBROUTE,
				"select fid,fbizmodelid from t_eb_dataset where fmodel=?", new Object[] { modelId });
		try {
			for (Row row : dataSet) {
				Long bizModelId = row.getLong("fbizmodelid");
				Long dataSetId = row.getLong("fid");
				allDataSetId.put(dataSetId, bizModelId);
			}
		} finally {
			if (dataSet != null) {
				dataSet.close();
			}
		}
		return allDataSetId;
	}

	/**
	 * 获取模型与科目维度的关系
	 */
	private Map<Long, Long> getAccountDimIdAndModel(long modelId) {
		Map<Long, Long> allAccountDimId = new HashMap<>();
		DataSet dataSet = DB.queryDataSet("getAccountDimInfo", BgFormConstant.DBROUTE,
				"select fmodelid,fid from t_eb_dimension where fmodelid =? and fnumber = 'Account'",
				new Object[] { modelId });
		try {
			for (Row row : dataSet) {
				// The query is filtered to the given model, so the map has at most one key. If
				// several Account dimensions match, the last row read wins.
				modelId = row.getLong("fmodelid");
				Long dimId = row.getLong("fid");
				allAccountDimId.put(modelId, dimId);
			}
		} finally {
			if (dataSet != null) {
				dataSet.close();
			}
		}
		return allAccountDimId;
	}

	/**
	 * 获取与规则匹配的模板id
	 */
	public Set<Long> getRuleMatchedTemplateTaskDtoList(RuleDto ruleDto) {
		// 获取业务模型下所有的数据集Id
		List<Long> datasetIds = DatasetServiceHelper.getInstance().getDataSetIdByBizModelId(ruleDto.getBizCtrlRangeId());
		// 获取数据集下所有的模板
		List<DynamicObject> templateList = DatasetServiceHelper.getInstance().getTemplate(datasetIds);

		// Templates are processed three at a time. Each page takes its model id from its first
		// template, and 0 is used only for an empty page.
		List<List<DynamicObject>> pageList = Lists.partition(templateList, 3);
		Set<Long> templateIdSet = Sets.newHashSetWithExpectedSize(templateList.size());
		List<RuleDto> ruleDtoList = Lists.newArrayList(ruleDto);
		for (List<DynamicObject> sub : pageList) {
			List<TemplateTaskDto> templateTaskDtos = TemplateTaskService.getInstance().getTemplateOrTaskScope(sub,
					ruleDto.getBizCtrlRangeId(), true);
			// 获取数据对象的模型id
			long modelId = 0L;
			if (CollectionUtils.isNotEmpty(sub)) {
				modelId = sub.get(0).getLong("model.id");
			}
			List<TemplateTaskDto> dtos = getBindRuleTemplateTaskDtos(templateTaskDtos, ruleDtoList, modelId);
			// Null or zero template ids are dropped, and the set merges duplicates across pages.
			templateIdSet.addAll(dtos.stream().map(TemplateTaskDto::getTemplateId).filter(templateId ->
					ObjUtils.notNullOrZero(templateId)).collect(Collectors.toSet()));
		}
		return templateIdSet;
	}

	/**
	 * Removes the given rule ids from the successor and offset-successor lists of every rule in
	 * the business model whose type is not "1". It then deletes their template reference rows and
	 * clears the rule cache. A null or empty id set does nothing.
	 */
	public void disableRules(Long bizModelId, Set<Long> delIds) {
		if (CollectionUtils.isEmpty(delIds)) {
			return;
		}
		String fields = "id,number,successors,offsetsuccessors";
		QFilter qFilter = new QFilter("ruletype","!=","1");
		qFilter.and("bizctrlrange","=",bizModelId);
		DataSet ds = QueryServiceHelper.queryDataSet("queryRule", "eb_bizruleset", fields, qFilter.toArray(), null);
		try(TXHandle tx = TX.required()) {
			if (ds != null) {
				Row row = null;
				try {
					List<RuleDto> updateRules = Lists.newArrayListWithExpectedSize(16);
					while (ds.hasNext()) {
						row = ds.next();
						String successors = row.getString("successors");
						successors = successors == null ? "" : successors;
						String offsetsuccessors = row.getString("offsetsuccessors");
						offsetsuccessors = offsetsuccessors == null ? "" : offsetsuccessors;
						if (StringUtils.isBlank(successors)) {
							// 找本次禁用的规则与当前规则的上下游关联，上下游是空的就不用处理
							continue;
						} else {
							String[] suSplit = StringUtils.split(successors, ",");
							// A non-numeric entry throws here, which logs the current rule number,
							// marks the transaction for rollback and rethrows.
							Set<Long> successorSet = Arrays.stream(suSplit).map(Long::parseLong).collect(Collectors.toSet());
							Set<Long> suInterSet = successorSet.stream().filter(delIds::contains).collect(Collectors.toSet());

							String[] offsuSplit = StringUtils.split(offsetsuccessors, ",");
							Set<Long> offsuccessorSet = Arrays.stream(offsuSplit).map(Long::parseLong).collect(Collectors.toSet());
							Set<Long> offsuInterSet = offsuccessorSet.stream().filter(delIds::contains).collect(Collectors.toSet());
							if (suInterSet.isEmpty() && offsuInterSet.isEmpty()) {
								// 找本次禁用的规则与当前规则的上下游关联，没有交集就不用处理
								continue;
							}
							// Kept ids come from a hash set, so their stored order is not
							// preserved. For example "3,5,7" with 5 disabled becomes "3,7" in some
							// order, and removing every id stores an empty string.
							Set<Long> suSaveSet = successorSet.stream().filter(id -> !suInterSet.contains(id)).collect(Collectors.toSet());
							Set<Long> offsuSaveSet = offsuccessorSet.stream().filter(id -> !offsuInterSet.contains(id)).collect(Collectors.toSet());

							RuleDto updateRule = Builder.of(RuleDto::new).with(RuleDto::setId, row.getLong("id")).build();
							updateRule.setSuccessors(suSaveSet.stream().map(id -> id + "").collect(Collectors.joining(",")));
							updateRule.setOffSuccessors(offsuSaveSet.stream().map(id -> id + "").collect(Collectors.joining(",")));
							updateRules.add(updateRule);
						}
					}
					if (!updateRules.isEmpty()) {
						String sql = "update t_eb_bizruleset set fsuccessors=? , foffsetsuccessors=? where fid=?";
						List<Object[]> adjObjs = new ArrayList<>(10);
						for (RuleDto rule : updateRules) {
							adjObjs.add(new Object[]{rule.getSuccessors(), rule.getOffSuccessors(),
									rule.getId()});
						}
						DB.executeBatch(BgBaseConstant.epm, sql, adjObjs);
					}
				} catch (Throwable e) {
					// row is the last row read, so it is logged only if at least one row was
					// reached.
					if(row != null){
						log.error("disableRules error:" + row.getString("number"), e);
					}
					tx.markRollback();
					throw e;
				}
			}
		} finally {
			if (ds != null) {
				ds.close();
			}
		}
		//清空引用关系
		String inSql = delIds.stream().map(id ->  id + "").collect(Collectors.joining(",", "(", ")"));
		String delSql = "delete from t_eb_leafbizruletempdis where fbizrule in " + inSql;
		DB.execute(BgBaseConstant.epm, delSql);

		String delApplySql = "delete from t_eb_applytemplaterule where fbizrule in " + inSql;
		DB.execute(BgBaseConstant.epm, delApplySql);
		// The cache is cleared only after both the successor updates and the deletes, so it is not
		// rebuilt from old rows.
		RuleCacheService.getInstance().clearCache(bizModelId);
	}

	/**
	 * Writing is skipped only when BG076 reads false. Entries expire after five minutes.
	 */
	private void setBindRuleToTemplateCache(long modelId, String cacheKey, String values) {
		if (BooleanUtils.isFalse(ParamQueryServiceHelper.getBoolean(modelId, ParamEnum.BG076))) {
			return;
		}
		Cache.get().set(cacheKey, values, 5, TimeUnit.MINUTES);
	}

	/**
	 * Removal follows the same BG076 check as the write, so it is skipped when caching is off.
	 */
	private void removeBindRuleToTemplateCache(long modelId, String cacheKey) {
		if (BooleanUtils.isFalse(ParamQueryServiceHelper.getBoolean(modelId, ParamEnum.BG076))) {
			return;
		}
		Cache.get().remove(cacheKey);
	}

}
