/*
 * Reports whether a dataset of a model is referenced, returning true as soon as a matching row
 * exists. Each check runs QueryServiceHelper.exists on one entity filtered by model and dataset.
 */
package kd.epm.eb.business.utils;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class DatasetCheckUtil {
    public static boolean checkQutoByTemplate(Long modelId,Long datasetId){
        QFilter qFilter = new QFilter("model", "=", modelId);
        QFilter qFilter1 = new QFilter("dataset", "=", datasetId);
        return QueryServiceHelper.exists("eb_templateentity", new QFilter[] { qFilter, qFilter1 });
    }

    /**
     * True if either a business rule set or a rule batch refers to the dataset.
     */
    public static boolean checkQutoByBizrule(long modelIdLong, long datasetIdLong) {
        QFilter qFilter = new QFilter("model", "=", modelIdLong);
        // Rule sets keep datasets as text, so this is a substring match; id 12 also matches text
        // containing 123.
        QFilter qFilter1 = new QFilter("bizmodels", "like", ("%" + datasetIdLong) + "%");
        boolean existsRule = QueryServiceHelper.exists("eb_bizruleset", new QFilter[] { qFilter, qFilter1 });
        QFilter qFilter2 = new QFilter("dataset", "=", datasetIdLong);
        boolean existsBatchRule = QueryServiceHelper.exists("eb_rulebatch", new QFilter[] { qFilter, qFilter2 });
        return existsRule || existsBatchRule;
    }

    public static boolean checkQutoByApllyTemplate(Long modelId, Long datasetId) {
        QFilter qFilter = new QFilter("model", "=", modelId);
        QFilter qFilter1 = new QFilter("dataset", "=", datasetId);
        return QueryServiceHelper.exists("eb_applytemplate", new QFilter[] { qFilter, qFilter1 });
    }
}
