/*
 * Builds and holds the spreadsheet state for a fixed template made of several areas, as an
 * IEbSpreadManager. buildReportManager is the entry point. It loads the model and dimension views
 * when they are absent, and registers hidden dimensions as page members. It fails on a viewpoint
 * member the user has no permission for. It then expands each floating row or column partition
 * into concrete member numbers and builds one MultiAreaManager per configured area. Those area
 * managers hold the cell data, so the sheet-wide partition and book accessors throw instead of
 * answering, and the model id drives lazily created caches for members, permissions, data locks
 * and metric data types.
 */
package kd.epm.eb.spread.template.spreadmanager.fix;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.bgmddatalock.BgmdDataLockService;
import kd.epm.eb.common.bgmddatalock.IBgmdDataLockCache;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.permission.IMemberPermCache;
import kd.epm.eb.common.permission.MemberPermCacheServiceHelper;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.RangeModel;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.spread.template.BaseEntry;
import kd.epm.eb.spread.template.IBaseEntry;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multimanager.AreaInfo;
import kd.epm.eb.spread.template.afix.multimanager.AreaManagerStrategy;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.afix.multisetting.CellHyperLinkPOJO;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.afix.multisetting.MultiAreaSetting;
import kd.epm.eb.spread.template.arearangedim.DefaultRowColDimensionEntry;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.EbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.book.IEBook;
import kd.epm.eb.spread.template.spreadmanager.serializer.afix.FixSpreadManagerDeserializer;
import kd.epm.eb.spread.template.spreadmanager.serializer.afix.FixSpreadManagerSerializer;
import kd.epm.eb.spread.template.spreadmanager.sheet.AbstractESheet;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;
import kd.epm.eb.spread.utils.DimPropertyHelper;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Serialization goes through the custom Jackson classes named here, so a field only travels in
 * JSON if those classes write and read it.
 */
@JsonSerialize(using = FixSpreadManagerSerializer.class)
@JsonDeserialize(using = FixSpreadManagerDeserializer.class)
public class FixSpreadManager implements IEbSpreadManager {

    /**
     * Read and written only through isNewSerial and setNewSerial; transient, so Java serialization
     * skips it.
     */
    private transient boolean isNewSerial = false;

    @Override
    public boolean isNewSerial() {
        return isNewSerial;
    }

    @Override
    public void setNewSerial(boolean isNewSerial) {
        this.isNewSerial = isNewSerial;
    }

    /**
     * Dimension number to member numbers used by the template: buildHidedimsIntoAllDimension puts
     * one member per hidden dimension, then parseFloatMember adds the resolved float members into
     * the same sets.
     */
    private Map<String, Set<String>> alldimensionWithMembers = new HashMap<>();// 所有的维度

    /**
     * Dimension number to its page member, filled from the hidden dimensions.
     */
    private Map<String, PageViewDimMember> pageViewDims = new HashMap<>();

    private IBaseEntry modelobj;

    private boolean isShowNumber = false;
    private boolean isShowProperty = true;

    /**
     * 包含所有 区域设置
     */
    private List<MultiAreaManager> multiAreaManager = new ArrayList<MultiAreaManager>();

    /**
     * Set to true by buildOneAreaSetting when an area's float position is not -1.
     */
    private boolean hasFloat = false;// 是否浮动
    private boolean floatOnRow = true;// 区域默认为浮动在行
    /**
     * Created on first use by getMemberPerm from the model id and business model id, and shared
     * with the delegate built in resolvePageMemberScope.
     */
    private IMemberPermCache memberPerm;
    /**
     * Created on first use by getDataLock; transient, so Java serialization skips it.
     */
    private transient IBgmdDataLockCache dataLockCache;// 预算锁
    /**
     * Created on first use by getModelCacheHelper for the current model id.
     */
    private IModelCacheHelper modelCacheHelper;
    private Log log = LogFactory.getLog(FixSpreadManager.class);
    /**
     * Dimension number to view id; initDimensionViews puts the dataset's views first and the
     * template's own views over them.
     */
    private Map<String, Long> dimemsionViews = new HashMap<>();
    /**
     * Filled from the dataset's business model in initDimensionViews and used for the permission
     * and data-lock caches.
     */
    private Long busModelid;
    private Long datasetid;
    private Long reportProcessId;
    /**
     * Together with processType, decides whether and how getMembersWithFloat resolves variable
     * members into real ones.
     */
    private Long processId;
    private String processType;
    /**
     * Only stored here and copied onto the delegate in resolvePageMemberScope.
     */
    private String varFlagStr;

    private boolean isPreview;

    /**
     * 系统内置的本期变量
     */
    private Map<String, Set<String>> sysCurVarValueMap = new HashMap<>(16);
    /**
     * Only read and written through its accessors in this class.
     */
    private Map<String, Long> sysCurVarViewMap = new HashMap<>(16);

    /**
     * Always null for this manager, as is getMetricColIndex; callers must handle a missing index.
     */
    @Override
    public Integer getMetricRowIndex() {
        return null;
    }

    @Override
    public Integer getMetricColIndex() {
        return null;
    }

    // 统计表单公式
    private Map<String, Map<String, String>> formulaMap = new HashMap<>(16);

    private Map<String, Map<String, String>> outAreaHyperLink = new HashMap<>(16);
    // 维度显示方式
    private int dimMemDefaultDisplayType = 1;

    /**
     * Book access is not available on this manager: every sheet-level accessor of this kind throws
     * RuntimeException, and cell data lives in each MultiAreaManager instead.
     */
    @Override
    public IEBook getEbook() {
        throw new RuntimeException();
    }

    @Override
    public void setEbook(IEBook eBook) {
        throw new RuntimeException();
    }

    /**
     * The steps depend on their order: the caches need the model id, float members need the
     * dimension views, and area building follows the float expansion. The area list is never
     * cleared, so a second call appends every area again.
     */
    @Override
    public void buildReportManager(ITemplateModel templateModel) {
        // The model is loaded only when no model is set or its id is null or 0. Loading the model
        // also fills the dimension views, which is why the check below finds them already present.
        if (getModelobj() == null || getModelobj().getId() == null || getModelobj().getId() == 0) {
            initModelObj(templateModel);
        }
        // This runs only if the views are still empty, which happens when the model was already
        // set, for example by the caller, so it was not loaded above.
        if (getDimemsionViews() == null || getDimemsionViews().isEmpty()) {
            initDimensionViews(templateModel);
        }
        // Runs before the float expansion, so float members of a hidden dimension are added into
        // the single-member set written here rather than replacing it.
        buildHidedimsIntoAllDimension(templateModel);

        // Throws KDBizException before any area is built if a viewpoint member is not permitted.
        checkViewMemberPermission(templateModel);

        // Expands float partitions into alldimensionWithMembers; property members in those
        // partitions are replaced in the template's entries as a side effect.
        getMembersWithFloat(templateModel);

        // Builds one MultiAreaManager per non-empty area range.
        buildAreaSettings(templateModel);
    }

    @Override
    public Map<IRowColDimensionEntry, Set<String>> getRowcolentryScopes() {
        return rowcolentryScopes;
    }

    private Map<IRowColDimensionEntry, Set<String>> rowcolentryScopes = new HashMap<>();

    /**
     * 行列浮动的成员
     */
    public void getMembersWithFloat(ITemplateModel templateModel) {
        // The dataset id is used later to drop Account members bound to another dataset.
        Long dataset = templateModel.getTemplateBaseInfo().getDatasetID();
        // 变量模板获取真正的维度成员
        Map<String, Map<String, String>> varValus = null;
        // Variable values stay null unless a process id is set; any process type other than REPORT
        // or TASK also leaves them null, and then member numbers are used as written.
        if (IDUtils.isNotNull(processId) && templateModel.getTemplateBaseInfo() != null) {
            if (ProcessTypeEnum.REPORT.getNumber().equals(this.getProcessType())) {
                varValus = ReportVarUtil.getVarValues(this.getProcessType(),
                        modelobj.getId(),
                        processId, templateModel.getTemplateBaseInfo().getVarBase());
            } else if (ProcessTypeEnum.TASK.getNumber().equals(this.getProcessType())) {
                // For a task, the id may name a task process row; when no such row exists, values
                // are looked up by task list using the template id instead.
                String formID = "eb_taskprocess";
                boolean exists = QueryServiceHelper.exists(formID, processId);
                if (exists) {
                    varValus = ReportVarUtil.getVarValues(this.getProcessType(),
                            modelobj.getId(),
                            processId, templateModel.getTemplateBaseInfo().getVarBase());
                } else {
                    varValus = ReportVarUtil.getVarValueByTaskList(modelobj.getId(),
                            processId, templateModel.getTemplateBaseInfo().getId());
                }
            }
        }
        // Property cache for the model, used to turn property-value members into dimension
        // members.
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelobj.getId());
        // 同一个模板共用一个成员缓存
        Map<String, List<Member>> memberCache = new HashMap<>(16);
        // Only areas with float infos take part; every row/column entry of every float partition
        // goes through parseFloatMember with the same member cache and target maps.
        for (IMultiAreaSetting areaRange : templateModel.getAreaRanges()) {
            if (areaRange.getFloatInfos() != null && areaRange.getFloatInfos().size() > 0) {
                for (MultiAreaSetting.FloatInfo floatInfo : areaRange.getFloatInfos()) {
                    for (IRowColDimensionEntry rowColDimensionEntry : floatInfo.getPartition().getRowColDimensionEntries()) {
                        parseFloatMember(dataset,
                                varValus,
                                areaRange,
                                floatInfo, rowColDimensionEntry,
                                memberPropCache,
                                alldimensionWithMembers,
                                rowcolentryScopes,
                                memberCache);
                    }
                }
            }
        }
    }

    /**
     * Resolves one float partition entry into member numbers. Property members are mapped through
     * their property value to dimension members, and plain members are resolved by number and
     * scope. Both kinds are limited to leaves for range type 0, to the template's dataset for
     * Account, and to permitted members. Excluded members are taken out of included ones before
     * the result is added to dimMemMap, and property members in the entry are then replaced by the
     * concrete members they produced.
     */
    public void parseFloatMember(Long dataset,
                                 Map<String, Map<String, String>> varValues,
                                 IMultiAreaSetting areaRange,
                                 MultiAreaSetting.FloatInfo floatInfo,
                                 IRowColDimensionEntry rowColDimensionEntry,
                                 MemberPropCache memberPropCache,
                                 Map<String, Set<String>> dimMemMap,
                                 Map<IRowColDimensionEntry, Set<String>> rowColEntryScopes,
                                 Map<String, List<Member>> memberCache) {
        String dimNumber = rowColDimensionEntry.getDimension().getNumber();
        Dimension dimension = getModelCacheHelper().getDimension(dimNumber);
        // The view id depends on the area start, so the same dimension can use different views in
        // different areas.
        Long viewId = DimensionViewServiceHelper.getViewId(getDimemsionViews(), dimNumber, areaRange.getAreaRangeStart());
        // Shared across all partitions of the template; this call only adds to it.
        Set<String> dimMemSet = dimMemMap.computeIfAbsent(dimNumber, k -> new HashSet<>(16));
        // Per-call sets, so exclusions only cancel members included by this same entry.
        Set<String> partitionExcludeMemberSet = new HashSet<>(16);
        Set<String> partitionMemberSet = new HashSet<>(16);

        // 属性值放在分隔符后，查询成员时再切割出成员编码
        Map<IDimensionMember, List<Member>> propMems2DimMems = new HashMap<>(16);

        // Numbers of included and excluded property values; an excluded value that is also
        // included is not reported as excluded.
        Set<String> propSet = new HashSet<>(16);
        Set<String> exPropSet = new HashSet<>(16);

        for (IDimensionMember member : rowColDimensionEntry.getMembers()) {
            // Every member of a float entry must be a DefaultDimMember, or this cast fails.
            boolean isExclude = ((DefaultDimMember) member).getIsExclude();
            // Property members carry "property!value" in their long number.
            if (RangeF7PropertyCataEnum.Property.getIndex().equals(member.getType())
                    && StringUtils.isNotEmpty(member.getLongNumber())) {
                // The list is registered before the format check, so a malformed property member
                // still gets an empty list and is later removed from the entry without any
                // replacement.
                List<Member> transedMems = propMems2DimMems.computeIfAbsent(member, f -> new LinkedList<>());
                // For "P01!V01" this gives property P01 and value V01; any other count of parts
                // skips the member.
                String[] propValueNums = member.getLongNumber().split("!");
                if (propValueNums.length != 2) {
                    continue;
                }

                // An unknown property value yields null, and the member then resolves to nothing.
                CustomPropertyValue customPropertyValue = memberPropCache.getPropertyValue(dimNumber,
                        propValueNums[0], propValueNums[1]);
                if (customPropertyValue != null) {
                    if (isExclude) {
                        exPropSet.add(customPropertyValue.getNumber());
                    } else {
                        propSet.add(customPropertyValue.getNumber());
                    }
                    // Members carrying this property value in the resolved view.
                    List<Member> dimMembers = memberPropCache.getMembersByPropValues(dimension.getId(), viewId, customPropertyValue.getId());
                    // Range type 0 keeps only leaf members.
                    if (floatInfo.getRangeType() == 0) {
                        dimMembers = dimMembers.stream().filter(Member::isLeaf).collect(Collectors.toList());
                    }
                    // Account members tied to a different dataset are dropped; members with no
                    // dataset id stay.
                    if (SysDimensionEnum.Account.getNumber().equals(rowColDimensionEntry.getDimension().getNumber())) {
                        dimMembers.removeIf(m -> m.getDatasetId() != null
                                && m.getDatasetId().longValue() != dataset.longValue());
                    }
                    if (dimMembers != null && dimMembers.size() > 0) {
                        for (Member member1 : dimMembers) {
                            // Permission is checked only when isNeedCheckPerm is true; members
                            // without permission are left out silently.
                            if (isNeedCheckPerm() && getMemberPerm().isNoperm(
                                    rowColDimensionEntry.getDimension().getNumber(),
                                    member1.getNumber(), viewId)) {
                                continue;
                            }
                            transedMems.add(member1);
                        }
                        // The whole list for this property member is copied, including members
                        // added earlier for the same key.
                        if (CollectionUtils.isNotEmpty(transedMems)) {
                            Set<String> collect = transedMems.stream().map(x -> x.getNumber())
                                    .collect(Collectors.toSet());
                            if (isExclude) {
                                partitionExcludeMemberSet.addAll(collect);
                            } else {
                                partitionMemberSet.addAll(collect);
                            }
                        }
                    }
                }

            } else {
                // Replaces a variable in the member number with the real member for this process;
                // this changes the template's member object itself.
                if (varValues != null && modelobj != null && rowColDimensionEntry.getDimension() != null) {
                    member.setNumber(ReportVarUtil.getRealDimByVar(
                            modelobj.getId(),
                            member.getNumber(),
                            rowColDimensionEntry.getDimension().getNumber(),
                            varValues
                    ));
                }

                // The key includes view, scope and range type, so e.g. dimension "Account", view
                // 5, member "A1", scope 2, range type 0 gives "Account#5#A1#2#0" and is shared by
                // every area with those same values.
                String key = rowColDimensionEntry.getDimension().getNumber() + "#" + viewId + "#"
                        + member.getNumber() + "#" + member.getScope() + "#" + floatInfo.getRangeType();
                List<Member> members = memberCache.get(key);
                // An empty or null cached result counts as a miss, so lookups that find nothing
                // are repeated each time.
                if (CollectionUtils.isEmpty(members)) {
                    members = getModelCacheHelper().getMember(
                            rowColDimensionEntry.getDimension().getNumber(),
                            viewId,
                            member.getNumber(),
                            member.getScope());
                    memberCache.put(key, members);
                }


                // A null lookup result contributes no members.
                if (members != null) {
                    if (floatInfo.getRangeType() == 0) {
                        members = members.stream().filter(Member::isLeaf).collect(Collectors.toList());
                    }
                    if (SysDimensionEnum.Account.getNumber().equals(rowColDimensionEntry.getDimension().getNumber())) {
                        members.removeIf(m -> m.getDatasetId() != null
                                && m.getDatasetId().longValue() != dataset.longValue());
                    }
                    for (Member member1 : members) {
                        if (isNeedCheckPerm() && getMemberPerm().isNoperm(
                                rowColDimensionEntry.getDimension().getNumber(),
                                member1.getNumber(), viewId)) {
                            continue;
                        }
                        if (isExclude) {
                            partitionExcludeMemberSet.add(member1.getNumber());
                        } else {
                            partitionMemberSet.add(member1.getNumber());
                        }
                    }
                }
            }
        }

        // Example: excluded values {P1, P2} and included values {P2} leave only P1 added to the
        // entry's excluded properties.
        if (CollectionUtils.isNotEmpty(exPropSet)) {
            if (CollectionUtils.isNotEmpty(propSet)) {
                exPropSet.removeAll(propSet);
            }
            if (CollectionUtils.isNotEmpty(exPropSet)) {
                rowColDimensionEntry.getExProp().addAll(exPropSet);
            }
        }

        // Example: included {A1, A2, A3} minus excluded {A2} leaves {A1, A3}.
        if (CollectionUtils.isNotEmpty(partitionMemberSet) && CollectionUtils.isNotEmpty(partitionExcludeMemberSet)) {
            partitionMemberSet.removeAll(partitionExcludeMemberSet);
        }

        // Members excluded here are not removed from what other partitions already added for the
        // same dimension.
        dimMemSet.addAll(partitionMemberSet);
        // 把属性转换成维度成员
        if (!propMems2DimMems.isEmpty()) {
            // The template's own member list is edited here, so later readers of this entry see
            // concrete members instead of property members.
            List<IDimensionMember> members = rowColDimensionEntry.getMembers();
            for (Map.Entry<IDimensionMember, List<Member>> entry : propMems2DimMems.entrySet()) {
                boolean isExclude = ((DefaultDimMember) entry.getKey()).getIsExclude();
                // Each resulting member keeps the property member's exclude flag and gets the ONLY
                // scope, since it was already expanded.
                List<DefaultDimMember> dimMemberList = entry.getValue().stream().map(e -> {
                    return new DefaultDimMember(e.getId(),
                            e.getName(), e.getNumber(), RangeEnum.ONLY.getIndex(), e.isLeaf(), isExclude, "1");
                }).collect(Collectors.toList());
                members.addAll(dimMemberList);
                // Removal happens after the new members are added; it relies on the map key being
                // the same object held in the list.
                members.remove(entry.getKey());
            }
        }

    }

    /**
     * Builds the areas in template order with one strategy and one member cache shared across all
     * of them; it does nothing when the template has no area ranges.
     */
    private void buildAreaSettings(ITemplateModel templateModel) {
        List<IMultiAreaSetting> areaRanges = templateModel.getAreaRanges();
        if (areaRanges == null || areaRanges.size() == 0) {
            return;
        }

        /**
         * var 存在实际的替换
         */
        AreaManagerStrategy areaManager = new AreaManagerStrategy();
        // Variable loading is switched on only for variable templates.
        areaManager.setLoadVarValue(TemplateVarUtil.isVarTemplate(templateModel));

        // 同一个模板共用一个成员缓存
        Map<String, Boolean> memberCache = new HashMap<>(16);
        // A null area or one with a blank range string is skipped and gets no manager.
        for (IMultiAreaSetting areaRange : areaRanges) {
            if (areaRange == null || StringUtils.isEmpty(areaRange.getAreaRange())) {
                continue;
            }
            buildOneAreaSetting(areaManager, areaRange, templateModel, memberCache);
        }
    }


    /**
     * The new manager is given a back reference to this manager, the template and the area start
     * before build runs, so build can read them. It is appended to the list after the hyperlink
     * and row-sequence settings are applied.
     */
    private void buildOneAreaSetting(AreaManagerStrategy areaManager, IMultiAreaSetting areaRange, ITemplateModel templateModel, Map<String, Boolean> memberCache) {
        MultiAreaManager multiAreaManager = new MultiAreaManager();
        multiAreaManager.setEbSpreadManager(this);
        multiAreaManager.setTemplateModel(templateModel);
        multiAreaManager.setAreaIndex(areaRange.getAreaRangeStart());
        // build must come before setCellHyperInfo, which reads cells from the data sheet that
        // build fills.
        multiAreaManager.build(areaManager, areaRange, memberCache);


        // A float position of -1 means the area does not float; any other value marks the whole
        // manager as floating.
        if (areaRange.getFloatOnWhere() != -1) {// 只要有一个行列浮动，就是浮动
            setHasFloat(true);
        }

        setCellHyperInfo(multiAreaManager, areaRange);
        // The row sequence is copied only when the area defines one.
        if (areaRange.getRowSeq() != null) {
            multiAreaManager.setFixReportRowSeqDto(areaRange.getRowSeq());
        }
        this.multiAreaManager.add(multiAreaManager);
    }

    /**
     * 设置计算单元格的超链接信息
     *
     * @param areaManager 区域信息
     * @param areaRange   区域设置
     */
    private void setCellHyperInfo(MultiAreaManager areaManager, IMultiAreaSetting areaRange) {
        // Nothing is marked when the area has no hyperlink map or the map is empty.
        if (areaManager == null || areaRange == null || areaRange.getCellHyperLinkMap() == null) {
            return;
        }
        Map<String, Set<CellHyperLinkPOJO>> cellHyperLinkMap = areaRange.getCellHyperLinkMap();
        if (cellHyperLinkMap == null || cellHyperLinkMap.size() <= 0) {
            return;
        }
        // The flag is set as soon as the map has entries, even if no key below matches the
        // expected format.
        areaManager.setHasCellHyperLinkInfo(Boolean.TRUE);
        Iterator<Map.Entry<String, Set<CellHyperLinkPOJO>>> it = cellHyperLinkMap.entrySet().iterator();

        while (it.hasNext()) {
            Map.Entry<String, Set<CellHyperLinkPOJO>> entry = it.next();
            Set<CellHyperLinkPOJO> value = entry.getValue();
            String key = entry.getKey();
            // Example: the key "[T001 Budget]Sheet" splits into "[T001 Budget" and "Sheet". The
            // first part split on a space gives template number "T001" once "[" is removed, and
            // "[T001 Budget" becomes the stored name.
            String[] split1 = key.split("]");

            if (CollectionUtils.isNotEmpty(value)) {
                for (CellHyperLinkPOJO map : value) {
                    // 给单元格 设置 userObject 信息，此处只可获取模板编码、名称
                    ECell eCellNotAdd = areaManager.getData().getDataSheet().getECell(map.getR(), map.getC());
                    // Keys without exactly one "]" split, or whose first part has no space, leave
                    // the cell unchanged.
                    if(split1.length == 2){ // 按 "]" 切分原来的名字，取前段中的模板编码
                        String s = split1[0];
                        String[] split = s.split(" ");
                        if(split.length >= 2){
                            eCellNotAdd.setUserObject("templatenumber",split[0].replace("[",""));
                            eCellNotAdd.setUserObject("templateName",split1[0]);
                        }
                    }
                }
            }
        }
    }


    /**
     * 将隐藏维度及其成员加入全部维度和页面维度
     */
    private void buildHidedimsIntoAllDimension(ITemplateModel templateModel) {
        // Each hidden dimension replaces any set already stored for it with its single member, and
        // is also recorded as a page dimension.
        List<IViewPointDimensionEntry> hidedims = templateModel.getHidedimentry();
        for (IViewPointDimensionEntry hidedim : hidedims) {
            alldimensionWithMembers.put(hidedim.getDimension().getNumber(), Sets.newHashSet(hidedim.getMember().getNumber()));
            // 页维度信息
            PageViewDimMember pageViewDimMember = new PageViewDimMember(hidedim.getMember().getNumber(), true);
            pageViewDims.put(hidedim.getDimension().getNumber(), pageViewDimMember);
        }
    }


    /**
     * Checks each viewpoint member against member permissions and throws a KDBizException naming
     * the dimension at the first member without permission; with the permission check off, nothing
     * is checked.
     */
    private void checkViewMemberPermission(ITemplateModel templateModel) {
        for (IViewPointDimensionEntry iViewPointDimensionEntry : templateModel.getViewpointmembentry()) {
            String dimnumber = iViewPointDimensionEntry.getDimension().getNumber();
            String membernum = iViewPointDimensionEntry.getMember().getNumber();
            // The view comes from the template's own view map, not from the merged dimemsionViews.
            Long viweId = templateModel.getDimensionView().get(dimnumber);
            if (isNeedCheckPerm() && getMemberPerm().isNoperm(dimnumber, membernum, viweId)) {
                throw new KDBizException(ResManager.loadResFormat("编码为：%1 的维度没有有权的成员，请联系管理员处理。", "FixSpreadManager_0", "epm-eb-spread", new Object[]{dimnumber}));
            }
        }
    }

    @Override
    public Map<String, Integer> getMetricDatatypeMap() {
        // Queried once and kept, including an empty map, so later changes to metric data types are
        // not seen by this instance.
        if (metricDatatypeMap == null) {
            metricDatatypeMap = queryMetricDataType(getModelobj().getId());
        }
        return metricDatatypeMap;
    }

    private Map<String, Integer> metricDatatypeMap;

    /**
     * Maps metric number to data type for all metric members of the model; the model must be set
     * before the first call.
     */
    private Map<String, Integer> queryMetricDataType(Long modelId) {

        QFilter modelqfilter = new QFilter("model", "=", modelId);
        Map<Object, DynamicObject> metricmembers =
                BusinessDataServiceHelper.loadFromCache("epm_metricmembertree",
                        "number, datatype", new QFilter[]{modelqfilter});
        Map<String, Integer> metricDatatypeMap = new HashMap<String, Integer>();
        // No metric members for the model yields an empty map rather than null.
        if ((metricmembers != null) && (metricmembers.size() > 0)) {
            for (Map.Entry<Object, DynamicObject> metricobjects : metricmembers.entrySet()) {
                DynamicObject metricobject = metricobjects.getValue();
                metricDatatypeMap.put(
                        metricobject.getString("number"),
                        metricobject.getInt("datatype"));
            }
        }
        return metricDatatypeMap;
    }

    @Override
    public Map<String, CellDimMember> getColpartitionDimMemsByCol(Integer col) {
        throw new RuntimeException();
    }

    @Override
    public Map<String, CellDimMember> getRowpartitionDimMemsByRow(Integer row) {
        throw new RuntimeException();
    }

    @Override
    public Map<String, Set<String>> getAlldimensionWithMembers() {
        return alldimensionWithMembers;
    }

    /**
     * Returns null when no area floats. Otherwise it collects, per dimension, the ordered member
     * numbers used by the areas: page view members, then the members in each row partition and
     * each column partition. A floating dimension with no data rows is still registered with an
     * empty set.
     */
    @Override
    public Map<String, Set<String>> getFloatMembers() {
        Map<String, Set<String>> floatMemberMap = null;
        if (isHasFloat()) {
            floatMemberMap = Maps.newHashMapWithExpectedSize(this.alldimensionWithMembers.size());
            List<MultiAreaManager> areas = getMultiAreaManager();
            if (areas != null) {
                for (MultiAreaManager _area : areas) {
                    // Area page dimensions count as float members too, one member each.
                    if (_area.getAreaPageViewDims() != null && !_area.getAreaPageViewDims().isEmpty()) {
                        for (Map.Entry<String, PageViewDimMember> entry : _area.getAreaPageViewDims().entrySet()) {
                            Set<String> _members = floatMemberMap.computeIfAbsent(entry.getKey(), f -> Sets.newLinkedHashSet());
                            _members.add(entry.getValue().getNumber());
                        }
                    }
                    // 收集各行浮动维度的成员
                    if (!_area.getRowpartitionDimMems().isEmpty()) {
                        List<String> rowPartitionDims = _area.getRowpartitionDims();
                        // Positions of dimensions in the row headers decide which cell of a data
                        // row holds a given dimension.
                        Map<String, Integer> dimPosMap = DimPropertyHelper.getDimPosMap(_area.getRowHeaders());
                        for (int i = 0, in = rowPartitionDims.size(); i < in; i++) {
                            String rowPartitionDim = rowPartitionDims.get(i);
                            Set<String> _members = floatMemberMap.computeIfAbsent(rowPartitionDim, f -> Sets.newLinkedHashSet());
                            for (int j = 0, jn = _area.getRowpartitionDimMems().size(); j < jn; j++) {
                                List<CellDimMember> cells = _area.getRowpartitionDimMems().get(j);
                                if (cells == null || cells.isEmpty()) {
                                    continue;
                                }
                                CellDimMember cell;
                                // Example: with row partition dimensions [Entity, Account] and a
                                // position map giving Entity 1, Entity is read from cells[1]. A
                                // dimension missing from the map falls back to its own index in
                                // the partition list, or is skipped when the row is shorter.
                                Integer index = dimPosMap.get(rowPartitionDim);
                                if (index != null) {
                                    cell = cells.get(index);
                                } else {
                                    cell = cells.size() > i ? cells.get(i) : null;
                                }
                                if (cell != null) {
                                    _members.add(cell.getDimMemberNumber());
                                }
                            }
                        }
                    } else {// 没有数据成员时只登记维度
                        // Without data rows, each row partition dimension is registered with an
                        // empty set.
                        List<String> rowpartitionDims = _area.getRowpartitionDims();
                        if (rowpartitionDims != null) {
                            for (String rowpartitionDim : rowpartitionDims) {
                                floatMemberMap.computeIfAbsent(rowpartitionDim, f -> Sets.newLinkedHashSet());
                            }
                        }
                    }
                    // 收集各列浮动维度的成员
                    if (!_area.getColpartitionDimMems().isEmpty()) {
                        // Column partitions have no header position map; the i-th cell of each
                        // column belongs to the i-th column partition dimension.
                        for (int i = 0, in = _area.getColpartitionDims().size(); i < in; i++) {
                            Set<String> _members = floatMemberMap.
                                    computeIfAbsent(_area.getColpartitionDims().get(i), f -> Sets.newLinkedHashSet());
                            for (int j = 0, jn = _area.getColpartitionDimMems().size(); j < jn; j++) {
                                List<CellDimMember> cells = _area.getColpartitionDimMems().get(j);
                                if (cells == null || cells.isEmpty()) {
                                    continue;
                                }
                                // A column with fewer cells than partition dimensions contributes
                                // nothing for the missing ones.
                                CellDimMember cell = cells.size() > i ? cells.get(i) : null;
                                if (cell != null) {
                                    _members.add(cell.getDimMemberNumber());
                                }
                            }
                        }
                    } else {
                        // Without data columns, each column partition dimension is registered with
                        // an empty set.
                        List<String> colpartitionDims = _area.getColpartitionDims();
                        if (colpartitionDims != null) {
                            for (String rowpartitionDim : colpartitionDims) {
                                floatMemberMap.computeIfAbsent(rowpartitionDim, f -> Sets.newLinkedHashSet());
                            }
                        }
                    }
                }
            }
        }
        return floatMemberMap;
    }

    @Override
    public IBaseEntry getModelobj() {
        return modelobj;
    }

    @Override
    public void setModelobj(IBaseEntry modelobj) {
        this.modelobj = modelobj;
    }

    @Override
    public Map<String, PageViewDimMember> getPageViewDims() {
        return pageViewDims;
    }

    @Override
    public Set<String> getToDeleteData() {
        throw new RuntimeException();
    }

    @Override
    public void setToDeleteData(Set<String> toDeleteData) {
        throw new RuntimeException();
    }

    @Override
    public List<List<CellDimMember>> getColpartitionDimMems() {
        throw new RuntimeException();
    }

    @Override
    public void setColpartitionDimMems(List<List<CellDimMember>> colpartitionDimMems) {
        throw new RuntimeException();
    }

    @Override
    public List<String> getColpartitionDims() {
        throw new RuntimeException();
    }

    @Override
    public void setColpartitionDims(List<String> colpartitionDims) {
        throw new RuntimeException();
    }

    @Override
    public List<List<CellDimMember>> getRowpartitionDimMems() {
        throw new RuntimeException();
    }

    @Override
    public void setRowpartitionDimMems(List<List<CellDimMember>> rowpartitionDimMems) {
        throw new RuntimeException();
    }

    @Override
    public List<String> getRowpartitionDims() {
        throw new RuntimeException();
    }

    @Override
    public void setRowpartitionDims(List<String> rowpartitionDims) {
        throw new RuntimeException();
    }

    @Override
    public boolean isShowNumber() {
        return isShowNumber;
    }

    @Override
    public void setShowNumber(boolean showNumber) {
        isShowNumber = showNumber;
    }

    @Override
    public boolean isShowProperty() {
        return isShowProperty;
    }

    @Override
    public void setShowProperty(boolean showProperty) {
        isShowProperty = showProperty;
    }

    @Override
    public boolean isShowMetricNumber() {
        return false;
    }

    @Override
    public void setShowMetricNumber(boolean showMetricNumber) {

    }

    @Override
    public Map<String, List<Long>> getApproveBillDimMembers() {
        return null;
    }

    @Override
    public void setApproveBillDimMembers(Map<String, List<Long>> approveBillDimMembers) {

    }

    @Override
    public boolean isDimensionCombine(int row, int col) {
        return false;
    }

    @Override
    public boolean isDimensionCombine(ECell cell) {
        return false;
    }

    /**
     * Separator used for delete keys by this manager.
     */
    @Override
    public String getDeleteSepar() {
        return "&";
    }

    @Override
    public IMemberPermCache getMemberPerm() {
        // Built once from the model id and business model id, so the model must be set and
        // initDimensionViews should have filled the business model first.
        if (memberPerm == null) {
            memberPerm = MemberPermCacheServiceHelper.build(null, this.getModelobj().getId(), this.getBusModelid(), null);
        }
        return memberPerm;
    }

    @Override
    public IBgmdDataLockCache getDataLock() {
        if (dataLockCache == null) {
            // Same lazy rule as the permission cache: keyed by model and business model, built on
            // first call.
            dataLockCache = BgmdDataLockService.getInstance().getDataLockCache(
                    this.getModelobj().getId(), this.getBusModelid());
        }
        return dataLockCache;
    }

    /**
     * Delegates page scope resolution to a new EbSpreadManager set up with this manager's model,
     * permission cache, process, variable flag, preview and permission-check settings, so page
     * members follow the same rules as this template.
     */
    @Override
    public Map<String, Set<Member>> resolvePageMemberScope(ITemplateModel templateModel) {
        EbSpreadManager sm = new EbSpreadManager();
        sm.setModelobj(this.getModelobj());
        // The delegate loads the model row and views itself; the model set just before is replaced
        // when the row is found.
        sm.initModelObj(templateModel);
        sm.setMemberPerm(this.getMemberPerm());
        sm.setProcessId(this.getProcessId());
        sm.setProcessType(this.getProcessType());
        sm.setVarFlagStr(this.getVarFlagStr());
        sm.setIsPreview(this.getIsPreview());
        sm.setNeedCheckPerm(isNeedCheckPerm());
        return sm.resolvePageMemberScope(templateModel);
    }

    /**
     * Reads the model's show number and name by the template's model id. If no row matches, the
     * current model stays as it was, but the dimension views are still initialised.
     */
    @Override
    public void initModelObj(ITemplateModel templateModel) {
        Long modelid = templateModel.getModelId();
        QFilter qFilter = new QFilter("id", "=", modelid);
        // At most one row is read, since the query filters by id.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "epm_model",
                "shownumber, name", new QFilter[]{qFilter}, null, 1)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                String number = row.getString("shownumber");
                String name = row.getString("name");

                setModelobj(new BaseEntry(modelid, number, name));
            }
        }
        // Runs in every case, which is why buildReportManager usually finds the views already
        // filled.
        initDimensionViews(templateModel);
    }


    @Override
    public Map<Integer, List<ECell>> getIndentcells() {
        return null;
    }

    @Override
    public Map<Integer, Boolean> getIndentParents() {
        return null;
    }

    @Override
    public boolean isRowSpan() {
        return false;
    }

    @Override
    public List<MultiAreaManager> getMultiAreaManager() {
        // The list is recreated when null, so callers of this getter always get a list.
        if (multiAreaManager == null) {
            multiAreaManager = new ArrayList<>();
        }
        return multiAreaManager;
    }

    /**
     * Returns the area info of the first area whose range contains the cell, or null when no area
     * does.
     */
    @Override
    public AreaInfo getAreaInfoByRowCol(int row, int col) {
        // RangeModel takes column start, column end, row start and row end, so a single cell uses
        // the same value for each pair.
        RangeModel rangeModel = new RangeModel(col, col, row, row);
        for (MultiAreaManager multiAreaManager : this.multiAreaManager) {
            if (rangeModel.checkIsInArea(multiAreaManager.getAreaRange())) {
                return multiAreaManager.getAreaInfo(row, col);
            }
        }
        return null;
    }

    @Override
    public IModelCacheHelper getModelCacheHelper() {
        // The helper is tied to the model id at first use; changing the model afterwards does not
        // replace it.
        if (modelCacheHelper == null) {
            modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelobj().getId());
        }
        return modelCacheHelper;
    }

    /**
     * Float state is read from the built areas: true when any area floats on position 0 or 1,
     * false before any area is built.
     */
    @Override
    public boolean isHasFloat() {
        if (multiAreaManager != null) {
            for (MultiAreaManager m : multiAreaManager) {
                if (m.getFloatonWhere() == 0
                        || m.getFloatonWhere() == 1) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void setHasFloat(boolean hasFloat) {
        this.hasFloat = hasFloat;
    }

    @Override
    public boolean isFloatOnRow() {
        return floatOnRow;
    }

    @Override
    public void setFloatOnRow(boolean floatOnRow) {
        this.floatOnRow = floatOnRow;
    }

    /**
     * Resolves each member of the entry by number and scope into cache members, skipping members
     * without permission. A LinkedHashSet keeps first-seen order and drops repeats.
     */
    @Override
    public Set<Member> resolveScopeByDimensionEntry(IRowColDimensionEntry dimensionEntry, String areaIndex) {
        Set<Member> result = new LinkedHashSet<>();
        Long viewId = null;
        String dimNumber = dimensionEntry.getDimension().getNumber();
        // An explicit view id on a DefaultRowColDimensionEntry wins; otherwise the view comes from
        // the dimension views for this area. Any other entry type uses a null view.
        if (dimensionEntry instanceof DefaultRowColDimensionEntry) {
            String viewIdStr = ((DefaultRowColDimensionEntry) dimensionEntry).getViewId();
            if (StringUtils.isNotEmpty(viewIdStr)) {
                viewId = IDUtils.toLong(viewIdStr);
            } else {
                viewId = DimensionViewServiceHelper.getViewId(getDimemsionViews(), dimNumber, areaIndex);
            }
        }
        for (IDimensionMember member : dimensionEntry.getMembers()) {
            List<Member> members = getModelCacheHelper().getMember(
                    dimNumber,
                    viewId,
                    member.getNumber(), member.getScope());
            for (Member member1 : members) {
                if (isNeedCheckPerm() && getMemberPerm().isNoperm(dimNumber, member1.getNumber(), viewId)) {
                    continue;
                }
                result.add(member1);
            }
        }
        return result;
    }

    @Override
    public Map<String, Long> getDimemsionViews() {
        return dimemsionViews;
    }

    @Override
    public void setDimemsionViews(Map<String, Long> dimemsionViews) {
        this.dimemsionViews = dimemsionViews;
    }


    /**
     * Does nothing without a dataset id. Otherwise it loads the dataset, sets the business model
     * id, dataset id and default display type, and merges the views. Example: dataset views
     * {Entity: 10, Account: 20} with template views {Account: 30} give {Entity: 10, Account: 30}.
     */
    private void initDimensionViews(ITemplateModel templateModel) {
        if (templateModel != null
                && templateModel.getTemplateBaseInfo() != null
                && templateModel.getTemplateBaseInfo().getDatasetID() != null) {
            Long dataSet = templateModel.getTemplateBaseInfo().getDatasetID();
            // Only the business model field is requested; the id read below is the dataset's own
            // id.
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(dataSet, "eb_dataset", "businessmodel");

            setBusModelid(dynamicObject.getLong("businessmodel.id"));
            setDatasetid(dynamicObject.getLong("id"));
            setDimMemDefaultDisplayType(templateModel.getTemplateBaseInfo().getDimMemDefaultDisplayType());
            // putAll merges into the existing map, so calling this twice keeps entries from the
            // first call unless they are overwritten.
            dimemsionViews.putAll(
                    getModelCacheHelper().getViewsByDataSet(
                            templateModel.getTemplateBaseInfo().getDatasetID()
                    )
            );
            // 模板上的维度视图覆盖数据集的视图
            Map<String, Long> templateDimViews = templateModel.getDimemsionViews();
            // Template views are put last so they override the dataset's view for the same
            // dimension.
            if (templateDimViews != null && templateDimViews.size() > 0) {
                dimemsionViews.putAll(templateDimViews);
            }
        }

    }

    /**
     * Computes one bounding range over all areas' value regions, or 0,0,0,0 when there are no
     * areas.
     */
    public RangeModel getValueStartEnds() {
        if (this.getMultiAreaManager() == null || this.getMultiAreaManager().isEmpty()) {
            return new RangeModel(0, 0, 0, 0);
        }
        // Starts come from the sheet's default maximum size, so any area start is smaller and
        // replaces them.
        int valueAreaRowStart = AbstractESheet.getDefaultMaxRow();
        int valueAreaColStart = AbstractESheet.getDefaultMaxCol();
        int realMaxRows = 0;
        int realMaxCols = 0;
        for (MultiAreaManager multiAreaManager : getMultiAreaManager()) {
            MultiAreaManager.ValueArea vStart = multiAreaManager.getValueAreaStart();
            Integer[] vEnd = multiAreaManager.getValueAreaEnd();
            valueAreaRowStart = Math.min(valueAreaRowStart, vStart.getData_row_start());
            valueAreaColStart = Math.min(valueAreaColStart, vStart.getData_col_start());

            // Index 2 of the value end array is used as the row end and index 3 as the column end.
            realMaxRows = Math.max(realMaxRows, vEnd[2]);
            realMaxCols = Math.max(realMaxCols, vEnd[3]);
        }
        // Example: areas starting at row 2 col 1 and row 10 col 0, ending at rows 8 and 20 and
        // cols 5 and 3, give cols 0 to 5 and rows 2 to 20.
        return new RangeModel(valueAreaColStart, realMaxCols, valueAreaRowStart, realMaxRows);
    }


    @Override
    public Long getBusModelid() {
        return busModelid;
    }

    @Override
    public void setBusModelid(Long busModelid) {
        this.busModelid = busModelid;
    }

    @Override
    public Long getDatasetid() {
        return datasetid;
    }

    @Override
    public void setDatasetid(Long datasetid) {
        this.datasetid = datasetid;
    }

    @Override
    public String getVarFlagStr() {
        return varFlagStr;
    }

    @Override
    public Long getReportProcessId() {
        return reportProcessId;
    }

    @Override
    public void setReportProcessId(Long reportProcessId) {
        this.reportProcessId = reportProcessId;
    }

    @Override
    public Long getProcessId() {
        return processId;
    }

    @Override
    public void setProcessId(Long processId) {
        this.processId = processId;
    }

    @Override
    public String getProcessType() {
        return processType;
    }

    @Override
    public void setProcessType(String processType) {
        this.processType = processType;
    }

    @Override
    public void setVarFlagStr(String varFlagStr) {
        this.varFlagStr = varFlagStr;
    }

    @Override
    public void setIsPreview(boolean isPreview) {
        this.isPreview = isPreview;
    }

    @Override
    public boolean getIsPreview() {
        return isPreview;
    }

    @Override
    public Map<String, Map<String, String>> getFormulaMap() {
        return formulaMap;
    }

    @Override
    public void setFormulaMap(Map<String, Map<String, String>> formulaMap) {
        this.formulaMap = formulaMap;
    }

    @Override
    public Map<String, Map<String, String>> getOutAreaHyperLink() {
        return outAreaHyperLink;
    }

    @Override
    public void setOutAreaHyperLink(Map<String, Map<String, String>> outAreaHyperLink) {
        this.outAreaHyperLink = outAreaHyperLink;
    }

    @Override
    public int getDimMemDefaultDisplayType() {
        return dimMemDefaultDisplayType;
    }

    @Override
    public void setDimMemDefaultDisplayType(int dimMemDefaultDisplayType) {
        this.dimMemDefaultDisplayType = dimMemDefaultDisplayType;
    }

    @Override
    public Map<String, Set<String>> getSysCurVarValueMap() {
        return sysCurVarValueMap;
    }

    @Override
    public void setSysCurVarValueMap(Map<String, Set<String>> sysCurVarValueMap) {
        this.sysCurVarValueMap = sysCurVarValueMap;
    }

    @Override
    public Map<String, Long> getSysCurVarViewMap() {
        return sysCurVarViewMap;
    }

    @Override
    public void setSysCurVarViewMap(Map<String, Long> sysCurVarViewMap) {
        this.sysCurVarViewMap = sysCurVarViewMap;
    }
}
