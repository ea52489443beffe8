/*
 * Captures which cells a calculation changed: queryBefore stores the request and, when change data
 * is wanted, reads the cells in its range. getChangeData reads the same range again and diffs the
 * two reads using the dataset's dimensions. queryBefore must run before the calculation and
 * getChangeData after it, both on the same request.
 */
package kd.epm.eb.olap.service.biztemplate.strategy;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.olap.service.AlgoCalcUtils;
import kd.epm.eb.olap.service.OlapManager;
import kd.epm.eb.olap.service.request.QueryRequest;

/**
 * 返回运算改变的数据：运算前读一次范围内的数据，运算后再读一次，两者的差异即改变的单元格。
 * 不要求返回时两次读取都不做，改变的数据为空。
 */
public class ReturnChangeDataStrategy {

    private final boolean returnChangeData;

    private QueryRequest request;

    private List<BGCell> beforeCells = new ArrayList<>(16);

    public ReturnChangeDataStrategy(boolean returnChangeData) {
        this.returnChangeData = returnChangeData;
    }

    public void queryBefore(QueryRequest request) {
        this.request = request;
        if (returnChangeData) {
            beforeCells = OlapManager.getInstance().queryList(request);
        }
    }

    public List<BGCell> getChangeData() {
        // Returns an empty list without a second read when change data was not requested or
        // queryBefore was never called.
        if (!returnChangeData || request == null) {
            return new ArrayList<>(0);
        }
        List<BGCell> afterCells = OlapManager.getInstance().queryList(request);
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(request.getModelId());
        List<Dimension> dimensionList = modelCache.getDimensionList(request.getDatasetId());
        return AlgoCalcUtils.getChangeCell(beforeCells, afterCells, dimensionList);
    }
}
