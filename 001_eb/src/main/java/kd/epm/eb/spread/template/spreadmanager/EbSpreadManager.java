/*
 * Lays out the header area of a budget template on sheet 0 of an IEBook, and keeps for each sheet
 * row and column the list of CellDimMember objects that tells later code which dimension members a
 * data cell combines. buildReportManager drives one pass: resolveMemberScope turns each row and
 * column dimension entry into concrete members keyed "dimension_partition", calculateTemplateSize
 * checks the cell count, and then the column partitions are written before the row partitions.
 * expandNode and collapseNode later insert or delete header lines in place, keeping the sheet, the
 * per-line member lists and the cell coordinates aligned. Caches for the model, permissions and
 * data locks load lazily from the model object's id, so that object must be set first.
 */
package kd.epm.eb.spread.template.spreadmanager;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.Stack;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.bgmddatalock.BgmdDataLockService;
import kd.epm.eb.common.bgmddatalock.IBgmdDataLockCache;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.ViewMember;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.ebcommon.common.enums.MemberDisplayTypeEnum;
import kd.epm.eb.common.entity.property.CustomProperty;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.GroupNodeTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.member.f7.MemberParamsUtils;
import kd.epm.eb.common.permission.IMemberPermCache;
import kd.epm.eb.common.permission.MemberPermCacheServiceHelper;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.DisplayUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.spread.command.style.VerticalAlignEnum;
import kd.epm.eb.spread.template.IBaseEntry;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.dimension.userdefinedproperty.PropertyEntry;
import kd.epm.eb.spread.template.dimension.userdefinedproperty.PropertyValueEntry;
import kd.epm.eb.spread.template.headerarea.IHeaderInfo;
import kd.epm.eb.spread.template.metric.IMetricDimMmeber;
import kd.epm.eb.spread.template.partition.IPartitionSetting;
import kd.epm.eb.spread.template.partition.RowColPartition;
import kd.epm.eb.spread.template.spreadmanager.book.IEBook;
import kd.epm.eb.spread.template.spreadmanager.dynamic.EbSpreadManagerHelper;
import kd.epm.eb.spread.template.spreadmanager.hander.ESpanInfo;
import kd.epm.eb.spread.template.spreadmanager.list.SPArrayList;
import kd.epm.eb.spread.template.spreadmanager.serializer.EbSpreadManagerDeserializer;
import kd.epm.eb.spread.template.spreadmanager.serializer.EbSpreadManagerSerializer;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.template.spreadmanager.sheet.StyleCell;
import kd.epm.eb.spread.utils.DimPropertyHelper;
import kd.epm.eb.spread.utils.ReportHelper;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Jackson uses the named serializer and deserializer instead of field-by-field mapping, so a field
 * added to this class reaches JSON only if those two classes write and read it.
 */
@JsonSerialize(using = EbSpreadManagerSerializer.class)
@JsonDeserialize(using = EbSpreadManagerDeserializer.class)
public class EbSpreadManager implements IEbSpreadManager {

    private static Log log = LogFactory.getLog(EbSpreadManager.class);

    /**
     * Transient, so Java serialization skips it and a deserialized instance reads false until
     * setNewSerial is called.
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

    private static final long serialVersionUID = -2887194079676145677L;

    /**
     * Holds the sheets, of which every method here uses only sheet 0; it must be set before any
     * build, merge, expand or collapse call, since all of them reach the sheet through it.
     */
    private IEBook ebook = null;


    /**
     * Indexed by sheet column: the slot for a column holds that column's members, one per entry of
     * colpartitionDims and in the same order. Slots are written with set at arbitrary column
     * indexes, and a null slot is treated as a column with no members yet, which is how
     * isDimensionCombine tells header columns from data columns.
     */
    private List<List<CellDimMember>> colpartitionDimMems = new SPArrayList<>(50);//每一列的维度成员
    /**
     * Column dimension numbers in the order their members sit in each column's list; a number is
     * appended only when some column list grows longer than this list, so entry i here names entry
     * i of every column list.
     */
    private List<String> colpartitionDims = new ArrayList<>();//列维度
    /**
     * Row counterpart of colpartitionDimMems, indexed by sheet row and paired with
     * rowpartitionDims by position; expandNode and collapseNode insert and remove slots here in
     * step with the sheet rows they insert or delete.
     */
    private List<List<CellDimMember>> rowpartitionDimMems =new SPArrayList<>(100);//每一行的维度成员
    private List<String> rowpartitionDims = new ArrayList<>();//行维度
    /**
     * Filled by resolveMemberScope with every member number resolved for a dimension across all
     * partitions, metrics included, and grown by expandNode as children are shown; the sets
     * created in this class are insertion-ordered.
     */
    private Map<String,Set<String>> alldimensionWithMembers = new HashMap<>();// 每个维度包含的所有具体成员
    private Map<String,PageViewDimMember> pageViewDims = new HashMap<>();
    private Set<String> toDeleteData =  new HashSet<>();

    private IBaseEntry modelobj;
    private boolean isShowNumber;
    /**
     * Holds a MemberDisplayTypeEnum index; while it equals the NAME index,
     * setCellValueByDefaultDisplayType leaves the member name as written, and any other value
     * makes it rebuild the cell text through DisplayUtils.
     */
    private int dimMemDefaultDisplayType = 1;// 默认显示类型

    /**
     * Upper bound on the header-plus-data cell count, checked when the template is built and
     * before each expansion; a negative count is rejected as well, which catches int overflow of
     * the multiplied member counts.
     */
    private int maxSize = 500000;// 最大单元格数量

    /**
     * When true, each dimension that has property entries gets extra header rows (column area) or
     * extra header columns (row area) right after its own, so the positions of later dimensions
     * and of the metric lines move by the property count.
     */
    private boolean isShowProperty = true;
    private boolean isShowMetricNumber;

    private Map<String, List<Long>> approveBillDimMembers;

    // 成员权限缓存
    private transient IMemberPermCache memberPerm;


    /**
     * Transient, and created on the first getDataLock call from the model id and the business
     * model id.
     */
    private transient IBgmdDataLockCache dataLockCache;

    // 是否需要合并单元格
    private boolean needMergeCells = true;
    // 是否需要处理缩进模式
    private boolean needHandleIndents = true;
    /**
     * Row header cells grouped by indent depth, the real level of a LevelMember; only
     * putIntoIndentCells adds to it, and a non-empty map makes resolveMemberScope sort the first
     * row dimension by long number. Being transient it may be null after Java deserialization,
     * which putIntoIndentCells handles by recreating it.
     */
    private transient Map<Integer/** indent index */, List<ECell>> indentcells = new HashMap<>(16);// 有缩近设置的单元格
    /**
     * Keyed by the row directly above an indented cell; putIntoIndentCells stores false with
     * putIfAbsent, so a value already placed for that row is kept.
     */
    private transient Map<Integer/** 父行 行号 */, Boolean/** 是否有缩近设置*/> indentParents = new HashMap<>(16);

    /**
     * Turns true, and stays true for this instance, as soon as any row dimension spans more than
     * one row; from then on row header cells are no longer passed to putIntoIndentCells.
     */
    private boolean isRowSpan = false;
    /**
     * Transient, built lazily by getModelCacheHelper from the model id and rebuilt the same way
     * after Java deserialization.
     */
    private transient IModelCacheHelper modelCacheHelper;
    /**
     * Dimension number to view id, set through setDimemsionViews or initModelObj; read through
     * DimensionViewServiceHelper.getViewId together with a partition tag such as "c0" or "r1"
     * built from the partition index.
     */
    private Map<String/**维度编码**/, Long/**视图  id **/> dimemsionViews = new HashMap<>();

    private Long busModelid;// 业务模型 ID
    private Long datasetid;

    private Map<String,Map<String,String>> formulaMap = new HashMap<>(16);

    private Map<String,Map<String, String>> outAreaHyperLink = new HashMap<>(16);

    /**
     * Read only when a dimension entry member is of SysVar type: each value is expanded with the
     * entry's scope in the view from sysCurVarViewMap, and a dimension absent from this map yields
     * no members for that entry.
     */
    private Map<String,Set<String>> sysCurVarValueMap = new HashMap<>(16);// 维度对应的系统变量当前值，解析系统变量类型成员时使用
    private Map<String,Long> sysCurVarViewMap = new HashMap<>(16);// 维度对应的系统变量视图
    
    /**
     * Set by buildReportRowPartition to the first row after the column headers when column
     * partition 0 carries metrics, and left null otherwise.
     */
    @Override
    public Integer getMetricRowIndex() {
        return metricRowIndex;
    }

    public void setMetricRowIndex(Integer metricRowIndex) {
        this.metricRowIndex = metricRowIndex;
    }

    /**
     * Set by buildReportColPartition to the first column after the row headers when row partition
     * 0 carries metrics, and left null otherwise.
     */
    @Override
    public Integer getMetricColIndex() {
        return metricColIndex;
    }

    public void setMetricColIndex(Integer metricColIndex) {
        this.metricColIndex = metricColIndex;
    }

    /**
     * Rightmost sheet column reached by a column header cell in buildReportColPartition;
     * buildReportRowPartition places the status column at maxCol + 1, so the column build has to
     * run first.
     */
    private Integer maxCol = 0;
    private Integer metricRowIndex,metricColIndex;
    /**
     * Null until buildReportManager fills it once from the model's long name and long number
     * display parameters; being transient, it is loaded again after Java deserialization.
     */
    private transient Set<String> longDisplayDims = null;
    @Override
    public IEBook getEbook() {
        return ebook;
    }

    @Override
    public void setEbook(IEBook ebook) {
        this.ebook = ebook;
    }

    public ISheet getSheet() {
        return this.getEbook().getSheet(0);
    }

    /**
     * Builds the whole template layout in a fixed order. The model object and dimension views come
     * first because the caches, permission checks and view lookups below are keyed on them; a
     * template without a partition setting stops after the two helper calls and leaves the sheet
     * empty. Member scopes are then resolved, the cell count is checked against getMaxSize, header
     * infos are completed, and the column area is written before the row area, after which the row
     * and column dimensions are merged by the helper.
     */
    @Override
    public void buildReportManager(ITemplateModel templateModel) {
        // Initialisation runs only when no model object exists or its id is null or 0, so a caller
        // that already set a real model object keeps it and its dimension views.
        if(getModelobj() == null || getModelobj().getId()== null || getModelobj().getId() == 0L){
            initModelObj(templateModel);
        }
        EbSpreadManagerHelper.buildHideDimsIntoAllDimension(templateModel, this);

        EbSpreadManagerHelper.checkViewMemberPermission(templateModel, this);

        if (templateModel.getPartitionSetting() == null){
            return;
        }
        //处理报表和系统参数
        Map<String, Map<String, String>> varValus = null;
        // At run time (a report template that uses variables and has a process id) the variable
        // values for this process are loaded, so resolveMemberScope and the metric code can
        // replace each variable with its real member.
        if (TemplateVarUtil.isReport(templateModel) && this.getProcessId() != null && TemplateVarUtil.isVarTemplate(templateModel)) {
            varValus = EbSpreadManagerHelper.getDimVarMap(templateModel, this.getProcessId(), this.getProcessType(), this.getModelobj());
        }
        Map<String, Map<String, String>> varNumberNameMap = null;
        // At design time (no process id) only a variable id-to-number map is loaded, which
        // resolveMemberScope uses to show each variable as a placeholder member instead of
        // resolving it.
        if (TemplateVarUtil.isReport(templateModel) && this.getProcessId() == null && TemplateVarUtil.isVarTemplate(templateModel)) {
            varNumberNameMap = TemplateVarCommonUtil.getVarIDNumberMap("isNeedVar", templateModel.getModelId());
        }
        // Filled by resolveMemberScope only when cells are not merged: "dimension_partition" key,
        // then member number, then the RangeEnum indexes that brought the member in; transMemScope
        // later folds each set into one scope for the header cell.
        Map<String, Map<String,Set<Integer>>>	memberScope = new HashMap(16);// 成员最大的范围
        Map<String, Set<Member>> rowColDimMembers = this.resolveMemberScope(templateModel, varValus, varNumberNameMap,memberScope);

        // Example: one row partition with 3 and 2 members and 2 metrics in rows, against one
        // column dimension of 4 members, gives (1 + 3*2*2) * (2 + 1 + 4) = 91 cells; the check
        // throws before anything is written to the sheet.
        int count = this.calculateTemplateSize(rowColDimMembers,templateModel);
        if (count > this.getMaxSize() || count < 0){
            throw new KDBizException(ResManager.loadResFormat("超过模板最大单元格数:%1，请缩小维度成员范围。","EbSpreadManager_0","epm-eb-spread",this.getMaxSize()));
        }

        // Turned on before any header cell is written; getStyleECell and the builders cast cells
        // from this sheet to StyleCell.
        this.getEbook().getSheet(0).setStyleCell(true);
        // Headers are completed and the metric header removed before the builders run, because
        // colHeaders.size() and rowHeaders.size() decide where the data area starts, and the
        // metric line is added separately through metricRowIndex or metricColIndex.
        this.initHeaderInfos(templateModel.getAreaRangeEntry().getColHeaders(),templateModel.getAreaRangeEntry().getColdimensions());
        this.initHeaderInfos(templateModel.getAreaRangeEntry().getRowHeaders(),templateModel.getAreaRangeEntry().getRowdimensions());
        // 用于判断 行列维度里面是否有需要 长编码或者名称长编码 展现的
        if(longDisplayDims == null){
            // Loaded once per instance; later builds on the same instance reuse the set.
            longDisplayDims = new HashSet<>(16);
            List<String> longNameNumDimsList = MemberParamsUtils.getLongNameNumDisplayParamsByCache(getModelobj().getId());
            if(longNameNumDimsList != null && !longNameNumDimsList.isEmpty()){
                longDisplayDims.addAll(longNameNumDimsList);
            }
        }
        // Column area first: it sets maxCol, which the row build uses to place its status column,
        // and both builders share the same resolved members and memberScope.
        buildReportColPartition(templateModel, rowColDimMembers, varValus, memberScope);
        buildReportRowPartition(templateModel, rowColDimMembers, varValus, memberScope);
        EbSpreadManagerHelper.mergeRowColDimensionCross(templateModel, this);

    }

    /**
     * Copies id and name from the template's dimensions onto the matching header entries:
     * "Dimension" headers match by number, "Property" headers by referenced dimension and then by
     * property entry number. The metric dimension header is removed from the list afterwards (the
     * last match if there are several), which changes the header count the builders use to place
     * the data area. Returns without change if either list is null.
     */
    private void initHeaderInfos(List<IHeaderInfo> headerInfos, List<IDimension> dimensions) {
        if (headerInfos == null || dimensions == null) {
            return;
        }
        IHeaderInfo metricHeaderInfo = null;
        for (IDimension dimension : dimensions) {
            for (IHeaderInfo headerInfo : headerInfos) {
                if ("Dimension".equals(headerInfo.getType()) && dimension.getNumber().equals(headerInfo.getNumber())) {
                    headerInfo.setId(dimension.getId());
                    headerInfo.setName(dimension.getName());
                    if (SysDimensionEnum.Metric.getNumber().equals(dimension.getNumber())) {
                        metricHeaderInfo = headerInfo;
                    }
                } else if ("Property".equals(headerInfo.getType()) && dimension.getNumber().equals(headerInfo.getRefDimension()) && dimension.getPropertyEntries() != null) {
                    for (PropertyEntry propertyEntry : dimension.getPropertyEntries()) {
                        if (propertyEntry.getNumber().equals(headerInfo.getNumber())) {
                            headerInfo.setId(propertyEntry.getId());
                            headerInfo.setName(propertyEntry.getName());
                            break;
                        }
                    }
                }
            }
        }
        if (metricHeaderInfo != null) {
            headerInfos.remove(metricHeaderInfo);
        }
    }

    /**
     * Counts rows times columns of the laid-out sheet. Member counts of the dimensions in a
     * partition are multiplied per partition index taken from the "dimension_partition" key; rows
     * are the column-dimension header lines plus all row partition sizes, columns are the
     * row-dimension header columns plus all column partition sizes. With metrics in rows each row
     * partition is multiplied by its metric count and one metric column is added; with metrics in
     * columns the same holds for columns and rows; a null flag adds neither.
     */
    private int calculateTemplateSize(Map<String, Set<Member>> allDimension_Members,ITemplateModel templateModel) {
        //第一步，分别计算行维度和列维度的大小
        //第二步，行维度乘以列维度，及为模板大小
        if(allDimension_Members == null || templateModel == null){
            // Null input, or an empty row or column partition list below, gives 0, which passes
            // the size check.
            return 0;
        }
        Boolean isMetricInRow = templateModel.getAreaRangeEntry().isMetricInRow();
        List<RowColPartition> rowPartitions = templateModel.getPartitionSetting().getRowPartition();
        List<RowColPartition> colPartitions = templateModel.getPartitionSetting().getColPartition();
        if(rowPartitions.isEmpty() || colPartitions.isEmpty()){
            return 0;
        }
        // Dimension lists come from partition 0 and are used for every partition, so all
        // partitions are expected to hold the same dimensions.
        List<String> rowDims = rowPartitions.get(0).getRowColDimensionEntries().stream().map(e -> e.getDimension().getNumber()).collect(Collectors.toList());
        List<String> colDims = colPartitions.get(0).getRowColDimensionEntries().stream().map(e -> e.getDimension().getNumber()).collect(Collectors.toList());
        // One product per partition index; a slot stays null when resolveMemberScope removed that
        // partition, and a null slot adds nothing to the total.
        Integer[] rowPartSize = new Integer[rowPartitions.size()];
        Integer[] colPartSize = new Integer[colPartitions.size()];
        for(Map.Entry<String, Set<Member>> entry : allDimension_Members.entrySet()){
            // A key such as "Account_1" splits into the dimension number and partition index 1;
            // keys of dimensions in neither list are ignored.
            String[] dimPartition = entry.getKey().split("_");
            if(rowDims.contains(dimPartition[0])){
                int rowIndex = Integer.parseInt(dimPartition[1]);
                if(rowPartSize[rowIndex] == null){
                    rowPartSize[rowIndex] = entry.getValue().size();
                }else{
                    rowPartSize[rowIndex] *= entry.getValue().size();
                }
            }else if(colDims.contains(dimPartition[0])){
                int colIndex = Integer.parseInt(dimPartition[1]);
                if(colPartSize[colIndex] == null){
                    colPartSize[colIndex] = entry.getValue().size();
                }else{
                    colPartSize[colIndex] *= entry.getValue().size();
                }
            }
        }
        int rowCells = colDims.size();
        int colCells = rowDims.size();
        if(Boolean.TRUE.equals(isMetricInRow)){
            colCells++;
        }else if(Boolean.FALSE.equals(isMetricInRow)){
            rowCells++;
        }
        for(int i = 0; i < rowPartSize.length; i++){
            if(rowPartSize[i] != null){
                if(Boolean.TRUE.equals(isMetricInRow)){
                    rowCells +=rowPartSize[i] *rowPartitions.get(i).getMetricDimMmebers().size();
                }else{
                    rowCells +=rowPartSize[i];
                }
            }
        }
        for(int i = 0; i < colPartSize.length; i++){
            if(colPartSize[i] != null){
                if(Boolean.FALSE.equals(isMetricInRow)){
                    colCells += colPartSize[i] * colPartitions.get(i).getMetricDimMmebers().size();
                }else{
                    colCells += colPartSize[i];
                }
            }
        }
        return rowCells* colCells;
    }

    @Override
    public Map<String, Integer> getMetricDatatypeMap() {
        // Loads on first use and again on every call while the cached map is empty, so a model
        // without metric rows queries each time.
        if(this.metricDatatypeMap33 == null || this.metricDatatypeMap33.isEmpty()){
            this.metricDatatypeMap33 = queryMetricDataType(this.getModelobj().getId());
        }
        return metricDatatypeMap33;
    }

    /**
     * Reads number and datatype of every metric member of the model through the entity cache of
     * epm_metricmembertree; a null or empty result gives an empty map, and a repeated number keeps
     * the last datatype read.
     */
    private Map<String, Integer> queryMetricDataType(Long modelId) {
        QFilter modelqfilter = new QFilter("model", "=", modelId);
        Map<Object,DynamicObject> metricmembers = BusinessDataServiceHelper.loadFromCache("epm_metricmembertree",
                "number, datatype", new QFilter[]{modelqfilter});

        Map<String,Integer> metricDatatypeMap = new HashMap<>();
        if(metricmembers != null && metricmembers.size() > 0){
            for(Map.Entry<Object,DynamicObject> metricobjects : metricmembers.entrySet()){
                DynamicObject metricobject = metricobjects.getValue();
                metricDatatypeMap.put(metricobject.getString("number"), metricobject.getInt("datatype"));
            }
        }
        return metricDatatypeMap;
    }

    /**
     * Cache behind getMetricDatatypeMap; it is not transient, so a Java-serialized instance
     * carries it along.
     */
    private Map<String, Integer> metricDatatypeMap33;
    @Override
    public Map<String, CellDimMember> getColpartitionDimMemsByCol(Integer col) {
        List<CellDimMember> dimMembers = this.getColpartitionDimMems().get(col);
        if (dimMembers == null || dimMembers.size() == 0){
            return Collections.emptyMap();
        }else{
            Map<String,CellDimMember> dimMemberMap = new LinkedHashMap<>(dimMembers.size());
            for (int i = 0; i < dimMembers.size(); i++) {
                dimMemberMap.put(this.getColpartitionDims().get(i),dimMembers.get(i));
            }
            return dimMemberMap;
        }

    }


    @Override
    public Map<String, CellDimMember> getRowpartitionDimMemsByRow(Integer row) {
        List<CellDimMember> dimMembers = this.getRowpartitionDimMems().get(row);
        if (dimMembers == null || dimMembers.size() == 0){
            return Collections.emptyMap();
        }else{
            Map<String,CellDimMember> dimMemberMap = new LinkedHashMap<>(dimMembers.size());
            for (int i = 0; i < dimMembers.size(); i++) {
                dimMemberMap.put(this.getRowpartitionDims().get(i),dimMembers.get(i));
            }
            return dimMemberMap;
        }
    }
    @Override
    public Map<String,Set<String>> getAlldimensionWithMembers(){
        return alldimensionWithMembers;
    }
    @Override
    public Map<String,Set<String>> getFloatMembers(){
        return null;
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
        return toDeleteData;
    }

    @Override
    public void setToDeleteData(Set<String> toDeleteData) {
        this.toDeleteData = toDeleteData;
    }
    @Override
    public List<List<CellDimMember>> getColpartitionDimMems() {
        return colpartitionDimMems;
    }
    @Override
    public void setColpartitionDimMems(List<List<CellDimMember>> colpartitionDimMems) {
        this.colpartitionDimMems = colpartitionDimMems;
    }
    @Override
    public List<String> getColpartitionDims() {
        return colpartitionDims;
    }
    @Override
    public void setColpartitionDims(List<String> colpartitionDims) {
        this.colpartitionDims = colpartitionDims;
    }
    @Override
    public List<List<CellDimMember>> getRowpartitionDimMems() {
        return rowpartitionDimMems;
    }
    @Override
    public void setRowpartitionDimMems(List<List<CellDimMember>> rowpartitionDimMems) {
        this.rowpartitionDimMems = rowpartitionDimMems;
    }
    @Override
    public List<String> getRowpartitionDims() {
        return rowpartitionDims;
    }
    @Override
    public void setRowpartitionDims(List<String> rowpartitionDims) {
        this.rowpartitionDims = rowpartitionDims;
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
    public boolean isShowMetricNumber() {
        return isShowMetricNumber;
    }
    @Override
    public void setShowMetricNumber(boolean showMetricNumber) {
        isShowMetricNumber = showMetricNumber;
    }

    @Override
    public Map<String, List<Long>> getApproveBillDimMembers() {
        return approveBillDimMembers;
    }

    @Override
    public void setApproveBillDimMembers(Map<String, List<Long>> approveBillDimMembers) {
        this.approveBillDimMembers = approveBillDimMembers;
    }

    @Override
    public boolean isDimensionCombine(int row, int col) {
        List<CellDimMember> rowdims = this.getRowpartitionDimMems().get(row);
        List<CellDimMember> coldims = this.getColpartitionDimMems().get(col);
        if (rowdims == null || rowdims.size() <= 0 || coldims == null ||
                coldims.size() <= 0){
            return false;
        }
        return true;
    }

    @Override
    public boolean isDimensionCombine(ECell cell) {
        return this.isDimensionCombine(cell.getRow(),cell.getCol());
    }

    @Override
    public String getDeleteSepar() {
        return "&";
    }

    @Override
    public IMemberPermCache getMemberPerm() {
        if (memberPerm == null) {
            memberPerm = MemberPermCacheServiceHelper.build(null, getModelobj().getId(), getBusModelid(), null);
        }
        return memberPerm;
    }

    @Override
    public IBgmdDataLockCache getDataLock() {
        if (dataLockCache == null) {
            dataLockCache = BgmdDataLockService.getInstance().getDataLockCache(getModelobj().getId(), getBusModelid());
        }
        return dataLockCache;
    }

    public void setMemberPerm(IMemberPermCache memberPerm) {
        this.memberPerm = memberPerm;
    }

    /**
     * 添加单元格到指定位置
     *
     * @param row
     * @param col
     * @param cellName
     *            单元格名称
     * @param cellNum
     *            单元格编码
     * @param spanInfo
     *            合并信息，可为空
     * @return 单元格
     */
    protected ECell getECell(int row, int col, String cellName, String cellNum, ESpanInfo spanInfo) {
        // Writes the raw text only: "name(number)" when isShowNumber is on, e.g. "Sales(S01)",
        // else the plain name. The display-type methods called after this read the value back as
        // the member name.
        ECell cell = ebook.getSheet(0).getECell(row, col);

        if (isShowNumber) {
            cell.setValue(cellName + '(' + cellNum + ')');
        } else {

            cell.setValue(cellName);
        }

        // A null span leaves any span already on the cell unchanged.
        if (spanInfo != null) {
            cell.setSpanInfo(spanInfo);
        }
        return cell;
    }
    /**
     * 添加单元格到指定位置
     *
     * @param row
     * @param col
     * @param cellName
     *            单元格名称
     * @param cellNum
     *            单元格编码
     * @param spanInfo
     *            合并信息，可为空
     * @return 样式单元格
     */
    protected StyleCell getStyleECell(int row, int col, String cellName, String cellNum, ESpanInfo spanInfo) {
        // The cast holds only while sheet 0 creates style cells, which buildReportManager switches
        // on before building.
        return (StyleCell) this.getECell(row, col, cellName, cellNum, spanInfo);
    }

    /**
     * 生成新模板表格时根据模板生成列维度
     */

    private void buildReportColPartition(ITemplateModel templateModel, Map<String,Set<Member>> allDimension_Members,
                                         Map<String, Map<String, String>> varValus, Map<String, Map<String,Set<Integer>>> memberScope) {
        // Writes the column header area partition by partition, left to right. Within a partition
        // each dimension takes its own header row; a member cell covers span columns, span being
        // the metric count times the member counts of all later dimensions, and the member list
        // repeats once per combination of earlier dimensions. Every covered column gets the member
        // appended to its list in colpartitionDimMems, and after the last dimension each metric
        // gets a column of its own in the row below.
        IPartitionSetting partitionSetting = templateModel.getPartitionSetting();
        List<RowColPartition> rowpartitions = partitionSetting.getRowPartition();//行区域分区
        List<RowColPartition> colpartitions = partitionSetting.getColPartition();//列区域分区
        List<IHeaderInfo> rowHeaders = templateModel.getAreaRangeEntry().getRowHeaders();//行维度头
        List<IHeaderInfo> colHeaders = templateModel.getAreaRangeEntry().getColHeaders();//列维度头

        // pos2XY gives [column, row]; dimension headers start at this cell and data columns start
        // after the row header columns.
        int[] xy_start = ExcelUtils.pos2XY(partitionSetting.getPartitionInfo().getStartposition());
        int dimRowStart = xy_start[1];//维度起始行

        int dimColStart = xy_start[0];
        int valueRowStart = dimRowStart + colHeaders.size();//数据区开始行
        int valueColStart = dimColStart + rowHeaders.size();//数据区开始列
        // With metrics in row partition 0 the column right after the row headers becomes the
        // metric column; e.g. start column 0 and two row headers give metric column 2 and data
        // from column 3.
        if(rowpartitions.get(0).getMetricDimMmebers().size()>0){
            metricColIndex = valueColStart;
            valueColStart = metricColIndex + 1;
        }
        ISheet sheet = this.getSheet();
        sheet.setDimColStart(dimColStart);
        sheet.setValueAreaColStart(valueColStart);
        int row = dimRowStart;
        // col moves across partitions, so each partition's first column is where the previous
        // partition ended.
        int col = valueColStart;

        IModelCacheHelper modelCacheHelper = this.getModelCacheHelper();

        Map<String,CellDimMember> cdmMap = new HashMap<>(16);
        List<String> longDisplayDimNums = ReportHelper.getLongDisplayDimNums(
            MemberDisplayTypeEnum.LONGNUMBER.getIndex(), this.getModelCacheHelper());
        for (int partitionnumber = 0; partitionnumber < colpartitions.size(); partitionnumber++) {
            //指标的尺寸
            RowColPartition colpartition = colpartitions.get(partitionnumber);
            List<IMetricDimMmeber> metricDimMmebers = colpartition.getMetricDimMmebers();
            int metricspan = 1;
            if(metricDimMmebers.size()>0){
                metricspan = metricDimMmebers.size();
            }
            //区域的所有维度
            List<IRowColDimensionEntry> dimensionentrys = colpartition.getRowColDimensionEntries();
            // trow is the header row for the current dimension: it grows by one per dimension,
            // plus that dimension's property rows, so the dimensions stack downward inside the
            // partition.
            int trow = row;
            for (int dimindex = 0; dimindex < dimensionentrys.size(); dimindex++) {
                int tcol = col;
                //计算尺寸
                int span = metricspan;
                int curPropertyCount = 0;
                // Example: Year with 2 members above Period with 3, and two metrics: a Year cell
                // spans 2*3 = 6 columns, a Period cell spans 2, and each metric takes 1.
                // Dimensions with no members in this partition leave the span unchanged.
                for(int temp_dimindex = dimindex+1;temp_dimindex <dimensionentrys.size();temp_dimindex++){
                    String dimensionnumber = dimensionentrys.get(temp_dimindex).getDimension().getNumber();
                    String map_key = dimensionnumber + "_" + partitionnumber;
                    Set<Member> tempmembers = allDimension_Members.get(map_key);
                    if (tempmembers != null && tempmembers.size() > 0){
                        span = span * tempmembers.size();
                    }
                }
                IRowColDimensionEntry dimensionentry = dimensionentrys.get(dimindex);
                String dimensionnumber = dimensionentry.getDimension().getNumber();
                List<IDimensionMember> members = dimensionentry.getMembers();
                // Configured scope per member number of this entry, used as the starting scope for
                // transMemScope when cells are not merged.
                Map<String,Integer>  partitionMemberMap = new HashMap<>(members.size());
                for (IDimensionMember member : members) {
                    partitionMemberMap.put(member.getNumber(),member.getScope());
                }
                String current_mapkey = dimensionnumber + "_" + partitionnumber;
                Set<Member> current_members = allDimension_Members.get(current_mapkey);
                Map<String, Set<Integer>> scopeMap = memberScope.get(current_mapkey);
                // A dimension with no resolved members writes nothing; if it is the last one, col
                // stays where it was.
                if(current_members != null && current_members.size()>0){
                    int crcyleSize = 1;

                    // crcyleSize is the product of the earlier dimensions' member counts, so in
                    // the Year and Period example the three Period members are written twice, six
                    // cells in all, one group under each Year cell.
                    for(int temp_dimindex = dimindex-1;temp_dimindex>=0;temp_dimindex--){
                        String updimensionnumber = dimensionentrys.get(temp_dimindex).getDimension().getNumber();
                        String map_key = updimensionnumber + "_" + partitionnumber;
                        Set<Member> tempmembers = allDimension_Members.get(map_key);
                        if(tempmembers != null && tempmembers.size()>0){
                            if(tempmembers.size()>1){
                                crcyleSize = crcyleSize*tempmembers.size();
                            }
                        }
                    }


                    // 处理维度附属属性
                    Map<String, List<PropertyObj>> curDimMemProps = new LinkedHashMap<>();
                    // Property values are fetched once for all members of the dimension instead of
                    // once per member.
                    if (isShowProperty) {
                        // 附加属性处理整体查询，按维度来处理
                        curPropertyCount = dimensionentry.getDimension().getPropertyEntries().size();
                        if (curPropertyCount > 0) {
                            List<String> memNumbers = current_members.stream().map(e -> e.getNumber()).collect(Collectors.toList());
                            curDimMemProps = DimPropertyHelper.queryMembersCustomProperties(memNumbers, templateModel.getModelId(), dimensionnumber);
                        }
                    }

                    Map<String, Integer> curDimPropIndexes = new HashMap<>(16);
                    // Returns the row offset of this dimension within the column headers and fills
                    // curDimPropIndexes with the offset of each of its property headers.
                    int curDimIndex = DimPropertyHelper.getDimAndPropPos(colHeaders, dimensionnumber, curDimPropIndexes);
                    // View id for this dimension in column partition "c" plus its index, used to
                    // build parent chains for long names.
                    Long viewId = DimensionViewServiceHelper.getViewId(this.getDimemsionViews(), dimensionnumber, "c" + partitionnumber);
                    for(;crcyleSize>0;crcyleSize--){
                        for (Member current_member : current_members) {
                            // Merged mode writes one spanning cell at the dimension's header row;
                            // unmerged mode writes the member into each of the span columns at
                            // trow, one unspanned cell each, and also derives the member's scope.
                            if(this.isNeedMergeCells()){
                                ESpanInfo spanInfo = new ESpanInfo();
                                spanInfo.setColcount(span);
                                StyleCell cell = this.getStyleECell(dimRowStart + curDimIndex, tcol, current_member.getName(), current_member.getNumber(), spanInfo);
                                // Example: tcol 3 and span 4 give maxCol 6, the last column of the
                                // spanned cell.
                                maxCol = Math.max(maxCol,tcol + span - 1);
                                cell.setvAlign(VerticalAlignEnum.Center.getIndex());
                                cell.setUserObject("dimnumber", dimensionnumber);
                                cell.setUserObject("number", current_member.getNumber());
                                cell.setUserObject("name", current_member.getName());
                                // 显示编码
                                if (StringUtils.isNotEmpty(current_member.getShowNumber())){
                                    cell.setUserObject("shnum", current_member.getShowNumber());
                                }
                                if (StringUtils.isNotEmpty(current_member.getSimpleName())){
                                    cell.setUserObject("simplename", current_member.getSimpleName());
                                }
                                cell.setUserObject("isLeaf", current_member.isLeaf());
                                cell.setUserObject("level", Integer.valueOf(current_member.getLevel()));

                                // 设置长名称 长编码
                                if(longDisplayDimNums != null && longDisplayDimNums.contains(dimensionnumber)){
                                    cell.setUserObject("longnumber", current_member.getLongNumber());
                                    if(modelCacheHelper != null && StringUtils.isNotEmpty(current_member.getLongNumber())) {
                                        List<Member> parents =  modelCacheHelper.getParentsByOrder(viewId,current_member,false);
                                        cell.setUserObject("longname", current_member.getLongName(parents));
                                    }
                                }
                                // Default display is applied first, and the long display, when
                                // configured, then replaces it.
                                setCellValueByDefaultDisplayType(cell);
                                setCellValueByLongDisplayType(cell, longDisplayDimNums);
                            }else{
                                for(int iii = 0;iii<span;iii++){
                                    String memNumber = current_member.getNumber();
                                    StyleCell cell = this.getStyleECell(trow, tcol+iii, current_member.getName(), memNumber, null);
                                    // Records tcol + iii, so maxCol tracks the last
                                    // column of the span.
                                    maxCol = Math.max(maxCol,tcol + iii);
                                    cell.setvAlign(VerticalAlignEnum.Center.getIndex());
                                    cell.setUserObject("dimnumber", dimensionnumber);
                                    cell.setUserObject("number", memNumber);
                                    cell.setUserObject("name", current_member.getName());
                                    // 显示编码
                                    if (StringUtils.isNotEmpty(current_member.getShowNumber())){
                                        cell.setUserObject("shnum", current_member.getShowNumber());
                                    }
                                    if (StringUtils.isNotEmpty(current_member.getSimpleName())){
                                        cell.setUserObject("simplename", current_member.getSimpleName());
                                    }

                                    // transMemScope folds the configured scope with the scopes
                                    // recorded for this member. A non-leaf member whose result is
                                    // ONLY is marked as a leaf so it cannot be expanded; any other
                                    // result is stored as "scope", which expandNode reads to pick
                                    // the children.
                                    Integer memScope = partitionMemberMap.get(memNumber);
                                    memScope = transMemScope(scopeMap, memNumber, memScope);
                                    cell.setUserObject("isLeaf", current_member.isLeaf());
                                    cell.setUserObject("level", Integer.valueOf(current_member.getLevel()));
                                    if(memScope != null && !current_member.isLeaf()){
                                        if(memScope == RangeEnum.ONLY.getIndex()){
                                            cell.setUserObject("isLeaf", Boolean.TRUE);
                                        }else{
                                            cell.setUserObject("scope", memScope);
                                        }
                                    }
                                    // 设置长名称 长编码
                                    if(longDisplayDimNums != null && longDisplayDimNums.contains(dimensionnumber)){
                                        cell.setUserObject("longnumber", current_member.getLongNumber());
                                        if(modelCacheHelper != null && StringUtils.isNotEmpty(current_member.getLongNumber())) {
                                            List<Member> parents =  modelCacheHelper.getParentsByOrder(viewId,current_member,false);
                                            cell.setUserObject("longname", current_member.getLongName(parents));
                                        }
                                    }
                                    setCellValueByDefaultDisplayType(cell);
                                    setCellValueByLongDisplayType(cell, longDisplayDimNums);
                                }
                            }

                            //指标排列在列，要把指标的跨度设完
                            for(int iii = 0 ; iii<span ;iii++){
                                List<CellDimMember> dimmems = this.getColpartitionDimMems().get(tcol+iii);
                                if(dimmems == null){
                                    dimmems = new ArrayList<>();
                                }
                                boolean isleaf = current_member.isLeaf();
                                // For storage type "3" the leaf flag is taken from the member as
                                // found in the dimension's view rather than from the resolved
                                // member.
                                if("3".equals(current_member.getStorageType())) {
                                    isleaf = getModelCacheHelper().getMember(current_member.getDimension().getNumber(), this.getDimemsionViews().get(current_member.getDimension().getNumber()), current_member.getNumber()).isLeaf();
                                }
                                // One CellDimMember per dimension, member and partition is shared
                                // by every column it covers, so a change made through one column
                                // is seen by all of them; expandNode clones entries before
                                // changing a line.
                                String cdmKey = dimensionnumber + "_" + current_member.getNumber() + "_" + partitionnumber;
                                CellDimMember cdm = cdmMap.get(cdmKey);
                                if(cdm == null){
                                    cdm =new CellDimMember(isleaf,current_member.getNumber(),"c"+partitionnumber);
                                    cdm.setDisable(current_member.isDisable());// 设置成员禁用状态
                                    cdmMap.put(cdmKey,cdm);
                                }
                                dimmems.add(cdm);
                                // The dimension number is appended the first time a column list
                                // becomes longer than colpartitionDims, so the dimension order
                                // matches the list order.
                                if(this.getColpartitionDims().size() < dimmems.size() &&
                                        !this.getColpartitionDims().contains(dimensionnumber)){
                                    this.getColpartitionDims().add(dimensionnumber);
                                }
                                this.getColpartitionDimMems().set(tcol+iii, dimmems);
                            }


                            // 处理附加属性
                            if(isShowProperty && curPropertyCount>0){
                                List<PropertyObj> customProperties = curDimMemProps.get(current_member.getNumber());
                                for(int pos = 0 ; pos < curPropertyCount;pos++){
                                    String propertyTypeNum = dimensionentry.getDimension().getPropertyEntries().get(pos).getNumber();
                                    String propertyTypeName = dimensionentry.getDimension().getPropertyEntries().get(pos).getName();
                                    String propertyNum = "";
                                    String propertyName = "";

                                    if(customProperties != null ){

                                        for(PropertyObj propObj : customProperties){
                                            if(propObj.getNumber().equals(propertyTypeNum)){
                                                propertyNum = propObj.getPropertyValueEntries().get(0).getNumber();
                                                propertyName = propObj.getPropertyValueEntries().get(0).getName();
                                                break;
                                            }
                                        }
                                    }


                                    Integer index = curDimPropIndexes.get(propertyTypeNum); // 距离维度在第几行
                                    if(index != null) {
                                        ECell propertyCell = this.getECell(dimRowStart + index, tcol, propertyName, propertyNum, new ESpanInfo(1, span));
                                        DimPropertyHelper.setPropertyCellUserObject(propertyCell, dimensionnumber, current_member.getNumber(), propertyTypeNum, propertyTypeName, propertyNum);
                                        setCellValueByDefaultDisplayType(propertyCell);
                                        setCellValueByLongDisplayType((StyleCell) propertyCell, longDisplayDimNums);
                                    }
                                }
                            }


                            // 当前交叉区域有多个指标，要在列维度里面加所有指标
                            if(dimindex == dimensionentrys.size()-1){
                                int metric_col = tcol;
                                int metric_row = trow + 1;
                                if(isShowProperty){
                                    metric_row += curPropertyCount;
                                }
                                //将所有指标标题行写在交叉区域最后一行
                                for(IMetricDimMmeber metricDimMmeber : metricDimMmebers){
                                    //判定指标是否是变量
                                    //如果是，则把变量变成真实的，同时更新显示名称
                                    if(TemplateVarCommonUtil.checkIsVar(metricDimMmeber.getNumber(), SysDimensionEnum.Metric.getNumber())){
                                        metricDimMmeber.setNumber(ReportVarUtil.getRealDimByVar(this.getModelobj().getId(),
                                            metricDimMmeber.getNumber(), SysDimensionEnum.Metric.getNumber(), varValus));
                                        Member mb = this.getModelCacheHelper().getMember(SysDimensionEnum.Metric.getNumber(),null, metricDimMmeber.getNumber());
                                        if(mb != null){
                                            metricDimMmeber.setName(mb.getName());
                                        }
                                    }
                                    String metricname = metricDimMmeber.getName();
                                    // A non-empty sign is shown in place of the metric name and is
                                    // also what gets stored as "name".
                                    metricname = StringUtils.isNotEmpty(metricDimMmeber.getSign()) ? metricDimMmeber.getSign() :metricname;
                                    String metricnumber = metricDimMmeber.getNumber();
                                    ECell mcell = this.getECell(metric_row,metric_col, metricname, metricnumber, null);
                                    mcell.setUserObject("name", metricname);
                                    mcell.setUserObject("number", metricnumber);
                                    mcell.setUserObject("dimnumber", metricDimMmeber.getDimnumber());
                                    mcell.setUserObject("isLeaf", true);
                                    mcell.setUserObject("level", Integer.valueOf(1));
                                    if (StringUtils.isNotEmpty(metricDimMmeber.getUse())) {
                                        mcell.setUserObject("use", metricDimMmeber.getUse());
                                    }
                                    // 处理指标的显示编码
                                    if (StringUtils.isEmpty(metricDimMmeber.getShowNumber())){
                                        Member mb = this.getModelCacheHelper().getMember(SysDimensionEnum.Metric.getNumber(),null, metricDimMmeber.getNumber());
                                        if (mb != null && StringUtils.isNotEmpty(mb.getShowNumber())){
                                            mcell.setUserObject("shnum", mb.getShowNumber());
                                        }
                                    }
                                    //处理显示上的默认显示方式
                                    this.setCellValueByDefaultDisplayType(mcell);
                                    // The metric column already carries the dimension members
                                    // appended above, so the metric becomes the last entry of that
                                    // column's list.
                                    List<CellDimMember> dimmems = this.getColpartitionDimMems().get(metric_col);
                                    if(dimmems == null){
                                        dimmems = new ArrayList<>();
                                    }
                                    MetricCellDimMember cellDimMember = null;
                                    // Keyed "Metric_number_partition" and shared across repeats
                                    // like the other members; the instanceof check builds a new
                                    // entry if the cached object is not a metric entry.
                                    String cdmKey = "Metric_" + metricnumber + "_" + partitionnumber;
                                    CellDimMember cdm = cdmMap.get(cdmKey);
                                    if(cdm instanceof MetricCellDimMember){
                                        cellDimMember = (MetricCellDimMember)cdm;
                                    }else{
                                        cellDimMember = new MetricCellDimMember(true,metricnumber);
                                        cellDimMember.setDecimalnum(metricDimMmeber.getDecimalnum());
                                        cellDimMember.setSign(metricDimMmeber.getSign());
                                        cellDimMember.setMetric(true);
                                        // Datatype comes from the lazily loaded metric map and is
                                        // null for a metric number the model does not list.
                                        cellDimMember.setDatatype(this.getMetricDatatypeMap().get(metricnumber));
                                        if (StringUtils.isNotEmpty(metricDimMmeber.getUse())){
                                            cellDimMember.setUse(metricDimMmeber.getUse());
                                        }
                                        Member member = this.getModelCacheHelper().getMember(SysDimensionEnum.Metric.getNumber(),null, metricDimMmeber.getNumber());
                                        if(member != null) {
                                            cellDimMember.setDisable(member.isDisable());// 设置成员禁用状态
                                        }
                                        cellDimMember.setPartition("c"+partitionnumber);
                                        cdmMap.put(cdmKey, cellDimMember);
                                    }
                                    dimmems.add(cellDimMember);
                                    if(this.getColpartitionDims().size() < dimmems.size() &&
                                            !this.getColpartitionDims().contains(metricDimMmeber.getDimnumber())){
                                        this.getColpartitionDims().add(metricDimMmeber.getDimnumber());
                                    }
                                    this.getColpartitionDimMems().set(metric_col, dimmems);
                                    metric_col = metric_col+1;
                                }
                            }

                            tcol = tcol + span;
                        }
                    }

                }
                // Only the last dimension's cells cover the partition's full width, so its end
                // column becomes the next partition's start.
                if (dimindex == dimensionentrys.size()-1 ) {
                    col = tcol;
                }
                trow++;

                // Property rows of this dimension sit between it and the next dimension's header
                // row.
                if (this.isShowProperty){
                    trow += curPropertyCount;
                }
            }
        }
    }

    /**
     * Collapses a member's scopes into one. A configured scope of ONLY is kept. Otherwise the
     * configured value is not used further and the result comes from scopeMap: ALL or ALL_EXCLUDE
     * gives ALL, ALL_DETAIL together with ALL_NOTDETAIL gives ALL, then ALL_DETAIL, ALL_NOTDETAIL
     * and DIRECTSUB in that order, else ONLY. Example: a member configured as DIRECTSUB but absent
     * from scopeMap comes out ONLY; one recorded with ALL_DETAIL and ALL_NOTDETAIL comes out ALL.
     * A null scopeMap counts as empty.
     */
    public static Integer transMemScope(Map<String, Set<Integer>> scopeMap, String memNumber, Integer memScope) {
        if(memScope == null || RangeEnum.ONLY.getIndex() != memScope ){
            Set<Integer> integers = scopeMap == null? null : scopeMap.get(memNumber);
            if(integers == null){
                integers = new HashSet<>(16);
            }
            if(integers.contains(RangeEnum.ALL.getIndex()) || integers.contains(RangeEnum.ALL_EXCLUDE.getIndex())){
                memScope = RangeEnum.ALL.getIndex();
            } else if(integers.contains(RangeEnum.ALL_DETAIL.getIndex()) && integers.contains(RangeEnum.ALL_NOTDETAIL.getIndex())){
                memScope = RangeEnum.ALL.getIndex();
            } else if(integers.contains(RangeEnum.ALL_DETAIL.getIndex())){
                memScope = RangeEnum.ALL_DETAIL.getIndex();
            } else if(integers.contains(RangeEnum.ALL_NOTDETAIL.getIndex())){
                memScope = RangeEnum.ALL_NOTDETAIL.getIndex();
            } else if(integers.contains(RangeEnum.DIRECTSUB.getIndex())){
                memScope = RangeEnum.DIRECTSUB.getIndex();
            }else{
                memScope = RangeEnum.ONLY.getIndex();
            }
        }
        return memScope;
    }

    /**
     * Rebuilds the text for the model's default display type from the current value as the name,
     * "shnum" or else "number" as the number, and "simplename" or else the name; property cells
     * use "typenum#properytnum" as the number. The NAME type and cells with a null value are left
     * unchanged. It reads the plain name written by getECell, so it is meant to run once per cell,
     * before any long-display rewrite.
     */
    protected void setCellValueByDefaultDisplayType (ECell cell){
        if (MemberDisplayTypeEnum.NAME.getIndex() == this.dimMemDefaultDisplayType){
            return;
        }
        Object memName = cell.getValue();
        if (memName == null){
            return;
        }
        String memNum = (String) cell.getUserObject("shnum");
        if (StringUtils.isEmpty(memNum)){
            memNum = (String) cell.getUserObject("number");
        }
        Object simpleName = cell.getUserObject("simplename");
        if (simpleName == null || StringUtils.isEmpty(simpleName.toString())){
            simpleName = memName;
        }
        if (DimPropertyHelper.checkPropertyCell(cell)){ // 属性的处理
            memNum = cell.getUserObject("typenum") + "#" + cell.getUserObject("properytnum");
        }
        String displayString = DisplayUtils.getDisplayString(this.dimMemDefaultDisplayType,
                false,
                ObjUtils.getString(memName),
                memNum,ObjUtils.getString(simpleName),null,
                null);
        cell.setValue(displayString);
    }
    /**
     * 生成新模板表格时根据模板生成行维度
     */
    private void buildReportRowPartition(ITemplateModel templateModel,Map<String,Set<Member>> allDimension_Members,
                                         Map<String, Map<String, String>> varValus, Map<String, Map<String,Set<Integer>>> memberScope) {

        // Writes the row header area partition by partition, top to bottom, as the mirror of
        // buildReportColPartition: each dimension takes a header column, a member covers span
        // rows, and each covered row gets the member appended to its list in rowpartitionDimMems.
        // It differs in also setting isRowSpan, collecting indent cells, writing metrics downward
        // in the column after the last dimension, and, when extra column partitions exist, writing
        // a status column beside the column headers with status names on each Entity member's row.
        IPartitionSetting partitionSetting = templateModel.getPartitionSetting();
        List<RowColPartition> rowpartitions = partitionSetting.getRowPartition();//行区域分区
        List<RowColPartition> colpartitions = partitionSetting.getColPartition();//列区域分区
        List<IHeaderInfo> rowHeaders = templateModel.getAreaRangeEntry().getRowHeaders();//行维度头
        List<IHeaderInfo> colHeaders = templateModel.getAreaRangeEntry().getColHeaders();//列维度头
        int[] xy_start = ExcelUtils.pos2XY(partitionSetting.getPartitionInfo().getStartposition());
        int dimRowStart = xy_start[1];//维度起始行
        int dimColStart = xy_start[0];//维度起始列
        int valueRowStart = dimRowStart + colHeaders.size();//数据区开始行
        int valueColStart = dimColStart + rowHeaders.size();//数据区开始列
        // With metrics in column partition 0 the row after the column headers is the metric row;
        // e.g. start row 0 and two column headers give metric row 2 and data from row 3.
        if(colpartitions.get(0).getMetricDimMmebers().size()>0){
            metricRowIndex = valueRowStart;
            valueRowStart = metricRowIndex + 1;
        }
        ISheet sheet = this.getSheet();
        sheet.setDimRowStart(dimRowStart);
        sheet.setValueAreaRowStart(valueRowStart);

        int row = valueRowStart;
        int col = dimColStart;

        IModelCacheHelper modelCacheHelper = this.getModelCacheHelper();

        Map<String,CellDimMember> cdmMap = new HashMap<>(16);
        // Entity member number to the last row it was written to; built only when extra partitions
        // exist, because only the status column reads it.
        Map<String, Integer> orgRowMap = null;
        List<RowColPartition> extraRowPartitionList = partitionSetting.getExtraColPartition();
        if(CollectionUtils.isNotEmpty(extraRowPartitionList)){
            orgRowMap = new HashMap<>(16);
        }
        List<String> longDisplayDimNums = ReportHelper.getLongDisplayDimNums(
            MemberDisplayTypeEnum.LONGNUMBER.getIndex(), this.getModelCacheHelper());
        for (int partitionnumber = 0; partitionnumber < rowpartitions.size(); partitionnumber++) {
            RowColPartition rowpartition = rowpartitions.get(partitionnumber);
            List<IMetricDimMmeber> metricDimMmebers = rowpartition.getMetricDimMmebers();
            int metricspan = 1;
            if(metricDimMmebers.size()>0){
                metricspan = metricDimMmebers.size();
            }
            List<IRowColDimensionEntry> dimensionentrys = rowpartition.getRowColDimensionEntries();
            int tcol = col;
            for (int dimindex = 0; dimindex < dimensionentrys.size(); dimindex++) {
                int trow = row;
                int span = metricspan;
                int curPropertyCount = 0;
                for(int temp_dimindex = dimindex+1;temp_dimindex <dimensionentrys.size();temp_dimindex++){
                    String dimensionnumber = dimensionentrys.get(temp_dimindex).getDimension().getNumber();
                    String map_key = dimensionnumber + "_" + partitionnumber;
                    Set<Member> tempmembers = allDimension_Members.get(map_key);
                    if (tempmembers != null && tempmembers.size() > 0){
                        span = span * tempmembers.size();
                    }
                }
                // Any dimension spanning several rows sets isRowSpan for good, which also stops
                // indent collection for all later partitions.
                if(span>1){
                    this.isRowSpan = true;
                }
                IRowColDimensionEntry dimensionentry = dimensionentrys.get(dimindex);
                String dimensionnumber = dimensionentry.getDimension().getNumber();
                String current_mapkey = dimensionnumber+"_"+partitionnumber;
                Map<String, Set<Integer>> scopeMap = memberScope.get(current_mapkey);
                //获取当前维度下的所有成员
                Set<Member> current_members = allDimension_Members.get(current_mapkey);
                // An empty set keeps the loops below at zero passes; unlike the column build, this
                // dimension still advances tcol by one.
                if(current_members == null){
                    current_members = new LinkedHashSet<>();
                }

                //计算看多少行合一组往下写成员
                int crcyleSize = 1;
                for(int temp_dimindex = dimindex-1;temp_dimindex>=0;temp_dimindex--){
                    String updimensionnumber = dimensionentrys.get(temp_dimindex).getDimension().getNumber();
                    String map_key = updimensionnumber + "_" + partitionnumber;
                    Set<Member> tempmembers = allDimension_Members.get(map_key);
                    if(tempmembers != null && tempmembers.size()>0){
                        if(tempmembers.size()>1){
                            crcyleSize = crcyleSize*tempmembers.size();
                        }
                    }
                }

                // 处理维度附属属性
                Map<String, List<PropertyObj>> curDimMemProps = new LinkedHashMap<>();
                if (isShowProperty) {
                    // 附加属性处理整体查询，按维度来处理
                    curPropertyCount = dimensionentry.getDimension().getPropertyEntries().size();
                    if (curPropertyCount > 0) {
                        List<String> memNumbers = current_members.stream().map(e -> e.getNumber()).collect(Collectors.toList());
                        curDimMemProps = DimPropertyHelper.queryMembersCustomProperties(memNumbers, templateModel.getModelId(), dimensionnumber);
                    }
                }

                List<IDimensionMember> members = dimensionentry.getMembers();
                Map<String,Integer>  partitionMemberMap = new HashMap<>(members.size());
                for (IDimensionMember member : members) {
                    partitionMemberMap.put(member.getNumber(),member.getScope());
                }


                Map<String, Integer> curDimPropIndexes = new HashMap<>(16);
                // Offset of this dimension's header column within the row headers, with one offset
                // per property header filled into curDimPropIndexes.
                int curDimIndex = DimPropertyHelper.getDimAndPropPos(rowHeaders, dimensionnumber, curDimPropIndexes);
                Long viewId = DimensionViewServiceHelper.getViewId(this.getDimemsionViews(), dimensionnumber, "r" + partitionnumber);
                for(;crcyleSize>0;crcyleSize-- ){
                    for (Member current_member : current_members) {
                        // Merged mode puts one spanning cell in the dimension's own header column,
                        // dimColStart plus its offset; unmerged mode writes the member into each
                        // covered row at tcol and also derives its scope.
                        if(isNeedMergeCells()){// 需要合并单元格
                            ESpanInfo spanInfo = new ESpanInfo();
                            spanInfo.setRowcount(span);
                            ECell cell = this.getECell(trow, dimColStart + curDimIndex, current_member.getName(), current_member.getNumber(), spanInfo);
                            // Entity rows are recorded for the status column; a member written to
                            // several rows keeps the last one.
                            if(orgRowMap != null && SysDimensionEnum.Entity.getNumber().equals(dimensionnumber)){
                                orgRowMap.put(current_member.getNumber(), trow);
                            }
                            cell.setUserObject("dimnumber", dimensionnumber);
                            cell.setUserObject("number", current_member.getNumber());
                            cell.setUserObject("name", current_member.getName());
                            // 显示编码
                            if (StringUtils.isNotEmpty(current_member.getShowNumber())){
                                cell.setUserObject("shnum", current_member.getShowNumber());
                            }
                            if (StringUtils.isNotEmpty(current_member.getSimpleName())){
                                cell.setUserObject("simplename", current_member.getSimpleName());
                            }
                            cell.setUserObject("isLeaf", current_member.isLeaf());
                            cell.setUserObject("level", Integer.valueOf(current_member.getLevel()));
                            // 设置长名称 长编码
                            if(longDisplayDimNums != null && longDisplayDimNums.contains(dimensionnumber)){
                                cell.setUserObject("longnumber", current_member.getLongNumber());
                                if(modelCacheHelper != null && StringUtils.isNotEmpty(current_member.getLongNumber())) {
                                    List<Member> parents =  modelCacheHelper.getParentsByOrder(viewId,current_member,false);
                                    cell.setUserObject("longname", current_member.getLongName(parents));
                                }
                            }
                            // 处理显示类型
                            this.setCellValueByDefaultDisplayType(cell);
                            setCellValueByLongDisplayType((StyleCell)cell, longDisplayDimNums);
                            // Indents are collected only while no row span has occurred, that is
                            // while each first-dimension member takes a single row; only
                            // first-dimension members are LevelMember instances, so only they can
                            // be indented.
                            if(isNeedHandleIndents() && !isRowSpan){
                                //缩进
                                this.putIntoIndentCells(current_member,cell);
                            }
                        }else{
                            for(int iii = 0;iii<span;iii++){
                                String memNumber = current_member.getNumber();
                                ECell cell = this.getECell(trow + iii, tcol, current_member.getName(), memNumber, null);
                                if(orgRowMap != null && SysDimensionEnum.Entity.getNumber().equals(dimensionnumber)){
                                    orgRowMap.put(current_member.getNumber(), trow + iii);
                                }
                                cell.setUserObject("dimnumber", dimensionnumber);
                                cell.setUserObject("number", memNumber);
                                cell.setUserObject("name", current_member.getName());
                                // 显示编码
                                if (StringUtils.isNotEmpty(current_member.getShowNumber())){
                                    cell.setUserObject("shnum", current_member.getShowNumber());
                                }
                                if (StringUtils.isNotEmpty(current_member.getSimpleName())){
                                    cell.setUserObject("simplename", current_member.getSimpleName());
                                }

                                cell.setUserObject("isLeaf", current_member.isLeaf());
                                cell.setUserObject("level", Integer.valueOf(current_member.getLevel()));
                                // Same scope folding as the column build: ONLY on a non-leaf
                                // member marks it a leaf, and any other result becomes "scope" for
                                // expandNode.
                                Integer memScope = partitionMemberMap.get(memNumber);
                                memScope = transMemScope(scopeMap, memNumber, memScope);
                                if(memScope != null && !current_member.isLeaf()){
                                    if(memScope == RangeEnum.ONLY.getIndex()){
                                        cell.setUserObject("isLeaf", Boolean.TRUE);
                                    }else{
                                        cell.setUserObject("scope",memScope);
                                    }
                                }
                                // 设置长名称 长编码
                                if(longDisplayDimNums != null && longDisplayDimNums.contains(dimensionnumber)){
                                    cell.setUserObject("longnumber", current_member.getLongNumber());
                                    if(modelCacheHelper != null && StringUtils.isNotEmpty(current_member.getLongNumber())) {
                                        List<Member> parents =  modelCacheHelper.getParentsByOrder(viewId,current_member,false);
                                        cell.setUserObject("longname", current_member.getLongName(parents));
                                    }
                                }
                                // 处理显示类型
                                this.setCellValueByDefaultDisplayType(cell);
                                setCellValueByLongDisplayType((StyleCell)cell, longDisplayDimNums);
                                if(isNeedHandleIndents() && !isRowSpan){
                                    //缩进
                                    this.putIntoIndentCells(current_member,cell);
                                }
                            }
                        }

                        //行维度的所有行都要设
                        for(int iii = 0 ; iii<span ;iii++){
                            // Each covered row, including its metric rows, gets this member
                            // appended, reusing the shared entry per member and partition as the
                            // column build does.
                            List<CellDimMember> dimmems = this.getRowpartitionDimMems().get(trow+iii);
                            if(dimmems == null){
                                dimmems = new ArrayList<>();
                            }
                            boolean isleaf = current_member.isLeaf();
                            // Storage type "3" again takes the leaf flag from the member found in
                            // the dimension's view.
                            if("3".equals(current_member.getStorageType())) {
                                isleaf = getModelCacheHelper().getMember(current_member.getDimension().getNumber(), this.getDimemsionViews().get(current_member.getDimension().getNumber()), current_member.getNumber()).isLeaf();
                            }
                            String cdmKey = dimensionnumber + "_" + current_member.getNumber() + "_" + partitionnumber;
                            CellDimMember cdm = cdmMap.get(cdmKey);
                            if(cdm == null){
                                cdm = new CellDimMember(isleaf,current_member.getNumber(),"r"+partitionnumber);
                                cdm.setDisable(current_member.isDisable());// 设置成员禁用状态
                                cdmMap.put(cdmKey,cdm);// 处理维度交叉引用问题
                            }
                            dimmems.add(cdm);
                            if(this.getRowpartitionDims().size() < dimmems.size() &&
                                    !this.getRowpartitionDims().contains(dimensionnumber)){
                                this.getRowpartitionDims().add(dimensionnumber);
                            }
                            this.getRowpartitionDimMems().set(trow+iii, dimmems);
                        }


                        // 处理附加属性
                        if(isShowProperty && curPropertyCount>0){
                            List<PropertyObj> customProperties = curDimMemProps.get(current_member.getNumber());
                            for(int pos = 0 ; pos < curPropertyCount;pos++){
                                String propertyTypeNum = dimensionentry.getDimension().getPropertyEntries().get(pos).getNumber();
                                String propertyTypeName = dimensionentry.getDimension().getPropertyEntries().get(pos).getName();
                                String propertyNum = "";
                                String propertyName = "";

                                if(customProperties != null){

                                    for(PropertyObj propObj : customProperties){
                                        if(propObj.getNumber().equals(propertyTypeNum)){
                                            propertyNum = propObj.getPropertyValueEntries().get(0).getNumber();
                                            propertyName = propObj.getPropertyValueEntries().get(0).getName();
                                            break;
                                        }
                                    }
                                }

                                // Property cells span the same rows as the member cell, in the
                                // column offset recorded for that property.
                                Integer index = curDimPropIndexes.get(propertyTypeNum); // 距离维度在第几列
                                if(index != null){
                                    ECell propertyCell = this.getECell(trow, dimColStart + index, propertyName, propertyNum, new ESpanInfo(span, 1));
                                    if(orgRowMap != null && SysDimensionEnum.Entity.getNumber().equals(dimensionnumber)){
                                        orgRowMap.put(current_member.getNumber(), trow);
                                    }
                                    DimPropertyHelper.setPropertyCellUserObject(propertyCell, dimensionnumber, current_member.getNumber(), propertyTypeNum, propertyTypeName ,propertyNum);
                                    setCellValueByDefaultDisplayType(propertyCell);
                                    setCellValueByLongDisplayType((StyleCell)propertyCell, longDisplayDimNums);
                                }
                            }
                        }

                        // 当前交叉区域有多个指标，要在行维度里面加所有指标
                        if(dimindex == dimensionentrys.size()-1){
                            // Metrics are written after the last dimension, one row each from the
                            // member's first row, in the column just right of this dimension and
                            // its property columns.
                            int metric_row = trow;
                            int metric_col = tcol+1;
                            if(isShowProperty){
                                metric_col += curPropertyCount;
                            }
                            for(IMetricDimMmeber metricDimMmeber : metricDimMmebers){
                                //判定指标是否是变量
                                //如果是，则把变量变成真实的，同时更新显示名称
                                if(TemplateVarCommonUtil.checkIsVar(metricDimMmeber.getNumber(), SysDimensionEnum.Metric.getNumber())){
                                    metricDimMmeber.setNumber( ReportVarUtil.getRealDimByVar(this.getModelobj().getId(),
                                        metricDimMmeber.getNumber(), SysDimensionEnum.Metric.getNumber(), varValus));
                                    Member mb = this.getModelCacheHelper().getMember(SysDimensionEnum.Metric.getNumber(),null, metricDimMmeber.getNumber());
                                    if(mb != null){
                                        metricDimMmeber.setName(mb.getName());
                                    }
                                }
                                String metricname = metricDimMmeber.getName();
                                metricname = StringUtils.isNotEmpty(metricDimMmeber.getSign()) ? metricDimMmeber.getSign() :metricname;
                                String metricnumber = metricDimMmeber.getNumber();
                                //在最后一列填写指标列表
                                ECell mcell = this.getECell(metric_row, metric_col, metricname, metricnumber, null);
                                mcell.setUserObject("number", metricnumber);
                                mcell.setUserObject("dimnumber", metricDimMmeber.getDimnumber());
                                mcell.setUserObject("name", metricname);
                                mcell.setUserObject("isLeaf", true);
                                mcell.setUserObject("level", Integer.valueOf(1));
                                if (StringUtils.isNotEmpty(metricDimMmeber.getUse())) {
                                    mcell.setUserObject("use", metricDimMmeber.getUse());
                                }
                                // 处理指标的显示编码
                                if (StringUtils.isEmpty(metricDimMmeber.getShowNumber())){
                                    Member mb = this.getModelCacheHelper().getMember(SysDimensionEnum.Metric.getNumber(),null, metricDimMmeber.getNumber());
                                    if (mb != null && StringUtils.isNotEmpty(mb.getShowNumber())){
                                        mcell.setUserObject("shnum", mb.getShowNumber());
                                    }
                                }
                                this.setCellValueByDefaultDisplayType(mcell);

                                // The metric becomes the last entry of its row's list, after the
                                // dimension members appended for that row.
                                List<CellDimMember> dimmems = this.getRowpartitionDimMems().get(metric_row);
                                if(dimmems == null){
                                    dimmems = new ArrayList<>();
                                }
                                MetricCellDimMember cellDimMember = null;
                                // Shared per metric and partition, as in the column build.
                                String cdmKey = "Metric_" + metricnumber + "_" + partitionnumber;
                                CellDimMember cdm = cdmMap.get(cdmKey);
                                if(cdm instanceof MetricCellDimMember){
                                    cellDimMember = (MetricCellDimMember)cdm;
                                }else{
                                    cellDimMember = new MetricCellDimMember(true,metricnumber);
                                    cellDimMember.setDecimalnum(metricDimMmeber.getDecimalnum());
                                    cellDimMember.setSign(metricDimMmeber.getSign());
                                    cellDimMember.setMetric(true);
                                    cellDimMember.setDatatype(this.getMetricDatatypeMap().get(metricnumber));
                                    if (StringUtils.isNotEmpty(metricDimMmeber.getUse())){
                                        cellDimMember.setUse(metricDimMmeber.getUse());
                                    }
                                    Member member = this.getModelCacheHelper().getMember(SysDimensionEnum.Metric.getNumber(),null, metricDimMmeber.getNumber());
                                    if(member != null) {
                                        cellDimMember.setDisable(member.isDisable());// 设置成员禁用状态
                                    }
                                    cellDimMember.setPartition("r"+partitionnumber);
                                    cdmMap.put(cdmKey,cellDimMember);


                                }
                                dimmems.add(cellDimMember);
                                if(this.getRowpartitionDims().size() < dimmems.size() &&
                                        !this.getRowpartitionDims().contains(metricDimMmeber.getDimnumber())){
                                    this.getRowpartitionDims().add(metricDimMmeber.getDimnumber());
                                }
                                this.getRowpartitionDimMems().set(metric_row,dimmems);

                                metric_row++;
                            }
                        }

                        trow = trow + span;
                    }
                }
                // The next dimension's header column follows this one and its property columns.
                tcol = tcol + 1;
                if (this.isShowProperty){
                    tcol = tcol + curPropertyCount;
                }
                // The last dimension's rows cover the whole partition, so its end row becomes the
                // next partition's start.
                if (dimindex == dimensionentrys.size()-1) {
                    row = trow;
                }
            }
        }
        // 额外列：在组织所在行写入状态
        if(CollectionUtils.isNotEmpty(extraRowPartitionList)){
            // The status header goes in row 0, one column right of maxCol, so
            // buildReportColPartition must already have run; members with blank names or without a
            // recorded Entity row are skipped below.
            this.getECell(0, maxCol + 1, ResManager.loadKDString("状态","EbSpreadManager_3","epm-eb-spread"), null, new ESpanInfo(colHeaders.size(), 1));
            for(RowColPartition rowColPartition : extraRowPartitionList) {
                List<IRowColDimensionEntry> rowColDimensionEntryList = rowColPartition.getRowColDimensionEntries();
                if(CollectionUtils.isEmpty(rowColDimensionEntryList)){
                    continue;
                }
                for(IRowColDimensionEntry rowColDimensionEntry : rowColDimensionEntryList){
                    List<IDimensionMember> dimensionMemberList = rowColDimensionEntry.getMembers();
                    if(CollectionUtils.isEmpty(dimensionMemberList)){
                        continue;
                    }
                    for(IDimensionMember dimensionMember : dimensionMemberList){
                        if(org.apache.commons.lang3.StringUtils.isBlank(dimensionMember.getName())){
                            continue;
                        }
                        // orgRowMap exists whenever this loop runs, since both depend on the extra
                        // partition list being non-empty.
                        Integer rowIndexInteger = orgRowMap.get(dimensionMember.getNumber());
                        if(rowIndexInteger == null){
                            continue;
                        }
                        this.getECell(rowIndexInteger, maxCol + 1, dimensionMember.getName(), null, null);
                    }
                }
            }
        }
    }

    /**
     * Maps member id to its property value entries in member order; null input gives an empty map
     * and a repeated id keeps the last list.
     */
    private Map<Long, List<PropertyValueEntry>> getMemPropertyMap(List<IDimensionMember> dimensionMembers) {
        if(dimensionMembers == null){
            return new LinkedHashMap<>(0);
        }
        Map<Long, List<PropertyValueEntry>> result = new LinkedHashMap<>(dimensionMembers.size());
        for(IDimensionMember mem : dimensionMembers){
            result.put(mem.getId(), mem.getPropertyValueEntries());
        }
        return result;
    }

    /**
     * Records a row header cell for indenting when the member is a LevelMember with real level
     * above 0, i.e. it has a parent among the rows listed before it. Example: a member at real
     * level 2 written in row 10 is added to the depth-2 list, and row 9 is noted in indentParents
     * with false unless row 9 already has an entry.
     */
    protected void putIntoIndentCells(Member current_member,ECell cell){
        if(current_member instanceof LevelMember){

            LevelMember levelMember = (LevelMember)current_member;
            int ti_size = levelMember.getReal_level();
            if (ti_size > 0){
                //该成员拥有父节点
                if(this.indentcells == null){
                    this.indentcells = new HashMap<>();
                }
                List<ECell> thesame_ti = this.indentcells.get(ti_size);
                if(thesame_ti == null){
                    thesame_ti = new ArrayList<>();
                    this.indentcells.put(ti_size, thesame_ti);
                }
                thesame_ti.add(cell);
                this.indentParents.putIfAbsent(cell.getRow() - 1, Boolean.FALSE);

            }
        }

    }


    /**
     * Column headers are merged before row headers; both read the sheet's value-area starts, so
     * they only make sense after a build.
     */
    public void mergeCells(){
        this.mergeColCells();
        this.mergeRowCells();

    }


    /**
     * 合并单元格 列维度
     */
    private void mergeColCells(){
        // Merges equal neighbouring cells along each column header row except the bottom one. Rows
        // are counted up from the value area start: with data from row 5 and three column
        // dimensions, rows 2 and 3 are checked. A cell joins the last kept cell on its left when
        // their "number" user objects match and, below the top row, their members one dimension
        // higher also match; the kept cell's column count becomes the sum and the joined cell
        // loses value and span.
        ISheet sheet = this.getEbook().getSheet(0);
        int valuestart_row = sheet.getValueAreaRowStart();
        int dimensionRows = this.getColpartitionDims().size();
        int rowindex = 0;
        while(dimensionRows > 1){
            int currentrow = (valuestart_row -dimensionRows);
            List<ECell> rowcells = sheet.getRow(currentrow);
            ECell before = null;
            for(ECell rowcell : rowcells){
                if(rowcell == null){
                    continue;
                }
                if(rowcell.getValue() == null){
                    continue;
                }
                if(before == null){
                    before = rowcell;
                    continue;
                }else{
                    Object curentvalue = rowcell.getUserObject("number","");
                    Object beforevalue = before.getUserObject("number","");
                    // Example: top-row cells A, A, B of one column each become A spanning two
                    // columns, an emptied cell and B.
                    if(curentvalue.equals(beforevalue)){
                        boolean thesameParent = true;
                        // rowindex starts at 0. The first pass is the top dimension, which has no
                        // parent to compare.
                        if(rowindex > 0){
                            CellDimMember beforecellparent = this.getColpartitionDimMems().get(before.getCol()).get(rowindex-1);
                            CellDimMember currentcellparent = this.getColpartitionDimMems().get(rowcell.getCol()).get(rowindex-1);
                            if(!beforecellparent.getDimMemberNumber().equals(currentcellparent.getDimMemberNumber())){
                                thesameParent = false;
                            }
                        }
                        if(thesameParent){
                            ESpanInfo spanInfo = new ESpanInfo();
                            spanInfo.setColcount(before.getSpanInfo().getColcount()+rowcell.getSpanInfo().getColcount());
                            before.setSpanInfo(spanInfo);
                            rowcell.setValue(null);
                            rowcell.setSpanInfo(null);
                        }else{
                            before = rowcell;
                        }
                    }else{
                        before = rowcell;
                    }
                }
            }
            dimensionRows = dimensionRows-1;
            rowindex = rowindex+1;
        }
    }

    /**
     * 合并单元格 行维度
     */
    private void mergeRowCells(){
        // Row-area counterpart of mergeColCells: for each row header column except the rightmost,
        // walks the rows from the value area start to the real maximum row and adds row counts
        // when "number" and the member in the column to the left both match.
        ISheet sheet = this.getEbook().getSheet(0);
        int valuestart_row = sheet.getValueAreaRowStart();
        int valuestart_col = sheet.getValueAreaColStart();
        int dimensionCols = this.getRowpartitionDims().size();
        int colindex = 0;
        int rowmax = sheet.getRealMaxRows();
        while(dimensionCols > 1){
            int currentcol = (valuestart_col -dimensionCols);
            ECell before = null;
            for(int current_row = valuestart_row;current_row<rowmax;current_row++){
                ECell rowcell = sheet.getECell(current_row, currentcol);
                if(rowcell == null){
                    continue;
                }
                if(rowcell.getValue() == null){
                    continue;
                }
                if(before == null){
                    before = rowcell;
                    continue;
                }else{
                    Object curentvalue = rowcell.getUserObject("number","");
                    Object beforevalue = before.getUserObject("number","");
                    if(curentvalue.equals(beforevalue)){
                        boolean thesameParent = true;
                        if(colindex > 0){
                            CellDimMember beforecellparent = this.getRowpartitionDimMems().get(before.getRow()).get(colindex-1);
                            CellDimMember currentcellparent = this.getRowpartitionDimMems().get(rowcell.getRow()).get(colindex-1);

                            if(!beforecellparent.getDimMemberNumber().equals(currentcellparent.getDimMemberNumber())){
                                thesameParent = false;
                            }
                        }
                        if(thesameParent){
                            //合并单元格行数
                            ESpanInfo spanInfo = new ESpanInfo();
                            spanInfo.setRowcount(before.getSpanInfo().getRowcount()+rowcell.getSpanInfo().getRowcount());
                            before.setSpanInfo(spanInfo);
                            rowcell.setValue(null);
                            rowcell.setSpanInfo(null);
                        }else{
                            before = rowcell;
                        }
                    }else{
                        before = rowcell;
                    }
                }
            }
            dimensionCols = dimensionCols-1;
            colindex = colindex+1;
        }
    }


    @Override
    public Map<String, Set<Member>> resolvePageMemberScope(ITemplateModel templateModel){
        return EbSpreadManagerHelper.resolvePageMemberScope(templateModel, this);
    }

    /**
     * Resolves every row and column dimension entry into concrete members, keyed
     * "dimension_partition" with column and row partitions each numbered from 0, in
     * insertion-ordered sets. A configured member becomes members by type: a variable, property
     * values, system variable values, or a scope around a member; Account members of another
     * dataset and members without permission are dropped. A partition index where any dimension
     * ends with no members, or where every metric on that axis lacks permission, is removed for
     * all its dimensions. alldimensionWithMembers and, when not merging, memberScope are filled on
     * the way.
     */
    public Map<String, Set<Member>> resolveMemberScope(ITemplateModel templateModel, Map<String, Map<String, String>> varValus,
                                                       Map<String, Map<String, String>> varNumberNameMap,Map<String, Map<String,Set<Integer>>>	memberScope) {

        IPartitionSetting partitionSetting = templateModel.getPartitionSetting();
        Long dataset = templateModel.getTemplateBaseInfo().getDatasetID();
        List<RowColPartition> colPartitions = partitionSetting.getColPartition();
        List<RowColPartition> rowPartitions = partitionSetting.getRowPartition();
        Long modelId = templateModel.getModelId();
        Map<String, Set<Member>> allDimension_Members = new HashMap<>();
        Set<String> noPermColPartIndex = new HashSet<>(16);
        Set<String> noPermRowPartIndex = new HashSet<>(16);
        // 列维度成员解析
        int colindex = 0;
        // Property-value cache of the model, used for property-type entries in both passes.
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelId);
        boolean isReport = TemplateVarUtil.isReport(templateModel);
        for (RowColPartition colPartition : colPartitions) {
            for (IRowColDimensionEntry rowColDimensionEntry : colPartition.getRowColDimensionEntries()) {
                String dimNumber = rowColDimensionEntry.getDimension().getNumber();
                // The dimension's set is reused across partitions, so it ends up holding the
                // members of all of them.
                Set<String> membernums = this.alldimensionWithMembers.get(dimNumber);// 用于存放当前维度的所有具体成员
                if(membernums == null){
                    membernums = new LinkedHashSet<>();
                }
                String mapkey = dimNumber+"_"+colindex;
                Set<Member> OneDimension_members = new LinkedHashSet<>();
                DynamicObjectCollection varList = null;

                List<IDimensionMember> members = rowColDimensionEntry.getMembers();
                for (IDimensionMember member : members) {
                    boolean isVar = TemplateVarUtil.checkIsVar(member, dimNumber);
                    // A run-time report replaces the variable with its real member and resolves it
                    // normally; a non-report template adds the variable as is and skips
                    // resolution; a report at design time resolves the raw number and then adds a
                    // placeholder further down.
                    if(isVar){
                        if(isReport && this.getProcessId() != null){ // 报表变量
                            member.setNumber(ReportVarUtil.getRealDimByVar(templateModel.getModelId(),
                                member.getNumber(), dimNumber, varValus));
                        }
                        // 非报表模板时按变量加入成员，不继续解析
                        if(!isReport){
                            varList = TemplateVarUtil.addVar2DimLst(modelId, rowColDimensionEntry.getDimension(),
                                member, OneDimension_members, membernums, varList);
                            continue;
                        }
                    }
                    // Entries that are not DefaultDimMember are treated as plain members.
                    String type = RangeF7PropertyCataEnum.Member.getIndex();
                    if (member instanceof DefaultDimMember){
                       type = ((DefaultDimMember) member).getType();
                    }
                    List<Member> members2 = null;
                    Long viewId = DimensionViewServiceHelper.getViewId(this.getDimemsionViews(), dimNumber, "c" + colindex);
                    // Property-type entries, allowed for Entity, InternalCompany, AuditTrail and
                    // non-system dimensions, select the members carrying a property value; if
                    // nothing matches by the entry id, the id is taken as a property id and its
                    // value is looked up by the entry number.
                    if((SysDimensionEnum.Entity.getNumber().equals(dimNumber) || SysDimensionEnum.InternalCompany.getNumber().equals(dimNumber) || SysDimensionEnum.AuditTrail.getNumber().equals(dimNumber) || !SysDimensionEnum.include(dimNumber, false))
                            && RangeF7PropertyCataEnum.Property.getIndex().equals(type)){
                        members2 = memberPropCache.getMembersByPropValues(modelCacheHelper.getDimension(dimNumber).getId(), viewId, member.getId());// 属性处理
                        if(CollectionUtils.isEmpty(members2)){
                            CustomProperty property = memberPropCache.getProperty(member.getId());
                            if(property !=null){
                                CustomPropertyValue propertyValue = memberPropCache.getPropertyValue(dimNumber,property.getNumber(),member.getNumber());
                                members2 = memberPropCache.getMembersByPropValues(modelCacheHelper.getDimension(dimNumber).getId(),
                                    DimensionViewServiceHelper.getViewId(this.getDimemsionViews(), dimNumber, "c" + colindex), propertyValue.getId());
                            }
                        }
                        // 不合并单元格时，成员范围要设置
                        if(CollectionUtils.isNotEmpty(members2) && !this.isNeedMergeCells()){
                            Map<String, Set<Integer>> memberScopeMap = new HashMap<>(16);
                            if(memberScope.containsKey(mapkey)){
                                memberScopeMap = memberScope.get(mapkey);
                            }else{
                                memberScope.put(mapkey, memberScopeMap);
                            }
                            for(Member member1 : members2){
                                Set<Integer> integers = memberScopeMap.computeIfAbsent(member1.getNumber(), k -> new HashSet<>(2));
                                integers.add(RangeEnum.ONLY.getIndex());
                            }
                        }
                    }else if (RangeF7PropertyCataEnum.SysVar.getIndex().equals(type)){
                        // Each current value of the system variable is expanded with the entry's
                        // scope in the recorded view; with no values recorded for the dimension
                        // nothing is added for this entry.
                        int memScope = member.getScope();
                        // 替换为具体值
                        Set<String> sysVarValueSet = this.sysCurVarValueMap.get(dimNumber);
                        if(sysVarValueSet != null){
                            Long sysVarViewId = this.sysCurVarViewMap.get(dimNumber);
                            List<Member> varTotalMems = new ArrayList<>(16);
                            for(String sysVarValue : sysVarValueSet){
                                List<Member> varMems = this.getModelCacheHelper().getMemberSort(dimNumber, sysVarViewId, sysVarValue, memScope);
                                if(CollectionUtils.isNotEmpty(varMems)){
                                    varTotalMems.addAll(varMems);
                                }
                            }
                            members2 = varTotalMems;
                        }
                    } else {
                        String memNumber = member.getNumber();
                        int memScope = member.getScope();
                        // Merged mode takes the scope straight from the cache; unmerged mode goes
                        // through getMembers, which also records per member the scope its header
                        // cell will expand with.
                        if(this.isNeedMergeCells()) {
                            // 根据成员编码、成员范围从缓存获取成员
                            members2 = this.getModelCacheHelper().getMemberSort(dimNumber, viewId, memNumber, memScope);
                        }else{
                            Map<String/** 成员 */, Set<Integer/** 范围类型 */>> memberScopeMap = new HashMap<>(16);
                            if(memberScope.containsKey(mapkey)){
                                memberScopeMap = memberScope.get(mapkey);
                            }else{
                                memberScope.put(mapkey, memberScopeMap);
                            }
                            members2 = getMembers(this.getModelCacheHelper(), dimNumber, viewId, memNumber, memScope, memberScopeMap);
                        }
                    }

                    if (members2 !=null){
                        // 科目维度数据集过滤
                        if(SysDimensionEnum.Account.getNumber().equals(dimNumber)){
                            // Account members tied to a different dataset are dropped; members
                            // with no dataset stay.
                            members2.removeIf(m -> m.getDatasetId() != null && m.getDatasetId().longValue() != dataset.longValue());
                        }
                        for (Member member1 : members2) {
                            // With permission checks on, members the user cannot see are skipped
                            // here, before they are counted or shown.
                            if (this.isNeedCheckPerm()
                                    && getMemberPerm().isNoperm(dimNumber, member1.getNumber(), viewId)) {
                                continue;
                            }
                            OneDimension_members.add(member1);
                            membernums.add(member1.getNumber());
                        }
                    }

                    // 在设计模板态下也需要展示系统变量成员在模板中
                    if(isReport && this.getProcessId() == null && isVar){
                        Member member1 = TemplateVarUtil.getNewVarMember(modelId, member.getNumber(), dimNumber, varNumberNameMap, this.getModelCacheHelper());
                        if(member1 != null){
                            OneDimension_members.add(member1);
                            membernums.add(member1.getNumber());
                        }
                    }
                }

                // A dimension with no members marks the whole partition index for removal at the
                // end.
                if(OneDimension_members !=null && OneDimension_members.size() >0){
                    allDimension_Members.put(mapkey, OneDimension_members);
                }else{
                    noPermColPartIndex.add(String.valueOf(colindex));
                }
                this.alldimensionWithMembers.put(dimNumber, membernums);

            }
            // Metrics are checked only on the axis that holds them; a null flag checks neither
            // axis.
            if (Boolean.FALSE.equals(templateModel.getAreaRangeEntry().isMetricInRow())){
                boolean hasMetricPerm = false;
                Iterator<IMetricDimMmeber> it = colPartition.getMetricDimMmebers().iterator();
                while (it.hasNext()){
                    IMetricDimMmeber metricDimMmeber = it.next();
                    // Unpermitted metrics are removed from the template's own list through the
                    // iterator, so the builders and calculateTemplateSize never see them; view id
                    // 0 is passed for the metric check.
                    if(this.isNeedCheckPerm() &&
                            getMemberPerm().isNoperm(SysDimensionEnum.Metric.getNumber(), metricDimMmeber.getNumber(), 0L)){
                        it.remove();
                        continue;
                    }
                    hasMetricPerm = true;
                    if(TemplateVarCommonUtil.checkIsVar(metricDimMmeber.getNumber(), SysDimensionEnum.Metric.getNumber())){
                        metricDimMmeber.setNumber(ReportVarUtil.getRealDimByVar(this.getModelobj().getId(),
                            metricDimMmeber.getNumber(), SysDimensionEnum.Metric.getNumber(), varValus));
                        Member mb = this.getModelCacheHelper().getMember(SysDimensionEnum.Metric.getNumber(),null, metricDimMmeber.getNumber());
                        if(mb != null){
                            metricDimMmeber.setName(mb.getName());
                        }
                    }
                    Set<String> membernums = this.alldimensionWithMembers.get(metricDimMmeber.getDimnumber());
                    if(membernums == null){
                        membernums = new LinkedHashSet<>();
                    }
                    membernums.add(metricDimMmeber.getNumber());
                    this.alldimensionWithMembers.put(metricDimMmeber.getDimnumber(), membernums);
                }

                // A column partition whose metrics are all unpermitted is removed like one with an
                // empty dimension.
                if (!hasMetricPerm) {
                    noPermColPartIndex.add(String.valueOf(colindex));
                }

            }
            colindex++;
        }

        // Row partitions are numbered from 0 again, independently of the column partitions.
        int rowindex = 0;

        for (RowColPartition rowPartition : rowPartitions) {
            // Counts the dimensions of this row partition; only index 0, the first dimension, gets
            // tree levels and the optional sort below.
            int rowdimension_index = 0;
            for (IRowColDimensionEntry rowColDimensionEntry : rowPartition.getRowColDimensionEntries()) {
                String dimNumber = rowColDimensionEntry.getDimension().getNumber();
                Set<String> membernums = this.alldimensionWithMembers.get(dimNumber);// 用于存放当前维度的所有具体成员

                if(membernums == null){
                    membernums = new LinkedHashSet<>(16);
                }
                String mapkey = dimNumber+"_"+rowindex;
                Set<Member> oneDimension_members = new LinkedHashSet<>(16);
                // Ancestor chain for getRealTreeLevel, shared by all entries of this dimension so
                // levels follow the order in which members are listed.
                Stack<LevelMember> parent_member = new Stack<>();

                // Unlike the column pass, members are gathered into a list first, so the optional
                // sort covers all of them; the permission check comes afterwards, in the loop that
                // assigns tree levels.
                List<Member> members = new ArrayList<>(128);
                DynamicObjectCollection varList = null;
                Long viewId = DimensionViewServiceHelper.getViewId(this.getDimemsionViews(), dimNumber, "r" + rowindex);
                for (IDimensionMember memberWithScope : rowColDimensionEntry.getMembers()) {
                    if(TemplateVarUtil.checkIsVar(memberWithScope, dimNumber)){
                        if (TemplateVarUtil.isReport(templateModel) && this.getProcessId() != null) {
                            memberWithScope.setNumber(ReportVarUtil.getRealDimByVar(templateModel.getModelId(),
                                memberWithScope.getNumber(), rowColDimensionEntry.getDimension().getNumber(), varValus));
                        }
                        // 非报表模板时按变量加入成员，不继续解析
                        if(!TemplateVarUtil.isReport(templateModel)){
                            Set<Member> varMembers = new LinkedHashSet<>(16);
                            varList = TemplateVarUtil.addVar2DimLst(modelId, rowColDimensionEntry.getDimension(),
                                memberWithScope, varMembers, membernums, varList);
                            if (CollectionUtils.isNotEmpty(varMembers)) {
                                members.addAll(varMembers);
                            }
                            continue;
                        }
                    }
                    String type = RangeF7PropertyCataEnum.Member.getIndex();
                    if (memberWithScope instanceof DefaultDimMember){
                        type = ((DefaultDimMember) memberWithScope).getType();
                    }
                    List<Member> cacheMems = null;
                    if((SysDimensionEnum.Entity.getNumber().equals(dimNumber) || SysDimensionEnum.InternalCompany.getNumber().equals(dimNumber) || SysDimensionEnum.AuditTrail.getNumber().equals(dimNumber) || !SysDimensionEnum.include(dimNumber, false))
                            && RangeF7PropertyCataEnum.Property.getIndex().equals(type)){
                        cacheMems = memberPropCache.getMembersByPropValues(modelCacheHelper.getDimension(dimNumber).getId(), viewId, memberWithScope.getId());// 属性处理
                        if(CollectionUtils.isEmpty(cacheMems)){
                            CustomProperty property = memberPropCache.getProperty(memberWithScope.getId());
                            if(property !=null){
                                CustomPropertyValue propertyValue = memberPropCache.getPropertyValue(dimNumber,property.getNumber(),memberWithScope.getNumber());
                                cacheMems = memberPropCache.getMembersByPropValues(modelCacheHelper.getDimension(dimNumber).getId(), viewId, propertyValue.getId());
                            }
                        }
                        // 不合并单元格时，成员范围要设置
                        if(CollectionUtils.isNotEmpty(cacheMems) && !this.isNeedMergeCells()){
                            Map<String/** 成员 */, Set<Integer/** 范围类型 */>> memberScopeMap = new HashMap<>(16);
                            if(memberScope.containsKey(mapkey)){
                                memberScopeMap = memberScope.get(mapkey);
                            }else{
                                memberScope.put(mapkey, memberScopeMap);
                            }
                            for(Member member1 : cacheMems){
                                Set<Integer> integers = memberScopeMap.computeIfAbsent(member1.getNumber(), k -> new HashSet<>(2));
                                integers.add(RangeEnum.ONLY.getIndex());
                            }
                        }
                    }else if (RangeF7PropertyCataEnum.SysVar.getIndex().equals(type)){
                       int memScope = memberWithScope.getScope();
                       // 替换为具体值
                       Set<String> sysVarValueSet = this.sysCurVarValueMap.get(dimNumber);
                       if(sysVarValueSet != null){
                           Long sysVarViewId = this.sysCurVarViewMap.get(dimNumber);
                           List<Member> varTotalMems = new ArrayList<>(16);
                           for(String sysVarValue : sysVarValueSet){
                               List<Member> varMems = this.getModelCacheHelper().getMemberSort(dimNumber, sysVarViewId, sysVarValue, memScope);
                               if(CollectionUtils.isNotEmpty(varMems)){
                                   varTotalMems.addAll(varMems);
                               }
                           }
                           cacheMems = varTotalMems;
                       }
                    } else if(this.isNeedMergeCells()) {
                        cacheMems = this.getModelCacheHelper().getMemberSort(dimNumber, viewId, memberWithScope.getNumber(), memberWithScope.getScope());
                    }else{
                        // Unmerged mode mirrors the branches of getMembers, recording per member
                        // the scope its header cell takes.
                        Map<String/** 成员 */, Set<Integer/** 范围类型 */>> memberScopeMap = new HashMap<>(16);
                        if(memberScope.containsKey(mapkey)){
                            memberScopeMap = memberScope.get(mapkey);
                        }else{
                            memberScope.put(mapkey, memberScopeMap);
                        }
                        if(memberWithScope.getScope() == RangeEnum.DIRECTSUB_EXCLUDE.getIndex()){//不包括所有子级，排除自身
                            cacheMems = this.getModelCacheHelper().getMemberSort(dimNumber, viewId, memberWithScope.getNumber(), memberWithScope.getScope());
                            for(Member member1 : cacheMems){
                                Set<Integer> integers = memberScopeMap.computeIfAbsent(member1.getNumber(), k -> new HashSet<>(2));
                                integers.add(memberWithScope.getScope());
                            }
                        }else if(memberWithScope.getScope() == RangeEnum.ALL_EXCLUDE.getIndex()){//所有下级，排除自己
                            cacheMems = this.getModelCacheHelper() .getMemberSort(dimNumber, viewId, memberWithScope.getNumber(), memberWithScope.getScope(),1);
                            for(Member member1 : cacheMems){
                                Set<Integer> integers = memberScopeMap.computeIfAbsent(member1.getNumber(), k -> new HashSet<>(2));
                                integers.add(memberWithScope.getScope());
                            }
                        }else if(memberWithScope.getScope() == RangeEnum.PEERS_EXCLUDE.getIndex()
                                || memberWithScope.getScope() == RangeEnum.PEERS.getIndex()){//同级，包括和排除自身
                            cacheMems = this.getModelCacheHelper() .getMemberSort(dimNumber, viewId, memberWithScope.getNumber(), memberWithScope.getScope(),1);
                            for(Member member1 : cacheMems){
                                Set<Integer> integers = memberScopeMap.computeIfAbsent(member1.getNumber(), k -> new HashSet<>(2));
                                integers.add(RangeEnum.ONLY.getIndex());
                            }
                        }else if(memberWithScope.getScope() == RangeEnum.ALL_DETAIL.getIndex()) {// 下级所有明细
                            cacheMems = this.getModelCacheHelper().getMemberSort(dimNumber, viewId, memberWithScope.getNumber(), memberWithScope.getScope());

                            for(Member member1 : cacheMems) {
                                Set<Integer> integers = memberScopeMap.computeIfAbsent(member1.getNumber(), k -> new HashSet<>(2));
                                integers.add(RangeEnum.ONLY.getIndex());
                            }
                        }else if(memberWithScope.getScope() == RangeEnum.ALL_NOTDETAIL.getIndex()) {// 所有非明细
                            Member root = this.getModelCacheHelper().getMember(dimNumber, viewId, memberWithScope.getNumber());
                            if(root != null && CollectionUtils.isNotEmpty(root.getChildren())){
                                cacheMems = new ArrayList<>(root.getChildren());
                                cacheMems.removeIf(x -> x.isLeaf());// 明细自身移除
                                if(CollectionUtils.isNotEmpty(cacheMems)){
                                    for(Member member1 : cacheMems) {
                                        Optional<Member> first = member1.getChildren().stream().filter(x -> !x.isLeaf()).findFirst();
                                        Set<Integer> integers = memberScopeMap.computeIfAbsent(member1.getNumber(), k -> new HashSet<>(2));
                                        if(first.isPresent()){ // 是否存在非明细子成员
                                            integers.add(memberWithScope.getScope());
                                        }else{
                                            integers.add(RangeEnum.ONLY.getIndex());
                                        }
                                    }
                                }
                            }else{
                                cacheMems = new ArrayList<>(16);
                            }
                        }else{
                            cacheMems = this.getModelCacheHelper().getMemberSort(dimNumber, viewId, memberWithScope.getNumber(), RangeEnum.ONLY.getIndex());
                            if(memberWithScope.getScope() != RangeEnum.ONLY.getIndex()) {
                                for(Member member1 : cacheMems) {
                                    Set<Integer> integers = memberScopeMap.computeIfAbsent(member1.getNumber(), k -> new HashSet<>(2));
                                    integers.add(memberWithScope.getScope());
                                }
                            }
                        }
                    }

                    if(SysDimensionEnum.Account.getNumber().equals(dimNumber) && cacheMems != null){
                        cacheMems.removeIf(m -> m.getDatasetId() != null && m.getDatasetId().longValue() != dataset.longValue());
                    }
                    // 在设计模板态下也需要展示系统变量成员在模板中
                    if(TemplateVarUtil.isReport(templateModel) && this.getProcessId() == null &&
                            TemplateVarUtil.checkIsVar(memberWithScope, dimNumber)){
                        Member member1 = TemplateVarUtil.getNewVarMember(modelId, memberWithScope.getNumber(), dimNumber, varNumberNameMap, this.getModelCacheHelper());
                        if(member1 != null){
                            members.add(member1);
                        }
                    }
                    if(cacheMems != null){
                        members.addAll(cacheMems);
                    }
                }
                //按照长编码正序排序
                Map<Integer, List<ECell>> indentcells = getIndentcells();
                // Sorted by long number only for the first dimension and only when indent cells
                // already exist from an earlier row build on this instance.
                if(rowdimension_index ==0 && indentcells!= null && indentcells.size()>0){
                    Collections.sort(members, Comparator.comparing(Member::getLongNumber));

                }
                for (Member member1 : members) {
                    if (this.isNeedCheckPerm() && getMemberPerm().isNoperm(dimNumber, member1.getNumber(), viewId)) {
                        continue;
                    }
                    //处理根据缩进的父子关系重新设置层级
                    member1 = getRealTreeLevel(member1, parent_member, rowdimension_index, dimNumber);
                    oneDimension_members.add(member1);
                    membernums.add(member1.getNumber());
                }
                if(oneDimension_members !=null && oneDimension_members.size() >0){
                    allDimension_Members.put(mapkey, oneDimension_members);
                }else{
                    noPermRowPartIndex.add(String.valueOf(rowindex));
                }
                this.alldimensionWithMembers.put(dimNumber, membernums);
                rowdimension_index += 1;
            }
            if (Boolean.TRUE.equals(templateModel.getAreaRangeEntry().isMetricInRow())){
                boolean hasMetricPerm = false;
                Iterator<IMetricDimMmeber> it = rowPartition.getMetricDimMmebers().iterator();
                while (it.hasNext()){
                    IMetricDimMmeber metricDimMmeber = it.next();
                    if(this.isNeedCheckPerm() &&
                            getMemberPerm().isNoperm(SysDimensionEnum.Metric.getNumber(), metricDimMmeber.getNumber(), 0L)){
                        it.remove();
                        continue;
                    }
                    hasMetricPerm = true;
                    if(TemplateVarCommonUtil.checkIsVar(metricDimMmeber.getNumber(), SysDimensionEnum.Metric.getNumber())){
                        metricDimMmeber.setNumber(ReportVarUtil.getRealDimByVar(this.getModelobj().getId(),
                            metricDimMmeber.getNumber(), SysDimensionEnum.Metric.getNumber(), varValus));
                        Member mb = this.getModelCacheHelper().getMember(SysDimensionEnum.Metric.getNumber(),null, metricDimMmeber.getNumber());
                        if(mb != null){
                            metricDimMmeber.setName(mb.getName());
                        }
                    }
                    Set<String> membernums = this.alldimensionWithMembers.get(metricDimMmeber.getDimnumber());
                    if(membernums == null){
                        membernums = new LinkedHashSet<>();
                    }
                    membernums.add(metricDimMmeber.getNumber());
                    this.alldimensionWithMembers.put(metricDimMmeber.getDimnumber(), membernums);
                }

                if (!hasMetricPerm) {// 指标没有权限 记录下对应区域
                    noPermRowPartIndex.add(String.valueOf(rowindex));
                }
            }
            rowindex = rowindex +1;
        }
        // 去掉没有权限的列
        if(noPermColPartIndex.size() > 0){
            for(String partIndex : noPermColPartIndex){
                for(IRowColDimensionEntry entry : colPartitions.get(0).getRowColDimensionEntries()){
                    allDimension_Members.remove(entry.getDimension().getNumber() + "_" + partIndex);
                }
            }
        }

        // 去掉没有权限的行
        if(noPermRowPartIndex.size() > 0){
            for(String partIndex : noPermRowPartIndex){
                for(IRowColDimensionEntry entry : rowPartitions.get(0).getRowColDimensionEntries()){
                    allDimension_Members.remove(entry.getDimension().getNumber() + "_" + partIndex);
                }
            }
        }
        return allDimension_Members;
    }

    /**
     * Resolves one member and scope from the cache and records in memberScopeMap the scope each
     * returned member's header cell should get. The exclude scopes record the original scope;
     * peers and all-detail record ONLY, so those members are leaves in the header; any other scope
     * returns only the member itself and records the scope, so the header cell can be expanded
     * later. Example: member X with scope ALL returns [X] and records {ALL}, which transMemScope
     * passes through. Missing inputs give an empty list.
     */
    public static List<Member> getMembers(IModelCacheHelper modelCacheHelper, String dimNumber, Long viewId, String memNumber, int memScope, Map<String, Set<Integer>> memberScopeMap) {
        if (modelCacheHelper == null || StringUtils.isEmpty(dimNumber) || StringUtils.isEmpty(memNumber) || memberScopeMap == null) {
            return Collections.emptyList();
        }
        List<Member> members;
        if(memScope == RangeEnum.DIRECTSUB_EXCLUDE.getIndex()){//不包括所有子级，排除自身
            members = modelCacheHelper.getMemberSort(dimNumber, viewId, memNumber, memScope);
            for(Member member1 : members){
                Set<Integer> integers = memberScopeMap.computeIfAbsent(member1.getNumber(), k -> new HashSet<>(2));
                integers.add(memScope);
            }
        }else if(memScope == RangeEnum.ALL_EXCLUDE.getIndex()){//所有下级，排除自己
            members = modelCacheHelper.getMemberSort(dimNumber, viewId, memNumber, memScope,1);
            for(Member member1 : members){
                Set<Integer> integers = memberScopeMap.computeIfAbsent(member1.getNumber(), k -> new HashSet<>(2));
                integers.add(memScope);
            }
        }else if(memScope == RangeEnum.PEERS_EXCLUDE.getIndex()
                || memScope == RangeEnum.PEERS.getIndex()){// 同级，包括和排除自身
            members = modelCacheHelper.getMemberSort(dimNumber, viewId, memNumber, memScope,1);
            for(Member member1 : members){
                Set<Integer> integers = memberScopeMap.computeIfAbsent(member1.getNumber(), k -> new HashSet<>(2));
                integers.add(RangeEnum.ONLY.getIndex());
            }
        }else if(memScope == RangeEnum.ALL_DETAIL.getIndex()) {// 下级所有明细
            members = modelCacheHelper.getMemberSort(dimNumber, viewId, memNumber, memScope,1);
            for(Member member1 : members) {
                Set<Integer> integers = memberScopeMap.computeIfAbsent(member1.getNumber(), k -> new HashSet<>(2));
                integers.add(RangeEnum.ONLY.getIndex());
            }
        }else if(memScope == RangeEnum.ALL_NOTDETAIL.getIndex()) {// 所有非明细
            Member root = modelCacheHelper.getMember(dimNumber, viewId, memNumber);
            if(root != null && CollectionUtils.isNotEmpty(root.getChildren())){
                members = new ArrayList<>(root.getChildren());
                members.removeIf(x -> x.isLeaf());// 明细自身移除
                if(CollectionUtils.isNotEmpty(members)){
                    for(Member member1 : members) {
                        Optional<Member> first = member1.getChildren().stream().filter(x -> !x.isLeaf()).findFirst();
                        Set<Integer> integers = memberScopeMap.computeIfAbsent(member1.getNumber(), k -> new HashSet<>(2));
                        if(first.isPresent()){ // 是否存在非明细子成员
                            integers.add(memScope);
                        }else{
                            integers.add(RangeEnum.ONLY.getIndex());
                        }
                    }
                }
            }else{
                members = new ArrayList<>(16);
            }
        }else{
            members = modelCacheHelper.getMemberSort(dimNumber, viewId, memNumber, RangeEnum.ONLY.getIndex());
            if(memScope != RangeEnum.ONLY.getIndex()) {
                for(Member member1 : members) {
                    Set<Integer> integers = memberScopeMap.computeIfAbsent(member1.getNumber(), k -> new HashSet<>(2));
                    integers.add(memScope);
                }
            }
        }
        return members;
    }

    /**
     * Builds a TreeNode per member keyed by id and attaches each under its parent: parent id 0
     * goes under root, a parent id found among the members under that node, and any other parent
     * under realRoot, which is the last member with a null or 0 parent, or root when there is
     * none. Returns the root passed in.
     */
    public TreeNode setEntryNodeNew(TreeNode root, List<Member> memberList) {
        Map<String,TreeNode> nodeMap = new LinkedHashMap<>(16);
        TreeNode realRoot = root;
        for (Member member : memberList) {
            Long id = member.getId();
            TreeNode entry = new TreeNode();
            Long parentid = member.getParentId();
            entry.setParentid(String.valueOf(parentid));
            if(parentid == null || parentid == 0L){
                realRoot = entry;
            }
            entry.setId(String.valueOf(id));
            nodeMap.put(String.valueOf(id), entry);
        }
        for (Map.Entry<String,TreeNode> entry : nodeMap.entrySet()) {
            TreeNode value = entry.getValue();
            String parentid = value.getParentid();
            TreeNode parent ;
            if("0".equals(parentid)){
                parent = root;
            } else {
                parent = nodeMap.get(parentid);
                if(parent == null){
                    parent = realRoot;
                }
            }
            parent.addChild(value);
        }
        return root;
    }

    /**
     * Gives first-dimension members a depth from the members listed before them. The stack holds
     * the current ancestor chain: entries are popped until the member's cached parent is on top,
     * and the member is pushed with that level plus one; if no ancestor is found it starts a new
     * chain, and a parent unknown to the cache clears the stack. Example: A, A1, A11, A2, with A2
     * under A, give A its starting level, A1 and A2 one more, A11 two more. Other dimensions are
     * returned unchanged.
     */
    protected Member getRealTreeLevel(Member member1, Stack<LevelMember> parent_member, int rowdimension_index, String number) {
        Long viewId = 0L;
        // The view id is read only from ViewMember instances; other members look their parent up
        // with view 0.
        if((Object) member1 instanceof ViewMember){
            viewId = IDUtils.toLong(((ViewMember) (Object) member1).getViewId());
        }
        if(rowdimension_index == 0){
            member1 = new LevelMember(member1);
            if(parent_member.empty()){
                parent_member.push((LevelMember) member1);
            }else{
                Member parent = this.getModelCacheHelper().getMember(number, viewId, member1.getParentId());
                if(parent != null){
                    while (!parent_member.empty()){
                        LevelMember before = parent_member.peek();
                        if(parent.getNumber().equals(before.getNumber())){// 直接父级
                            ((LevelMember) member1).setReal_level(before.getReal_level()+1);
                            parent_member.push((LevelMember) member1);
                            break;
                        }else{
                            parent_member.pop();
                        }
                    }
                    if(parent_member.empty()){
                        parent_member.push((LevelMember) member1);
                    }
                } else {
                    parent_member.clear();
                    parent_member.push((LevelMember) member1);
                }
            }


        }
        return member1;
    }

    @Override
    public void initModelObj(ITemplateModel templateModel) {
        EbSpreadManagerHelper.initModelObj(templateModel, this);
        EbSpreadManagerHelper.initDimensionViews(templateModel, this);
    }


    @Override
    public Map<Integer, List<ECell>> getIndentcells() {
        return indentcells;
    }

    @Override
    public Map<Integer, Boolean> getIndentParents() {
        return indentParents;
    }

    @Override
    public boolean isRowSpan() {
        return isRowSpan;
    }

    @Override
    public void setRowSpan(boolean rowSpan) {
        isRowSpan = rowSpan;
    }

    public boolean isNeedMergeCells() {
        return needMergeCells;
    }

    public void setNeedMergeCells(boolean needMergeCells) {
        this.needMergeCells = needMergeCells;
    }

    public boolean isNeedHandleIndents() {
        return needHandleIndents;
    }

    public void setNeedHandleIndents(boolean needHandleIndents) {
        this.needHandleIndents = needHandleIndents;
    }

    @Override
    public IModelCacheHelper getModelCacheHelper() {
        // Created on first call from the model id, so the model object must be set; being
        // transient, it is rebuilt the same way after Java deserialization.
        if(modelCacheHelper == null){
            modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelobj().getId());
        }
        return modelCacheHelper;
    }

    /**
     * When false, resolveMemberScope and expandNode skip every member and metric permission check.
     */
    private boolean needCheckPerm = true;

    @Override
    public void setNeedCheckPerm(boolean needCheckPerm) {
        this.needCheckPerm = needCheckPerm;
    }
    @Override
    public boolean isNeedCheckPerm(){
        return this.needCheckPerm;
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
     * Expands the row or column header cell at (r, c) by inserting its children right after it.
     * The cell must carry "dimnumber", "number" and a groupNode of EXPEND, else null is returned.
     * Children are the direct children, or all detail members for an ALL_DETAIL scope, kept only
     * if they fall in the member's scope and, with checks on, are permitted. Each child gets a new
     * sheet line, a copy of the parent's member list with its own member at the expanded
     * dimension, and a locked header cell; the result holds touched cells under "cells" and the
     * child count under "count".
     */
    public Map<String, Object> expandNode(int r, int c, boolean isCycle) {
        Map<String, Object> result = null;
        // 0. 获取对应的维度，如果不在记录中，则不允许展开
        ISheet sheet = this.getEbook().getSheet(0);
        ECell selectedCell = sheet.getECellNotAdd(r, c);
        log.info("selectedCell is  :{} ", selectedCell == null ? "null" : selectedCell.toString());
        if(selectedCell == null){
            return  result;
        }
        String dimNumber = (String) selectedCell.getUserObject("dimnumber");
        if(dimNumber == null){
            return  result;
        }

        // 1. 获取对应的成员和下一级成员
        String memNumber = (String) selectedCell.getUserObject("number");
        if(memNumber == null){
            return result;
        }

        // 2. 验证是否可以展开
        Integer groupNode = (Integer) selectedCell.getUserObject("groupNode");
        if(groupNode == null || groupNode != GroupNodeTypeEnum.EXPEND.getIndex()){
            return result;
        }
        result = new HashMap<>(16);
        List<ECell> cells = new LinkedList<>();
        result.put("cells", cells);
        result.put("count", 0);
        // cellFlag links the expanded cell to its children: it is created once and kept across
        // collapses, and the last inserted child stores it as "openParent" so collapseNode can
        // find the end of the range.
        String cellFlag = (String) selectedCell.getUserObject("cellFlag");
        if (cellFlag == null){
            cellFlag = GlobalIdUtil.genStringId();
            selectedCell.setUserObject("cellFlag", cellFlag);
        }

        // Marked collapsed at once, so a repeated expand on the same cell returns null without
        // changes.
        selectedCell.setUserObject("groupNode", GroupNodeTypeEnum.COLLAPSE.getIndex());
        cells.add(selectedCell);

        // The axis is decided by whether the dimension is a row dimension; anything else is
        // handled as a column.
        boolean isRow = this.getRowpartitionDims().contains(dimNumber);
        List<String> dimNumbers = isRow ? this.getRowpartitionDims() : this.getColpartitionDims();
        // Member list of the clicked line, keyed by dimension; without an entry for this dimension
        // nothing is inserted, although the cell is already marked collapsed.
        Map<String, CellDimMember> cellDimMemberMap = isRow ? this.getRowpartitionDimMemsByRow(r) : this.getColpartitionDimMemsByCol(c);
        CellDimMember cellDimMember = cellDimMemberMap.get(dimNumber);
        log.info("expandNode cellDimMember is {}}",cellDimMember == null);
        if (cellDimMember == null){
            return result;
        }

        Long viewId = DimensionViewServiceHelper.getViewId(this.getDimemsionViews(), dimNumber, cellDimMember.getPartition());
        Member selectedMember = this.getModelCacheHelper().getMember(dimNumber, viewId, memNumber);
        List<Member> members = this.getModelCacheHelper().getDirectSort(selectedMember);
        String rootNumber = selectedMember.getNumber();// 当前单元格作为虚拟根结点进行展开

        // 3. 获取范围，并判断
        Integer scope = selectedCell.getUserObject("scope", Integer.valueOf(RangeEnum.ONLY.getIndex()));
        if(scope.equals(RangeEnum.ALL_DETAIL.getIndex())){
            members = this.getModelCacheHelper().getMember(dimNumber, viewId, rootNumber, scope);
        }

        List<Member> allMembers = this.getModelCacheHelper().getMember(dimNumber, viewId, rootNumber, scope);// 所有成员用于控制父节点是展开还是合并
        Set<Long> allMemberIds = allMembers.stream().map(x -> x.getId()).collect(Collectors.toSet());
        log.info("expandNode scope:{} member size:{} allMemberIds:{}", scope,
            CollectionUtils.isEmpty(members) ? 0 : members.size(),
            CollectionUtils.isEmpty(allMemberIds) ? 0 : allMemberIds.size());
        members = members.stream().filter(x -> allMemberIds.contains(x.getId())).collect(Collectors.toList());

        List<String> longDisplayDimNums = ReportHelper.getLongDisplayDimNums(
            MemberDisplayTypeEnum.LONGNUMBER.getIndex(), this.getModelCacheHelper());
        // 1. 如果没有对应结果，则不能展开
        // 2. 批量设置展开
        List<Member> hasPremMember = allMembers;
        // With isCycle the size check counts every permitted member in scope instead of only the
        // direct children.
        if(this.isNeedCheckPerm()){
            members = members.stream().filter(e -> !this.getMemberPerm().isNoperm(dimNumber, e.getNumber(), viewId)).collect(Collectors.toList());
            if(isCycle){
                hasPremMember = allMembers.stream().filter(e -> !this.getMemberPerm().isNoperm(dimNumber, e.getNumber(), viewId)).collect(Collectors.toList());
            }
        }
        log.info("expandNode scope:{} member size:{}", scope, CollectionUtils.isEmpty(members) ? 0 : members.size());
        if(members != null && members.size() > 0){
            Set<String> allDimMembers = this.getAlldimensionWithMembers().get(dimNumber);

            sheet.getDimRowStart();
            sheet.getValueAreaRowStart();
            sheet.getDimColStart();
            sheet.getValueAreaColStart();
            int maxRowCount = isRow ? sheet.getMaxRowCount() : sheet.getMaxColumnCount();
            int maxColCount = isRow ? sheet.getMaxColumnCount() : sheet.getMaxRowCount();

            // 4. 验证单元格大小是否超过阈值
            int totalCellSize = 0;
            // Example: a row expansion on a sheet of 100 rows and 20 columns adding 5 children
            // counts (100 + 5) * 20 = 2100 cells; maxRowCount and maxColCount are already swapped
            // for columns, so both forms agree.
            if(isCycle){
                totalCellSize = isRow ? (maxRowCount + hasPremMember.size()) * maxColCount
                        : (maxRowCount + hasPremMember.size()) * maxColCount;
            }else{
                totalCellSize = isRow ? (maxRowCount + members.size()) * maxColCount
                        : (maxRowCount + members.size()) * maxColCount;
            }

            if(totalCellSize < 0 || totalCellSize > this.getMaxSize()){
                throw new KDBizException(ResManager.loadResFormat("超过模板最大单元格数:%1，请缩小维度成员范围。","EbSpreadManager_0","epm-eb-spread",this.getMaxSize()));
            }


            List<List<CellDimMember>> partitionDimMems = isRow ? this.getRowpartitionDimMems() : this.getColpartitionDimMems();
            List<CellDimMember> parentCellDimMems = partitionDimMems.get(isRow ? r : c);
            // dimIndex is the dimension's position in each line's member list; the other positions
            // are cloned so the inserted line keeps the parent's members for the other dimensions.
            int dimIndex = dimNumbers.indexOf(dimNumber);
            CellDimMember pcellDimMember = parentCellDimMems.get(dimIndex);
            int dimSize = parentCellDimMems.size();  // 父级

            int memIndex = 1;
            StyleCell styleCell = null;
            for (Member member : members) {
                // Children join the dimension's member set, so later reads of
                // alldimensionWithMembers include them.
                allDimMembers.add(member.getNumber());

                List<CellDimMember> insertCellDimMems = new ArrayList<>(dimSize);

                // 分区下的维度成员
                for (int i = 0; i < dimSize; i++) {
                    if (i == dimIndex) {
                        insertCellDimMems.add(new CellDimMember(member.isLeaf(), member.getNumber(), pcellDimMember.getPartition()));
                        continue;
                    }
                    insertCellDimMems.add((CellDimMember) parentCellDimMems.get(i).clone());// 克隆属性
                }

                // Children go at r + 1, r + 2 and so on (or the same columns after c), so they
                // appear in the order the filters left them.
                if (isRow) {
                    partitionDimMems.add(r + memIndex, insertCellDimMems);
                    // 固定在插入的行中获取样式
                    sheet.insertRow(r + memIndex, true);
                    styleCell = this.getStyleECell(r + memIndex, c, member.getName(), member.getNumber(),
                            null);
                } else {
                    partitionDimMems.add(c + memIndex, insertCellDimMems);
                    sheet.insertColumn(c + memIndex, true);

                    int col = c + memIndex;

                    // The inserted column's value-area cells are emptied; its header cell is
                    // written just below, in row r.
                    for(int i = sheet.getValueAreaRowStart(); i < sheet.getMaxRowCount(); i ++){
                        ECell eCell = sheet.getECellNotAdd(i, col);
                        if(eCell != null){
                            eCell.setValue(null);
                        }
                    }

                    styleCell = this.getStyleECell(r, c + memIndex, member.getName(), member.getNumber(),
                            null);
                }

                // All user objects are cleared before the keys are set afresh, with "scope" copied
                // from the expanded cell so further expansions use the same range.
                styleCell.clearAllUserObject();// 清理所有自定义属性
                styleCell.setvAlign(VerticalAlignEnum.Center.getIndex());
                styleCell.setLocked(true);// 锁定
                styleCell.setUserObject("dimnumber", dimNumber);
                styleCell.setUserObject("number", member.getNumber());
                styleCell.setUserObject("name", member.getName());
                styleCell.setUserObject("scope", scope);
                if (StringUtils.isNotEmpty(member.getSimpleName())) {
                    styleCell.setUserObject("simplename", member.getSimpleName());
                }

                // A non-leaf child counts as a leaf, with no expand mark, when none of its own
                // children are in allMembers; otherwise it gets EXPEND.
                if(!member.isLeaf()){
                    // 判断是{有子成员}还是{没有子成员}
                    List<Member> allMembers1 = member.getChildren();
                    Set<Long> collect = allMembers1.stream().map(x -> x.getId()).collect(Collectors.toSet());
                    boolean disjoint = Collections.disjoint(allMemberIds, collect);
                    styleCell.setUserObject("isLeaf", disjoint);
                    styleCell.setUserObject("groupNode", disjoint ? GroupNodeTypeEnum.NONE.getIndex() : GroupNodeTypeEnum.EXPEND.getIndex());
                }else{
                    styleCell.setUserObject("isLeaf", member.isLeaf());
                    styleCell.setUserObject("groupNode", !member.isLeaf() ? GroupNodeTypeEnum.EXPEND.getIndex() : GroupNodeTypeEnum.NONE.getIndex());
                }
                styleCell.setUserObject("level", Integer.valueOf(member.getLevel()));

                if(longDisplayDimNums != null && longDisplayDimNums.contains(dimNumber)){
                    styleCell.setUserObject("longnumber", member.getLongNumber());
                    //  长名称，加上父级成员长名称
                    styleCell.setUserObject("longname", StringUtils.isNotEmpty(member.getLongNumber()) ? member.getLongName(this.getModelCacheHelper().getParentsByOrder(viewId, member, false)) : "");

                }

                // 处理显示类型
                this.setCellValueByDefaultDisplayType(styleCell);
                setCellValueByLongDisplayType(styleCell, longDisplayDimNums);
                memIndex++;
            }

            // 处理父级打开关系
            if(styleCell != null){
                styleCell.setUserObject("openParent", cellFlag);
            }

            // 每行重建行列关系
            if (isRow) {
                // Header cells of the inserted lines are collected for the caller with cellFlag
                // stripped, so they do not carry it; then every header cell from r on gets its
                // coordinates rewritten, since the insertion moved them.
                for (int i = 1; i < memIndex; i++) {
                    for (int j = sheet.getDimColStart(); j < sheet.getValueAreaColStart(); j++) {
                        ECell eCell = sheet.getECell(r + i, j);
                        if (eCell != null) {
                            eCell.removeUserObject("cellFlag");// 删除父级关系
                            cells.add(eCell);
                        }
                    }
                }
                for (int i = r; i < sheet.getMaxRowCount(); i++) {
                    for (int j = sheet.getDimColStart(); j < sheet.getValueAreaColStart(); j++) {
                        ECell eCell = sheet.getECell(i, j);
                        if (eCell != null) {
                            eCell.setRowAndCol(i, j);
                        }
                    }
                }
            } else {
                for (int i = sheet.getDimRowStart(); i < sheet.getValueAreaRowStart(); i++) {
                    for (int j = 1; j < memIndex; j++) {
                        ECell eCell = sheet.getECell(i, c + j);
                        if (eCell != null) {
                            eCell.removeUserObject("cellFlag");// 删除父级关系
                            cells.add(eCell);
                        }
                    }
                }
                for (int i = sheet.getDimRowStart(); i < sheet.getValueAreaRowStart(); i++) {
                    for (int j = c; j < sheet.getMaxColumnCount(); j++) {
                        ECell eCell = sheet.getECell(i, j);
                        if (eCell != null) {
                            eCell.setRowAndCol(i, j);
                        }
                    }
                }
            }
            result.put("count", members.size());
        }
        return result;
    }

    /**
     * Rewrites the text as long name and/or long number when the cell's dimension is listed and
     * the default display type is a long type per DisplayUtils. The number here is "number", not
     * "shnum", with "typenum#properytnum" for property cells; a missing long number falls back to
     * it and a missing long name to the current value. A null result leaves the value as it was.
     */
    protected void setCellValueByLongDisplayType (StyleCell cell, List<String> longDisplayDimNums){
        if(cell == null || CollectionUtils.isEmpty(longDisplayDimNums)){
            return;
        }
        Object dimnum = cell.getUserObject("dimnumber");
        boolean displayLong = DisplayUtils.displayLongNameNumberBoolean(this.dimMemDefaultDisplayType);
        if(dimnum instanceof String && longDisplayDimNums.contains(dimnum.toString()) && displayLong){
            Object memName = cell.getValue();
            if (memName == null){
                return;
            }
            Object memNum = cell.getUserObject("number");
            if (DimPropertyHelper.checkPropertyCell(cell)){ // 属性的处理
                memNum = cell.getUserObject("typenum") + "#" + cell.getUserObject("properytnum");
            }
            Object longNumber = cell.getUserObject("longnumber");
            if (longNumber == null || StringUtils.isEmpty(longNumber.toString())){
                longNumber = memNum;
            }
            Object longName = cell.getUserObject("longname");
            if (longName == null || StringUtils.isEmpty(longName.toString())){
                longName = memName;
            }
            String longNameNumberString = DisplayUtils.getLongNameNumberString(this.dimMemDefaultDisplayType,
                    ObjUtils.getString(longName),
                    ObjUtils.getString(longNumber), null);
            if (longNameNumberString != null) {
                cell.setValue(longNameNumberString);
            }
        }

    }

    /**
     * Removes the lines an earlier expandNode inserted after the header cell at (r, c) and resets
     * the cell to EXPEND. The result always holds "count" and "indexes"; a cell without dimension,
     * number, cellFlag or a groupNode of COLLAPSE returns them as 0 and empty and is left
     * unchanged.
     */
    public Map<String, Object> collapseNode(int r, int c) {
        ISheet sheet = this.getEbook().getSheet(0);
        ECell selectedCell = sheet.getECellNotAdd(r, c);// 判断是否存在cell

        // 1. 验证参数的合法性
        Map<String, Object> result = new HashMap<>(16);
        List<Integer> indexes = new LinkedList<>();
        result.put("count", 0);
        result.put("indexes", indexes);
        if(selectedCell == null){
            return result;
        }
        String dimNumber = (String) selectedCell.getUserObject("dimnumber");
        if(dimNumber == null){
            return result;
        }

        // 1. 获取对应的成员和下一级成员
        String memNumber = (String) selectedCell.getUserObject("number");
        if(memNumber == null){
            return result;
        }

        String cellFlag = (String) selectedCell.getUserObject("cellFlag");
        if(cellFlag == null){
            return result;
        }

        // 2. 验证是否可以收起
        Integer groupNode = (Integer) selectedCell.getUserObject("groupNode");
        if(groupNode == null || groupNode != GroupNodeTypeEnum.COLLAPSE.getIndex()){
            return result;
        }

        boolean isRow = this.getRowpartitionDims().contains(dimNumber);

        int rowCount = sheet.getMaxRowCount();
        int colCount = sheet.getMaxColumnCount();
        int index = -1;
        ECell _cell = null;

        // Scans forward in the same column (row axis) or the same row (column axis) for the first
        // cell whose openParent equals cellFlag, which is the last child inserted by the
        // expansion.
        if(isRow){
            for(int i = r + 1; i < rowCount; i++){// 查找展开的最后一个成员
                _cell = sheet.getECellNotAdd(i, c);
                if(_cell != null && cellFlag.equals(_cell.getUserObject("openParent"))){
                    index = i;
                    break;
                }
            }
        }else{
            for(int i = c + 1; i < colCount; i++){// 查找展开的最后一个成员
                _cell = sheet.getECellNotAdd(r, i);
                if(_cell != null && cellFlag.equals(_cell.getUserObject("openParent"))){
                    index = i;
                    break;
                }
            }
        }

        // 3. 判断范围是否合法
        if(index > 0){
            Map<String, Object> subResult = null;// 子节点处理返回结果
            Integer subCount = 0;
            List<Integer> subIndexes = null;
            // 3.1 收起之前，先判断是否有展开状态的子节点，并收起
            if(_cell != null){
                groupNode = (Integer) _cell.getUserObject("groupNode");
                if(groupNode != null && groupNode == GroupNodeTypeEnum.COLLAPSE.getIndex()){
                    subResult = this.collapseNode(_cell.getRow(), _cell.getCol());
                    subCount = (Integer) subResult.get("count");
                    subIndexes = (List<Integer>) subResult.get("indexes");
                }
            }

            List<List<CellDimMember>> cellDimMems = isRow ? this.getRowpartitionDimMems() : this.getColpartitionDimMems(); // 找到行列维度字典
            int count = 0; // 计数
            if(isRow){
                // Lines are deleted from the bottom up so the remaining indexes stay valid.
                // Example: children in rows 5 to 7, with row 7 expanded into rows 8 and 9, end
                // with indexes 7, 6, 5, 9, 8 and count 5.
                for(int i = index; i > r; i--){
                    cellDimMems.remove(i);
                    sheet.delRow(i);
                    indexes.add(i);
                    count++;
                }

                // 每行重建行列关系
                for (int i = r; i < sheet.getMaxRowCount(); i++) {
                    for (int j = sheet.getDimColStart(); j < sheet.getValueAreaColStart(); j++) {
                        ECell eCell = sheet.getECell(i, j);
                        if (eCell != null) {
                            eCell.setRowAndCol(i, j);
                        }
                    }
                }

            }else{
                for(int i = index; i > c; i--){
                    cellDimMems.remove(i);
                    sheet.delColumn(i);
                    indexes.add(i);
                    count++;
                }

                // 每列重建行列关系
                for (int i = sheet.getDimRowStart(); i < sheet.getValueAreaRowStart(); i++) {
                    for(int j = c; j < sheet.getMaxColumnCount(); j++){
                        ECell eCell = sheet.getECell(i, j);
                        if(eCell != null){
                            eCell.setRowAndCol(i, j);
                        }
                    }
                }
            }

            if(subIndexes != null && subIndexes.size() > 0){
                indexes.addAll(subIndexes);
            }
            result.put("count", subCount == null ? count : subCount + count);
        }
        // Real row and column maxima are recomputed after the deletions; the cell goes back to
        // EXPEND even when no child was found.
        if(ebook != null && ebook.getSheet(0) != null){
            ebook.getSheet(0).resetRealMaxRows();
            ebook.getSheet(0).resetRealMaxCols();
        }
        selectedCell.setUserObject("groupNode", GroupNodeTypeEnum.EXPEND.getIndex());
        return result;
    }

    @Override
    public boolean isShowProperty() {
        return isShowProperty;
    }

    @Override
    public void setShowProperty(boolean showProperty) {
        isShowProperty = showProperty;
    }

    /**
     * 业务模型 ID
     * @return 业务模型 ID
     */
    @Override
    public Long getBusModelid() {
        return busModelid;
    }

    /**
     * 业务模型 ID
     */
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
    public Long getReportProcessId() {
        return reportProcessId;
    }

    @Override
    public void setReportProcessId(Long reportProcessId) {
        this.reportProcessId = reportProcessId;
    }

    @Override
    public void setProcessId(Long processId) {
        this.processId = processId;
    }

    @Override
    public void setVarFlagStr(String varFlagStr) {
        this.varFlagStr = varFlagStr;
    }

    @Override
    public String getVarFlagStr() {
        return varFlagStr;
    }

    @Override
    public Long getProcessId() {
        return processId;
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
    public void setIsPreview(boolean isPreview) {
        this.isPreview = isPreview;
    }

    @Override
    public boolean getIsPreview() {
        return isPreview;
    }

    @Override
    public Map<String,Map<String,String>> getFormulaMap(){
        return this.formulaMap;
    }
    @Override
    public void setFormulaMap(Map<String,Map<String,String>> formulaMap){
        this.formulaMap = formulaMap;
    }

    @Override
    public Map<String, Map<String, String>>  getOutAreaHyperLink() {
        return outAreaHyperLink;
    }

    @Override
    public void setOutAreaHyperLink(Map<String, Map<String, String>> outAreaHyperLink) {
        this.outAreaHyperLink = outAreaHyperLink;
    }

    @Override
    public int getDimMemDefaultDisplayType(){
        return this.dimMemDefaultDisplayType;
    }

    @Override
    public void setDimMemDefaultDisplayType(int dimMemDefaultDisplayType){
        this.dimMemDefaultDisplayType = dimMemDefaultDisplayType;
    }

    @Override
    public int getMaxSize() {
        return maxSize;
    }

    @Override
    public void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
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
        return this.sysCurVarViewMap;
    }

    @Override
    public void setSysCurVarViewMap(Map<String, Long> sysCurVarViewMap) {
        this.sysCurVarViewMap = sysCurVarViewMap;
    }

    Long reportProcessId;

    /**
     * Decides between run time and design time for report templates: with a process id variables
     * are replaced by real members, without one they appear as placeholders.
     */
    private Long processId;//对应process
    private String processType;
    private String varFlagStr;
    private boolean isPreview;
}
