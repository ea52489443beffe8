/*
 * Reads the stored cells in a calculation request's scope. When the request carries rules, it
 * evaluates them and merges the computed cells over the stored ones without writing anything back.
 * The read-permission filter runs first and can end the call with an empty list.
 */
package kd.epm.eb.olap.service.biztemplate;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.olap.service.AlgoCalcUtils;
import kd.epm.eb.olap.service.OlapManager;
import kd.epm.eb.olap.service.request.AlgoCalcRequest;
import kd.epm.eb.olap.service.request.QueryRequest;

/**
 * 按规则查询：读取范围内已存的数据，并用规则实时算出的值覆盖规则所写的单元格，不保存
 */
public class QueryBizTemplate {

    /** 是否按读权限过滤查询范围 */
    private boolean filterPermRead = true;

    public static QueryBizTemplate newInstance() {
        return new QueryBizTemplate();
    }

    private QueryBizTemplate() {
    }

    public void setFilterPermRead(boolean filterPermRead) {
        this.filterPermRead = filterPermRead;
    }

    public List<BGCell> doService(AlgoCalcRequest request) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(request.getModelId());
        // A null result from the read-permission filter means nothing is readable, so an empty
        // list is returned without querying. setFilterPermRead(false) skips this step.
        if (filterPermRead && AlgoCalcUtils.filterPermRead(request, modelCache) == null) {
            return new ArrayList<>(0);
        }
        QueryRequest queryRequest = new QueryRequest(request.getModelId(), request.getDatasetId(), request.getViewMap(),
                request.getMemberInfo(), request.getSelectDims());
        queryRequest.setOptions(request.getOptions());
        List<BGCell> cells = OlapManager.getInstance().queryList(queryRequest);
        // Without rules the stored cells are returned exactly as read.
        if (request.getRules().isEmpty()) {
            return cells;
        }
        List<BGCell> calcCells = OlapManager.getInstance().singleCalc(request);
        List<Dimension> dimensionList = modelCache.getDimensionList(request.getDatasetId());
        // Cells are keyed by their member combination over the data set's dimensions. Stored cells
        // go in first, so a computed cell with the same key replaces the stored one but keeps its
        // position. E.g. stored A,B and computed B,C give A, computed B, C.
        Map<String, BGCell> cellMap = new LinkedHashMap<>(cells.size() + calcCells.size());
        for (BGCell cell : cells) {
            cellMap.put(cell.getKey2(dimensionList), cell);
        }
        for (BGCell cell : calcCells) {
            cellMap.put(cell.getKey2(dimensionList), cell);
        }
        return new ArrayList<>(cellMap.values());
    }
}
