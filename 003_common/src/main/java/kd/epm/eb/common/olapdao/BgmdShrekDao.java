/*
 * Wraps the OLAP engine's client for a model's cubes: it reads, writes, deletes and computes cell
 * values, and it manages persistent sandboxes and transaction logs. Every public operation gets
 * the model's data source from ConnectionManager, opens a connection on the named cube and builds
 * one command object (select, distinct select, save, compute or named function) before running it
 * through OlapCommand. Read and save hand their open connection to the returned BgmdOlapReader or
 * BgmdOlapWriter rather than closing it. Sandbox, delete, distinct and rule methods close the
 * connection they opened before returning. Client features that older engine versions may lack are
 * reached through reflection and turned into KDBizException when they are absent.
 */
package kd.epm.eb.common.olapdao;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JavaType;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.Closeable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.common.PropertyBag;
import kd.bos.olap.dataSources.ComputingCommandInfo;
import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.olap.dataSources.DistinctSelectCommandInfo;
import kd.bos.olap.dataSources.DynamicCalcVersion;
import kd.bos.olap.dataSources.FelLambdaExpressionItem;
import kd.bos.olap.dataSources.FixedDimension;
import kd.bos.olap.dataSources.FunctionCommandInfo;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.OlapDataWriter;
import kd.bos.olap.dataSources.OlapServerRuntimeException;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.olap.metadata.StringMetadataBuilder;
import kd.bos.orm.util.ReflectionUtils;
import kd.bos.trace.util.TraceIdUtil;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.elasticsearch.OlapDataAuditService;
import kd.epm.eb.common.enums.AggOprtEnum;
import kd.epm.eb.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.common.enums.StorageTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.params.ParamEnum;
import kd.epm.eb.common.params.ParamQueryServiceHelper;
import kd.epm.eb.common.shrek.controller.EbShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.domain.ShrekConfig;
import kd.epm.eb.common.shrek.service.ShrekConfigServiceHelper;
import kd.epm.eb.common.shrek.service.ShrekMemberServiceHelper;
import kd.epm.eb.common.shrek.util.ShrekIdCodeUtils;
import kd.epm.eb.common.shrek.util.ShrekOlapUtils;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.DimMembers;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.LogStats;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.reflect.MethodUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;

/**
 * @Description : 多维数据库读写相关操作
 */
public final class BgmdShrekDao {
    /**
     * Single measure that every select, save and compute command in this class reads or writes;
     * distinct and the transaction log name their measure through FacTabFieldDefEnum instead.
     */
    private static final String SHREK_CUBE_MEASURE = "FMONEY";
    private static final Log log = LogFactory.getLog(BgmdShrekDao.class);
    /**
     * Holder-class singleton: the JVM creates the instance lazily and once, the first time
     * getInstance loads InnerClass.
     */
    private static class InnerClass {
        private static final BgmdShrekDao instance = new BgmdShrekDao();
    }

    public static BgmdShrekDao getInstance() {
        return InnerClass.instance;
    }

    private BgmdShrekDao() {
    }

    /**
     * 基于指定模型对应的多维数据集创建沙盒
     */
    public void createSandbox(Model model, String sourceCubeNum, String newSandboxCubeNum) {
        ShrekDataSource ds = ConnectionManager.getInstance().getDataSource(model);
        OlapConnection conn = ConnectionManager.getInstance().openConnection(ds, sourceCubeNum);
        // The builder is created outside the try block, so if the builder class cannot be loaded,
        // getSandboxBuilder closes the connection itself before it throws; the finally below is
        // never reached in that case.
        Object builder = getSandboxBuilder(newSandboxCubeNum, conn);
        try {
            // The method is looked up by name at runtime because PersistentSandboxBuilder is only
            // known reflectively; its single parameter is a String array of measure names.
            Method method = builder.getClass().getMethod("createSandbox", String[].class);
            ReflectionUtils.makeAccessible(method);
            // The cast to Object makes invoke receive the array as one argument; without it the
            // varargs call would spread the array into separate arguments and fail the parameter
            // count.
            method.invoke(builder, (Object)new String[] { SHREK_CUBE_MEASURE });
        } catch (Exception e) {
            log.error("invoke createSandbox error", e);
            throw new KDBizException("invoke createSandbox error:" + e.getMessage());
        } finally {
            ShrekOlapUtils.close(conn);
        }
    }

    /**
     * 删除指定模型对应的多维数据集上的沙盒
     */
    public void dropSandbox(Model model, String sourceCubeNum, String sandboxCubeNum) {
        ShrekDataSource ds = ConnectionManager.getInstance().getDataSource(model);
        OlapConnection conn = ConnectionManager.getInstance().openConnection(ds, sourceCubeNum);
        // Same reflective builder as createSandbox, here bound to the sandbox cube that is to be
        // removed.
        Object builder = getSandboxBuilder(sandboxCubeNum, conn);
        try {
            Method method = builder.getClass().getMethod("dropSandbox");
            ReflectionUtils.makeAccessible(method);
            method.invoke(builder);
        } catch (Exception e) {
            log.error("invoke dropSandbox error", e);
            throw new KDBizException("invoke dropSandbox error:" + e.getMessage());
        } finally {
            ShrekOlapUtils.close(conn);
        }
    }

    /**
     * Asks the engine, through the named function getCubeMeasures with the sandbox number as
     * prefix, which measures exist, and reports true only when a non-empty JSON array comes back.
     */
    public boolean existSandbox(Model model, String sourceCubeNum, String sandboxCubeNum) {
        ShrekDataSource ds = ConnectionManager.getInstance().getDataSource(model);
        OlapConnection conn = ConnectionManager.getInstance().openConnection(ds, sourceCubeNum);
        try {
            PropertyBag property = new PropertyBag();
            property.set("prefixName", sandboxCubeNum);
            FunctionCommandInfo fc = new FunctionCommandInfo("getCubeMeasures", property);
            PropertyBag propertyBag = new OlapCommand(conn, fc).executeFunction();
            String measures = propertyBag.get("measures");
            // A blank or missing measures value means no sandbox cube with that prefix, so false
            // is returned without parsing.
            if (StringUtils.isBlank(measures)) {
                return false;
            }
            JSONArray array = JSON.parseArray(measures);
            return array.size() > 0;
        } finally {
            ShrekOlapUtils.close(conn);
        }
    }

    /**
     * Loads PersistentSandboxBuilder by name and calls its (String, OlapConnection) constructor;
     * any Throwable, including a missing class, closes the given connection and becomes a
     * localized KDBizException.
     */
    private Object getSandboxBuilder(String sandboxCubeNum, OlapConnection conn) {
        try {
            Class<?> builder = Class.forName("kd.bos.olap.dataSources.PersistentSandboxBuilder");
            Constructor<?> c = builder.getConstructor(String.class, OlapConnection.class);
            return c.newInstance(sandboxCubeNum, conn);
        } catch (Throwable ex) {
            log.error("get PersistentSandboxBuilder class error", ex);
            ShrekOlapUtils.close(conn);
            throw new KDBizException(ResManager.loadKDString("请升级多维数据库客户端及服务端版本到9.6.0及以上。", "BgmdShrekDao_4", "epm-eb-common",
                    new Object[0]));
        }
    }

    /**
     * 读取
     *
     * @param model           模型
     * @param cubeNumber      多维数据集编码
     * @param queryMemberMap  key:维度编码 value:成员的name
     * @param selectDims      查询维度, null 查全部
     * @param dataset         数据集
     * @param functionVirtualMap 虚拟成员Map
     * @param closeableList   关闭器列表
     */
    public BgmdOlapReader read(Model model, String cubeNumber, Map<String, Set<String>> queryMemberMap, List<String> selectDims, Dataset dataset, Map<String, Map<String, String>> functionVirtualMap, List<Closeable> closeableList) {
        // Passes a null read option; getSelectCommandInfo replaces null with a default
        // OlapReadOption.
        return read(model, cubeNumber, queryMemberMap, selectDims, null, dataset, functionVirtualMap, closeableList);
    }

    /**
     * The opened connection is not closed here; it belongs to the returned reader together with
     * the caller's read option.
     */
    public BgmdOlapReader read(Model model, String cubeNumber, Map<String, Set<String>> queryMemberMap, List<String> selectDims, OlapReadOption readOption) {
        if (readOption == null) {
            readOption = new OlapReadOption();
        }
        SelectCommandInfo query = getSelectCommandInfo(queryMemberMap, selectDims, readOption);
        return read(model, cubeNumber, query, readOption);
    }

    /**
     * Builds the select command: a distinct variant when the option asks for it, then copies the
     * three exclusion flags onto it and, for dynamic calc V2, also sets the version by reflection.
     */
    public SelectCommandInfo getSelectCommandInfo( Map<String, Set<String>> queryMemberMap, List<String> selectDims, OlapReadOption readOption) {
        if (readOption == null) {
            readOption = new OlapReadOption();
        }
        SelectCommandInfo query;
        if (readOption.isUseDistinct()) {
            query = toDistinctSelectCommandInfo(queryMemberMap, selectDims);
        } else {
            query = toSelectCommandInfo(queryMemberMap, selectDims);
        }
        query.setExcludeNull(readOption.isExcludeNull());
        query.setExcludeDynamicCalcResult(readOption.isExcludeDynamicCalcResult());
        query.setExcludeNullOrDefault(readOption.isExcludeNullOrDefault());
        // The version is set twice, once through the typed setter and once through the private
        // field with the enum that getV2 resolved by name.
        if (readOption.isUseDynamicCalcV2()) {
            query.setDynamicCalcVersion(DynamicCalcVersion.V2);
            Enum v2 = getV2();
            if (v2 != null) {
                try {
                    Class cls = query.getClass();
                    //部分版本不存在该字段
                    Field field = cls.getDeclaredField("_dynamicCalcVersion");
                    ReflectionUtils.makeAccessible(field);
                    field.set(query, v2);
                }catch (KDBizException ex){
                    throw ex;
                } catch (Exception ex) {
                    //可能是新版本,但是客户端版本比较低
                    log.error("dynamicCalcVersion-error",ex);
                }
            }

        }
        return query;
    }


    //设计为static 应对低版本客户端
    private static Enum cachedV2 = null;

    /**
     * String values of the engine's currentStorage result; queryCommandInfo maps the first two to
     * StorageTypeEnum.
     */
    public static final String STORAGE_Stored = "Stored";
    public static final String STORAGE_DynamicCalc = "DynamicCalc";
    public static final String STORAGE_DynamicCalcAndStored = "DynamicCalcAndStored";
    /**
     * Resolves DynamicCalcVersion.V2 through Class.forName and valueOf; once a value is cached,
     * later calls skip reflection, and a failure raises a localized KDBizException and caches
     * nothing.
     */
    private Enum getV2() {
        if (cachedV2 == null) {
            try {
                //支持V2才传参数,否则低版本会报错
                Class<?> dynamicCalcVersion = Class.forName("kd.bos.olap.dataSources.DynamicCalcVersion");
                Method method = dynamicCalcVersion.getMethod("valueOf",String.class);
                cachedV2 = (Enum) method.invoke(dynamicCalcVersion, "" + "V2");
            } catch (Throwable ex) {
                log.error("getV2-error", ex);
                throw new KDBizException(ResManager.loadKDString("请升级多维数据库客户端及服务端版本到9.3.0及以上。", "BgmdShrekDao_3", "epm-eb-common",
                        new Object[0]));
            }
        }
        return cachedV2;
    }
    /**
     * 读取
     *
     * @param model              模型
     * @param cubeNumber         多维数据集编码
     * @param queryMemberMap     key:维度编码 value:成员的name
     * @param selectDims         查询维度, null 查全部
     * @param readOption         查询选项
     * @param dataset            数据集
     * @param functionVirtualMap 虚拟成员Map
     * @param closeableList      关闭器列表
     */
    public BgmdOlapReader read(Model model, String cubeNumber, Map<String, Set<String>> queryMemberMap, List<String> selectDims, OlapReadOption readOption, Dataset dataset, Map<String, Map<String, String>> functionVirtualMap, List<Closeable> closeableList) {
        // Options shape only the query; this path then runs the dataset-aware read with no sandbox
        // manager and no rule invoker.
        SelectCommandInfo query = getSelectCommandInfo(queryMemberMap, selectDims, readOption);
        return read(model, cubeNumber, query, dataset, functionVirtualMap, closeableList);
    }

    /**
     * 读取
     *
     * @param model              模型
     * @param cubeNumber         多维数据集编码
     * @param queryMemberMap     key:维度编码 value:成员的name
     * @param selectDims         查询维度, null 查全部
     * @param readOption         查询选项
     * @param dataset            数据集
     * @param functionVirtualMap 虚拟成员Map
     * @param closeableList      关闭器列表
     * @param sandboxManager     沙盒
     * @param invoke             脚本执行
     */
    public BgmdOlapReader read(Model model, String cubeNumber, Map<String, Set<String>> queryMemberMap, List<String> selectDims, OlapReadOption readOption, Dataset dataset, Map<String, Map<String, String>> functionVirtualMap, List<Closeable> closeableList, IOlapSandboxManager sandboxManager, ICalcRuleInvoke invoke) {
        // Same as the overload above, but the query is run on the sandbox connection and the rule
        // invoker is applied before reading.
        SelectCommandInfo query = getSelectCommandInfo(queryMemberMap, selectDims, readOption);
        return read(model, cubeNumber, query, dataset, functionVirtualMap, closeableList, sandboxManager, invoke);
    }

    /**
     * Each map entry becomes one dimension filter: {Entity:[E1,E2], Period:[P1]} yields a filter
     * on Entity with two members and on Period with one; an empty member set still adds a filter
     * with no members.
     */
    private SelectCommandInfo toSelectCommandInfo(Map<String, Set<String>> queryMemberMap, List<String> selectDims) {
        SelectCommandInfo sci = new SelectCommandInfo();
        queryMemberMap.forEach((k, v) -> {
            sci.addFilter(k, v.toArray(new String[0]));
        });
        sci.addMeasures(new String[]{SHREK_CUBE_MEASURE});
        // The select dimensions are passed unchanged; per the read parameter docs, null means
        // every dimension.
        sci.setDimensions(selectDims);
        return sci;
    }

    /**
     * Mirrors toSelectCommandInfo so the distinct command gets the same filters, measure and
     * dimensions.
     */
    private DistinctSelectCommandInfo toDistinctSelectCommandInfo(Map<String, Set<String>> queryMemberMap, List<String> selectDims) {
        DistinctSelectCommandInfo sci = new DistinctSelectCommandInfo();
        queryMemberMap.forEach((k, v) -> {
            sci.addFilter(k, v.toArray(new String[0]));
        });
        sci.addMeasures(new String[]{SHREK_CUBE_MEASURE});
        sci.setDimensions(selectDims);
        return sci;
    }

    /**
     * Used only by the option-based read; the reader gets the caller's option and owns the
     * connection.
     */
    private BgmdOlapReader read(Model model, String cubeNumber, SelectCommandInfo query, OlapReadOption readOption) {
        ShrekDataSource ds = ConnectionManager.getInstance().getDataSource(model);
        OlapConnection conn = ConnectionManager.getInstance().openConnection(ds, cubeNumber);
        return new BgmdOlapReader(conn,
                new OlapCommand(conn, query).executeReader(StringMetadataBuilder.INSTANCE), readOption);
    }

    private BgmdOlapReader read(Model model, String cubeNumber, SelectCommandInfo query, Dataset dataset, Map<String, Map<String, String>> functionVirtualMap, List<Closeable> closeableList) {
        return read(model,cubeNumber,query,dataset,functionVirtualMap, closeableList,null,null);
    }

    /**
     * Chooses the connection, optionally adds function virtual members in a sandbox, lets the
     * invoker act on the connection, then runs the query; the returned reader owns the connection
     * and uses a default read option.
     */
    public BgmdOlapReader read(Model model, String cubeNumber, SelectCommandInfo query, Dataset dataset, Map<String, Map<String, String>> functionVirtualMap, List<Closeable> closeableList, IOlapSandboxManager sandboxManager, ICalcRuleInvoke invoke) {
        ShrekDataSource ds = ConnectionManager.getInstance().getDataSource(model);
        OlapConnection conn;
        // A null manager or one that reports no sandbox use falls back to a plain connection on
        // the cube; otherwise the manager supplies the connection for this model and dataset.
        if (sandboxManager == null || (!sandboxManager.isUseSandbox())) {
            conn = ConnectionManager.getInstance().openConnection(ds, cubeNumber);
        } else {
            conn = sandboxManager.getOlapConnection(model, dataset);
        }
        // Virtual members are only written when the map has entries; in that case closeableList
        // and dataset must be non-null, because both are used below.
        if (functionVirtualMap != null && !functionVirtualMap.isEmpty()) {
            //如果不是编制沙盒 先开沙盒
            if (!conn.isSandboxEnv()) {
                // The temporary sandbox is not closed here; it is added to closeableList so the
                // caller can release it after reading.
                Closeable closeable = conn.createSandbox();
                closeableList.add(closeable);
            }
            //函数的虚拟成员
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(model.getId());
            ShrekConfig config = ShrekConfigServiceHelper.getDefaultConfig(model);
            for (Map.Entry<String, Map<String, String>> entry : functionVirtualMap.entrySet()) {
                String dimNumber = entry.getKey();
                Dimension dimension = modelCacheHelper.getDimension(dimNumber);
                Map<String, String> memberRelation = entry.getValue();
                List<Member> members = Lists.newArrayListWithExpectedSize(16);
                // Only the inner map's values are used: each becomes both name and number of a
                // virtual member, so {"f1":"VM_A"} yields member VM_A.
                for (Map.Entry<String, String> memberEntry : memberRelation.entrySet()) {
                    String virMemNum = memberEntry.getValue();
                    Member virMember = new Member();
                    virMember.setName(virMemNum);
                    virMember.setNumber(virMemNum);
                    // Aggregation type SKIP, attached to the looked-up dimension and to the
                    // dataset of this read.
                    virMember.setAggType(AggOprtEnum.SKIP.getSign());
                    virMember.setDimension(dimension);
                    virMember.setDatasetId(dataset.getId());
                    members.add(virMember);
                }
                //写入虚拟成员,如果虚拟成员存在则什么也不会发生
                ShrekMemberServiceHelper.addFunctionVirtualMembers(conn, cubeNumber, model, dataset, dimNumber,
                        members, config);
            }
        }
        // Runs after the virtual members exist and before the query executes, so whatever it does
        // to the connection is visible to the read.
        if (invoke != null) {
            invoke.invoke(conn);
        }
        // The reader is given a fresh default option; the caller's OlapReadOption only affected
        // how the query was built.
        return new BgmdOlapReader(conn,
                new OlapCommand(conn, query).executeReader(StringMetadataBuilder.INSTANCE),
                new OlapReadOption());
    }

    /**
     * save
     *
     * @param modelCache   模型缓存
     * @param cubeNumber   多维数据集编码
     * @param writeDims    写入的维度
     * @param fixMembers   固定维度
     * @return BgmdOlapWriter 写入器
     */
    public BgmdOlapWriter save(IModelCacheHelper modelCache, String cubeNumber, List<String> writeDims, List<FixMember> fixMembers) {
        // Null write option; the overload below replaces it with a default OlapWriteOption.
        return save(modelCache,cubeNumber,writeDims,fixMembers,null);
    }

    /**
     * save
     *
     * @param modelCache   模型缓存
     * @param cubeNumber   多维数据集编码
     * @param writeDims    写入的维度
     * @param fixMembers   固定维度
     * @param writeOption  保存配置
     * @return BgmdOlapWriter
     */
    public BgmdOlapWriter save(IModelCacheHelper modelCache, String cubeNumber, List<String> writeDims, List<FixMember> fixMembers, OlapWriteOption writeOption) {
        // Opens a connection on the cube, builds the save command from the write dimensions and
        // fixed members, applies increment and lock flags, and returns a writer that owns the
        // connection.
        if (writeOption == null) {
            writeOption = new OlapWriteOption();
        }
        ShrekDataSource ds = ConnectionManager.getInstance().getDataSource(modelCache.getModelobj());
        OlapConnection conn = ConnectionManager.getInstance().openConnection(ds, cubeNumber);
        // Fixed members become FixedDimension pairs; an empty or null list means no fixed
        // dimensions.
        SaveCommandInfo command = getSaveCommandInfo(modelCache.getModelobj().getNumber(), cubeNumber, writeDims, genFixedDimension(fixMembers));
        command.setIncrement(writeOption.isIncrement());

        try{
            // Both setters are invoked by name so this class still loads against clients without
            // them; if either is missing the save stops with a KDBizException before any writer is
            // created.
            MethodUtils.invokeMethod(command, "setIgnoreDataLock",writeOption.isIgnoreDataLock() );
            MethodUtils.invokeMethod(command, "setDisallowLockData",writeOption.isDataLockThrowErr() );
        }catch (Exception e){
            //兼容低版本olap 2.8以下的值为false,直接报错
            throw new KDBizException("need upgrade olap client above 2.8.17, and olap server above 9.16");
        }
        // The writer keeps the open connection; it is not closed in this method.
        OlapDataWriter writer = new OlapCommand(conn, command).CreateWriter();
        return new BgmdOlapWriter(conn, writer, writeDims, modelCache);
    }

    /**
     * Adds the write dimensions and the single measure, then trace codes and finally the audit
     * enhancement, so auditing sees the complete command.
     */
    private SaveCommandInfo getSaveCommandInfo(String modelNumber, String cubeNumber, List<String> writeDims, List<FixedDimension> fixedDimensionList) {
        SaveCommandInfo command = new SaveCommandInfo();
        command.addDimensions(writeDims.toArray(new String[0]));
        command.setMeasures(new String[]{SHREK_CUBE_MEASURE});
        command.setFixedDimensions(fixedDimensionList);
        Map<String, String> shrekProperties = ShrekIdCodeUtils.getDefaultIdCodes(null);
        ShrekIdCodeUtils.setTraceInfo(command, shrekProperties);
        OlapDataAuditService.getInstance().enhanceCommandWithAudit(modelNumber, cubeNumber, command);
        return command;
    }

    private List<FixedDimension> genFixedDimension(List<FixMember> fixMembers) {
        if (CollectionUtils.isEmpty(fixMembers)) {
            return Collections.emptyList();
        } else {
            return fixMembers.stream().map(m -> new FixedDimension(m.getDimNumber(), m.getMemberNumber())).collect(Collectors.toList());
        }
    }

    /**
     * 根据范围删除
     *
     * @param model       模型
     * @param cubeNumber  多维数据集编码
     * @param deleteRange 删除的范围
     */
    public void delete(Model model, String cubeNumber, Map<String, Set<String>> deleteRange) {
        // A missing model, cube or range, or an empty range, deletes nothing and opens no
        // connection.
        if (model == null || cubeNumber == null || deleteRange == null || deleteRange.isEmpty()) {
            return;
        }

        //找出成员最少的维度,作为主维度
        int size = Integer.MAX_VALUE;
        String mainDimNumber = null;
        // Strict less-than keeps the first dimension reached in map order when sizes tie. Example:
        // {Entity:[E1,E2,E3], Account:[A1]} picks Account, size 1.
        for(Map.Entry<String, Set<String>> entry:deleteRange.entrySet()){
            if(entry.getValue().size()<size){
                mainDimNumber=entry.getKey();
                size=entry.getValue().size();
            }
        }
        OlapConnection conn = null;
        OlapDataAuditService auditService = OlapDataAuditService.getInstance();
        try {
            ShrekDataSource ds = ConnectionManager.getInstance().getDataSource(model);
            conn = ConnectionManager.getInstance().openConnection(ds, cubeNumber);
            // One compute command per main-dimension member; with Account:[A1] above a single
            // command runs.
            Set<String> members = deleteRange.get(mainDimNumber);
            for(String memberNumber:members){
                // The left side names one cell slice as dimension@member, e.g. Account@A1.
                String left = mainDimNumber+"@"+memberNumber;
                //将当前memberNumber带向其他条件维度计算
                if (StringUtils.isBlank(left)) {
                    log.error("删除条件不正确,无成员范围为1的维度");
                    throw new KDBizException(ResManager.loadKDString("删除条件不正确。", "BgmdShrekDao_1", "epm-eb-common", new Object[0]));
                }
                FelLambdaExpressionItem exp = new FelLambdaExpressionItem();
                exp.setExpressLeft(left);
                // Assigns the expression 1*null to the left slice over the filtered range; this is
                // how the range is removed.
                exp.setExpression("1*null");

                //计算器提供条件去除
                ComputingCommandInfo command = new ComputingCommandInfo();
                List<DimensionFilterItem> filters=new ArrayList<DimensionFilterItem>(16);
                // Every dimension except the main one becomes a filter, so the example gives one
                // filter on Entity with E1, E2, E3.
                if (MapUtils.isNotEmpty(deleteRange)) {
                    String finalDimNumber = mainDimNumber;
                    deleteRange.forEach((k, v) -> {
                        if(!finalDimNumber.equals(k)){
                            filters.add(new DimensionFilterItem(k, new ArrayList<>(v)));
                        }
                    });
                }
                command.setFilter(filters);
                command.getExpressionItems().add(exp);

                command.setMainMeaName(SHREK_CUBE_MEASURE);
                command.setMainDimName(mainDimNumber);
                // Trace info is set before the audit enhancement, so both travel with the same
                // command.
                ShrekIdCodeUtils.setTraceInfo(command, null);

                auditService.enhanceCommandWithAudit(model.getNumber(), cubeNumber, command);
                OlapCommand cmd = new OlapCommand(conn, command);
                // Commands run one after another on the same connection; an exception stops the
                // loop, and members already processed stay deleted.
                cmd.executeCompute();
            }

        } finally {
            ShrekOlapUtils.close(conn);
        }
    }

    /**
     * distinct
     *
     * @param model     模型
     * @param cubeNumber 多维数据集编码
     * @param relDims    需要查询的维度
     * @param filterMap  过滤条件
     * @return 查询结果
     */
    public List<String[]> distinct(Model model, String cubeNumber, List<String> relDims, Map<String, Set<String>> filterMap) {
        // BG075 model parameter caps how many distinct rows may be read before the call fails.
        int cntSetting = ParamQueryServiceHelper.getInt(model.getId(), ParamEnum.BG075);
        ShrekDataSource ds = ConnectionManager.getInstance().getDataSource(model);
        OlapConnection conn = null;
        List<String[]> rel = Lists.newArrayListWithExpectedSize(100);
        try{
            conn = ConnectionManager.getInstance().openConnection(ds, cubeNumber);
            DistinctSelectCommandInfo selectInfo = new DistinctSelectCommandInfo();
            // Null values are excluded, so combinations with no stored amount are not returned.
            selectInfo.setExcludeNull(true);
            selectInfo.addMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
            selectInfo.addDims(relDims.toArray(new String[0]));
            filterMap.forEach((dim, members) -> {
                selectInfo.addFilter(dim, members.toArray(new String[0]));
            });

            BgmdOlapReader reader = new BgmdOlapReader(conn,
                    new OlapCommand(conn, selectInfo).executeReader(StringMetadataBuilder.INSTANCE),
                    new OlapReadOption());
            int size = relDims.size();
            int cnt = 0;
            while (reader.hasNext()){
                // The check runs before each read: with BG075 = 100, rows are accepted while cnt
                // is 0 to 100, so 101 rows pass and a 102nd existing row throws.
                if(cnt>cntSetting){
                    throw new KDBizException("distinct count over system limit");
                }
                Object[] row = reader.next();
                String[] arr = new String[size];
                for(int i=0;i<size;i++){
                    // Only the first relDims.size() columns are copied, in relDims order; a null
                    // cell becomes the text "null" through String.valueOf.
                    arr[i] = String.valueOf(row[i]);
                }
                rel.add(arr);
                cnt++;
            }

        }finally {
            if(conn!=null){
                conn.close();
            }
        }
        return rel;
    }

    /**
     * 按条件计数
     *
     * @param model         模型
     * @param cubeNumber    多维数据集编码
     * @param statDimNumber 统计维度
     * @param filterMap     过滤条件
     * @return 查询结果
     */
    public List<Pair<String, Long>> distinctCount(Model model, String cubeNumber, String statDimNumber, Map<String, Set<String>> filterMap) {
        // Counts, per member of one statistics dimension, the distinct cells matching the filters,
        // limited by BG075 as in distinct.
        int cntSetting = ParamQueryServiceHelper.getInt(model.getId(), ParamEnum.BG075);
        List<Pair<String, Long>> dataList = Lists.newArrayListWithExpectedSize(10);
        ShrekDataSource ds = ConnectionManager.getInstance().getDataSource(model);
        OlapConnection conn = null;
        try {
            conn = ConnectionManager.getInstance().openConnection(ds, cubeNumber);
            DistinctSelectCommandInfo selectInfo = new DistinctSelectCommandInfo();
            try{
                // The count flag is set by name because older clients lack it; its absence stops
                // the call with a KDBizException.
                MethodUtils.invokeMethod(selectInfo, "setIncludeDistinctCount", true);
            } catch (Exception e){
                throw new KDBizException("need upgrade olap client above 2.8.17, and olap server above 9.16");
            }

            selectInfo.addDims(new String[]{statDimNumber});
            filterMap.forEach((dim, members) -> {
                selectInfo.addFilter(dim, members.toArray(new String[0]));
            });

            BgmdOlapReader reader = new BgmdOlapReader(conn,
                    new OlapCommand(conn, selectInfo).executeReader(StringMetadataBuilder.INSTANCE),
                    new OlapReadOption());
            int cnt = 0;
            while (reader.hasNext()) {
                // Same limit rule as distinct: BG075 + 1 rows are accepted before the next
                // existing row throws.
                if(cnt>cntSetting){
                    throw new KDBizException("distinct count over system limit");
                }
                Object[] row = reader.next();
                // Column 1 is read as the member and column 0 as its count, converted with
                // IDUtils.toLong.
                Pair<String, Long> data = Pair.of(String.valueOf(row[1]),IDUtils.toLong(row[0]));
                dataList.add(data);
                cnt++;
            }
        }finally {
            if(conn!=null){
                conn.close();
            }
        }
        return dataList;
    }

    /**
     * 计算规则落库
     *
     * @param model        模型
     * @param cubeNumber   多维数据集对应编码
     * @param mainDimNumber 主维度根据范围的主维度编码
     * @param calcRange     key:维度编码 value:成员的number
     * @param rules         计算执行的规则 p1为表达式左值,p2为表达式
     * @param addLog 是否记录日志
     */
    public void calcRule(Model model, String cubeNumber, String mainDimNumber, Map<String, Set<String>> calcRange, List<kd.epm.eb.common.Pair<String, String>> rules, boolean addLog) {
        calcRule(null,model,cubeNumber,mainDimNumber,calcRange,rules,addLog);
    }

    /**
     * Builds one compute command holding every rule as an expression, filtered by every range
     * dimension except the main one, then runs it on the sandbox connection when given or on a new
     * connection otherwise.
     */
    public void calcRule(OlapConnection sandboxConn,Model model, String cubeNumber, String mainDimNumber, Map<String, Set<String>> calcRange,
            List<kd.epm.eb.common.Pair<String, String>> rules, boolean addLog) {
        ComputingCommandInfo command = new ComputingCommandInfo();
        List<DimensionFilterItem> filters=new ArrayList<DimensionFilterItem>(16);
        if (MapUtils.isNotEmpty(calcRange)) {
            calcRange.forEach((k, v) -> {
                // The main dimension is left out of the filters; its members are addressed only
                // through each rule's left side.
                if(!k.equals(mainDimNumber)){
                    filters.add(new DimensionFilterItem(k, new ArrayList<>(v)));
                }
            });
        }
        command.setFilter(filters);

        command.setMainDimName(mainDimNumber);

        // Rule order is kept in the command's expression list; p1 is the left side and p2 the
        // expression.
        for (kd.epm.eb.common.Pair<String, String> rule : rules) {
            FelLambdaExpressionItem exp = new FelLambdaExpressionItem();
            exp.setExpressLeft(rule.p1);
            exp.setExpression(rule.p2);
            command.getExpressionItems().add(exp);
        }

        command.setMainMeaName(SHREK_CUBE_MEASURE);
        Map<String, String> shrekProperties = ShrekIdCodeUtils.getDefaultIdCodes(null);
        ShrekIdCodeUtils.setTraceInfo(command, shrekProperties);

        // Audit information is attached only when addLog is true; trace codes are set in both
        // cases.
        if(addLog) {
            OlapDataAuditService.getInstance().enhanceCommandWithAudit(model.getNumber(), cubeNumber, command);
        }

        ShrekDataSource ds = ConnectionManager.getInstance().getDataSource(model);
        OlapConnection conn = null;
        try {
            // A caller-supplied sandbox connection is used as is, so the rules act inside that
            // sandbox.
            if(sandboxConn==null){
                conn = ConnectionManager.getInstance().openConnection(ds, cubeNumber);
            }else {
                conn = sandboxConn;
            }
            OlapCommand cmd = new OlapCommand(conn, command);
            cmd.executeCompute();
        } catch (OlapServerRuntimeException e) {
            log.error(e);
            // An engine error whose message contains "out of range" becomes coded error EB060001
            // with a localized message; any other engine error is rethrown with its message only.
            if (StringUtils.contains(e.getMessage(), "out of range")) {
                throw new KDBizException(new ErrorCode("EB060001", ResManager
                        .loadKDString("计算结果值已超最大值，本次计算无效。", "BgmdShrekDao_2", "epm-eb-common", new Object[0])),
                        new Object[0]);
            } else {
                throw new KDBizException(e.getMessage());
            }
        } finally {
            //支持沙盒的话,沙盒外面关闭
            if (conn != null && sandboxConn == null) {
                // A sandbox connection is never closed here; its owner closes it.
                conn.Close();
            }
        }
    }

    /**
     * One entry of a cell's transaction history: the first five fields are filled from the
     * engine's history JSON, the rest are derived in queryCommandInfo, and command is filled by
     * queryCommand.
     */
    public static class TransactionTraceInfo{

        /**
         * 事务id
         */
        public Long transactionId = 0L;

        /**
         * 跟踪id
         */
        public Long traceId = 0L;

        /**
         * 交易时间
         */
        public String time = null;

        /**
         * 值
         */
        public Object value = null;

        /**
         * 命令
         */
        public String command = null;


        /********衍生--起 */

        /**
         * 跟踪id的十六进制字符串
         */
        public String traceStr = null;

        /**
         * 时间
         */
        public Date tranTime=null;

        /**
         * 存储类型
         */
        public StorageTypeEnum storage = null;

        /**
         * 成员范围
         */
        public String[] members = null;
    }


    /**
     * 多维数据库的数据库功能
     */
    public static final ShrekDB ShrekDB = new ShrekDB();

    /**
     * Reads the engine's per-cell transaction log for a member range and resolves the command text
     * of each transaction.
     */
    public static class ShrekDB{
        /**
         * Upper bound on how many member combinations are sent to the engine per query, whatever
         * the range size.
         */
        private static final int MAX_LOG_COUNT = 10000;

        /**
         * Upper bound on history entries requested per cell.
         */
        private static final int MAX_LOG_SIZE = 50;

        /**
         * 查询指定成员范围的操作数据
         *
         * @param modelId           模型ID
         * @param datasetId         数据集ID
         * @param busModelId        业务模型ID
         * @param membersMap        成员范围
         * @param filterTime        截止时间
         * @param traceId           跟踪ID
         * @param logSize            查询条数
         * @param modelCacheHelper  缓存
         * @return 查询结果
         */
        public List<TransactionTraceInfo> queryCommandInfo(@NotNull Long modelId, Long busModelId, Long datasetId,
                Map<String, Set<String>> membersMap, Date filterTime, Long traceId,int logSize,
                IModelCacheHelper modelCacheHelper) {
            // A null model id or an empty member map returns null, not an empty list.
            if (IDUtils.isNull(modelId) || kd.epm.eb.common.utils.CollectionUtils.isEmpty(membersMap)) {
                return null;
            }
            LogStats stats = new LogStats("budget-olap-log : ");
            stats.addInfo("begin-query-command.");
            OlapConnection conn = null;
            List<TransactionTraceInfo> trans = new LinkedList<>();
            Map<String, String> memberMap = new HashMap<>();
            // Clamps the per-cell limit: 80 becomes 50, while 0 or a negative value becomes 3.
            if (logSize > MAX_LOG_SIZE) {
                logSize = MAX_LOG_SIZE;
            }
            if (logSize <= 0) {
                logSize = 3;
            }
            if (modelCacheHelper == null) {
                modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
            }
            // Only Stored and DynamicCalc have entries; a DynamicCalcAndStored value from the
            // engine leaves storage null.
            Map<String, StorageTypeEnum> storageMap = Maps.newHashMap();
            storageMap.put(STORAGE_Stored, StorageTypeEnum.STORAGE);
            storageMap.put(STORAGE_DynamicCalc, StorageTypeEnum.DYNAMIC);
            try {
                Model model = modelCacheHelper.getModelobj();
                Map<String, List<Long>> viewGroupViews = modelCacheHelper.getViewGroupViewsByBusModel(busModelId);
                List<Dimension> dimensions;
                // Models built by EB use their own connection helper and every model dimension;
                // other models need a dataset id, whose dataset decides both the connection and
                // the dimension list.
                if (model.isModelByEB()) {
                    conn = EbShrekOlapServiceHelper.getConnection(model);
                    dimensions = modelCacheHelper.getDimensionList();
                } else {
                    if (IDUtils.isNull(datasetId)) {
                        throw new KDBizException(ResManager.loadKDString("数据集id不能为空。", "", "epm-eb-common", new Object[]{}));
                    }
                    Dataset dataset = Dataset.of(DatasetServiceHelper.loadDatasets(datasetId));
                    conn = ShrekOlapServiceHelper.getConnection(model, dataset);
                    dimensions = modelCacheHelper.getDimensionList(datasetId);
                }
                //组装每个维度范围
                DimMembers members = new DimMembers();
                // Builds, per dimension, the list of leaf member numbers to query, so the log is
                // read only on leaf cells.
                for (Dimension dimension : dimensions) {
                    List<Long> viewIds = new ArrayList<>(16);
                    // Without view groups viewIds stays an empty list; a dimension absent from the
                    // view groups gets null, and both cases use the dimension's own leaves.
                    if (viewGroupViews != null) {
                        viewIds = viewGroupViews.get(dimension.getNumber());
                    }
                    //单个维度的范围
                    Set<String> dimMemberNums = membersMap.get(dimension.getNumber());
                    if (dimMemberNums != null) {
                        Set<String> leafNums = new LinkedHashSet<>(dimMemberNums.size());
                        if (CollectionUtils.isNotEmpty(viewIds)) {
                            //存在视图组 视图下的成员展开
                            for (Long viewId : viewIds) {
                                View view = dimension.getView(viewId);
                                if (view != null) {
                                    // With view groups, the requested members are expanded through
                                    // every view of the group and merged in insertion order
                                    // without duplicates.
                                    leafNums.addAll(view.getLeaf(dimMemberNums));
                                }
                            }
                        } else {
                            //不存在视图 直接展开范围内的叶子
                            leafNums.addAll(dimension.getLeaf(dimMemberNums));
                        }
                        //获取前端传过来的范围
                        members.addMembers(dimension.getNumber(), new ArrayList<>(leafNums));
                    } else {
                        //直接获取该维度下所有叶子成员
                        if (SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())) {
                            //Account 只取当前数据集的指标
                            members.addMembers(dimension.getNumber(),
                                    dimension.getLeafMembers()
                                            .stream()
                                            .filter(member -> member.getDatasetId() != null
                                                    && member.getDatasetId().equals(datasetId))
                                            .map(BaseCache::getNumber)
                                            .collect(Collectors.toList()));
                        } else if (CollectionUtils.isNotEmpty(viewIds)) {
                            for (Long viewId : viewIds) {
                                View view = dimension.getView(viewId);
                                if (view != null) {
                                    members.addMembers(dimension.getNumber(),
                                            view.getLeafMembers()
                                                    .stream()
                                                    .map(m -> m.getNumber())
                                                    .collect(Collectors.toList()));
                                }
                            }
                        } else {
                            members.addMembers(dimension.getNumber(),
                                    dimension.getLeafMembers().stream().map(m -> m.getNumber()).collect(Collectors.toList()));
                        }
                    }
                }
                List<String> dimNumbers = members.getDimensions();
                // Each step yields one member combination aligned with getDimensions(); the loop
                // stops at MAX_LOG_COUNT combinations even if more remain.
                for (int index = 0; members.hasNext() && index <MAX_LOG_COUNT; index++) {
                    String[] memberNums = members.next();
                    int in = dimNumbers.size();
                    for (int i = 0; i < in; i++) {
                        // memberMap is reused across steps; every dimension is overwritten each
                        // time, so the cell key always holds the current combination.
                        memberMap.put(dimNumbers.get(i), memberNums[i]);
                    }
                    PropertyBag propertyBag = new PropertyBag();
                    propertyBag.set("cellKey", JSON.toJSONString(memberMap));
                    propertyBag.set("measureName", FacTabFieldDefEnum.FIELD_MONEY.getField());
                    propertyBag.set("deadlineTime", ConvertUtils.toString(filterTime));
                    propertyBag.set("limit", String.valueOf(logSize));
                    FunctionCommandInfo command = new FunctionCommandInfo("queryTransactionTraceInfo", propertyBag);
                    try {
                        propertyBag = new OlapCommand(conn, command).executeFunction();
                        if (propertyBag != null) {
                            String history = propertyBag.get("history");
                            String currentStorage = propertyBag.get("currentStorage");
                            if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(history)) {
                                // An empty JSON array means the cell has no history, so the next
                                // combination is queried.
                                if ("[]".equals(history)) {
                                    continue;
                                }
                                //列表集合反序列化
                                JavaType javaType = JSONUtils.getMapper().getTypeFactory().constructParametricType(ArrayList.class, TransactionTraceInfo.class);
                                List<TransactionTraceInfo> hisTrans = (List<TransactionTraceInfo>) JSONUtils.parse(history, javaType);
                                if (hisTrans != null && !hisTrans.isEmpty()) {
                                    // With a trace id given, only entries whose traceId equals it
                                    // are kept.
                                    if (IDUtils.isNotNull(traceId)) {
                                        hisTrans = hisTrans.stream().filter(t -> traceId.compareTo(t.traceId) == 0).collect(Collectors.toList());
                                    }
                                    //augment data
                                    hisTrans.forEach(t -> {
                                        if (t.traceId != null) {
                                            t.traceStr = TraceIdUtil.idToHex(t.traceId);
                                        }
                                        // All entries of this cell share the same memberNums array
                                        // returned by the iterator.
                                        t.members = memberNums;
                                        t.storage = storageMap.get(currentStorage);
                                        if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(t.time)) {
                                            try {
                                                t.tranTime = ConvertUtils.toDate(t.time);
                                            } catch (Throwable e) {

                                            }
                                        }
                                    });
                                    trans.addAll(hisTrans);
                                }
                            }
                        }
                    } catch (Exception ex) {
                        // A failure on one cell is logged and the loop goes on with the next
                        // combination.
                        log.error("queryShrekLog-error:", ex.getMessage());
                    }
                }
                if (!trans.isEmpty()) {
                    // Newest first by tranTime; any pair where either time is null compares as
                    // equal.
                    trans.sort((t1, t2) -> {
                        Date time1 = t1.tranTime;
                        Date time2 = t2.tranTime;
                        if (time1 != null && time2 != null) {
                            return time2.compareTo(time1);
                        }
                        return 0;
                    });
                }
                //查询操作内容
                queryCommand(conn, trans);
            } catch (JsonProcessingException ex) {
                log.error("json-parse-error" , ex);
            } finally {
                // The connection is closed and the timing log written whether or not the query
                // succeeded.
                ShrekOlapUtils.close(conn);
                stats.addInfo("end-query-command.");
                log.info(stats.toString());
            }
            return trans;
        }

        /**
         * 查询操作内容
         * @throws JsonProcessingException
         */
        private void queryCommand(@NotNull OlapConnection conn, List<TransactionTraceInfo> trans)
                throws JsonProcessingException {
            // Sends the transaction ids in list order to queryTransactionCommandInfo and matches
            // the returned command strings back by position.
            if (trans == null || trans.isEmpty()) {
                return;
            }
            // Order matters: the i-th command returned is assumed to belong to the i-th id sent.
            List<Long> transIds = trans.stream().map(t -> t.transactionId).collect(Collectors.toList());
            PropertyBag bag = new PropertyBag();
            bag.set("transactionIds", JSON.toJSONString(transIds));
            OlapCommand olapCommand = new OlapCommand(conn, new FunctionCommandInfo("queryTransactionCommandInfo", bag));
            PropertyBag result = olapCommand.executeFunction();
            String commandStr = result.get("commands");
            if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(commandStr)) {
                JavaType javaType = JSONUtils.getMapper().getTypeFactory().constructParametricType(ArrayList.class,
                        String.class);
                List<String> commands = (List<String>)JSONUtils.parse(commandStr, javaType);
                if (commands != null) {
                    Map<Long, String> commandMap = new HashMap<>(transIds.size());
                    int in=transIds.size();
                    for(int i=0;i<in;i++){
                        // If fewer commands than ids come back, the remaining ids get no entry, so
                        // their command stays null.
                        if(i<commands.size()){
                            commandMap.put(transIds.get(i), commands.get(i));
                        }
                    }
                    for (TransactionTraceInfo tran : trans) {
                        // Transactions sharing an id receive the same command string from the map.
                        tran.command = commandMap.get(tran.transactionId);
                    }
                }
            }
        }
    }


}
