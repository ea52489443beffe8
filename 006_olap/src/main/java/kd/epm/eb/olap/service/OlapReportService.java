/*
 * Serves report-level OLAP work in three flows: discovering float rows, querying report cells with
 * optional rule calculation, and saving report cells and then recalculating the rules that depend
 * on them. The public reportQuery overloads and export all end in the three-argument reportQuery.
 * That method filters requests by read permission, normalises view maps, validates dimensions and
 * runs rules in graph order, dispatching a chain recalculation whenever a rule changes cells, and
 * only then reads and filters the cells. getFloatMember reads cells for each float request and
 * groups them into unique float rows. reportSave writes through SaveBizTemplate and dispatches the
 * rule chain for changed cells. Both the save flow and the rule-running query flow first call
 * checkBindRuleToTemplate, which rejects work while a shared cache marks rules as being published.
 */
package kd.epm.eb.olap.service;

import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.graph.MutableGraph;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.log.Stats;
import kd.epm.eb.common.log.Stats.StatItem;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.FloatRows;
import kd.epm.eb.common.olapdao.OlapFloatOption;
import kd.epm.eb.common.olapdao.OlapReadOption;
import kd.epm.eb.common.olapdao.OlapWriteOption;
import kd.epm.eb.common.params.ParamEnum;
import kd.epm.eb.common.params.ParamQueryServiceHelper;
import kd.epm.eb.common.params.ParamServiceHelper;
import kd.epm.eb.common.rule.execute.RuleExecuteTypeEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.common.utils.cache.Cache;
import kd.epm.eb.common.utils.param.BgParamUtils;
import kd.epm.eb.olap.impl.bizrule.RuleCacheService;
import kd.epm.eb.olap.impl.bizrule.RuleService;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleTemplateInfo;
import kd.epm.eb.olap.service.biztemplate.CalcBizTemplate;
import kd.epm.eb.olap.service.biztemplate.SaveBizTemplate;
import kd.epm.eb.olap.service.enums.CheckResult;
import kd.epm.eb.olap.service.request.AlgoCalcRequest;
import kd.epm.eb.olap.service.request.FloatQueryRequest;
import kd.epm.eb.olap.service.request.Options;
import kd.epm.eb.olap.service.request.QueryRequest;
import kd.epm.eb.olap.service.request.SaveRequest;
import kd.epm.eb.olap.utils.PageUtil;
import kd.epm.eb.olap.utils.RuleGraphUtils;
import kd.epm.eb.olap.utils.TemplateParamUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Holds no state besides the logger; callers use the single instance returned by getInstance.
 */
public class OlapReportService {
    private static final Log log = LogFactory.getLog(OlapReportService.class);
    /**
     * Holder idiom: the JVM creates the instance once, when this nested class is first initialised
     * by getInstance.
     */
    private static class InnerClass {
        private static final OlapReportService instance = new OlapReportService();
    }
    public static OlapReportService getInstance(){
        return OlapReportService.InnerClass.instance;
    }

    /**
     * 处理浮动成员查询，核心逻辑
     *
     * @param reportId            报表id
     * @param requests            请求参数
     * @param olapFloatOption     查询options
     */
    public List<FloatRows> getFloatMember(Long reportId, List<FloatQueryRequest> requests, OlapFloatOption olapFloatOption) {
        // A null option is replaced by a default OlapFloatOption, so later option reads never see
        // null.
        if (olapFloatOption == null) {
            olapFloatOption = new OlapFloatOption();
        }

        // Returns an empty list without touching the model cache or rule service.
        if (requests == null || requests.isEmpty()) {
            log.info(StrUtils.format("getFloatMember requests is empty.",new Object[0]));
            return new ArrayList<>(16);
        }

        Stats stats = new Stats("getFloatMember");
        stats.appendMessage(StrUtils.format("reportId: {},request size: {}", reportId, requests.size()));

        List<FloatRows> floatRowsList = Lists.newArrayListWithExpectedSize(requests.size());
        // Only the first request's model is used, so every request is expected to belong to the
        // same model.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(requests.get(0).getModelId());
        // Rules are resolved once for the whole report, using the first request's dataset to find
        // the business model.
        List<RuleDto> rules = Lists.newArrayListWithExpectedSize(1);

        if (olapFloatOption.isNeedCalcRule()) {
            Set<Long> templateRuleIds = RuleService.getInstance().getDirectRuleByTempId(reportId);
            rules = this.queryRuleList(modelCache, templateRuleIds, requests.get(0).getDatasetId());
        }

        // This Options object is shared by every request in the loop, so once analysis view is
        // switched on it stays on for later requests.
        Options options = new Options();
        options.setBpMemberYearMap(modelCache.getBpMemberYearMap());
        // rowCnt is never reset between requests, so the float-row limit applies to the total
        // across all requests.
        long rowCnt = 0;

        for (FloatQueryRequest request : requests) {
            StatItem statItem = stats.createStatItem(StrUtils.format("do Float: float number{}", request.getNumber()));
            Long datasetId = request.getDatasetId();
            List<Dimension> dimensionList = modelCache.getDimensionList(datasetId);
            try {
                // A request that fails dimension validation is logged and skipped, and no
                // FloatRows entry is added for it.
                OlapManager.getInstance().checkDimension(request.getMemberInfo(), dimensionList);
            } catch (KDBizException e) {
                log.error(e);
                continue;
            }
            if (CollectionUtils.isEmpty(request.getFloatDims())) {
                continue;
            }

            Map<String, Long> viewMap = request.getViewMap();
            if (viewMap == null || viewMap.isEmpty()) {
                // Requests without their own views fall back to the dataset's default views.
                viewMap = modelCache.getViewsByDataSet(request.getDatasetId());
            }

            FloatRows floatRows = new FloatRows(request.getNumber(), request.getSeq(), request.getFloatDims());

            floatRows.setRangeType(request.getRangeType());
            // Copies the member info into fresh linked sets, so member order is kept and the map
            // passed on is not the request's own map.
            Map<String, Set<String>> query = Maps.newLinkedHashMap();
            request.getMemberInfo().forEach((dim, mem) -> query.computeIfAbsent(dim, v -> Sets.newLinkedHashSet()).addAll(mem));

            QueryRequest req = new QueryRequest(request.getModelId(), request.getDatasetId(), query);
            req.setViewMap(viewMap);

            // 过滤没权限的节点
            Stopwatch stopwatch = Stopwatch.createStarted();
            StatItem filterPermStat = stats.createStatItem(StrUtils.format("filterPermRead"));
            req = AlgoCalcUtils.filterPermRead(req, modelCache);
            filterPermStat.close();
            log.info("getFloatMember request filterPermRead cost:{}ms", stopwatch.elapsed(TimeUnit.MILLISECONDS));
            stopwatch.reset().start();

            // Unlike the earlier skip, this case still adds an entry with an empty row list, so
            // the caller gets a result for this float number.
            if (req == null || OlapManager.getInstance().checkDimensionNoError(dimensionList, req.getMemberInfo())) {
                // 除去了没权限的节点后，已经没有维度了
                statItem.close();
                floatRows.setFloatRows(Collections.emptyList());
                floatRowsList.add(floatRows);
                continue;
            }

            // 排除部分上下级成员在可编范围内的，取可编范围最顶层成员。
            if (request.getRangeType() == 1 && request.isFilterTopItems()
                    && !ModelServiceHelper.isUserHasRootPermByModel(UserUtils.getUserId(),request.getModelId())) {
                filterTopItems(modelCache, request.getFloatDims(), req.getMemberInfo(), req.getViewMap());
            }

            if (!MapUtils.isEmpty(viewMap)) {
                // 有视图时按分析视图处理
                options.setAnalysisView(true);
            }
            List<RuleDto> ruleDtos = Collections.emptyList();
            if (olapFloatOption.isNeedCalcRule()) {
                // Rule scope is matched against the request's original member info, not the
                // permission-filtered copy.
                ruleDtos = AlgoCalcUtils.filterRuleByScope(request.getMemberInfo(), rules, LeafFeature.NOTLEAF);
            }
            // Rules run only for range type 1. Each pass runs the rules whose graph nodes have no
            // incoming edge and then removes them, so a rule runs only after every rule with an
            // edge into it. The changed cells are discarded here, because the rules run only so
            // that the query below reads fresh values.
            if(!ruleDtos.isEmpty()&&request.getRangeType()==1) {
                MutableGraph<Long> graph = RuleGraphUtils.buildDagGraph(ruleDtos);
                while (!graph.nodes().isEmpty()) {
                    Set<Long> zeroNodes = graph.nodes().stream().filter(e -> graph.inDegree(e) == 0).collect(Collectors.toSet());
                    if (CollectionUtils.isNotEmpty(zeroNodes)) {
                        List<RuleDto> zeroRules = ruleDtos.stream().filter(e -> zeroNodes.contains(e.getId())).collect(Collectors.toList());
                        for(RuleDto ruleDto:zeroRules){
                            calcRule(ruleDto, req, options,modelCache);
                            graph.removeNode(ruleDto.getId());
                        }
                    }
                }
            }
            FloatQueryRequest.FixedDim fixedDim = request.getFixedDim();
            // Each allowed fixed-member combination is joined with "!", for example ["E1","P1"]
            // becomes "E1!P1", to match the key built from each cell below.
            Set<String> sections = Sets.newHashSetWithExpectedSize(fixedDim.getMemberNumbers().size());
            for (List<String> memberNumber: fixedDim.getMemberNumbers()) {
                String join = StringUtils.join(memberNumber, "!");
                sections.add(join);
            }

            // The order of this list is the column order of the returned cells.
            List<String> dims = req.getSelectDims();
            if (CollectionUtils.isEmpty(dims)) {
                dims = Arrays.asList(modelCache.getDimensionNums(req.getDatasetId()));
            }
            // Indices are shifted by one because column 0 of a cell is not a dimension member.
            // With dims [Entity, Account, Period], Entity maps to column 1. A dimension missing
            // from dims gets index -1 + 1 = 0.
            List<Integer> fixDimIndex = Lists.newArrayListWithExpectedSize(fixedDim.getDimNumbers().size());
            for (String dimNumber : fixedDim.getDimNumbers()) {
                fixDimIndex.add(dims.indexOf(dimNumber) + 1);
            }
            Set<Integer> fixDimSetIndex = new HashSet<>(fixDimIndex);
            List<String> floatDims = request.getFloatDims();
            List<Integer> floatDimIndex = Lists.newArrayListWithExpectedSize(floatDims.size());
            for (String dimNumber : floatDims) {
                floatDimIndex.add(dims.indexOf(dimNumber) + 1);
            }
            StringBuilder fixedDimSb;
            StringBuilder floatDimSb;
            int[] excludes = new int[]{};
            // The read uses no excludes and turns dynamic calc V2 off. The data limit and the
            // over-limit behaviour come from the float option.
            OlapReadOption olapReadOption = new OlapReadOption();
            olapReadOption.setUseDynamicCalcV2(false);
            olapReadOption.setFetchOlapDataLimit(olapFloatOption.getFetchOlapDataLimit());
            olapReadOption.setDataOverLimitThrowErr(olapFloatOption.isDataOverLimitThrowErr());
            olapReadOption.setExcludes(excludes);
            ArrayList<Object[]> cells = OlapCommService.getInstance().queryObject(req, olapReadOption);
            log.info("getFloatMember queryList cost:{}ms, cellList:{}", stopwatch.elapsed(TimeUnit.MILLISECONDS), cells.size());
            stopwatch.reset().start();

            statItem.append("cell Size:" + cells.size());

            // 过滤数据权限
            // 不在editRS的其他行的数据不再放到返回集
            List<FloatRows.FloatRow> rows = Lists.newArrayListWithExpectedSize(cells.size());
            fixedDimSb = new StringBuilder();
            floatDimSb = new StringBuilder();
            Set<String> contains = Sets.newLinkedHashSet();  //用行唯一键，整行复制元素
            // A second read-permission filter runs on the returned cell rows, in addition to the
            // earlier filter on the request scope.
            ArrayList<Object[]> permCells = AlgoCalcUtils.filterPermRead(cells, dims, request.getDatasetId(),request.getViewMap(), modelCache);
            Map<String, Map<String, Set<String>>> rowsMap = new HashMap<>(16);
            for (int i = 0, in = permCells.size(); i < in; i++) {
                Object[] cell = permCells.get(i);
                // Nulling each entry once read lets the processed row be freed while a large
                // result is still being walked.
                permCells.set(i, null);
                // The check is strictly greater-than and runs before a row is added. With a limit
                // of 100, the 101st row is still added, and the loop stops at the next cell. Later
                // requests still query but add no rows, unless the option makes this throw.
                if (rowCnt > olapFloatOption.getFloatRowCnt()) {
                    log.warn("浮动行数量超过系统限制：" + olapFloatOption.getFloatRowCnt());
                    if (olapFloatOption.isDataOverLimitThrowErr()) {
                        throw new KDBizException(ResManager.loadResFormat("浮动行数量超过系统限制“%1”。",
                                "OlapReportService_0", "epm-eb-olap",olapFloatOption.getFloatRowCnt()));
                    }
                    break;
                }
                // The trailing "!" is trimmed so the key has the same form as the entries in
                // sections.
                fixedDimSb.setLength(0);
                for (int dimIndex : fixDimIndex) {
                    fixedDimSb.append(cell[dimIndex]).append('!');
                }
                if (fixedDimSb.length() > 0) {
                    fixedDimSb.setLength(fixedDimSb.length() - 1);
                }
                if (!sections.contains(fixedDimSb.toString())){
                    continue;
                }
                //计算出浮动到一行的数据
                floatDimSb.setLength(0);
                for (int dimIndex : floatDimIndex) {
                    floatDimSb.append(cell[dimIndex]).append('!');
                }
                String uniqueKey = floatDimSb.toString();
                // A repeated float key means the row already exists. When member info is
                // collected, this cell's non-fixed members are merged into the map already
                // attached to that row.
                if(!contains.add(uniqueKey)){
                    if(olapFloatOption.isCollectRowMemberInfo()){
                      Map<String, Set<String>> rowScopeMap = rowsMap.get(uniqueKey);
                      // Column 0 and the fixed-dimension columns are skipped, and column j maps to
                      // dims.get(j - 1).
                      for (int j = 0; j < cell.length; j++) {
                        if (j != 0) {
                          if (fixDimSetIndex.contains(j)) {
                            continue;
                          }
                          String dim = dims.get(j - 1);
                          rowScopeMap.computeIfAbsent(dim, v -> new HashSet<>()).add(cell[j].toString());
                        }
                      }
                    }
                }else {
                    // The first cell with a given float key creates the row. Its items are the
                    // float members in floatDims order, cast to String.
                    List<String> items = Lists.newArrayListWithExpectedSize(floatDimIndex.size());
                    for (int dimIndex : floatDimIndex) {
                        items.add((String) cell[dimIndex]);
                    }
                    FloatRows.FloatRow floatRow = new FloatRows.FloatRow();
                    floatRow.setColItems(items);
                    if(olapFloatOption.isCollectRowMemberInfo()){
                        // The map is stored in rowsMap and also set on the row, so merges from
                        // later duplicate cells show up on the row.
                        Map<String, Set<String>> rowScopeMap = Maps.newHashMapWithExpectedSize(dims.size());
                        rowsMap.put(uniqueKey,rowScopeMap);
                        for (int j = 0; j < cell.length; j++) {
                            if (j != 0) {
                                if (fixDimSetIndex.contains(j)) {
                                    continue;
                                }
                                String dim = dims.get(j - 1);
                                rowScopeMap.computeIfAbsent(dim, v -> new HashSet<>()).add(cell[j].toString());
                            }
                        }
                        floatRow.setRowMemberMap(rowScopeMap);
                    }
                    rows.add(floatRow);
                    rowCnt++;
                }
            }
            // Releases the cell buffer before the next request runs its own query.
            permCells.clear();
            permCells.trimToSize();
            log.info("getFloatMember filterPermRead cost:{}ms, floatRowSize:{}", stopwatch.elapsed(TimeUnit.MILLISECONDS), rows.size());
            floatRows.setFloatRows(rows);
            floatRowsList.add(floatRows);
            statItem.close();
        }

        stats.close();
        log.info(stats.toString("budget-olap-query:"));
        return floatRowsList;
    }

    /**
     * For each float dimension with more than one member, keeps only the members that are not
     * under another selected member, and replaces that dimension's set in memberInfo in place.
     * viewMap must be non-null, because it is read without a check.
     */
    private void filterTopItems(IModelCacheHelper modelCacheHelper, List<String> floatDims, Map<String, Set<String>> memberInfo, Map<String, Long> viewMap) {
        if (modelCacheHelper == null || floatDims == null || memberInfo == null) {
            return;
        }
        Long ViewId;
        Set<String> memNumbers = null;
        List<Member> members = null;
        for (String dimNumber : floatDims) {
            ViewId = IDUtils.toLong(viewMap.get(dimNumber));
            memNumbers = memberInfo.get(dimNumber);
            if (memNumbers == null || memNumbers.size() <= 1) {
                continue;
            }
            Set<String> topMemNumbers = new HashSet<>(16);
            members = new ArrayList<>(modelCacheHelper.getMembers(dimNumber, ViewId, memNumbers));
            // Sorting by long number puts every member directly after its ancestor, because '!'
            // sorts before letters and digits. Descendants with the prefix "A!" therefore sit
            // together right after "A".
            members.sort(Comparator.comparing(Member::getLongNumber));
            String prevLongNum = "";
            for (Member member : members) {
                // For example, A, A!B, A!B!C and D keep A and D. A!B and A!B!C start with "A!", so
                // they are skipped, and prevLongNum changes only when a member is kept.
                if (member.getLongNumber().startsWith(prevLongNum + '!')) {
                    continue;
                }
                topMemNumbers.add(member.getNumber());
                prevLongNum = member.getLongNumber();
            }
            memberInfo.put(dimNumber, topMemNumbers);
        }
    }

    /**
     * 报表取数
     *
     * @param bizruleIds 公式id
     * @param requests   请求参数
     */
    public List<BGCell> reportQuery(Set<Long> bizruleIds, List<QueryRequest> requests) {
        log.info(StrUtils.format("reportQuery,bizruleIds: {},requests: {}", bizruleIds, requests.toString()));
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(requests.get(0).getModelId());

        List<RuleDto> rules = this.queryRuleList(modelCache,bizruleIds,requests.get(0).getDatasetId());
        return reportQuery(null, rules, requests);
    }

    /**
     * Returns the enabled rules of the dataset's business model whose ids are in ruleIds, in the
     * cache's order rather than the order of the ids. An empty id set returns an empty list
     * without reading the cache.
     */
    private List<RuleDto> queryRuleList(IModelCacheHelper modelCache,Set<Long> ruleIds,Long datasetId){
        if(CollectionUtils.isEmpty(ruleIds)){
            return Collections.emptyList();
        }
        Long bizModelId = modelCache.getBusModelByDataSet(datasetId);
        List<RuleDto> allRuleList = RuleCacheService.getInstance().listRuleFromLocalCache(bizModelId).getRuleDtoList();
       return allRuleList.stream()
                .filter(RuleDto::getStatus)
                .filter(rule -> ruleIds.contains(rule.getId()))
                .collect(Collectors.toList());
    }

    /**
     * @param reportId   报表id
     * @param requests   请求参数
     * @param needCalcRule   是否需要计算规则
     * @return 报表结果
     */
    public List<BGCell> reportQuery(long reportId, List<QueryRequest> requests, boolean needCalcRule) {
        // The full request dump is written only when info logging is on and the OPEN_REPORT_LOG
        // parameter is set.
        if (log.isInfoEnabled() && BgParamUtils.loadBooleanParam("OPEN_REPORT_LOG")) {
            log.info(StrUtils.format("reportQuery,reportId: {},requests: {}", reportId, requests.toString()));
        }

        if (needCalcRule) {
            Set<Long> templateRuleIds = RuleService.getInstance().getDirectRuleByTempId(reportId);
            Long modelId = requests.get(0).getModelId();
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);

            List<RuleDto> rules = queryRuleList(modelCache,templateRuleIds,requests.get(0).getDatasetId());
            RuleTemplateInfo ruleTemplateInfo=new RuleTemplateInfo(modelId,reportId);
            return reportQuery(ruleTemplateInfo,rules, requests);
        }
        return this.export(reportId,requests);
    }

    /**
     * 导出查询，不计算规则
     */
    public List<BGCell> export(long reportId, List<QueryRequest> requests){
        log.info(StrUtils.format("export,reportId: {},requests size: {}", reportId,  requests.size()));
        Long modelId = requests.get(0).getModelId();
        RuleTemplateInfo ruleTemplateInfo=new RuleTemplateInfo(modelId,reportId);
        ruleTemplateInfo.setCheckBindRuleToTemplate(false);
        return reportQuery(ruleTemplateInfo,Collections.emptyList(), requests);
    }

    /**
     * 计算规则以后取数
     *
     * @param ruleTemplateInfo 规则模板信息
     * @param rules 公式列表
     * @param requests 请求参数
     */
    public List<BGCell> reportQuery(RuleTemplateInfo ruleTemplateInfo,List<RuleDto> rules, List<QueryRequest> requests) {
        Long templateId= ruleTemplateInfo == null ? null : ruleTemplateInfo.getTemplateId();
        // A template-level switch can clear the rule list, and it also suppresses the binding
        // check below.
        boolean runRuleBoolean = TemplateParamUtils.getRunRuleBoolean(templateId);
        if(!runRuleBoolean){
            rules = Collections.emptyList();
        }

        Long modelId = requests.get(0).getModelId();
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);

        Map<String, String> bpMemberYearMap = modelCache.getBpMemberYearMap();
        // Null template info counts as asking for the binding check.
        boolean checkBindRuleToTemplate = ruleTemplateInfo == null || ruleTemplateInfo.isCheckBindRuleToTemplate();
        if(checkBindRuleToTemplate && runRuleBoolean){
            // 计算规则时需要检查绑定规则缓存
            Long bizModelId = modelCache.getBusModelByDataSet(requests.get(0).getDatasetId());
            this.checkBindRuleToTemplate(modelId,bizModelId, templateId);
        }

        Stats stats = new Stats("reportQuery");
        List<Long> ruleIds = rules.stream().map(RuleDto::getId).collect(Collectors.toList());
        stats.appendMessage(StrUtils.format("bizruleIds: {},request size: {}", ruleIds, requests.size()));
        StatItem filterPermRead = stats.createStatItem(StrUtils.format("filterPermRead,request size: {}", requests.size()));
        // 过滤掉没有查权限的请求
        requests = AlgoCalcUtils.filterPermRead(requests, modelCache);
        filterPermRead.close();

        if (requests.isEmpty()) {//说明为空了，没有数据
            stats.appendMessage("all request is empty");
            log.info(stats.toString("budget-olap-log:"));
            return Collections.emptyList();
        }

        // Options already on a request are reused and changed in place: rule filtering is turned
        // off and the view map is normalised.
        requests.forEach(request -> {
            Options options = request.getOptions();
            if (options == null) {
                options = new Options();
                request.setOptions(options);
            }
            options.setNeedFilterRule(false);
            // 特殊处理视图
            this.dealSpecialViewMap(request, modelCache, options);
        });

        // 校验请求维度
        for (QueryRequest request : requests) {
            Long bizModelId = request.getDatasetId();
            List<Dimension> dimensionList = modelCache.getDimensionList(bizModelId);
            // Here a failed dimension check throws out of the whole query, unlike getFloatMember,
            // which skips the request.
            OlapManager.getInstance().checkDimension(request.getMemberInfo(),dimensionList);
        }

        // Rules run in graph order, one pass per set of nodes with no incoming edge. Each changed
        // result triggers calcChain straight away, before the next request, so later rules read
        // updated data.
        if (!rules.isEmpty()) {
            MutableGraph<Long> graph = RuleGraphUtils.buildDagGraph(rules);
            while (!graph.nodes().isEmpty()) {
                Set<Long> zeroNodes = graph.nodes().stream().filter(e -> graph.inDegree(e) == 0).collect(Collectors.toSet());
                if (CollectionUtils.isNotEmpty(zeroNodes)) {
                    List<RuleDto> zeroRules = rules.stream().filter(e -> zeroNodes.contains(e.getId())).collect(Collectors.toList());
                    boolean isChange = false;
                    for (RuleDto ruleDto : zeroRules) {

                        for (QueryRequest request : requests) {
                            Options options=request.getOptions();
                            // Every request's options get the model's budget-period year map
                            // before calculating.
                            options.setBpMemberYearMap(bpMemberYearMap);
                            List<BGCell> changedCells= calcRule(ruleDto, request, options,modelCache);
                            //对修改会影响的链条后续节点，进行计算刷新
                            if (!changedCells.isEmpty()) {
                                isChange = true;
                                calcChain(ruleTemplateInfo, modelCache, request, changedCells,options);
                                // Clears the list after the chain call has been dispatched with
                                // it.
                                changedCells.clear();
                            }

                        }
                        graph.removeNode(ruleDto.getId());
                    }
                    // isChange is reset on each pass, so one operation log entry is written for
                    // each pass that changed data.
                    if(isChange){
                        //可能是批量的
                        MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("规则计算","AbstractOlapServiceCaller_11", "epm-eb-olap");
                        MultiLangEnumBridge opDescBridge = new MultiLangEnumBridge("报表刷新计算","AbstractOlapServiceCaller_13", "epm-eb-olap");

                        OperationLogUtil.log("bgmd", "eb_bizruleset", "reportQuery", "reportQuery",opNameBridge, opDescBridge,null );
                    }

                }
            }
        }
        //取最新的计算结果
        List<BGCell> cells = Lists.newArrayListWithExpectedSize(100);
        for (QueryRequest request : requests) {
            List<BGCell> dbCells = OlapManager.getInstance().queryList(request);
            //过滤数据权限
            cells.addAll(AlgoCalcUtils.filterPermRead(dbCells, request.getDatasetId(),request.getViewMap(), modelCache));
        }
        // 按参数执行报错重算
        boolean retryerrorcalc = ParamQueryServiceHelper.getBoolean(modelId,ParamEnum.BG041);
        if(retryerrorcalc){
            RuleRetryService.getInstance().retryErrorCalc(modelId,modelCache);
        }
        log.info(stats.toString("budget-olap-log:"));
        return cells;
    }

    /**
     * Does nothing when parameter BG076 is false. Otherwise it checks two cache keys for the
     * business model, and either one can stop the operation.
     */
    public void checkBindRuleToTemplate(Long modelId, Long bizModelId, Long templateId) {
        if(BooleanUtils.isFalse(ParamQueryServiceHelper.getBoolean(modelId, ParamEnum.BG076))){
            return ;
        }
        String cacheKey = "CACHE_BIND_RULE_TO_TEMPLATE_" + bizModelId;
        this.checkBindRuleToTemplateByCacheKey(templateId, cacheKey);
        String cacheKey2 = "CACHE_BIND_RULE_TO_APPLY_TEMPLATE_" + bizModelId;
        this.checkBindRuleToTemplateByCacheKey(templateId, cacheKey2);
    }

    /**
     * A cache value equal to the key itself blocks every template of the business model. Any other
     * value is a comma-separated list of template ids. For example, with "101,205" cached,
     * template 205 throws and template 300 passes. An absent value, or a null or empty templateId,
     * passes unless the whole model is blocked.
     */
    public void checkBindRuleToTemplateByCacheKey(Long templateId, String cacheKey) {
        String cache = Cache.get().get(cacheKey);
        if(StringUtils.isNotEmpty(cache)){
            if(cache.equals(cacheKey)){
                throw new KDBizException(ResManager.loadKDString("业务规则正在发布中，为保证数据的准确性，请5分钟后再试。",
                    "RuleExecutionService_3", "epm-eb-business"));
            }
            String[] split = cache.split(",");
            Set<String> templateStrSet = Arrays.stream(split).collect(Collectors.toSet());
            if(IDUtils.isNotEmptyLong(templateId) && templateStrSet.contains(IDUtils.toString(templateId))){
                throw new KDBizException(ResManager.loadKDString("业务规则正在发布中，为保证数据的准确性，请5分钟后再试。",
                    "RuleExecutionService_3", "epm-eb-business"));
            }
        }
    }

    /**
     * 数据发生变化，重新计算与变化的行相关的规则
     */
    private void calcChain(RuleTemplateInfo ruleTemplateInfo, IModelCacheHelper modelCache, QueryRequest request,
                           List<BGCell> changedCells, Options options) {
        // The request must carry an Entity dimension with at least one member. Only the first
        // member from the set's iterator becomes the current entity.
        Map<String, Long> viewMap = request.getViewMap();
        Set<String> entityNumberSet = request.getMemberInfo().get(SysDimensionEnum.Entity.getNumber());
        Long currentEntityId = modelCache.getMember(SysDimensionEnum.Entity.getNumber(), viewMap.get(SysDimensionEnum.Entity.getNumber()),
                entityNumberSet.iterator().next()).getId();
        // templateScope starts empty and receives the request's member info through mergeMap.
        Map<String, Set<String>> templateScope=Maps.newHashMap();
        kd.epm.eb.common.utils.MapUtils.mergeMap(request.getMemberInfo(),templateScope);
        // The shared template info is changed in place, so each call overwrites the entity and
        // scope set by the previous one.
        if (ruleTemplateInfo != null) {
            ruleTemplateInfo.setCurrentEntityId(currentEntityId);
            ruleTemplateInfo.setTemplateScope(templateScope);
        }

        // Analysis requests run the chain as ANALYSIS, and all others as REFRESH.
        RuleExecuteTypeEnum ruleExecuteType = RuleExecuteTypeEnum.REFRESH;
        if (options != null && options.getUseAnalysis()) {
            ruleExecuteType = RuleExecuteTypeEnum.ANALYSIS;
        }

        String appId = "eb";
        // The target app id comes from the BCS_SERVICE_APPID parameter, with "eb" as the fallback.
        String _appId = ParamServiceHelper.queryParam("BCS_SERVICE_APPID", appId);
        if (options == null) {
            options = new Options();
        }
        options.setViewMap(request.getViewMap());
        DispatchServiceHelper.invokeBizService("epm", _appId, "RuleExecutionService",
                "executeRuleChain", new Object[]{ruleTemplateInfo, request.getDatasetId(), modelCache.getModelobj().getId(),
                        changedCells, ruleExecuteType.getType(), options});
    }

    /**
     * 计算一个公式
     */
    private List<BGCell> calcRule(RuleDto ruleDto, QueryRequest request, Options options, IModelCacheHelper modelCache) {
        Map<String, Set<String>> reqScope = request.getMemberInfo();
        Map<String, Long> viewMap = request.getViewMap();
        Long datasetId = request.getDatasetId();
        CalcBizTemplate calcBizTemplate = CalcBizTemplate.newInstance();
        calcBizTemplate.setReturnChangeData(true);
        List<BGCell> calcCells=Lists.newArrayList();
        //求交集 取小的范围
        Map<String, Set<String>> calcMap = new HashMap<>(reqScope.size());
        Map<String, Set<String>> leftMembers = ruleDto.getLeftMembers();
        for (Map.Entry<String, Set<String>> entry : reqScope.entrySet()) {
            String dimNumber = entry.getKey();
            Set<String> ruleScope = leftMembers.get(dimNumber);
            if (CollectionUtils.isEmpty(ruleScope)) {
                calcMap.put(dimNumber, entry.getValue());
            } else {
                Set<String> intersection = new HashSet<>(ruleScope);
                intersection.retainAll(entry.getValue());
                if(intersection.isEmpty()){
                    return Collections.emptyList();
                }
                calcMap.put(dimNumber, new HashSet<>(intersection));
            }
        }
        // Counts the cells in the scope as the product of the set sizes, using BigInteger so it
        // cannot overflow. For example, 100 entities × 50 accounts × 12 periods = 60000, which is
        // at least 10000 and enters the narrowing branch.
        BigInteger sum = kd.epm.eb.common.utils.MapUtils.calcDescartes(calcMap);
        //大宽表优化 大于1万数据 且非OLAP计算时优化
        CheckResult checkRes = CheckRuleSimpleUtils.check(modelCache, ruleDto);
        // The OlapCalc result always skips narrowing. Any other result narrows only when the scope
        // has at least 10000 cells.
        if(CheckResult.OlapCalc != checkRes && BigInteger.valueOf(10000L).compareTo(sum) <= 0){
            log.info("大宽表范围优化start");
            List<String[]> rowRelList = new ArrayList<>(10);
            List<String[]> colRelList = new ArrayList<>(10);
            // Only AlgoCalc narrows the scope. Other results reach doService with calcMap
            // unchanged.
            if(CheckResult.AlgoCalc == checkRes){//算法计算才进行优化
                List<String> reportRowMemberRelDims = request.getRowMemberRelDims();
                List<String> reportColMemberRelDims = request.getColMemberRelDims();
                if(CollectionUtils.isNotEmpty(reportRowMemberRelDims)){
                    log.info("行列维度优化");
                    // A row relation is kept only when each of its members is in calcMap for the
                    // matching row dimension, so every row dimension must be a key of calcMap.
                    for (String[] row : request.getRowMemberRelList()) {
                        boolean contain = true;
                        for(int i = 0; i < row.length; i++){
                            if(!calcMap.get(reportRowMemberRelDims.get(i)).contains(row[i])){
                                contain = false;
                                break;
                            }
                        }
                        if(contain){
                            rowRelList.add(row);
                        }
                    }
                    // Duplicates are removed by array content, keeping the first. The result comes
                    // out of a HashMap, so the original order is lost.
                    rowRelList = rowRelList.stream().collect(Collectors.collectingAndThen(
                        Collectors.toMap(Arrays::toString, array -> array, (array1, array2) -> array1),
                        map -> new ArrayList<>(map.values())
                    ));
                    if(rowRelList.isEmpty()){
                        log.info("行维成员关系为空，不计算");
                        return calcCells;
                    }
                    //计算成员关系最大集合
                    Map<String, Set<String>> relMap = kd.epm.eb.common.utils.MapUtils.relRowToMap(rowRelList,reportRowMemberRelDims);
                    calcMap.putAll(relMap);
                    //标识为维度行
                    rowRelList.add(0, reportRowMemberRelDims.stream().map(e -> modelCache.getDimension(e).getShortNumber()).toArray(String[]::new));
                    if(CollectionUtils.isNotEmpty(reportColMemberRelDims)){
                        // Column relations are checked against calcMap after it has been narrowed
                        // by the row relations.
                        for (String[] row : request.getColMemberRelList()) {
                            boolean contain = true;
                            for(int i = 0; i < row.length; i++){
                                if(!calcMap.get(reportColMemberRelDims.get(i)).contains(row[i])){
                                    contain = false;
                                    break;
                                }
                            }
                            if(contain){
                                colRelList.add(row);
                            }
                        }
                        colRelList = colRelList.stream().collect(Collectors.collectingAndThen(
                            Collectors.toMap(Arrays::toString, array -> array, (array1, array2) -> array1),
                            map -> new ArrayList<>(map.values())
                        ));
                        if(colRelList.isEmpty()){
                            log.info("列维成员关系为空，不计算");
                            return calcCells;
                        }
                        Map<String, Set<String>> colMap = kd.epm.eb.common.utils.MapUtils.relRowToMap(colRelList,reportColMemberRelDims);
                            calcMap.putAll(colMap);
                        colRelList.add(0, reportColMemberRelDims.stream().map(e -> modelCache.getDimension(e).getShortNumber()).toArray(String[]::new));
                    }
                    log.info("成员关系维度【" + reportRowMemberRelDims + "】，行成员关系数量：" + rowRelList.size() + "，列成员关系数量：" + colRelList.size());
                    options.setHasDimHead(true);
                }else{
                    // 获取成员关系
                    log.info("algo 成员关系优化");
                    // Without row relation dimensions, PageUtil narrows calcMap from the model's
                    // member relations instead.
                    PageUtil.getOlapRelationPage(calcMap,ruleDto,modelCache, 1, options.getBpMemberYearMap());
                }
            }
            log.info("大宽表范围优化end");
            // If narrowing leaves no dimensions, the rule is not calculated and an empty list is
            // returned.
            if(MapUtils.isEmpty(calcMap)) {
                return calcCells;
            }
            AlgoCalcRequest calcRequest = new AlgoCalcRequest(modelCache.getModelobj().getId(), datasetId, viewMap, calcMap, Lists.newArrayList(ruleDto),options);
            // The relation lists are attached only when row relations exist, and the column list
            // may then be empty apart from having no header.
            if(!rowRelList.isEmpty()){//有行成员关系必为算法计算
                calcRequest.setMemberInfo(calcMap);
                calcRequest.setRowMemberRelDims(request.getRowMemberRelDims());
                calcRequest.setRowMemberRelList(rowRelList);
                calcRequest.setColMemberRelDims(request.getColMemberRelDims());
                calcRequest.setColMemberRelList(colRelList);
            }
            return calcBizTemplate.doService(calcRequest);
        }else{
            AlgoCalcRequest calcRequest = new AlgoCalcRequest(modelCache.getModelobj().getId(), datasetId, viewMap, calcMap, Lists.newArrayList(ruleDto),options);
            return calcBizTemplate.doService(calcRequest);
        }
    }

    /**
     * An empty view map is replaced by the dataset's views, and the analysis flag is left as it
     * is. Otherwise each key is cut at its first "_", so "Entity_2" becomes "Entity", and analysis
     * view is turned on. If two keys reduce to the same dimension, the one iterated last wins.
     */
    private void dealSpecialViewMap(QueryRequest request, IModelCacheHelper modelCache, Options options) {
        Map<String, Long> viewMap = request.getViewMap();
        if (MapUtils.isEmpty(viewMap)) {
            request.setViewMap(modelCache.getViewsByDataSet(request.getDatasetId()));
        } else {
            Map<String, Long> newViewMap = new HashMap<>(16);
            for (Map.Entry<String, Long> entry : viewMap.entrySet()) {
                String key = entry.getKey();
                if (key.contains("_")) {
                    String[] s = key.split("_");
                    newViewMap.put(s[0], entry.getValue());
                } else {
                    newViewMap.put(key, entry.getValue());
                }
            }
            request.setViewMap(newViewMap);
            options.setAnalysisView(true);
        }
    }

    /**
     * 报表保存
     *
     * @param ruleTemplateInfo 公式模板信息
     * @param requests 请求参数
     */
    public List<BGCell> reportSave(RuleTemplateInfo ruleTemplateInfo,List<SaveRequest> requests) {
        Long templateId= ruleTemplateInfo == null ? null : ruleTemplateInfo.getTemplateId();
        log.info(StrUtils.format("reportSave,reportId: {},requests: {}", templateId, requests.toString()));
        Stats stats = new Stats("reportSave");
        Long modelId = requests.get(0).getModelId();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        Long bizModelId = modelCacheHelper.getBusModelByDataSet(requests.get(0).getDatasetId());
        checkBindRuleToTemplate(modelId,bizModelId, templateId);

        SaveBizTemplate saveBizTemplate = SaveBizTemplate.newInstance();
        OlapWriteOption writeOption = new OlapWriteOption();
        // Permission validation for the whole save is set from the first request only.
        writeOption.setValidPerm(requests.get(0).isValidPerm());
        saveBizTemplate.setOlapWriteOption(writeOption);

        List<BGCell> allChangedCells = new ArrayList<>(16);
        boolean saveZero = ParamQueryServiceHelper.getBoolean(modelId,ParamEnum.BG082);//是否存储0
        for (SaveRequest request : requests) {
            StatItem doSave = stats.createStatItem("do Save");
            // Each request gets fresh Options, replacing any it carried, with its view map and the
            // BG082 store-zero setting.
            Options options=new Options();
            options.setViewMap(request.getViewMap());
            options.setSaveZero(saveZero);
            request.setOptions(options);
            List<BGCell> changedCells = saveBizTemplate.doService(request);
            doSave.close();

            StatItem executeRuleChain = stats.createStatItem("do executeRuleChain");
            if (!changedCells.isEmpty()) {
                String appId = "eb";
                String _appId = ParamServiceHelper.queryParam("BCS_SERVICE_APPID", appId);
                this.executeRuleChain(ruleTemplateInfo, modelId, request, changedCells, _appId,options);
            }
            executeRuleChain.close();
            allChangedCells.addAll(changedCells);
        }
        log.info(stats.toString("budget-olap-query:"));
        return allChangedCells;
    }


    /**
     * 执行公式计算服务
     *
     * @param ruleTemplateInfo 公式模板信息
     * @param modelId 模型id
     * @param request 请求参数
     * @param changedCells 更改的单元格
     * @param _appId 应用id
     */
    private void executeRuleChain(RuleTemplateInfo ruleTemplateInfo, Long modelId, SaveRequest request,
        List<BGCell> changedCells, String _appId,Options options) {
        DispatchServiceHelper.invokeBizService("epm", _appId, "RuleExecutionService",
                "executeRuleChain", new Object[]{ruleTemplateInfo, request.getDatasetId(), modelId, changedCells
            , RuleExecuteTypeEnum.DEPEN.getType(), options });
    }



}
