/*
 * Runs reads, writes, deletes and range trimming against the OLAP cube of a model or dataset.
 * Every operation opens its own connection through open, which picks the dataset's cube connection
 * or, with no dataset, the model's. Readers and writers handed back to callers keep that
 * connection until they are closed. The list, single-row, map and range helpers all go through the
 * stats-taking queryReader and close the reader in try-with-resources. Writes go through
 * ShrekSave, which wraps one save command and its writer, and deletes run a compute command that
 * sets the cells of one member to null.
 */
package kd.epm.eb.common.shrek.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.ComputingCommandInfo;
import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.olap.dataSources.DistinctSelectCommandInfo;
import kd.bos.olap.dataSources.FelLambdaExpressionItem;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.OlapDataReader;
import kd.bos.olap.dataSources.OlapDataWriter;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.olap.metadata.StringMetadataBuilder;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.elasticsearch.OlapDataAuditService;
import kd.epm.eb.common.shrek.controller.EbShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.controller.IShrekSave;
import kd.epm.eb.common.shrek.controller.ShrekOlapReader;
import kd.epm.eb.common.shrek.util.ShrekIdCodeUtils;
import kd.epm.eb.common.shrek.util.ShrekOlapUtils;
import kd.epm.eb.common.utils.LogStats;

/**
 * 数据的读、写、删与范围裁剪
 */
public class ShrekExecuteServiceHelper {
    private static final Log log = LogFactory.getLog(ShrekExecuteServiceHelper.class);

    /**
     * An opened connection to the dataset's cube, or to the model's cube without a dataset.
     */
    private static OlapConnection open(Model model, Dataset dataset) {
        // A null dataset selects the model-level connection helper; any other dataset goes through
        // the cube helper with both model and dataset.
        OlapConnection conn = dataset == null ? EbShrekOlapServiceHelper.getConnection(model)
                : ShrekCubeServiceHelper.getConnection(model, dataset);
        // The connection is returned already open, so the caller owns it and must close it.
        conn.Open();
        return conn;
    }

    /**
     * For EB models, and whenever no dataset is given, the number comes from the model; only a
     * non-EB model with a dataset uses the dataset's cube number.
     */
    private static String cubeNumber(Model model, Dataset dataset) {
        return dataset == null || model.isModelByEB() ? ShrekOlapUtils.getCubeNumber(model) : ShrekOlapUtils.getCubeNumber(dataset);
    }

    /**
     * A reader over the rows of the query (measures first, then the query's dimensions); closing
     * it closes the connection.
     */
    public static ShrekOlapReader queryReader(Model model, Dataset dataset, SelectCommandInfo query, LogStats stats) {
        OlapConnection conn = open(model, dataset);
        try {
            // Trace info is attached before execution; stats may be null, which is what every
            // other caller in this class passes.
            ShrekIdCodeUtils.setTraceInfo(query, ShrekIdCodeUtils.getDefaultIdCodes(stats));
            OlapDataReader reader = new OlapCommand(conn, query).executeReader(StringMetadataBuilder.INSTANCE);
            // On success the open connection moves into the returned reader, and closing that
            // reader releases it.
            return new ShrekOlapReader(conn, reader);
        } catch (RuntimeException ex) {
            // If building or executing the query throws, no reader exists to release the
            // connection, so it is closed here before the exception is rethrown.
            ShrekOlapUtils.close(conn);
            throw ex;
        }
    }

    /**
     * Model-level variant: the null dataset makes open use the model's connection.
     */
    public static ShrekOlapReader queryReader(Model model, SelectCommandInfo query, LogStats stats) {
        return queryReader(model, null, query, stats);
    }

    /**
     * All rows of the query, each as the text of its values (measures first, then dimensions).
     */
    public static List<MembersKey> queryReader(Model model, Dataset dataset, SelectCommandInfo query) {
        // All rows are read into memory before the reader, and with it the connection, closes at
        // the end of the try block.
        List<MembersKey> rows = new ArrayList<>();
        try (ShrekOlapReader reader = queryReader(model, dataset, query, null)) {
            while (reader.hasNext()) {
                rows.add(toKey(reader.next()));
            }
        }
        return rows;
    }

    private static MembersKey toKey(Object[] values) {
        String[] keys = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            // Null values stay null instead of becoming the text "null"; other values go through
            // String.valueOf, so the number 12.5 becomes "12.5".
            keys[i] = values[i] == null ? null : String.valueOf(values[i]);
        }
        return new MembersKey(keys);
    }

    public static MembersKey queryOne(Model model, Dataset dataset, SelectCommandInfo query) {
        try (ShrekOlapReader reader = queryReader(model, dataset, query, null)) {
            // Only the first row is read, and any further rows are dropped when the reader closes;
            // no rows gives null.
            return reader.hasNext() ? toKey(reader.next()) : null;
        }
    }

    /**
     * The first measure of each row keyed by the row's members joined with "|".
     */
    public static Map<String, Object> queryDataToMap(Model model, Dataset dataset, SelectCommandInfo query) {
        Map<String, Object> map = new LinkedHashMap<>();
        // Count of leading measure columns to skip; a query with no measures still skips one
        // column.
        int measures = query.getMeasures().isEmpty() ? 1 : query.getMeasures().size();
        try (ShrekOlapReader reader = queryReader(model, dataset, query, null)) {
            while (reader.hasNext()) {
                Object[] values = reader.next();
                StringBuilder key = new StringBuilder();
                // The key joins every column after the measures. Example: with one measure, row
                // [100, "E1", "A1"] gives key "E1|A1" mapped to 100; a null member is appended as
                // the text "null".
                for (int i = measures; i < values.length; i++) {
                    if (i > measures) {
                        key.append('|');
                    }
                    key.append(values[i]);
                }
                // Only values[0] is kept, even with several measures; a later row with the same
                // key replaces the value but keeps the earlier position in the map.
                map.put(key.toString(), values[0]);
            }
        }
        return map;
    }

    public static IShrekSave saveData(Model model, Dataset dataset, String[] dimensions, Map<String, String> shrekProperties) {
        return new ShrekSave(model, dataset, dimensions, shrekProperties, false);
    }

    /**
     * Same as saveData but with the save command's increment flag set; the caller must close the
     * returned writer so the data is committed and the connection released.
     */
    public static IShrekSave saveDataByIncrement(Model model, Dataset dataset, String[] dimensions, Map<String, String> shrekProperties) {
        return new ShrekSave(model, dataset, dimensions, shrekProperties, true);
    }

    /**
     * Writes rows of members (in the order of the dimensions) and their value to the money
     * measure; committed on close.
     */
    static class ShrekSave implements IShrekSave {
        private final OlapConnection conn;
        private final OlapDataWriter writer;
        /**
         * Number of dimensions; every row must supply exactly this many members, and the value
         * goes after them.
         */
        private final int width;

        ShrekSave(Model model, Dataset dataset, String[] dimensions, Map<String, String> shrekProperties, boolean increment) {
            SaveCommandInfo command = new SaveCommandInfo();
            command.addDimensions(dimensions);
            command.setMeasures(new String[]{ShrekServiceFactory.MEASURE});
            command.setIncrement(increment);
            // The command is fully set up (dimensions, the single money measure, increment flag,
            // trace and audit) before the connection is opened and the writer is created from it.
            ShrekIdCodeUtils.setTraceInfo(command, shrekProperties);
            String cubeNumber = cubeNumber(model, dataset);
            OlapDataAuditService.getInstance().enhanceCommandWithAudit(model.getNumber(), cubeNumber, command);
            this.width = dimensions.length;
            this.conn = open(model, dataset);
            this.writer = new OlapCommand(conn, command).CreateWriter();
        }

        @Override
        public void add(String[] members, Object value) {
            // Rows of the wrong length are rejected before writing, since they would put members
            // under the wrong dimensions or the value into a member column. Example: with 3
            // dimensions, a 2-member row throws.
            if (members == null || members.length != width) {
                throw new IllegalArgumentException("a row needs one member for each of the " + width + " dimensions.");
            }
            // Row layout is the members in dimension order followed by the value: width 2, members
            // [E1, A1] and value 5 give [E1, A1, 5].
            Object[] row = new Object[width + 1];
            System.arraycopy(members, 0, row, 0, width);
            row[width] = value;
            writer.write(row);
        }

        @Override
        public void close() {
            // The finally block closes the connection even when closing the writer throws.
            try {
                writer.close();
            } finally {
                ShrekOlapUtils.close(conn);
            }
        }
    }

    /**
     * Clears (sets to null) the cells of the range on the given member of one dimension.
     */
    public static boolean deleteData(Model model, Dataset dataset, Map<String, Set<String>> deleteRange, String dimNumber,
                                     String memNumber) {
        OlapConnection conn = null;
        try {
            conn = open(model, dataset);
            ComputingCommandInfo command = new ComputingCommandInfo();
            FelLambdaExpressionItem exp = new FelLambdaExpressionItem();
            // The left side "dimension@member" addresses the target member and the expression
            // "null" clears it; for example, dimNumber Account and memNumber A1 give "Account@A1".
            exp.setExpressLeft(dimNumber + "@" + memNumber);
            exp.setExpression("null");
            command.getExpressionItems().add(exp);
            List<DimensionFilterItem> filters = new ArrayList<>();
            if (deleteRange != null) {
                for (Map.Entry<String, Set<String>> entry : deleteRange.entrySet()) {
                    // The target dimension is kept out of the filter because the expression
                    // already fixes it. Dimensions with null or empty sets add no filter, so with
                    // a null deleteRange no dimension is filtered at all.
                    if (!dimNumber.equals(entry.getKey()) && entry.getValue() != null && !entry.getValue().isEmpty()) {
                        filters.add(new DimensionFilterItem(entry.getKey(), new ArrayList<>(entry.getValue())));
                    }
                }
            }
            command.setFilter(filters);
            command.setMainMeaName(ShrekServiceFactory.MEASURE);
            command.setMainDimName(dimNumber);
            ShrekIdCodeUtils.setTraceInfo(command, null);
            OlapDataAuditService.getInstance().enhanceCommandWithAudit(model.getNumber(), cubeNumber(model, dataset), command);
            new OlapCommand(conn, command).executeCompute();
            // Returns true whenever the compute runs; failures come out as exceptions, never as
            // false.
            return true;
        } finally {
            // The connection is closed whether or not the compute succeeds.
            ShrekOlapUtils.close(conn);
        }
    }

    /**
     * Trims a range to the members that hold data: the dimensions of the range other than the
     * skipped ones keep only the members found on stored or calculated cells within the whole
     * range; skipped dimensions stay as given. No data at all gives an empty map.
     */
    public static Map<String, Set<String>> analyzeRange(Model model, Dataset dataset, Set<String> skipDims,
                                                        Map<String, Set<String>> range) {
        // A null or empty range gives a new empty map, the same result as finding no data.
        if (range == null || range.isEmpty()) {
            return new HashMap<>(1);
        }
        List<String> dims = new ArrayList<>();
        for (String dim : range.keySet()) {
            if (skipDims == null || !skipDims.contains(dim)) {
                dims.add(dim);
            }
        }
        // When every dimension of the range is skipped there is nothing to trim, so a shallow copy
        // of the range is returned without a query.
        if (dims.isEmpty()) {
            return new HashMap<>(range);
        }
        DistinctSelectCommandInfo select = new DistinctSelectCommandInfo();
        select.addMeasures(ShrekServiceFactory.MEASURE);
        select.addDims(dims.toArray(new String[0]));
        // Filters come from every range entry, skipped dimensions included, so data is only looked
        // for inside the whole range; entries with null or empty sets add no filter.
        for (Map.Entry<String, Set<String>> entry : range.entrySet()) {
            if (entry.getValue() != null && !entry.getValue().isEmpty()) {
                select.addFilter(entry.getKey(), entry.getValue().toArray(new String[0]));
            }
        }
        // Cells whose value is null are not returned, so only members that hold data appear.
        select.setExcludeNull(true);
        Map<String, Set<String>> result = new LinkedHashMap<>();
        try (ShrekOlapReader reader = queryReader(model, dataset, select, null)) {
            while (reader.hasNext()) {
                Object[] row = reader.next();
                for (int i = 0; i < dims.size(); i++) {
                    // Column i of each row is taken as the member of dims[i]; each dimension's set
                    // keeps first-seen order without repeats.
                    result.computeIfAbsent(dims.get(i), k -> new LinkedHashSet<>()).add(String.valueOf(row[i]));
                }
            }
        }
        if (result.isEmpty()) {
            return new HashMap<>(1);
        }
        // Example: range {Entity:{E1,E2}, Version:{V1}} with Version skipped queries Entity under
        // both filters; if only E1 has data, the result is {Entity:{E1}, Version:{V1}}.
        for (Map.Entry<String, Set<String>> entry : range.entrySet()) {
            if (!result.containsKey(entry.getKey())) {
                result.put(entry.getKey(), new LinkedHashSet<>(entry.getValue()));
            }
        }
        return result;
    }
}
