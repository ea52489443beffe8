/*
 * Applies dimension-member changes to the OLAP cubes behind a model's datasets, and queries those
 * cubes for members that hold data. Most public methods first check their arguments through
 * SHREK_METADATA. They then open a connection for each dataset, resolve the cube number from the
 * dataset, and hand the work to SHREK_MEMBER, closing the connection in a finally block. Add,
 * update and drop then ask DataLockService to refresh the lock rules for the dimension across all
 * given datasets. Several methods collect timings in a LogStats object that is logged at info
 * level at the end; addMembers and addFunctionVirtualMembers also attach it to the passed
 * ShrekConfig.
 */
package kd.epm.eb.common.shrek.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.common.PropertyBag;
import kd.bos.olap.dataSources.DistinctSelectCommandInfo;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.OlapDataReader;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.olap.metadata.StringMetadataBuilder;
import kd.epm.eb.common.bgmddatalock.v2.DataLockService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.domain.ShrekConfig;
import kd.epm.eb.common.shrek.service.bean.FactorBean;
import kd.epm.eb.common.shrek.util.ShrekOlapUtils;
import kd.epm.eb.common.shrek.util.ShrekParamUtils;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.base.JsonUtils;

/**
 * 维度成员 表结构 helper
 */
public class ShrekMemberServiceHelper {

    private static final Log log = LogFactory.getLog(ShrekMemberServiceHelper.class);

    /**
     * 增加维度成员，可以批量
     */
    public static void addMembers(Model model, List<Dataset> datasets, String dimensionNumber, List<Member> members, ShrekConfig config) {
        // The argument checks run before the LogStats object is created and before any connection
        // is opened.
        ShrekServiceFactory.SHREK_METADATA.verifyModel(model);
        ShrekServiceFactory.SHREK_METADATA.verifyDatasets(datasets);
        ShrekServiceFactory.SHREK_METADATA.verifyDimensions(dimensionNumber);
        ShrekServiceFactory.SHREK_METADATA.verifyMembers(members);

        LogStats stats = new LogStats("budget-shrek-log : ");
        stats.addInfo("begin-addMembers.");
        // Attaching the stats to config makes this same LogStats reachable through the config that
        // is passed to each createMember call below.
        config.setStats(stats);

        OlapConnection conn = null;
        try {
            stats.addInfo("addCubeMembers begin create members.");

            // The model cache is fetched once per call and reused for every dataset's view lookup.
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(model.getId());

            for(Dataset dataset : datasets) {
                try {
                    // Each dataset gets its own connection, opened here and closed in the inner
                    // finally before the next dataset starts.
                    conn = ShrekOlapServiceHelper.getConnection(model, dataset);
                    conn.Open();

                    String cubeNumber = ShrekOlapUtils.getCubeNumber(dataset);
                    // 增量更新视图下的成员
                    List<Long> views = modelCache.getViewGroupViewsByDataSetAndDimNumber(dataset.getId(), dimensionNumber);
                    // When the dataset has view-group views for this dimension, members are
                    // created per view: for each view id, getCreateMembersByViewId picks the
                    // members that belong to it, and views with no matching member are skipped.
                    // With no views, the whole member list is created once with view id 0.
                    if (CollectionUtils.isNotEmpty(views)) {
                        for (Long viewId : views) {
                            List<Member> createMembers = ShrekCubeServiceHelper.getCreateMembersByViewId(members, viewId);

                            if (org.apache.commons.collections4.CollectionUtils.isEmpty(createMembers)) {
                                continue;
                            }
                            ShrekServiceFactory.SHREK_MEMBER.createMember(conn, model, cubeNumber, dimensionNumber, viewId, createMembers, config);
                        }
                    } else {
                        ShrekServiceFactory.SHREK_MEMBER.createMember(conn, model, cubeNumber, dimensionNumber, 0L, members, config);
                    }

                    // 更新  本体  锁定规则
                    DataLockService.getInstance().updateLockRuleAsync(dimensionNumber,
                            datasets.stream().map(Dataset::getId).collect(Collectors.toList()),
                            model.getId());
                    // The lock-rule refresh just above sits inside the dataset loop, so it runs
                    // once per dataset, each time with the ids of all datasets; with two datasets
                    // it is requested twice with the same id list.
                    stats.add("end-add-dataset=" + dataset.getNumber());
                } finally {
                    ShrekOlapUtils.close(conn);
                }
            }
            stats.add("addCubeMembers end create members.");
        } finally {
            // The outer finally closes conn again, which by now references the last dataset's
            // connection. It logs the stats whether or not a dataset failed.
            ShrekOlapUtils.close(conn);

            stats.addInfo("addCubeMembers finally create members.");
            log.info(stats.toString());
        }
    }

    /**
     * Reads the member numbers of one dimension from a single dataset's cube through SHREK_MEMBER,
     * using a dedicated connection that is closed before returning.
     */
    public static Set<String> getAllMembers(Model model, Dataset dataset
            , String dimensionNumber) {
        ShrekServiceFactory.SHREK_METADATA.verifyModel(model);
        ShrekServiceFactory.SHREK_METADATA.verifyDataset(dataset);
        ShrekServiceFactory.SHREK_METADATA.verifyDimensions(dimensionNumber);

        OlapConnection conn = null;
        try {
            conn = ShrekOlapServiceHelper.getConnection(model, dataset);
            conn.Open();

            String cubeNumber = ShrekOlapUtils.getCubeNumber(dataset);
            return ShrekServiceFactory.SHREK_MEMBER.getAllMembers(conn, cubeNumber, dimensionNumber, false);
        } finally {
            ShrekOlapUtils.close(conn);
        }

    }

    public static void updateCubeMembers(Model model, List<Dataset> datasets
            , String dimensionNumber, List<Member> members, ShrekConfig config) {
        ShrekServiceFactory.SHREK_METADATA.verifyElement(model, config);
        ShrekServiceFactory.SHREK_METADATA.verifyDatasets(datasets);
        ShrekServiceFactory.SHREK_METADATA.verifyDimensions(dimensionNumber);
        ShrekServiceFactory.SHREK_METADATA.verifyMembers(members);

        LogStats stats = new LogStats("budget-shrek-log : ");
        OlapConnection conn = null;
        try {
            // Only the Entity dimension carries cube parameters, read from the model's cache. For
            // any other dimension they are reset to null, so a config reused from an earlier
            // Entity call does not pass old parameters on to updateMembers.
            if (SysDimensionEnum.Entity.getNumber().equals(dimensionNumber)) {
                config.setCubeParams(ShrekParamUtils.getCubeParamsByCache(model.getId()));
            } else {
                config.setCubeParams(null);
            }
            stats.addInfo("updateCubeMembers begin update members.");
            // Each dataset's cube receives the same member list through its own connection, opened
            // and closed per iteration.
            for(Dataset dataset : datasets) {
                try {
                    conn = ShrekOlapServiceHelper.getConnection(model, dataset);
                    conn.Open();

                    String cubeNumber = ShrekOlapUtils.getCubeNumber(dataset);
                    ShrekServiceFactory.SHREK_MEMBER.updateMembers(conn, cubeNumber, dimensionNumber, members, config);
                } finally {
                    ShrekOlapUtils.close(conn);
                }
            }
            // 更新  本体  锁定规则
            DataLockService.getInstance().updateLockRuleAsync(dimensionNumber,
                    datasets.stream().map(Dataset::getId).collect(Collectors.toList()),
                    model.getId());
            // Unlike addMembers, the lock-rule refresh above runs once, after all datasets have
            // been updated.
            stats.add("updateCubeMembers end update members.");
        } finally {
            ShrekOlapUtils.close(conn);

            stats.addInfo("updateCubeMembers finally update members.");
            log.info(stats.toString());
        }
    }

    public static void dropCubeMembers(Model model, List<Dataset> datasets
            , String dimensionNumber, List<String> memberNumbers) {
        ShrekServiceFactory.SHREK_METADATA.verifyElement(model);
        ShrekServiceFactory.SHREK_METADATA.verifyDatasets(datasets);
        ShrekServiceFactory.SHREK_METADATA.verifyDimensions(dimensionNumber);
        ShrekServiceFactory.SHREK_METADATA.verifyMemberList(memberNumbers);

        LogStats stats = new LogStats("budget-shrek-log : ");
        stats.addInfo("dropCubeMembers end drop begin.");
        OlapConnection conn = null;
        try {
            // The model cache is handed to dropMembers for each cube.
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(model.getId());

            for(Dataset dataset : datasets) {
                try {
                    conn = ShrekOlapServiceHelper.getConnection(model, dataset);
                    conn.Open();

                    String cubeNumber = ShrekOlapUtils.getCubeNumber(dataset);
                    // Members are dropped only from cubes that already exist. The connection is
                    // still opened for a dataset whose cube is absent, and no stats entry is added
                    // for that dataset.
                    if(ShrekOlapServiceHelper.existCube(model, dataset)) {
                        ShrekServiceFactory.SHREK_MEMBER.dropMembers(conn, cubeNumber, dimensionNumber, memberNumbers, modelCache);
                        stats.add("dropCubeMembers end drop member.");
                    }
                } finally {
                    ShrekOlapUtils.close(conn);
                }
            }

            // 更新  本体  锁定规则
            DataLockService.getInstance().updateLockRuleAsync(dimensionNumber,
                    datasets.stream().map(Dataset::getId).collect(Collectors.toList()),
                    model.getId());

        } finally {
            // Lock rules were refreshed once after the loop, even if no cube existed. This finally
            // closes the last connection and logs the stats on both success and failure.
            ShrekOlapUtils.close(conn);

            stats.addInfo("dropCubeMembers finally drop member.");
            log.info(stats.toString());
        }
    }

    /**
     * Answers whether any of the given members has data in any of the datasets with a single
     * SHREK_MEMBER.existData call over the whole list; no connection is handled here.
     */
    public static boolean existCubeDatas(Model model, List<Dataset> datasets
            , String dimensionNumber, Set<String> memberNumbers) {
        ShrekServiceFactory.SHREK_METADATA.verifyElement(model);
        ShrekServiceFactory.SHREK_METADATA.verifyDatasets(datasets);
        ShrekServiceFactory.SHREK_METADATA.verifyDimensions(dimensionNumber);
        ShrekServiceFactory.SHREK_METADATA.verifyMemberList(memberNumbers);

        LogStats stats = new LogStats("budget-shrek-log : ");
        stats.addInfo("existCubeDatas begin.");
        boolean existDatas = ShrekServiceFactory.SHREK_MEMBER.existData(model, datasets, dimensionNumber, memberNumbers);
        stats.addInfo("existCubeDatas end check member.");
        log.info(stats.toString());
        return existDatas;
    }

    //返回存在明细数据的成员
    public static Set<String> getExistDataMember(Model model, List<Dataset> datasets
            , String dimensionNumber, Set<String> memberNumbers) {
        // Null or empty input returns an immutable empty set before any argument check or query
        // runs.
        if (null == memberNumbers || memberNumbers.isEmpty()) {
            return Collections.emptySet();
        }
        ShrekServiceFactory.SHREK_METADATA.verifyElement(model);
        ShrekServiceFactory.SHREK_METADATA.verifyDatasets(datasets);
        ShrekServiceFactory.SHREK_METADATA.verifyDimensions(dimensionNumber);
        ShrekServiceFactory.SHREK_METADATA.verifyMemberList(memberNumbers);

        LogStats stats = new LogStats("budget-shrek-log : ");
        stats.addInfo("getExistDataMember begin.");
        // Results from every dataset are unioned; the set is sized for the case where every
        // requested member has data. Example: for members {A,B,C}, dataset 1 reports {A} and
        // dataset 2 reports {A,C}, so the result is {A,C}.
        final Set<String> returnDatas = Sets.newHashSetWithExpectedSize(memberNumbers.size());
        for(Dataset dataset : datasets) {
            final Set<String> existDataMember = ShrekServiceFactory.SHREK_MEMBER.getExistDataMember(model, dataset, dimensionNumber, memberNumbers);
            returnDatas.addAll(existDataMember);
        }

        stats.add("getExistDataMember end check member.");
        log.info(stats.toString());
        return returnDatas;
    }

    //返回存在明细数据的成员
    public static Set<String> getExistDataMemberByDetail(Model model, List<Dataset> datasets
            , String dimensionNumber, Set<String> memberNumbers) {
        // Same flow as getExistDataMember, but each dataset is asked through
        // getExistDataMemberByDetail; the stats labels are the same as in that method.
        if (null == memberNumbers || memberNumbers.isEmpty()) {
            return Collections.emptySet();
        }
        ShrekServiceFactory.SHREK_METADATA.verifyElement(model);
        ShrekServiceFactory.SHREK_METADATA.verifyDatasets(datasets);
        ShrekServiceFactory.SHREK_METADATA.verifyDimensions(dimensionNumber);
        ShrekServiceFactory.SHREK_METADATA.verifyMemberList(memberNumbers);

        LogStats stats = new LogStats("budget-shrek-log : ");
        stats.addInfo("getExistDataMember begin.");
        final Set<String> returnDatas = Sets.newHashSetWithExpectedSize(memberNumbers.size());
        for(Dataset dataset : datasets) {
            final Set<String> existDataMember = ShrekServiceFactory.SHREK_MEMBER.getExistDataMemberByDetail(model, dataset, dimensionNumber, memberNumbers);
            returnDatas.addAll(existDataMember);
        }
        stats.add("getExistDataMember end check member.");
        log.info(stats.toString());
        return returnDatas;
    }


    //返回存在非空数据的成员
    public static Set<String> getExistDataMemberByNotNull(Model model, List<Dataset> datasets, String dimensionNumber,
            Set<String> memberNumbers, boolean isIgnoreZero) {
        // Unlike the two methods above, there is no early return for null or empty input, so
        // memberNumbers goes straight to verifyMemberList.
        ShrekServiceFactory.SHREK_METADATA.verifyElement(model);
        ShrekServiceFactory.SHREK_METADATA.verifyDatasets(datasets);
        ShrekServiceFactory.SHREK_METADATA.verifyDimensions(dimensionNumber);
        ShrekServiceFactory.SHREK_METADATA.verifyMemberList(memberNumbers);

        LogStats stats = new LogStats("budget-shrek-log : ");
        stats.addInfo("getExistDataMemberByNotNull begin.");
        final Set<String> returnDatas = Sets.newHashSetWithExpectedSize(memberNumbers.size());
        // The outer loop repeats the full dataset scan datasets.size() times, so with 3 datasets
        // the inner query runs 9 times; because results land in a set, repeated members add
        // nothing. isIgnoreZero is passed unchanged to every query.
        for(int i = 0; i < datasets.size(); i++) {
            for(Dataset dataset : datasets) {
                final Set<String> existDataMember = ShrekServiceFactory.SHREK_MEMBER.getExistDataMemberByNotNull(model, dataset, dimensionNumber, memberNumbers, isIgnoreZero);
                returnDatas.addAll(existDataMember);
            }
        }

        stats.add("getExistDataMemberByNotNull end check member.");
        log.info(stats.toString());
        return returnDatas;
    }

    /**
     * Finds which members in changeRange are dynamically calculated. For each dimension and member
     * it reads the member's factors from the cube, parses the result property as a JSON list of
     * FactorBean, and records the member under its dimension when the storage type is dynamicCalc.
     * Dimensions with no such member are absent from the returned map.
     */
    public static Map<String, Set<String>> checkRangeDetail(Model model, Dataset dataset, Map<String, Set<String>> changeRange) {
        OlapConnection conn = null;
        Map<String,Set<String>> returnMap = Maps.newHashMapWithExpectedSize(changeRange.size());
        try {
            conn = ShrekOlapServiceHelper.getConnection(model, dataset);
            String cubeNumber = ShrekOlapUtils.getCubeNumber(dataset);

            for (Map.Entry<String, Set<String>> entry : changeRange.entrySet()) {
                // 范围维度
                String dimNumber = entry.getKey();
                Set<String> members = entry.getValue();
                for(String member : members) {
                    // 取出 factors 属性
                    PropertyBag factors = ShrekServiceFactory.SHREK_METADATA.getFactors(conn, cubeNumber, dimNumber, member);

                    // A missing or empty result property skips the member, and only the first bean
                    // in the parsed list is examined.
                    String result = factors.get("result");
                    if(StringUtils.isNotEmpty(result)) {
                        List<FactorBean> factorBeans = JsonUtils.readValue(result, new TypeReference<ArrayList<FactorBean>>(){});

                        FactorBean factorBean = factorBeans.get(0);
                        String storageType = factorBean.getStorageType();
                        // Example: with changeRange {Account: [A1, A2]}, where only A2's first
                        // factor has storage type dynamicCalc, the returned map is {Account:
                        // [A2]}.
                        if("dynamicCalc".equals(storageType)) {
                            // 动态计算
                            final Set<String> strings = returnMap.computeIfAbsent(dimNumber, v-> new HashSet<>(4));
                            strings.add(member);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception is logged at warn level and rethrown, and the finally still closes the
            // connection.
            log.warn("checkRangeNoDetail", e);
            throw e;
        } finally {
            ShrekOlapUtils.close(conn);
        }
        return returnMap;
    }

    /**
     * Returns false without querying when the model, dimension, member set or metric is null, or
     * when the member set is empty; dataset is not checked here.
     */
    public static boolean existNoDetailData(Model model, Dataset dataset, String dimensionNumber, Set<String> memberNumbers, String metricNumber) {
        if(model == null || dimensionNumber == null || memberNumbers==null || memberNumbers.isEmpty() || metricNumber == null) {
            return false;
        }
        boolean hasData = false;
        OlapConnection          conn     = null;
        OlapDataReader          reader   = null;
        try {
            conn = ShrekOlapServiceHelper.getConnection(model, dataset);

            // Builds a distinct select restricted to the given members and the single metric. It
            // reads only the money measure, excludes nulls and dynamic-calculation results, and
            // caps the result at one row, so one stored non-null value is enough to answer true.
            // Example: for members {A,B}, a stored money value at A for the metric gives true.
            SelectCommandInfo select = new DistinctSelectCommandInfo();
            select.addFilter(dimensionNumber, memberNumbers.toArray(new String[0]));
            select.addFilter(SysDimensionEnum.Metric.getNumber(), metricNumber);
            select.addMeasures(FacTabFieldDefEnum.FIELD_MONEY.getField());
            select.setExcludeNull(true);
            select.setExcludeDynamicCalcResult(true);
            select.setTop(1);
            select.setDimensions(CollectionUtils.asList(dimensionNumber, SysDimensionEnum.Metric.getNumber()));

            reader = new OlapCommand(conn, select).executeReader(StringMetadataBuilder.INSTANCE);
            if (reader.next()) {
                hasData = true;
            }
        } catch(Exception e) {
            // Failures are logged at error level and rethrown; the reader and connection are
            // closed in the finally either way.
            log.error("existNoDetailData", e);
            throw e;
        } finally {
            ShrekOlapUtils.close(reader, conn);
        }
        return hasData;
    }

    /**
     * 增加虚拟成员
     * @param model: 本体模型
     * @param dataset: 本体单个体系
     * @param dimensionNumber:本体纬度
     * @param members:增加的成员
     * @param config:额外的信息
     */
    public static void addFunctionVirtualMembers(OlapConnection conn, String cubeNumber, Model model, Dataset dataset, String dimensionNumber,
                                                 List<Member> members, ShrekConfig config) {
        // The caller supplies the connection and cube number, and this method neither opens nor
        // closes conn. The connection is expected to be open already, as addMembers opens it
        // before the same createMember call, and it stays the caller's to close. The single
        // dataset is wrapped in a list so that verifyDatasets can check it.
        ShrekServiceFactory.SHREK_METADATA.verifyModel(model);
        ShrekServiceFactory.SHREK_METADATA.verifyDatasets(Lists.newArrayList(dataset));
        ShrekServiceFactory.SHREK_METADATA.verifyDimensions(dimensionNumber);
        ShrekServiceFactory.SHREK_METADATA.verifyMembers(members);
        LogStats stats = new LogStats("budget-shrek-log : ");
        stats.addInfo("begin-addFunVirMembers.");
        config.setStats(stats);
        stats.addInfo("addCubeMembers begin create funVir members.");
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(model.getId());
        // 增量更新模型
        Long viewId = modelCache.getViewByDataSetAndDimNumber(dataset.getId(), dimensionNumber);
        // Unlike addMembers, a single view id is taken from getViewByDataSetAndDimNumber, and all
        // members are created under it without per-view filtering.
        ShrekServiceFactory.SHREK_MEMBER.createMember(conn, model, cubeNumber, dimensionNumber, viewId, members, config);
        stats.add("end-add-dataset=" + dataset.getNumber());
        stats.add("addCubeMembers end create funVir members.");
        stats.addInfo("addCubeMembers finally create funVir members.");
        log.info(stats.toString());
    }
}
