/*
 * Reads datasets of the eb_dataset entity with their dimension entries, their business models and
 * the templates built on them. getDataSet loads one dataset through the cache, wraps it in a
 * Dataset and adds its business model id; the list methods query by model, business model or id.
 * getDatasets filters a model's datasets by a dimension number, and both the modify and delete
 * variants use it. The instance methods go through the shared getInstance object; the rest are
 * static.
 */
package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.impl.Dataset;

/**
 * 数据集服务：数据集（eb_dataset，分录 entryentity.datasetdim 为其维度）及其业务模型、模板
 */
public class DatasetServiceHelper {

    public static final String ENTITY = "eb_dataset";
    public static final String TEMPLATE_ENTITY = "eb_templateentity";

    private static final DatasetServiceHelper INSTANCE = new DatasetServiceHelper();

    public static DatasetServiceHelper getInstance() {
        return INSTANCE;
    }

    /**
     * The dataset with its dimensions; null when it does not exist.
     */
    public Dataset getDataSet(Long datasetId) {
        // Null and 0 both mean no dataset and return null without touching the cache.
        if (datasetId == null || datasetId == 0L) {
            return null;
        }
        Dataset dataset = Dataset.of(loadDatasets(datasetId));
        if (dataset != null) {
            // The business model is read by a separate query; a dataset without one gets 0, not
            // null.
            Long busModelId = getBusModelIdByDataset(datasetId);
            dataset.setBusModelId(busModelId == null ? 0L : busModelId);
        }
        return dataset;
    }

    /**
     * The dataset an account member belongs to (the member's "dataset" field); null for an unknown
     * member.
     */
    public Long queryDatasetByAccountId(Long accountMemberId) {
        if (accountMemberId == null || accountMemberId == 0L) {
            return null;
        }
        DynamicObject account = QueryServiceHelper.queryOne("epm_accountmembertree", "dataset",
                new QFilter("id", "=", accountMemberId).toArray());
        return account == null ? null : account.getLong("dataset");
    }

    /**
     * The ids of the datasets of a business model.
     */
    public List<Long> getDataSetIdByBizModelId(Long bizModelId) {
        List<Long> ids = new ArrayList<>();
        // bizModelId is not checked for null: the filter is built with whatever is passed.
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "id", new QFilter[]{new QFilter("businessmodel", "=", bizModelId)})) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /**
     * The templates built on the datasets.
     */
    public List<DynamicObject> getTemplate(Collection<Long> datasetIds) {
        // A null or empty id collection returns a fresh empty list without loading anything.
        if (datasetIds == null || datasetIds.isEmpty()) {
            return new ArrayList<>(0);
        }
        // loadFromCache returns a map keyed by id; only its values are kept, copied into a new
        // list the caller may change.
        Collection<DynamicObject> rows = BusinessDataServiceHelper.loadFromCache(TEMPLATE_ENTITY,
                new QFilter[]{new QFilter("dataset", "in", datasetIds)}).values();
        return new ArrayList<>(rows);
    }

    public List<DynamicObject> getTemplateByIds(Collection<Long> templateIds) {
        if (templateIds == null || templateIds.isEmpty()) {
            return new ArrayList<>(0);
        }
        return new ArrayList<>(BusinessDataServiceHelper.loadFromCache(templateIds.toArray(), TEMPLATE_ENTITY).values());
    }

    public static DynamicObject loadDatasets(Long datasetId) {
        return BusinessDataServiceHelper.loadSingleFromCache(datasetId, ENTITY);
    }

    public static DynamicObjectCollection loadDatasets(Long[] datasetIds) {
        DynamicObjectCollection collection = new DynamicObjectCollection();
        if (datasetIds != null && datasetIds.length > 0) {
            // Null or empty ids leave the collection empty; otherwise the cached objects are
            // appended in the map's value order.
            collection.addAll(BusinessDataServiceHelper.loadFromCache(datasetIds, ENTITY).values());
        }
        return collection;
    }

    public static List<Dataset> getAllDatasets(Long modelId) {
        // Loads only id, number, name, business model and the dimension entries, not the full
        // entity, for every dataset of the model.
        DynamicObject[] rows = BusinessDataServiceHelper.load(ENTITY, "id,number,name,businessmodel,entryentity.datasetdim",
                new QFilter[]{new QFilter("model", "=", modelId)});
        List<Dataset> datasets = new ArrayList<>(rows.length);
        for (DynamicObject row : rows) {
            Dataset dataset = Dataset.of(row);
            // Rows for which Dataset.of gives null are skipped, so the list can be shorter than
            // the rows loaded.
            if (dataset != null) {
                datasets.add(dataset);
            }
        }
        return datasets;
    }

    /**
     * The datasets of the model that use the dimension.
     */
    public static List<Dataset> getDatasets(DynamicObject model, String dimNumber) {
        List<Dataset> result = new ArrayList<>();
        for (Dataset dataset : getAllDatasets(model.getLong("id"))) {
            // A null dimension number keeps every dataset of the model; otherwise only the
            // datasets whose dimensions contain the number are kept.
            if (dimNumber == null || dataset.getDimensions().contains(dimNumber)) {
                result.add(dataset);
            }
        }
        return result;
    }

    /**
     * The datasets whose cubes carry the dimension's members when a member changes.
     */
    public static List<Dataset> getDatasetsForModify(DynamicObject model, String dimNumber) {
        // Returns exactly what getDatasets returns for the same arguments.
        return getDatasets(model, dimNumber);
    }

    /**
     * The datasets whose cubes must drop the dimension's members when a member is deleted.
     */
    public static List<Dataset> getDatasetsForDelete(DynamicObject model, String dimNumber) {
        return getDatasets(model, dimNumber);
    }

    public static Long getBusModelIdByDataset(Long datasetId) {
        DynamicObject row = QueryServiceHelper.queryOne(ENTITY, "businessmodel.id", new QFilter[]{new QFilter("id", "=", datasetId)});
        // Null when the dataset does not exist; otherwise the business model id read from the row.
        return row == null ? null : row.getLong("businessmodel.id");
    }

    public static List<Long> getDataSetIdByBusModelIds(Set<Long> busModelIds) {
        // A LinkedHashSet drops duplicate ids but keeps the order the query returned them in; null
        // or empty input gives an empty list.
        Set<Long> ids = new LinkedHashSet<>();
        if (busModelIds != null && !busModelIds.isEmpty()) {
            for (DynamicObject row : QueryServiceHelper.query(ENTITY, "id", new QFilter[]{new QFilter("businessmodel", "in", busModelIds)})) {
                ids.add(row.getLong("id"));
            }
        }
        return new ArrayList<>(ids);
    }
}
