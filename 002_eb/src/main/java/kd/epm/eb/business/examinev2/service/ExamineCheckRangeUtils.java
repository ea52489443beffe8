/*
 * Turns report-process selections into ReportCheckRange objects, the dimension ranges an examine
 * check must cover. getReportCheckRange handles batch requests. For each usable request it finds
 * the organization view from the scheme assignment or the task list and loads the report variable
 * values. Then, for each report process row, it resolves the template, computes the quoted members
 * and the page members, and asks ReportRangeUtils for the range. parseRptExamineScope builds the
 * same kind of range for one report open in a spread manager, and always includes non-leaf
 * members.
 */
package kd.epm.eb.business.examinev2.service;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.utils.ReportRangeUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.ebcommon.common.json.JSONObject;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.examine.request.ReportCheckRange;
import kd.epm.eb.common.examine.request.ReportCheckRangeRequest;
import kd.epm.eb.common.examine.request.SchemeOrTaskReqeust;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelHelper;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

public class ExamineCheckRangeUtils {
	

	private static final Log log = LogFactory.getLog(ExamineCheckRangeUtils.class);




	/**
	 * Builds one range per report process row that has a template, a loadable template model and a
	 * non-null range from ReportRangeUtils. Template models are cached per call in
	 * templateModelsMap, so rows sharing a template load and initialize it only once.
	 */
	public static List<ReportCheckRange> getReportCheckRange(ReportCheckRangeRequest args) {
		List<ReportCheckRange> result = new ArrayList<>(16);
		log.info("getReportCheckRange:{}", JSONObject.toJSONString(args));
		// A null request, an empty report list or an empty model id gives an empty, mutable list
		// rather than null.
		if (args == null || CollectionUtils.isEmpty(args.getReportList()) || IDUtils.isNull(args.getModel())) {
			return result;
		}
		Long modelId = args.getModel();
		Map<Long, ITemplateModel> templateModelsMap = new HashMap<>(16);
		Set<Long> templateIds = new HashSet<>(16);
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
		MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelId);
		for (SchemeOrTaskReqeust request : args.getReportList()) {
			Integer processType = request.getReportProcessType();
			Long taskProcessId = request.getTaskProcessId();
			Long approveBillId = request.getApproveBillId();
			List<Long> reportIds = request.getReportProcessId();
			// A request lacking report ids, a non-empty task process id or a process type is
			// skipped silently and adds nothing to the result.
			if (!CollectionUtils.isEmpty(reportIds) && taskProcessId != null && !IDUtils.isEmptyLong(taskProcessId) && processType != null) {
				ProcessTypeEnum processTypeEnum = ProcessTypeEnum.getProcessTypeByIndex(processType);
				// An unknown process type index falls back to REPORT, so the organization view is
				// then read from eb_schemeassign.
				if(processTypeEnum == null) {
					processTypeEnum = ProcessTypeEnum.REPORT;
				}
				//从预算体系或分析体系获取组织视图
				Long orgViewId = 0L;
				if (ProcessTypeEnum.REPORT == processTypeEnum) {
					DynamicObject reportAssign = BusinessDataServiceHelper.loadSingle(taskProcessId, "eb_schemeassign");
					if (reportAssign != null) {
						DynamicObject scheme = reportAssign.getDynamicObject("scheme");
						if (scheme != null) {
							orgViewId = scheme.getLong("orgview.id");
						}
					}
				} else {
					DynamicObject taskList = BusinessDataServiceHelper.loadSingle(taskProcessId, "eb_tasklist");
					if (taskList != null) {
						DynamicObject orgview = taskList.getDynamicObject("orgview");
						if (orgview != null) {
							orgViewId = orgview.getLong("id");
						}
					}
				}
				// Variable values depend only on the process type, model and task process, so they
				// are loaded once per request and shared by all its report rows.
				Map<String, Map<String, String>> varValues = ReportVarUtil.getVarValues(processType, modelId, taskProcessId);

				String selectFields = "id,template.id,entity.id,period.id,datatype.id,version.id";
				DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("eb_reportprocess", selectFields, new QFilter[]{
						new QFilter("id", "in", reportIds)
				});
				for (DynamicObject dynamicObject : dynamicObjectCollection) {
					if(dynamicObject == null) {
						continue;
					}
					long reportProcessId = dynamicObject.getLong("id");
					long templateId = dynamicObject.getLong("template.id");
					// A report process without a template cannot have a range and is skipped.
					if (IDUtils.isNull(templateId)) {
						continue;
					}
					//缓存模板
					ITemplateModel templateModel;
					// templateIds mirrors the keys of templateModelsMap; both are updated together
					// when a new template is loaded.
					if (templateIds.contains(templateId)) {
						templateModel = templateModelsMap.get(templateId);
					} else {
						Pair<ITemplateModel, String> pair = TemplateModelHelper.getTemplateModel(String.valueOf(templateId));
						if (pair == null) {
							// A template the helper cannot load is skipped. It is not cached, so a
							// later row with the same template tries the load again.
							continue;
						}
						templateModel = pair.getLeft();
						// Dimension views are initialized from the dataset once, when the template
						// is first cached; reused models are not initialized again.
						templateModel.initDimensionViewsFromDataSet();
						templateModelsMap.put(templateId, templateModel);
						templateIds.add(templateId);
					}
					//获取维度参数
					Long reportOrgId = dynamicObject.getLong("entity.id");
					Long reportPeriodId = dynamicObject.getLong("period.id");
					Long reportDatatypeId = dynamicObject.getLong("datatype.id");
					Long reportVersionId = dynamicObject.getLong("version.id");
					// Quoted members are recomputed for every row, because varValues and the
					// includeNotLeaf flag of the request feed the result.
					Map<String, Collection<String>> allDimMems = templateModel.retrieveQuoteMembersWithChildren(modelCacheHelper.getModelobj().getId(), memberPropCache, varValues,args.getIncludeNotLeaf());
					// Page members are narrowed to this report's organization, period, data type
					// and version.
					Map<String, Collection<String>> pageDims = ReportRangeUtils.getPageMems(orgViewId, reportOrgId, reportPeriodId, reportDatatypeId, reportVersionId, modelCacheHelper, allDimMems, templateModel);
					ReportCheckRange reportCheckRange = ReportRangeUtils.getReportRangeForExamineInList(modelId, templateModel,
							processTypeEnum.getNumber(), taskProcessId, reportProcessId, orgViewId, reportOrgId, reportPeriodId,
							varValues, allDimMems, pageDims);
					if (reportCheckRange == null) {
						continue;
					}
					// The approve bill id is copied onto the range only when the request carries
					// one; otherwise the range keeps its own value.
					if(approveBillId!=null){
						reportCheckRange.setApproveBillId(approveBillId);
					}

					result.add(reportCheckRange);
				}
			}
		}
		return result;
	}


	/**
	 * 解析报表检查范围
	 *
	 * @param reportPeriodId
	 * @param reportDatatypeId
	 * @param reportVersionId
	 * @param orgViewId
	 * @param modelCacheHelper
	 * @param memberPropCache
	 * @param currentSubmitEntityId 需要重新计算的主体ID
	 * @param reportProcessId
	 * @param varValues
	 * @param templateModel
	 * @param spreadManager         当前视图管理器
	 * @return
	 */
	public static List<ReportCheckRange> parseRptExamineScope(Long reportPeriodId,
															  Long reportDatatypeId,
															  Long reportVersionId,
															  Long orgViewId,
															  IModelCacheHelper modelCacheHelper,
															  MemberPropCache memberPropCache,
															  Long currentSubmitEntityId,
															  Long reportProcessId,
															  Map<String, Map<String, String>> varValues,
															  ITemplateModel templateModel,
															  IEbSpreadManager spreadManager) {
		// Process type and process id come from the spread manager, so the range matches the
		// report as opened, not as stored on a request.
		Long modelId = modelCacheHelper.getModelobj().getId();
		//次生区域不参与计算  此处是指最顶层模板范围
		String processType = spreadManager.getProcessType();
		Long taskProcessId = spreadManager.getProcessId();
		// Boolean.TRUE asks for members including their children, whereas getReportCheckRange lets
		// the request decide.
		Map<String, Collection<String>> allDimMems = templateModel.retrieveQuoteMembersWithChildren(modelCacheHelper.getModelobj().getId(), memberPropCache, varValues,Boolean.TRUE);
		// The page members use currentSubmitEntityId as the organization, so the range is
		// recomputed for the entity being submitted.
		Map<String, Collection<String>> pageDims = ReportRangeUtils.getPageMems(orgViewId, currentSubmitEntityId,
				reportPeriodId, reportDatatypeId, reportVersionId, modelCacheHelper, allDimMems, templateModel);
		//模板检查范围
		ReportCheckRange reportCheckRange = ReportRangeUtils.getReportRangeForExamineInList(modelId, templateModel, processType, taskProcessId, reportProcessId,
				orgViewId, currentSubmitEntityId, reportPeriodId,
				varValues, allDimMems, pageDims);
		// The result is either empty or a one-element mutable list; it never holds more than one
		// range.
		if (reportCheckRange == null) {
			return Collections.emptyList();
		}
		return Lists.newArrayList(reportCheckRange);
	}
}
