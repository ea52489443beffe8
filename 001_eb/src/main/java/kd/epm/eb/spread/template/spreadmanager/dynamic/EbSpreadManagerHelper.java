/*
 * Builds up the state of an IEbSpreadManager from an ITemplateModel through separate static steps:
 * choosing the manager type by template version, loading the model header, filling dimension
 * views, registering hidden dimensions, checking viewpoint permissions, computing page dimension
 * member scopes, merging the corner header cell and applying system currency views. The steps
 * share state only through the manager's own maps and objects, which they mutate in place.
 * resolvePageMemberScope reads the dimension views that initDimensionViews fills. When it resolves
 * variables through getDimVarMap it also reads the model object that initModelObj sets.
 */
package kd.epm.eb.spread.template.spreadmanager.dynamic;

import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.orm.EbTemplateVersionEnum;
import kd.epm.eb.common.permission.IMemberPermCache;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.spread.template.BaseEntry;
import kd.epm.eb.spread.template.IBaseEntry;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelHelper;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.partition.IPartitionSetting;
import kd.epm.eb.spread.template.partition.RowColPartition;
import kd.epm.eb.spread.template.spreadmanager.EbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.hander.ESpanInfo;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarUtil;

import org.apache.commons.collections4.MapUtils;

public class EbSpreadManagerHelper {

    /**
     * Only the exact string "V2" yields EbSpreadManagerV2; any other value, including null, gives
     * the plain EbSpreadManager, which never receives the business model or period ids. On the V2
     * path each id is set only when IDUtils treats it as non-empty, so an empty id leaves the
     * manager's own value untouched.
     */
    public static IEbSpreadManager getSpreadManager(ITemplateModel templateModel, Long bizModelId, Long periodId) {
        String tempVersion = templateModel.getTemplateBaseInfo().getTempversionString();
        if (EbTemplateVersionEnum.V2.name().equals(tempVersion)) {
            EbSpreadManagerV2 ebSpreadManagerV2 = new EbSpreadManagerV2();
            if (IDUtils.isNotEmptyLong(bizModelId)) {
                ebSpreadManagerV2.setBizModelId(bizModelId);
            }
            if (IDUtils.isNotEmptyLong(periodId)) {
                ebSpreadManagerV2.setCurrPeriodId(periodId);
            }
            return ebSpreadManagerV2;
        } else {
            return new EbSpreadManager();
        }
    }


    public static void initModelObj(ITemplateModel templateModel, IEbSpreadManager spreadManager) {
        Long modelid = templateModel.getModelId();
        QFilter qFilter = new QFilter("id", "=", modelid);
        // The final argument limits the query to one epm_model row matched by id. If no row is
        // found, modelobj is left as it was. Try-with-resources closes the DataSet on every path.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("EBSpreadManager",
                "epm_model", "shownumber, name", new QFilter[]{qFilter}, null, 1)
        ) {
            if (dataSet.hasNext()) {
                Row row = dataSet.next();
                String number = row.getString("shownumber");
                String name = row.getString("name");
                spreadManager.setModelobj(new BaseEntry(modelid, number, name));
            }
        }
    }

    public static void initDimensionViews(ITemplateModel templateModel, IEbSpreadManager spreadManager) {
        // Without a dataset id nothing on the manager is changed, so business model, dataset id
        // and views keep their previous values.
        if (templateModel == null || templateModel.getTemplateBaseInfo() == null
                || templateModel.getTemplateBaseInfo().getDatasetID() == null) {
            return;
        }
        Long dataSet = templateModel.getTemplateBaseInfo().getDatasetID();
        // Only the businessmodel field is requested, and the dataset id stored on the manager is
        // read back from the loaded object.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(dataSet, "eb_dataset", "businessmodel");
        spreadManager.setBusModelid(dynamicObject.getLong("businessmodel.id"));
        spreadManager.setDatasetid(dynamicObject.getLong("id"));
        spreadManager.setDimMemDefaultDisplayType(templateModel.getTemplateBaseInfo().getDimMemDefaultDisplayType());

        // The manager's own map is filled in place, so anything already in it survives unless
        // overwritten. Dataset views go in first and template views second, so the template wins
        // per key: dataset Entity→10 and template Entity→20 leave Entity→20.
        Map<String, Long> dimensionViews = spreadManager.getDimemsionViews();
        Map<String, Long> viewsByDataSet = spreadManager.getModelCacheHelper().getViewsByDataSet(spreadManager.getDatasetid());
        if (viewsByDataSet != null) {
            dimensionViews.putAll(viewsByDataSet);
        }

        Map<String, Long> templateDimViews = templateModel.getDimemsionViews();
        if (templateDimViews != null && templateDimViews.size() > 0) {
            //  视图的设置优先级更高
            dimensionViews.putAll(templateDimViews);
        }
    }

    /**
     * 处理隐藏维度
     * 1. 隐藏维度放入当前拥有的所有维度成员集合
     * 2. 隐藏维度放入当前拥有的页维度键值对集合
     */
    public static void buildHideDimsIntoAllDimension(ITemplateModel templateModel, IEbSpreadManager spreadManager) {
        // Each hidden dimension's member set is replaced by a one-element set, and a page view
        // entry flagged true is stored. A later hidden entry for the same dimension overwrites an
        // earlier one. A null list is skipped.
        List<IViewPointDimensionEntry> hideDims = templateModel.getHidedimentry();
        if (hideDims != null) {
            for (IViewPointDimensionEntry hideDim : hideDims) {
                spreadManager.getAlldimensionWithMembers().put(hideDim.getDimension().getNumber(), Sets.newHashSet(hideDim.getMember().getNumber()));
                PageViewDimMember pageViewDimMember = new PageViewDimMember(hideDim.getMember().getNumber(), true);
                spreadManager.getPageViewDims().put(hideDim.getDimension().getNumber(), pageViewDimMember);
            }
        }
    }


    public static void checkViewMemberPermission(ITemplateModel templateModel, IEbSpreadManager spreadManager) {
        // The view id comes from the template's getDimensionView, not from the manager's dimension
        // views. The first viewpoint member without permission aborts the whole call with a
        // KDBizException naming its dimension.
        if (!spreadManager.isNeedCheckPerm()) {
            return;
        }

        List<IViewPointDimensionEntry> viewpointmembentry = templateModel.getViewpointmembentry();
        for (IViewPointDimensionEntry iViewPointDimensionEntry : viewpointmembentry) {
            String dimNumber = iViewPointDimensionEntry.getDimension().getNumber();
            String memberNum = iViewPointDimensionEntry.getMember().getNumber();
            Long aLong = templateModel.getDimensionView().get(dimNumber);
            if (spreadManager.getMemberPerm().isNoperm(dimNumber, memberNum, aLong)) {
                throw new KDBizException(ResManager.loadResFormat("编码为：%1 的维度没有有权的成员，请联系管理员处理。", "EbSpreadManager_1", "epm-eb-spread", new Object[]{dimNumber}));
            }
        }
    }


    /**
     * 获取页维度范围
     * key 是维度number
     * value 是 页维度的成员
     */
    public static Map<String, Set<Member>> resolvePageMemberScope(ITemplateModel templateModel, IEbSpreadManager spreadManager) {
        // The map is presized to the number of page entries; keys are dimension numbers.
        Map<String, Set<Member>> pagedim_boundary = new HashMap<>(templateModel.getPagemembentry().size());

        boolean isReport = TemplateVarUtil.isReport(templateModel);
        boolean isVarTemplate = TemplateVarUtil.isVarTemplate(templateModel);
        Long processId = spreadManager.getProcessId();
        String processType = spreadManager.getProcessType();

        boolean needCheckPerm = spreadManager.isNeedCheckPerm();
        IMemberPermCache memberPerm = spreadManager.getMemberPerm();
        IBaseEntry modelObj = spreadManager.getModelobj();
        IModelCacheHelper modelCache = spreadManager.getModelCacheHelper();
        Map<String, Long> dimensionViews = spreadManager.getDimemsionViews();

        // 审批单维度范围替换
        Map<String, List<Long>> approveBillDimMembers = spreadManager.getApproveBillDimMembers();
        //报表非制单
        Map<String, Map<String, String>> varValus = null;
        // varValus is computed only for a report variable template with a process id; in every
        // other case it stays null and is passed on as null.
        if (isReport && (processId != null) && isVarTemplate) {
            varValus = getDimVarMap(templateModel, processId, processType, modelObj);
        }

        //非制单环节
        Map<String, Map<String, String>> varNumberNameMap = null;
        // The variable id/number map is only needed for a report opened without a process, where
        // placeholder variable members are added further down.
        if (isReport && IDUtils.isNull(processId)) {
            varNumberNameMap = TemplateVarCommonUtil.getVarIDNumberMap("isNeedVar", templateModel.getModelId());
        }

        for (IPageDimensionEntry pageDimensionEntry : templateModel.getPagemembentry()) {
            String dimNumber = pageDimensionEntry.getDimension().getNumber();
            // A missing view, or one IDUtils treats as null, becomes 0 for the scope lookups in
            // the non-entity branch.
            Long viewId = dimensionViews.get(dimNumber);
            if (IDUtils.isNull(viewId)) {
                viewId = 0L;
            }

            // If the same dimension appears in more than one page entry, its members accumulate in
            // one set. LinkedHashSet keeps first-insertion order and drops repeats.
            Set<Member> memberSet = pagedim_boundary.get(dimNumber);
            if (memberSet == null) {
                memberSet = new LinkedHashSet<>();
            }

            List<IDimensionMember> dimensionMembers = pageDimensionEntry.getMembers();

            DynamicObjectCollection varList = null;
            //公司维度需要特别处理一下
            if (SysDimensionEnum.Entity.getNumber().equals(dimNumber)) {
                Set<String> collect = dimensionMembers.stream().map(IBaseEntry::getNumber).collect(Collectors.toSet());
                List<kd.epm.eb.common.cache.impl.Member> members = modelCache.getMembers(dimNumber, dimensionViews.get(dimNumber), collect);
                if (members != null && !members.isEmpty()) {
                    for (Member member : members) {
                        //检查成员权限
                        if (needCheckPerm && memberPerm.isNoperm(dimNumber, member.getNumber(), dimensionViews.get(dimNumber))) {
                            continue;
                        }
                        memberSet.add(member);
                    }
                }
            } else {
                for (IDimensionMember dimensionMember : dimensionMembers) {
                    // Other dimensions are handled member by member, so each one is expanded with
                    // its own scope.
                    boolean isVar = TemplateVarUtil.checkIsVar(dimensionMember, dimNumber);
                    if (isVar) {
                        //报表制单环节 需要将对应的变量替换为具体的成员
                        if (isReport && IDUtils.isNotNull(processId)) {
                            // This overwrites the number on the template's own member object, so
                            // later reads of the template see the resolved member instead of the
                            // variable.
                            dimensionMember.setNumber(ReportVarUtil.getRealDimByVar(templateModel.getModelId(), dimensionMember.getNumber(), dimNumber, varValus));
                        }
                        //非报表环节不需要设置范围
                        if (!isReport) {
                            // Outside reports, addVar2DimLst puts the variable into memberSet and
                            // carries varList across iterations. The scope lookup below is skipped
                            // for it.
                            varList = TemplateVarUtil.addVar2DimLst(templateModel.getModelId(), pageDimensionEntry.getDimension(), dimensionMember, memberSet, null, varList);
                            continue;
                        }
                    }
                    //根据组合获得的维度成员范围
                    List<kd.epm.eb.common.cache.impl.Member> members = modelCache.getMember(dimNumber, viewId, dimensionMember.getNumber(), dimensionMember.getScope());
                    if (members != null && !members.isEmpty()) {
                        for (Member member : members) {
                            //检查成员权限
                            if (needCheckPerm && memberPerm.isNoperm(dimNumber, member.getNumber(), viewId)) {
                                continue;
                            }
                            memberSet.add(member);
                        }
                    }

                    //变量未制单  模板上需要增加变量数据
                    if(isReport && IDUtils.isNull(processId) && isVar){
                        // In a report with no process the variable itself cannot be resolved, so a
                        // placeholder member for it is added after the scope lookup; a null result
                        // adds nothing.
                        kd.epm.eb.common.cache.impl.Member member = TemplateVarUtil.getNewVarMember(templateModel.getModelId(), dimensionMember.getNumber(), dimNumber, varNumberNameMap, modelCache);
                        if (member != null) {
                            memberSet.add(member);
                        }
                    }

                }
            }
            pagedim_boundary.put(dimNumber, memberSet);
        }
        //单据对象使用的维度成员范围处理
        replaceApproveBillDimMembers(pagedim_boundary, approveBillDimMembers);
        return pagedim_boundary;
    }

    public static Map<String, Map<String, String>> getDimVarMap(ITemplateModel templateModel, Long processId, String processType, IBaseEntry modelObj) {
        // Only report, analysis and task process types produce values; any other type returns the
        // empty map. For a task, the process id is first checked against eb_taskprocess. If it is
        // found there, values come from the process; otherwise they come from the task list using
        // the template id.
        Map<String, Map<String, String>> varValus = Collections.emptyMap();
        if (ProcessTypeEnum.REPORT.getNumber().equals(processType) || ProcessTypeEnum.ANALYSIS.getNumber().equals(processType)) {
            varValus = ReportVarUtil.getVarValues(processType, modelObj.getId(), processId, templateModel.getTemplateBaseInfo().getVarBase());
        } else if (ProcessTypeEnum.TASK.getNumber().equals(processType)) {
            //取制单的数据
            String formID = "eb_taskprocess";
            boolean exists = QueryServiceHelper.exists(formID, processId);
            if (exists) {
                varValus = ReportVarUtil.getVarValues(processType, modelObj.getId(), processId, templateModel.getTemplateBaseInfo().getVarBase());
            } else {
                varValus = ReportVarUtil.getVarValueByTaskList(modelObj.getId(), processId, templateModel.getTemplateBaseInfo().getId());
            }
        }
        return varValus;
    }

    /**
     * 根据审批单范围把范围取交集替换
     */
    private static void replaceApproveBillDimMembers(Map<String, Set<Member>> pagedim_boundary,
                                                     Map<String, List<Long>> approveBillDimMembers) {
        // A null map changes nothing. Only dimensions present in both maps are narrowed. Bill
        // dimensions with no page entry are ignored.
        if (approveBillDimMembers != null) {
            Map<String, Set<Member>> replaceMap = new HashMap<>();
            for (Map.Entry<String, Set<Member>> pagedim : pagedim_boundary.entrySet()) {
                if (approveBillDimMembers.containsKey(pagedim.getKey())) {
                    List<Long> billMemberIdList = approveBillDimMembers.get(pagedim.getKey());
                    Set<Member> members = pagedim.getValue();
                    Set<Member> commonPart = getCommonPart(members, billMemberIdList);
                    replaceMap.put(pagedim.getKey(), commonPart);
                }
            }
            pagedim_boundary.putAll(replaceMap);
        }
    }

    private static Set<Member> getCommonPart(Set<Member> dimSet, List<Long> ids) {
        // The set passed in is narrowed in place and returned, so the map's original set object is
        // the one modified. For example, member ids {1,2,3} with bill ids [2,3,4] keep 2 and 3,
        // and an empty bill list empties the set.
        List<Long> dimIds = dimSet.stream().map(BaseCache::getId).collect(Collectors.toList());
        dimIds.retainAll(ids);
        dimSet.removeIf(member -> !dimIds.contains(member.getId()));
        return dimSet;
    }

    public static void mergeRowColDimensionCross(ITemplateModel templateModel, IEbSpreadManager spreadManager) {
        //设置合并维度标题单元格
        int rowDims = spreadManager.getColpartitionDims().size();
        int colDims = spreadManager.getRowpartitionDims().size();
        int valueRowStart = spreadManager.getEbook().getSheet(0).getValueAreaRowStart();
        int valueColStart = spreadManager.getEbook().getSheet(0).getValueAreaColStart();
        if (spreadManager.isShowProperty()) {
            //行列合并时，需要加上属性维度的个数
            IPartitionSetting partitionSetting = templateModel.getPartitionSetting();
            List<RowColPartition> colPartitions = partitionSetting.getColPartition();
            List<RowColPartition> rowPartitions = partitionSetting.getRowPartition();
            //模板显示属性时(模板支持多个分区，假设属性的个数都一样)
            int colPropertyCount = getPropertyCount(colPartitions.get(0).getRowColDimensionEntries());
            int rowPropertyCount = getPropertyCount(rowPartitions.get(0).getRowColDimensionEntries());
            rowDims += colPropertyCount;
            colDims += rowPropertyCount;
        }
        // The corner is merged only with at least two header rows, at least one header column, and
        // a top-left cell inside the sheet. For example, a value area starting at row 3, column 2
        // with spans 2 and 1 merges the cell at (1,1) across 2 rows and 1 column.
        if (rowDims > 1 && colDims > 0 && valueRowStart - rowDims >= 0 && valueColStart - colDims >= 0) {
            ECell cell = spreadManager.getEbook().getSheet(0).getECell(valueRowStart - rowDims, valueColStart - colDims);
            cell.setValue(" " + " ");
            cell.setSpanInfo(new ESpanInfo(rowDims, colDims));
        }
    }

    private static int getPropertyCount(List<IRowColDimensionEntry> dimEntrys) {
        int count = 0;
        for (IRowColDimensionEntry dimEntry : dimEntrys) {
            // Each dimension contributes one header line per property entry it shows.
            count += dimEntry.getDimension().getPropertyEntries().size();
        }
        return count;
    }

    public static void updateSysCurDimView(ITemplateModel templateModel, IEbSpreadManager spreadManager, Map<String, Long> sysCurViewMap) {
        // This does nothing unless the template uses system currency and the manager is the V2
        // type.
        if (!TemplateModelHelper.hasSysCur(templateModel)) {
            return;
        }
        if (!(spreadManager instanceof EbSpreadManagerV2)) {
            return;
        }
        Map<String, Collection<kd.epm.eb.common.model.Member>> rowColMemMap = templateModel.retrieveRowColMembersWithScope();
        if (MapUtils.isNotEmpty(rowColMemMap)) {
            // For each row/column dimension with a non-empty view in sysCurViewMap, every system
            // variable member writes the view under the plain dimension number and under number
            // plus "_" plus its part. For example, dimension X with a member in part 2 sets keys
            // "X" and "X_2".
            for (Map.Entry<String, Collection<kd.epm.eb.common.model.Member>> entry : rowColMemMap.entrySet()) {
                String dimNumber = entry.getKey();
                Long viewId = sysCurViewMap.get(dimNumber);
                if (IDUtils.isEmptyLong(viewId)) {
                    continue;
                }
                Collection<kd.epm.eb.common.model.Member> members = entry.getValue();
                for (kd.epm.eb.common.model.Member member : members) {
                    if (TemplateVarCommonUtil.checkIsSysVar(member.getNumber(), member.getId(), member.getType())) {
                        spreadManager.getDimemsionViews().put(dimNumber, viewId);
                        spreadManager.getDimemsionViews().put(dimNumber + "_" + member.getPart(), viewId);
                    }
                }
            }
        }
    }

}
