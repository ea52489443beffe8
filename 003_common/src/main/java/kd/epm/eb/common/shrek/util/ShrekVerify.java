/*
 * Checks run before OLAP queries and writes; each returns true when the inputs are not enough to
 * proceed. The three-argument form fails when either the model/dataset check or the model/query
 * check fails.
 */
package kd.epm.eb.common.shrek.util;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Model;

/**
 * 查询、写入前的参数检查：返回 true 表示参数不足，调用方直接给出空结果
 */
public class ShrekVerify {

    protected static final Log log = LogFactory.getLog(ShrekVerify.class);

    protected static boolean verifyElements(Model model, SelectCommandInfo query) {
        // A data source id of 0 counts as missing, the same as null.
        return model == null || model.getDataSourceId() == null || model.getDataSourceId() == 0L
                || query == null || query.getDimensions() == null || query.getDimensions().isEmpty();
    }

    protected static boolean verifyElements(Model model, Dataset dataset) {
        return model == null || model.getDataSourceId() == null || model.getDataSourceId() == 0L
                || (!model.isModelByEB() && (dataset == null || dataset.getId() == null || dataset.getNumber() == null));
    }

    protected static boolean verifyElements(Model model, Dataset dataset, SelectCommandInfo query) {
        return verifyElements(model, dataset) || verifyElements(model, query);
    }
}
