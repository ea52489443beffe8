/*
 * Supports data integration between budget models and outside sources: EAS sync tables,
 * general-ledger base data, consolidation (BCM) models and EB models. One group of methods
 * translates EAS member ids, numbers and custom-field prefixes through sync tables. When such a
 * table is missing it starts a BaseDataSyncImpl sync, and it throws if the table is still missing
 * afterwards. Another group serializes system-setting objects into JSON prefixes, which become
 * LIKE patterns for finding member-map records. The rest resolve integration ranges into member
 * lists, turn member-map rows into source-to-target lookups with GL parents expanded to their
 * descendants, and rewrite ranges so that only permitted members remain. Nothing is kept between
 * calls except the model, property and thread caches the methods read.
 */
package kd.epm.eb.business.easupgrade.utils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.flex.FlexBDValueCondition;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.analyzeReport.execute.ConditionExecutor;
import kd.epm.eb.business.analyzeReport.factory.ConditionExecutorFactory;
import kd.epm.eb.business.dataintegration.entity.AbstractDataIntegration;
import kd.epm.eb.business.dataintegration.entity.BaseFormLockType;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationDimMapBaseInfo;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationMemberPojo;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationQuery;
import kd.epm.eb.business.dataintegration.entity.ExecuteCondition;
import kd.epm.eb.business.dataintegration.entity.GLMapCondition;
import kd.epm.eb.business.dataintegration.entity.GlBizFieldType;
import kd.epm.eb.business.dataintegration.entity.GlPeriod;
import kd.epm.eb.business.dataintegration.entity.IntegrationDimMapGroup;
import kd.epm.eb.business.dataintegration.entity.IntegrationExecStatus;
import kd.epm.eb.business.dataintegration.entity.IntegrationRange;
import kd.epm.eb.business.dataintegration.entity.MemberMapPPO;
import kd.epm.eb.business.dataintegration.entity.context.IntegrationContext;
import kd.epm.eb.business.dataintegration.entity.syssetting.BcmSysSetting;
import kd.epm.eb.business.dataintegration.entity.syssetting.EasSysSetting;
import kd.epm.eb.business.dataintegration.entity.syssetting.EbSysSetting;
import kd.epm.eb.business.dataintegration.entity.syssetting.GlSysSetting;
import kd.epm.eb.business.dataintegration.entity.syssetting.SysSettingInfo;
import kd.epm.eb.business.dataintegration.executor.DimMapConditionExecutor;
import kd.epm.eb.business.dataintegration.executor.DimMapEqualsConditionExecutor;
import kd.epm.eb.business.dataintegration.executor.DimMapInConditionExecutor;
import kd.epm.eb.business.dataintegration.executor.DimMapNullConditionExecutor;
import kd.epm.eb.business.easupgrade.constant.EasUpgradeConstants;
import kd.epm.eb.business.easupgrade.sync.BaseDataSyncImpl;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.ViewMember;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.dataintegration.CompareSign;
import kd.epm.eb.common.dataintegration.DataIntegrationGetValType;
import kd.epm.eb.common.dataintegration.DataIntegrationType;
import kd.epm.eb.common.dataintegration.IntegrationSchemeType;
import kd.epm.eb.common.entity.memberF7.RangeF7Param;
import kd.epm.eb.common.entity.property.CustomProperty;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.orm.EbIntegrationLog;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.pojo.CustomAttributeRelationTypeEnum;
import kd.epm.eb.common.pojo.DynamicAlertPojo;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.Counter;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.SqlBatchUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.base.DynamicAlertUtils;
import kd.epm.eb.common.utils.base.KdUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Has no fields and every method is static, so callers share nothing through this class except the
 * model, property and thread caches it reads.
 */
public class EASDataIntegrationUtil {

    /**
     * Reads the comma-separated "dimsource" text of each row and flattens it through
     * getDimSources.
     */
    public static List<String> getDimsources(DynamicObjectCollection dimmapCol){
        return getDimSources(dimmapCol,obj->obj.getString("dimsource"));
    }

    /**
     * Walks any iterable, extracts one string per element and splits it on commas, keeping order
     * and duplicates. A null iterable or a null string adds nothing, and empty pieces are dropped,
     * so rows "a,,b" and "c" give [a, b, c].
     */
    public static <T> List<String> getDimSources(Iterable<T> sourceData,Function<T,String> fieldStrSupplier){
        List<String> fieldList = new ArrayList<>(10);
        if(sourceData!=null){
            for (T data : sourceData) {
                String fieldStr = fieldStrSupplier.apply(data);
                if(fieldStr!=null){
                    String[] fieldArr = StringUtils.split(fieldStr, ",");
                    for (String field:fieldArr) {
                        if(StringUtils.isNotEmpty(field)){
                            fieldList.add(field);
                        }
                    }
                }
            }
        }
        return fieldList;
    }

    /**
     * 根据EAS维度编码集合,获取id-number的映射map
     * @param dimsources ：EAS维度编码
     * @param easdbid ：EAS库id
     * @return key ：EAS维度编码；value map---key：成员id ；value：成员编码
     */
    public static Map<String, Map<String,String>> getIdNumberMapFromEas(List<String> dimsources,long easdbid){
        // Builds dimsource -> (id -> number) for each dimension that has an EAS sync table.
        // Dimensions outside EAS_DIM_TABLE_MAP are left out of the result. So are dimensions whose
        // table has no rows, because the inner map is created only when a row arrives. A missing
        // table triggers a sync and is checked again, and KDBizException is thrown if it still
        // does not exist.
        Map<String,Map<String,String>> tableIdNumberMap = new HashMap<>(dimsources.size());
        for(String dimsource:dimsources){
            // 仅处理有对应同步表的维度
            if(EasUpgradeConstants.EAS_DIM_TABLE_MAP.containsKey(dimsource)){
                // The sync table name is derived from the EAS database id together with the EAS
                // table mapped to the dimension.
                String table = EASDimUpgradeUtils.getSyncTable(easdbid, EasUpgradeConstants.EAS_DIM_TABLE_MAP.get(dimsource));
                if(!SqlBatchUtils.hasTable(table)){
                    BaseDataSyncImpl sync = new BaseDataSyncImpl();
                    sync.startSync(easdbid,table);
                }
                if(SqlBatchUtils.hasTable(table)){
                    String fid = "fid";
                    // Version and scenario tables key their members by their own id column instead
                    // of fid, and the same column name is used to read each row below.
                    if("fversion".equals(dimsource)) fid = "fversionid";
                    else if("fscenario".equals(dimsource)) fid = "fscenarioid";
                    // The whole table is read with no filter, so the map grows with the member
                    // count of each dimension.
                    String queryDimSql = "select "+fid+",fnumber from " +table;
                    // 执行SQL
                    DataSet dataSet = getDataSet(queryDimSql);
                    if(dataSet!=null){
                        while(dataSet.hasNext())
                        {
                            Row row = dataSet.next();
                            Map<String,String> idNumberMap = tableIdNumberMap.computeIfAbsent(dimsource,e->new HashMap<>(16));
                            idNumberMap.put(row.getString(fid),row.getString("fnumber"));
                        }
                    }
                }else {
                    throw new KDBizException(ResManager.loadResFormat("数据表检查 - %1 数据表不存在，请检查。","EASTableChecker_1","epm-eb-business",table));
                }
            }
        }
        return tableIdNumberMap;
    }

    /**
     * Runs a plain SQL string on the epm route; the caller builds the SQL text itself.
     */
    private static DataSet getDataSet(String sql){
        return DB.queryDataSet("epm_dataintergation_eas", DBRoute.of("epm"),sql);
    }

    /**
     * 根据eas维度编码的number集合，获取number-id的map
     * @param dimsource ：eas维度编码
     * @param numbers：维度编码集合
     * @param easdbid ：eas db id
     * @return
     */
    public static Map<String,String> getNumberIdMapFromEas(String dimsource, List<String> numbers, long easdbid){
        // Does the reverse of getIdNumberMapFromEas for one dimension: it looks up only the given
        // numbers and returns number -> id. An empty number list returns an empty map before any
        // table check or query, which also keeps the IN list from ever being empty. When several
        // rows share a number, the last one read wins.
        Map<String,String> numberIdMap = new HashMap<>(16);
        String table = EASDimUpgradeUtils.getSyncTable(easdbid,EasUpgradeConstants.EAS_DIM_TABLE_MAP.get(dimsource));
        if(numbers.size()>0) {
            if (!SqlBatchUtils.hasTable(table)) {
                BaseDataSyncImpl sync = new BaseDataSyncImpl();
                sync.startSync(easdbid, table);
            }
            if(!SqlBatchUtils.hasTable(table)){
                throw new KDBizException(ResManager.loadResFormat("数据表检查 - %1 数据表不存在，请检查。","EASTableChecker_1","epm-eb-business",table));
            }
            String fid = "fid";
            if ("fversion".equals(dimsource)){
                fid = "fversionid";
            }else if("fscenario".equals(dimsource)) {
                fid = "fscenarioid";
            }
            String queryDimSql = "select "+fid+",fnumber from " + table+" where fnumber in (";
            StringBuilder stringBuilder = new StringBuilder(queryDimSql);
            List<Object> params = new ArrayList<>(numbers.size());
            // 拼接参数占位符
            for(String number:numbers){
                // Adds one placeholder per number, and the trailing comma is cut off below. For
                // numbers [A, B, C] the clause becomes "fnumber in (?,?,?)" with params [A, B, C].
                stringBuilder.append("?").append(",");
                params.add(number);
            }
            queryDimSql = stringBuilder.substring(0, stringBuilder.length()-1)+")";
            // 执行SQL
            DataSet dataSet = DB.queryDataSet("epm_dataintergation_getNumberIdMapFromEas",DBRoute.of("epm"),queryDimSql,params.toArray());
            if(dataSet!=null){
                while(dataSet.hasNext())
                {
                    Row row = dataSet.next();
                    numberIdMap.put(row.getString("fnumber"),row.getString(fid));
                }
            }
        }
        return numberIdMap;
    }

    /**
     * 转换EAS数据中维度的id为number
     * @param datas
     * @param dimsources
     * @param idNumberMapFromEas
     */
    public static void convertEasData(List<Map<String,String>> datas,List<String> dimsources,Map<String,Map<String,String>> idNumberMapFromEas){
        // Rewrites each row in place, using "f" plus the dimension code as the column key.
        // Custom-dimension values are split on colons and only the second piece is kept, so
        // "C1:100" becomes "100" and a value without a colon stays as it is. For table-backed
        // dimensions the id is replaced by its number when the map holds a non-empty number;
        // otherwise the id is kept.
        for(Map<String,String> data:datas){ // 行
            for(String dimsource:dimsources){ // 列
                String dimKey = "f"+dimsource;
                String memberValue = data.get(dimKey);
                if(EASDimUpgradeUtils.isCustomDim(dimsource)){ // 自定义
                    String[] strs = memberValue.split(":");
                    if(strs.length>1){
                        data.put(dimKey,strs[1]);
                    }
                }else {
                    if(EasUpgradeConstants.EAS_DIM_TABLE_MAP.containsKey(dimsource)){ //id类型
                        Map<String,String> idNumberMap = idNumberMapFromEas.get(dimsource);
                        if(idNumberMap != null){
                            String number = idNumberMap.get(memberValue);
                            if(StringUtils.isNotEmpty(number)){
                                data.put(dimKey,number);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 根据eas 自定义字段映射表获取自定义字段映射
     * @return key: freffield(自定义字段)
     *          value: fsrcnumber (eas编码)
     */
    private static Map<String,String> getCustomDimSrcNumberMap(Map<String,List<String>> filterParamMap,long easdbid){
        // Maps each custom-dimension key of the filter, other than "f2", to the EAS source number
        // stored for it in the T_MBG_MBGDIM sync table. Keys are upper-cased before the query, and
        // the result is keyed by freffield as stored; convertFilterParamMap reads it back with an
        // upper-cased key. When there are no custom keys, no table check and no query take place.
        Map<String,String> refMap = new HashMap<>(16);
        String table = EASDimUpgradeUtils.getSyncTable(easdbid,"T_MBG_MBGDIM");
        List<String> customDims = new ArrayList<>(10);
        for(Map.Entry<String,List<String>> entry:filterParamMap.entrySet()){
            String field = entry.getKey();
            if(!"f2".equals(field) && EASDimUpgradeUtils.isCustomDim(field)){
                customDims.add(field.toUpperCase());
            }
        }
        if(customDims.size()>0){
            if (!SqlBatchUtils.hasTable(table)) {
                BaseDataSyncImpl sync = new BaseDataSyncImpl();
                sync.startSync(easdbid, table);
            }
            if(!SqlBatchUtils.hasTable(table)){
                throw new KDBizException(ResManager.loadResFormat("数据表检查 - %1 数据表不存在，请检查。","EASTableChecker_1","epm-eb-business",table));
            }
            String queryDimSql = "select fsrcnumber,freffield from " + table+" where freffield in (";
            StringBuilder stringBuilder = new StringBuilder(queryDimSql);
            List<Object> params = new ArrayList<>(customDims.size());
            for(String dim:customDims){
                stringBuilder.append("?").append(",");
                params.add(dim);
            }
            queryDimSql = stringBuilder.substring(0, stringBuilder.length()-1)+")";
            // 执行SQL
            DataSet dataSet = DB.queryDataSet("epm_dataintergation_getNumberIdMapFromEas",DBRoute.of("epm"),queryDimSql,params.toArray());
            if(dataSet!=null){
                while(dataSet.hasNext())
                {
                    Row row = dataSet.next();
                    refMap.put(row.getString("freffield"),row.getString("fsrcnumber"));
                }
            }
        }
        return refMap;
    }

    /**
     * Converts filter values from budget-side numbers into the form the EAS rows carry, the
     * inverse of convertEasData. Each entry's list is replaced while iterating, which
     * Map.Entry.setValue allows. The custom-dimension prefix map is fetched once, before the loop.
     * A null EAS db id, as IDUtils.isNull judges it, leaves the map untouched.
     */
    public static void convertFilterParamMap(Map<String,List<String>> filterParamMap,long easdbid){
        if(IDUtils.isNull(easdbid)){
            return;
        }
        Map<String,String> refMap = getCustomDimSrcNumberMap(filterParamMap,easdbid);
        for(Map.Entry<String,List<String>> entry:filterParamMap.entrySet()){
            String field = entry.getKey();
            List<String> values = entry.getValue();
            List<String> convertValues = new ArrayList<>(values.size());
            // Account values get the "Acc:" prefix, so "1001" becomes "Acc:1001".
            if("f2".equals(field)){
                for(String value:values){
                    convertValues.add("Acc:"+value);
                }
            }else if(EASDimUpgradeUtils.isCustomDim(field)){
                // With a stored source number "C1", value "100" becomes "C1:100"; without one, the
                // value passes through unchanged.
                for(String value:values){
                    String srcNumber = refMap.get(field.toUpperCase());
                    if(StringUtils.isNotEmpty(srcNumber)){
                        convertValues.add(srcNumber+":"+value);
                    }else{
                        convertValues.add(value);
                    }
                }
            }else if(EasUpgradeConstants.EAS_DIM_TABLE_MAP.containsKey(field)){
                // Runs one query per table-backed field; numbers without a matching id are kept as
                // given.
                Map<String,String> numberIdMap = getNumberIdMapFromEas(field,values,easdbid);
                for(String value:values){
                    String id = numberIdMap.get(value);
                    if(StringUtils.isNotEmpty(id)){
                        convertValues.add(id);
                    }else{
                        convertValues.add(value);
                    }
                }
            }
            // A field that matches none of the three branches receives the empty list built above.
            entry.setValue(convertValues);
        }
    }

    /**
     * Finds the model's category numbered "defaultCat", or creates and saves one with a fresh
     * global id, creator and timestamps. The id is set before saving, so both branches can return
     * mapCat.getLong("id").
     */
    public static Long getDefaultMapCat(Long modelId){
        Date now = TimeServiceHelper.now();
        Long userId = UserUtils.getUserId();

        QFilter qFilter = new QFilter("modelid","=",modelId).and(new QFilter("number","=","defaultCat"));
        DynamicObject mapCat = QueryServiceHelper.queryOne("eb_integration_mapcat","id",qFilter.toArray());
        if(mapCat==null){
            mapCat = BusinessDataServiceHelper.newDynamicObject("eb_integration_mapcat");
            mapCat.set("modelid",modelId);
            mapCat.set("id", GlobalIdUtil.genGlobalLongId());
            mapCat.set("number","defaultCat");
            mapCat.set("name", ResManager.loadKDString("默认分类","EASDataIntegrationUtil_1","epm-eb-business"));
            mapCat.set("creator",userId);
            mapCat.set("modifier",userId);
            mapCat.set("createtime",now);
            mapCat.set("modifytime",now);
            SaveServiceHelper.save(new DynamicObject[]{mapCat});
        }
        return mapCat.getLong("id");
    }

    /**
     * Finds or creates the default member map numbered dimNumber + "_default" for the model, filed
     * under the given category. A new map targets the model's epm_dimension record with that
     * number. It gets preset source-to-target rows only for the Metric, Currency, DataType and
     * Version dimensions.
     */
    public static Long getDefaultMemberMapIfEAS(IModelCacheHelper modelCache,String dimNumber,Long defaultMapCat){

        Long modelId = modelCache.getModelobj().getId();
        Date now = TimeServiceHelper.now();
        Long userId = UserUtils.getUserId();

        String integrationMapNumber = dimNumber+"_default";
        QFilter qFilter1 = new QFilter("modelid","=",modelId)
                .and(new QFilter("number","=", integrationMapNumber));
        DynamicObject integrationMap = QueryServiceHelper.queryOne("eb_integration_map","id",qFilter1.toArray());
        if(integrationMap==null){
            integrationMap = BusinessDataServiceHelper.newDynamicObject("eb_integration_map");
            integrationMap.set("id", GlobalIdUtil.genGlobalLongId());
            integrationMap.set("number",integrationMapNumber);
            // The display name is the system dimension's Chinese name followed by "_default".
            integrationMap.set("name", SysDimensionEnum.getEnumByNumber(dimNumber).getChineseName()+"_default");
            integrationMap.set("type","input");

            integrationMap.set("modelid", modelId);
            QFilter qFilter2 = new QFilter("model", "=", modelId);
            qFilter2.and(new QFilter("number","=",dimNumber));
            DynamicObject dimension = BusinessDataServiceHelper.loadSingle("epm_dimension","id",qFilter2.toArray());
            integrationMap.set("tdim", dimension);
            integrationMap.set("creator",userId);
            integrationMap.set("modifier",userId);
            integrationMap.set("createtime",now);
            integrationMap.set("modifytime",now);
            integrationMap.set("mapcat",defaultMapCat);

            DynamicObjectCollection entrys = integrationMap.getDynamicObjectCollection("entryentity");
            // Each call pairs a fixed EAS source number with a target member number. A pair is
            // kept only if the target exists as a leaf member, as checked in
            // addIntegrationMapEntry.
            if(SysDimensionEnum.Metric.getNumber().equals(dimNumber)){
                addIntegrationMapEntry(entrys,"01","Money",modelCache,dimNumber);
            }else if(SysDimensionEnum.Currency.getNumber().equals(dimNumber)){
                addIntegrationMapEntry(entrys,"BB01","CYN",modelCache,dimNumber);
            }else if(SysDimensionEnum.DataType.getNumber().equals(dimNumber)){
                addIntegrationMapEntry(entrys,"BgData","Budget",modelCache,dimNumber);
                addIntegrationMapEntry(entrys,"ActData","Actual",modelCache,dimNumber);
            }else if(SysDimensionEnum.Version.getNumber().equals(dimNumber)){
                addIntegrationMapEntry(entrys,"Ve","ACTUAL",modelCache,dimNumber);
            }

            // The map is saved only when at least one preset row qualified; otherwise the id
            // generated above is returned for an object that was not stored.
            if(entrys.size()>0)
                SaveServiceHelper.save(new DynamicObject[]{integrationMap});
        }
        return integrationMap.getLong("id");
    }

    /**
     * Appends one enabled mapping row when the target number resolves to a leaf member of the
     * dimension; a missing or non-leaf target adds nothing. Both the source name and the target
     * name take the target member's name.
     */
    private static void addIntegrationMapEntry(DynamicObjectCollection entrys,String srcNumber,String tarNumber,IModelCacheHelper modelCache,String dimNumber){
        DynamicObject entry = new DynamicObject(entrys.getDynamicObjectType());
        Member member=modelCache.getMember(dimNumber,null, tarNumber);
        if(member!=null && member.isLeaf()) {
            entry.set("sourcename", member.getName());
            entry.set("sourcenumber", srcNumber);
            entry.set("targetname", member.getName());
            entry.set("targetnumber", tarNumber);
            entry.set("state",Boolean.TRUE);
            entrys.add(entry);
        }
    }

    /**
     * 构建集成数据对象的业务字段集合转form combolist
     * @param newSourceObj
     * @return
     */
    public static List<ComboItem> buildCombListOfSourceObj(DynamicObject newSourceObj, Long easDbId){
        // Reloads the schema by id to read its property entries, then turns each property into a
        // combo item whose value is prop_name. When the EAS label map knows the field, its label
        // is appended after a space: prop_label "Amount" with EAS label "Sales" shows "Amount
        // Sales". A null schema gives an empty list.
        List<ComboItem> itemList = new ArrayList<>(16);
        if(newSourceObj != null){
            newSourceObj = BusinessDataServiceHelper.loadSingle(newSourceObj.getLong("id"),"isc_metadata_schema");
            DynamicObjectCollection props = newSourceObj.getDynamicObjectCollection("prop_entryentity");
            Map<String,String> easFieldLabelMap = getEASFieldLabelMap(props,easDbId);
            for(DynamicObject prop:props){
                String name = prop.getString("prop_label");
                String number = prop.getString("prop_name");
                String labelName = easFieldLabelMap.get(number);
                if(labelName != null){
                    name = name+" "+easFieldLabelMap.getOrDefault(number, name);
                }
                // 字段编码：字段名
                ComboItem item = new ComboItem(new LocaleString(name),number);
                itemList.add(item);
            }
        }
        return itemList;
    }

    /**
     * Collects the prop_name of every property and delegates to the field-list overload. A null or
     * zero EAS db id, as IDUtils.isNotNull judges it, skips the lookup and returns an empty map.
     */
    public static Map<String,String> getEASFieldLabelMap(DynamicObjectCollection props,Long easdbId){
        Map<String,String> easFieldLabelMap = new HashMap<>(props.size());
        if(IDUtils.isNotNull(easdbId)){
            List<String> fields = new ArrayList<>(10);
            for(DynamicObject prop:props){
                String number = prop.getString("prop_name");
                fields.add(number);
            }
            easFieldLabelMap = getEASFieldLabelMap(easdbId,fields);
        }
        return easFieldLabelMap;
    }

    /**
     * Labels fields for display. System-dimension fields take their Chinese name from
     * EAS_EB_DIM_MAP with no query. Custom-dimension fields other than "f2" are looked up in the
     * T_MBG_MBGDIM sync table by their upper-cased code, and the returned code is lower-cased
     * again so the keys match the caller's field names. The table is synced and checked whenever
     * the field list is non-empty, even if it contains no custom field.
     */
    public static Map<String,String> getEASFieldLabelMap(Long easdbid,List<String> fields){
        Map<String,String> refMap = new HashMap<>(16);
        String table = EASDimUpgradeUtils.getSyncTable(easdbid,"T_MBG_MBGDIM");
        if(fields.size()>0){
            if (!SqlBatchUtils.hasTable(table)) {
                BaseDataSyncImpl sync = new BaseDataSyncImpl();
                sync.startSync(easdbid, table);
            }
            if(!SqlBatchUtils.hasTable(table)){
                throw new KDBizException(ResManager.loadResFormat("数据表检查 - %1 数据表不存在，请检查。","EASTableChecker_1","epm-eb-business",table));
            }
            String queryDimSql = "select fname_l1, fname_l2, fname_l3,freffield from " + table+" where freffield in (";
            StringBuilder stringBuilder = new StringBuilder(queryDimSql);
            List<Object> params = new ArrayList<>(fields.size());
            boolean hasCustomDim = false;
            for(String field:fields){
                if(!"f2".equals(field)
                        && EASDimUpgradeUtils.isCustomDim(field)){
                    stringBuilder.append("?").append(",");
                    params.add(field.toUpperCase());
                    hasCustomDim = true;
                }else {
                    SysDimensionEnum sysDimensionEnum = EasUpgradeConstants.EAS_EB_DIM_MAP.get(field);
                    if(sysDimensionEnum != null) refMap.put(field,sysDimensionEnum.getChineseName());
                }
            }
            // The query runs only when at least one placeholder was added, so the IN list is never
            // empty.
            if(hasCustomDim){
                queryDimSql = stringBuilder.substring(0, stringBuilder.length()-1)+")";
                // 执行SQL
                DataSet dataSet = DB.queryDataSet("epm_dataintergation_getNumberIdMapFromEas",DBRoute.of("epm"),queryDimSql,params.toArray());
                if(dataSet!=null){
                    while(dataSet.hasNext())
                    {
                        Row row = dataSet.next();
                        // The label is the localized value that EASUpgradeUtils assembles from the
                        // fname columns of the row.
                        refMap.put(row.getString("freffield").toLowerCase(),EASUpgradeUtils.getLocaleStr(row,"fname").getLocaleValue());
                    }
                }
            }
        }
        return refMap;
    }

    /**
     * Opens the member-map base form as a modal dialog carrying the model id, the lock type and
     * the focused category node. The map info travels as a byte-serialized string, which
     * getOrSelMapInfo deserializes on the opened form. The close callback named "dimenMap"
     * delivers the result back to formPlugin.
     */
    public static void openMemberMapBaseForm(IFormView formView, IFormPlugin formPlugin, DataIntegrationDimMapBaseInfo mapInfo, String focusNodeId, Long modelId, BaseFormLockType lockType){
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_datacollmembmap_base");
        formShowParameter.setShowTitle(Boolean.TRUE);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("ModelId", modelId);
        formShowParameter.setCustomParam("lockType", lockType.getVal());
        formShowParameter.setCustomParam("eb_integration_mapcat", focusNodeId);
        if(mapInfo != null)
            formShowParameter.setCustomParam("MapCatBaseInfo",ObjectSerialUtil.toByteSerialized(mapInfo));
        formShowParameter.setCloseCallBack(new CloseCallBack(formPlugin,"dimenMap"));
        formView.showForm(formShowParameter);
    }

    /**
     * With isSelect true, builds a fresh info object from the current form's type, schemetype,
     * name and number fields. Otherwise it reads back what openMemberMapBaseForm put into the
     * MapCatBaseInfo parameter. Returns null when that parameter is absent or empty.
     */
    public static DataIntegrationDimMapBaseInfo getOrSelMapInfo(boolean isSelect, IFormView formView){
        DataIntegrationDimMapBaseInfo mapBaseInfo = null;
        IDataModel dataModel = formView.getModel();
        if(isSelect){
            mapBaseInfo = new DataIntegrationDimMapBaseInfo();
            mapBaseInfo.setIntegrationType(DataIntegrationType.getTypeByVal((String) dataModel.getValue("type")));
            mapBaseInfo.setSchemeType(IntegrationSchemeType.getTypeByVal((String) dataModel.getValue("schemetype")));
            mapBaseInfo.setName((OrmLocaleValue) dataModel.getValue("name"));
            mapBaseInfo.setNumber((String) dataModel.getValue("number"));
        }else{
            String paramStr = (String) formView.getFormShowParameter().getCustomParam("MapCatBaseInfo");
            if(StringUtils.isNotEmpty(paramStr)){
                mapBaseInfo = (DataIntegrationDimMapBaseInfo) ObjectSerialUtil.deSerializedBytes(paramStr);
            }
        }
        return mapBaseInfo;
    }

    /**
     * Picks the JSON target class from the scheme type: CUSTOM maps to EasSysSetting, EB, GL and
     * BCM to their own setting classes, and anything else to the base class. An empty string
     * yields null for every scheme except CUSTOM, which gets a default EasSysSetting.
     */
    public static SysSettingInfo desSysSetting(String settingStr, IntegrationSchemeType schemeType){
        SysSettingInfo settingInfo = null;
        if(StringUtils.isNotEmpty(settingStr)){
            switch (schemeType){
                case CUSTOM:
                    settingInfo = SerializationUtils.fromJsonString(settingStr,EasSysSetting.class);
                    break;
                case EB:
                    settingInfo = SerializationUtils.fromJsonString(settingStr,EbSysSetting.class);
                    break;
                case GL:
                    settingInfo = SerializationUtils.fromJsonString(settingStr,GlSysSetting.class);
                    break;
                case BCM:
                    settingInfo = SerializationUtils.fromJsonString(settingStr,BcmSysSetting.class);
                    break;
                default:
                    settingInfo = SerializationUtils.fromJsonString(settingStr, SysSettingInfo.class);
                    break;
            }
        }else if(schemeType == IntegrationSchemeType.CUSTOM){
            // 避免空指针异常
            settingInfo = new EasSysSetting();
        }
        return settingInfo;
    }

    /**
     * Turns a setting into a LIKE pattern by replacing the closing brace with '%'. For example,
     * {"dim":5,"view":7} becomes {"dim":5,"view":7%, which also matches stored JSON that continues
     * with further fields. With noIgnoreFields false, useMulBizField and useRefField are dropped,
     * so these flags do not affect the match.
     */
    public static String serSysSetting4Like(SysSettingInfo settingInfo, boolean noIgnoreFields){
        String str = noIgnoreFields ? serSysSetting(settingInfo) : serSysSetting(settingInfo, "useMulBizField", "useRefField");
        if(str != null && str.charAt(str.length()-1) == '}'){
            char[] chars = str.toCharArray();
            chars[chars.length-1] = '%';
            str = new String(chars);
        }
        return str;
    }

    /**
     * 根据 setting对象 getXXX方法映射对应字段的Json字符串
     * @param settingInfo
     * @param ignoreFields 需要忽略的字段名名称集合
     * @return
     */
    public static String serSysSetting(SysSettingInfo settingInfo, String... ignoreFields){
        // Serializes a setting by pairing fields with getters. Every public get or is method
        // except getClass is keyed by its lower-cased name without the prefix, so isUseRefField
        // and a field useRefField meet on "userefield". Only fields declared on the class and its
        // direct superclass are considered, the class's own fields first, and null values are
        // skipped. The LinkedHashMap keeps insertion order, so two settings of the same class with
        // the same leading values produce the same JSON prefix; the LIKE matching in addSysFilter
        // depends on this.
        if(settingInfo == null) return "";
        Method[] methods = settingInfo.getClass().getMethods();
        Field[] fields = settingInfo.getClass().getDeclaredFields();
        Field[] parentFields = settingInfo.getClass().getSuperclass().getDeclaredFields();
        List<Field> allFields = new ArrayList<>(fields.length);
        allFields.addAll(Arrays.asList(fields));
        allFields.addAll(Arrays.asList(parentFields));
        // key ：字段名；value ：值
        Map<String,Object> valMap = new LinkedHashMap<>(16);
        Map<String, Method> fieldGetMethod = new HashMap<>(16);
        for(Method method:methods){
            String methodName = method.getName();
            String fieldName = null;
            if(methodName.startsWith("get")){
                fieldName = methodName.substring(3);
            }else if(methodName.startsWith("is")){
                fieldName = methodName.substring(2);
            }
            if(fieldName != null && !fieldName.equals("Class")){
                fieldGetMethod.put(fieldName.toLowerCase(),method);
            }
        }
        if(ignoreFields != null){
            // Removing a getter drops its field from the output; names are compared in lower case.
            for(String fieldKey:ignoreFields) fieldGetMethod.remove(fieldKey.toLowerCase());
        }
        try{
            for(Field field:allFields){
                Method method = fieldGetMethod.get(field.getName().toLowerCase());
                if(method != null){
                    Object val = method.invoke(settingInfo);
                    if(val != null){
                        valMap.put(field.getName(),val);
                    }
                }
            }
        }catch (IllegalAccessException | InvocationTargetException ex){
            // Reflection failures are rethrown unchecked, so one failing getter aborts the whole
            // serialization.
            throw new RuntimeException(ex);
        }
        return SerializationUtils.toJsonString(valMap);
    }

    /**
     * 根据集成方案获取组名称
     * @param schemeType
     * @return 组名称
     *          是否展示可编辑框
     */
    public static Pair<String,Boolean> getFieldGroupInfoByScheme(IntegrationSchemeType schemeType){
        // Returns the localized title of the business-field group for the scheme and whether the
        // name column is editable. Only CUSTOM turns editing off, and an unknown scheme gets an
        // empty title.
        String groupName;
        boolean setNameEditBox = true;
        switch (schemeType){
            case CUSTOM:
                groupName = ResManager.loadKDString("业务字段","EASDataIntegrationUtil_2","epm-eb-business");
                setNameEditBox = false;
                break;
            case EB:
                groupName = ResManager.loadKDString("预算维度成员","EASDataIntegrationUtil_3","epm-eb-business");
                break;
            case GL:
                groupName = ResManager.loadKDString("业务成员","EASDataIntegrationUtil_4","epm-eb-business");
                break;
            case BCM:
                groupName = ResManager.loadKDString("合并报表维度成员","EASDataIntegrationUtil_5","epm-eb-business");
                break;
            default:
                groupName = "";
                break;
        }
        return new Pair<>(groupName,setNameEditBox);
    }

    /**
     * The scope column is shown only for GL schemes used as input.
     */
    public static boolean showRangeCol(DataIntegrationType type,IntegrationSchemeType schemeType){
        return type == DataIntegrationType.INPUT && schemeType == IntegrationSchemeType.GL;
    }

    /**
     * The business-field column is shown only for EAS settings that enable several business
     * fields.
     */
    public static boolean showBizFieldCol(SysSettingInfo sysSettingInfo){
        return sysSettingInfo instanceof EasSysSetting && ((EasSysSetting) sysSettingInfo).isUseMulBizField();
    }

    /**
     * 根据若干组方案id获取条件id
     * @param schemeIds 若干组方案id的集合
     * @return 若干组条件id的集合
     */
    public static List<List<Long>> getConditionIdsBySchemesGroup(List<Set<Long>> schemeIds){
        // Loads, in one query, every filter condition linked to any scheme of any group. Then, for
        // each group, it keeps the conditions whose scheme set equals the group exactly. For group
        // {1, 2}, a condition on {2, 1} matches, while conditions on {1} or {1, 2, 3} do not. The
        // result lists line up with the input groups, and a group without a match gets an empty
        // list.
        Set<Long> allSchemeIds = new HashSet<>();
        schemeIds.forEach(allSchemeIds::addAll);
        // 所有相关的集成过滤条件对象
        DynamicObject[] objects = BusinessDataServiceHelper.load("eb_integration_query","id,integrationids", new QFilter("integrationids.fbasedataid_id","in",allSchemeIds).toArray());
        // <条件id,<方案id>>
        Map<Long,Set<Long>> conditionSchemeMap = new HashMap<>(16);
        for(DynamicObject obj:objects){
            Long conditionId = obj.getLong("id");
            DynamicObjectCollection integrationObjs = obj.getDynamicObjectCollection("integrationids");
            Set<Long> integrationIdSet = integrationObjs.stream().map(ob->ob.getLong("fbasedataid_id")).collect(Collectors.toSet());
            conditionSchemeMap.put(conditionId,integrationIdSet);
        }
        List<List<Long>> result = new ArrayList<>(16);
        for(Collection<Long> groupSIds : schemeIds){
            // 待查询结果
            List<Long> cIds = new ArrayList<>(16);
            conditionSchemeMap.forEach((cId,sIds)->{
                // Equal sizes plus containsAll amounts to set equality here, because both sides
                // are sets.
                if(groupSIds.size() == sIds.size() && sIds.containsAll(groupSIds)){
                    cIds.add(cId);
                }
            });
            result.add(cIds);
        }
        return result;
    }

    /**
     * 根据条件id获取对应集成方案id
     * @param conditionId 条件id
     * @return 配置方案id集合
     */
    public static List<Long> getSchemeIdsByCondition(Long conditionId){
        // A condition with no linked scheme yields an empty list rather than null.
        return getSchemeIdsByCondition(Collections.singletonList(conditionId)).getOrDefault(conditionId,new ArrayList<>(16));
    }

    /**
     * 根据条件id获取对应集成方案id
     * @param conditionIds 条件id集合
     * @return  <条件id,<配置方案id集合>>
     */
    public static Map<Long,List<Long>> getSchemeIdsByCondition(Collection<Long> conditionIds){
        // The query returns one row per condition-scheme link, and the rows are regrouped here
        // into condition id -> scheme ids.
        Map<Long,List<Long>> result = new HashMap<>(conditionIds.size());
        DynamicObjectCollection objects = QueryServiceHelper.query("eb_integration_query","id,integrationids.fbasedataid_id as integrationid",
                new QFilter("id","in",conditionIds).toArray());
        for(DynamicObject obj : objects){
            Long conditionId = obj.getLong("id");
            Long integrationId = obj.getLong("integrationid");
            result.computeIfAbsent(conditionId,key->new ArrayList<>(16)).add(integrationId);
        }
        return result;
    }


    /**
     * 根据方案id获取对应条件id
     * @param schemeIds 方案id集合
     * @return <条件id>
     */
    public static List<Long> getConditionIdsBySchemes(Collection<Long> schemeIds){
        // Treats the ids as a single group, so only conditions linked to exactly this set of
        // schemes are returned. A Set argument is used directly instead of being copied.
        Set<Long> ids;
        if(schemeIds instanceof Set) ids = (Set<Long>) schemeIds;
        else ids = new HashSet<>(schemeIds);
        return getConditionIdsBySchemesGroup(Collections.singletonList(ids)).get(0);
    }

    /**
     * 根据条件范围构建维度成员映射
     * @param condition
     * @return key ：维度编码；value ：集成成员
     */
    public static Map<String, List<Member>> parserMemberFilter(ExecuteCondition condition){
        // Resolves each filter dimension of the condition into members, combining property and
        // range entries by the model's union-or-intersection setting. Dimensions with replacement
        // members skip resolution and receive the replacements through the final putAll. Any other
        // dimension that resolves to no members aborts with a KDBizException naming that
        // dimension.
        Long modelId = condition.getModelId();
        List<DataIntegrationQuery> dataIntegrationQueryList = condition.getFilters();
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Map<String, List<Member>> dimMemberParamMap = new HashMap<>(16);
        // 是否指定成员
        Map<String, List<Member>> replaceMembers = condition.getReplaceMembers();
        // 成员过滤查询类型设置
        CustomAttributeRelationTypeEnum typeEnum = KdUtils.getCustomAttributeRelationTypeEnum(modelId);
        boolean isUnion = typeEnum == CustomAttributeRelationTypeEnum.union;
        // 成员属性缓存服务
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelId);
        for(DataIntegrationQuery dataIntegrationQuery : dataIntegrationQueryList){
            // 维度编码
            String dimNumber = dataIntegrationQuery.getDimNumber();
            // 若有指定成员，直接赋值
            if(replaceMembers.containsKey(dimNumber)) continue;
            List<Member> memberList = parserMemberFilter(modelCache,memberPropCache,isUnion,dataIntegrationQuery,dataIntegrationQuery.getViewId());
            // 没有成员则抛出错误信息
            if(memberList.isEmpty()) {
                throw new KDBizException(ResManager.loadResFormat("%1维度不含成员，请检查过滤条件范围。","DataIntegrationDataService_15","epm-eb-business",dimNumber));
            }
            dimMemberParamMap.put(dimNumber, memberList);
        }
        dimMemberParamMap.putAll(replaceMembers);
        return dimMemberParamMap;
    }

    /**
     * 根据维度构建成员条件
     * @param modelCache 缓存服务
     * @param memberPropCache 属性服务
     * @param isUnion 是否使用或关系
     * @param dataIntegrationQuery 当前维度过滤条件
     * @param viewId
     * @return 当前维度成员条件集合
     */
    public static List<Member> parserMemberFilter(IModelCacheHelper modelCache, MemberPropCache memberPropCache, boolean isUnion, DataIntegrationQuery dataIntegrationQuery,Long viewId){
        // key :成员id ； value ：成员信息
        Map<Long, Member> memberMap = new HashMap<>(10);
        Map<Long, Member> memberByProp = new HashMap<>(16);
        List<Member> resultList = new ArrayList<>(16);
        // Collects members for one dimension from two kinds of entries. Property entries add the
        // members that carry the property value. Range entries add the members covered by the
        // member number and the scope, which is parsed as an integer. Both maps are keyed by
        // member id, so an overlap counts once. A null query returns an empty list.
        if(dataIntegrationQuery != null){
            String dimNumber = dataIntegrationQuery.getDimNumber();
            Dimension dimension = modelCache.getDimension(dimNumber);
            List<DataIntegrationMemberPojo> dataIntegrationMemberPojoList = dataIntegrationQuery.getDataIntegrationMemberPojoList();
            boolean hasProp = false, hasRange = false;
            for(DataIntegrationMemberPojo memberObj : dataIntegrationMemberPojoList){
                if(memberObj.isProperty()){
                    hasProp = true;
                    List<Member> members = memberPropCache.getMembersByPropValues(dimension.getId(), viewId, memberObj.getMemberIdLong());
                    if(members != null) members.forEach(member -> memberByProp.put(member.getId(),member));
                }else{
                    hasRange = true;
                    // 根据维度编码、视图、成员编码及范围查询到成员编码
                    List<Member> members = modelCache.getMember(dimNumber, viewId,memberObj.getMemberNumberString(),Integer.parseInt(memberObj.getScopeString()));
                    if(members != null) members.forEach(member -> memberMap.put(member.getId(),member));
                }
            }
            // Union mode merges both sets; otherwise, when both kinds are present, their
            // intersection is taken. Ranges {1, 2, 3} with properties {2, 3, 4} give {1, 2, 3, 4}
            // in union mode and {2, 3} otherwise. When only one kind is present, that kind is used
            // alone. Result order follows HashMap iteration.
            if(isUnion){
                memberMap.putAll(memberByProp);
                resultList.addAll(memberMap.values());
            }else{
                if(hasProp && hasRange){
                    memberMap.forEach((memberId,member)->{
                        if(memberByProp.containsKey(memberId)){
                            resultList.add(member);
                        }
                    });
                }else if(hasRange){
                    resultList.addAll(memberMap.values());
                }else{
                    resultList.addAll(memberByProp.values());
                }
            }
        }
        return resultList;
    }

    /**
     * 获取执行进度
     * @param actionId 动作id
     * @return 进度，当返回为100时将完成执行 动作
     */
    public static int getExecProgress(Long actionId){
        // Progress is the share of log rows that are neither waiting nor running, floored by
        // integer division. For example, 8 rows with 3 still waiting or running give 5 * 100 / 8 =
        // 62. No logs, or a null list, count as finished and give 100; otherwise 100 requires
        // every row to be finished.
        List<EbIntegrationLog> logPjs = IntegrationLogHelper.getLogPjByAction(actionId);
        int progress;
        if(logPjs == null || logPjs.isEmpty()){
            progress = 100;
        }else{
            int endCount = logPjs.size();
            for(EbIntegrationLog log : logPjs){
                if(IntegrationExecStatus.WAIT.getVal().equals(log.getStatusStr()) || IntegrationExecStatus.ING.getVal().equals(log.getStatusStr())){
                    endCount --;
                }
            }
            progress = endCount * 100 / logPjs.size();
        }
        return progress;
    }

    /**
     * Gathers the distinct non-empty member-map ids referenced by any member map of any
     * dimension-map group and loads them. A null integration gives an empty map.
     */
    public static Map<Long, MemberMapPPO> loadRefMemberMap(AbstractDataIntegration dataIntegration){
        if(dataIntegration != null){
            Set<Long> memberMapIds = new HashSet<>(16);
            List<IntegrationDimMapGroup> dimMapGroups = dataIntegration.getDimMapGroups();
            dimMapGroups.forEach(group -> group.getMemberMaps().forEach( map ->{
                if(IDUtils.isNotEmptyLong(map.getDimmembmapid())){
                    memberMapIds.add(map.getDimmembmapid());
                }
            }));
            return getMemberMapObj(memberMapIds);
        }
        return new HashMap<>(16);
    }

    /**
     * <映射对象id,映射对象>
     * @param mapIds 映射对象id
     * @return
     */
    public static Map<Long, MemberMapPPO> getMemberMapObj(Set<Long> mapIds){
        // Loads all maps in one call and wraps each as a MemberMapPPO keyed by id. A null or empty
        // id set returns an empty map without querying.
        Map<Long, MemberMapPPO> result = new HashMap<>();
        if(CollectionUtils.isNotEmpty(mapIds)){
            DynamicObject[] mapObjs = BusinessDataServiceHelper.load(mapIds.toArray(), EntityMetadataCache.getDataEntityType("eb_integration_map"));
            if(mapObjs != null){
                for(DynamicObject obj : mapObjs){
                    Long id = obj.getLong("id");
                    result.put(id, MemberMapPPO.of(obj));
                }
            }
        }
        return result;
    }

    /**
     * Reads the id, number and end date of the requested GL periods. Try-with-resources closes the
     * DataSet even if building a row fails.
     */
    public static List<GlPeriod> loadGlPeriodObj(Collection<Long> periodIds){
        List<GlPeriod> result = new ArrayList<>(periodIds.size());
        try(DataSet dataSet = QueryServiceHelper.queryDataSet("loadGlPeriodObj",
                GlBizFieldType.PERIOD.getFieldFormKey(),
                "id,number,enddate",
                new QFilter("id","in",periodIds).toArray(),
                null)){
            for(Row row : dataSet){
                result.add(new GlPeriod(
                        row.getLong("id"),
                        row.getString("number"),
                        row.getDate("enddate")
                ));
            }
        }
        return result;
    }

    /**
     * Returns id -> number for the base data behind a GL field type. Organizations can be served
     * from ThreadCache under one key per cost view. On a cache miss the loader calls this method
     * with caching off, so later calls in the same thread for the same view can reuse the first
     * result. A null form key from getGlBaseDataAndFilters gives an empty map.
     */
    public static Map<Long,String> queryGlDataIdNumberMap(GlBizFieldType fieldType,Object glObj,Long costView,boolean loadOrgFromCache){
        Map<Long,String> idNumberMap;
        if(fieldType == GlBizFieldType.ORG && loadOrgFromCache){
            idNumberMap = (Map<Long,String>) ThreadCache.get("gl_org_idNum_" + costView,()->queryGlDataIdNumberMap(fieldType,glObj,costView,false));
        }else {
            idNumberMap = new HashMap<>(16);
            Pair<String,QFilter> glBaseDataAndFilters = getGlBaseDataAndFilters(fieldType,glObj,costView);
            String formKey = glBaseDataAndFilters.p1;
            if(formKey != null){
                QFilter qFilter = glBaseDataAndFilters.p2;
                BasedataEntityType dataEntityType = (BasedataEntityType) MetadataServiceHelper.getDataEntityType(formKey);
                String numberP = dataEntityType.getNumberProperty();
                String selFields;
                // The org structure row holds the org as a reference, so its number and id are
                // aliased to the number property name and to "id", and the loop below reads them
                // like any other form.
                if(formKey.equals("bos_org_structure")){
                    selFields = "org.number as " + numberP + ", org.id as id";
                }else{
                    selFields = numberP + ",id";
                }
                try(DataSet dataSet = QueryServiceHelper.queryDataSet("getGlBasedataRows",formKey,
                        selFields,
                        qFilter == null ? null : new QFilter[]{qFilter},
                        null)){
                    for(Row row : dataSet){
                        idNumberMap.put(row.getLong("id"),row.getString(numberP));
                    }
                }
            }
        }
        return idNumberMap;
    }

    /**
     * Returns parent number -> numbers of its descendants for the given parents. Accounts are
     * handled by queryGlAcctChildNumMap, which selects parents by sourceIds and keys them by
     * "number,org". Other forms use a stored long-number property when one exists and fall back to
     * parent pointers. An empty parent set or a null form key yields an empty map.
     */
    public static Map<String,List<String>> queryGlAllChildNumber(Set<String> parentNumbers, Set<Long> sourceIds, GlBizFieldType fieldType, Long glObj, Long costView){
        Map<String,List<String>> result = new HashMap<>(16);
        if(CollectionUtils.isNotEmpty(parentNumbers)){
            Pair<String,QFilter> glBaseDataAndFilters = getGlBaseDataAndFilters(fieldType,glObj,costView);
            String formKey = glBaseDataAndFilters.p1;
            if(formKey != null){
                QFilter qFilter = glBaseDataAndFilters.p2;
                if(fieldType == GlBizFieldType.ACCOUNT){
                    queryGlAcctChildNumMap(result,sourceIds,qFilter);
                }else{
                    // Organizations are read through the structure form, restricted to one fixed
                    // view value, instead of through the org form itself.
                    if(formKey.equals("bos_org")){
                        formKey = "bos_org_structure";
                        qFilter = new QFilter("view","=",15);
                    }
                    BasedataEntityType dataEntityType = (BasedataEntityType) MetadataServiceHelper.getDataEntityType(formKey);
                    if(dataEntityType != null){
                        String numberP = dataEntityType.getNumberProperty();
                        DynamicProperty longNumberP = dataEntityType.getProperty("longnumber");
                        DynamicProperty parentP = dataEntityType.getProperty("parent");
                        if(parentP == null) parentP = dataEntityType.getProperty("parentid");
                        if("bos_org_structure".equals(formKey)){
                            numberP = "org.number";
                        }
                        // 优先使用长编码解析
                        if(longNumberP != null && !longNumberP.isDbIgnore()){
                            // The long-number path needs a single pass. Each row's long number is
                            // parsed backwards, and the separator detected on the first parsable
                            // row is reused for all later rows.
                            String longNumKey = longNumberP.getName();
                            try(DataSet dataSet = QueryServiceHelper.queryDataSet("getGlBasedataRows",formKey,
                                    numberP + "," + longNumKey,
                                    qFilter == null ? null : new QFilter[]{qFilter},
                                    null)){
                                // 长编码分隔符
                                Character splitKey = null;
                                // Accepts a segment only when it is one of the requested parents,
                                // and files the child under it. Returning true stops parsing that
                                // row, so a child is filed only under its nearest requested
                                // ancestor.
                                BiFunction<String,String,Boolean> pNumConsumer = (number1,pNumber)->{
                                    if(parentNumbers.contains(pNumber)){
                                        result.computeIfAbsent(pNumber,key->new LinkedList<>()).add(number1);
                                        return true;
                                    }
                                    return false;
                                };
                                for(Row row : dataSet){
                                   String number = row.getString(numberP);
                                   String longNumber = row.getString(longNumKey);
                                   splitKey = parserParentNums(number,longNumber,splitKey,pNumConsumer);
                                }
                            }
                        }else if(parentP != null && StringUtils.isNotEmpty(parentP.getAlias())){
                            // The parent-pointer path needs a parent field with a database alias.
                            // Every row is loaded into id -> (parent id, number) before any
                            // walking starts, because ancestors may appear later in the result.
                            String parentKey = parentP.getName();
                            // id -> (父id, 编码)
                            Map<Long,Pair<Long,String>> idPidMap = new HashMap<>();
                            try(DataSet dataSet = QueryServiceHelper.queryDataSet("getGlBasedataRows",formKey,
                                    "id," + numberP + "," + parentKey,
                                    qFilter == null ? null : new QFilter[]{qFilter},
                                    null)){
                                for(Row row : dataSet){
                                    String number = row.getString(numberP);
                                    Long id = row.getLong("id");
                                    Long pId = row.getLong(parentKey);
                                    idPidMap.put(id,new Pair<>(pId,number));
                                }
                            }
                            // Walks up at most 20 levels from each node and files the node under
                            // every requested ancestor it passes; the limit also ends walks
                            // through cyclic parent links. With C under B under A and parents {A,
                            // B}, C is filed under both B and A, and B under A.
                            idPidMap.forEach((id,numbPidMap)->{
                                // 深度限制20
                                int deep = 0;
                                String number = numbPidMap.p2;
                                Pair<Long,String> pMap = idPidMap.get(numbPidMap.p1);
                                while (deep < 20 && pMap!=null){
                                    if(parentNumbers.contains(pMap.p2)){
                                        result.computeIfAbsent(pMap.p2,key->new LinkedList<>()).add(number);
                                    }
                                    pMap = idPidMap.get(pMap.p1);
                                    deep++;
                                }
                            });
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Builds account descendants by id. Every account under the filter is loaded as id -> parent
     * id, and each account walks up at most 20 levels, being filed under every ancestor contained
     * in parentIds. A second query fetches the number and creating-org number for every parent and
     * child involved. The result is then re-keyed by "number,orgnumber" strings.
     */
    private static void queryGlAcctChildNumMap(Map<String, List<String>> result, Set<Long> parentIds, QFilter qFilter) {
        String formKey = GlBizFieldType.ACCOUNT.getFieldFormKey();
        // id-pId
        Map<Long,Long> accountInfoMap = new HashMap<>();
        DynamicObjectCollection objects = QueryServiceHelper.query(formKey,
                "id,parent",
                qFilter == null ? null : new QFilter[]{qFilter});
        for(DynamicObject obj : objects){
            Long id = obj.getLong("id");
            Long pId = obj.getLong("parent");
            accountInfoMap.put(id,pId);
        }
        // key 父id，val 下级id
        Map<Long,List<Long>> resultIds = new HashMap<>(16);
        accountInfoMap.forEach((_id,_pId)->{
            int deep = 0;
            while (deep < 20 && _pId != null){
                if(parentIds.contains(_pId)){
                    resultIds.computeIfAbsent(_pId,key->new LinkedList<>()).add(_id);
                }
                _pId = accountInfoMap.get(_pId);
                deep++;
            }
        });
        if(resultIds.size() > 0){
            Map<Long,String> allChildIdNumMap = new HashMap<>(16);
            resultIds.forEach((parentId,ids)->{
                // Null placeholders collect the id set for the second query; an id that query does
                // not return keeps a null value.
                allChildIdNumMap.put(parentId,null);
                ids.forEach(childId->{
                    allChildIdNumMap.put(childId,null);
                });
            });
            objects = QueryServiceHelper.query(formKey,
                    "id,number,createorg.number as orgnumber",
                    new QFilter("id","in",allChildIdNumMap.keySet()).toArray());
            for(DynamicObject obj : objects){
                Long id = obj.getLong("id");
                // The "number,orgnumber" form matches the keys that parserMemberMap builds from
                // sourcenumber and acctorgnumber, for example "1001,ORG1".
                allChildIdNumMap.put(id,obj.getString("number")+","+obj.getString("orgnumber"));
            }

            resultIds.forEach((parentId,ids)->{
                String parentAOStr = allChildIdNumMap.get(parentId);
                List<String> childAOStrList = new ArrayList<>(ids.size());
                ids.forEach(childId->{
                    childAOStrList.add(allChildIdNumMap.get(childId));
                });
                result.put(parentAOStr,childAOStrList);
            });
        }
    }

    /**
     * 解析父节点编码，统计最后一层子节点
     * @param number
     * @param longNumber 需要为起始字符正序长编码
     * @param splitKey 长编码分隔符
     * @return 长编码分隔符
     */
    private static Character parserParentNums(String number,String longNumber,Character splitKey,BiFunction<String,String,Boolean> pNumConsumer){
        // Parses a long number such as "01.0101.010101" with number "010101". The separator is
        // read just before the number suffix, at index 14 - 6 - 1 = 7 (a dot), and is remembered
        // for later rows. Scanning left from index 6, the segment "0101" is offered first; if it
        // is not a requested parent, "01" is offered next. An empty value, or a number that is not
        // shorter than the long number, changes nothing and returns the separator as it came in.
        if(StringUtils.isNotEmpty(number) && StringUtils.isNotEmpty(longNumber) && number.length() < longNumber.length()){
            int lastIndex = longNumber.length() - number.length() - 1;
            if(splitKey == null){
                // 为分隔符的位置
                splitKey = longNumber.charAt(lastIndex);
            }
            final char sKey = splitKey;
            StringBuilder sb = new StringBuilder();
            // 编码分隔符之前的位置
            int index = lastIndex - 1;
            while (index >= 0){
                char word = longNumber.charAt(index);
                if(word == sKey){
                    // The segment was collected right to left, so it is reversed before being
                    // offered. The buffer is then reset for the next segment.
                    boolean isReturn = pNumConsumer.apply(number,sb.reverse().toString());
                    sb.setLength(0);
                    if(isReturn){
                        break;
                    }
                }else {
                    sb.append(word);
                }
                index--;
            }
            // 最前面一节编码也要算一层
            if(sb.length()>0){
                pNumConsumer.apply(number,sb.reverse().toString());
            }
        }
        return splitKey;
    }

    public static Pair<String,QFilter> getGlBaseDataAndFilters(GlBizFieldType fieldType,Object glObj,Long costView){
        Pair<String,QFilter> glBaseDataAndFilters;
        // Known GL field types other than DIMENSION use their own form key, filtered by cost view
        // (ORG), account table (ACCOUNT) or period type (PERIOD); any other type gets no filter.
        // For DIMENSION or a null type, glObj is treated as an assist-type number when it is a
        // String and as an id otherwise, and it is resolved through bd_asstacttype.
        if(fieldType != GlBizFieldType.DIMENSION && fieldType != null){
            QFilter qFilter = null;
            String formKey = fieldType.getFieldFormKey();
            switch (fieldType){
                case ORG:
                    qFilter = new QFilter("view","=",costView);
                    break;
                case ACCOUNT:
                    qFilter = new QFilter("accounttable","=",glObj);
                    break;
                case PERIOD:
                    qFilter = new QFilter("periodtype","=",glObj);
            }
            glBaseDataAndFilters = new Pair<>(formKey,qFilter);
        }else{
            QFilter filter = glObj instanceof String ? new QFilter("number","=",glObj) : new QFilter("id","=",glObj);
            DynamicObject asstactType = QueryServiceHelper.queryOne("bd_asstacttype","valuetype,assistanttype,valuesource.id,filtercondition_tag",new QFilter[]{filter});
            glBaseDataAndFilters = getGlBaseDataAndFilters(asstactType);
        }
        return glBaseDataAndFilters;
    }

    /**
     * Value type "2" points at assistant data filtered by group. Value type "1" points at the
     * base-data entity named by valuesource.id. That entity is restricted by status when it has a
     * status field, and by the assist type's saved flex filter when one is present. Any other
     * value type, or a null record, returns (null, null), which callers treat as nothing to query.
     */
    public static Pair<String,QFilter> getGlBaseDataAndFilters(DynamicObject asstactType){
        String formKey = null;
        QFilter filter = null;
        if(asstactType != null){
            String dimValueType = asstactType.getString("valuetype");
            if("2".equals(dimValueType)){
                long groupId = asstactType.getLong("assistanttype");
                filter = new QFilter("group","=",groupId);
                formKey = "bos_assistantdata_detail";
            }else if("1".equals(dimValueType)){
                String entityName = asstactType.getString("valuesource.id");
                if(StringUtils.isNotEmpty(entityName)){
                    MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
                    DynamicProperty statusProp = entityType.getProperty("status");
                    if(statusProp != null){
                        // 基础资料需要增加状态为有效的过滤条件
                        filter = new QFilter("status","=","C");
                    }
                    String conditionStr = asstactType.getString("filtercondition_tag");
                    if(StringUtils.isNotEmpty(conditionStr)){
                        FlexBDValueCondition valueCondition = SerializationUtils.fromJsonString(conditionStr, FlexBDValueCondition.class);
                        FilterBuilder filterBuilder = new FilterBuilder(entityType,valueCondition.getFilterCondition(),true);
                        filterBuilder.buildFilter(true);
                        if(filterBuilder.getQFilters() != null){
                            // When no status filter exists yet, a constant-true filter serves as
                            // the base for the AND.
                            if(filter== null) filter = new QFilter("1","=","1");
                            filter.and(filterBuilder.getQFilter());
                        }
                    }
                    formKey = entityName;
                }
            }
        }
        return new Pair<>(formKey,filter);
    }

    /**
     * The model and dimension filters are always added; the cslscheme filter is added only for a
     * non-empty view id.
     */
    public static List<QFilter> getBcmDimFilters(Long modelId,Long dimId,Long viewId){
        List<QFilter> qFilters = new ArrayList<>(2);
        qFilters.add(new QFilter("model","=",modelId));
        qFilters.add(new QFilter("dimension","=",dimId));
        if(IDUtils.isNotEmptyLong(viewId)){
            qFilters.add(new QFilter("cslscheme","=",viewId));
        }
        return qFilters;
    }

    /**
     * 根据集成方案过滤条件，计算出对应维度的成员集合
     * @param dataIntegration
     * @param modelCacheHelper
     * @param globalContext
     * @return 需要追加的成员过滤条件
     */
    public static Map<String, List<Member>> parserMemberFilter(AbstractDataIntegration dataIntegration, IModelCacheHelper modelCacheHelper, IntegrationContext globalContext){
        // Computes the member list for every range of an integration. CONDITION ranges take the
        // members passed in the global context. Other ranges evaluate their own property and range
        // conditions with the same union-or-intersection rule as the single-dimension overload.
        // When permission filtering is on, output uses read permission and input uses write
        // permission. A dimension whose result stays null is left out, while empty results are
        // collected and reported together in one KDBizException.
        Map<String, List<Member>> memberFilters = new HashMap<>();
        if(dataIntegration != null){
            // 是否执行成员权限过滤
            boolean filterPerm = globalContext.getExecuteCondition().isFilterMemberPerm();
            Long bizModelId = dataIntegration.getBizModelId();
            Long modelId = modelCacheHelper.getModelobj().getId();
            CustomAttributeRelationTypeEnum typeEnum = KdUtils.getCustomAttributeRelationTypeEnum(modelId);
            boolean isUnion = typeEnum == CustomAttributeRelationTypeEnum.union;
            Map<String, List<Member>> globalMemberFilters = globalContext.getMemberFilters();
            List<IntegrationRange> integrationRanges = dataIntegration.getIntegrationRanges();
            DimMembPermType permType = globalContext.getExecuteCondition().isOut() ? DimMembPermType.READ : DimMembPermType.WRITE;
            Map<String, Long> viewIds = modelCacheHelper.getViewsByDataSet(dataIntegration.getDatasetid());
            List<String> emptyDims = new ArrayList<>(16);
            MemberPropCache propCache = MemberPropCacheService.getOrCreate(modelId);
            for(IntegrationRange range : integrationRanges){
                List<Member> members = null;
                Long datasetId = dataIntegration.getDatasetid();
                String dimNumber = range.getDimNumber();
                Long dimId = modelCacheHelper.getDimension(dimNumber).getId();
                Long viewId = viewIds.get(range.getDimNumber());
                if(range.getGetValType() == DataIntegrationGetValType.CONDITION){
                    members = globalMemberFilters.get(dimNumber);
                    if(members != null && members.size() > 0){
                        // 成员带视图时取成员的视图
                        Member member = members.get(0);
                        // If the first supplied member carries a view, that view replaces the
                        // dataset's view for the permission lookup and member resolution below.
                        if((Object) member instanceof ViewMember){
                            viewId = ((ViewMember) (Object) member).getViewId();
                        }
                    }
                    // Account members that belong to a dataset other than the integration's are
                    // dropped.
                    if(members != null && SysDimensionEnum.Account.getNumber().equals(range.getDimNumber())){
                        members = members.stream().filter(member -> datasetId.equals(member.getDatasetId())).collect(Collectors.toList());
                    }
                }else{
                    members = new ArrayList<>(16);
                    // 维度内成员
                    Map<Long, Member> rangeMembers = new HashMap<>(16);
                    Map<Long, Member> propMembers = new HashMap<>(16);
                    boolean hasProp = false, hasRange = false;
                    for(MemberCondition condition : range.getRangeMembers()){
                        // Each condition supplies its own view, so after the loop viewId holds the
                        // view of the last condition, and that view is used for permissions.
                        viewId = IDUtils.toLong(condition.getViewId());
                        if(condition.isProp()){
                            hasProp = true;
                            List<Member> memberList = propCache.getMembersByPropValues(dimId,viewId,IDUtils.toLong(condition.getId()));
                            memberList.forEach(member -> propMembers.put(member.getId(),member));
                        }else{
                            hasRange = true;
                            List<Member> memberList = modelCacheHelper.getMember(range.getDimNumber(), viewId, condition.getNumber(),Integer.parseInt(condition.getRange()));
                            memberList.forEach(member -> rangeMembers.put(member.getId(),member));
                        }
                    }
                    if(isUnion){
                        rangeMembers.putAll(propMembers);
                        members.addAll(rangeMembers.values());
                    }else{
                        if(hasProp && hasRange){
                            for (Map.Entry<Long, Member> memberEntry : rangeMembers.entrySet()) {
                                if (propMembers.containsKey(memberEntry.getKey()))
                                    members.add(memberEntry.getValue());
                            }
                        } else if (hasRange){
                            members.addAll(rangeMembers.values());
                        } else{
                            members.addAll(propMembers.values());
                        }
                    }
                }
                if(filterPerm){
                    // A null permission set means no restriction. When the range produced no list
                    // at all, the permitted members themselves become the list, resolved in the
                    // chosen view, and ids the cache does not know are skipped.
                    Set<Long> permMembIds = DimMembPermHelper.getPermMembIds(dimNumber, modelId, bizModelId, viewId, permType,true);
                    if(permMembIds != null){
                        if(members == null){
                            members = new ArrayList<>(permMembIds.size());
                            for(Long memberId : permMembIds){
                                Member member = modelCacheHelper.getMember(dimNumber,viewId,memberId);
                                if(member != null) members.add(member);
                            }
                        }else{
                            members = members.stream().filter(member -> permMembIds.contains(member.getId())).collect(Collectors.toList());
                        }
                    }
                }
                if(members != null){
                    if(members.isEmpty()) emptyDims.add(dimNumber);
                    memberFilters.put(range.getDimNumber(),members);
                }
            }
            if(emptyDims.size() > 0) {
                throw new KDBizException(ResManager.loadResFormat("%1维度不含成员，请检查过滤条件范围。","DataIntegrationDataService_15","epm-eb-business",String.join(",",emptyDims)));
            }
        }
        return memberFilters;
    }

    /**
     * Turns the enabled rows of a member map into lookups. GL input maps produce one map under the
     * key "". Its source keys include the descendants of ranged sources, each mapped to (target
     * number, null). All other schemes give one map per business-field column, source number ->
     * (target number, target name). When the source setting uses a reference field, each key is
     * the source value and the assist value joined by a fixed separator string.
     */
    public static Map<String, Map<String, Pair<String,String>>> parserMemberMap(DynamicObject memberMapObj, DataIntegrationType type, IntegrationSchemeType scheme, SysSettingInfo sourceSetting){
        DynamicObjectCollection memberMapRows = memberMapObj.getDynamicObjectCollection("entryentity");
        Map<String, Map<String, Pair<String,String>>> allMemberMap = new HashMap<>(16);
        if(showRangeCol(type,scheme)){
            // Only the sources of enabled rows whose scope is not ONLY need their descendants, so
            // only those are sent to queryGlAllChildNumber.
            Set<String> sourcesVal = new HashSet<>(memberMapRows.size());
            Set<Long> sourceIds = new HashSet<>(16);
            String rangeVal_only = String.valueOf(RangeEnum.ONLY.getIndex());
            for(DynamicObject row : memberMapRows){
                if(row.getBoolean("state")){
                    String range = row.getString("scope");
                    if (!rangeVal_only.equals(range)){
                        String sourceNumber = row.getString("sourcenumber");
                        sourcesVal.add(sourceNumber);
                        sourceIds.add(row.getLong("sourceid"));
                    }
                }
            }
            // 同一源编码有多个映射时，优先取子成员较少的上级，其次按范围大小判断。
            Map<String,ThreeTuple<String,String,Integer>> _mMap = new HashMap<>(16);
            Map<String,List<String>> allChildMap = null;
            if(scheme == IntegrationSchemeType.GL && sourceSetting instanceof GlSysSetting){
                GlSysSetting glSysSetting = (GlSysSetting) sourceSetting;
                allChildMap = queryGlAllChildNumber(sourcesVal, sourceIds,
                        GlBizFieldType.getTypeByFieldKey(glSysSetting.getBizField()),
                        glSysSetting.getGlObj(),
                        glSysSetting.getCostView());
            }
            // Without GL settings no descendants are known, so only each row's own source is
            // mapped.
            if(allChildMap == null){
                allChildMap = new HashMap<>(16);
            }
            String sourceValNum, refValNum, targetValNum, refObjNumber, refObjNumber1;
            Integer range;
            for(DynamicObject row : memberMapRows){
                if(row.getBoolean("state")){
                    sourceValNum = row.getString("sourcenumber");
                    refValNum = row.getString("assistnumber");
                    targetValNum = row.getString("targetnumber");
                    refObjNumber = row.getString("acctorgnumber");
                    refObjNumber1 = row.getString("refacctorgnumber");
                    // Account rows carry an org number, which is appended to the source, so "1001"
                    // with org "ORG1" becomes "1001,ORG1". This matches the keys of the account
                    // child map.
                    if(StringUtils.isNotEmpty(refObjNumber)){
                        sourceValNum = sourceValNum + "," + refObjNumber;
                    }
                    if(StringUtils.isNotEmpty(refObjNumber1)){
                        refValNum = refValNum + "," + refObjNumber1;
                    }

                    range = row.getInt("scope");
                    // ONLY and ALL rows map the source itself; rows with any other scope map only
                    // its descendants.
                    if(range == RangeEnum.ONLY.getIndex() || range == RangeEnum.ALL.getIndex()){
                        if (sourceSetting.isUseRefField()) {
                            putMemberMapByLevel(_mMap,sourceValNum + "\u3002.&.\u3002" + refValNum,targetValNum,sourceValNum,range,allChildMap);
                        }
                        else {
                            putMemberMapByLevel(_mMap,sourceValNum,targetValNum,sourceValNum,range,allChildMap);
                        }
                    }
                    // 此处不处理仅当前的情况
                    if(range != RangeEnum.ONLY.getIndex()){
                        // Every descendant inherits this row's target. The row's source is passed
                        // as the parent that putMemberMapByLevel uses to settle conflicts.
                        List<String> allChildNumbers = allChildMap.get(sourceValNum);
                        if(allChildNumbers != null){
                            for(String childNum : allChildNumbers){
                                if (sourceSetting.isUseRefField()) {
                                    putMemberMapByLevel(_mMap,childNum + "\u3002.&.\u3002" + refValNum,targetValNum,sourceValNum,range,allChildMap);
                                }
                                else {
                                    putMemberMapByLevel(_mMap,childNum,targetValNum,sourceValNum,range,allChildMap);
                                }
                            }
                        }
                    }
                }
            }
            // The parent and the priority were needed only to settle conflicts and are dropped
            // here; GL mappings carry no target name.
            final Map<String,Pair<String,String>> mMap = new HashMap<>(16);
            if(_mMap.size() > 0){
                _mMap.forEach((sourceKey,val)->{
                    mMap.put(sourceKey,new Pair<>(val.item1,null));
                });
            }
            allMemberMap.put("",mMap);
        }else{
            String sourceField,sourceVal,refVal,targetVal,targetName;
            for(DynamicObject row : memberMapRows){
                if(row.getBoolean("state")){
                    sourceField = row.getString("bizfieldcol");

                    // Rows are grouped by their business-field column, and a later row with the
                    // same key replaces an earlier one.
                    Map<String, Pair<String,String>> mMap = allMemberMap.computeIfAbsent(sourceField, key-> new HashMap<>(16));
                    sourceVal = row.getString("sourcenumber");
                    refVal = row.getString("assistnumber");
                    targetVal = row.getString("targetnumber");
                    targetName = row.getString("targetname");
                    if (sourceSetting.isUseRefField()) {
                        mMap.put(sourceVal + "\u3002.&.\u3002" + refVal ,new Pair<>(targetVal,targetName));
                    }
                    else {
                        mMap.put(sourceVal,new Pair<>(targetVal,targetName));
                    }
                }
            }
        }
        return allMemberMap;
    }

    /**
     * 根据范围整理成员映射
     * @param memberMap 成员映射
     * @param sourceVal 源编码
     * @param targetVal 映射目标值
     * @param pNumber 父节点编码
     * @param priority 范围，简单的数字大小判断
     * @param allChildMap 全部子节点编码
     */
    private static void putMemberMapByLevel(Map<String,ThreeTuple<String,String,Integer>> memberMap,
                                     String sourceVal,
                                     String targetVal,
                                     String pNumber,
                                     Integer priority,
                                     Map<String,List<String>> allChildMap){
        // Decides which mapping a source key keeps. The first candidate is stored. A later one
        // replaces it if its parent has fewer known descendants, or the same count and a smaller
        // scope value. For example, a key reached through parent "10" with 30 descendants is
        // replaced by one reached through "100" with 5, but not by one through "1" with 80.
        // Sources of ONLY rows were not queried for descendants, so their count is normally 0,
        // which makes them win over inherited mappings.
        ThreeTuple<String, String, Integer> tValAndPnumb = memberMap.get(sourceVal);
        if(tValAndPnumb == null){
            memberMap.put(sourceVal,new ThreeTuple<>(targetVal,pNumber,priority));
        }else{
            String prePNumber = tValAndPnumb.item2;
            Integer prePriority = tValAndPnumb.item3;
            List<String> prePChild = allChildMap.get(prePNumber);
            List<String> pChild = allChildMap.get(pNumber);
            int size1 = prePChild == null ? 0 : prePChild.size();
            int size2 = pChild == null ? 0 : pChild.size();
            if((size1 == size2 && priority < prePriority) || size2 < size1){
                memberMap.put(sourceVal,new ThreeTuple<>(targetVal,pNumber,priority));
            }
        }
    }

    /**
     * Reads one field from a GL data row. Keys known to fieldKeyMap name a column of the row,
     * while other keys are looked up in the row's nested "assgrp" map of assist values. A null
     * row, or a missing or non-map "assgrp", gives null.
     */
    public static String getGlValOnRow(Map<String,Object> rowData, String fieldKey, Map<String,String> fieldKeyMap){
        String fieldVal = null;
        if(rowData != null){
            String glFieldKey = fieldKeyMap.get(fieldKey);
            if(glFieldKey != null){
                fieldVal = (String) rowData.get(glFieldKey);
            }else{
                Object assgrpMap = rowData.get("assgrp");
                if(assgrpMap instanceof Map){
                    fieldVal = (String) ((Map) assgrpMap).get(fieldKey);
                }
            }
        }
        return fieldVal;
    }

    /**
     * Builds a condition executor through ConditionExecutorFactory, which calls back once per
     * condition. Account conditions compare against "number,org" strings looked up by member id in
     * accountOrgInfo; other fields compare member numbers. Negated signs reuse the executor of the
     * matching positive sign with rollback turned on, and an unrecognized sign yields a null
     * executor. A null or empty condition list yields null.
     */
    public static ConditionExecutor parserCondition(List<GLMapCondition> conditions, Map<Long,String> accountOrgInfo){
        ConditionExecutor conditionExecutor = null;
        if(conditions != null && conditions.size() > 0){
            conditionExecutor = ConditionExecutorFactory.getExecutor(conditions, condition -> {
                GLMapCondition mapCondition = (GLMapCondition) condition;
                DimMapConditionExecutor executor = null;
                String fieldKey = mapCondition.getField();
                boolean isAccount = mapCondition.getFieldType() == GlBizFieldType.ACCOUNT;
                // 科目按id取对应的科目与组织编码进行匹配
                Set<String> filedValNumberSet = mapCondition.getMemValues().stream()
                        .map(obj -> isAccount ? accountOrgInfo.get(obj.getId()) : obj.getNumber())
                        .collect(Collectors.toSet());
                CompareSign compareSign = mapCondition.getCompareSign();
                switch (compareSign){
                    case in:
                    case not_in:
                        executor = new DimMapInConditionExecutor(fieldKey,filedValNumberSet);
                        break;
                    case equals:
                    case not_equals:
                        executor = new DimMapEqualsConditionExecutor(fieldKey,filedValNumberSet);
                        break;
                    case is_null:
                    case is_notnull:
                        executor = new DimMapNullConditionExecutor(fieldKey,filedValNumberSet);
                        break;
                }
                if(executor != null){
                    executor.setRollback(compareSign == CompareSign.not_in ||
                            compareSign == CompareSign.not_equals ||
                            compareSign == CompareSign.is_notnull);
                }
                return executor;
            });
        }
        return conditionExecutor;
    }

    /**
     * 构建查询此类字段成员映射记录的过滤条件
     * @param integrationType
     * @param fieldType
     * @param glObjId
     * @param costViewId
     * @return
     */
    public static QFilter getGlDimMemberMapFilter(DataIntegrationType integrationType,GlBizFieldType fieldType,Long glObjId,Long costViewId,Long ebModelId,Long dataSetId, Long ebDimId, List<Long> dimViewId){
        // Packs the GL parameters into a GlSysSetting and builds the member-map filter for the GL
        // scheme.
        GlSysSetting sysSetting = new GlSysSetting();
        sysSetting.setCostView(costViewId);
        sysSetting.setGlObj(glObjId);
        sysSetting.setBizField(fieldType.getFieldKey());
        return getDimMemberMapFilter(integrationType,IntegrationSchemeType.GL,sysSetting,ebModelId,dataSetId,ebDimId,dimViewId == null ? null : dimViewId);
    }

    /**
     * EB output has no separate source setting, so only the EB side decides the match.
     */
    public static QFilter getEbDimMemberMapFilter(Long ebModelId,Long dataSetId, Long ebDimId, List<Long> dimViewId){
        return getDimMemberMapFilter(DataIntegrationType.OUTPUT,IntegrationSchemeType.EB,null,ebModelId,dataSetId,ebDimId,dimViewId == null ? null : dimViewId);
    }

    /**
     * 获取bcm维度成员查询过滤器
     * @param integrationType
     * @param bcmModelId
     * @param bcmDimId
     * @param bcmDimViewId
     * @param ebModelId
     * @param dataSetId
     * @param ebDimId
     * @return
     */
    public static QFilter getBcmDimMemberMapFilter(DataIntegrationType integrationType,Long bcmModelId, Long bcmDimId, Long bcmDimViewId,Long ebModelId,Long dataSetId, Long ebDimId, List<Long> viewIds){
        // Packs the BCM model, dimension and view into a BcmSysSetting for the filter.
        BcmSysSetting sysSetting = new BcmSysSetting();
        sysSetting.setModel(bcmModelId);
        sysSetting.setDim(bcmDimId);
        sysSetting.setView(bcmDimViewId);
        return getDimMemberMapFilter(integrationType,IntegrationSchemeType.BCM,sysSetting, ebModelId, dataSetId, ebDimId, viewIds);
    }

    public static QFilter getEasDimMemberMapFilter(DataIntegrationType integrationType,Long sourceObjId,Long ebModelId,Long dataSetId, Long ebDimId, List<Long> dimViewId, String... bizFieldKey){
        // The business-field keys become the EAS setting's filter fields. addSysFilter turns them
        // into an IN condition on each row's business-field column.
        EasSysSetting sysSetting = new EasSysSetting();
        sysSetting.setObj(sourceObjId);
        sysSetting.setFilterFields(bizFieldKey);
        return getDimMemberMapFilter(integrationType,IntegrationSchemeType.CUSTOM,sysSetting,ebModelId,dataSetId,ebDimId,dimViewId);
    }

    /**
     * 进行集成方案适配过滤条件的构建
     * @param integrationType
     * @param schemeType
     * @param settingInfo
     * @param ebModelId
     * @param dataSetId
     * @param ebDimId
     * @return
     */
    public static QFilter getDimMemberMapFilter(DataIntegrationType integrationType, IntegrationSchemeType schemeType,SysSettingInfo settingInfo, Long ebModelId,Long dataSetId, Long ebDimId, List<Long> viewIds){
        // Builds the filter for member-map records of one EB model dimension, matching the EB side
        // through its serialized setting. When no views are given, the dataset's view-group views
        // for the dimension are used, except for AuditTrail. In new-EB models the views are then
        // dropped for every dimension except Entity. Account dimensions also pin the dataset into
        // the EB setting.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ebModelId);
        Dimension dimension = modelCacheHelper.getDimension(ebDimId);
        EbSysSetting ebSysSetting = new EbSysSetting();
        ebSysSetting.setDim(ebDimId);
        // 未指定视图时取数据集下该维度的视图
        if((viewIds == null || viewIds.isEmpty()) && !SysDimensionEnum.AuditTrail.getNumber().equals(dimension.getNumber())){
            viewIds = new ArrayList<>(16);
            List<Long> datasetViewS = modelCacheHelper.getViewGroupViewsByDataSetAndDimNumber(dataSetId,dimension.getNumber());
            if(CollectionUtils.isNotEmpty(datasetViewS)) {
                viewIds.addAll(datasetViewS);
            }
        }
        // 新EB模型下，除实体外不按视图过滤
        if(viewIds != null && modelCacheHelper.getModelobj().isModelByNewEB() && !SysDimensionEnum.Entity.getNumber().equals(dimension.getNumber())){
            viewIds = new ArrayList<>(16);
        }
        if(dimension.getNumber().equals(SysDimensionEnum.Account.getNumber())){
            ebSysSetting.setDataset(dataSetId);
        }

        QFilter qFilter = new QFilter("modelid","=",ebModelId);
        // With no views, the EB setting has no view and a single set of system filters is added.
        // With views [v1, v2] the filter becomes modelid = m AND ((modelid = m AND pattern for v1
        // ...) OR (modelid = m AND pattern for v2 ...)).
        if(viewIds == null || viewIds.isEmpty()){
            ebSysSetting.setView(null);
            addSysFilter(qFilter, integrationType, schemeType, settingInfo, ebSysSetting);
        }else{
            List<QFilter> qFilters = new ArrayList<>(viewIds.size());
            for(Long viewId : viewIds){
                QFilter temp = new QFilter("modelid","=",ebModelId);
                // The shared setting is changed for each view, but addSysFilter serializes it
                // immediately, so each filter keeps its own view.
                ebSysSetting.setView(viewId);
                addSysFilter(temp, integrationType, schemeType, settingInfo, ebSysSetting);
                qFilters.add(temp);
            }
            QFilter qFilter1 = null;
            for(QFilter filter : qFilters){
                if(qFilter1 == null){
                    qFilter1 = filter;
                }else{
                    // or mutates the first filter in place, so that filter ends up holding all the
                    // alternatives.
                    qFilter1.or(filter);
                }
            }
            qFilter.and(qFilter1);
        }
        return qFilter;
    }

    /**
     * For EB output, the EB setting is matched against the record's source info. In every other
     * case it is matched against the target info, and the outside setting is matched against the
     * source info. For EAS, the source side accepts three alternatives. The first is the same
     * object with a business-field column among the filter fields. The second is a record for no
     * particular object or field, serialized with all fields. The third is source info that is
     * exactly a single space.
     */
    private static void addSysFilter(QFilter temp, DataIntegrationType integrationType, IntegrationSchemeType schemeType,SysSettingInfo settingInfo, SysSettingInfo ebSysSetting) {
        if(integrationType == DataIntegrationType.OUTPUT && schemeType == IntegrationSchemeType.EB){
            temp.and("sourcesysinfo","like", serSysSetting4Like(ebSysSetting,false));
        }else{
            temp.and("targetsysinfo","like", serSysSetting4Like(ebSysSetting,false));
            if(settingInfo instanceof EasSysSetting){
                // 匹配同一对象且业务字段在过滤字段内的记录，或未配置对象及业务字段的记录
                EasSysSetting easSysSetting = (EasSysSetting) settingInfo;
                // Works on a clone, so the caller's setting keeps its filter fields, object and
                // business field.
                EasSysSetting _easSysSetting = (EasSysSetting) easSysSetting.clone();
                _easSysSetting.setFilterFields(null);
                QFilter filter1 = new QFilter("sourcesysinfo","like",serSysSetting4Like(_easSysSetting,false));
                    filter1.and("entryentity.bizfieldcol","in",easSysSetting.getFilterFields());
                // 未配置对象及业务字段
                _easSysSetting.setObj(null);
                _easSysSetting.setBizField(null);
                // Nulled fields are left out of the JSON, so this pattern matches records saved
                // without an object or a business field.
                filter1.or("sourcesysinfo","like",serSysSetting4Like(_easSysSetting,true));
                filter1.or("sourcesysinfo","="," ");
                temp.and(filter1);
            }else if(settingInfo != null){
                temp.and("sourcesysinfo","like", serSysSetting4Like(settingInfo,false));
            }
        }
    }


    /**
     * 将集成成员范围解析为可查看信息
     */
    public static String parserRange2Show(List<DataIntegrationQuery> queryList,IModelCacheHelper modelCacheHelper,boolean isOut, boolean checkPerm,Long bizModelId){
        // Renders ranges as "dimension name：item,item；" per query, the format that
        // showExecuteRangeInfo splits apart again. A dimension unknown to the cache shows its code
        // and the raw JSON of its entries. Property entries show
        // "propNumber.valueNumber_propName.valueName", and member entries show
        // "number_name(range)". With permission checking, the legal members from
        // selRangeMemberByPerm are shown instead of the stored entries.
        StringBuilder sb = new StringBuilder();
        DimMembPermType checkPermType = null;
        if(checkPerm){
            checkPermType = isOut ? DimMembPermType.READ : DimMembPermType.WRITE;
        }
        Long modelId = modelCacheHelper.getModelobj().getId();
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelCacheHelper.getModelobj().getId());
        for(DataIntegrationQuery query : queryList){
            // 维度信息以维度名称呈现
            String dimNumber = query.getDimNumber();
            Dimension dimension = modelCacheHelper.getDimension(dimNumber);
            // 维度编码若缓存中不存在，则直接解析为原pojo串
            if(dimension == null){
                sb.append(dimNumber).append('：')
                        .append(SerializationUtils.toJsonString(query.getDataIntegrationMemberPojoList()));
            }else{
                Set<Long> permMemberIds = checkPermType == null ? null : DimMembPermHelper.getPermMemberIds(dimNumber, modelId, bizModelId, query.getViewId(), checkPermType,true);
                sb.append(dimension.getName()).append('：');
                if(query.getDataIntegrationMemberPojoList().size() > 0){
                    Long viewId = query.getViewId();
                    if(permMemberIds == null){
                        for(DataIntegrationMemberPojo memberPojo : query.getDataIntegrationMemberPojoList()){
                            if(memberPojo.isProperty()){
                                CustomPropertyValue propertyValue = memberPropCache.getPropertyValue(dimNumber, memberPojo.getMemberIdLong());
                                if(propertyValue != null){
                                    CustomProperty prop = propertyValue.getProp();
                                    sb.append(prop.getNumber()).append('.').append(propertyValue.getNumber()).append('_');
                                    sb.append(prop.getName()).append('.').append(propertyValue.getName());
                                }
                            }else{
                                Member member = modelCacheHelper.getMember(dimNumber, viewId,memberPojo.getMemberNumberString());
                                sb.append(memberPojo.getMemberNumberString()).append('_');
                                if(member!=null) sb.append(member.getName());
                                // A scope string that RangeEnum does not recognise is shown as it
                                // is.
                                RangeEnum rangeEnum = RangeEnum.getRangeByVal(memberPojo.getScopeString());
                                sb.append('(').append(rangeEnum == null ? memberPojo.getScopeString() : rangeEnum.getName()).append(')');
                            }
                            sb.append(',');
                        }
                    }else {
                        Map<Long, RangeEnum> allLegalMembers = selRangeMemberByPerm(query, modelCacheHelper, permMemberIds);
                        allLegalMembers.forEach((memberId,range)->{
                            Member member = modelCacheHelper.getMember(dimNumber, viewId, memberId);
                            if(member != null){
                                sb.append(member.getNumber()).append('_');
                                sb.append(member.getName());
                                sb.append('(').append(range.getName()).append(')');
                            }else{
                                CustomPropertyValue propertyValue = memberPropCache.getPropertyValue(dimNumber, memberId);
                                if(propertyValue != null){
                                    CustomProperty prop = propertyValue.getProp();
                                    sb.append(prop.getNumber()).append('.').append(propertyValue.getNumber()).append('_');
                                    sb.append(prop.getName()).append('.').append(propertyValue.getName());
                                }else{
                                    sb.append(memberId);
                                }
                            }
                            sb.append(',');
                        });
                    }
                    // Removes the trailing comma after the last item.
                    sb.setLength(sb.length()-1);
                }
            }
            sb.append('；');
        }
        return sb.toString();
    }

    /**
     * 只保留权限中的成员
     * @param queryList 集成查询条件集合
     * @param isOut 是否为输出；输出按读权限，输入按写权限校验
     * @return 过滤后的集成查询条件集合
     */
    public static List<DataIntegrationQuery> changeRangeByPerm(List<DataIntegrationQuery> queryList,IModelCacheHelper modelCacheHelper,boolean isOut,Long bizModelId){
        // Rewrites each range so it covers only permitted members; output checks read permission
        // and input checks write permission. A null permission set keeps the range unchanged.
        // Otherwise the legal ids from selRangeMemberByPerm become new entries. Ids resolved as
        // members keep their number and scope, ids resolved as property values become property
        // entries with their scope, and ids that resolve to neither are dropped.
        DimMembPermType checkPermType = isOut ? DimMembPermType.READ : DimMembPermType.WRITE;
        List<DataIntegrationQuery> _queryList = new ArrayList<>(queryList.size());
        Long modelId = modelCacheHelper.getModelobj().getId();
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelId);
        for(DataIntegrationQuery memberRange : queryList){
            String dimNumber = memberRange.getDimNumber();
            Long viewId = memberRange.getViewId();
            Set<Long> permMembIds = DimMembPermHelper.getPermMembIds(dimNumber, modelId, bizModelId, viewId, checkPermType, true);
            if(permMembIds == null){
                _queryList.add(memberRange);
            }else {
                // 待追加的范围成员及范围（适配转化）
                Map<Long, RangeEnum> allLegalMembers = selRangeMemberByPerm(memberRange, modelCacheHelper, permMembIds);
                // 已翻译的查询条件信息
                DataIntegrationQuery newMemberRange = new DataIntegrationQuery();
                newMemberRange.setDimNumber(dimNumber);
                newMemberRange.setViewId(viewId);
                List<DataIntegrationMemberPojo> memberPojoList = new ArrayList<>(allLegalMembers.size());
                allLegalMembers.forEach((memberId,range)->{
                    DataIntegrationMemberPojo memberRangeObj = new DataIntegrationMemberPojo();
                    Member member = modelCacheHelper.getMember(dimNumber, viewId, memberId);
                    if(member != null){
                        memberRangeObj.setScopeString(range.getIndStr());
                        memberRangeObj.setMemberNumberString(member.getNumber());
                        memberRangeObj.setMemberIdLong(memberId);
                        memberRangeObj.setDimensionNumberString(dimNumber);
                        memberPojoList.add(memberRangeObj);
                    }else{
                        CustomPropertyValue propertyValue = memberPropCache.getPropertyValue(dimNumber, memberId);
                        if(propertyValue != null){
                            memberRangeObj.setScopeString(range.getIndStr());
                            memberRangeObj.setMemberNumberString(propertyValue.getNumber());
                            memberRangeObj.setMemberIdLong(memberId);
                            memberRangeObj.setDimensionNumberString(dimNumber);
                            memberRangeObj.setProperty(true);
                            memberPojoList.add(memberRangeObj);
                        }
                    }
                });
                newMemberRange.setDataIntegrationMemberPojoList(memberPojoList);
                _queryList.add(newMemberRange);
            }
        }
        return _queryList;
    }

    /**
     * Property entries pass through as ONLY without a permission check. Each member entry is
     * checked by checkLegality into legalChildes, merged into the accumulated result, and then the
     * buffer is cleared. As a result, overlapping entries for the same member are combined by
     * mergeRangeRecord instead of overwriting each other. A member number the cache cannot find
     * contributes nothing.
     */
    private static Map<Long,RangeEnum> selRangeMemberByPerm(DataIntegrationQuery integrationQuery,
                                                            IModelCacheHelper modelCacheHelper,
                                                            Set<Long> permMembIds){
        Map<Long,RangeEnum> legalChildes = new HashMap<>(16);
        // 待追加的范围成员及范围（适配转化）
        Map<Long,RangeEnum> allLegalMembers = new HashMap<>(16);
        String dimNumber = integrationQuery.getDimNumber();
        Long viewId = integrationQuery.getViewId();
        for(DataIntegrationMemberPojo memberPojo : integrationQuery.getDataIntegrationMemberPojoList()){
            if(memberPojo.isProperty()){
                allLegalMembers.put(memberPojo.getMemberIdLong(),RangeEnum.ONLY);
            }else{
                Member member = modelCacheHelper.getMember(dimNumber, viewId, memberPojo.getMemberNumberString());
                RangeEnum rangeEnum = RangeEnum.getRangeByVal(memberPojo.getScopeString());
                checkLegality(member,permMembIds,legalChildes, rangeEnum,true);
                mergeRangeRecord(allLegalMembers,legalChildes,modelCacheHelper,dimNumber,viewId);
                legalChildes.clear();
            }
        }
        return allLegalMembers;
    }

    /**
     * 将类型处理合并进对象中
     * @param allLegalMembers
     * @param legalChildes
     */
    private static void mergeRangeRecord(Map<Long, RangeEnum> allLegalMembers, Map<Long, RangeEnum> legalChildes,
                                         IModelCacheHelper modelCacheHelper,String dimNumber,Long viewId){
        // Merges each new (member, range) pair into the accumulated map and removes it from the
        // input as it goes. A new ALL always wins, and ALL_EXCLUDE over an existing ONLY or ALL
        // becomes ALL. ALL_DETAIL or ALL_NOTDETAIL over ONLY keeps ONLY and adds the matching
        // descendants one by one; over ALL or ALL_EXCLUDE the existing range is kept. A new ONLY
        // over a detail range splits that range into single members and records the member itself
        // as ONLY. Any other pairing takes the new range.
        if(legalChildes.size() > 0){
            Iterator<Map.Entry<Long,RangeEnum>> entryIterator = legalChildes.entrySet().iterator();
            while(entryIterator.hasNext()){
                Map.Entry<Long,RangeEnum> memberInfo = entryIterator.next();
                Long memberId = memberInfo.getKey();
                RangeEnum sourceRange = allLegalMembers.get(memberId);
                RangeEnum targetRange = memberInfo.getValue();
                RangeEnum newRange = null;
                if(sourceRange == null){
                    newRange = targetRange;
                }else{
                    switch (targetRange){
                        case ALL:
                            newRange = targetRange;
                            break;
                        case ALL_EXCLUDE:
                            if(sourceRange == RangeEnum.ONLY || sourceRange == RangeEnum.ALL){
                                newRange = RangeEnum.ALL;
                            }
                            break;
                        case ALL_DETAIL:
                        case ALL_NOTDETAIL:
                            if(sourceRange == RangeEnum.ONLY){
                                split2SingleRange(memberId,targetRange,allLegalMembers,modelCacheHelper,dimNumber,viewId);
                                newRange = sourceRange;
                            }else if(sourceRange == RangeEnum.ALL_EXCLUDE || sourceRange == RangeEnum.ALL){
                                newRange = sourceRange;
                            }
                            break;
                        case ONLY:
                            if(sourceRange == RangeEnum.ALL_DETAIL || sourceRange == RangeEnum.ALL_DETAIL_INCLUDE || sourceRange == RangeEnum.ALL_NOTDETAIL){
                                allLegalMembers.remove(memberId);
                                split2SingleRange(memberId,sourceRange,allLegalMembers,modelCacheHelper,dimNumber,viewId);
                            }else if(sourceRange == RangeEnum.ALL_EXCLUDE || sourceRange == RangeEnum.ALL){
                                newRange = sourceRange;
                            }
                            break;
                        default:
                            break;
                    }
                }
                if(newRange == null) newRange = targetRange;
                allLegalMembers.put(memberId,newRange);
                entryIterator.remove();
            }
        }
    }

    /**
     * Expands a member's range into single ONLY entries for each member it covers, excluding the
     * member itself, and merges them. For member 10 with a range covering 10, 11 and 12, this adds
     * 11 and 12 as ONLY.
     */
    private static void split2SingleRange(Long memberId,RangeEnum rangeEnum,Map<Long, RangeEnum> allMemberRange,
                                          IModelCacheHelper modelCacheHelper,String dimNumber,Long viewId){
        List<Member> memberList = modelCacheHelper.getMember(dimNumber,viewId,memberId,rangeEnum.getIndex());
        if(memberList.size() > 0){
            Map<Long,RangeEnum> singleRange = new HashMap<>(memberList.size());
            memberList.forEach(member -> {
                singleRange.put(member.getId(),RangeEnum.ONLY);
            });
            singleRange.remove(memberId);
            mergeRangeRecord(allMemberRange,singleRange,modelCacheHelper,dimNumber,viewId);
        }
    }

    /**
     * 判断子成员是否合理
     * @param member 父成员
     * @param permMemberIds 有权限的成员
     * @param legalChildes  最终合法子成员集合，用于返回合法成员集合
     * @param rangeEnum     成员类型
     * @return  是否层级合理，用于判断上级是否合理
     */
    private static boolean checkLegality(Member member, Set<Long> permMemberIds, Map<Long, RangeEnum> legalChildes, RangeEnum rangeEnum,boolean isFirst){
        // Recursively decides which members of a range can be kept. A permitted member whose
        // checked descendants are all legal records itself with the whole range, discards the
        // child records and returns true. A permitted member with some illegal descendant under
        // ALL or ONLY records itself as ONLY beside its legal children. For parent P (ALL) over a
        // permitted leaf C1 and an unpermitted C2, the result is {P: ONLY, C1: ONLY}. Under
        // ALL_EXCLUDE, P is dropped and only C1 remains. If C2 is permitted too, the result is {P:
        // ALL}.
        boolean hasPerm = false, hasChildIllegal = false;
        Map<Long,RangeEnum> legalChild = new HashMap<>(16);
        if(member != null){
            hasPerm = permMemberIds.contains(member.getId());
            if(rangeEnum == RangeEnum.ALL_DETAIL || rangeEnum == RangeEnum.ALL_NOTDETAIL){
                Counter hasChildIllegalCount = new Counter();
                boolean needLeaf = rangeEnum == RangeEnum.ALL_DETAIL;
                // Detail scopes check every visited descendant of the wanted kind as a single
                // member: leaves for ALL_DETAIL, non-leaves for ALL_NOTDETAIL. A Counter is used
                // because the lambda cannot change a local boolean.
                member.iterateNoRoot(child -> {
                    if((child.isLeaf() && needLeaf) || (!child.isLeaf() && !needLeaf)){
                        // 明细或非明细子成员按仅当前成员判断，有一个不合理即为不合理
                        if(!checkLegality(child,permMemberIds,legalChild,RangeEnum.ONLY,false)){
                            hasChildIllegalCount.addOne();
                        }
                    }
                });
                hasChildIllegal = hasChildIllegalCount.getSize() != 0;
            }else if(rangeEnum == RangeEnum.ALL || rangeEnum == RangeEnum.ALL_EXCLUDE) {
                // ALL and ALL_EXCLUDE check the direct children with ALL, which recurses through
                // the whole subtree.
                List<Member> children = member.getChildren();
                if (children != null) {
                    for (Member child : children) {
                        if (!checkLegality(child, permMemberIds, legalChild, RangeEnum.ALL, false)) {
                            hasChildIllegal = true;
                        }
                    }
                }
            }
        }
        boolean result = false;
        if(!hasChildIllegal && hasPerm){
            // 父合理时以父成员范围代替子成员
            legalChild.clear();
            result = true;
            // 非首层的叶子成员记为仅当前成员
            if(member.isLeaf() && !isFirst){
                // A leaf below the first level is recorded as ONLY, since it has no descendants
                // for a wider range to cover.
                legalChild.put(member.getId(),RangeEnum.ONLY);
            }else{
                legalChild.put(member.getId(),rangeEnum);
            }
        }else if(hasPerm && (RangeEnum.ALL == rangeEnum || RangeEnum.ONLY == rangeEnum)){
            // 有权限但子成员不全合理时，仅记录自身
            legalChild.put(member.getId(),RangeEnum.ONLY);
        }
        legalChildes.putAll(legalChild);
        return result;
    }

    /**
     *显示执行范围详情
     * @param scopeString 执行范围，格式：维度名称1：范围数据1；维度名称2：范围数据2
     */
    public static void showExecuteRangeInfo(String scopeString, IFormView formView) {
        // Formats the text from parserRange2Show for a read-more alert. Parts are split on '；',
        // each is broken after its first '：' so the members start on a new line, and parts are
        // separated by a blank line. "A：x,y；B：z" becomes "\nA：\nx,y\n\nB：\nz". A trailing '；' adds
        // no empty part, and a part without '：' is shown whole on its own line. Blank input opens
        // nothing.
        if(StringUtils.isBlank(scopeString)){
            return;
        }
        //格式化成员信息进行展示:维度名称+\n+成员编码_成员名称(范围)
        String finalScopeString = Arrays.stream(scopeString.split("；"))
            .map(item -> {
                int indexOfInt = item.indexOf("：");
                String dimensionNameString = item.substring(0,indexOfInt + 1);
                String memberScopeString = item.substring(indexOfInt + 1);
                return  dimensionNameString + "\n" + memberScopeString;
            })
            .collect(Collectors.joining("\n\n","\n",""));
        DynamicAlertPojo dynamicAlertPojo = new DynamicAlertPojo();
        dynamicAlertPojo.setTitleString(ResManager.loadKDString("执行范围", "DataIntegrationLogListPlugin_01", "epm-eb-formplugin"));
        dynamicAlertPojo.setOperationTypeString("read_more");
        dynamicAlertPojo.setMessageString(finalScopeString);
        DynamicAlertUtils.openDynamicAlert(formView, dynamicAlertPojo);
    }

    /**
     * When the model's integration permission switch is on, the range F7 checks write permission
     * for input and read permission for output. When the switch is off, permission checking is
     * turned off.
     */
    public static void setF7PermParam(RangeF7Param f7Param, Long modelId, boolean isInput){
        if(CommonUtils.integraitonFilterswitch(modelId)){
            if(isInput){
                // 输入按写权限
                f7Param.setPermType(DimMembPermType.WRITE);
            }else{
                // 输出按读权限
                f7Param.setPermType(DimMembPermType.READ);
            }
            f7Param.setNeedPermCheck(true);
        }else{
            f7Param.setNeedPermCheck(false);
        }
    }

    /**
     * Applies the same rule to the member F7 parameter, which exposes the switch as
     * verifyPermission.
     */
    public static void setF7PermParam(MemberF7Parameter f7Param, Long modelId, boolean isInput){
        if(CommonUtils.integraitonFilterswitch(modelId)){
            if(isInput){
                // 输入按写权限
                f7Param.setPermType(DimMembPermType.WRITE);
            }else{
                // 输出按读权限
                f7Param.setPermType(DimMembPermType.READ);
            }
            f7Param.setVerifyPermission(true);
        }else{
            f7Param.setVerifyPermission(false);
        }
    }


}
