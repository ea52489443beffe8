/*
 * Groups the metadata, cube, dimension and member services that create the OLAP objects behind a
 * model and keep them in step with it, plus shared helpers for sending commands. Metadata changes
 * go through metadata and execute, which stamps trace info and runs a non-query command. Lookups
 * go through function, which sends a named server function with string parameters built by params
 * and returns its property bag. updateDimension is the main sync path: it reads the model's
 * members, compares them with the cube's members from getAllMembers, then has the member service
 * create, alter and drop members. Data checks use distinct or plain selects whose member column is
 * read by readMembers.
 */
package kd.epm.eb.common.shrek.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.common.CommandTypes;
import kd.bos.olap.common.PropertyBag;
import kd.bos.olap.dataSources.CommandInfo;
import kd.bos.olap.dataSources.DistinctSelectCommandInfo;
import kd.bos.olap.dataSources.FunctionCommandInfo;
import kd.bos.olap.dataSources.MetadataCommandInfo;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.OlapDataReader;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.olap.metadata.MetadataTypes;
import kd.bos.olap.metadata.StringMetadataBuilder;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.domain.ShrekConfig;
import kd.epm.eb.common.shrek.service.interfaces.IShrekMember;
import kd.epm.eb.common.shrek.service.interfaces.IShrekVerify;
import kd.epm.eb.common.shrek.util.ShrekIdCodeUtils;
import kd.epm.eb.common.shrek.util.ShrekOlapUtils;
import kd.epm.eb.common.utils.LogStats;

import org.jetbrains.annotations.NotNull;

/**
 * OLAP 立方体服务：元数据检查（SHREK_METADATA）、立方体（SHREK_CUBE）、维度（SHREK_DIMENSION）、
 * 成员（SHREK_MEMBER），都经由 kd.bos.olap 客户端的元数据命令与函数命令完成。
 */
public class ShrekServiceFactory {
    private static final Log log = LogFactory.getLog(ShrekServiceFactory.class);

    /** 度量：金额 */
    public static final String MEASURE = "FMONEY";

    /**
     * None of the service classes declares a field, so these shared instances carry no state of
     * their own.
     */
    public static final ShrekMetadataService SHREK_METADATA = new ShrekMetadataService();
    public static final ShrekCubeService SHREK_CUBE = new ShrekCubeService();
    public static final ShrekDimensionService SHREK_DIMENSION = new ShrekDimensionService();
    public static final IShrekMember SHREK_MEMBER = new ShrekMemberService();

    static void execute(OlapConnection conn, CommandInfo command) {
        // Every command sent here carries trace info built with no extra properties.
        ShrekIdCodeUtils.setTraceInfo(command, null);
        new OlapCommand(conn, command).executeNonQuery();
    }

    static MetadataCommandInfo metadata(CommandTypes action, MetadataTypes type, String name, String owner) {
        MetadataCommandInfo meta = new MetadataCommandInfo();
        meta.setAction(action);
        meta.setMetadataType(type);
        meta.setName(name);
        // A null owner leaves the owner unset, as for cubes; measures, dimensions and members pass
        // the cube or dimension that holds them.
        if (owner != null) {
            meta.setOwnerUniqueName(owner);
        }
        return meta;
    }

    static PropertyBag function(OlapConnection conn, String name, Map<String, String> params) {
        PropertyBag bag = new PropertyBag();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // Each entry becomes a string property, in the map's order.
            bag.set(entry.getKey(), entry.getValue());
        }
        return new OlapCommand(conn, new FunctionCommandInfo(name, bag)).executeFunction();
    }

    static Map<String, String> params(String... keyValues) {
        Map<String, String> map = new LinkedHashMap<>();
        // Arguments are read as key, value pairs; a pair with a null value is left out, and an odd
        // trailing key is ignored. Example: params("a", "1", "b", null, "c") gives {a=1}.
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            if (keyValues[i + 1] != null) {
                map.put(keyValues[i], keyValues[i + 1]);
            }
        }
        return map;
    }

    /**
     * The member numbers in the first column after the measures of each row of the select.
     */
    static Set<String> readMembers(OlapConnection conn, SelectCommandInfo select, int column) {
        Set<String> result = new LinkedHashSet<>();
        OlapDataReader reader = null;
        try {
            reader = new OlapCommand(conn, select).executeReader(StringMetadataBuilder.INSTANCE);
            while (reader.next()) {
                Object[] values = new Object[reader.getFieldCount()];
                reader.getValues(values);
                // column indexes each row's values; rows too short for it, or with null there, are
                // skipped, and the LinkedHashSet drops repeats while keeping first-seen order.
                if (values.length > column && values[column] != null) {
                    result.add(String.valueOf(values[column]));
                }
            }
        } finally {
            // Only the reader is closed here; the connection stays open for the caller.
            ShrekOlapUtils.close(reader);
        }
        return result;
    }

    /**
     * 参数检查与成员要素
     */
    public static class ShrekMetadataService implements IShrekVerify {

        /**
         * The factors (parent, aggregation, storage) of a cube member, as JSON under "result".
         */
        public PropertyBag getFactors(OlapConnection conn, String cubeNumber, String dimNumber, String member) {
            // The server returns the factors under "result"; verifyMemberFactors parses that value
            // as a JSON array of maps.
            return function(conn, "getFactors", params("cubeName", cubeNumber, "dimension", dimNumber, "member", member));
        }
    }

    /**
     * 立方体：建立、度量、分区、库名、删除、清数、是否存在
     */
    public static class ShrekCubeService implements IShrekVerify {

        public boolean existCube(OlapConnection conn, String cubeNumber) {
            PropertyBag result = function(conn, "existCube", params("name", cubeNumber));
            // A null bag, or a "result" that is not "true" in any letter case, counts as not
            // existing.
            return result != null && Boolean.parseBoolean(result.get("result"));
        }

        /**
         * Creates the cube of the dataset (of the model for EB models) and returns its number.
         */
        public String createCube(OlapConnection conn, Model model, Dataset dataset) {
            String cubeNumber = model.isModelByEB() ? ShrekOlapUtils.getCubeNumber(model) : ShrekOlapUtils.getCubeNumber(dataset);
            // The untrimmed number is verified, but the trimmed one names the created cube and is
            // returned.
            verifyCube(cubeNumber);
            MetadataCommandInfo meta = metadata(CommandTypes.create, MetadataTypes.Cube, cubeNumber.trim(), null);
            meta.getProperties().set("caption", ShrekOlapUtils.getCubeCaption(model, dataset));
            execute(conn, meta);
            return cubeNumber.trim();
        }

        public void createMeasure(OlapConnection conn, String cubeNumber) {
            // The single money measure, owned by the cube.
            execute(conn, metadata(CommandTypes.create, MetadataTypes.Measure, MEASURE, cubeNumber));
        }

        /**
         * Marks the dimension the cube's data is partitioned by.
         */
        public void createPartition(OlapConnection conn, String cubeNumber, String dimNumber) {
            MetadataCommandInfo meta = metadata(CommandTypes.alter, MetadataTypes.Cube, cubeNumber, null);
            meta.getProperties().set("partitionDimension", dimNumber);
            execute(conn, meta);
        }

        /**
         * Records the model (database) the cube belongs to.
         */
        public void alterCubeDatabase(OlapConnection conn, String cubeNumber, String modelNumber) {
            MetadataCommandInfo meta = metadata(CommandTypes.alter, MetadataTypes.Cube, cubeNumber, null);
            meta.getProperties().set("database", modelNumber);
            execute(conn, meta);
        }

        public void dropCube(OlapConnection conn, String cubeNumber) {
            execute(conn, metadata(CommandTypes.drop, MetadataTypes.Cube, cubeNumber, null));
        }

        public void clearCubeData(OlapConnection conn, String cubeNumber) {
            function(conn, "clearCubeData", params("cubeName", cubeNumber));
        }
    }

    /**
     * 维度：建立维度、把维度成员与模型同步
     */
    public static class ShrekDimensionService implements IShrekVerify {

        public boolean existDimension(OlapConnection conn, String cubeNumber, String dimNumber) {
            PropertyBag result = function(conn, "existDimension", params("cubeName", cubeNumber, "name", dimNumber));
            // Same null and parsing rule as existCube.
            return result != null && Boolean.parseBoolean(result.get("result"));
        }

        public void createDimension(OlapConnection conn, String cubeNumber, List<Dimension> dimensions) {
            verifyDimensions(dimensions);
            for (Dimension dimension : dimensions) {
                // Each dimension costs one existence call, and only missing ones are created, so
                // repeating the call creates no duplicates.
                if (!existDimension(conn, cubeNumber, dimension.getNumber())) {
                    execute(conn, metadata(CommandTypes.create, MetadataTypes.Dimension, dimension.getNumber(), cubeNumber));
                }
            }
        }

        public void dropDimension(OlapConnection conn, String cubeNumber, String dimNumber) {
            // Drops only when present, so an absent dimension is a no-op.
            if (existDimension(conn, cubeNumber, dimNumber)) {
                execute(conn, metadata(CommandTypes.drop, MetadataTypes.Dimension, dimNumber, cubeNumber));
            }
        }

        /**
         * The members the dataset uses on the dimension: account members of the dataset, the
         * members of the dataset's views, else all members of the dimension.
         */
        public List<Member> getModelMembers(IModelCacheHelper modelCache, Model model, Dataset dataset, Dimension dimension) {
            List<Member> members = new ArrayList<>();
            // For non-EB models the account dimension is limited to the dataset's account members;
            // this branch reads dataset.getId(), so it needs a dataset.
            if (!model.isModelByEB() && SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())) {
                members.addAll(dimension.getAllMembersByDataSetId(dataset.getId()));
                return members;
            }
            // EB models and a null dataset skip the view lookup and fall through to all members of
            // the dimension.
            List<Long> viewIds = model.isModelByEB() || dataset == null ? null
                    : modelCache.getViewGroupViewsByDataSetAndDimNumber(dataset.getId(), dimension.getNumber());
            if (viewIds != null && !viewIds.isEmpty()) {
                // Members of each view are appended in turn without deduplication; view ids the
                // dimension does not know are skipped.
                for (Long viewId : viewIds) {
                    View view = dimension.getView(viewId);
                    if (view != null) {
                        members.addAll(view.getAllMembers());
                    }
                }
            } else {
                members.addAll(dimension.getAllMembers());
            }
            return members;
        }

        /**
         * Brings the cube dimension in line with the model: creates the dimension when asked
         * (createDimension), adds the members it lacks, updates the factors of the others, and drops
         * the cube members the model no longer has when the config asks for it or old members are
         * given.
         */
        public void updateDimension(Model model, OlapConnection conn, String cubeNumber, String dimNumber,
                                    IModelCacheHelper modelCache, Map<String, Member> oldMembers, Dataset dataset,
                                    ShrekConfig config, LogStats stats, boolean createDimension) {
            Dimension dimension = modelCache.getDimension(dimNumber);
            verifyDimension(dimension);
            if (createDimension) {
                createDimension(conn, cubeNumber, Collections.singletonList(dimension));
            } else if (!existDimension(conn, cubeNumber, dimNumber)) {
                return;
            }
            List<Member> members = getModelMembers(modelCache, model, dataset, dimension);
            // The cube's current member numbers, leaves and parents alike, are the baseline for
            // splitting the model's members.
            Set<String> existing = SHREK_MEMBER.getAllMembers(conn, cubeNumber, dimNumber, false);
            List<Member> adds = new ArrayList<>();
            List<Member> updates = new ArrayList<>();
            Set<String> modelNumbers = new HashSet<>();
            for (Member member : members) {
                modelNumbers.add(member.getNumber());
                // Example: model {A, B} against cube {B, C} puts A in adds and B in updates, and
                // leaves C as a drop candidate.
                if (existing.contains(member.getNumber())) {
                    updates.add(member);
                } else {
                    adds.add(member);
                }
            }
            if (!adds.isEmpty()) {
                // New members are created with view id 0.
                SHREK_MEMBER.createMember(conn, model, cubeNumber, dimNumber, 0L, adds, config);
            }
            if (!updates.isEmpty()) {
                SHREK_MEMBER.updateMembers(conn, cubeNumber, dimNumber, updates, config);
            }
            // config must be non-null here. oldMembers only matters by being non-null; the drops
            // are the cube members missing from the model's member list.
            if (config.isDelOlapMember() || oldMembers != null) {
                List<String> drops = new ArrayList<>();
                for (String number : existing) {
                    if (!modelNumbers.contains(number)) {
                        drops.add(number);
                    }
                }
                if (!drops.isEmpty()) {
                    SHREK_MEMBER.dropMembers(conn, cubeNumber, dimNumber, drops, modelCache);
                }
            }
            if (stats != null) {
                // The stats line counts adds and updates only, not drops.
                stats.addInfo("update-dimension:" + dimNumber + ",add=" + adds.size() + ",update=" + updates.size());
            }
        }
    }

    /**
     * 成员：建立、修改、删除、查询、是否有数据、要素核对
     */
    public static class ShrekMemberService implements IShrekMember {

        /**
         * The aggregation sign the OLAP server uses: "-" subtracts from the parent, "~" leaves the
         * member out of it, "+" adds.
         */
        static String aggSign(String aggType) {
            // Matching trims and upper-cases first: "sub" or "2" gives "-", "Ignore" or "3" gives
            // "~", and null, "1" or anything else gives "+".
            if (aggType == null) {
                return "+";
            }
            String type = aggType.trim().toUpperCase();
            if ("-".equals(type) || type.startsWith("SUB") || "2".equals(type)) {
                return "-";
            }
            if ("~".equals(type) || type.startsWith("SKIP") || type.startsWith("IGNORE") || "3".equals(type)) {
                return "~";
            }
            return "+";
        }

        /**
         * Parent, aggregation and storage of a member as the cube keeps them.
         */
        static Map<String, String> factors(Member member) {
            Map<String, String> props = new LinkedHashMap<>();
            // A root member gets no parent key at all.
            Member parent = member.getParent();
            if (parent != null) {
                props.put("parent", parent.getNumber());
            }
            props.put("aggType", aggSign(member.getAggType()));
            // storageType is set only for non-leaf members flagged by isNoLeafStorage; every other
            // member has no storage key.
            if (member.isNoLeafStorage() && !member.isLeaf()) {
                props.put("storageType", "stored");
            }
            return props;
        }

        private static List<Member> parentsFirst(List<Member> members) {
            List<Member> sorted = new ArrayList<>(members);
            // Ascending getLevel; List.sort is stable, so members on the same level keep their
            // input order, and the caller's list is not changed.
            sorted.sort(Comparator.comparingInt(Member::getLevel));
            return sorted;
        }

        @Override
        public void createMember(OlapConnection conn, Model model, String cubeName, String dimensionNumber, Long viewId,
                                 List<Member> adds, ShrekConfig config) {
            verifyMembers(adds);
            // Creating in level order lets a member's parent property name a member created
            // earlier in the same batch, provided the parent has the lower level.
            for (Member member : parentsFirst(adds)) {
                MetadataCommandInfo meta = metadata(CommandTypes.create, MetadataTypes.Member, member.getNumber(), dimensionNumber);
                for (Map.Entry<String, String> entry : factors(member).entrySet()) {
                    meta.getProperties().set(entry.getKey(), entry.getValue());
                }
                execute(conn, meta);
            }
            // Stats are recorded only when both the config and its stats exist.
            if (config != null && config.getStats() != null) {
                config.getStats().addInfo("create-members:" + cubeName + "," + dimensionNumber + ",size=" + adds.size());
            }
        }

        @Override
        public boolean updateMembers(OlapConnection conn, String cubeNumber, String dimensionNumber, List<Member> updates,
                                     ShrekConfig config) {
            // The cube is read again so members it lacks are created rather than altered, even
            // when the caller's split is out of date.
            Set<String> existing = getAllMembers(conn, cubeNumber, dimensionNumber, false);
            for (Member member : parentsFirst(updates)) {
                CommandTypes action = existing.contains(member.getNumber()) ? CommandTypes.alter : CommandTypes.create;
                MetadataCommandInfo meta = metadata(action, MetadataTypes.Member, member.getNumber(), dimensionNumber);
                for (Map.Entry<String, String> entry : factors(member).entrySet()) {
                    meta.getProperties().set(entry.getKey(), entry.getValue());
                }
                execute(conn, meta);
            }
            // Always true; failures come out as exceptions.
            return true;
        }

        @Override
        public boolean dropMembers(OlapConnection conn, String cubeNumber, String dimensionNumber,
                                   Collection<String> dropMemberNumbers, IModelCacheHelper modelCacheHelper) {
            Set<String> existing = getAllMembers(conn, cubeNumber, dimensionNumber, false);
            boolean dropped = false;
            for (String number : dropMemberNumbers) {
                // Dropping a member also drops those below it, so some may be gone already.
                if (existing.contains(number)) {
                    execute(conn, metadata(CommandTypes.drop, MetadataTypes.Member, number, dimensionNumber));
                    // Reading again after each drop costs one getMembers call per dropped member.
                    existing = getAllMembers(conn, cubeNumber, dimensionNumber, false);
                    dropped = true;
                }
            }
            // True only if at least one drop command ran; numbers already absent are skipped
            // silently.
            return dropped;
        }

        @Override
        public boolean dropMembers(OlapConnection conn, IModelCacheHelper modelCacheHelper, String cubeNumber,
                                   String dimensionNumber, Long datasetId, Map<String, Member> deletes,
                                   Collection<String> dropArgs) {
            // Keys of deletes, then dropArgs, are merged without repeats; either may be null.
            Set<String> numbers = new LinkedHashSet<>();
            if (deletes != null) {
                numbers.addAll(deletes.keySet());
            }
            if (dropArgs != null) {
                numbers.addAll(dropArgs);
            }
            return dropMembers(conn, cubeNumber, dimensionNumber, numbers, modelCacheHelper);
        }

        @Override
        public Set<String> getAllMembers(OlapConnection conn, String cubeNumber, String dimensionNumber, boolean onlyLeaf) {
            PropertyBag result = function(conn, "getMembers",
                    params("cubeName", cubeNumber, "dimension", dimensionNumber, "onlyLeaf", String.valueOf(onlyLeaf)));
            // A null bag or a missing or empty "members" gives an empty set; otherwise the value
            // is parsed as a JSON array of strings.
            String members = result == null ? null : result.get("members");
            if (members == null || members.isEmpty()) {
                return new LinkedHashSet<>();
            }
            return new LinkedHashSet<>(JSON.parseArray(members, String.class));
        }

        /**
         * Whether the cube holds data on any of the members, given as "dimension@member".
         */
        @Override
        public boolean existData(OlapConnection conn, String cubeNumber, Set<String> memberNumbers) {
            Map<String, List<String>> byDim = new LinkedHashMap<>();
            for (String key : memberNumbers) {
                int at = key.indexOf('@');
                // Keys are split at the first '@': "Entity@E1" gives dimension Entity and member
                // E1. Keys with no '@', or starting with it, are ignored.
                if (at > 0) {
                    byDim.computeIfAbsent(key.substring(0, at), k -> new ArrayList<>()).add(key.substring(at + 1));
                }
            }
            // Dimensions are checked one at a time, and the first with data ends the search.
            for (Map.Entry<String, List<String>> entry : byDim.entrySet()) {
                if (!existData(conn, entry.getKey(), entry.getValue(), true).isEmpty()) {
                    return true;
                }
            }
            return false;
        }

        /**
         * The members of one dimension that hold data (not null), optionally only stored (leaf)
         * data, optionally leaving zeros out.
         */
        private Set<String> existData(OlapConnection conn, String dimensionNumber, Collection<String> members,
                                      boolean withAggregated) {
            DistinctSelectCommandInfo select = new DistinctSelectCommandInfo();
            select.addMeasures(MEASURE);
            select.addDims(dimensionNumber);
            select.addFilter(dimensionNumber, members.toArray(new String[0]));
            select.setExcludeNull(true);
            // withAggregated false excludes dynamically calculated results, leaving stored data
            // only.
            select.setExcludeDynamicCalcResult(!withAggregated);
            // Column 0 is read as the member.
            return readMembers(conn, select, 0);
        }

        private Set<String> existDataMember(Model model, Dataset dataset, String dimensionNumber, Set<String> memberNumbers,
                                            boolean withAggregated, boolean ignoreZero) {
            OlapConnection conn = null;
            try {
                // Each check opens and closes its own connection for the dataset.
                conn = ShrekOlapServiceHelper.getConnection(model, dataset);
                conn.Open();
                // Without ignoreZero a distinct select that drops nulls is enough; with it, a
                // plain select also drops default values.
                if (!ignoreZero) {
                    return existData(conn, dimensionNumber, memberNumbers, withAggregated);
                }
                SelectCommandInfo select = new SelectCommandInfo();
                select.addMeasures(MEASURE);
                select.addDims(dimensionNumber);
                select.addFilter(dimensionNumber, memberNumbers.toArray(new String[0]));
                select.setExcludeNullOrDefault(true);
                select.setExcludeDynamicCalcResult(!withAggregated);
                // rows: the measure, then the member
                return readMembers(conn, select, 1);
            } finally {
                ShrekOlapUtils.close(conn);
            }
        }

        @Override
        public boolean existData(Model model, List<Dataset> datasets, String dimensionNumber, Set<String> memberNumbers) {
            // Stops at the first dataset with data; an empty list gives false.
            for (Dataset dataset : datasets) {
                if (!existDataMember(model, dataset, dimensionNumber, memberNumbers, true, false).isEmpty()) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public Set<String> getExistDataMember(Model model, Dataset dataset, String dimensionNumber, Set<String> memberNumbers) {
            // Includes aggregated results and excludes only nulls.
            return existDataMember(model, dataset, dimensionNumber, memberNumbers, true, false);
        }

        @Override
        public Set<String> getExistDataMemberByDetail(@NotNull Model model, @NotNull Dataset dataset,
                                                      @NotNull String dimensionNumber, Set<String> memberNumbers) {
            // Stored data only, since withAggregated is false.
            return existDataMember(model, dataset, dimensionNumber, memberNumbers, false, false);
        }

        @Override
        public Set<String> getExistDataMemberByNotNull(Model model, Dataset dataset, String dimensionNumber,
                                                       Set<String> memberNumbers, boolean notNull) {
            // notNull drives ignoreZero, which switches to the select that also drops default
            // values.
            return existDataMember(model, dataset, dimensionNumber, memberNumbers, true, notNull);
        }

        /**
         * Writes the model's factors again for the members in each dataset's cube; returns the
         * members that were in a cube.
         */
        @Override
        public Set<String> alterMember(Model model, List<Dataset> allDatasets, String dimensionNumber, Set<String> memberNumbers) {
            Set<String> altered = new LinkedHashSet<>();
            for (Dataset dataset : allDatasets) {
                OlapConnection conn = null;
                try {
                    conn = ShrekOlapServiceHelper.getConnection(model, dataset);
                    conn.Open();
                    // EB models use the model's cube for every dataset, so that cube is altered
                    // once per dataset. The model cache comes from ModelCacheContext by model id,
                    // so the model's factors are written.
                    altered.addAll(alterMember(conn, model.isModelByEB() ? ShrekOlapUtils.getCubeNumber(model) : ShrekOlapUtils.getCubeNumber(dataset), dimensionNumber, memberNumbers,
                            kd.epm.eb.common.cache.ModelCacheContext.getOrCreate(model.getId())));
                } finally {
                    ShrekOlapUtils.close(conn);
                }
            }
            return altered;
        }

        @Override
        public Set<String> alterMember(OlapConnection conn, String cubeName, String dimensionNumber, Set<String> memberNumbers) {
            // With no model cache, each member already in the cube gets an alter command with no
            // factor properties.
            return alterMember(conn, cubeName, dimensionNumber, memberNumbers, null);
        }

        private Set<String> alterMember(OlapConnection conn, String cubeName, String dimensionNumber, Set<String> memberNumbers,
                                        IModelCacheHelper modelCache) {
            Set<String> existing = getAllMembers(conn, cubeName, dimensionNumber, false);
            Set<String> altered = new LinkedHashSet<>();
            Dimension dimension = modelCache == null ? null : modelCache.getDimension(dimensionNumber);
            for (String number : memberNumbers) {
                if (!existing.contains(number)) {
                    // Numbers not in the cube are skipped and not reported.
                    continue;
                }
                MetadataCommandInfo meta = metadata(CommandTypes.alter, MetadataTypes.Member, number, dimensionNumber);
                Member member = dimension == null ? null : dimension.getMember(number);
                // A member unknown to the model still gets a bare alter command and is counted as
                // altered.
                if (member != null) {
                    for (Map.Entry<String, String> entry : factors(member).entrySet()) {
                        meta.getProperties().set(entry.getKey(), entry.getValue());
                    }
                }
                execute(conn, meta);
                altered.add(number);
            }
            return altered;
        }

        /**
         * For each dataset (by number), the members whose parent or aggregation in the cube differs
         * from the model, or that the cube lacks; with onlyIncludeMeaningMember, members missing
         * from the cube are not reported.
         */
        @Override
        public Map<String, Set<String>> verifyMemberFactors(@NotNull IModelCacheHelper modelCache, @NotNull List<Dataset> datasets,
                                                            @NotNull String dimensionNumber, Set<String> memberNumbers,
                                                            boolean onlyIncludeMeaningMember, @NotNull ShrekConfig config) {
            // Only datasets with at least one differing member get an entry.
            Map<String, Set<String>> result = new HashMap<>();
            Model model = modelCache.getModelobj();
            Dimension dimension = modelCache.getDimension(dimensionNumber);
            for (Dataset dataset : datasets) {
                OlapConnection conn = null;
                try {
                    conn = ShrekOlapServiceHelper.getConnection(model, dataset);
                    conn.Open();
                    String cubeNumber = model.isModelByEB() ? ShrekOlapUtils.getCubeNumber(model) : ShrekOlapUtils.getCubeNumber(dataset);
                    Set<String> existing = getAllMembers(conn, cubeNumber, dimensionNumber, false);
                    Set<String> differ = new LinkedHashSet<>();
                    for (String number : memberNumbers) {
                        Member member = dimension == null ? null : dimension.getMember(number);
                        // Numbers the model's dimension does not know, or every number when the
                        // dimension is missing, are skipped.
                        if (member == null) {
                            continue;
                        }
                        if (!existing.contains(number)) {
                            if (!onlyIncludeMeaningMember) {
                                differ.add(number);
                            }
                            continue;
                        }
                        String json = SHREK_METADATA.getFactors(conn, cubeNumber, dimensionNumber, number).get("result");
                        // Only the first map of the parsed factor list is compared; a missing or
                        // empty result counts as a difference.
                        List<Map> cube = json == null ? Collections.emptyList() : JSON.parseArray(json, Map.class);
                        Map<String, String> expect = factors(member);
                        // Parents are compared as String.valueOf text, so a root member with no
                        // parent key matches a cube entry with no parent, both giving "null".
                        // Storage type is not compared. Example: model parent P1 with sign "+"
                        // against cube {parent: P1, aggType: "-"} is a difference.
                        if (cube.isEmpty() || !String.valueOf(expect.get("parent")).equals(String.valueOf(cube.get(0).get("parent")))
                                || !expect.get("aggType").equals(String.valueOf(cube.get(0).get("aggType")))) {
                            differ.add(number);
                        }
                    }
                    if (!differ.isEmpty()) {
                        result.put(dataset.getNumber(), differ);
                    }
                } finally {
                    ShrekOlapUtils.close(conn);
                }
            }
            return result;
        }
    }
}
