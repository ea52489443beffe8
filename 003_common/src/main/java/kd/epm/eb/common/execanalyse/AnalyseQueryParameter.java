/*
 * Carries what one execution-analysis query needs: model, dataset and scheme ids, query
 * conditions, row, page and column dimension keys, paging position, column setup, permission
 * results and result rows. Several getters fill their value on the first call and keep it: the
 * model cache helper from the model id, the dimension numbers for the dataset, the column-key
 * index map, the split next-page start row, the OLAP condition map and the row-permission flag.
 * toMapValues and the map constructor round-trip thirteen fields as strings, so a query can be
 * rebuilt later, and every other field starts fresh. Collection getters return the live fields, so
 * callers share and change this state.
 */
package kd.epm.eb.common.execanalyse;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.permission.DimMembPermUtil;
import kd.epm.eb.common.permission.pojo.PermDimGroup;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.convert.Convert;

/**
 * 执行分析查询参数 分析查询时候需要的都可以放到这里
 */
public class AnalyseQueryParameter {
    /**
     * Must be set before the lazy getters run, because getModelCacheHelper and isCheckRowPerm both
     * read it; toMapValues calls toString on it, so a null id there throws NullPointerException.
     */
    private Long modelId;
    private Long bizModelId;
    private Long datasetId;
    private Long schemeId;
    /**
     * 查询条件 OLAP查询 SQL查询通用
     */
    private Map<String, List<String>> queryParam;
    /**
     * OLAP查询条件
     */
    private Map<String, List<String>> olapParam;

    /**
     * Either injected through the setter or, while still null, created by getModelCacheHelper from
     * modelId through ModelCacheContext.getOrCreate.
     */
    private IModelCacheHelper modelCacheHelper;
    /**
     * 行维度
     */
    private List<String> rowDimKeys;

    private List<String> rowDimControlKeys;
    /**
     * 页面维度
     */
    private List<String> pageDimKeys;

    /**
     * 列维度 标识
     */
    private String colDimKey;

    /**
     * 单据参数key
     */
    private Map<String, String> colKeys;
    /**
     * 下一页开始行 行成员用!分隔
     */
    private String nextPageStartRow;

    /**
     * Filled once, on the first getNextPageStartRowMembers call that finds a non-null
     * nextPageStartRow, and kept from then on.
     */
    private String[] nextPageStartRowMembers;
    /**
     * 发生额期间
     */
    private Set<String> amountPeriods;
    /**
     * 最大期间
     */
    private Map<String, String> maxMonthMap;
    /**
     * 页面最大展示行 默认10000
     */
    private int maxQueryData = ExecAnalyseConstant.maxShowRow;
    /**
     * 页面参数
     * Key - Value
     */
    private final Map<String, String> dimMembers = new HashMap<>(16);
    /**
     * 列分组
     */
    private AnalyseColTypeGroup analyseColTypeGroup;
    /**
     * 模型维度编码集合
     */
    private String[] dimensionList;
    /**
     * 参与单据处理控制维度
     */
    private List<String> controlDimensions;
    /**
     * 列key
     */
    private List<String> colKeyList;
    /**
     * 列key 索引下标
     */
    private Map<String, Integer> colKeyMap = null;

    /**
     * 维度范围拆分
     */
    private List<SplitDimRange> splitDimRanges;
    /**
     * 存放结余、直属等需要后算的行
     */
    private final List<Map<String, String>> balanceMemberList = new ArrayList<>(16);

    /**
     * 当前已查询的范围数
     */
    private int curRangeCount = 0;

    /**
     * 当前查询出来的数据量
     */
    private int curQueryDataCount = -1;
    /**
     * 查询维度是否显示0值
     */
    private boolean showEmpty = false;
    /**
     * 正负号
     */
    private boolean sign = false;
    /**
     * 翻页 页数
     */
    private int pageIndex = 1;
    /**
     * 是否拆分期间范围
     */
    private boolean needSplit = true;
    /**
     * 参考期间
     */
    private List<String> refPeriods;
    /**
     * 参考列类型 处理参考版本
     */
    private Set<AnalysePreColType> refColTypes;
    /**
     * 参考发生额需使用到的期间
     */
    private Set<String> referAmountPeriods;

    private boolean checkDimPerm = true;

    /**
     * 已判断过权限的维度 不用重复判断
     */
    private Set<String> hasCheckedPermDims;
    /**
     * 数据行权限存在的情况使用
     * 保留分组后的数据权限
     */
    private List<PermDimGroup> permDimGroups;

    /**
     * 无权限的列类型
     * Key:列成员 Value:列类型集合
     */
    private Map<String, List<AnalysePreColType>> notHasPermColTypes;


    /**
     * 列设置
     */
    private List<SchemeColSetting> colSettings;
    /**
     * 公式多版本关联事件处理
     */
    private Map<Long, List<Long>> formulaRelDataMap;

    /**
     * Starts as an empty map; setMetricDisplay replaces the whole map instead of merging into it.
     */
    private Map<String, Integer> metricDisplay = new HashMap<>(16);

    /**
     * Only the constructors set showEmpty and no setter exists, so the flag is fixed at
     * construction; the map constructor leaves it false.
     */
    public AnalyseQueryParameter(Long modelId, Long datasetId, boolean showEmpty) {
        this.modelId = modelId;
        this.datasetId = datasetId;
        this.showEmpty = showEmpty;
    }

    /**
     * Passes the ids and showEmpty to the three-argument constructor, then stores the given period
     * set, maximum-month map and row keys by reference.
     */
    public AnalyseQueryParameter(Long modelId, Long datasetId, Set<String> amountPeriods, Map<String, String> maxMonthMap
            , List<String> rowDimKeys, int pageIndex, boolean showEmpty) {
        this(modelId, datasetId, showEmpty);
        this.amountPeriods = amountPeriods;
        this.maxMonthMap = maxMonthMap;
        this.pageIndex = pageIndex;
        this.rowDimKeys = rowDimKeys;
    }

    /**
     * 数据转换
     */
    public AnalyseQueryParameter(Map<String, Object> mapValues) {
        // Rebuilds a query from a map written by toMapValues. The seven JSON and Base64 entries
        // are dereferenced with toString, so a missing one throws NullPointerException, and the
        // JSON results are cast to raw Set, Map and List types with no element checks.
        this.modelId = ConvertUtils.toLong(mapValues.get("modelId"));
        this.datasetId = ConvertUtils.toLong(mapValues.get("datasetId"));
        this.schemeId = ConvertUtils.toLong(mapValues.get("schemeId"));
        // true is passed as the fallback, which matches the field's own default.
        this.needSplit = Convert.toBool(mapValues.get("needSplit"), true);
        this.amountPeriods = (Set) SerializationUtils.fromJsonString(mapValues.get("amountPeriods").toString(), HashSet.class);
        this.maxMonthMap = (Map) SerializationUtils.fromJsonString(mapValues.get("maxMonthMap").toString(), HashMap.class);
        this.queryParam = (Map) SerializationUtils.fromJsonString(mapValues.get("queryParam").toString(), HashMap.class);
        this.colKeys = (Map) SerializationUtils.fromJsonString(mapValues.get("colKeys").toString(), HashMap.class);
        this.colKeyList = (List) SerializationUtils.fromJsonString(mapValues.get("colKeyList").toString(), ArrayList.class);

        this.analyseColTypeGroup = SerializationUtils.fromJsonString(mapValues.get("analyseColTypeGroup").toString(), AnalyseColTypeGroup.class);
        // colSettings travels as a Base64 string rather than JSON, the counterpart of
        // serializeToBase64 in toMapValues.
        this.colSettings = (List) SerializationUtils.deSerializeFromBase64(mapValues.get("colSettings").toString());
        // appId and formId are cast to String, so a value of any other type fails with
        // ClassCastException.
        this.appId = (String) mapValues.get("appId");
        this.formId = (String) mapValues.get("formId");
    }

    /**
     * 输出新的 mapValues 下次使用
     */
    public Map<String, Object> toMapValues() {
        // Writes the same thirteen keys that the map constructor reads: ids and needSplit as
        // strings, collections as JSON, and colSettings as Base64. Dimension keys, paging,
        // permission data and results are not written, so a rebuilt instance has them unset.
        Map<String, Object> mapValues = new HashMap<>(16);
        // modelId, datasetId and schemeId must be non-null here, because toString on a null id
        // throws NullPointerException.
        mapValues.put("modelId", this.modelId.toString());
        mapValues.put("datasetId", this.datasetId.toString());
        mapValues.put("amountPeriods", SerializationUtils.toJsonString(this.amountPeriods));
        mapValues.put("maxMonthMap", SerializationUtils.toJsonString(this.maxMonthMap));
        mapValues.put("queryParam", SerializationUtils.toJsonString(this.queryParam));
        mapValues.put("schemeId", this.schemeId.toString());
        mapValues.put("colKeys", SerializationUtils.toJsonString(this.colKeys));
        mapValues.put("colKeyList", SerializationUtils.toJsonString(this.colKeyList));
        mapValues.put("needSplit", String.valueOf(this.needSplit));
        mapValues.put("analyseColTypeGroup", SerializationUtils.toJsonString(this.analyseColTypeGroup));
        mapValues.put("colSettings", SerializationUtils.serializeToBase64(this.colSettings));
        mapValues.put("appId", appId);
        mapValues.put("formId", formId);
        return mapValues;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public void setDatasetId(Long datasetId) {
        this.datasetId = datasetId;
    }

    public Long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(Long schemeId) {
        this.schemeId = schemeId;
    }

    public Map<String, List<String>> getQueryParam() {
        return queryParam;
    }

    public void setQueryParam(Map<String, List<String>> queryParam) {
        this.queryParam = queryParam;
    }

    public IModelCacheHelper getModelCacheHelper() {
        // Lazy creation needs modelId to be set first; a helper injected through the setter is
        // never replaced.
        if (this.modelCacheHelper == null) {
            this.modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        }
        return modelCacheHelper;
    }

    public void setModelCacheHelper(IModelCacheHelper modelCacheHelper) {
        this.modelCacheHelper = modelCacheHelper;
    }

    public List<String> getRowDimKeys() {
        return rowDimKeys;
    }

    public void setRowDimKeys(List<String> rowDimKeys) {
        this.rowDimKeys = rowDimKeys;
    }

    public List<String> getRowDimControlKeys() {
        return rowDimControlKeys;
    }

    public void setRowDimControlKeys(List<String> rowDimControlKeys) {
        this.rowDimControlKeys = rowDimControlKeys;
    }

    public List<String> getPageDimKeys() {
        return pageDimKeys;
    }

    public void setPageDimKeys(List<String> pageDimKeys) {
        this.pageDimKeys = pageDimKeys;
    }

    public String getColDimKey() {
        return colDimKey;
    }

    public void setColDimKey(String colDimKey) {
        this.colDimKey = colDimKey;
    }

    public Map<String, String> getColKeys() {
        return colKeys;
    }

    public void setColKeys(Map<String, String> colKeys) {
        this.colKeys = colKeys;
    }

    public String getNextPageStartRow() {
        return nextPageStartRow;
    }

    public void setNextPageStartRow(String nextPageStartRow) {
        this.nextPageStartRow = nextPageStartRow;
    }

    public Set<String> getAmountPeriods() {
        return amountPeriods;
    }

    public void setAmountPeriods(Set<String> amountPeriods) {
        this.amountPeriods = amountPeriods;
    }

    public Map<String, String> getMaxMonthMap() {
        return maxMonthMap;
    }

    public void setMaxMonthMap(Map<String, String> maxMonthMap) {
        this.maxMonthMap = maxMonthMap;
    }

    public int getMaxQueryData() {
        return maxQueryData;
    }

    public void setMaxQueryData(int maxQueryData) {
        this.maxQueryData = maxQueryData;
    }

    public Map<String, String> getDimMembers() {
        return dimMembers;
    }

    public AnalyseColTypeGroup getAnalyseColTypeGroup() {
        return analyseColTypeGroup;
    }

    public void setAnalyseColTypeGroup(AnalyseColTypeGroup analyseColTypeGroup) {
        this.analyseColTypeGroup = analyseColTypeGroup;
    }

    public String[] getDimensionList() {
        if (this.dimensionList == null) {
            // The first call asks the cache helper, itself created on demand, for the dataset's
            // dimension numbers and caches them, so modelId and datasetId must be set before it.
            // setDimensionList overrides the cached value.
            this.dimensionList = getModelCacheHelper().getDimensionNums(this.datasetId);
        }
        return dimensionList;
    }

    public void setDimensionList(String[] dimensionList) {
        this.dimensionList = dimensionList;
    }

    public List<String> getControlDimensions() {
        return controlDimensions;
    }

    public void setControlDimensions(List<String> controlDimensions) {
        this.controlDimensions = controlDimensions;
    }

    public List<String> getColKeyList() {
        return colKeyList;
    }

    /**
     * 列key 索引下标
     */
    public Map<String, Integer> getColKeyMap() {
        // Index map over the column keys, built by CollectionUtils.asMap. A null key list yields a
        // new empty map that is not stored, so anything written to it is lost.
        List<String> colKeyList = getColKeyList();
        if (colKeyList == null) {
            return Maps.newHashMap();
        }
        // Size mismatch is the only staleness check here. Appending to the list triggers a
        // rebuild, and setColKeyList clears the cache so that a replaced list of the same size is
        // rebuilt too.
        if (colKeyMap == null || colKeyMap.size() != colKeyList.size()) {
            this.colKeyMap = CollectionUtils.asMap(colKeyList);
        }
        return colKeyMap;
    }

    public void setColKeyList(List<String> colKeyList) {
        this.colKeyList = colKeyList;
        // Clearing the cached map makes getColKeyMap rebuild from the new list on its next call.
        this.colKeyMap = null;
    }

    public List<SplitDimRange> getSplitDimRanges() {
        return splitDimRanges;
    }

    public void setSplitDimRanges(List<SplitDimRange> splitDimRanges) {
        this.splitDimRanges = splitDimRanges;
    }

    public int getCurRangeCount() {
        return curRangeCount;
    }

    public void setCurRangeCount(int curRangeCount) {
        this.curRangeCount = curRangeCount;
    }

    /**
     * Counts the split ranges already queried, starting from 0.
     */
    public void increaseRangeCount() {
        this.curRangeCount++;
    }

    /**
     * Stays -1 until set, a value that no row count can take.
     */
    public int getCurQueryDataCount() {
        return curQueryDataCount;
    }

    public void setCurQueryDataCount(int curQueryDataCount) {
        this.curQueryDataCount = curQueryDataCount;
    }

    public List<Map<String, String>> getBalanceMemberList() {
        return balanceMemberList;
    }

    /**
     * Appends with no duplicate check and keeps insertion order for the rows that are computed
     * later.
     */
    public void addBalanceMember(Map<String, String> balanceMember) {
        this.balanceMemberList.add(balanceMember);
    }

    public boolean isShowEmpty() {
        return showEmpty;
    }

    public boolean isSign() {
        return sign;
    }

    public void setSign(boolean sign) {
        this.sign = sign;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public boolean isNeedSplit() {
        return needSplit;
    }

    public void setNeedSplit(boolean needSplit) {
        this.needSplit = needSplit;
    }

    public String[] getNextPageStartRowMembers() {
        // Splits on '!', so "A!B!C" gives [A, B, C]; String.split drops trailing empty parts, so
        // "A!B!" gives [A, B]. Returns null while nextPageStartRow is null.
        if (this.nextPageStartRowMembers == null && this.nextPageStartRow != null) {
            this.nextPageStartRowMembers = this.nextPageStartRow.split("!");
        }
        return nextPageStartRowMembers;
    }

    public List<String> getRefPeriods() {
        return refPeriods;
    }

    public void setRefPeriods(List<String> refPeriods) {
        this.refPeriods = refPeriods;
    }

    public Set<AnalysePreColType> getRefColTypes() {
        return refColTypes;
    }

    public void addRefColTypes(AnalysePreColType refColType) {
        // getRefColTypes returns null until the first add creates the set; a repeated type is
        // stored only once.
        if (this.refColTypes == null) {
            this.refColTypes = new HashSet<>(16);
        }
        this.refColTypes.add(refColType);
    }

    public Set<String> getReferAmountPeriods() {
        return referAmountPeriods;
    }

    public void addReferAmountPeriods(String referAmountPeriod) {
        // getReferAmountPeriods stays null until the first call here, and duplicate periods
        // collapse in the set.
        if (this.referAmountPeriods == null) {
            this.referAmountPeriods = new HashSet<>(16);
        }
        this.referAmountPeriods.add(referAmountPeriod);
    }

    public boolean isCheckDimPerm() {
        return checkDimPerm;
    }

    public void setCheckDimPerm(boolean checkDimPerm) {
        this.checkDimPerm = checkDimPerm;
    }

    public Set<String> getHasCheckedPermDims() {
        return hasCheckedPermDims;
    }

    public void setHasCheckedPermDims(Set<String> hasCheckedPermDims) {
        this.hasCheckedPermDims = hasCheckedPermDims;
    }

    public List<PermDimGroup> getPermDimGroups() {
        return permDimGroups;
    }

    public void setPermDimGroups(List<PermDimGroup> permDimGroups) {
        this.permDimGroups = permDimGroups;
    }

    public Map<String, List<AnalysePreColType>> getNotHasPermColTypes() {
        return notHasPermColTypes;
    }

    public void addNotHasPermColType(String colMember, AnalysePreColType notHasPermColType) {
        if (this.notHasPermColTypes == null) {
            this.notHasPermColTypes = new HashMap<>(16);
        }
        // Groups column types by column member, and the list keeps duplicates and order: adding X
        // then Y for M1 gives {M1: [X, Y]}. getNotHasPermColTypes returns null before any add.
        List<AnalysePreColType> analysePreColTypes = this.notHasPermColTypes.computeIfAbsent(colMember, k -> new ArrayList<>(16));
        analysePreColTypes.add(notHasPermColType);
    }

    public List<SchemeColSetting> getColSettings() {
        return colSettings;
    }

    public void setColSettings(List<SchemeColSetting> colSettings) {
        this.colSettings = colSettings;
    }

    public Map<Long, List<Long>> getFormulaRelDataMap() {
        return formulaRelDataMap;
    }

    public void setFormulaRelDataMap(Map<Long, List<Long>> formulaRelDataMap) {
        this.formulaRelDataMap = formulaRelDataMap;
    }

    public Map<String, Integer> getMetricDisplay() {
        return metricDisplay;
    }

    public void setMetricDisplay(Map<String, Integer> metricDisplay) {
        this.metricDisplay = metricDisplay;
    }

    private String adjustAuditTrail;

    private String adjpstAuditTrail;


    public String getAdjustAuditTrail() {
        return adjustAuditTrail;
    }

    public void setAdjustAuditTrail(String adjustAuditTrail) {
        this.adjustAuditTrail = adjustAuditTrail;
    }

    public String getAdjpstAuditTrail() {
        return adjpstAuditTrail;
    }

    public void setAdjpstAuditTrail(String adjpstAuditTrail) {
        this.adjpstAuditTrail = adjpstAuditTrail;
    }

    /**
     * 分析结果
     */
    private final List<Object[]> analyseData = new ArrayList<>(16);


    /**
     * Returns the live final list that callers fill with result rows; it is never replaced and is
     * not carried by toMapValues.
     */
    public List<Object[]> getAnalyseData() {
        return analyseData;
    }

    /**
     * 临时数据
     */
    private final List<Object[]> tmpData = new ArrayList<>(16);

    /**
     * A live final list like getAnalyseData, kept apart from the result rows.
     */
    public List<Object[]> getTmpData() {
        return tmpData;
    }

    /**
     * Key: 维度 Value: 有权限的成员ID
     */
    private final Map<String, Set<Long>> dimPermMap = new HashMap<>(16);

    public Map<String, Set<Long>> getDimPermMap() {
        return dimPermMap;
    }

    /**
     * put replaces any set already stored for the same dimension instead of merging the two.
     */
    public void addDimPerms(String dimKey, Set<Long> hasPermMembers) {
        this.dimPermMap.put(dimKey, hasPermMembers);
    }

    private Set<String> exceptAccounts = new HashSet<>(16);

    /**
     * Starts empty; the setter replaces the set, and the getter returns it live.
     */
    public Set<String> getExceptAccounts() {
        return exceptAccounts;
    }

    public void setExceptAccounts(Set<String> exceptAccounts) {
        this.exceptAccounts = exceptAccounts;
    }

    private String appId;

    private String formId;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public Map<String, List<String>> getOlapParam() {
        // Unlike getQueryParam, this never returns null: an empty map is created and kept on the
        // first call, so callers can add conditions to it directly.
        if (this.olapParam == null) {
            this.olapParam = new HashMap<>(16);
        }
        return olapParam;
    }

    public void setOlapParam(Map<String, List<String>> olapParam) {
        this.olapParam = olapParam;
    }

    /**
     * Cached tri-state flag, where null means isCheckRowPerm has not computed it yet. Because the
     * field is public, it can also be set directly to preset the answer or reset to null to force
     * a recompute.
     */
    public Boolean checkRowPerm = null;

    /**
     * 行维度使用
     */
    public boolean isCheckRowPerm() {
        // Row permissions are checked only if every permission-controlled dimension of the model
        // appears among the page or row keys and none of them is in CANT_PERM_DIMS. With
        // controlled {D1, D2}, page {D1} and row {D2}, the result is true; remove D2 from the rows
        // and it becomes false. With no controlled dimensions, the result is true. Page and row
        // keys must be non-null, because HashSet copies them.
        if (this.checkRowPerm == null) {
            Set<String> permControlDims = DimMembPermUtil.getPermControlDim(getModelId()).stream()
                    .map(BaseCache::getNumber).collect(Collectors.toSet());
            Set<String> pageAndRowDims = new HashSet<>(getPageDimKeys());
            pageAndRowDims.addAll(getRowDimKeys());
            this.checkRowPerm = pageAndRowDims.containsAll(permControlDims) && !checkPermControlDimByCantDims(permControlDims);
        }
        return this.checkRowPerm;
    }

    /**
     * 变动类型，审计，数据类型，版本 无法进行权限控制的维度
     */
    private static final Set<String> CANT_PERM_DIMS = CollectionUtils.
            asSet(SysDimensionEnum.ChangeType.getNumber(), SysDimensionEnum.AuditTrail.getNumber()
                    , SysDimensionEnum.DataType.getNumber(), SysDimensionEnum.Version.getNumber());

    /**
     * True when at least one controlled dimension is in CANT_PERM_DIMS, which rules out
     * row-permission checking.
     */
    private boolean checkPermControlDimByCantDims(Set<String> permControlDims){
        return org.apache.commons.collections4.CollectionUtils.containsAny(CANT_PERM_DIMS, permControlDims);
    }
}
