/*
 * Exports budget cube data either into a relational table or to an external system through an ISC
 * service call. init works out the target type, builds the insert and update SQL, splits the OLAP
 * query into pages by organization and empties the target table. readData reads one page per call
 * into the context. convertData maps each cell's dimension members onto target fields. saveData
 * then writes that page. For table output, rows are deduplicated by a hash of their member fields
 * kept in allIdValMap across pages, and numeric duplicates are summed through updates. finish runs
 * the configured ISC data copy trigger.
 */
package kd.epm.eb.business.dataintegration.service.handler;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.hash.Hashing;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.eb.business.dataintegration.entity.AbstractDataIntegration;
import kd.epm.eb.business.dataintegration.entity.DataIntegration;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationDimMap;
import kd.epm.eb.business.dataintegration.entity.ExecuteCondition;
import kd.epm.eb.business.dataintegration.entity.MemberMapPPO;
import kd.epm.eb.business.dataintegration.entity.context.EasOutIntegrationCusContext;
import kd.epm.eb.business.dataintegration.entity.context.IntegrationContext;
import kd.epm.eb.business.dataintegration.entity.context.IntegrationCusContext;
import kd.epm.eb.business.dataintegration.service.DataIntegrationOutService;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.utils.ObjectCache;
import kd.epm.eb.common.enums.DataTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.BgmdOlapReader;
import kd.epm.eb.common.olapdao.OlapReadOption;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.membPerm.DimMemberPermChecker;
import kd.epm.eb.common.permission.membPerm.MemberItem;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.metadata.KDCell;
import kd.epm.eb.olap.service.OlapManager;
import kd.epm.eb.olap.service.request.QueryRequest;
import kd.epm.eb.olap.utils.PageUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 通用数据输出集成处理器
 *  <p>1.输出到外部(eas)
 *  <p>2.输出到表
 */
public class CusDataOutIntegrationHandler extends DataIntegrationHandler {

    /**
     * Maps each row's hashed primary key to the value already written for it. It lives for the
     * whole handler, so a row repeated in a later page is still recognised and turned into an
     * update instead of a second insert.
     */
    private final Map<Long, String> allIdValMap = new HashMap<>(10240);

    /**
     * Query pages built in init, one per organization page. readData uses the context's current
     * index into this list to decide which page to run and when reading is finished.
     */
    private List<QueryRequest> subList;

    /**
     * True only when the target object type is SERVICE. It selects the original-case target field
     * names, makes an unmapped member fail the row, and skips metric data type handling.
     */
    private boolean isEas;

    /**
     * Parameterised insert with one placeholder per dimension mapping, then the value column and
     * the primary key column. This matches the layout of the arrays produced in convertData.
     */
    private String insertSqlStr;

    /**
     * Overwrites the value column of an existing row, located by its primary key. It is used when
     * numeric duplicates are summed.
     */
    private String upSqlStr;

    /**
     * True for any target type other than TABLE or ENTITY. saveData uses it to choose between the
     * ISC service call and table inserts.
     */
    private boolean toEas;

    /**
     * Number of the target system, read only for service output. It is the first argument of the
     * ISC callService invocation.
     */
    private String dsNumber;

    /**
     * Target column suffix for the cell value: "value" for service output, otherwise the
     * configured single metric field. It also keys the value's length limit in colLengthMap.
     */
    private String valueKey;

    /**
     * Maximum lengths of target fields parsed from their declared data types, keyed by property
     * name. checkValLength rejects values longer than these limits.
     */
    private Map<String, Integer> colLengthMap = new HashMap<>(32);

    /**
     * Facade address passed to the ISC callService as the service to invoke.
     */
    private static final String service = "facade://com.kingdee.eas.ma.mbg.app.MbgDataSynFacade:synBgData";

    /**
     * Parameters sent with the service call. init fills the scheme number, form id and audit flag.
     * toEas puts a fresh bgDatas entry into this same map on each call.
     */
    private Map<String, Object> easMethodParam = Maps.newHashMapWithExpectedSize(4);

    /**
     * Created lazily on the first readData call and reused for every later page. It stays null
     * when the execution condition does not ask for member permission filtering.
     */
    private DimMemberPermChecker permChecker;

    @Override
    public IntegrationCusContext init(IntegrationContext globalContext) {
        // The parent context is wrapped below into an EasOutIntegrationCusContext. The other
        // methods cast to that type, so the wrapper must be what this method returns.
        IntegrationCusContext cusContext = super.init(globalContext);
        //初始化取数脚本
        DataIntegration dataIntegration = getEasDataIntegration();
        DynamicObject integrationObject = dataIntegration.getObject();

        DynamicObject tarObj = integrationObject.getDynamicObject("targetobj");
        String tarType = tarObj.getString("type");
        // The same type property drives two flags. isEas matches only SERVICE, while toEas is true
        // for every type except TABLE and ENTITY.
        this.isEas = tarType.equalsIgnoreCase("SERVICE") ? Boolean.TRUE : Boolean.FALSE;

        String targetObjType = tarObj.getString("type");
        this.toEas = !("TABLE".equalsIgnoreCase(targetObjType)  || "ENTITY".equalsIgnoreCase(targetObjType));

        //模型缓存
        IModelCacheHelper modelCache = getModelCacheHelper();
        // Source dimensions of the mappings. Only these are passed to the query builder as the
        // dimensions to select.
        Set<String> sourceDimNums = dataIntegration.getFirstDimMap().stream().map(DataIntegrationDimMap::getDimsource).collect(Collectors.toSet());

        int orgPageSize = CommonUtils.integraitonOrgPageSize(getModelId());
        // valueKey has to be set before initSqlInfo runs, because that method builds the value
        // column name from it.
        if (toEas) {
            Boolean easeditstatus = integrationObject.getBoolean("easeditstatus");
            this.dsNumber = integrationObject.getDynamicObject("targetsys").getString("number");
            easMethodParam.put("bgSchemeNumber", integrationObject.getString("easmodel"));
            easMethodParam.put("bgFormId", null);
            easMethodParam.put("isAuditData", easeditstatus);
            valueKey = "value";
        } else {
            valueKey = integrationObject.getString("srcsinglemetric");
        }
        String tableName = integrationObject.getString("tablename");
        // tablename is read and the SQL is built even for service output, so the truncate below
        // runs in both modes.
        initSqlInfo(tableName, dataIntegration, tarObj);
        //获取过滤条件
        Map<String, List<Member>> memberFilters = getMemberFilters();
        boolean hasEmptyDimFilter = false;
        // A filter whose list is present but empty means no members can match, so no query is
        // built and no pages are read. A null list does not count as empty here.
        for (Map.Entry<String, List<Member>> entry : memberFilters.entrySet()) {
            if (entry.getValue() != null && entry.getValue().isEmpty()) {
                hasEmptyDimFilter = true;
                log.info(getDataIntegration().getNumber() + "--empty dim filter:" + entry.getKey());
            }
        }
        if (hasEmptyDimFilter) {
            // With no pages, the first readData call returns true at once without setting any
            // source rows.
            this.subList = new ArrayList<>(1);
        } else {
            SelectCommandInfo queryInfo = DataIntegrationOutService.getInstance().getSciInfo(dataIntegration.getDatasetid(), sourceDimNums, memberFilters, modelCache);
            this.subList = PageUtil.getSelectCommandInfoPage(queryInfo, orgPageSize);
        }
        log.info("按组织分页pageSize:" + subList.size());
        // Empties the target table before any page is written. insertTable treats a key missing
        // from allIdValMap, which starts empty, as a row not yet in the table.
        DB.execute(DBRoute.of("epm"),"truncate table " + tableName);
        return new EasOutIntegrationCusContext(cusContext);
    }


    /**
     * Builds the insert and update SQL from the first dimension mapping and the target object's
     * field definitions. Every column name gets an "f" prefix, and the dimension targets are
     * lowercased. For mappings to targets A and B, with valueKey amount and pkfield id, the insert
     * becomes "insert into T(fa,fb,famount,fid) values (?,?,?,?)".
     */
    private void initSqlInfo(String tableName, DataIntegration dataIntegration, DynamicObject tarObj) {
        StringBuilder sbField = new StringBuilder();
        String pkfield = 'f' + dataIntegration.getObject().getString("pkfield");
        sbField.append("insert into ").append(tableName).append('(');
        StringBuilder sbVal = new StringBuilder().append(" values (");
        for (DataIntegrationDimMap dimMap : dataIntegration.getFirstDimMap()) {
            String tarDimNumber = dimMap.getDimtarget();
            sbField.append('f').append(tarDimNumber.toLowerCase()).append(',');
            sbVal.append("?,");
        }
        String fieldSql = sbField.append('f').append(valueKey).append(',').append(pkfield).append(')').toString();
        String valSql = sbVal.append("?,?)").toString();
        this.insertSqlStr = fieldSql + valSql;
        this.upSqlStr ="update "+tableName+" set f"+valueKey+" = ? where " + pkfield +" = ?";
        if (tarObj != null) {
            DynamicObjectCollection propEntryRows = tarObj.getDynamicObjectCollection("prop_entryentity");
            for (DynamicObject row : propEntryRows) {
                String fieldKey = row.getString("prop_name");
                String dataType = row.getString("data_type");
                // Reads the length inside the last pair of parentheses, so "varchar(50)" gives 50.
                // The index check needs at least one character between the brackets; if either
                // bracket is missing the check fails. A type such as "decimal(18,2)" yields
                // "18,2", which fails to parse and is ignored, leaving that field without a limit.
                if (StringUtils.isNotEmpty(dataType)) {
                    int index1 = dataType.lastIndexOf("(");
                    int index2 = dataType.lastIndexOf(")");
                    if (index1 < index2 - 1) {
                        String numberStr = dataType.substring(index1 + 1, index2);
                        try {
                            this.colLengthMap.put(fieldKey, Integer.valueOf(numberStr));
                        } catch (Exception e) {
                            //ignore
                        }
                    }
                }
            }
        }
    }


    @Override
    public boolean readData(IntegrationContext globalContext, IntegrationCusContext cusContext) {
        EasOutIntegrationCusContext easCusContext = getEasCusContext(cusContext);
        int currentCmdIndex = easCusContext.getCurrentCmdIndex();
        if (currentCmdIndex < subList.size()) {
            //取数
            AbstractDataIntegration dataIntegration = getDataIntegration();
            IModelCacheHelper modelCacheHelper = getModelCacheHelper();
            QueryRequest queryRequest = subList.get(currentCmdIndex);
            log.info("发起olap查询：" + JSON.toJSONString(queryRequest));
            long datasetid = dataIntegration.getDatasetid();
            // Selects every dimension of the dataset in model order. convertData relies on this
            // same order to index each cell's member number array.
            List<String> dimNumberList = modelCacheHelper.getDimensionList(datasetid).stream().map(BaseCache::getNumber).collect(Collectors.toList());
            queryRequest.setModelId(modelCacheHelper.getModelobj().getId());
            queryRequest.setDatasetId(datasetid);
            queryRequest.setSelectDims(dimNumberList);
            // 读取数据
            List<IKDCell> cells = Lists.newArrayListWithExpectedSize(10000);
            OlapReadOption olapReadOption = new OlapReadOption();
            // Null cells are kept rather than dropped from the read.
            olapReadOption.setExcludeNull(false);
            DimMemberPermChecker _permChecker = getPermChecker(globalContext, dimNumberList);
            try (BgmdOlapReader reader = OlapManager.getInstance().queryReader(queryRequest, olapReadOption)) {
                while (reader.hasNext()) {
                    Object[] row = reader.next();
                    IKDCell cell = KDCell.of(row);
                    // When a row cannot be turned into a cell, its first column is set to a blank
                    // string and the cell is built again with the lenient flag.
                    if (cell == null) {
                        row[0] = " ";
                        cell = KDCell.of(row, true);
                    }
                    // 检查数据是否有数据权限
                    if (this.hasPerm(cell, _permChecker, dimNumberList)) {
                        cells.add(cell);
                    }
                }
            }
            currentCmdIndex++;
            easCusContext.setCurrentCmdIndex(currentCmdIndex);
            easCusContext.setSourceRowData(cells);

        }
        return currentCmdIndex >= subList.size();
    }



    @Override
    public void convertData(IntegrationContext globalContext, IntegrationCusContext cusContext) {
        List<IKDCell> sourceRowData = cusContext.getSourceRowData();
        IModelCacheHelper modelCache = getModelCacheHelper();
        AbstractDataIntegration dataIntegration = getDataIntegration();
        List<Dimension> dimensionList = modelCache.getDimensionList(dataIntegration.getDatasetid());
        List<DataIntegrationDimMap> dimMap = dataIntegration.getFirstDimMap();
        Map<String, Integer> dimIndexMap = new HashMap<>(dimensionList.size());
        int index = 0;
        // Stays -1 when the dataset has no Metric dimension. In that case every row is treated as
        // an UNCURRENCY number.
        int metricIndex = -1;
        for (Dimension dimension : dimensionList) {
            if (SysDimensionEnum.Metric.getNumber().equals(dimension.getNumber())) {
                metricIndex = index;
            }
            dimIndexMap.put(dimension.getNumber(), index++);
        }
        Map<Long, MemberMapPPO> allMemberMap = getMemberMap();
        List<Object[]> tarList = Lists.newArrayListWithExpectedSize(sourceRowData.size());
        Set<Integer> numberCellsIndex = new HashSet<>(10000);
        Set<String> tarNameFieldSet = new HashSet<>(32);
        Map<String, DataTypeEnum> metricDataTypeMap = Maps.newHashMapWithExpectedSize(32);
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Cache that returns one shared instance for equal strings, so repeated values across many
        // rows are held once.
        ObjectCache objectCache = new ObjectCache();
        // One buffer reused for every row. Its contents are copied into a new array before it is
        // cleared again.
        List<Object> tarData= Lists.newArrayListWithExpectedSize(50);
        // 倒序逐行取出并移除源数据；任一维度转换失败则跳过整行
        rowLoop:
        for (int i = sourceRowData.size() - 1; i >= 0; i--) {
            // Removing from the tail of the list does not shift the remaining elements. Note that
            // tarList ends up in reverse source order.
            IKDCell cell = sourceRowData.remove(i);
            String[] numberArr = cell.getMeta().getNumber();
            tarData.clear();
            for (DataIntegrationDimMap mapRow : dimMap) {
                String tarField = !isEas ? mapRow.getDimTargetByLower() : mapRow.getDimtarget();
                String sourceDimNum = mapRow.getDimsource();
                String targetFixVal = mapRow.getDimmembnum();
                boolean useNameMap = mapRow.isUseSourceFieldName();
                String fieldVal = null;
                // A mapping without a source dimension must supply a fixed target member. Without
                // one the whole row is skipped.
                if (StringUtils.isBlank(sourceDimNum)) {
                    if (StringUtils.isBlank(targetFixVal)) {
                        String failMsg = ResManager.loadResFormat("EAS成员映射无法匹配且未指定成员“%1”。", "DataIntegrationOutService_2", "epm-eb-business", new Object[]{tarField});
                        addDetailLog(failMsg, cell, cusContext);
                        continue rowLoop;
                    }
                    fieldVal = targetFixVal;
                } else {
                    // 从数据行数据转换到映射目标行数据
                    String srcMemberNumber = numberArr[dimIndexMap.get(sourceDimNum)];
                    MemberMapPPO memberMapPPO = allMemberMap.get(mapRow.getDimmembmapid());
                    if (memberMapPPO != null) {
                        String toMapVal = srcMemberNumber;
                        if (memberMapPPO.getRefField() != null) {
                            // A reference field makes the lookup key composite: the source member
                            // number, the separator, then the member of the referenced dimension
                            // in the same cell.
                            toMapVal = toMapVal + "。.&.。" + numberArr[dimIndexMap.get(memberMapPPO.getRefField())];
                        }
                        if (useNameMap) {
                            // 从名称取目标值
                            fieldVal = memberMapPPO.getMemberMapVal(toMapVal, true);
                        } else {
                            fieldVal = memberMapPPO.getMemberMapVal(toMapVal, false);
                        }
                    }
                    // Remembers fields mapped by member name. insertTable leaves these out of the
                    // row identity hash.
                    if (useNameMap) {
                        tarNameFieldSet.add(tarField);
                    }
                    if(fieldVal == null){
                        // For SERVICE output, an unmapped member fails the row. Other targets fall
                        // back to the source member's own number, or to its name when name mapping
                        // is on.
                        if(isEas){
                            String failMsg = ResManager.loadResFormat("EAS成员映射无法匹配且未指定成员“%1”。", "DataIntegrationOutService_2", "epm-eb-business", new Object[]{tarField});
                            addDetailLog(failMsg, cell, cusContext);
                            continue rowLoop;
                        }
                        //获取默认值
                        String tarVal = getTarValue(sourceDimNum, srcMemberNumber, useNameMap, modelCache);
                        if(tarVal==null){
                            String failMsg = ResManager.loadResFormat("维度成员不存在:%1-%2","CusDataOutIntegrationHandler_2","epm-eb-business",new Object[] {sourceDimNum,srcMemberNumber});
                            addDetailLog(failMsg, cell, cusContext);
                            continue rowLoop;
                        }
                        fieldVal= tarVal;
                    }
                }
                // The length check here uses the limit of the dimension's own target column.
                if(!checkValLength(tarField, fieldVal, cell, cusContext)){
                    continue rowLoop;
                }
                tarData.add(fieldVal);
            }
            //一行结束
            boolean isNumberRow = false;
            String value;
            if (!isEas) {
                // 输出到表时，按指标数据类型处理数值
                if (cell.getValue() instanceof BigDecimal) {
                    // toPlainString avoids exponent notation, so a value of 1E+3 is written as
                    // "1000".
                    value = objectCache.valueOf(((BigDecimal) cell.getValue()).toPlainString());
                } else {
                    value = objectCache.valueOf(cell.getValue().toString());
                }
                DataTypeEnum typeEnum = DataTypeEnum.UNCURRENCY;
                if (metricIndex != -1) {
                    String metricMemberNum = numberArr[metricIndex];
                    // Each metric's data type is looked up once and then reused for later rows
                    // with the same metric member.
                    typeEnum = metricDataTypeMap.computeIfAbsent(metricMemberNum, f -> {
                        Member metricMember = modelCache.getMember(SysDimensionEnum.Metric.getNumber(), null, metricMemberNum);
                        return DataTypeEnum.getDataTypeEnumByIndex(metricMember.getDatatype());
                    });
                }
                // Date metrics are rewritten in a fixed "yyyy-MM-dd HH:mm:ss" form. If the value
                // cannot be converted to a date, it is kept unchanged.
                if (DataTypeEnum.DATETP == typeEnum) {
                    Date date = ConvertUtils.from(value);
                    if (date != null) {
                        value = objectCache.valueOf(dateFormat.format(date));
                    }
                }
                // Only CURRENCY and UNCURRENCY rows can be summed when duplicates meet in
                // insertTable. Service output never marks a row as numeric.
                isNumberRow = typeEnum == DataTypeEnum.UNCURRENCY || typeEnum == DataTypeEnum.CURRENCY;
                tarData.add(value);
            } else {
                value = objectCache.valueOf(cell.getValue().toString());
                tarData.add(value);
            }
            if (checkValLength(valueKey, value, cell, cusContext)) {
                if (isNumberRow) {
                    // The index is recorded as the position this row will take in tarList.
                    // insertTable counts rows in the same order, so the two must stay aligned.
                    numberCellsIndex.add(tarList.size());
                }
                if (logAllMapData) {
                    addDetailLog(null, cell, tarData, cusContext);
                }
                // The null slot is added after the detail log, so the logged data holds only the
                // mapped fields and the value.
                tarData.add(null);
                tarList.add(tarData.toArray(new Object[0]));
            }
        }
        cusContext.setTargetRowData(tarList);
        ((EasOutIntegrationCusContext) cusContext).setTarNameFieldSet(tarNameFieldSet);
        ((EasOutIntegrationCusContext) cusContext).setNumberCellsIndex(numberCellsIndex);
    }

    /**
     * Returns false and logs a detail message when a length limit is configured for the field and
     * the value is longer than it. For example, a limit of 10 with a 12-character value fails.
     * Fields without a limit always pass.
     */
    private boolean checkValLength(String fieldKey, String fieldVal, IKDCell rowData, IntegrationCusContext cusContext) {
        Integer maxLength = colLengthMap.get(fieldKey);
        if (maxLength != null && maxLength < fieldVal.length()) {
            String failMsg = ResManager.loadResFormat("目标值长度超过了目标字段的最大长度，目标字段：%1(%2)，目标值：%3",
                    "CusDataOutIntegrationHandler_3", "epm-eb-business",
                    new Object[]{fieldKey, maxLength, fieldVal});
            addDetailLog(failMsg, rowData, cusContext);
            return false;
        }
        return true;
    }

    @Override
    public void saveData(IntegrationContext globalContext, IntegrationCusContext cusContext, String schemeNumber) {
        // The cast relies on init having returned an EasOutIntegrationCusContext.
        EasOutIntegrationCusContext easCusContext = (EasOutIntegrationCusContext) cusContext;
        AbstractDataIntegration dataIntegration = getDataIntegration();
        List<DataIntegrationDimMap> dimMap = dataIntegration.getFirstDimMap();
        List<Object[]> tarList = cusContext.getTargetRowData();
        if (!toEas) {
            insertTable(dimMap, tarList,easCusContext.getTarNameFieldSet(),easCusContext.getNumberCellsIndex());
        } else {
            toEas(dimMap, tarList);
        }
    }

    /**
     * Derives a primary key for each row from a SHA-256 hash of its number-mapped field values,
     * joined with ";" and padded to a long. New keys are batch-inserted. When a key has already
     * been seen in this run, a numeric row adds its value to the stored total and queues the key
     * for a batch update. A non-numeric duplicate is discarded, so the first row seen for that key
     * wins.
     */
    private void insertTable(List<DataIntegrationDimMap> dimMap, List<Object[]> tarList, Set<String> tarNamefieldSet,Set<Integer> numberCellsIndex) {
        byte[] fields = new byte[dimMap.size()];
        for (int i = 0, in = dimMap.size(); i < in; i++) {
            DataIntegrationDimMap dim = dimMap.get(i);
            String field = !isEas ? dim.getDimTargetByLower() : dim.getDimtarget();
            // A value of 0 leaves a name-mapped field out of the key. If targets A (by number) and
            // B (by name) hold "1001" and "Sales", the key is hashed from "1001" alone, so rows
            // that differ only in B collide and are merged.
            if (tarNamefieldSet.contains(field) && !valueKey.equals(field)) {
                fields[i] = 0;
            } else {
                fields[i] = 1;
            }
        }
        List<Object[]> paramList = new ArrayList<>(tarList.size());
        List<String> memberNumberList = new ArrayList<>(fields.length);
        Set<Long> upIds = new LinkedHashSet<>();
        int index = -1;
        for (Object[] tarMap : tarList) {
            index++;
            memberNumberList.clear();
            for (int j = 0, jn = fields.length; j < jn; j++) {
                if (fields[j] == 1) {
                    memberNumberList.add((String) tarMap[j]);
                }
            }
            Long id=Hashing.sha256() .hashString(StringUtils.join(memberNumberList, ";"), StandardCharsets.UTF_8) .padToLong();
            String oldVal = allIdValMap.get(id);
            // The value sits just before the trailing key slot that convertData reserved.
            String newValStr =(String) tarMap[tarMap.length-2];
            boolean isNumberVal =numberCellsIndex.contains(index);
            if (oldVal != null) {
                if(isNumberVal){
                    BigDecimal oldNumber = toNumber(oldVal);
                    BigDecimal newNumber = toNumber(newValStr);
                    BigDecimal newVal = oldNumber.add(newNumber);
                    allIdValMap.put(id, newVal.toPlainString());
                    upIds.add(id);
                }
            } else {
                // Non-numeric rows store an empty string. This only marks the key as seen; it does
                // not record the written value.
                allIdValMap.put(id,isNumberVal ? newValStr: "");
                // The key fills the last placeholder of the insert statement.
                tarMap[tarMap.length-1] = id;
                paramList.add(tarMap);
            }
        }
        if(!paramList.isEmpty()){
            log.info("executeBatch_size:" +paramList.size());
            DB.executeBatch(DBRoute.of("epm"),insertSqlStr,paramList);
        }
        if(!upIds.isEmpty()){
            List<Object[]> toUpParamList = new ArrayList<>(upIds.size());
            // Each queued key is updated once with its accumulated total, even if several rows
            // added to it. LinkedHashSet keeps the updates in first-seen order.
            upIds.forEach(id->{
                toUpParamList.add(new Object[]{allIdValMap.get(id),id});
            });
            log.info("executeBatch_up_size:" +toUpParamList.size());
            DB.executeBatch(DBRoute.of("epm"),upSqlStr,toUpParamList);
        }

    }

    /**
     * 调用EAS服务同步预算数据
     * @param dimMap
     * @param tarList
     */
    private void toEas(List<DataIntegrationDimMap> dimMap, List<Object[]> tarList) {
        List<List<String>> bgDatas = getEasBgDatas(dimMap, tarList);
        String example = CollectionUtils.isEmpty(bgDatas) ? "" : JSON.toJSONString(bgDatas.get(0));
        log.info("同步到EAS的数据量，bgDatas size:" + bgDatas.size() + ",数据样本:" + example);
        easMethodParam.put("bgDatas", bgDatas);
        // The service is reached through ISC's callService, using the target system number, the
        // facade address and the shared parameter map.
        Map<String, Object> resultMap =
            (Map<String, Object>) DispatchServiceHelper.invokeBizService("isc", "iscb", "IscMetaSchemaService", "callService",
                new Object[]{dsNumber, service, easMethodParam, null});
        log.info("执行集成对象返回结果：" + JSON.toJSONString(resultMap));
        // A reply counts as success only when it contains a "result" key. Any other reply is
        // logged and thrown in full as a business exception.
        if (resultMap.containsKey("result")) {
            return;
        }
        String errorMsg = JSON.toJSONString(resultMap);
        log.error("数据集成输出执行启动方案报错:" + errorMsg);
        throw new KDBizException(errorMsg);
    }

    /**
     * Encodes each row as a list of "target dimension:member" strings in mapping order, followed
     * by the value string. For example, ["Entity:E01","Account:A01","100"]. The trailing key slot
     * is left out.
     */
    private List<List<String>> getEasBgDatas(List<DataIntegrationDimMap> dimMap, List<Object[]> tarList) {
        List<List<String>> bgDatas = new ArrayList<>(tarList.size());
        for (Object[] tarMap : tarList) {
            List<String> data = new ArrayList<>(tarMap.length);
            for (int i = 0, in = dimMap.size(); i < in; i++) {
                DataIntegrationDimMap dim = dimMap.get(i);
                String dimNumber = dim.getDimtarget();
                String memNumber = (String) tarMap[i];
                data.add(dimNumber + ":" + memNumber);
            }
            data.add((String) tarMap[tarMap.length-2]);
            bgDatas.add(data);
        }
        return bgDatas;
    }


    /**
     * Looks the member up in any view. It returns null when the member is not found, and callers
     * treat that as a failed row.
     */
    private String getTarValue(String dimNumber, String memberNumber, boolean useMemberName, IModelCacheHelper modelCache) {
        Member member = modelCache.getMemberByAnyView(dimNumber, memberNumber);
        if (member == null) {
            return null;
        }
        if (!useMemberName) {
            return member.getNumber();
        }
        return member.getName();
    }


    /**
     * Loads the trigger record referenced by the integration's triggerid and runs it synchronously
     * by number with an empty parameter map. Any reply without a true "success" flag, including a
     * missing flag, is thrown as a business exception carrying the reply's "msg" text.
     */
    private void toIscTrigger() {
        DynamicObject tr = BusinessDataServiceHelper.loadSingle(getDataIntegration().getObject().getLong("triggerid.id"), "isc_data_copy_trigger");
        String trNumber = tr.getString("number");
        Map<String, Object> resMap = (Map<String, Object>) DispatchServiceHelper.invokeBizService("isc", "iscb", "ISCDataCopyService", "syncExecute", new Object[]{trNumber, new HashMap<>(1)});
        log.info("执行启动方案返回结果：" + JSON.toJSONString(resMap));
        Boolean success = MapUtils.getBoolean(resMap, "success");
        if (Objects.nonNull(success) && success) {
            return;
        }
        String errorMsg = MapUtils.getString(resMap, "msg");
        log.error("数据集成输出执行启动方案报错:" + errorMsg);
        throw new KDBizException(errorMsg);
    }

    private EasOutIntegrationCusContext getEasCusContext(IntegrationCusContext cusContext) {
        return (EasOutIntegrationCusContext) cusContext;
    }

    private DataIntegration getEasDataIntegration() {
        return (DataIntegration) getDataIntegration();
    }

    @Override
    public void finish(IntegrationContext globalContext, IntegrationCusContext cusContext) {
        // If the trigger fails it throws, and the parent finish is then not reached.
        toIscTrigger();
        super.finish(globalContext, cusContext);
    }


    @Override
    Pair<String, String> getFieldValue(Object row, IntegrationCusContext param, String fieldStr) {
        return null;
    }


    @Override
    public void selDataToLog(String logKey, Map<String, Object> logData) {
        // Adds this handler's resolved target flags, SQL strings, system number and value column
        // to the parent's log data.
        super.selDataToLog(logKey, logData);
        logData.put("isEas", isEas);
        logData.put("insertSqlStr", insertSqlStr);
        logData.put("upSqlStr", upSqlStr);
        logData.put("toEas", toEas);
        logData.put("dsNumber", dsNumber);
        logData.put("valueKey", valueKey);
    }

    /**
     * Any value that cannot be parsed, such as "abc", is treated as zero. A summed total therefore
     * never fails; the bad part simply contributes nothing.
     */
    private BigDecimal toNumber(String valStr) {
        BigDecimal result = null;
        try {
            result = new BigDecimal(valStr);
        } catch (Exception e) {
            result = BigDecimal.ZERO;
        }
        return result;
    }

    /**
     * The checker is built from the dimension list of the first call and cached in the field. A
     * null return means no filtering; hasPerm treats that as permitted.
     */
    public DimMemberPermChecker getPermChecker(IntegrationContext globalContext, List<String> dimNumList) {
        ExecuteCondition executeCondition = globalContext.getExecuteCondition();
        if (permChecker == null && executeCondition.isFilterMemberPerm()) {
            permChecker = DimMembPermHelper.getPermChecker(executeCondition.getModelId(), executeCondition.getBizModelId(), dimNumList,
                    UserUtils.getUserId(), DimMembPermType.READ);
        }
        return permChecker;
    }

    /**
     * A cell passes when there is no checker or the user has full permission. Otherwise its
     * members, grouped per dimension, are checked for read access.
     */
    public boolean hasPerm(IKDCell cell, DimMemberPermChecker permChecker, List<String> dimNumList) {
        boolean result = false;
        if (permChecker == null || permChecker.hasAllPerm()) {
            result = true;
        } else {
            Map<String, MemberItem> memberGroup = this.toMemberItemMap(cell, dimNumList, null);
            result = permChecker.check(memberGroup);
        }
        return result;
    }


}
