/*
 * Saves a request's cells in three steps. It optionally filters the request data by write
 * permission, queries the stored values for every member that appears in the data, and keeps only
 * the cells that changed. Only those cells are written, through a new SaveRequest carrying over
 * the view map, fixed members, permission flag and options. The same cells are the return value.
 */
package kd.epm.eb.olap.service.biztemplate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.OlapWriteOption;
import kd.epm.eb.olap.service.AlgoCalcUtils;
import kd.epm.eb.olap.service.OlapManager;
import kd.epm.eb.olap.service.request.QueryRequest;
import kd.epm.eb.olap.service.request.SaveRequest;

/**
 * 保存（不经过规则计算）：按写权限过滤后，只保存与库中不同的单元格，返回改变的单元格
 */
public class SaveBizTemplate {

    private OlapWriteOption olapWriteOption = new OlapWriteOption();

    public static SaveBizTemplate newInstance() {
        return new SaveBizTemplate();
    }

    private SaveBizTemplate() {
    }

    public void setOlapWriteOption(OlapWriteOption olapWriteOption) {
        this.olapWriteOption = olapWriteOption;
    }

    public List<BGCell> doService(SaveRequest request) {
        // Null or empty data returns an empty list at once, before the model cache is loaded.
        if (request.getDatas() == null || request.getDatas().isEmpty()) {
            return new ArrayList<>(0);
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(request.getModelId());
        // Filtering happens only when both the request and the write option ask for it. The data
        // is checked again afterwards, since the filter may leave none.
        if (request.isValidPerm() && olapWriteOption.isValidPerm()) {
            AlgoCalcUtils.filterPermWrite(request, modelCache);
            if (request.getDatas().isEmpty()) {
                return new ArrayList<>(0);
            }
        }
        // 读出这些单元格在库中的值
        Map<String, Set<String>> memberInfo = new HashMap<>(16);
        for (BGCell cell : request.getDatas()) {
            // The query scope is the per-dimension union of members, so it can cover combinations
            // no input cell has. E.g. cells (A1,B1) and (A2,B2) query all four pairs.
            cell.getMemberMap().forEach((dim, member) -> memberInfo.computeIfAbsent(dim, k -> new HashSet<>(16)).add(member));
        }
        QueryRequest queryRequest = new QueryRequest(request.getModelId(), request.getDatasetId(), memberInfo);
        queryRequest.setViewMap(request.getViewMap());
        List<BGCell> oldCells = OlapManager.getInstance().queryList(queryRequest);
        List<Dimension> dimensionList = modelCache.getDimensionList(request.getDatasetId());
        // saveZero defaults to false when the request has no options.
        boolean saveZero = request.getOptions() != null && request.getOptions().getSaveZero();
        List<BGCell> changeCells = AlgoCalcUtils.getOnlyNewChangeCell(oldCells, request.getDatas(), dimensionList, saveZero);
        // When nothing changed, no save is issued and the empty list is returned.
        if (changeCells.isEmpty()) {
            return changeCells;
        }
        SaveRequest changeRequest = new SaveRequest(request.getModelId(), request.getDatasetId(), changeCells);
        changeRequest.setViewMap(request.getViewMap());
        changeRequest.setFixMemberList(request.getFixMemberList());
        changeRequest.setValidPerm(request.isValidPerm());
        changeRequest.setOptions(request.getOptions());
        OlapManager.getInstance().saveList(changeRequest, olapWriteOption);
        return changeCells;
    }
}
