/*
 * Turns rows from an external source into budget cells and writes them into the model's OLAP
 * dataset. It is the abstract base for data-input integrations. init loads the dataset's dimension
 * order and views, overlays scheme-specific views, and can delete existing data for the mapped
 * members before any row is converted. coverToEbData maps each row dimension by dimension through
 * convertMember and getConfigNumber, lets the subclass build cells in selToKdCell, checks text
 * length and write permission, and stores the cells in the custom context. saveData must run after
 * it: it reads those cells back and splits them between an overwriting save and an incremental
 * save.
 */
package kd.epm.eb.business.dataintegration.service.handler;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.business.dataintegration.entity.AbstractDataIntegration;
import kd.epm.eb.business.dataintegration.entity.DataIntegration;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationDimMap;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationMetricMap;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationQuery;
import kd.epm.eb.business.dataintegration.entity.ExecuteCondition;
import kd.epm.eb.business.dataintegration.entity.FieldValCoverResult;
import kd.epm.eb.business.dataintegration.entity.IntegrationDimMapGroup;
import kd.epm.eb.business.dataintegration.entity.IntegrationRange;
import kd.epm.eb.business.dataintegration.entity.MemberMapPPO;
import kd.epm.eb.business.dataintegration.entity.context.IntegrationContext;
import kd.epm.eb.business.dataintegration.entity.context.IntegrationCusContext;
import kd.epm.eb.business.easupgrade.utils.IntegrationLogHelper;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.dataintegration.DataIntegrationGetValType;
import kd.epm.eb.common.elasticsearch.OlapDataAuditEventEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.olapdao.OlapWriteOption;
import kd.epm.eb.common.olapdao.SaveDataContext;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.membPerm.DimMemberPermChecker;
import kd.epm.eb.common.permission.membPerm.MemberItem;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.olap.api.base.IKDValue;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.service.AlgoCalcUtils;
import kd.epm.eb.olap.service.OlapManager;
import kd.epm.eb.olap.service.request.SaveRequest;
import kd.epm.epbs.business.log.trace.OlapTraceServiceHelper;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * 数据输入集成数据处理handler
 *
 */
abstract class DataInIntegrationHandler extends DataIntegrationHandler {

    /**
     * 实际的维度列表
     */
    private List<Dimension> ebDimList;
    /**
     * 数据集的维度视图id
     */
    private Map<String, Long> dimViewMap;

    /**
     * 排重用
     */
    private Map<String, MemberIndex> memberIndexes = new HashMap<>(2);

    /**
     * Built lazily on the first permission check and reused for every later row and batch on this
     * handler. It therefore keeps the dimension list and user it was created with.
     */
    private DimMemberPermChecker permChecker;


    /**
     * Sets up the handler state in a fixed order: parent initialisation, dimension list, views,
     * optional deletion of old data. Deletion therefore happens once, before any source row is
     * converted.
     */
    @Override
    public IntegrationCusContext init(IntegrationContext globalContext) {
        // Runs before anything below reads getDataIntegration or getModelCacheHelper.
        super.init(globalContext);

        IModelCacheHelper modelCacheHelper = this.getModelCacheHelper();
        // The order of this list fixes the slot of each dimension in dimMemberNums and the metric
        // index that coverToEbData passes to selToKdCell.
        this.ebDimList = modelCacheHelper.getDimensionList(getDataIntegration().getDatasetid());
        this.dimViewMap = modelCacheHelper.getViewsByDataSet(getDataIntegration().getDatasetid());
        List<DataIntegrationQuery> filters = globalContext.getExecuteCondition().getFilters();
        // Scheme views overwrite dataset views that have the same dimension number. A null or
        // empty result leaves the dataset views untouched.
        Map<String, Long> schemeDimviewMap = getSchemeDimviewMap(this.getDataIntegration(),filters);
        if (schemeDimviewMap != null && !schemeDimviewMap.isEmpty()){
            dimViewMap.putAll(schemeDimviewMap);
        }
        // Deletion runs here, so any data it removes is gone before the new cells are saved.
        checkAndDelOldData(globalContext);
        return new IntegrationCusContext();
    }

    /**
     * 别的方案取值视图id
     */
    public Map<String, Long> getSchemeDimviewMap(AbstractDataIntegration dataIntegration, List<DataIntegrationQuery> filters) {
        // The default hook returns null, which means no view override. Subclasses can return
        // getCommonView instead.
        return null;
    }

    /**
     * Collects a view per dimension from the integration ranges. Example: range "Entity" of type
     * SCHEME whose first member condition has view 7 yields Entity→7. Range "Period" of type
     * CONDITION yields the view of the filter on "Period", but only if that filter has a non-null
     * view id.
     */
    @NotNull
    protected HashMap<String, Long> getCommonView(AbstractDataIntegration dataIntegration, List<DataIntegrationQuery> filters) {
        List<IntegrationRange> integrationRanges = dataIntegration.getIntegrationRanges();
        HashMap<String, Long> filterViewMap = new HashMap<>(16);
        // Indexes the runtime filters by dimension number. A later filter on the same dimension
        // replaces an earlier one.
        if (CollectionUtils.isNotEmpty(filters)) {
            for (DataIntegrationQuery filter : filters) {
                if (IDUtils.isNotNull(filter.getViewId())) {
                    filterViewMap.put(filter.getDimNumber(), filter.getViewId());
                }
            }
        }
        HashMap<String, Long> resultMap = new HashMap<>(16);
        if (CollectionUtils.isNotEmpty(integrationRanges)) {
            for (IntegrationRange integrationRange : integrationRanges) {
                if (DataIntegrationGetValType.SCHEME == integrationRange.getGetValType() && StringUtils.isNotEmpty(integrationRange.getDimNumber())) {
                    List<MemberCondition> rangeMembers = integrationRange.getRangeMembers();
                    if (CollectionUtils.isNotEmpty(rangeMembers)) {
                        // Only the first range member's view is used. Later range members of the
                        // same dimension are ignored.
                        MemberCondition memberCondition = rangeMembers.get(0);
                        if (IDUtils.isNotNull(IDUtils.toLong(memberCondition.getViewId()))) {
                            resultMap.put(integrationRange.getDimNumber(), IDUtils.toLong(memberCondition.getViewId()));
                        }
                    }
                } else if (DataIntegrationGetValType.CONDITION == integrationRange.getGetValType() && StringUtils.isNotEmpty(integrationRange.getDimNumber())) {
                    if (filterViewMap.containsKey(integrationRange.getDimNumber())) {
                        resultMap.put(integrationRange.getDimNumber(),filterViewMap.get(integrationRange.getDimNumber()));
                    }
                }
            }
        }
        return resultMap;
    }

    /**
     * 清除旧的数据
     */
    protected void checkAndDelOldData(IntegrationContext globalContext) {
        // Whether or not deletion runs, a text describing the outcome is written to the main log's
        // delete-info field at the end.
        ExecuteCondition executeCondition = globalContext.getExecuteCondition();
        String delDataInfo = null;
        if (executeCondition.isDelOldData()) {
            try {
                AbstractDataIntegration dataIntegration = getDataIntegration();
                Set<String> metricMembers = new HashSet<>(16);
                //其它的为成员
                Map<String, Set<String>> memberMap = new HashMap<>(16);
                List<IntegrationDimMapGroup> dimMapGroups = dataIntegration.getDimMapGroups();
                // Gathers the members fixed in the dimension mappings. Metric members go into one
                // set; every other dimension gets its own set, and duplicates collapse.
                for(IntegrationDimMapGroup mapGroup : dimMapGroups ){
                    for(DataIntegrationDimMap dataIntegrationDimMap:mapGroup.getMemberMaps()){
                        String dimNumber = dataIntegrationDimMap.getDimtarget();
                        String dimmember = dataIntegrationDimMap.getDimmembnum();
                        if (StringUtils.isNotEmpty(dimmember)) {
                            if(StringUtils.equals(SysDimensionEnum.Metric.getNumber(),dimNumber)){
                                metricMembers.add(dimmember);
                            }else {
                                memberMap.computeIfAbsent(dimNumber, key -> new HashSet<>(16)).add(dimmember);
                            }
                        }
                    }
                }
                //写入值条件
                for (Map.Entry<String, List<Member>> entry : this.getMemberFilters().entrySet()) {
                    String dimNumber = entry.getKey();
                    Set<String> memberSet = new HashSet<>(16);
                    entry.getValue().forEach(member -> memberSet.add(member.getNumber()));
                    if(StringUtils.equals(SysDimensionEnum.Metric.getNumber(),dimNumber)){
                        metricMembers = memberSet;
                    }else {
                        memberMap.put(dimNumber,memberSet);
                    }
                }

                // When metric mappings exist, their targets take precedence over both sources
                // above for the metrics to delete.
                if (dataIntegration instanceof DataIntegration) {
                    List<DataIntegrationMetricMap> metMapList = ((DataIntegration) dataIntegration).getMetMapList();
                    if(!metMapList.isEmpty()){
                        metricMembers = metMapList.stream().map(DataIntegrationMetricMap::getMetrictarget).collect(Collectors.toSet());
                    }
                }

                String loginIp = RequestContext.getOrCreate().getLoginIP();
                RequestContext.getOrCreate().setLoginIP(loginIp);
                // Issues one delete per metric with the same member map for the other dimensions.
                // An empty metric set deletes nothing, but the logged condition is still written.
                for (String metric : metricMembers) {
                    ShrekOlapServiceHelper.deleteData(this.getModelId(), dataIntegration.getDatasetid(), memberMap, metric);
                }

                // Copies the map so that adding the metric entry, only for the log text, does not
                // change memberMap.
                Map<String, Set<String>> deleteMemberMap = new HashMap<>(memberMap);
                deleteMemberMap.put(SysDimensionEnum.Metric.getNumber(),metricMembers);
                delDataInfo = ResManager.loadResFormat("删除条件：%1。", "DataIntegrationDataService_12", "epm-eb-business", JSON.toJSONString(deleteMemberMap));
            } catch (Exception e) {
                // Any failure is caught. Initialisation continues, and the message is recorded in
                // the delete info instead of being thrown.
                log.error("checkAndDelOldData", e);
                delDataInfo = ResManager.loadResFormat("删除失败：%1", "DataIntegrationDataService_13", "epm-eb-business", e.getMessage());
            }
        } else {
            delDataInfo = ResManager.loadKDString("不删除", "DataIntegrationDataService_16", "epm-eb-business");
        }
        IntegrationLogHelper.updateLogInfo(this.getMainLogId(), new String[]{"fdeletedatainfo"}, new Object[]{delDataInfo});
    }

    /**
     * 将外部数据转为字段映射的目标单元格，也就是EB维度的成员，金额等
     */
    public List<IKDCell> coverToEbData(IntegrationContext globalContext, IntegrationCusContext param) {
        // Resets the count first, so a call with null source rows reports zero target rows and an
        // empty list.
        param.setTargetRowCount(0);
        List<IKDCell> allCells = new ArrayList<>(16);
        List sourceDataRows = param.getSourceRowData();
        if (sourceDataRows == null) {
            return allCells;
        }
        int targetRowCount = 0;  // 总存储条目
        List<Dimension> ebDimList = this.getEbDimList();
        Map<String, Long> viewMap = this.getDimViewMap();
        int metricIndex = -1;
        Dimension metricDim = null;
        // Locates the metric dimension's position in dataset order. If there is none, metricIndex
        // stays -1 and metricDim stays null.
        for (int index = 0; index < ebDimList.size(); index++) {
            if (SysDimensionEnum.Metric.getNumber().equals(ebDimList.get(index).getNumber())) {
                metricIndex = index;
                metricDim = ebDimList.get(index);
                break;
            }
        }
        // 明细存储、非明细存储
        Pair<Boolean, Boolean> storeResult = isNoLeafStorage();
        boolean isLeafStore = storeResult.p1;
        boolean isNoLeafStorage = storeResult.p2;
        Map<Long, MemberMapPPO> srcDimMemberMapperMap = this.getMemberMap();
        List<IKDCell> cells = new ArrayList<>(16);
        Long datasetId = getDataIntegration().getDatasetid();
        // 各维度的目标成员
        String[] dimMemberNums = null;
        boolean match;
        // The label lets a bypassed dimension skip the rest of the row from inside the dimension
        // loop.
        rowLoop:
        for (Object row : sourceDataRows) {
            match = true;
            boolean hasNoLeafMember = false;
            // A validation error marks the row as unmatched, but the error is still logged below.
            String errMsg = validateRow(row, param);

            // 先判断是否有错误信息
            if (errMsg != null) {
                match = Boolean.FALSE;
            } else {
                // The cell list is reused across rows. allCells keeps the references added for
                // earlier rows.
                cells.clear();
                // 存储维度所获取的成员
                dimMemberNums = new String[ebDimList.size()];
                int index = 0;
                FieldValCoverResult res;
                // A null group means no mapping applies to this row, and the row is logged as
                // unmatched.
                IntegrationDimMapGroup dimMap4Target = getDimMaps(row, param);
                if (dimMap4Target != null) {
                    //先取指标维度
                    for (Dimension dim : ebDimList) {
                        if (!SysDimensionEnum.Metric.getNumber().equals(dim.getNumber())) {
                            continue;
                        }
                        Long viewId = viewMap.get(dim.getNumber());
                        DataIntegrationDimMap dimMap = dimMap4Target.getMemberMapsMap().get(dim.getNumber());
                        if(dimMap != null){
                            // 按指标成员的存储方式确定明细/非明细存储
                            res = convertMember(dimMap4Target, dim, viewId, datasetId, srcDimMemberMapperMap, row, param,false, false);
                            if(res.getResultMember() != null){
                                isNoLeafStorage = res.getResultMember().isNoLeafStorage();
                                isLeafStore = !res.getResultMember().isNoLeafStorage();
                            }
                        }
                        break;
                    }
                    // 将行的维度名称转换为成员
                    for (Dimension dim : ebDimList) {
                        String ebDimNumber = dim.getNumber();
                        String targetDimMember = null;
                        Long viewId = viewMap.get(ebDimNumber);
                        DataIntegrationDimMap dimMap = dimMap4Target.getMemberMapsMap().get(ebDimNumber);
                        // A non-metric dimension without a mapping throws outside the per-row try
                        // block. This aborts the whole conversion, not just the row.
                        if (dimMap == null && !SysDimensionEnum.Metric.getNumber().equals(dim.getNumber())) {
                            throw new KDBizException(
                                    ResManager.loadKDString("体系维度发生变动，请重新配置维度映射。", "DataIntegrationDataService_4", "epm-eb-business"));
                        }
                        if(dimMap != null){
                            res = convertMember(dimMap4Target, dim, viewId, datasetId, srcDimMemberMapperMap, row, param, isNoLeafStorage, isLeafStore);
                            // A bypassed row is counted as passed and skipped without any detail
                            // log.
                            if(res.isByPass()) {//跳过整行
                                param.setPassCount(param.getPassCount() + 1);
                                continue rowLoop;
                            }
                            // 存在错误信息
                            if (res.getErrorMessage() != null && errMsg == null) {
                                errMsg = res.getErrorMessage();
                            }
                            // Any unresolved dimension drops the row. The remaining slots of
                            // dimMemberNums are left unfilled.
                            if(res.getResultMember() == null){
                                match =  Boolean.FALSE;
                                break;
                            }
                            if(!res.getResultMember().isLeaf()){
                                hasNoLeafMember = true;
                            }
                            targetDimMember = res.getResultMember().getNumber();
                        }
                        // The metric slot holds null when the metric dimension has no mapping.
                        // selToKdCell then has to supply the metric itself.
                        dimMemberNums[index++] = targetDimMember;
                    }
                }else{
                    errMsg = ResManager.loadKDString("该行数据未匹配上维度映射", "DataInIntegrationHandler_1", "epm-eb-business");
                    match =  Boolean.FALSE;
                }
            }
            // An error is logged even when the row still matched and goes on to become cells.
            if(errMsg != null){
                addDetailLog(errMsg, row, param);
            }
            if (!match) {
                continue;
            }
            // Any exception from cell building, the length check or the permission check is logged
            // against the row. The row's cells are then discarded.
            try {
                selToKdCell(cells, dimMemberNums, row, metricIndex, metricDim, param, hasNoLeafMember);

                // 校验字符串是否超长
                checkStrValLength(cells);
                // Permission is checked after the length check, so one bad value skips the row
                // before any permission lookup.
                checkCellDataPerm(globalContext, cells, ebDimList, viewMap);
                if(logAllMapData){
                    addDetailLog(null, row, cells, param);
                }
            } catch (Throwable e) {
                addDetailLog(e.getMessage(), row, param);
                continue;
            }
            // targetRowCount counts source rows that produced at least one cell, not the cells
            // themselves.
            allCells.addAll(cells);
            if (!cells.isEmpty()) {
                targetRowCount++;
            }
        }
        param.setTargetRowData(allCells);
        param.setTargetRowCount(targetRowCount);
        return allCells;
    }

    /**
     * The default reports neither leaf nor non-leaf storage. Non-leaf members are then neither
     * rejected with an error nor kept.
     */
    protected Pair<Boolean, Boolean> isNoLeafStorage(){
        return Pair.onePair(Boolean.FALSE, Boolean.FALSE);
    }

    /**
     * Resolves one dimension's target member for a row. It returns a bypass result, or a member
     * (possibly null) with an optional error. With isStoreLeaf, a non-leaf member produces an
     * error. Without isStoreNoLeaf, a non-leaf member is discarded.
     */
    protected FieldValCoverResult convertMember(IntegrationDimMapGroup dimMapGroup, Dimension dim, Long viewId, Long datasetId, Map<Long,MemberMapPPO> srcDimMemberMapperMap, Object row, IntegrationCusContext param, boolean isStoreNoLeaf, boolean isStoreLeaf){
        DataIntegrationDimMap dimMap = dimMapGroup.getMemberMapsMap().get(dim.getNumber());
        String ebDimNumber = dim.getNumber();
        String targetDimMember = null;
        String errMsg = null;
        Member member = null;
        String sourceField = dimMap.getDimsource();
        // With no source field, the mapping's fixed member number is used for every row.
        if (StringUtils.isBlank(sourceField)) {
            targetDimMember = dimMap.getDimmembnum();
            member = dim.getMember(viewId, targetDimMember);
            // An account member must also belong to this integration's dataset. Otherwise it is
            // treated as missing.
            if (member == null || (SysDimensionEnum.Account.getNumber().equals(ebDimNumber) && !datasetId.equals(member.getDatasetId()))) {
                errMsg = ResManager.loadResFormat("指定的维度成员不存在或非明细,维度：%1,成员：%2。","DataIntegrationDataService_19","epm-eb-business",new Object[]{ebDimNumber, targetDimMember});
                member = null;
            }else{
                if(!member.isLeaf()){
                    //收集忽略值
                    if(isStoreLeaf){
                        errMsg = ResManager.loadResFormat("指定的维度成员不存在或非明细,维度：%1,成员：%2。","DataIntegrationDataService_19","epm-eb-business",new Object[]{ebDimNumber,targetDimMember});
                    }
                    if(!isStoreNoLeaf){
                        member = null;
                    }
                }
            }
        } else {
            // p1 is the field that matched and p2 its value. Both feed the range check and the
            // mapping lookups.
            Pair<String, String> sourceValPair = getFieldValueNotNull(row, param, sourceField);
            String sourceVal = sourceValPair.p2;
            String matchField = sourceValPair.p1;
            //元素内容不在范围内的跳过
            if(!checkFieldValOnRange(matchField, sourceVal, dimMapGroup, dim)){
                return new FieldValCoverResult(null, null, true);
            }
            MemberMapPPO memberMapPPO = srcDimMemberMapperMap.get(dimMap.getDimmembmapid());
            targetDimMember = getConfigNumber(dimMap, memberMapPPO, row, param, sourceValPair);
            // With no configured target, the source value itself is tried as a member number.
            // Example: value "1001" with no member mapping looks up member "1001" in the view.
            if (StringUtils.isBlank(targetDimMember)) {
                if(canMapValByNumber(matchField, sourceVal, memberMapPPO)){
                    member = dim.getMember(viewId, sourceVal);
                }
            } else {
                member = dim.getMember(viewId, targetDimMember);
            }
            if (member == null || (SysDimensionEnum.Account.getNumber().equals(ebDimNumber) && !datasetId.equals(member.getDatasetId()))) {
                errMsg = ResManager.loadResFormat("维度成员没有匹配上或非明细,目标维度：%1,源字段值：%2","DataIntegrationDataService_5","epm-eb-business",new Object[]{ebDimNumber,sourceVal});
                member = null;
            }else{
                if(!member.isLeaf()){
                    //收集忽略值
                    if(isStoreLeaf){
                        errMsg = ResManager.loadResFormat("维度成员没有匹配上或非明细,目标维度：%1,源字段值：%2","DataIntegrationDataService_5","epm-eb-business",new Object[]{ebDimNumber,sourceVal});
                    }
                    if(!isStoreNoLeaf){
                        member = null;
                    }
                }
            }

        }
        return new FieldValCoverResult(member, errMsg, false);
    }

    /**
     * 子类可根据需要重写，维度的取值范围限制
     */
    protected boolean checkFieldValOnRange(String fieldName, String fieldVal, IntegrationDimMapGroup dimMapGroup, Dimension dimension) {
        return true;
    }

    /**
     * 行校验，业务系统可根据需要重写
     *
     * @return 错误信息，null表示验证通过，继续往下
     */
    protected String validateRow(Object rowData, IntegrationCusContext cusContext) {
        /**
         * 默认没有自定义校验
         */
        return null;
    }

    /**
     * 校验单元格维度组合的写权限
     */
    private void checkCellDataPerm(IntegrationContext globalContext, List<IKDCell> cells, List<Dimension> ebDimList, Map<String, Long> viewMap) {
        // Does nothing unless the execution condition asks for member-permission filtering.
        ExecuteCondition executeCondition = globalContext.getExecuteCondition();
        if (executeCondition.isFilterMemberPerm()) {
            List<String> dimNumList = ebDimList.stream().map(BaseCache::getNumber).collect(Collectors.toList());
            // The checker is created once, using the dimension numbers in the order of the first
            // call.
            if (this.permChecker == null) {
                this.permChecker = DimMembPermHelper.getPermChecker(executeCondition.getModelId(), executeCondition.getBizModelId(), dimNumList, UserUtils.getUserId(), DimMembPermType.WRITE);
            }
            // When the user holds all permissions, each cell check is skipped.
            if (!this.permChecker.hasAllPerm()) {
                List<String> errorList = new LinkedList<>();
                for (IKDCell cell : cells) {
                    String[] dimNumbers = cell.getMeta().getNumber();
                    Map<String, MemberItem> memberGroup = toMemberItemMap(cell, dimNumList, viewMap);
                    if (!this.permChecker.check(memberGroup)) {
                        // Every failing cell in the row is collected before throwing. The message
                        // then lists combinations such as "[a,b,c]", joined by commas.
                        errorList.add("[" + String.join(",", dimNumbers) + "]");
                    }
                }
                if (errorList.size() > 0) {
                    throw new KDBizException(ResManager.loadKDString("没有维度组合%s的权限。", "DataIntegrationDataService_20", "epm-eb-business", String.join(",", errorList)));
                }
            }
        }
    }

    /**
     * 校验字符串是否超长
     */
    private void checkStrValLength(List<IKDCell> cells) {
        for (IKDCell cell : cells) {
            IKDValue value = cell.getValue();
            // The limit is 600 characters. A 601-character text value throws, and the caller skips
            // the row.
            if(value != null && value.isString()
                    && value.getString().length() > 600){
                throw new KDBizException(ResManager.loadKDString("文本超过600字符，超出存储限制。", "DataInIntegrationHandler_2", "epm-eb-business"));
            }

        }
    }

    /**
     * The default returns the single configured mapping group for every row. Overrides may pick a
     * group per row or return null to reject it.
     */
    protected IntegrationDimMapGroup getDimMaps(Object rowData, IntegrationCusContext cusContext) {
        return this.getDimMap();
    }

    /**
     * 格式转换成ikd
     */
    abstract void selToKdCell(List<IKDCell> cells, String[] dimMemberNums, Object row,
                              int metricIndex, Dimension metricDim, IntegrationCusContext param, boolean hasNoLeafMember);


    /**
     * 最后一步的处理，将内部数据写入目的地
     */
    @Override
    public void saveData(IntegrationContext globalContext, IntegrationCusContext cusContext, String schemeNumber) {
        // Saves the cells that coverToEbData stored in the custom context, so it must run after
        // conversion.
        IModelCacheHelper modelCacheHelper = this.getModelCacheHelper();
        this.saveToOlap(cusContext.getTargetRowData(), modelCacheHelper, schemeNumber);
    }

    /**
     * 写入olap
     */
    protected void saveToOlap(List<IKDCell> cells, IModelCacheHelper modelCache, String schemeNumber) {
        // Null or empty input performs no OLAP call at all.
        if (cells == null || cells.isEmpty()) {
            return;
        }
        // 存储
        Long modelId = modelCache.getModelobj().getId();
        Long datasetId = getDataIntegration().getDatasetid();
        List<Dimension> dimensions = modelCache.getDimensionList(datasetId);
        List<BGCell> newCells = Lists.newArrayList();
        List<BGCell> incrCells = Lists.newArrayList();
        for (IKDCell kdCell : cells) {
            // Converts each cell using this handler's views, the same ones used to resolve
            // members.
            BGCell bgCell = AlgoCalcUtils.toBGCell(kdCell, modelCache, dimensions, this.getDimViewMap());
            String met = bgCell.getMemberMap().get(SysDimensionEnum.Metric.getNumber());
            // Reads the metric member with a null view, by its number taken from the cell's member
            // map.
            Member metMember = modelCache.getMember(SysDimensionEnum.Metric.getNumber(), null, met);
            boolean isAgg = metMember.hasAgg();
            //非末级存储的货币和非货币指标也按汇总处理
            if (!isAgg && metMember.isNoLeafStorage() && (MetricDataTypeEnum.CURRENCY.getIndex().equals(metMember.getDatatype()) || MetricDataTypeEnum.NONMONETARY.getIndex().equals(metMember.getDatatype()))) {
                isAgg = true;
            }
            // 存储
            MemberIndex memberIndex = memberIndexes.computeIfAbsent(String.valueOf(kdCell.getMeta().getNumber().length), f -> new MemberIndex());
            // Non-aggregating metrics always overwrite, so the last row for a combination wins.
            if(!isAgg){
                newCells.add(bgCell);
                continue;
            }
            // checkAndAdd routes aggregating cells. Because the overwrite save runs first, a
            // combination first written as 100 and then sent as 50 through the incremental save
            // ends at 150.
            if (memberIndex.checkAndAdd(kdCell.getMeta().getNumber())) {
                incrCells.add(bgCell);
            }else {
                newCells.add(bgCell);
            }
        }
        //指标类型为汇总,末级存储货币和非货币,没有重复
        OlapWriteOption olapWriteOption = new OlapWriteOption();
        // A data lock raises an error instead of being passed over silently.
        olapWriteOption.setDataLockThrowErr(true);
        olapWriteOption.setIncrement(false);
        OlapTraceServiceHelper.setTraceOpInfo(schemeNumber);
        OlapContext.setSaveDataContext(new SaveDataContext(OlapDataAuditEventEnum.DataGather));
        // Both saves are issued even if one list is empty. The trace and audit context are set
        // again before each save.
        OlapManager.getInstance().saveList(new SaveRequest(modelId, datasetId, newCells), olapWriteOption);
        //指标类型为汇总,末级存储货币和非货币,有重复
        olapWriteOption.setIncrement(true);
        OlapTraceServiceHelper.setTraceOpInfo(schemeNumber);
        OlapContext.setSaveDataContext(new SaveDataContext(OlapDataAuditEventEnum.DataGather));
        OlapManager.getInstance().saveList(new SaveRequest(modelId, datasetId, incrCells), olapWriteOption);
    }

    /**
     * With no member mapping any value may be used directly as a member number. With a mapping,
     * the value is refused when it appears in the set the mapping returns for that field.
     */
    protected boolean canMapValByNumber(String sourceField, String sourceVal, MemberMapPPO memberMapPPO) {
        if (memberMapPPO != null) {
            Set<String> targetVal = memberMapPPO.getTargetVal(sourceField);
            return !targetVal.contains(sourceVal);
        }
        return true;
    }

    /**
     * 根据成员映射或固定值配置获取目标成员编码
     */
    private String getConfigNumber(DataIntegrationDimMap dimMap, MemberMapPPO memberMap, Object rowData, IntegrationCusContext param, Pair<String, String> sourcePair) {

        String targetNumber = null;
        String sourceVal = sourcePair.p2;
        String sourceField = sourcePair.p1;
        // A member mapping excludes the fixed-value settings. Fixed values apply only when no
        // mapping is configured.
        if (memberMap != null) {
            // 多字段 特殊处理
            if (memberMap.getRefField() != null) {
                // With a reference field the lookup key combines both values, so the mapping entry
                // must be keyed on the same composite string.
                sourceVal = sourceVal + "。.&.。" + getFieldValueNotNull(rowData, param, memberMap.getRefField()).p2;
            }
            Pair<String, String> targetInfo;
            // Chooses between a lookup scoped to the source field and one keyed only on the value.
            // A missing entry leaves the result null.
            if (memberMap.isCheckSourceField()) {
                targetInfo = memberMap.getMemberMapBySField(sourceField).get(sourceVal);
            } else {
                targetInfo = memberMap.getMemberMap().get(sourceVal);
            }
            if (targetInfo != null) {
                targetNumber = targetInfo.p1;
            }
        } else {
            String sourceFixVal = dimMap.getSourceFixVal();
            String targetFixVal = dimMap.getDimmembnum(); // 与成员映射互斥

            // Only a target value: every row maps to it.
            if(StringUtils.isEmpty(sourceFixVal) && StringUtils.isNotEmpty(targetFixVal)){
                targetNumber = targetFixVal;
            }else if(StringUtils.isNotEmpty(sourceFixVal) && StringUtils.isEmpty(targetFixVal)){
                // Only a source value: e.g. source "A" keeps "A" when the row value is "A", and
                // gives null otherwise.
                targetNumber = sourceFixVal.equals(sourceVal) ? sourceVal : null;
            }else if(StringUtils.isNotEmpty(sourceFixVal) && StringUtils.isNotEmpty(targetFixVal)){
                // Both values set: e.g. source "A" with target "X" gives "X" for row value "A",
                // and null for "B".
                targetNumber = sourceFixVal.equals(sourceVal) ? targetFixVal : null;
            }else{
                // Neither value set: falls back to the subclass default mapping.
                targetNumber = getNumberByDefaultMap(rowData, param, sourceVal, sourceField);
            }
        }
        return targetNumber;
    }

    /**
     * 子类重写默认取值逻辑
     */
    protected String getNumberByDefaultMap(Object rowData, IntegrationCusContext param, String sourceVal, String sourceField) {
        // The default returns null. convertMember then tries the source value as a member number,
        // because canMapValByNumber allows it when there is no member mapping.
        return null;
    }

    public List<Dimension> getEbDimList() {
        // Before init, this creates and returns an empty list, so conversion finds no dimensions
        // instead of failing on null.
        if (this.ebDimList == null) {
            this.ebDimList = new ArrayList<>(16);
        }
        return this.ebDimList;
    }

    public Map<String, Long> getDimViewMap() {
        // Lazily creates the map so callers always get the same non-null instance. Entries added
        // through it persist.
        if (this.dimViewMap == null) {
            this.dimViewMap = new HashMap<>(16);
        }
        return this.dimViewMap;
    }
}
