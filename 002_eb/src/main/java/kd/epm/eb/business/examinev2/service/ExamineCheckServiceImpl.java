/*
 * Runs budget-report examine checks and stores their results. singleCheck handles one report range
 * and multiCheck handles many, grouped by template. Both look up the examines bound to the
 * template, delete any stored report when none are bound, send the check to the remote
 * ExamineMSService, lower the outcome wherever saved annotations cover the failing rows, and save
 * the report. checkAllChild builds the report ranges for a whole entity subtree and then runs
 * multiCheck. The class is stateless apart from constant fields, so the single shared instance can
 * serve every caller.
 */
package kd.epm.eb.business.examinev2.service;

import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.eb.business.examinev2.cache.ExamineCache;
import kd.epm.eb.business.examinev2.domain.ExamineBo;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.ebcommon.common.enums.RangeEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.TriggerEventEnum;
import kd.epm.eb.common.examine.domain.ExamineDto;
import kd.epm.eb.common.examine.domain.report.ExamineCheckReport;
import kd.epm.eb.common.examine.domain.report.ExamineCheckResultForExamine;
import kd.epm.eb.common.examine.domain.report.ExamineCheckResultItem;
import kd.epm.eb.common.examine.domain.report.ExamineReportUnique;
import kd.epm.eb.common.examine.enums.ExamineCheckResultEnum;
import kd.epm.eb.common.examine.enums.ExamineRowCheckResultEnum;
import kd.epm.eb.common.examine.request.ExamineCheckAllChildRequest;
import kd.epm.eb.common.examine.request.MultiExamineCheckRequest;
import kd.epm.eb.common.examine.request.ReportCheckRange;
import kd.epm.eb.common.examine.request.ReportCheckRangeRequest;
import kd.epm.eb.common.examine.request.SchemeOrTaskReqeust;
import kd.epm.eb.common.examine.request.SingleExamineCheckRequest;
import kd.epm.eb.common.log.Stats;
import kd.epm.eb.common.params.ParamEnum;
import kd.epm.eb.common.params.ParamQueryServiceHelper;
import kd.epm.eb.common.params.ParamServiceHelper;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.helper.ApproveBillHelper;
import kd.epm.eb.common.reportprocess.helper.MemberHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/***
 * 校验服务类
 */
public class ExamineCheckServiceImpl implements ExamineCheckService {

    /**
     * Shared logger. It is public, so other classes can write under the same logger name.
     */
    public final static Log log = LogFactory.getLog(ExamineCheckServiceImpl.class);

    /**
     * Singleton returned by getInstance. The constructor is private, so this is the only instance
     * that can exist.
     */
    private final static ExamineCheckService INSTANCE = new ExamineCheckServiceImpl();

    /**
     * Tag passed to every Stats.toString call and to the request log lines, so all check-timing
     * output can be found by one prefix.
     */
    public final static String logTag = "budget-examine-check:";

    /**
     * Prefix used only by the timing log lines in checkAllChild.
     */
    private final static String LOG_PREFIX = "EB_INTER_EXAMINE";

    /**
     * Private so that callers must go through getInstance.
     */
    private ExamineCheckServiceImpl() {
    }

    /**
     * Returns the one shared instance, so every caller uses the same object.
     */
    public static ExamineCheckService getInstance() {
        return INSTANCE;
    }

    /**
     * Checks one report range and returns the saved report, or null when its template has no bound
     * examines. The steps are: validate the request and fill defaults, look up examines, build
     * ExamineBo objects, dispatch the check, apply annotations, and save. A Stats timer records
     * each step.
     */
    @Override
    public ExamineCheckReport singleCheck(SingleExamineCheckRequest request) {
        log.info(ExamineCheckServiceImpl.logTag, request.toString());
        // Must run before any getter use below: it throws on a missing model or an empty range and
        // fills in the executor and trigger event.
        checkRequestAndSetDefaultValue(request);
        Stats stats = new Stats("singleCheck");
        stats.appendMessage("reportProcessId is" + request.getReportCheckRange().getReportProcessId());

        // 查询审核依据
        Stats.StatItem queryBindExamine = stats.createLinearStatItem("queryBindExamine");
        ExamineCache examineCache = ExamineServiceImpl.getInstance()
            .listExamineFromLocalCache(request.getModelId())
            .getExamineCache();
        Set<ExamineDto> examineDtos;

        // Apply-type processes bind examines to the apply template id. Every other process type
        // uses the ordinary template id, so the same templateId resolves through a different cache
        // index.
        if (ProcessTypeEnum.APPLY.getNumber()
            .equals(request.getProcessTypeEnum()
                .getNumber())) {
            //申报 以申报模板取
            examineDtos = examineCache.getExamineByApplyTempId(request.getReportCheckRange()
                .getTemplateId());
        } else {
            examineDtos = examineCache.getExamineByTempId(request.getReportCheckRange()
                .getTemplateId());
        }
        // 如果没有审核依据不处理
        if (examineDtos.isEmpty()) {
            queryBindExamine.append("this template no bind examine,don't need check");
            // With nothing to check, any previously stored report for this report process is
            // deleted, so no stale result stays visible. Only the reportProcessId is set on the
            // key; approveBillId is left unset, unlike in multiCheck.
            ExamineReportUnique examineReportUnique = new ExamineReportUnique();
            examineReportUnique.setReportProcessId(request.getReportCheckRange()
                .getReportProcessId());
            ExamineCheckReportServiceImpl.getInstance()
                .deleteCheckReport(Lists.newArrayList(examineReportUnique), request.getProcessTypeEnum()
                    .getNumber());
            log.info(stats.toString(logTag));
            return null;
        }
        queryBindExamine.append(examineDtos.stream()
            .map(ExamineDto::getNumber)
            .collect(Collectors.toList()));
        // The business model is resolved from the range's dataset. It is then given to every
        // ExamineBo together with the request's report variable values.
        Long busModelId = ModelCacheContext.getOrCreate(request.getModelId())
            .getBusModelByDataSet(request.getReportCheckRange()
                .getDatasetId());

        List<ExamineBo> examineBos = examineDtos.stream()
            .map(v -> new ExamineBo(v, busModelId,request.getVarValues()))
            .collect(Collectors.toList());

        // 执行校验
        stats.createLinearStatItem("doExamine");

        // The target app id comes from the BCS_SERVICE_APPID parameter, with "eb" as the fallback.
        // The remote call therefore goes to whichever app that parameter names.
        String appId = "eb";
        String _appId = ParamServiceHelper.queryParam("BCS_SERVICE_APPID", appId);
        // The argument order must match the remote check method: model id, trigger event number,
        // process type index, executor, range, examines, page size. The result is cast directly to
        // ExamineCheckReport.
        ExamineCheckReport examineCheckReport = (ExamineCheckReport)DispatchServiceHelper.invokeBizService(
            "epm",_appId, "ExamineMSService", "check",
            new Object[]{request.getModelId(),request.getTriggerEvent()
                .getNumber(),request.getProcessTypeEnum()
                .getIndex(),request.getExecutorId(),request.getReportCheckRange(),examineBos,getExamineParamPageSize(request.getModelId())});
        stats.appendMessage("this report has annotation,don't need check.");
        // Loads saved annotation rows for every examine used here, keyed by examine id. The same
        // map feeds both handleAnnotation and saveCheckReport, so both use one snapshot.
        Map<Long,List<DynamicObject>> annotationInfoMapV1 = ExamineCheckReportServiceImpl.getInstance().getAnnotationInfoMapV2(examineCheckReport.getModelId(),examineDtos.stream().map(x->x.getId()).collect(Collectors.toList()),examineCheckReport.getProcessTypeEnum());
        // Must come before saving, because it can rewrite the report's overall result and each
        // row's result to Annotation.
        handleAnnotation(examineCheckReport,annotationInfoMapV1);
        log.info(stats.toString(logTag));
        // 保存
        stats.createLinearStatItem("saveReport");
        // Persists the report after the annotation adjustments, passing the annotation map along
        // with it.
        ExamineCheckReportServiceImpl.getInstance()
            .saveCheckReport(examineCheckReport,annotationInfoMapV1);
        log.info(stats.toString(logTag));
        return examineCheckReport;
    }

    /**
     * Page size sent to the remote check, read as an integer model parameter (BG045) for the given
     * model.
     */
    public int getExamineParamPageSize(Long modelId){
        return ParamQueryServiceHelper.getInt(modelId, ParamEnum.BG045);
    }

    /**
     * Recomputes results once saved annotations are taken into account. It acts only when the
     * overall result is NoPass or NoPassCanAnnotation and some annotations exist. The overall
     * result is reset, then rebuilt by folding in each examine's result in list order. Any failure
     * is logged and rethrown as a KDBizException.
     */
    private void handleAnnotation(ExamineCheckReport examineCheckReport,Map<Long,List<DynamicObject>> annotationInfoMapV1) {
        try{
            // A null report means there is nothing to adjust.
            if (examineCheckReport == null ) {
                return;
            }
            // Reports that already pass, and cases with no saved annotations, keep the result
            // returned by the remote check untouched.
            if((examineCheckReport.getExamineCheckResultEnum() == (ExamineCheckResultEnum.NoPass) ||
                    ExamineCheckResultEnum.NoPassCanAnnotation == examineCheckReport.getExamineCheckResultEnum()) && !annotationInfoMapV1.isEmpty()){

                //判断是否需要写入批注结果
                List<ExamineCheckResultForExamine> examineCheckResultForExamineList= examineCheckReport.getExamineCheckResultForExamineList();
                IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(examineCheckReport.getModelId());
                List<String> dimList = modelCacheHelper.getDimensionList().stream().map(x -> x.getNumber()).collect(Collectors.toList());
                //先初始化报告的结果状态为未审核，下面逐个审核依据更新
                examineCheckReport.setExamineCheckResultEnum(ExamineCheckResultEnum.NoExamine);
                for (ExamineCheckResultForExamine examineCheckResultForExamine : examineCheckResultForExamineList) {
                    List<DynamicObject> dynamicObjectList = annotationInfoMapV1.get(examineCheckResultForExamine.getExamineId());
                    // Examines without annotations, or whose own result is not
                    // NoPassCanAnnotation, keep their result as is and only feed it into the
                    // overall result.
                    if(CollectionUtils.isEmpty(dynamicObjectList) || examineCheckResultForExamine.getExamineCheckResultEnum() != ExamineCheckResultEnum.NoPassCanAnnotation){
                        // Once the overall result is Annotation, any of the three failing results
                        // overwrites it directly, without comparing through worse().
                        if(examineCheckReport.getExamineCheckResultEnum() == ExamineCheckResultEnum.Annotation){
                            if(ExamineCheckResultEnum.NoPass == examineCheckResultForExamine.getExamineCheckResultEnum() || ExamineCheckResultEnum.NoPassIgnore == examineCheckResultForExamine.getExamineCheckResultEnum() || ExamineCheckResultEnum.NoPassCanAnnotation == examineCheckResultForExamine.getExamineCheckResultEnum()) {
                                examineCheckReport.setExamineCheckResultEnum(examineCheckResultForExamine.getExamineCheckResultEnum());//这里特意将最高等级的置上，前面的同理不走if/else
                            }
                        }else{
                            // Otherwise the overall result moves only when this examine's result
                            // is worse according to ExamineCheckResultEnum.worse.
                            if(ExamineCheckResultEnum.worse(examineCheckReport.getExamineCheckResultEnum(),examineCheckResultForExamine.getExamineCheckResultEnum())){
                                examineCheckReport.setExamineCheckResultEnum(examineCheckResultForExamine.getExamineCheckResultEnum());
                            }
                        }
                        continue;
                    }
                    Map<String, Set<String>> memberKeyUsedDimMap = examineCheckResultForExamine.getMemberKeyUsedDimMap();
                    List<ExamineCheckResultItem> examineCheckResultItemList = examineCheckResultForExamine.getExamineCheckResultItemList();
                    // Each annotation row's dimrange string is collected. A blank dimrange is
                    // stored as the marker "blank", which later matches every row.
                    Set<String> dimrangeSet = dynamicObjectList.stream().map(x->StringUtils.isNotBlank(x.getString("dimrange")) ? x.getString("dimrange") : "blank").collect(Collectors.toSet());
                    for(ExamineCheckResultItem examineCheckResultItem : examineCheckResultItemList) {
                        // Builds this row's dimension-to-member map from the examine's shared
                        // members, its differing dimensions, the row's members and the dimensions
                        // used by its main row. The map is serialized to JSON so it can be
                        // compared to the stored dimrange text.
                        Map<String, String> rowDimMemberInfo = ExamineCheckReportServiceImpl.getInstance().getRowDimMemberInfo(examineCheckResultForExamine.getSameMembers(),examineCheckResultForExamine.getDiffDimensions(),
                                examineCheckResultItem.getItrMemberList(),memberKeyUsedDimMap.get(examineCheckResultItem.getMainRow().getMemberKey()) ,dimList );
                        String jsonString = JsonUtils.getJsonString(rowDimMemberInfo);
                        // A row counts as annotated when its exact JSON matches a saved range. The
                        // text must match exactly, so key order in the JSON matters.
                        if (dimrangeSet.contains(jsonString)) {
                            examineCheckResultItem.getMainRow().setCheckResult(ExamineRowCheckResultEnum.Annotation);
                        } else if (dimrangeSet.contains("blank")) {
                            examineCheckResultItem.getMainRow().setCheckResult(ExamineRowCheckResultEnum.Annotation);
                        }
                    }
                    //判断行是否存在已审核/不通过的，存在则保持原样，不存在则更新
                    if(examineCheckResultItemList.stream().noneMatch(x->ExamineRowCheckResultEnum.NoPass == x.getMainRow().getCheckResult())
                            && examineCheckResultItemList.stream().anyMatch(x->ExamineRowCheckResultEnum.Annotation == x.getMainRow().getCheckResult()) ){
                        // The examine becomes Annotation only when no main row is still NoPass and
                        // at least one row was annotated.
                        examineCheckResultForExamine.setExamineCheckResultEnum(ExamineCheckResultEnum.Annotation);

                        // A failing overall result set by an earlier examine is never lowered back
                        // to Annotation.
                        if(ExamineCheckResultEnum.NoPass != examineCheckReport.getExamineCheckResultEnum() && ExamineCheckResultEnum.NoPassCanAnnotation != examineCheckReport.getExamineCheckResultEnum() && ExamineCheckResultEnum.NoPassIgnore != examineCheckReport.getExamineCheckResultEnum()){
                            examineCheckReport.setExamineCheckResultEnum(ExamineCheckResultEnum.Annotation);
                        }

                    } else {
                        //审核依据审核结果为批注，但是基础行存在不通过，更新审核依据的检查结果为报告的检查结果
                        if ((examineCheckReport.getExamineCheckResultEnum() == ExamineCheckResultEnum.Annotation) && (examineCheckResultForExamine.getExamineCheckResultEnum() == ExamineCheckResultEnum.NoPassCanAnnotation || examineCheckResultForExamine.getExamineCheckResultEnum() == ExamineCheckResultEnum.NoPass)) {
                            // If the overall result is Annotation but this examine still fails,
                            // its failing result replaces the overall one.
                            examineCheckReport.setExamineCheckResultEnum(examineCheckResultForExamine.getExamineCheckResultEnum());
                        } else {
                            //审核结果降低（最差）更新为当前的
                            if (ExamineCheckResultEnum.worse(examineCheckReport.getExamineCheckResultEnum(), examineCheckResultForExamine.getExamineCheckResultEnum())) {
                                // Otherwise the overall result again takes the worse of the two.
                                examineCheckReport.setExamineCheckResultEnum(examineCheckResultForExamine.getExamineCheckResultEnum());
                            }
                        }
                    }
                }
            }
        }catch (Exception e){
            // The original exception is logged here; callers only receive the localized business
            // message.
            log.error("handleAnnotation is error:", e);
            throw new KDBizException(ResManager.loadKDString("处理批注信息失败。",
                    "ExamineCheckServiceHelper_6", "epm-eb-business"));
        }
    }

    /**
     * Checks many report ranges in one call. The ranges are grouped by template, and examines are
     * looked up once per template. Annotations are applied to all reports together after every
     * check has finished. When a metric null-check examine map is supplied, reports are returned
     * but not saved, and no stored reports are deleted.
     */
    @Override
    public List<ExamineCheckReport> multiCheck(MultiExamineCheckRequest request) {
        log.info(ExamineCheckServiceImpl.logTag, request.toString());
        checkRequestAndSetDefaultValue(request);
        Stats stats = new Stats("multiCheck");
        List<ReportCheckRange> reportCheckRangeList = request.getReportCheckRangeList();
        Set<Long> reportProcessId = reportCheckRangeList.stream().map(ReportCheckRange::getReportProcessId).collect(Collectors.toSet());
        stats.appendMessage("reportProcessId is" + reportProcessId);

        stats.createLinearStatItem("queryExamine");
        // Groups the ranges by template id, so each template's examine lookup and ExamineBo build
        // happen once for all of its ranges.
        Map<Long, List<ReportCheckRange>> tempReportPrecess = reportCheckRangeList.stream().collect(Collectors.groupingBy(ReportCheckRange::getTemplateId));
        Long modelId = request.getModelId();
        ExamineCache examineCache = ExamineServiceImpl.getInstance()
                .listExamineFromLocalCache(modelId)
                .getExamineCache();

        // Keyed by examine number and kept across templates, so an examine shared by several
        // templates is turned into an ExamineBo only once.
        Map<String, ExamineBo> examineBoMap = Maps.newLinkedHashMap();

        List<ExamineCheckReport> examineCheckReportList = new ArrayList<>(16);

        List<ExamineCheckReport> needSaveReportList = new ArrayList<>(16);

        // A non-null metric null-check map switches the source of examines to that map and turns
        // off both deletion and saving.
        boolean isMerticNotNullCheck = request.getTemplateMetricNullChcekExamineMap() != null;
        int examineParamPageSize = getExamineParamPageSize(request.getModelId());
        Set<ExamineDto> allExamineDtos = new HashSet<>(16);

        // Each template gets its own Stats step, so timings can be traced per template.
        for (Map.Entry<Long, List<ReportCheckRange>> entry : tempReportPrecess.entrySet()) {
            Long tempId = entry.getKey();
            Stats.StatItem doExamine = stats.createLinearStatItem("doExamine,temp:" + tempId);
            Set<ExamineDto> examineDtos = new HashSet<>(16);
            // In metric null-check mode, the examines come only from the request map for this
            // template, not from the cache.
            if (isMerticNotNullCheck) {
                examineDtos = request.getTemplateMetricNullChcekExamineMap().get(tempId);
            } else {
                if (ProcessTypeEnum.APPLY.getNumber().equals(request.getProcessTypeEnum().getNumber())) {
                    //申报 以申报模板取
                    examineDtos = examineCache.getExamineByApplyTempId(tempId);
                } else {
                    examineDtos = examineCache.getExamineByTempId(tempId);
                }
            }
            // 如果没有审核依据不处理
            if (CollectionUtils.isEmpty(examineDtos) && !isMerticNotNullCheck) {
                // Templates with no bound examines delete their stored reports, keyed by both
                // approve bill id and report process id, and then move on. Their ids are also
                // removed from the logged id set.
                doExamine.append("this template no bind examine,don't need check");
                List<Long> needDelReportProcessIds = entry.getValue().stream().map(ReportCheckRange::getReportProcessId).collect(Collectors.toList());
                List<ExamineReportUnique> examineReportUniques = entry.getValue().stream().map(x -> {
                    ExamineReportUnique examineReportUnique = new ExamineReportUnique();
                    examineReportUnique.setApproveBillId(x.getApproveBillId());
                    examineReportUnique.setReportProcessId(x.getReportProcessId());
                    return examineReportUnique;
                }).collect(Collectors.toList());
                reportProcessId.removeAll(needDelReportProcessIds);
                ExamineCheckReportServiceImpl.getInstance()
                        .deleteCheckReport(examineReportUniques, request.getProcessTypeEnum()
                                .getNumber());
                continue;
            }
            // Collects every examine actually used, so annotations can be loaded in one query
            // after the loop.
            allExamineDtos.addAll(examineDtos);
            // The business model always comes from the dataset of the first range in the whole
            // request, not from each template's own ranges.
            Long busModelId = ModelCacheContext.getOrCreate(request.getModelId())
                .getBusModelByDataSet(request.getReportCheckRangeList().get(0)
                    .getDatasetId());

            List<ExamineBo> examineBos = Lists.newArrayListWithExpectedSize(examineDtos.size());
            // computeIfAbsent keeps the first ExamineBo built for a number. A later template that
            // shares that number reuses the same object.
            for (ExamineDto examineDto : examineDtos) {
                //用map缓存，减少examineBo生成量
                examineBos.add(examineBoMap.computeIfAbsent(examineDto.getNumber(), v -> new ExamineBo(examineDto, busModelId,request.getVarValues())));
            }
            List<ReportCheckRange> reportCheckRanges = entry.getValue();

            doExamine.append("reportProcessSize:" + reportCheckRanges.size());

            // Each range in the group is sent to the remote check separately. Every result is
            // returned, but it is queued for saving only outside metric null-check mode.
            for (ReportCheckRange reportCheckRange : reportCheckRanges) {
                ExamineCheckReport examineCheckReport = exeuteCheck(request, examineParamPageSize, examineBos, reportCheckRange);
                examineCheckReportList.add(examineCheckReport);
                if (!isMerticNotNullCheck) {
                    needSaveReportList.add(examineCheckReport);
                }
            }
        }
        // One annotation query covers the examines of all templates. It runs after every check, so
        // each report is adjusted against the same map.
        Map<Long,List<DynamicObject>> annotationInfoMapV1 = ExamineCheckReportServiceImpl.getInstance().getAnnotationInfoMapV2(request.getModelId(),allExamineDtos.stream().map(x->x.getId()).collect(Collectors.toList()),request.getProcessTypeEnum());
        for (ExamineCheckReport examineCheckReport : examineCheckReportList) {
            handleAnnotation(examineCheckReport,annotationInfoMapV1);
        }
        stats.createLinearStatItem("saveReport,size:" + needSaveReportList.size());
        // Saves only the queued reports, together with the annotation map.
        ExamineCheckReportServiceImpl.getInstance().saveCheckReportNew(needSaveReportList,annotationInfoMapV1);

        log.info(stats.toString(logTag));
        return examineCheckReportList;
    }

    /**
     * Sends one range to the remote check using the same app-id lookup and argument order as
     * singleCheck, but with a page size the caller reads beforehand.
     */
    private ExamineCheckReport exeuteCheck(MultiExamineCheckRequest request, int examineParamPageSize, List<ExamineBo> examineBos, ReportCheckRange reportCheckRange) {
        String appId = "eb";
        String _appId = ParamServiceHelper.queryParam("BCS_SERVICE_APPID", appId);
        return (ExamineCheckReport)DispatchServiceHelper.invokeBizService(
            "epm",_appId, "ExamineMSService", "check",
            new Object[]{request.getModelId(),request.getTriggerEvent()
                .getNumber(), request.getProcessTypeEnum()
                 .getIndex(), request.getExecutorId(), reportCheckRange, examineBos, examineParamPageSize});
    }

    /**
     * Delegates range building entirely to ExamineCheckRangeUtils.
     */
    @Override
    public List<ReportCheckRange> getReportCheckRange(ReportCheckRangeRequest args) {
        return ExamineCheckRangeUtils.getReportCheckRange(args);
    }


    /**
     * Checks every report under an entity view. Templates are kept only if they have bound
     * examines and stored data. Report processes without an approve bill are added to the
     * request's report ids, ranges are built for all of them, and multiCheck runs with the submit
     * trigger. An empty list is returned when no range results.
     */
    @Override
    public List<ExamineCheckReport> checkAllChild(ExamineCheckAllChildRequest examineCheckAllChildRequest) {
        Stopwatch stopwatch = Stopwatch.createStarted();
        // Report variable values for the process type, model and task list. They are passed down
        // to every ExamineBo built by multiCheck.
        Map<String, Map<String, String>>  varValues = ReportVarUtil.getVarValues(examineCheckAllChildRequest.getProcessType(),
            examineCheckAllChildRequest.getModelId(), examineCheckAllChildRequest.getTaskListId());

        MultiExamineCheckRequest multiExamineCheckRequest = new MultiExamineCheckRequest();
        multiExamineCheckRequest.setExecutorId(UserUtils.getUserId());
        multiExamineCheckRequest.setModelId(examineCheckAllChildRequest.getModelId());
        // Fixed to BUDGET_TABLE_SUBMIT. Because it is not null, the default-filling step in
        // multiCheck leaves it unchanged.
        multiExamineCheckRequest.setTriggerEvent(TriggerEventEnum.BUDGET_TABLE_SUBMIT);
        multiExamineCheckRequest.setProcessTypeEnum(ProcessTypeEnum.getProcessTypeByIndex(examineCheckAllChildRequest.getProcessType()));
        multiExamineCheckRequest.setVarValues(varValues);
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(examineCheckAllChildRequest.getModelId());

        //判断审核依据是否有模板是否为空
        ExamineCache examineCache = ExamineServiceImpl.getInstance()
                .listExamineFromLocalCache(examineCheckAllChildRequest.getModelId())
                .getExamineCache();

        // Loads the requested templates so they can be filtered on their bound examines and their
        // stored data.
        DynamicObject[] temDyn = BusinessDataServiceHelper.load(examineCheckAllChildRequest.getTemplateIdSet().toArray(new Long[0]), ORM.create()
                .getDataEntityType("eb_templateentity"));
        // A template is kept only if the cache lists examines for its plain template id and its
        // data field is non-empty. The apply-template index is not consulted here.
        Set<Long> temIds = Arrays.stream(temDyn).filter(x -> {
            Set<ExamineDto> examineDtos = examineCache.getExamineByTempId(x.getLong("id"));
            if (CollectionUtils.isEmpty(examineDtos)) {
                return false;
            }
            String data = (String)x.get("data");

            if (StringUtils.isEmpty(data)) {
                return false;
            }

            return true;
        }).map(x -> x.getLong("id")).collect(Collectors.toSet());
        // Entity ids taken from the view for the requested entity, using range VALUE_40. They
        // limit the report process query that follows.
        Set<Long> entityIdSetByRange = MemberHelper.getEntityIdSetByView(
            modelCache, examineCheckAllChildRequest.getEntityViewId(),
            examineCheckAllChildRequest.getEntityId(), RangeEnum.VALUE_40.getValue());

        // Finds report processes that have no approve bill for the given period, data type,
        // version, templates and entities.
        List<ReportProcess> notApproveBillProcessList = ApproveBillHelper.getNotApproveBillProcessList(examineCheckAllChildRequest.getModelId(),
                examineCheckAllChildRequest.getEntityViewId(), examineCheckAllChildRequest.getPeriodId(),
                examineCheckAllChildRequest.getDataTypeId(), examineCheckAllChildRequest.getVersionId(), temIds, entityIdSetByRange,true);

        // Adds these processes to the request's own report id collection, which changes the
        // caller's object. Ids already present are skipped, so none is added twice.
        for (ReportProcess reportProcess : notApproveBillProcessList) {
            if (examineCheckAllChildRequest.getReportIds().contains(reportProcess.getId())) {
                continue;
            }
            examineCheckAllChildRequest.getReportIds().add(reportProcess.getId());
        }

        // Builds one scheme/task entry that carries every collected report id, the process type
        // and the task list.
        ReportCheckRangeRequest reportCheckRangeRequest = new ReportCheckRangeRequest();
        reportCheckRangeRequest.setModel(examineCheckAllChildRequest.getModelId());
        List<SchemeOrTaskReqeust> reportList = new ArrayList<>(16);
        SchemeOrTaskReqeust schemeOrTaskReqeust = new SchemeOrTaskReqeust();
        schemeOrTaskReqeust.setReportProcessId(examineCheckAllChildRequest.getReportIds());
        schemeOrTaskReqeust.setReportProcessType(examineCheckAllChildRequest.getProcessType());
        schemeOrTaskReqeust.setTaskProcessId(examineCheckAllChildRequest.getTaskListId());
        reportList.add(schemeOrTaskReqeust);
        reportCheckRangeRequest.setReportList(reportList);

        log.info("{} createRequest cost:{}ms,params:{}", ExamineCheckServiceImpl.LOG_PREFIX, stopwatch.elapsed(TimeUnit.MILLISECONDS),JsonUtils.getJsonString(reportCheckRangeRequest));
        // The stopwatch is reset and restarted, so the next log line reports only the range
        // lookup.
        stopwatch.reset();
        stopwatch.start();
        List<ReportCheckRange> reportCheckRanges = getReportCheckRange(reportCheckRangeRequest);
        log.info("{} getReportCheckRange cost:{}ms,response:{}", ExamineCheckServiceImpl.LOG_PREFIX, stopwatch.elapsed(TimeUnit.MILLISECONDS),JsonUtils.getJsonString(reportCheckRanges));
        stopwatch.reset();

        // No ranges means there is nothing to check. Returning early also avoids multiCheck's
        // validation, which would throw on an empty range.
        if (CollectionUtils.isEmpty(reportCheckRanges)) {
            return new ArrayList<>();
        }

        multiExamineCheckRequest.setReportCheckRangeList(reportCheckRanges);

        // The model id and executor are already set, so multiCheck's validation only checks each
        // range.
        return multiCheck(multiExamineCheckRequest);
    }

    /**
     * Validates a multi request in place. A missing model id throws. A missing executor becomes
     * the current user, and a missing trigger event becomes PREPARING_CHECK. Every range must be
     * non-null and have a non-empty check range list.
     */
    private void checkRequestAndSetDefaultValue(MultiExamineCheckRequest request) {

        if (IDUtils.isEmptyLong(request.getModelId())) {
            throw new KDBizException(ResManager.loadKDString("请选择体系",
                    "ExamineCheckServiceHelper_2", "epm-eb-business"));
        }

        if (IDUtils.isEmptyLong(request.getExecutorId())) {
            request.setExecutorId(RequestContext.getOrCreate()
                    .getCurrUserId());
        }

        if (request.getTriggerEvent() == null) {
            request.setTriggerEvent(TriggerEventEnum.PREPARING_CHECK);
        }

        for (ReportCheckRange reportCheckRange : request.getReportCheckRangeList()) {
            checkReportCheckRange(reportCheckRange);
        }
    }

    /**
     * Same validation and defaults as the multi version, applied to the single range.
     */
    private void checkRequestAndSetDefaultValue(SingleExamineCheckRequest request) {

        if (IDUtils.isEmptyLong(request.getModelId())) {
            throw new KDBizException(ResManager.loadKDString("请选择体系",
                    "ExamineCheckServiceHelper_2", "epm-eb-business"));
        }

        if (IDUtils.isEmptyLong(request.getExecutorId())) {
            request.setExecutorId(RequestContext.getOrCreate()
                    .getCurrUserId());
        }

        if (request.getTriggerEvent() == null) {
            request.setTriggerEvent(TriggerEventEnum.PREPARING_CHECK);
        }

        checkReportCheckRange(request.getReportCheckRange());
    }

    /**
     * Rejects a null range or one whose check range list is empty, throwing a localized "report is
     * empty" business error.
     */
    private void checkReportCheckRange(ReportCheckRange reportCheckRange) {
        if (reportCheckRange == null || CollectionUtils.isEmpty(reportCheckRange.getCheckRangeList())) {
            throw new KDBizException(ResManager.loadKDString("报表为空，请检查。",
                    "ExamineCheckServiceHelper_4", "epm-eb-business"));
        }
    }
}
