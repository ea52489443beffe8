/*
 * Holds one model's structure in memory: its dimensions, datasets and business models, each
 * indexed by id, with dimensions also indexed by number. Callers fill it through addDimension,
 * addDataset and addBusModel. The lookup methods then resolve a dataset or business model to its
 * list of dimension numbers and from there to the cached Dimension objects, or to its view maps. A
 * missing dataset, business model or map gives an empty collection rather than null, while
 * single-value lookups give null. checkDimensionVersion and initLang query the stored dimension
 * and view rows by model id and refresh the cached objects in place.
 */
package kd.epm.eb.common.cache.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.BusModel;
import kd.epm.eb.common.enums.ApplicationTypeEnum;

/**
 * 多维模型（体系）缓存对象：维度（按序号）、数据集、业务模型及其视图
 */
public class Model extends BaseCache {
    private static final long serialVersionUID = -8447066453213405116L;
    private static final Log log = LogFactory.getLog(Model.class);

    /**
     * These are the fields that of(DynamicObject) reads; a row loaded with only some of them still
     * works, because getIfHas returns null for the rest.
     */
    public static final String MODEL_FIELDS = "id,number,name,shownumber,reporttype,datasource.id";

    /**
     * A light model object from an epm_model row (no dimensions): shownumber is the model number,
     * number the cube number.
     */
    public static Model of(DynamicObject model) {
        // A null row gives a null model.
        if (model == null) {
            return null;
        }
        Model _model = new Model();
        _model.setId(model.getLong("id"));
        String showNumber = getIfHas(model, "shownumber");
        String number = getIfHas(model, "number");
        // The shown number wins when present; for example, a row with shownumber null and number
        // C01 gets C01 as both its number and its cube number.
        _model.setNumber(showNumber != null ? showNumber : number);
        _model.setCubeNumber(number);
        _model.setName(getIfHas(model, "name"));
        _model.setReportType(getIfHas(model, "reporttype"));
        // The data source may arrive as a loaded object or as a raw id value; a raw value is
        // parsed with Long.valueOf, which throws on non-numeric text.
        if (model.getDataEntityType().getProperties().containsKey("datasource")) {
            Object ds = model.get("datasource");
            if (ds instanceof DynamicObject) {
                _model.setDataSourceId(((DynamicObject) ds).getLong("id"));
            } else if (ds != null) {
                _model.setDataSourceId(Long.valueOf(ds.toString()));
            }
        }
        return _model;
    }

    /**
     * The light model object of a control model, from the epm_model row it wraps.
     */
    public static Model of(kd.epm.eb.common.model.BizModel bizModel) {
        // A null control model gives null; otherwise the wrapped row goes through
        // of(DynamicObject).
        return bizModel == null ? null : of(bizModel.getObject());
    }

    private static String getIfHas(DynamicObject obj, String prop) {
        // The property is read only when the row's entity type declares it, so a row queried with
        // fewer fields gives null for the rest.
        if (obj.getDataEntityType().getProperties().containsKey(prop)) {
            return obj.getString(prop);
        }
        return null;
    }

    private String reportType = null;
    private String cubeNumber = null;
    private Long dataSourceId = null;
    /**
     * Defaults to 0; setVersion maps null to 0, so getVersion never returns null.
     */
    private Long version = 0L;
    /**
     * Fixed when the object is constructed.
     */
    private final Date createTime = new Date();
    private boolean checkVersion = false;
    private Lang lang = null;
    /**
     * Every language whose dimension names are loaded is recorded here; setLang and initLang add
     * to it, and initLang skips any language already present.
     */
    private final Set<Lang> langs = new HashSet<>(4);

    /** dimensions by seq */
    private final Map<Long, Dimension> dimensions = new LinkedHashMap<>();
    /**
     * The dimensions map above is keyed by dimension id and keeps the order of addDimension calls.
     * This map indexes the same objects by number, and a later dimension with an equal number
     * replaces the earlier one here only.
     */
    private final Map<String, Dimension> dimensionsByNumber = new LinkedHashMap<>();
    /**
     * Datasets and business models are keyed by id; entries without an id are never added.
     */
    private final Map<Long, Dataset> datasets = new LinkedHashMap<>();
    private final Map<Long, BusModel> busModels = new LinkedHashMap<>();

    public String getReportType() {
        return reportType;
    }
    public void setReportType(String reportType) {
        this.reportType = reportType;
    }

    /**
     * A null report type gives false without calling ApplicationTypeEnum.
     */
    public boolean isModelByEB() {
        return reportType != null && ApplicationTypeEnum.isEB(reportType);
    }

    public boolean isModelByNewEB() {
        return ApplicationTypeEnum.BG.getIndex().equals(reportType);
    }

    public boolean isModelByBGMD() {
        return reportType != null && ApplicationTypeEnum.isBGMD(reportType);
    }

    public String getCubeNumber() {
        return cubeNumber;
    }
    public void setCubeNumber(String cubeNumber) {
        this.cubeNumber = cubeNumber;
    }

    public Long getDataSourceId() {
        return dataSourceId;
    }
    public void setDataSourceId(Long dataSourceId) {
        this.dataSourceId = dataSourceId;
    }

    public Long getVersion() {
        return version;
    }
    public void setVersion(Long version) {
        this.version = version == null ? 0L : version;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public boolean isCheckVersion() {
        return checkVersion;
    }
    public void setCheckVersion(boolean checkVersion) {
        this.checkVersion = checkVersion;
    }

    public Lang getLang() {
        return lang;
    }
    public void setLang(Lang lang) {
        // Setting the current language also marks it as loaded, so initLang will not query it
        // again.
        this.lang = lang;
        if (lang != null) {
            langs.add(lang);
        }
    }
    public Set<Lang> getLangs() {
        return langs;
    }

    /**
     * Reads the dimension names of another language once.
     */
    public synchronized void initLang(Lang lang) {
        // Synchronized so that two threads do not load the same language together. The language is
        // marked before the query, so if the query fails, the error is only logged and this object
        // does not retry that language.
        if (lang == null || langs.contains(lang)) {
            return;
        }
        langs.add(lang);
        try (DataSet ds = QueryServiceHelper.queryDataSet("initModelLang", "epm_dimension", "id,name",
                new QFilter[]{new QFilter("model", "=", getId())}, null)) {
            if (ds != null) {
                for (Row row : ds) {
                    // Rows for dimensions that are not in this cache are skipped.
                    Dimension dimension = dimensions.get(row.getLong("id"));
                    if (dimension != null) {
                        dimension.addName(lang, row.getString("name"));
                    }
                }
            }
        } catch (Throwable ex) {
            log.error("init model lang error.", ex);
        }
    }

    public void addDimension(Dimension dimension) {
        if (dimension == null) {
            return;
        }
        // Links the dimension back to this model before indexing it; re-adding an id replaces the
        // entry but keeps its first position in the order.
        dimension.setModel(this);
        dimensions.put(dimension.getId(), dimension);
        dimensionsByNumber.put(dimension.getNumber(), dimension);
    }

    public Dimension getDimension(String number) {
        return number == null ? null : dimensionsByNumber.get(number);
    }

    public Dimension getDimension(Long id) {
        return id == null ? null : dimensions.get(id);
    }

    /**
     * All dimensions, by seq.
     */
    public List<Dimension> getDimension() {
        // Returns a new list, so callers may change it without touching the cache.
        return new ArrayList<>(dimensions.values());
    }

    public Map<Long, Dimension> getDimensions() {
        // A read-only view over the live map, so later addDimension calls show through it.
        return Collections.unmodifiableMap(dimensions);
    }

    public Map<Long, Dimension> getDimensions(Long datasetId) {
        // Keys follow the dataset's dimension order; an unknown dataset gives an empty map.
        Map<Long, Dimension> map = new LinkedHashMap<>();
        for (Dimension dimension : getDimensionByDataset(datasetId)) {
            map.put(dimension.getId(), dimension);
        }
        return map;
    }

    public String[] getDimensionNums() {
        // Numbers come in the order in which each number was first added.
        return dimensionsByNumber.keySet().toArray(new String[0]);
    }

    public List<Dimension> getDimensionList(String[] dimNumbers) {
        List<Dimension> list = new ArrayList<>();
        // Null input gives an empty list. Unknown or null numbers are skipped, so the result can
        // be shorter than the input: [A, X, B] with X unknown gives [A, B].
        if (dimNumbers != null) {
            for (String number : dimNumbers) {
                Dimension dimension = getDimension(number);
                if (dimension != null) {
                    list.add(dimension);
                }
            }
        }
        return list;
    }

    public Map<String, Dimension> getDimensionMapByNum(String[] dimNumbers) {
        Map<String, Dimension> map = new LinkedHashMap<>();
        for (Dimension dimension : getDimensionList(dimNumbers)) {
            map.put(dimension.getNumber(), dimension);
        }
        return map;
    }

    public void addDataset(Dataset dataset) {
        // Datasets without an id are ignored, which keeps null out of the keys that getDataset
        // looks up.
        if (dataset != null && dataset.getId() != null) {
            datasets.put(dataset.getId(), dataset);
        }
    }

    public Dataset getDataset(Long datasetId) {
        return datasetId == null ? null : datasets.get(datasetId);
    }

    public Map<Long, Dataset> getDatasets() {
        return Collections.unmodifiableMap(datasets);
    }

    public void addBusModel(BusModel busModel) {
        if (busModel != null && busModel.getId() != null) {
            busModels.put(busModel.getId(), busModel);
        }
    }

    public BusModel getBusModel(Long busModelId) {
        return busModelId == null ? null : busModels.get(busModelId);
    }

    /**
     * Dimensions of the dataset in the dataset's order; unknown dataset gives an empty list.
     */
    public List<Dimension> getDimensionByDataset(Long datasetId) {
        Dataset dataset = getDataset(datasetId);
        if (dataset == null) {
            return new ArrayList<>(0);
        }
        // The dataset holds dimension numbers, resolved through getDimensionList, so numbers with
        // no cached dimension drop out.
        return getDimensionList(dataset.getDimensions().toArray(new String[0]));
    }

    public List<Dimension> getDimensionByBusModel(Long busModelId) {
        BusModel busModel = getBusModel(busModelId);
        // A business model without a dimension list is treated like an unknown one.
        if (busModel == null || busModel.getDimensionList() == null) {
            return new ArrayList<>(0);
        }
        return getDimensionList(busModel.getDimensionList().toArray(new String[0]));
    }

    public Long getBusModelByDataSet(Long datasetId) {
        Dataset dataset = getDataset(datasetId);
        return dataset == null ? null : dataset.getBusModelId();
    }

    public String getDataSetNumberByDataSet(Long datasetId) {
        Dataset dataset = getDataset(datasetId);
        return dataset == null ? null : dataset.getNumber();
    }

    private static <T> Map<String, T> orEmpty(Map<String, T> map) {
        // Lets every view-map getter return a non-null map, so the AndDimNumber lookups can call
        // get directly; they return null when the dimension number has no entry.
        return map == null ? new HashMap<>(0) : map;
    }

    public Map<String, Long> getViewsByBusModel(Long busModelId) {
        BusModel busModel = getBusModel(busModelId);
        return busModel == null ? new HashMap<>(0) : orEmpty(busModel.getViewMap());
    }

    public Map<String, Long> getViewsByBusModelIncludeBase(Long busModelId) {
        BusModel busModel = getBusModel(busModelId);
        return busModel == null ? new HashMap<>(0) : orEmpty(busModel.getIncludeBaseViewMap());
    }

    public Map<String, Long> getViewGroupsByBusModel(Long busModelId) {
        BusModel busModel = getBusModel(busModelId);
        return busModel == null ? new HashMap<>(0) : orEmpty(busModel.getViewGroupMap());
    }

    public Map<String, List<Long>> getViewGroupViewsByBusModel(Long busModelId) {
        BusModel busModel = getBusModel(busModelId);
        return busModel == null ? new HashMap<>(0) : orEmpty(busModel.getViewGroupViewsMap());
    }

    public List<Long> getViewsByBusModelAndDimNumber(Long busModelId, String dimNumber) {
        return getViewGroupViewsByBusModel(busModelId).get(dimNumber);
    }

    public Long getViewByBusModelAndDimNumber(Long busModelId, String dimNumber) {
        return getViewsByBusModel(busModelId).get(dimNumber);
    }

    public Long getViewGroupByBusModelAndDimNumber(Long busModelId, String dimNumber) {
        return getViewGroupsByBusModel(busModelId).get(dimNumber);
    }

    public Map<String, Long> getViewsByDataSet(Long datasetId) {
        Dataset dataset = getDataset(datasetId);
        return dataset == null ? new HashMap<>(0) : orEmpty(dataset.getViewMap());
    }

    public Map<String, Long> getViewsByDataSetIncludeBase(Long datasetId) {
        Dataset dataset = getDataset(datasetId);
        return dataset == null ? new HashMap<>(0) : orEmpty(dataset.getIncludeBaseViewMap());
    }

    public Map<String, Long> getViewGroupsByDataSet(Long datasetId) {
        Dataset dataset = getDataset(datasetId);
        return dataset == null ? new HashMap<>(0) : orEmpty(dataset.getViewGroupMap());
    }

    public Map<String, List<Long>> getViewGroupViewsByDataSet(Long datasetId) {
        Dataset dataset = getDataset(datasetId);
        return dataset == null ? new HashMap<>(0) : orEmpty(dataset.getViewGroupViewsMap());
    }

    public List<Long> getViewsByDataSetAndDimNumber(Long datasetId, String dimNumber) {
        return getViewGroupViewsByDataSet(datasetId).get(dimNumber);
    }

    public Long getViewByDataSetAndDimNumber(Long datasetId, String dimNumber) {
        return getViewsByDataSet(datasetId).get(dimNumber);
    }

    public Long getViewGroupByDataSetAndDimNumber(Long datasetId, String dimNumber) {
        return getViewGroupsByDataSet(datasetId).get(dimNumber);
    }

    /**
     * Analysis views (usage "1") built on the given base view.
     */
    public List<Long> getAnalyzeViewIdByBaseViewId(Long baseViewId) {
        List<Long> ids = new ArrayList<>();
        if (baseViewId == null) {
            return ids;
        }
        // Scans every view of every cached dimension, in dimension order and then each dimension's
        // view order. A view counts only if it is an analysis view and its base view id equals the
        // argument.
        for (Dimension dimension : dimensions.values()) {
            for (View view : dimension.getViews().values()) {
                if (view.isAnalyzeView() && baseViewId.equals(view.getBaseViewId())) {
                    ids.add(view.getId());
                }
            }
        }
        return ids;
    }

    /**
     * Compares the stored version of each dimension and view with the cached one and drops the
     * members of those that changed, so they are read again on next use.
     */
    public void checkDimensionVersion() {
        Map<Long, Long> dimVersions = new HashMap<>();
        // Loads the stored version of every dimension of this model in one query; unlike in
        // initLang, query errors are not caught here and reach the caller.
        try (DataSet ds = QueryServiceHelper.queryDataSet("checkDimensionVersion", "epm_dimension", "id,version",
                new QFilter[]{new QFilter("model", "=", getId())}, null)) {
            if (ds != null) {
                for (Row row : ds) {
                    dimVersions.put(row.getLong("id"), row.getLong("version"));
                }
            }
        }
        Map<Long, Long> viewVersions = new HashMap<>();
        // The same for the model's views, keyed by view id.
        try (DataSet ds = QueryServiceHelper.queryDataSet("checkViewVersion", "eb_dimensionview", "id,version",
                new QFilter[]{new QFilter("model", "=", getId())}, null)) {
            if (ds != null) {
                for (Row row : ds) {
                    viewVersions.put(row.getLong("id"), row.getLong("version"));
                }
            }
        }
        for (Dimension dimension : dimensions.values()) {
            Long stored = dimVersions.get(dimension.getId());
            // A dimension with no stored row keeps its cache. For example, cached version 3 and
            // stored version 4 drop the members and record 4, so the next call sees equal versions
            // and does nothing.
            if (stored != null && !stored.equals(dimension.getVersion())) {
                log.info("dimension-version-changed:" + dimension.getNumber() + "," + dimension.getVersion() + "->" + stored);
                dimension.reBuilder();
                dimension.setVersion(stored);
            }
            // Views are checked even when their dimension is unchanged, since each view carries
            // its own version.
            for (View view : dimension.getViews().values()) {
                Long viewStored = viewVersions.get(view.getId());
                if (viewStored != null && !viewStored.equals(view.getVersion())) {
                    view.reBuilder();
                    view.setVersion(viewStored);
                }
            }
        }
    }
}
