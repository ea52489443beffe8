/*
 * Collects which variables (member numbers starting with "@") report templates and apply templates
 * use, grouped by dataset, and checks those variables against task lists, schemes and account
 * members. Template usage is found in two ways: by parsing template data through ITemplateModel or
 * ColumnList, or through the member quote tables joined to eb_periodvariable. The check methods
 * each build a map from dimension, dataset or Template to the offending variable numbers, then
 * turn it into one localized message, or null when nothing is wrong.
 * getTemplateDimMapByTempOrTaskprdIds loads templates, then their task lists, then each task
 * list's variable assignments, and expands every template's members once per task list. All
 * methods are static and share only the constants; getOff resolves a budget-period offset by
 * position among the members of the same level.
 */
package kd.epm.eb.spread.utils.ReportVar;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.applyTemplate.TempDimConfig;
import kd.epm.eb.common.applyTemplate.TempDimConfigType;
import kd.epm.eb.common.applyTemplate.entity.tableconfig.BizTableConfig;
import kd.epm.eb.common.applytemplatecolumn.CalculateColumn;
import kd.epm.eb.common.applytemplatecolumn.ColumnList;
import kd.epm.eb.common.applytemplatecolumn.DataMapDimension;
import kd.epm.eb.common.applytemplatecolumn.DimensionColumn;
import kd.epm.eb.common.applytemplatecolumn.DimensionDataColumn;
import kd.epm.eb.common.applytemplatecolumn.DimensionMemberRange;
import kd.epm.eb.common.applytemplatecolumn.MeasureColumn;
import kd.epm.eb.common.applytemplatecolumn.RelationValueColumn;
import kd.epm.eb.common.applytemplatecolumn.RowDimensionColumn;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.member.f7.F7Constant;
import kd.epm.eb.common.model.Pair;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Holds only static members and constants; nothing is kept between calls, so every method reloads
 * what it needs from the database or the model cache.
 */
public class TemplateVarCommonUtil {

    /**
     * 需要进行变量替换 isNeedVar
     */
    public static final String ISNEEDVAR = "isNeedVar";

    /**
     * 变量虚维度的根id设置为一个固定值（int类型）：11
     */
    public static final String VARROOTID = "11";

    public static final String PARENT_ID = "parentid";

    public static final String SINGLE_VAR_ID = "22";

    public static final String MULTI_VAR_ID = "33";

    /**
     * Value of getVarList's onlySingle argument that keeps only variables whose grouptype is not
     * "2"; ONLY_MULTI_VAR keeps only those whose grouptype is "2", and any other value adds no
     * grouptype filter.
     */
    public static final String ONLY_SINGLE = "onlySingle";

    public static final String ONLY_MULTI_VAR = "onlyMultiVar";

    /**
     * The same "!" separator appears as a literal in getVarIDNumberMap ("name!id"), in
     * getVarDimName (which splits on it) and in getMapKey ("tempid!tasklistid").
     */
    public static final String SPLIT = "!";

    public static final String VIRTRULROOT = "virtrulRoot";

    /**
     * 输出错误信息标志
     */
    public static final String ERRINFOFLAG = "error";

    public static final String VARTEMPLATE = "1";
    /**
     * Marker for variable member numbers: checkIsVar, getVarNum, getFormulaString and the template
     * data filters all test for this leading character.
     */
    public static final String VARPREF = "@";
    /**
     * Prefix that doLog puts in front of every message, so log lines from variable replacement can
     * be grepped together.
     */
    private static final String LOGPROF = "varReplace:";

    public static void doLog(String info, Log log) {
        log.info(LOGPROF + info);
    }

    /**
     * 判断是否为系统变量
     *
     * @return true:系统变量
     */
    public static Boolean checkIsSysVar(String memNum, Long memberId, String type) {
        // True only when the number is exactly "@SYS_CUR" and either the member id equals the
        // entity system-variable id or the type equals the SysVar index; "@SYS_CUR" with any other
        // id and type is not a system variable.
        return "@SYS_CUR".equals(memNum) &&
                (F7Constant.ENTITY_SYSTEM_VAR_ID.equals(memberId) || RangeF7PropertyCataEnum.SysVar.getIndex().equals(type));
    }

    /**
     * 判断是否走变量替换
     *
     * @param dimDetail
     * @return
     */
    public static Boolean checkIsVar(String dimDetail, String dimKey) {
        // The tests run in order, and each one returns: null or empty gives false, the ISNEEDVAR
        // flag gives true, a value holding "+" or "-" is a variable only on the budget period
        // dimension, and anything else needs the "@" prefix.
        if (dimDetail == null || dimDetail.isEmpty()) {
            return false;
        }
        if (dimDetail.equalsIgnoreCase(ISNEEDVAR)) {
            return true;
        }
        // This branch comes before the prefix test, so "@BaseY+1" on the budget period gives true,
        // "@X-1" on any other dimension gives false even though it starts with "@", and "P-01" on
        // the budget period gives true without any "@".
        if (dimDetail.contains("+") || dimDetail.contains("-")) {
            return SysDimensionEnum.BudgetPeriod.getNumber().equals(dimKey);
        }
        return dimDetail.startsWith(VARPREF);
    }

    /**
     * 给EB升级使用字段值
     *
     * @param dimScope
     * @return
     */
    public static String getVarbaseforeb(Map<String, Collection<String>> dimScope) {
        if (!checkIsVar(TemplateVarCommonUtil.ISNEEDVAR, "")) {
            return "0";
        }
        // Gives the string "1" as soon as one value in any dimension of dimScope passes
        // checkIsVar; a null or empty scope gives "0". getTempDataVarTypeInfo later reads "1" from
        // varbaseforeb as "template uses variables".
        return isIncloudeVar(dimScope) ? "1" : "0";
    }

    /**
     * 从模板集合中获取有变量的数据集Id，变量使用情况
     *
     * @param templateIds
     * @return Map<Long,Map<Long,List<String>>> = Map<数据集Id,Map<维度,维度值>>
     */
    public static Map<Long, Map<String, List<String>>> getVarDimFromTemplateIds(List<Long> templateIds) {

        if (!checkIsVar(ISNEEDVAR, "")) {
            return null;
        }
        // Null or empty input gives null, not an empty map; callers must handle both results.
        if (templateIds == null || templateIds.size() == 0) {
            return null;
        }
        Map<Long, Map<String, List<String>>> returnMap = new HashMap<>(16);
        String selectFields = "id, number,model, name, data, templatetype, dataset, varbaseforeb, templatecatalog ";
        QFilter qFilter = new QFilter("id", "in", templateIds);
        String formID = "eb_templateentity";
        Long model = 0L;
        Map<Long,Set<Long>> dataSetAndTemplateMap = new HashMap<>(16);
        // First pass: reads every requested template row and groups the ids of the templates whose
        // data may hold variables by dataset. Variables are only resolved after the loop, one
        // quote query per dataset.
        try (DataSet dataset = QueryServiceHelper.queryDataSet("TemplateVarCommonUtil", formID, selectFields, qFilter.toArray(), null)) {
            if (dataset != null) {
                while (dataset.hasNext()) {
                    Row dataRow = dataset.next();
                    //获取data中变量使用情况
                    String data = dataRow.getString("data");
                    // Plain text filter: template JSON with no "@" anywhere cannot reference a
                    // variable, so the row is skipped before any quote lookup.
                    if (StringUtils.isEmpty(data) || !data.contains(VARPREF)) {
                        continue;
                    }
                    // Only the first qualifying row sets model; later rows' model values are not
                    // read, so every per-dataset lookup below filters eb_periodvariable by that
                    // one model id.
                    if(IDUtils.isNull(model)){
                        model = dataRow.getLong("model");
                    }
                    Set<Long> set = dataSetAndTemplateMap.computeIfAbsent(dataRow.getLong("dataset"), k -> new HashSet<>(16));
                    set.add(dataRow.getLong("id"));
                }
            }
        }
        if(!dataSetAndTemplateMap.isEmpty() && IDUtils.isNotNull(model)){
            //按数据集汇总其模板引用的变量
            Map<String, List<String>> varMap = null;
            for(Map.Entry<Long,Set<Long>> dataSetTemplate: dataSetAndTemplateMap.entrySet()){
                Set<Long> templateId = new HashSet<>(16);
                // The entry is created before the empty check, so every dataset that had a
                // qualifying template appears in the result, possibly with an empty inner map when
                // no quoted variable is found.
                varMap = returnMap.computeIfAbsent(dataSetTemplate.getKey(), k -> new HashMap<>());
                if (CollectionUtils.isEmpty(dataSetTemplate.getValue())) {
                    continue;
                }
                templateId.addAll(dataSetTemplate.getValue());
                queryQuoteInfo(model, varMap, templateId);
            }
        }
        return returnMap;
    }

    /**
     * Adds to varMap, in place, the numbers of the variables that the given templates quote, keyed
     * by dimension number. First the quote tables give the variable member ids, then
     * eb_periodvariable maps those ids to dimension and variable numbers within the model.
     */
    private static void queryQuoteInfo(Long model, Map<String, List<String>> varMap, Set<Long> templateId) {
        if (CollectionUtils.isNotEmpty(templateId) && varMap != null){
            SqlBuilder sql = new SqlBuilder();
            // The variable type and the template ids are bound as SQL parameters; appendIn expands
            // the id array into an IN list under the sub-select on t_eb_memberquoteentry.
            sql.append("select  fdimensionid  ,fmemberid from  t_eb_memberquote tem  where tem .ftype  = ? ", MemberTypeEnum.VARIABLE.getType());
            sql.append(" and tem.fid in ( select tem2.fquoteid from t_eb_memberquoteentry tem2 where ");
            sql.appendIn(" tem2.fsourceid ",  templateId.toArray(new Long[0]));
            sql.append(")");
            Set<Long> memberIds = new HashSet<>(16);
            try (DataSet ds = DB.queryDataSet("queryTemplateVarQuote", BgBaseConstant.epm, sql)) {
                while (ds.hasNext()) {
                    Row next = ds.next();
                    memberIds.add(next.getLong("fmemberid"));
                }
            }
            if(CollectionUtils.isNotEmpty(memberIds)){
                QFilter qFilter1 = new QFilter("model", "=", model);
                qFilter1.and("id", "in", memberIds);
                DynamicObjectCollection query = QueryServiceHelper.query("eb_periodvariable", "dimension.number,number", new QFilter[]{qFilter1});
                for (DynamicObject dynamicObject : query) {
                    List<String> list = varMap.computeIfAbsent(dynamicObject.getString("dimension.number"), k -> new ArrayList<>(16));
                    // Lists keep the order of first sight and skip numbers already present,
                    // because several templates in one dataset can quote the same variable.
                    if(list.contains(dynamicObject.getString("number"))){
                        continue;
                    }
                    list.add(dynamicObject.getString("number"));
                }
            }
        }
    }

    /**
     * 根据申请模板Id获取基于数据集存储的变量<br/>
     *
     * @param templateIds 模板Ids
     * @return
     */
    public static Map<Long, Map<String, Set<String>>> getVarDimByApplyTempIds(Set<Long> templateIds) {
        // Null or empty input gives null. Otherwise each apply template row adds to the variable
        // sets of its dataset, so templates that share a dataset merge into one
        // dimension-to-numbers map.
        if (templateIds == null || templateIds.size() == 0) {
            return null;
        }
        Map<Long, Map<String, Set<String>>> returnMap = new HashMap<>(16);
        //申请模板 变量使用情况 同报表保持统一即可
        String selectFields = "id,cachedata_tag,entrycfgjson_tag,dataset";
        QFilter qFilter = new QFilter("id", "in", templateIds);
        try (DataSet dataset = QueryServiceHelper.queryDataSet("TemplateVarCommonUtil", "eb_applytemplate",
                selectFields, qFilter.toArray(), null)) {
            if (dataset != null) {
                while (dataset.hasNext()) {
                    Row dataRow = dataset.next();
                    //获取data中变量使用情况
                    //行列配置
                    String entrycfgjson_tag = dataRow.getString("entrycfgjson_tag");
                    //维度配置
                    String cachedata_tag = dataRow.getString("cachedata_tag");
                    Long dataSetId = dataRow.getLong("dataset");
                    Map<String, Set<String>> varMap = returnMap.computeIfAbsent(dataSetId, k -> new HashMap<>(16));

                    // cachedata_tag holds the dimension configs, including hidden dimensions, and
                    // entrycfgjson_tag holds the row and column config; both must parse, because
                    // selectApplyTempVarInfo dereferences both results.
                    List<TempDimConfig> allDimConfig = SerializationUtils.fromJsonStringToList(cachedata_tag, TempDimConfig.class);
                    ColumnList columnList = SerializationUtils.fromJsonString(entrycfgjson_tag, ColumnList.class);
                    selectApplyTempVarInfo(columnList, allDimConfig, varMap);
                }
            }
        }
        // Prunes in two steps: first dimension entries with a null key or an empty set, then
        // datasets left with no dimensions. This is needed because selectVarInfo creates an empty
        // set for every dimension column even when it holds no variable.
        returnMap.entrySet().removeIf(entry ->{
            Map<String, Set<String>> allVarInfo = entry.getValue();
            if(allVarInfo == null){
                return true;
            }
            allVarInfo.entrySet().removeIf(dimInfo -> dimInfo.getKey() == null || dimInfo.getValue() == null || dimInfo.getValue().isEmpty());
            return allVarInfo.isEmpty();
        });
        return returnMap;
    }

    /**
     * 从申请模板对象中获取变量使用情况
     *
     * @param columnList
     * @return
     */
    public static void selectApplyTempVarInfo(ColumnList columnList, List<TempDimConfig> allDimConfig, Map<String, Set<String>> varMap) {
        // The DimensionColumn test stands apart from the else-if chain, so a column that matches
        // it and one of the later types is scanned by both; the sets in varMap absorb the repeated
        // numbers.
        columnList.getColumns().forEach(col -> {
            if (col instanceof DimensionColumn) {
                selectVarInfo(((DimensionColumn) col).getDimNumber(), ((DimensionColumn) col).getDimensionMemberRanges(), varMap);
            }
            if (col instanceof RowDimensionColumn) {
                //拆分维度
                selectVarInfo(((RowDimensionColumn) col).getDimNumber(), ((RowDimensionColumn) col).getDimensionMemberRanges(), varMap);
            } else if (col instanceof MeasureColumn) {
                selectVarInfo(((MeasureColumn) col).getDataMapDimensions(), varMap);
            } else if (col instanceof CalculateColumn) {
                selectVarInfo(((CalculateColumn) col).getDataMapDimensions(), varMap);
            } else if (col instanceof RelationValueColumn) {
                selectVarInfo(((RelationValueColumn) col).getDataMapDimensions(), varMap);
            } else if (col instanceof DimensionDataColumn) {
                selectVarInfo(((DimensionDataColumn) col).getDataMapDimensions(), varMap);
            }
        });
        //隐藏维度
        selectVarInfoOnHideDim(allDimConfig, varMap);
        List<BizTableConfig> bizTableConfigList = columnList.getBizTableConfigList();
        if (CollectionUtils.isNotEmpty(bizTableConfigList)) {
            for (BizTableConfig bizTableConfig : bizTableConfigList) {
                selectVarInfoOnHideDim(bizTableConfig.getDimFlexInfo().getDimConfigList(), varMap);
            }
        }
    }

    /**
     * 获取隐藏维度上的变量
     *
     * @param allDimConfig 维度配置
     * @param varMap       存储结果集
     */
    private static void selectVarInfoOnHideDim(List<TempDimConfig> allDimConfig, Map<String, Set<String>> varMap) {
        // Only configs on the HIDEDIM panel that are flagged as variables count. getPanel() is
        // dereferenced, so every config must carry a panel value, and allDimConfig itself must not
        // be null.
        allDimConfig.forEach(membInfo -> {
            if (membInfo.getPanel().equals(TempDimConfigType.HIDEDIM.getValue())) {
                if (membInfo.isVar()) {
                    String dimNumber = membInfo.getDimensionNumber();
                    String varMembNum = membInfo.getMemberNumber();
                    Set<String> varNums = varMap.computeIfAbsent(dimNumber, key -> new HashSet<>(16));
                    varNums.add(varMembNum);
                }
            }
        });
    }


    /**
     * Entries without a dimension number are skipped; the list itself must not be null. Only
     * entries flagged isVar add their member number.
     */
    private static void selectVarInfo(List<DataMapDimension> dataMapDimensions, Map<String, Set<String>> varMap) {
        dataMapDimensions.forEach(dataMapDim -> {
            String dimNumber = dataMapDim.getDimNum();
            if (dimNumber != null) {
                if (dataMapDim.isVar()) {
                    Set<String> varNums = varMap.computeIfAbsent(dimNumber, key -> new HashSet<>(16));
                    varNums.add(dataMapDim.getMembNum());
                }
            }
        });
    }

    private static void selectVarInfo(String dimNumber, List<DimensionMemberRange> memberRanges, Map<String, Set<String>> varMap) {
        if (dimNumber != null && memberRanges != null && varMap != null) {
            // The set is created before any range is tested, so the dimension gets an entry even
            // when none of its ranges is a variable; getVarDimByApplyTempIds removes such empty
            // entries afterwards.
            Set<String> varNums = varMap.computeIfAbsent(dimNumber, key -> new HashSet<>(16));
            memberRanges.forEach(memberRange -> {
                if (memberRange.isVar()) {
                    varNums.add(memberRange.getNumber());
                }
            });
        }
    }

    /**
     * 根据变量编码将名称中的变量名称替换为变量的当前名称<br/>
     *
     * @param name
     * @param number
     * @param dimKey
     * @param varNumberNameMap Map<维度, Map<变量编码, 变量名称!变量id>>
     * @return
     */
    public static String getVarDimName(String name, String number, String dimKey, Map<String, Map<String, String>> varNumberNameMap) {

        // Nothing is renamed when there is no map, no map for this dimension, or no name. After
        // those checks number is dereferenced, so it must not be null.
        if (varNumberNameMap == null || varNumberNameMap.size() == 0) {
            return name;
        }
        Map<String, String> varMap = varNumberNameMap.get(dimKey);
        if (varMap == null || varMap.size() == 0) {
            return name;
        }
        if (name == null) {
            return name;
        }
        //去掉偏移公式，取变量编码
        String varNumber = number.replace("+", "!").replace("-", "!").split("!")[0].trim();
        //公式记得单独处理，替换变量编码
        String varName = name.replace("+", "!").replace("-", "!").split("!")[0].trim();
        //新名称格式为 名称!id，取名称部分替换
        String newName = varMap.get(varNumber);
        // The map value has the form "name!id", so only the part before "!" is used. With "@CurY"
        // mapped to "This Year!1001", the name "Cur Year-1" becomes "This Year-1"; String.replace
        // changes every occurrence of the old name.
        if (newName != null) {
            String newNameMemberName = newName.split("!")[0];
            name = name.replace(varName, newNameMemberName);
        }
        return name;
    }

    /**
     * 根据模板数据获取变量使用情况<br/>
     *
     * @param returnMap
     * @return
     */
    public static void getVarDimFromTemplateData(String data, Map<String, List<String>> returnMap, boolean isRemoveFomula) {
        // Empty data or data that cannot be parsed leaves returnMap unchanged; otherwise the work
        // is done by the ITemplateModel overload.
        if (StringUtils.isEmpty(data)) {
            return;
        }
        ITemplateModel templateModel = TemplateModelJSONUtil.parseITemplateModel(data);
        if (templateModel == null) {
            return;
        }
        getVarDimFromTemplateData(templateModel, returnMap, isRemoveFomula);
    }

    /**
     * 公式变量获取匹配
     *
     * @param lookupNumber
     * @param formula
     * @return
     */
    public static Matcher getMatchFormula(String lookupNumber, String formula) {
        // The pattern is compiled on every call, and an invalid expression throws
        // PatternSyntaxException; the formula is normally the text built by getFormulaString.
        Pattern pattern = Pattern.compile(formula);
        return pattern.matcher(lookupNumber);
    }

    /**
     * 拼装正则表达式
     *
     * @param numberSet
     * @return
     */
    public static String getFormulaString(Set<String> numberSet, Boolean includeFormula) {
        //        第一个符号为和模式字符串匹配预留
        if (numberSet == null || numberSet.size() == 0) {
            return null;
        }
        // For {"BaseY","CurY"} this builds "^(@)?(BaseY|CurY)". With includeFormula it appends a
        // repeatable offset group, so "@BaseY + 12" also matches. The order of the alternatives
        // follows the set's iteration order.
        StringBuilder sb = new StringBuilder(numberSet.size());
        sb.append("^(@)?(");
        for (String num : numberSet) {
            sb.append(num).append("|");
        }
        // Removes the trailing "|" left by the loop before closing the group; this needs at least
        // one number, which the empty check above guarantees.
        String pref = sb.substring(0, sb.length() - 1) + ")";
        if (includeFormula) {
            String postf = "[ ]{0,}[1-9][0-9]*";
            return StringUtils.join(new String[]{pref, "([ ]{0,}[+|-]", postf, ")*"});
        }
        return pref;
    }

    /**
     * 任务变量是否不足.<br/>
     *
     * @param taskListVariable
     * @param taskVariable     模板中的变量
     * @return
     */
    public static String checkVarAndRetErrMessage(Map<String, List<String>> taskListVariable, Map<String, List<String>> taskVariable, Boolean isDispatch, boolean isScheme) {
        // isDispatch is unboxed when passed to getPreStr, so it must not be null. A non-scheme
        // call passes an empty entity name, and getErrorMessage then uses the task list category
        // label instead.
        String pre = getPreStr(isDispatch);
        String entityName;
        if (isScheme) {
            entityName = ResManager.loadKDString("编制方案", "TemplateVarCommonUtil_9",
                    "epm-eb-spread", new Object[0]);
        } else {
            entityName = "";
        }
        return checkVarAndRetErrMessage(taskListVariable, taskVariable, entityName, pre);
    }

    /**
     * 根据下达标志，返回
     *
     * @param isDispatch
     * @return
     */
    private static String getPreStr(boolean isDispatch) {
        // The chosen label becomes the "%1 failed" prefix of the message: the dispatch label when
        // dispatching, otherwise the save label.
        return isDispatch ? ResManager.loadKDString("下达", "TemplateVarCommonUtil_4",
                "epm-eb-spread", new Object[0])
                : ResManager.loadKDString("保存", "TemplateVarCommonUtil_5",
                "epm-eb-spread", new Object[0]);
    }

    /**
     * 任务变量是否不足.<br/>
     *
     * @param variableValues       任务变量
     * @param variables     模板中的变量
     * @param entityName           实体名称
     * @param preInfo          提示
     * 注：@LastY、@NextY、@BaseY、都用@BaseY判断
     * @return
     */
    public static String checkVarAndRetErrMessage(Map<String, List<String>> variableValues, Map<String, List<String>> variables,
                                                  String entityName, String preInfo) {
        if (!checkIsVar(ISNEEDVAR, "")) {
            return null;
        }
        // Returns null when the template uses no variables or when every variable is assigned;
        // otherwise returns one message that lists, per dimension, the variables the task list
        // does not set.
        Map<String, Set<String>> errorMessage = new HashMap<>(16);
        if (variables == null || variables.size() == 0) {
            return null;
        }
        for (Map.Entry<String, List<String>> variable : variables.entrySet()) {
            String dimension = variable.getKey();
            // Each list of template variables must be non-null. The set removes numbers that
            // repeat within a dimension.
            Set<String> tmp = new HashSet<>(variable.getValue().size());
            // With no task variables at all, every template variable is reported. @LastY, @NextY
            // and @BaseY (with any offset) fold into "@BaseY" on every dimension, so "@LastY+1"
            // and "@BaseY" produce a single "@BaseY" entry.
            if (variableValues == null || variableValues.size() == 0) {
                //@LastY、@NextY、@BaseY 统一记为 @BaseY
                variable.getValue().forEach(number -> {
                    if (number.startsWith("@LastY") || number.startsWith("@NextY") || number.startsWith("@BaseY")) {
                        tmp.add("@BaseY");
                    } else {
                        tmp.add(number);
                    }
                });
            } else {
                // A dimension the task list does not mention counts as empty, so all its template
                // variables are reported. For example, template {P:[@LastY+1, @Q1]} against task
                // {P:[@BaseY]} reports only {P:[@Q1]}.
                List<String> taskVarList = variableValues.getOrDefault(dimension, new ArrayList<>(16));
                variable.getValue().forEach(number -> {
                    if (number.startsWith("@LastY") ||
                            number.startsWith("@NextY") || number.startsWith("@BaseY")) {
                        if (!taskVarList.contains("@BaseY")) {
                            tmp.add("@BaseY");
                        }
                    } else {
                        if (!taskVarList.contains(number)) {
                            tmp.add(number);
                        }
                    }
                });
            }
            if (!tmp.isEmpty()) {
                errorMessage.put(dimension, tmp);
            }
        }
        if (errorMessage.isEmpty()) {
            return null;
        }
        return getErrorMessage(errorMessage, preInfo, entityName);
    }

    /**
     * 校验科目变量是否已被其他数据集的模板引用
     * @param
     * @return
     */
    public static String checkVarOfAccountByDataSet(List<String> memberNumList,Long modelId, Long dataSetId) {

        Map<Template, Set<String>> errMessage = new HashMap<>(16);
        // modelId and dataSetId are unboxed for the 0L test, so they must not be null. Numbers
        // without the "@" prefix are ignored below, and only variables quoted by templates of
        // another dataset produce a message.
        if(memberNumList == null || memberNumList.size() == 0 || modelId == 0L || dataSetId == 0L || !checkIsVar(ISNEEDVAR, ""))
            return null;
        Set<String> memNumSet = new HashSet<>(16);
        for (String number : memberNumList) {
            if (!StringUtils.startsWith(number, VARPREF))
                continue;
            memNumSet.add(number);
        }
        if (memNumSet.size() == 0)
            return null;
        //根据科目变量的编码获取科目变量的id
        Map<Long, String> variableMap = getVariableMap(memNumSet, modelId);
        if (variableMap.isEmpty())
            return null;
        //查询使用科目变量的模板
        Map<Long, Set<Long>> quoteMemberMap = new HashMap<>(16);
        // Ids and enum type values are formatted directly into the text. The WHERE test on
        // n.fsourcetype keeps only rows that have a matching entry, that is, quotes whose source
        // is a template.
        String sql = "select n.fsourceid as templateId, m.fmemberid as varId from t_eb_memberquote m " +
                "left join t_eb_memberquoteentry n on m.fid = n.fquoteid " +
                "where m.fmemberid in (%s) and n.fsourcetype = %s and m.ftype = '%s' and m.fmodelid = %s";
        try (DataSet ds = DB.queryDataSet("queryQuote", DBRoute.of("epm"), String.format(sql,
                String.join(",", variableMap.keySet().stream()
                        .map(Object::toString).collect(Collectors.toList())),
                Integer.valueOf(MemberQuoteResourceEnum.Template.getType()),
                Integer.valueOf(MemberTypeEnum.VARIABLE.getType()),
                modelId))) {
            while (ds.hasNext()) {
                Row row = ds.next();
                // One variable can be quoted by several templates, and this map keeps every
                // quoting template for each variable.
                quoteMemberMap.computeIfAbsent(row.getLong("varId"), k -> new HashSet<>(16)).add(row.getLong("templateId"));
            }
        }
        if (quoteMemberMap.size() == 0)
            return null;
        //获取模板对应的数据集
        Map<Long, Template> templates = getTemplateInfos(quoteMemberMap.values().stream()
                .flatMap(Set::stream).collect(Collectors.toSet()));
        for (Map.Entry<Long, Set<Long>> quoteMember : quoteMemberMap.entrySet()) {
            for (Long templateId : quoteMember.getValue()) {
                Template template = templates.get(templateId);
                Long quoteDataSet = template.getDataSetId();
                // Templates in the target dataset itself are fine; only templates of other
                // datasets end up in errMessage, grouped per template together with the names of
                // the variables they quote.
                if (quoteDataSet.equals(dataSetId))
                    continue;
                Set<String> quoteVars = errMessage.computeIfAbsent(template, k -> new HashSet<>(16));
                quoteVars.add(variableMap.get(quoteMember.getKey()));
            }
        }
        // The target dataset's name is needed for the closing sentence of the message; queryOne
        // must find the dataset row, since its result is dereferenced.
        DynamicObject dataSet = QueryServiceHelper.queryOne("eb_dataset", "name",
                new QFilter[]{new QFilter("id", "=", dataSetId)});
        return getVarOfAccountErrMessage(errMessage, dataSet.getString("name"));
    }

    private static Map<Long, String> getVariableMap(Set<String> memNumSet, Long modelId) {
        Map<Long, String> variableMap = new HashMap<>(16);
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("number", "in", memNumSet);
        // Filters by variable number within the model but keys the result by id, with the variable
        // name as value, to match the fmemberid values returned by the quote query.
        DynamicObjectCollection variables = QueryServiceHelper.query("eb_periodvariable", "id, name", new QFilter[]{qFilter});
        variables.forEach(e -> {
            String s = variableMap.put(e.getLong("id"), e.getString("name"));
        });
        return variableMap;
    }

    private static Map<Long, Template> getTemplateInfos(Collection<Long> templateIds) {
        Map<Long, Template> templates = new HashMap<>(16);
        String sql = "select t.fid as templateid, t.fnumber as templatenumber, t.fname as templatename, d.fid as datasetid, d.fnumber as datasetnumber, d.fname as datasetname from t_eb_template t " +
                "left join t_eb_dataset d on t.fdatasetid = d.fid where t.fid in (%s)";
        // The LEFT JOIN keeps templates with no dataset row. Only the first row per template id
        // builds a Template, so a repeated id does not overwrite it.
        try (DataSet ds = DB.queryDataSet("getAllDataSets", DBRoute.of("epm"),
                String.format(sql, templateIds.stream()
                        .map(String::valueOf).collect(Collectors.joining(","))))) {
            while (ds.hasNext()) {
                Row row = ds.next();
                Long templateId = row.getLong("templateid");
                Template template = templates.get(templateId);
                if (template == null) {
                    template = new Template();
                    template.setId(templateId);
                    template.setName(row.getString("templatename"));
                    template.setNumber(row.getString("templatenumber"));
                    template.setDataSetId(row.getLong("datasetid"));
                    template.setDataSetName(row.getString("datasetname"));
                    template.setDataSetNumber(row.getString("datasetnumber"));
                    templates.put(templateId, template);
                }
            }
        }
        return templates;
    }

    /**
     * 校验科目用到的变量是否在一个数据集里
     * @param
     * @return
     */
    public static String checkAccountVarByMember(Map<String, Map<String, Object>> accountMemberMap, Map<Long, Map<String, List<String>>> variablesInDataset, Long modelId) {
        Map<String, String> memberVarMap = new HashMap<>(16);
        Set<Long> memberIds = new HashSet<>(16);
        // accountMemberMap has the shape returned by getTaskListAccountVarMember: variable number
        // to a parsed JSON map that must hold "number" and "id". variablesInDataset is
        // dereferenced, so it must not be null.
        if(accountMemberMap == null || accountMemberMap.size() == 0 || modelId == 0L || !checkIsVar(ISNEEDVAR, "") || variablesInDataset.size() == 0)
            return null;
        //获取科目变量与引用该变量的数据集的映射
        Map<String, List<Long>> accountVarMap = getAccountVarMap(variablesInDataset);
        if (accountVarMap.size() == 0)
            return null;
        //获取所有的变量id和科目下的成员的映射关系
        accountMemberMap.forEach((key, value) -> {
            memberVarMap.put(value.get("number").toString(), key);
            memberIds.add(Long.parseLong(value.get("id").toString()));
        });
        //获取所有数据集
        DynamicObjectCollection dataSetInfos = QueryServiceHelper.query("eb_dataset", "name, id", new QFilter[]{new QFilter("model", "=", modelId)});
        if (dataSetInfos == null || dataSetInfos.size() == 0)
            return null;
        // Dataset id to name within the model; on a duplicate id the later name wins, so toMap
        // does not throw.
        Map<Long, String> dataSetMap = dataSetInfos.stream()
                .collect(Collectors.toMap(e -> e.getLong("id"), e -> e.getString("name"), (n1, n2) -> n2));
        //获取变量对应科目成员的数据集
        DynamicObjectCollection accountInfo = QueryServiceHelper.query("epm_accountmembertree", "name, number, dataset.id, dataset.name", new QFilter[]{new QFilter("id", "in", memberIds)});
        if (accountInfo == null || accountInfo.size() == 0)
            return null;
        //判断每个科目所属的数据集是否包含引用该变量的数据集
        String errInfo = "";
        // Compares each assigned account member with the datasets that reference its variable. For
        // example, @A1 referenced by datasets 10 and 20 always gives the "referenced by several
        // datasets" message, while @A2 referenced only by 10 fails when its member belongs to
        // dataset 30.
        for (DynamicObject account : accountInfo) {
            String accountNum = account.getString("number");
            String accountName = account.getString("name");
            String varNum = memberVarMap.get(accountNum);
            List<Long> dataSetIds = accountVarMap.get(varNum);
            if(dataSetIds == null || dataSetIds.size() == 0)
                continue;
            // A variable referenced by more than one dataset is reported whichever dataset its
            // member belongs to; the names of all referencing datasets are listed.
            if(dataSetIds.size() != 1){
                List<String> dataSets = dataSetIds.stream().map(dataSetMap::get).collect(Collectors.toList());
                errInfo = StringUtils.join(new String[]{errInfo, ResManager.loadResFormat("科目变量[%1]已被数据集[%2]引用，请检查。",
                        "TemplateVarCommonUtil_7", "epm-eb-spread",new Object[]{varNum, String.join(",", dataSets)})});
                continue;
            }
            // With exactly one referencing dataset, the assignment passes only when the account
            // member belongs to that same dataset.
            long dataSetId = account.getLong("dataset.id");
            if(dataSetIds.contains(dataSetId))
                continue;
            errInfo = StringUtils.join(new String[]{errInfo, ResManager.loadResFormat("科目变量%1已被数据集%2引用，不可赋值为数据集%3的维度成员%4。",
                    "TemplateVarCommonUtil_6", "epm-eb-spread",new Object[]{varNum, dataSetMap.get(dataSetIds.get(0)), dataSetMap.get(dataSetId), accountName})});
        }
        // Messages are appended without a separator; no message at all gives null.
        return StringUtils.isEmpty(errInfo) ? null : errInfo.substring(0, errInfo.length());
    }

    /**
     * 通过变量使用情况获取科目变量与引用该变量的数据集的映射关系
     * @param variablesInDataset 维度、变量使用情况
     * @return 科目变量编码及引用该变量的数据集的映射关系
     */
    private static Map<String, List<Long>> getAccountVarMap(Map<Long, Map<String, List<String>>> variablesInDataset) {
        // Inverts dataset to dimension to variables into account variable to dataset ids, without
        // duplicate ids. For example, {10:{Account:[@A1]}, 20:{Account:[@A1,@A2]}} becomes
        // {@A1:[10,20], @A2:[20]}.
        Map<String, List<Long>> accountVarMap = new HashMap<>(16);
        for (Map.Entry<Long, Map<String, List<String>>> variableMap : variablesInDataset.entrySet()) {
            Map<String, List<String>> value = variableMap.getValue();
            List<String> accountList = value.get(SysDimensionEnum.Account.getNumber());
            if(accountList == null || accountList.size() == 0)
                continue;
            Long dataSetId = variableMap.getKey();
            //处理科目的变量问题
            accountList.forEach(e -> {
                List<Long> dataSetIds = accountVarMap.computeIfAbsent(e, k -> new ArrayList<>(16));
                if(!dataSetIds.contains(dataSetId)){
                    dataSetIds.add(dataSetId);
                }
            });
        }
        return accountVarMap;
    }

    /**
     * 获取指定期间按时间维的偏移成员
     *
     * @param periodNumber 期间号
     * @param offValue     要偏移的跨度值
     * @param modelId      模型id
     */
    public static String getPeriodOffset(String periodNumber, int offValue, Long modelId) {

        // getOff returns the input unchanged when the period is not found in the model, and
        // returns the "error" flag only when the shifted position falls outside the level. Only
        // that second case throws.
        String offPeriodNumbers = getOff(periodNumber, offValue, modelId);
        if (ERRINFOFLAG.equals(offPeriodNumbers)) {
            throw new KDBizException(ResManager.loadResFormat("获取期间%1的偏移%2成员失败。",
                    "TemplateVarCommonUtil_11", "epm-eb-spread",
                    new Object[]{periodNumber, offValue}));
        }
        return offPeriodNumbers;
    }

    /**
     * Shifts a budget period by position among all members of the same level, sorted by seq. For
     * example, with level members [P1,P2,P3], P2 with -1 gives P1, P2 with +2 gives the error
     * flag, and an unknown number is returned as given.
     */
    public static String getOff(String periodNumber, int offValue, Long modelId) {
        IModelCacheHelper modelcache = ModelCacheContext.getOrCreate(modelId);
        Map<String, Pair<Member, Integer>> number2index = new HashMap<>(16);
        Member member1;
        member1 = modelcache.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), null, periodNumber);
        if (member1 == null) {
            return periodNumber;
        }
        int level1 = member1.getLevel();
        List<Member> budgetPeriod1 = getBudgetPeriodByLevel(level1, modelcache);
        if (budgetPeriod1 == null || budgetPeriod1.isEmpty()) {
            return periodNumber;
        }
        // binarySearch needs the ascending seq order that getBudgetPeriodByLevel produces; -1
        // means the member's seq was not found in the level list.
        int index1 = binarySearch(budgetPeriod1, member1.getSeq(), 0, budgetPeriod1.size());
        if (index1 > -1) {
            number2index.put(periodNumber, new Pair<>(member1, index1));
        }
        Pair<Member, Integer> pair = number2index.get(periodNumber);
        if (pair == null) {
            return periodNumber;
        }
        Member member2 = pair.getKey();
        Integer index2 = pair.getValue();
        int level2 = member2.getLevel();
        List<Member> budgetPeriod2 = getBudgetPeriodByLevel(level2, modelcache);
        index2 = index2 + offValue;
        // Both ends are inclusive: index 0 and size-1 are valid results, and anything outside them
        // returns ERRINFOFLAG instead of throwing.
        if (index2 >= 0 && index2 <= budgetPeriod2.size() - 1) {
            return budgetPeriod2.get(index2).getNumber();
        } else {
            return ERRINFOFLAG;
        }
    }

    /**
     * 获取变量的Id和number映射关系.<br/>
     *
     * @param needVar
     * @param modelid
     * @return Map<维度, Map<变量编码, 变量名称!变量id>>
     */
    public static Map<String, Map<String, String>> getVarIDNumberMap(String needVar, Long modelid) {
        // Returns null when needVar does not pass checkIsVar or the model has no variables.
        // Otherwise the result goes from dimension to variable number to "name!id", the format
        // getVarDimName splits on "!".
        if (!checkIsVar(needVar, "")) {
            return null;
        }
        DynamicObjectCollection query = getVarList(modelid, null, null, null);
        if (query == null || query.size() == 0) {
            return null;
        }
        Map<String, Map<String, String>> returnMap = new HashMap<>(query.size());
        for (DynamicObject object : query) {
            String varNumber = object.getString("number");
            String varName = object.getString("name");
            String varId = object.getString("id");
            String dimesionnumber = object.getString("dimesionnumber");
            Map<String, String> varNumberNameSingle = returnMap.computeIfAbsent(dimesionnumber, k -> Maps.newHashMap());
            // A variable number that appears twice in one dimension keeps the last row's value.
            varNumberNameSingle.put(varNumber, varName + "!" + varId);
        }
        return returnMap;
    }

    /**
     * 获取当前模型下的所有变量<br/>
     *
     * @param modelid     模型Id
     * @param varDimension 变量虚维度Number
     * @param lookupNumber 查询编码
     * @param onlySingle   是否仅为单变量
     * @return
     */
    public static DynamicObjectCollection getVarList(Long modelid, String varDimension, String lookupNumber, String onlySingle) {

        // Filters eb_periodvariable by model, then optionally by variable dimension, by grouptype
        // through onlySingle, and by a fuzzy match on lookupNumber; rows are ordered by number
        // ascending.
        if (!checkIsVar(ISNEEDVAR, "")) {
            return null;
        }
        String selectFields = "dimension.number as dimesionnumber,id,number,name,grouptype,periodtype," + getOtherField();
        String formID = "eb_periodvariable";
        QFilter qFilter = new QFilter("model", "=", modelid);
        //按变量维度过滤
        if (varDimension != null && !varDimension.isEmpty()) {
            qFilter.and(new QFilter("dimension.number", "=", varDimension));
        }
        if (StringUtils.isNotEmpty(onlySingle) && ONLY_SINGLE.equals(onlySingle)) {
            qFilter.and(new QFilter("grouptype", "!=", "2"));
        }
        if (StringUtils.isNotEmpty(onlySingle) && ONLY_MULTI_VAR.equals(onlySingle)) {
            qFilter.and(new QFilter("grouptype", "=", "2"));
        }
        if (lookupNumber != null && !lookupNumber.isEmpty()) {
            // The two LIKE conditions are combined with or on the inner filter before and is
            // applied, so the filter reads model AND ... AND (number LIKE %x% OR name LIKE %x%).
            qFilter.and(new QFilter("number", "like", '%' + lookupNumber + '%').or(new QFilter("name", "like", '%' + lookupNumber + '%')));
        }
        return QueryServiceHelper.query(formID, selectFields, qFilter.toArray(), "number asc");
    }

    private static String getOtherField() {
        // Adds aliased and constant columns (parent, longnumber, memberid, pid, dseq, use and the
        // others) to every variable row.
        StringBuilder sb = new StringBuilder(16);
        sb.append("parentid as parent");
        sb.append(", number as longnumber");
        sb.append(", id as memberid");
        sb.append(", '' as aggoprt");
        sb.append(", 1 as pid");
        sb.append(", '' as level");
        // isleaf is 1 only when periodtype is '3' and grouptype is '2', otherwise 0.
        sb.append(", (case when periodtype='3' and grouptype = '2' then 1 else 0 end) as isleaf");
        sb.append(", 1 as dseq");
        // 1 - 可用
        sb.append(", 1 as use");
        return sb.toString();
    }

    /**
     * 整体获取数据集中是否有变量<br/>
     *
     * @param dimScope
     * @return
     */
    private static Boolean isIncloudeVar(Map<String, Collection<String>> dimScope) {

        // Stops at the first value that passes checkIsVar for its dimension. A null or empty scope
        // gives false, while each value collection must itself be non-null.
        if (dimScope == null || dimScope.size() == 0) {
            return false;
        }
        for (Map.Entry<String, Collection<String>> entry : dimScope.entrySet()) {
            Collection<String> dimDetails = entry.getValue();
            for (String dimDetail : dimDetails) {
                if (checkIsVar(dimDetail, entry.getKey())) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void putValue2Map(Map<String, List<String>> returnMap, String dimKey, String varNumber, boolean isRemoveFomula) {
        if (returnMap == null) {
            return;
        }
        List<String> varNumbers = returnMap.get(dimKey);
        if (varNumbers == null) {
            varNumbers = new ArrayList<>(16);
            varNumbers.add(getVarNum(varNumber, isRemoveFomula));
            returnMap.put(dimKey, varNumbers);
        } else {
            String var = getVarNum(varNumber, isRemoveFomula);
            if (!varNumbers.contains(var)) {
                varNumbers.add(var);
            }
        }
    }

    /**
     * 移除公式表达式
     *
     * @param varNumber
     * @param isRemoveFomula
     * @return
     */
    private static String getVarNum(String varNumber, boolean isRemoveFomula) {
        // Without isRemoveFomula the number is kept exactly as given. Otherwise it is cut at the
        // first "+" (or, if there is none, the first "-"), then "@" is put in front when missing
        // and the result is trimmed. For example, "@BaseY+1" gives "@BaseY" and "BaseY - 2" gives
        // "@BaseY".
        if (!isRemoveFomula) {
            return varNumber;
        }
        if (!varNumber.contains("+") && !varNumber.contains("-")) {
            return varNumber.trim();
        }
        int index;
        if (varNumber.contains("+")) {
            index = varNumber.indexOf("+");
        } else {
            index = varNumber.indexOf("-");
        }
        if (varNumber.startsWith(VARPREF)) {
            return varNumber.substring(0, index).trim();
        }
        return org.apache.commons.lang3.StringUtils.join(new String[]{"@", varNumber.substring(0, index)}).trim();
    }


    /**
     * 处理变量拼装名称
     *
     * @param errorMessage
     * @param prefixInfo
     * @return
     */
    private static String getErrorMessage(Map<String, Set<String>> errorMessage, String prefixInfo, String entryName) {
        // Each dimension becomes its key followed by the set's toString. For example, on the
        // budget period dimension {@LastY+1, @Q1} is shown as "<dim>[@BaseY, @Q1]", with the
        // element order unspecified; dimensions are joined with ", ".
        if (errorMessage.size() == 0) {
            return null;
        }
        if (StringUtils.isEmpty(entryName)) {
            entryName = ResManager.loadKDString("任务列表分类", "TemplateVarCommonUtil_10",
                    "epm-eb-spread", new Object[0]);
        }
        String varErr = errorMessage.entrySet().stream().map(e -> {
            Set<String> varMsg = new HashSet<>(e.getValue().size());
            for (String varNumber : e.getValue()) {
                //期间维度上的 @NextY、@BaseY、@LastY 统一提示为 @BaseY
                if (SysDimensionEnum.BudgetPeriod.getNumber().equals(e.getKey())) {
                    if (varNumber.startsWith("@NextY") ||
                            varNumber.startsWith("@BaseY") || varNumber.startsWith("@LastY")) {
                        varMsg.add("@BaseY");
                    } else {
                        varMsg.add(varNumber);
                    }
                } else {
                    varMsg.add(varNumber);
                }
            }
            return e.getKey() + varMsg;
        }).collect(Collectors.joining(", "));
        // With a prefix the message reads "<action> failed, <entity> has no value for: <vars>";
        // without one, only the entity and variables part is used.
        if (StringUtils.isNotEmpty(prefixInfo)) {
           return ResManager.loadResFormat("%1失败，%2中未设置变量：%3。",
                    "TemplateVarCommonUtil_8", "epm-eb-spread",new Object[]{prefixInfo, entryName, varErr});
        }
        return ResManager.loadResFormat("%1中未设置变量：%2。",
                "TemplateVarCommonUtil_12", "epm-eb-spread",new Object[]{entryName, varErr});
    }

    /**
     * 处理变量拼装名称
     *
     * @param errorMessage
     * @param isDispatch
     * @return
     */
    public static String getErrorMessage(Map<String, Set<String>> errorMessage, Boolean isDispatch) {
        // Uses the empty entity name, so the message always names the task list category.
        // isDispatch is unboxed in getPreStr and must not be null.
        return getErrorMessage(errorMessage, getPreStr(isDispatch), "");
    }

    /**
     * 处理变量拼装名称
     * @param errorMessage
     * @param dataSetName
     * @return
     */
    private static String getVarOfAccountErrMessage(Map<Template, Set<String>> errorMessage, String dataSetName) {
        // Builds one sentence per template, naming the variables it quotes, its dataset and its
        // own name, and adds a closing sentence naming the target dataset; all parts are joined
        // with ", ".
        if (errorMessage.size() == 0) {
            return null;
        }
        List<String> returnMessages = new ArrayList<>(16);
        for(Map.Entry<Template, Set<String>> errEntry : errorMessage.entrySet()){
            Template template = errEntry.getKey();
            returnMessages.add(ResManager.loadResFormat("科目变量[%1]已被数据集[%2]的模板[%3]引用",
                    "TemplateVarCommonUtil_2", "epm-eb-spread",
                    new Object[]{String.join(",", errEntry.getValue()), template.getDataSetName(), template.getName()}));
        }
        returnMessages.add(ResManager.loadResFormat("不能用于数据集[%1]。",
                "TemplateVarCommonUtil_3", "epm-eb-spread", new Object[]{dataSetName}));
        return String.join(", ", returnMessages);
    }

    /**
     * Recursive search over the inclusive range [low, high] of a list sorted ascending by seq;
     * returns the matching index, or -1 when the range is empty or has no match.
     */
    private static int binarySearch(List<Member> members, int seq, int low, int high) {
        if (members == null || members.isEmpty() || low > high) {
            return -1;
        }
        int mid = low + (high - low) / 2;
        Member midMember = members.get(mid);
        int midSeq = midMember.getSeq();
        if (midSeq == seq) {
            return mid;
        } else if (midSeq > seq) {
            return binarySearch(members, seq, low, mid - 1);
        } else if (midSeq < seq) {
            return binarySearch(members, seq, mid + 1, high);
        }
        return -1;
    }

    /**
     * Reads the budget period dimension's root member (looked up by the dimension's own number)
     * from the model cache and returns its members at the given level, sorted ascending by seq for
     * binarySearch and getOff.
     */
    private static List<Member> getBudgetPeriodByLevel(int level, IModelCacheHelper modelcache) {
        Map<Integer, List<Member>> bpMembers = new HashMap<>(16);
        List<Member> members = bpMembers.get(level);
        if (members == null) {
            Member member = modelcache.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), null, SysDimensionEnum.BudgetPeriod.getNumber());
            members = member.getLevelMembers(level);
            members.sort(Comparator.comparingInt(BaseCache::getSeq));
            bpMembers.put(level, members);
        }
        return members;
    }

    /**
     * 变量展示编码
     *
     * @return
     */
    public static String getVarDisplayNumber() {

        // Localized label for variables, loaded from the epm-eb-spread resources.
        return ResManager.loadKDString("变量", "TemplateVarCommonUtil_1",
                "epm-eb-spread", new Object[0]);
    }

    /**
     * 
     * 根据模板id和任务列表id（或任务进程ID），获取对应的模板-任务列表维度成员模型
     * @param modelId
     * @param tempIds
     * @param taskprodIds 
     * @return Map<String,Map<String,Set<String>>>  <r{模板id},<d{维度名称},m{成员集合}>>
     */
    public static Map<String, Map<String, Set<String>>> getTemplateDimMapByTempOrTaskprdIds(Long modelId, Collection<Long> tempIds, Collection<Long> taskprodIds) {
        // Result keys are the template id as text, or "tempid!tasklistid" for each task list of a
        // template flagged as using variables. Values go from dimension to member numbers,
        // expanded with their ranges.
        Map<String, Map<String, Set<String>>> templateDimMap = new HashMap<>(16);	//模板-任务列表维度成员模型
        Map<Long, TemplateDataVarType> templateDataVarTypeMap = getTempDataVarTypeInfo(modelId, tempIds);		//获取模板data和是否变量拼写的值
        // Only the template ids loaded for this model are passed on, so task lists of templates
        // from other models are not queried.
        Map<Long, Set<Long>> tempTaskLists = getTaskListByTempOrTaskProdIds(templateDataVarTypeMap.keySet(), taskprodIds);			//获取任务列表集合
        QFilter qf = new QFilter("id", "in", getTaskListsFromMap(tempTaskLists));
        Map<Long, Map<String, Map<String, String>>> varInfos = new HashMap<>(16);
        // Fills varInfos with task list id to dimension to variable number to assigned member
        // number for every task list found.
        queryTaskListVarMap(qf, varInfos, null);
        IModelCacheHelper modelCacheHelper =  ModelCacheContext.getOrCreate(modelId);		//模型的维度信息
        //拼写模型中的dimKey、带范围的维度成员集合
        for (Map.Entry<Long, TemplateDataVarType> templateEntry : templateDataVarTypeMap.entrySet()) {
            Long tempid = templateEntry.getKey();
            TemplateDataVarType templateInfo = templateEntry.getValue();
            ITemplateModel templateModel = TemplateModelJSONUtil.parseITemplateModel(templateInfo.getData());
            if(templateModel ==null)continue;
            Map<String, Collection<kd.epm.eb.common.model.Member>> singleTemplateDimMap = templateModel.retrieveQuoteMembersWithScope();	//模板-任务列表维度成员模型 《维度,范围内的模板成员集合》
            
            if (singleTemplateDimMap == null || singleTemplateDimMap.isEmpty())
                continue;
            Set<Long> taskLists = tempTaskLists.get(tempid);		//某个模板id下任务列表的集合id
            // Templates with no task list are expanded once, with their variables left unreplaced.
            if (taskLists == null || taskLists.size() == 0) {
                templateDimMap.put(tempid.toString(), getDetailMembers(modelCacheHelper,templateModel.getDimemsionViews(),singleTemplateDimMap));
                continue;
            }
            if (templateInfo.getIsVar()) {	//模板是存在变量
                // replaceVarInDImMap overwrites member numbers in place, so each Member's original
                // number is recorded, keyed by object identity so that each instance keeps its own
                // value.
                Map<kd.epm.eb.common.model.Member, String> originalNumbers = new IdentityHashMap<>(16);
                for (Collection<kd.epm.eb.common.model.Member> dimMembers : singleTemplateDimMap.values()) {
                    if (dimMembers != null) {
                        dimMembers.forEach(member -> originalNumbers.put(member, member.getNumber()));
                    }
                }
                for(Long taskList:taskLists){
                    // Restores the template's own numbers before each task list, so the next
                    // substitution starts from variable numbers and not from the values the
                    // previous task list assigned.
                    originalNumbers.forEach(kd.epm.eb.common.model.Member::setNumber);
                    //替换模板中的变量，得到新的模板变量Map 模板-任务列表的维度成员模型(作用在templatedimmap的变量)  Map<维度,成员范围}>
                    replaceVarInDImMap(singleTemplateDimMap, varInfos.get(taskList));
                    // getDetailMembers reads the numbers just substituted, so each task list's
                    // entry reflects its own variable values.
                    templateDimMap.put(getMapKey(tempid,taskList), getDetailMembers(modelCacheHelper,templateModel.getDimemsionViews(),singleTemplateDimMap));
                }
                continue;
            }
            templateDimMap.put(tempid.toString(), getDetailMembers(modelCacheHelper,templateModel.getDimemsionViews(),singleTemplateDimMap));
        }
        return templateDimMap;
    }
   
    /**
     * 根据模型切换维度视角，获取带层级整个视图的所有实体名称
     * @param modelCacheHelper  
     * @param dimensionViews
     * @param singleTemplateDimMap		模板-任务列表的维度成员模型
     * @return Map  Map<dimNumber(维度),Set<实体名称>
     */
    private static Map<String, Set<String>> getDetailMembers(IModelCacheHelper modelCacheHelper, Map<String, Long> dimensionViews,Map<String, Collection<kd.epm.eb.common.model.Member>> singleTemplateDimMap) {
    	// For each dimension, every member is resolved through the model cache with the template's
    	// view and its range; a member the cache cannot resolve keeps its raw number, so variables
    	// without a value still appear.
    	if(singleTemplateDimMap == null) return null;
    	Map<String, Set<String>> returnMap = new HashMap<String, Set<String>>(16);
    	for(Map.Entry<String, Collection<kd.epm.eb.common.model.Member>> subEntry : singleTemplateDimMap.entrySet()){
    		String dimKey = subEntry.getKey();			//维度Number
    		Collection<kd.epm.eb.common.model.Member> scopeCols = subEntry.getValue();		//维度树的视图
    		Set<String> members = new HashSet<>(16);
    		for(kd.epm.eb.common.model.Member mem : scopeCols){
				//服务端获取不到的模板维度成员，直接保留其编码
				List<Member> member = modelCacheHelper.getMember(dimKey, dimensionViews.get(dimKey), mem.getNumber(),mem.getRange());
				if (member == null || member.isEmpty()) {
					members.add(mem.getNumber());
				} else {
					members.addAll(member.stream().map(BaseCache::getNumber).collect(Collectors.toSet()));
				}
    		}
    		returnMap.put(dimKey, members);
    	}
    	return returnMap;
    }
    
    /**
     * 将一个模板-任务列表维模型的任务列表id打平成为一个集合
     * @param tempTaskLists
     * @return
     */
    private static Set<Long> getTaskListsFromMap(Map<Long, Set<Long>> tempTaskLists) {
        // Null gives null; otherwise it returns the union of all task list ids, with duplicates
        // removed across templates.
        if(tempTaskLists == null){
            return null;
        }
        Set<Long> returnCols = new HashSet<>(16);
        for(Map.Entry<Long, Set<Long>> templateEntry : tempTaskLists.entrySet()){
            returnCols.addAll(templateEntry.getValue());
        }
        return returnCols;
    }
    
    /**
     * 根据模板id或者任务列表进程集合，获取任务列表的集合id
     * @param templateInfos  模板id的集合
     * @param taskprodIds 	任务列表进程id的集合
     * @return
     */
    private static Map<Long, Set<Long>> getTaskListByTempOrTaskProdIds(Collection<Long> templateInfos,Collection<Long> taskprodIds) {
        Map<Long, Set<Long>> returnMap = new HashMap<>(16);
        // The "1 = 1" base filter lets both conditions be optional; with neither template ids nor
        // process ids given, every eb_taskprocess row is read.
        QFilter qf = new QFilter("1", "=", 1);
        if(templateInfos!=null&&  templateInfos.size() > 0){
            qf.and(new QFilter("template", "in", templateInfos));
        }
        if(taskprodIds!=null&&  taskprodIds.size() > 0){
            qf.and(new QFilter("id", "in", taskprodIds));
        }
        try (DataSet dataset = QueryServiceHelper.queryDataSet("TemplateVarCommonUtil", "eb_taskprocess",
                "template.id, task.tasklist.id", qf.toArray(), null)) {
            if (dataset != null) {
                while (dataset.hasNext()) {
                    Row dataRow = dataset.next();
                    //任务列表
                    Long tempid = dataRow.getLong("template.id");
                    Long taskList = dataRow.getLong("task.tasklist.id");
                    // Groups task list ids by template; a set collapses the many processes of one
                    // task list into one id.
                    Set<Long> taskLists = returnMap.get(tempid);
                    if(taskLists == null){
                        taskLists = new HashSet<>(16);
                        taskLists.add(taskList);
                        returnMap.put(tempid, taskLists);
                    }else{
                        taskLists.add(taskList);
                    }
                }
            }
        }
        return returnMap;
    }
    
    
    /**
     * 根据模型和模板id集合，得到模板的data和是否启用变量拼写
     * @param modelId
     * @param tempIds
     * @return  Map<Long, TemplateDataVarType>
     */
    public static Map<Long, TemplateDataVarType> getTempDataVarTypeInfo(Long modelId, Collection<Long> tempIds) {
        Map<Long, TemplateDataVarType> templateDataVarTypeMap = new HashMap<>(16);
        QFilter qf = new QFilter("model", "=", modelId);
        // With no template ids, every template of the model is loaded; isVar is true only when
        // varbaseforeb is exactly "1".
        if(tempIds!=null&&  tempIds.size() > 0){
            qf.and(new QFilter("id", "in", tempIds));
        }
        try (DataSet dataset = QueryServiceHelper.queryDataSet("TemplateVarCommonUtil", "eb_templateentity",
                "id, name, data, varbaseforeb", qf.toArray(), null)) {
            if (dataset != null) {
                while (dataset.hasNext()) {
                    Row dataRow = dataset.next();
                    TemplateDataVarType templatevarType = new TemplateDataVarType();
                    templatevarType.setTempId(dataRow.getLong("id"));
                    templatevarType.setIsVar("1".equals(dataRow.getString("varbaseforeb")) ?Boolean.TRUE:Boolean.FALSE);
                    templatevarType.setData(dataRow.getString("data"));
                    templatevarType.setName(dataRow.getString("name"));
                    templateDataVarTypeMap.put(dataRow.getLong("id"), templatevarType);
                }
            }
        }
        return templateDataVarTypeMap;
    }
    
    /**
     * 获取map的key  tempid!tasklistid
     * @return String
     */
    private static String getMapKey(Long tempid,Long taskListId){
        // For template 100 and task list 200 this gives "100!200"; template keys without a task
        // list are the bare id, so the two forms never collide.
        return tempid+"!"+taskListId;
    }
    /**
     * 处理模型中的模板（templateModel）的vardim和taskVarInfo
     * @param dimMap 存放的taskModel中的模板的dimMap(模板-任务列表的维度成员模型)
     * @param varInfos
     */
    private static void replaceVarInDImMap(Map<String, Collection<kd.epm.eb.common.model.Member>> dimMap,
                                           Map<String, Map<String, String>> varInfos) {
    	// Replaces, on the Member objects themselves, each number that has a non-empty assigned
    	// value in the task list's map for that dimension; members without a value keep their
    	// number. The change is seen through the shared objects that getDetailMembers reads next.
    	if(dimMap == null || varInfos == null){
    		return;
    	}
        for(Map.Entry<String, Collection<kd.epm.eb.common.model.Member>> dimEntry : dimMap.entrySet()){
            Collection<kd.epm.eb.common.model.Member> dimSet = new HashSet<>(16);
            String dimKey = dimEntry.getKey();
            Collection<kd.epm.eb.common.model.Member> dimMembers = dimEntry.getValue();
            if(dimMembers == null)continue;
            Map<String, String> varInfo = varInfos.get(dimKey);
            for(kd.epm.eb.common.model.Member member: dimMembers){
                String memNumber = member.getNumber();
                if(varInfo != null && !StringUtils.isEmpty(varInfo.get(memNumber))){
                    member.setNumber(varInfo.get(memNumber));
                    dimSet.add(member);
                }else{
                    dimSet.add(member);
                }
            }
            dimMembers = dimSet;
        }
    }

    /**
     * 获取任务列表中变量的赋值情况，<br/>
     * Map<Long, Map<String, Map<String, String>>> varInfos 最底层Map<String, String> key 变量编码  Value 变量成员number<br/>
     *
     * @param taskLists 任务列表Id
     */
    public static Map<Long, Map<String, Map<String, String>>> getTaskListVarMapByTaskList(Long modelId,
                                                                                          Collection<Long> taskLists) {
        Map<Long, Map<String, Map<String, String>>> varInfos = new HashMap<>(16);
        QFilter qf = new QFilter("model", "=", modelId);
        // With no task list ids, every task list of the model is read.
        if (taskLists != null && taskLists.size() > 0) {
            qf.and(new QFilter("id", "in", taskLists));
        }
        queryTaskListVarMap(qf, varInfos, null);
        return varInfos;
    }

    /**
     * 根据任务列表查询科目变量维度和变量对应成员
     *
     * @param taskListId 任务列表ID
     * @return Map<String, Map<String, Object>> 变量维度和变量对应成员
     */
    public static Map<String, Map<String, Object>> getTaskListAccountVarMember(Long taskListId) {
        // A zero id gives null; taskListId is unboxed for this test, so it must not be null. The
        // result goes from account variable number to its parsed variablejson map.
        if (taskListId == 0L) {
            return null;
        }
        Map<String, Map<String, Object>> accountMemberMap = new HashMap<>(16);
        QFilter qFilter = new QFilter("id", "=", taskListId);
        queryTaskListVarMap(qFilter, null, accountMemberMap);
        return accountMemberMap;
    }

    private static void queryTaskListVarMap(QFilter qFilter,
                                            Map<Long, Map<String, Map<String, String>>> varInfos,
                                            Map<String, Map<String, Object>> accountMemberMap) {
        // Either output may be null; the query runs only when at least one of them is wanted.
        if (varInfos == null && accountMemberMap == null) {
            return;
        }
        String sql = "id, entryentity.dimension.number, entryentity.variablenumber.number, entryentity.variablejson";
        DynamicObjectCollection query = QueryServiceHelper.query("eb_tasklist", sql, new QFilter[]{qFilter});
        for (DynamicObject obj : query) {
            String dimNum = obj.getString("entryentity.dimension.number");
            // Rows without an entry dimension are skipped; variablejson must parse to a map, since
            // it is dereferenced below.
            if (StringUtils.isEmpty(dimNum)) {
                continue;
            }
            String varNum = obj.getString("entryentity.variablenumber.number");
            String varJson = obj.getString("entryentity.variablejson");
            Map<String, Object> varDetail = SerializationUtils.fromJsonString(varJson, Map.class);
            if (varInfos != null) {
                // Get-or-create, then put back, so several entries of one task list merge into one
                // dimension map.
                Map<String, Map<String, String>> varInfo = varInfos.get(obj.getLong("id"));
                if (varInfo == null) {
                    varInfo = new HashMap<>(16);
                }
                Map<String, String> varValue = varInfo.get(dimNum);
                if (varValue == null) {
                    varValue = new HashMap<>(16);
                }
                // The assigned member number is read from the "number" key of variablejson, which
                // must be present.
                varValue.put(varNum, varDetail.get("number").toString());
                varInfo.put(dimNum, varValue);
                varInfos.put(obj.getLong("id"), varInfo);
            }
            // Only account dimension entries reach accountMemberMap, and a later entry with the
            // same variable number replaces the earlier one.
            if (accountMemberMap != null && SysDimensionEnum.Account.getNumber().equals(dimNum)) {
                accountMemberMap.put(varNum, varDetail);
            }
        }
    }

    /**
     * 获取模板中引用的变量信息
     *
     * @param templateIds 模板IDs
     * @return 变量信息
     */
    public static Map<Long, Map<String, List<String>>> getTemplateVarInfo(Set<Long> templateIds) {
        Map<Long, Map<String, List<String>>> templateVarInfo = new HashMap<>(16);
        // Empty input gives an empty map, not null, unlike getVarDimFromTemplateIds.
        if (CollectionUtils.isEmpty(templateIds)) {
            return templateVarInfo;
        }
        DynamicObjectCollection templateObjects = QueryServiceHelper.query("eb_templateentity",
                "id, number, name, data",
                new QFilter("id", "in", templateIds).toArray());
        if (CollectionUtils.isNotEmpty(templateObjects)) {
            for (DynamicObject templateObject : templateObjects) {
                Map<String, List<String>> varMap = new HashMap<>(16);
                String data = templateObject.getString("data");
                if (StringUtils.isEmpty(data) || !data.contains(VARPREF)) {
                    continue;
                }
                // Offsets are removed, so "@BaseY+1" is stored as "@BaseY"; templates that yield
                // no variable are left out of the result.
                getVarDimFromTemplateData(data, varMap, true);
                if (varMap.size() > 0) {
                    templateVarInfo.put(templateObject.getLong("id"), varMap);
                }
            }
        }
        return templateVarInfo;
    }


    /**
     * 从模板模型中获取变量使用情况
     *
     * @param templateModel       模板
     * @param returnMap 存储对象
     */
    public static void getVarDimFromTemplateData(ITemplateModel templateModel, Map<String, List<String>> returnMap, boolean isRemoveFomula) {
        // Passes the dimension key to checkIsVar, so values with a "+" or "-" offset count only on
        // the budget period dimension, while "@" values count on every dimension.
        Map<String, Collection<String>> dimScope = templateModel.retrieveQuoteMembers();
        for (Map.Entry<String, Collection<String>> entry : dimScope.entrySet()) {
            String dimKey = entry.getKey();
            Collection<String> dimDetails = entry.getValue();
            for (String dimDetail : dimDetails) {
                if (checkIsVar(dimDetail, dimKey)) {
                    putValue2Map(returnMap, dimKey, dimDetail, isRemoveFomula);
                }
            }
        }
    }

    /**
     * 获取提报方案时存在的模板或申请模板中使用的变量
     *
     * @param schemeIdRelTemplateIds 方案引用的模板Id集合
     * @param templateIdToVarInfoMap 模板Id与模板中变量的映射
     * @param allocateRecord         方案分配记录
     */
    public static Map<String, List<String>> getTemplateVarInfoInScheme(Map<Long, Set<Long>> schemeIdRelTemplateIds,
                                                                       Map<Long, Map<String, List<String>>> templateIdToVarInfoMap,
                                                                       DynamicObjectCollection allocateRecord) {
        //申请模板Id集合
        Set<Long> applyTemplateIds = new HashSet<>(16);
        //业务模板Id集合
        Set<Long> budgetTemplateIds = new HashSet<>(16);
        // Also fills the two output maps passed in: each scheme gets the ids of all its templates,
        // and templateIdToVarInfoMap gets each template's variables. Records with templatetype "1"
        // name an apply template; all others name a budget template.
        if (allocateRecord != null && allocateRecord.size() > 0) {
            for (DynamicObject record : allocateRecord) {
                String templateType = record.getString("templatetype");
                Set<Long> ids = schemeIdRelTemplateIds.computeIfAbsent(record.getLong("scheme"), e -> new HashSet<>());
                if ("1".equals(templateType)) {
                    applyTemplateIds.add(record.getLong("applytemplate"));
                    ids.add(record.getLong("applytemplate"));
                } else {
                    budgetTemplateIds.add(record.getLong("template"));
                    ids.add(record.getLong("template"));
                }
            }
        }
        Map<Long, Map<String, List<String>>> varInfoOfBudget = new HashMap<>(16);
        if (budgetTemplateIds.size() > 0) {
            DynamicObjectCollection budgetTemplateObjects = QueryServiceHelper.query("eb_templateentity",
                    "id,data,dataset,varbaseforeb",
                    new QFilter("id", "in", budgetTemplateIds).toArray());
            if (budgetTemplateObjects != null && budgetTemplateObjects.size() > 0) {
                for (DynamicObject templateObject : budgetTemplateObjects) {
                    // Budget templates are parsed only when varbaseforeb is "1", so a template
                    // saved without that flag counts as using no variables.
                    if (!"1".equals(templateObject.getString("varbaseforeb"))) {
                        continue;
                    }
                    ITemplateModel templateModel = TemplateModelJSONUtil.parseITemplateModel(templateObject.getString("data"));
                    if (templateModel != null) {
                        Map<String, List<String>> templateVarInfo = new HashMap<>(16);
                        getVarDimFromTemplateData(templateModel, templateVarInfo, true);
                        templateIdToVarInfoMap.put(templateObject.getLong("id"), templateVarInfo);

                        // Budget and apply templates both add to varInfoOfBudget under their
                        // dataset id, so templates that share a dataset are pooled.
                        Map<String, List<String>> dataSetVarInfo = varInfoOfBudget.computeIfAbsent(templateObject.getLong("dataset"), e -> new HashMap<>());
                        addToDataSetVarInfo(templateVarInfo, dataSetVarInfo);
                    }
                }
            }
        }
        Map<Long, Map<String, Set<String>>> varInfoOfApply = new HashMap<>(16);
        if (applyTemplateIds.size() > 0) {
            DynamicObjectCollection applyTemplateObjects = QueryServiceHelper.query("eb_applytemplate",
                    "id,cachedata_tag,entrycfgjson_tag,dataset",
                    new QFilter("id", "in", applyTemplateIds).toArray());
            if (applyTemplateObjects != null && applyTemplateObjects.size() > 0) {
                for (DynamicObject object : applyTemplateObjects) {
                    Map<String, Set<String>> templateVarInfo = new HashMap<>(16);

                    List<TempDimConfig> allDimConfig = SerializationUtils.fromJsonStringToList(object.getString("cachedata_tag"), TempDimConfig.class);
                    ColumnList columnList = SerializationUtils.fromJsonString(object.getString("entrycfgjson_tag"), ColumnList.class);
                    selectApplyTempVarInfo(columnList, allDimConfig, templateVarInfo);

                    // Apply template variables come as sets and are turned into lists to match the
                    // budget template map; dimensions with no variables are dropped.
                    Map<String, List<String>> listMap = switchSetToList(templateVarInfo);
                    templateIdToVarInfoMap.put(object.getLong("id"), listMap);

                    Map<String, List<String>> dataSetVarInfo = varInfoOfBudget.computeIfAbsent(object.getLong("dataset"), e -> new HashMap<>());
                    addToDataSetVarInfo(listMap, dataSetVarInfo);
                }
            }
        }
        Map<Long, Map<String, List<String>>> dataSetTemplateVarInfo = TemplateVarUtil.mergeVarInfo(varInfoOfBudget, varInfoOfApply);
        Map<String, List<String>> templateVarInfo = new HashMap<>(16);
        // TemplateVarUtil.mergeVariables fills templateVarInfo from the per-dataset map, and that
        // map is what this method returns.
        TemplateVarUtil.mergeVariables(dataSetTemplateVarInfo, templateVarInfo);
        return templateVarInfo;
    }

    /**
     * 把模板中的变量追加到数据集的变量中
     *
     * @param templateVarInfo 模板中的变量
     * @param dataSetVarInfo  数据集的变量
     */
    private static void addToDataSetVarInfo(Map<String, List<String>> templateVarInfo,
                                            Map<String, List<String>> dataSetVarInfo) {
        // Appends without removing duplicates, so a variable used by two templates of one dataset
        // appears twice in that dataset's list.
        for (Map.Entry<String, List<String>> entry : templateVarInfo.entrySet()) {
            String dimNum = entry.getKey();
            List<String> temDimVarNums = entry.getValue();
            List<String> dataSetDimVarNums = dataSetVarInfo.computeIfAbsent(dimNum, e -> new ArrayList<>());
            dataSetDimVarNums.addAll(temDimVarNums);
        }
    }

    /**
     * 将集合组设置为List
     *
     * @param setMap 原集合变量组
     */
    private static Map<String, List<String>> switchSetToList(Map<String, Set<String>> setMap) {
        // Only non-empty sets are copied, so a dimension without variables is missing from the
        // result instead of mapping to an empty list.
        Map<String, List<String>> listMap = new HashMap<>(setMap.size());
        for (Map.Entry<String, Set<String>> entry : setMap.entrySet()) {
            String key = entry.getKey();
            Set<String> values = entry.getValue();
            if (CollectionUtils.isNotEmpty(values)) {
                listMap.put(key, new ArrayList<>(values));
            }
        }
        return listMap;
    }


    /**
     * 获取变量的id
     * @return key：维度编码_变量编码 value：变量id
     */
    public static Map<String, Long> getVariablesId(Set<String> varNumbers, Long modelId) {
        Map<String, Long> variableIdMap = new LinkedHashMap<>(16);
        QFilter qFilter = new QFilter("model", "=", modelId);
        //简化变量数：BaseY LastY NextY 这三个只识别为 BaseY
        Set<String> varNumbers1 = varNumbers.stream()
                .map(varNumber -> (varNumber.startsWith("@NextY") || varNumber.startsWith("@BaseY") || varNumber.startsWith("@LastY")) ? "@BaseY" : varNumber)
                .collect(Collectors.toSet());
        qFilter.and("number", "in", varNumbers1);
        try (DataSet ds = QueryServiceHelper.queryDataSet("getVariablesId", "eb_periodvariable", "id,number,dimension.number", qFilter.toArray(), "dimension")) {
            if (ds != null) {
                while (ds.hasNext()) {
                    Row row = ds.next();
                    // Keys have the form "dimensionnumber_variablenumber"; the LinkedHashMap keeps
                    // the order of the query, which is sorted by dimension.
                    variableIdMap.put(row.getString("dimension.number") + "_" + row.getString("number"), row.getLong("id"));
                }
            }
        }
        return variableIdMap;
    }


}
