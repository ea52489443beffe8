/*
 * Gives callers one static entry point to the Shrek OLAP engine for connections, cubes,
 * dimensions, members, queries, saves, deletes and backups. Most methods hand their arguments
 * straight to a matching service helper. Many methods that change cubes, dimensions or members
 * first call ModelCacheContext.remove(), so the delegate works from freshly loaded model data.
 * Query and delete methods first check their inputs with verifyElements, inherited from
 * ShrekVerify; on failure they return an empty reader, null or false instead of calling the
 * engine. existNoDetailData, clearParentDataNullForEb and backupCube hold their own logic: they
 * gather members, build compute commands, or write backup files.
 */
package kd.epm.eb.common.shrek.controller;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.login.utils.ErrorCodeUtils;
import kd.bos.olap.backup.DirectFile;
import kd.bos.olap.dataSources.BackupCommandInfo;
import kd.bos.olap.dataSources.ComputingCommandInfo;
import kd.bos.olap.dataSources.FelLambdaExpressionItem;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.shrek.domain.ShrekConfig;
import kd.epm.eb.common.shrek.service.ShrekConfigServiceHelper;
import kd.epm.eb.common.shrek.service.ShrekCubeServiceHelper;
import kd.epm.eb.common.shrek.service.ShrekDimensionServiceHelper;
import kd.epm.eb.common.shrek.service.ShrekExecuteServiceHelper;
import kd.epm.eb.common.shrek.service.ShrekMemberServiceHelper;
import kd.epm.eb.common.shrek.util.ShrekIdCodeUtils;
import kd.epm.eb.common.shrek.util.ShrekOlapUtils;
import kd.epm.eb.common.shrek.util.ShrekVerify;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.StringUtils;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Extends ShrekVerify so that verifyElements can guard query and delete calls; every member is
 * static and the class holds no state of its own.
 */
public class ShrekOlapServiceHelper extends ShrekVerify {

    public static boolean isStartShrek() {
        return ShrekConfigServiceHelper.isStartShrek();
    }

    public static boolean needDMLOlap(DynamicObject modelObj) {
        return ShrekConfigServiceHelper.needDMLOlap(modelObj);
    }

    //    ###############################################       Connection       ############################################

    public static OlapConnection getConnection(Model model, Dataset cube) {
        return ShrekCubeServiceHelper.getConnection(model, cube);
    }

    //    ###############################################         CUBE           ############################################

    public static boolean existCube(Model model, Dataset cube) {
        return ShrekCubeServiceHelper.existCube(model, cube);
    }

    /**
     * createCube and updateCube clear the model cache context before delegating, yet still forward
     * the caller's modelCacheHelper unchanged.
     */
    public static void createCube(Model model, Dataset cube, IModelCacheHelper modelCacheHelper, ShrekConfig config) {
        // 确保是最新
        ModelCacheContext.remove();

        ShrekCubeServiceHelper.createCube(model, cube, modelCacheHelper, config);
    }

    public static void updateCube(Model model, Dataset cube, IModelCacheHelper modelCacheHelper, ShrekConfig config) {
        // 确保是最新
        ModelCacheContext.remove();

        ShrekCubeServiceHelper.updateCube(model, cube, modelCacheHelper, config);
    }

    /**
     * A null or empty list does nothing; otherwise each dataset is updated one at a time in list
     * order, so a failure partway leaves earlier cubes already updated.
     */
    public static void updateCubeDs(Model model, List<Dataset> cubes, ShrekConfig config) {
        if (CollectionUtils.isNotEmpty(cubes)) {
            for (Dataset cube : cubes) {
                ShrekCubeServiceHelper.updateCubeDs(model, cube, config);
            }
        }
    }

    public static void dropCube(Model model, List<Dataset> datasets) {
        ShrekCubeServiceHelper.dropCube(model, datasets);
    }

    /**
     * Tests a login against a datasource string; the overload below takes address and port
     * separately, and both return only the delegate's boolean.
     */
    public static boolean olapConnectTest(String datasource, String userName, String password) {
        return ShrekCubeServiceHelper.tryOlapConnect(datasource, userName, password);
    }

    public static boolean olapConnectTest(String address, String port, String userName, String password) {
        return ShrekCubeServiceHelper.tryOlapConnect(address, port, userName, password);
    }

    //    ###############################################        维度        ############################################

    public static void addCubeDimensions(Model model, Dataset cube, IModelCacheHelper modelCacheHelper, ShrekConfig config) {
        // Clears the model cache context first, like every dimension-changing method here; the
        // existCubeDimension check below does not clear it.
        ModelCacheContext.remove();

        ShrekDimensionServiceHelper.addCubeDimensions(model, cube, modelCacheHelper, config);
    }

    public static void addCubeDimension(Model model, Dataset cube, List<Long> dimId, IModelCacheHelper modelCacheHelper, ShrekConfig config) {
        ModelCacheContext.remove();

        ShrekDimensionServiceHelper.addCubeDimension(model, cube, dimId, modelCacheHelper, config);
    }

    /**
     * Passes null for oldMembers; the overload below forwards a caller-supplied map of the
     * previous members.
     */
    public static void updateDimension(Model model, List<Dataset> datasets, String dimNumber, ShrekConfig config) {
        ModelCacheContext.remove();

        ShrekDimensionServiceHelper.updateDimension(model, datasets, dimNumber, null, config);
    }

    public static void updateDimension(Model model, List<Dataset> datasets, String dimNumber, Map<String, Member> oldMembers, ShrekConfig config) {
        ModelCacheContext.remove();

        ShrekDimensionServiceHelper.updateDimension(model, datasets, dimNumber, oldMembers, config);
    }

    public static void dropCubeDimension(Model model, Dataset cube, String dimensionNumber) {
        ModelCacheContext.remove();

        ShrekDimensionServiceHelper.dropCubeDimension(model, cube, dimensionNumber);
    }

    public static void dropCubeDimensions(Model model, Dataset cube) {
        ModelCacheContext.remove();

        ShrekDimensionServiceHelper.dropCubeDimensions(model, cube);
    }

    /**
     * 维度是否已存在
     */
    public static boolean existCubeDimension(Model model, Dataset cube, String dimensionNumber) {
        return ShrekDimensionServiceHelper.existCubeDimension(model, cube, dimensionNumber);
    }


    //    ###############################################        成员        ############################################

    public static void addCubeMembers(Model model, List<Dataset> cubes, String dimensionNumber, List<Member> members, ShrekConfig config) {

        // The cache is cleared and the members are added before the log text is built, so the log
        // line records a call that has already run.
        ModelCacheContext.remove();

        ShrekMemberServiceHelper.addMembers(model, cubes, dimensionNumber, members, config);
        // Builds comma-joined dataset numbers and member numbers for the log message only; both
        // lists are streamed here, so callers must pass non-null lists.
        String datasetNums = StringUtils.join(
                cubes.stream().map(Dataset::getNumber).collect(Collectors.toList()), ',');
        String memberNums = kd.bos.dataentity.utils.StringUtils.join(
                members.stream().map(BaseCache::getNumber).toArray(), ',');
        log.info("addCubeMembers-model-"+model.getNumber()+",dimNumber="+dimensionNumber+",datasets="+datasetNums+",members="+memberNums);
    }

    public static Set<String> getAllMembers(Model model, Dataset cube, String dimensionNumber) {
        return ShrekMemberServiceHelper.getAllMembers(model, cube, dimensionNumber);
    }

    /**
     * Wraps the single cube in a list and passes it on; both single-member overloads end in
     * updateCubeMembers, which clears the model cache.
     */
    public static void updateCubeMember(Model model, Dataset cube, String dimensionNumber, Member member, ShrekConfig config) {
        updateCubeMember(model, Collections.singletonList(cube), dimensionNumber, member, config);
    }

    public static void updateCubeMember(Model model, List<Dataset> cubes, String dimensionNumber, Member member, ShrekConfig config) {
        updateCubeMembers(model, cubes, dimensionNumber, Collections.singletonList(member), config);
    }

    /**
     * List form behind the single-cube and single-member overloads; it clears the model cache once
     * for the whole batch.
     */
    public static void updateCubeMembers(Model model, List<Dataset> cubes, String dimensionNumber, List<Member> members, ShrekConfig config) {
        ModelCacheContext.remove();

        ShrekMemberServiceHelper.updateCubeMembers(model, cubes, dimensionNumber, members, config);
    }

    public static void dropCubeMembers(Model model, List<Dataset> cubes, String dimensionNumber, List<String> memberNumbers) {
        ModelCacheContext.remove();

        ShrekMemberServiceHelper.dropCubeMembers(model, cubes, dimensionNumber, memberNumbers);
    }

    public static boolean existCubeData(Model model, List<Dataset> datasets, String dimensionNumber, Set<String> memberNumbers) {
        return ShrekMemberServiceHelper.existCubeDatas(model, datasets, dimensionNumber, memberNumbers);
    }

    public static Set<String> getExistDataMember(Model model, List<Dataset> datasets, String dimensionNumber, Set<String> memberNumbers) {
        return ShrekMemberServiceHelper.getExistDataMember(model, datasets, dimensionNumber, memberNumbers);
    }

    public static Set<String> getExistDataMemberByDetail(Model model, List<Dataset> datasets, String dimensionNumber, Set<String> memberNumbers) {
        return ShrekMemberServiceHelper.getExistDataMemberByDetail(model, datasets, dimensionNumber, memberNumbers);
    }

    public static Set<String> getExistDataMemberByNotNull(Model model, List<Dataset> datasets, String dimensionNumber, Set<String> memberNumbers,
                                                     boolean isIgnoreZero) {
        return ShrekMemberServiceHelper.getExistDataMemberByNotNull(model, datasets, dimensionNumber, memberNumbers, isIgnoreZero);
    }

    /**
     * Returns true as soon as any non-Metric dimension in any of the datasets has data on its
     * non-leaf members for metricNumber. A null cache, datasets list or metric number, or an empty
     * datasets list, gives false without touching the engine.
     */
    public static boolean existNoDetailData(IModelCacheHelper modelCache, List<Dataset> datasets, String metricNumber) {
        if (modelCache == null || datasets == null || datasets.isEmpty() || metricNumber == null) {
            return false;
        }
        Model model = modelCache.getModelobj();
        boolean hasData = false;
        for (Dataset dataset : datasets) {
            // viewsMap maps a dimension number to view ids for this dataset; it may be null, or
            // hold no ids for a given dimension.
            Map<String, List<Long>> viewsMap = modelCache.getViewGroupViewsByDataSet(dataset.getId());
            List<Dimension> dimensions = modelCache.getDimensionList(dataset.getId());
            for (Dimension dimension : dimensions) {
                // Starts a fresh member list for each dimension so members from one dimension
                // never leak into the next dimension's check.
                List<Member> members = new ArrayList<>(16);
                // The Metric dimension is skipped because the metric is fixed by metricNumber
                // instead.
                if ("Metric".equals(dimension.getNumber())) {
                    continue;
                }
                if (viewsMap != null) {
                    List<Long> viewIds = viewsMap.get(dimension.getNumber());
                    // When the dimension has view ids, members are collected from each view, and
                    // one member may appear in several views; the Set built below removes repeats.
                    // With no view ids, or no map at all, every member of the dimension is used.
                    if (CollectionUtils.isNotEmpty(viewIds)) {
                        for (Long viewId : viewIds) {
                            members.addAll(dimension.getAllMembers(viewId));
                        }
                    } else {
                        members.addAll(dimension.getAllMembers());
                    }
                } else {
                    members.addAll(dimension.getAllMembers());
                }
                Set<String> noLeafNumbers;
                // For Account, only non-leaf members that belong to the current dataset are kept:
                // compareTo compares the Long values rather than the references. The dimension
                // root number "Account" is then added. For example, non-leaf A in dataset 5,
                // non-leaf B in dataset 7 and leaf C, checked for dataset 5, give {A, Account}.
                if (kd.bos.dataentity.utils.StringUtils.equals(dimension.getNumber(), "Account")) {
                    noLeafNumbers = members.stream()
                            .filter(Objects::nonNull)
                            .filter(m -> !m.isLeaf())
                            .filter(m -> m.getDatasetId() != null && m.getDatasetId().compareTo(dataset.getId()) == 0)
                            .map(BaseCache::getNumber)
                            .collect(Collectors.toSet());
                    noLeafNumbers.add("Account");
                } else {
                    // Other dimensions keep every non-leaf member whatever its dataset; this set
                    // can be empty and is still passed on to the delegate.
                    noLeafNumbers = members.stream()
                            .filter(Objects::nonNull)
                            .filter(m -> !m.isLeaf())
                            .map(BaseCache::getNumber)
                            .collect(Collectors.toSet());
                }
                // hasData is overwritten for each dimension, so the break right after the first
                // true result is what keeps that result; the outer check then returns without
                // looking at later datasets.
                hasData = ShrekMemberServiceHelper.existNoDetailData(model, dataset, dimension.getNumber(), noLeafNumbers, metricNumber);
                if (hasData) {
                    break;
                }
            }
            if (hasData) {
                return hasData;
            }
        }
        return hasData;
    }

    //    ###############################################        查询        ############################################

    public static ShrekOlapReader queryReader(Model model, Dataset cube, SelectCommandInfo query, LogStats stats) {
        // verifyElements returning true means the inputs failed the check, and the caller gets an
        // empty reader rather than null.
        if (verifyElements(model, cube, query)) {
            return emptyReader();
        }
        return ShrekExecuteServiceHelper.queryReader(model, cube, query, stats);
    }

    public static ShrekOlapReader queryReader(Model model, Dataset cube, SelectCommandInfo query, boolean hasDynamicCalc, LogStats stats) {
        if (verifyElements(model, cube, query)) {
            return emptyReader();
        }
        // Changes the caller's query object: hasDynamicCalc false sets the exclude-dynamic-calc
        // flag to true, and it stays set on that query afterwards.
        query.setExcludeDynamicCalcResult(!hasDynamicCalc);
        return ShrekExecuteServiceHelper.queryReader(model, cube, query, stats);
    }

    public static ShrekOlapReader queryReaderByExcludeDynamicCalc(Model model, Dataset cube, SelectCommandInfo query, LogStats stats) {
        if (verifyElements(model, cube, query)) {
            return emptyReader();
        }
        // Always excludes dynamic-calc results and, like the overload above, leaves that flag set
        // on the caller's query.
        query.setExcludeDynamicCalcResult(true);
        return ShrekExecuteServiceHelper.queryReader(model, cube, query, stats);
    }

    /**
     * Overload without a cube; it is checked with the two-argument verifyElements and passed to
     * the model-level query.
     */
    public static ShrekOlapReader queryReader(Model model, SelectCommandInfo query, LogStats stats) {
        if (verifyElements(model, query)) {
            return emptyReader();
        }
        return ShrekExecuteServiceHelper.queryReader(model, query, stats);
    }

    /**
     * A reader built with two null arguments stands for "no rows", so the guarded query methods
     * never return a null reader.
     */
    public static ShrekOlapReader emptyReader() {
        return new ShrekOlapReader(null, null);
    }

    /**
     * 请使用{@link ShrekOlapServiceHelper#queryReader}
     */
    @SdkDeprecated
    public static List<MembersKey> queryData(Model model, Dataset cube, SelectCommandInfo query) {
        // Unlike queryReader, this returns null rather than an empty result when the check fails;
        // it calls the delegate overload that takes no LogStats.
        if (verifyElements(model, cube, query)) {
            return null;
        }
        return ShrekExecuteServiceHelper.queryReader(model, cube, query);
    }

    /**
     * Returns null when the check fails; otherwise the delegate's single MembersKey.
     */
    public static MembersKey queryOne(Model model, Dataset cube, SelectCommandInfo query) {
        if (verifyElements(model, cube, query)) {
            return null;
        }
        return ShrekExecuteServiceHelper.queryOne(model, cube, query);
    }

    /**
     * Returns null when the check fails, so callers must test the map before reading from it.
     */
    public static Map<String, Object> queryDataToMap(Model model, Dataset cube, SelectCommandInfo query) {
        if (verifyElements(model, cube, query)) {
            return null;
        }
        return ShrekExecuteServiceHelper.queryDataToMap(model, cube, query);
    }

    //    ###############################################        保存        ##################################

    public static IShrekSave saveData(@NotNull Model model, @NotNull Dataset cube, @NotNull String[] dimensions, @NotNull Map<String, String> shrekProperties) {
        // The @NotNull annotations do not block nulls at run time, so null model or cube, or a
        // null or empty dimensions array, yield a no-op save object; shrekProperties itself is not
        // checked.
        if (model == null || cube == null || dimensions == null || dimensions.length == 0) {
            return emptySave();
        }
        return ShrekExecuteServiceHelper.saveData(model, cube, dimensions, shrekProperties);
    }

    public static IShrekSave saveData(@NotNull Model model, @NotNull String[] dimensions, @NotNull Map<String, String> shrekProperties) {
        if (model == null || dimensions == null || dimensions.length == 0) {
            return emptySave();
        }
        // Passes a null dataset, so the delegate saves at model level rather than into a named
        // cube.
        return ShrekExecuteServiceHelper.saveData(model, null, dimensions, shrekProperties);
    }

    public static IShrekSave saveDataByIncrement(@NotNull Model model, @NotNull String[] dimensions, @NotNull Map<String, String> shrekProperties) {
        if (model == null || dimensions == null || dimensions.length == 0) {
            return emptySave();
        }
        return ShrekExecuteServiceHelper.saveDataByIncrement(model, null, dimensions, shrekProperties);
    }

    /**
     * Unlike the cube form of saveData, the dataset is not checked here and is forwarded exactly
     * as given.
     */
    public static IShrekSave saveDataByIncrement(@NotNull Model model, @NotNull Dataset dataset, @NotNull String[] dimensions, @NotNull Map<String, String> shrekProperties) {
        if (model == null || dimensions == null || dimensions.length == 0) {
            return emptySave();
        }
        return ShrekExecuteServiceHelper.saveDataByIncrement(model, dataset, dimensions, shrekProperties);
    }

    /**
     * Returns a ShrekEmptySave instead of null, so callers can use the returned IShrekSave without
     * a null check.
     */
    public static IShrekSave emptySave() {
        return new ShrekEmptySave();
    }

    /**
     * 删除cube 数据
     *
     * @param deleteRange 删除范围， DimensionEnum-memberNumber
     */
    @Deprecated
    public static boolean deleteData(Long modelId, Long cubeId, Map<String, Set<String>> deleteRange, String metricNumber) {
        // Both ids must be non-empty. The model comes from the thread's cache context, which is
        // created if absent, and the cube is loaded by id. A failed verifyElements or an empty
        // metricNumber gives false; the delete is then limited to the Metric dimension member
        // metricNumber.
        if (IDUtils.isEmptyLong(modelId)
                || IDUtils.isEmptyLong(cubeId)) {
            return false;
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Model model = modelCache.getModelobj();
        Dataset cube = DatasetServiceHelper.getInstance().getDataSet(cubeId);
        if (verifyElements(model, cube) || kd.bos.dataentity.utils.StringUtils.isEmpty(metricNumber)) {
            return false;
        }
        return ShrekExecuteServiceHelper.deleteData(model, cube, deleteRange, SysDimensionEnum.Metric.getNumber(), metricNumber);
    }

    /**
     * 删除cube 数据
     *
     * @param deleteRange 删除范围， DimensionEnum-memberNumber
     */
    @Deprecated
    public static boolean deleteData(Long modelId, Long cubeId, Map<String, Set<String>> deleteRange, String dimNumber, String memNumber) {
        if (IDUtils.isEmptyLong(modelId)
                || IDUtils.isEmptyLong(cubeId)) {
            return false;
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Model model = modelCache.getModelobj();
        Dataset cube = DatasetServiceHelper.getInstance().getDataSet(cubeId);
        // General form of the method above: any dimension number and member number can bound the
        // delete, and both must be non-empty.
        if (verifyElements(model, cube) || kd.bos.dataentity.utils.StringUtils.isEmpty(dimNumber) || kd.bos.dataentity.utils.StringUtils.isEmpty(memNumber)) {
            return false;
        }
        return ShrekExecuteServiceHelper.deleteData(model, cube, deleteRange, dimNumber, memNumber);
    }

    /**
     * Acts only when the member row is found and is marked as a leaf; otherwise it returns
     * quietly. It then runs one compute command on measure FMONEY that assigns null to that
     * member's cells.
     */
    public static void clearParentDataNullForEb(Long memberId, String memberKey) {
        if (IDUtils.isNull(memberId)) {
            return;
        }
        DynamicObject ob = QueryServiceHelper.queryOne(memberKey, "number,isleaf,dimension.number,model.id", new QFilter("id","=",memberId).toArray());
        if (ob != null && ob.getBoolean("isleaf")) {
            DynamicObject model = BusinessDataServiceHelper.loadSingleFromCache(ob.getLong("model.id"), "epm_model");
            // The Dataset is built from the model's id and shownumber rather than loaded, so the
            // connection targets the model-level cube.
            Dataset dataset = new Dataset(model.getLong("id"), model.getString("shownumber"));
            String dimNumber = ob.getString("dimension.number");
            String number = ob.getString("number");
            // The left side takes the form dimension@member, for example "Entity@E01", and the
            // expression "null" assigns an empty value to it.
            String left = dimNumber +  "@" + number;
            FelLambdaExpressionItem exp = new FelLambdaExpressionItem();
            exp.setExpressLeft(left);
            exp.setExpression("null");
            ComputingCommandInfo info = new ComputingCommandInfo();
            info.getExpressionItems().add(exp);
            info.setMainMeaName("FMONEY");
            info.setMainDimName(dimNumber);
            // Attaches default trace id codes to the command before it is sent.
            ShrekIdCodeUtils.setTraceInfo(info, ShrekIdCodeUtils.getDefaultIdCodes(null));
            OlapConnection conn = null;
            try {
                conn = getConnection(Model.of(model), dataset);
                OlapCommand cmd = new OlapCommand(conn, info);
                cmd.executeCompute();
            } finally {
                if (conn != null) {
                    conn.Close();
                }
            }
        }
    }

    /**
     * Gives a query template that leaves out null cells; callers add dimensions and measures to
     * it.
     */
    public static SelectCommandInfo getDefaultSelectCommand() {
        SelectCommandInfo command = new SelectCommandInfo();
        command.setExcludeNull(true);
        return command;
    }

    /**
     * Backs up a cube, or the whole model's cube, into a temp folder and returns the newest backup
     * file. modelId is always required; dataSetId may be null only when the model is an EB model.
     */
    public static File backupCube(Long modelId, Long dataSetId) throws IOException {
        if(IDUtils.isNull(modelId)){
            throw new KDBizException(ResManager.loadKDString("体系id不能为空。","OlapTableUtils_1","epm-eb-olap",new Object[0]));
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Model model = modelCache.getModelobj();
        if (!model.isModelByEB() && IDUtils.isNull(dataSetId)) {
            throw new KDBizException(ResManager.loadKDString("数据集id不能为空。","OlapTableUtils_2","epm-eb-olap",new Object[0]));
        }

        Dataset dataSet = null;
        if (IDUtils.isNotNull(dataSetId)) {
            dataSet = DatasetServiceHelper.getInstance().getDataSet(dataSetId);
        }

        // 创建本地备份目录
        File tempDir = FileUtils.getTempDirectory();
        File genDataDir;
        if (dataSet != null) {
            // FilenameUtils.getName keeps only the last path segment of the formatted name, so the
            // folder stays directly under the temp directory, for example "modeback_M1_DS1".
            // forceMkdir reuses an existing folder, so files from earlier backups may still be
            // there, which is why the newest file is picked below.
            genDataDir = new File(tempDir, FilenameUtils.getName(String.format("modeback_%s_%s", model.getNumber(), dataSet.getNumber())));
        } else {
            genDataDir = new File(tempDir, FilenameUtils.getName(String.format("modeback_%s", model.getNumber())));
        }
        FileUtils.forceMkdir(genDataDir);
        // 创建CUBE备份文件对象
        BackupCommandInfo commandInfo = new BackupCommandInfo(new DirectFile(genDataDir.getAbsolutePath()));
        // 获取连接
        OlapConnection conn = null;
        try {
            // With a dataset, a per-dataset connection is used; otherwise the model-level
            // connection from EbShrekOlapServiceHelper is used.
            if (dataSet != null) {
                conn = getConnection(model, dataSet);
            } else {
                conn = EbShrekOlapServiceHelper.getConnection(model);
            }
            // 打开连接
            conn.Open();
            OlapCommand cmd = new OlapCommand(conn, commandInfo);
            cmd.executeBackup();
            // The backup command writes into genDataDir; only files ending in "backup" directly in
            // that folder are listed, without recursion. The most recently modified entry is returned,
            // and an empty list makes Collections.max throw, which the catch below turns into a
            // KDBizException.
            List<File> files = (List<File>) FileUtils.listFiles(genDataDir, new String[]{"backup"}, false);
            return Collections.max(files, Comparator.comparingLong(File::lastModified));
        } catch (Exception e) {
            String errMsg = ResManager.loadResFormat("备份CUBE: %1 到文件 %2 失败: %3。", "OlapServiceHelper_8", "epm-eb-common",
                    dataSetId, genDataDir.getAbsolutePath(), e.getMessage());
            throw new KDBizException(e, ErrorCodeUtils.getSystemErrorCode(errMsg));
        } finally {
            // Runs on success and on failure; conn is still null here if getting the connection
            // threw.
            ShrekOlapUtils.close(conn);
        }
    }
}
