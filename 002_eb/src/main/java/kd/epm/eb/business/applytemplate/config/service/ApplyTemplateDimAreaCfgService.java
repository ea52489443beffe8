/*
 * Builds the default row-dimension columns for one panel of an apply template, and gives each
 * column a key that is unique within existKeys. The singleton is created on first use through its
 * holder class.
 */
package kd.epm.eb.business.applytemplate.config.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.epm.eb.common.applytemplatecolumn.RowDimensionColumn;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;

/**
 * 申请模板维度区域配置
 */
public class ApplyTemplateDimAreaCfgService {

    private ApplyTemplateDimAreaCfgService() {
    }

    private static class InnerClass {
        private static final ApplyTemplateDimAreaCfgService instance = new ApplyTemplateDimAreaCfgService();
    }

    public static ApplyTemplateDimAreaCfgService getInstance() {
        return InnerClass.instance;
    }

    /**
     * 面板的默认行维度列：数据集中属于行维度的各维度一列，按数据集维度顺序；
     * 列标识为“面板_维度编码”（小写），已占用时加序号，新标识加入 existKeys。
     */
    public List<RowDimensionColumn> getDefaultRowDimColumns(IModelCacheHelper modelCacheHelper, Long dataSetId, Set<String> rowDims,
                                                            String columnCategory, Set<String> existKeys) {
        List<RowDimensionColumn> columns = new ArrayList<>(rowDims.size());
        // The loop walks the dataset's dimensions, not rowDims. Column order therefore follows the
        // dataset, and a row dimension that is not in the dataset gets no column.
        for (Dimension dimension : modelCacheHelper.getDimensionList(dataSetId)) {
            if (!rowDims.contains(dimension.getNumber())) {
                continue;
            }
            String baseKey = "rowdim" + columnCategory + "_" + dimension.getNumber().toLowerCase();
            String key = baseKey;
            // Suffixes start at 1. With category "a" and "rowdima_entity" already taken, the key
            // becomes "rowdima_entity1", then "rowdima_entity2" if that is taken too.
            for (int i = 1; existKeys.contains(key); i++) {
                key = baseKey + i;
            }
            // Recording the key here stops later dimensions, and later calls that share this set,
            // from reusing it. existKeys must therefore be mutable.
            existKeys.add(key);
            RowDimensionColumn column = new RowDimensionColumn();
            column.setKey(key);
            column.setCategory(columnCategory);
            column.setTitle(dimension.getName());
            column.setDimNumber(dimension.getNumber());
            column.setDimensionId(dimension.getId());
            column.setHide(false);
            column.setEnableDimensionRelation(false);
            columns.add(column);
        }
        return columns;
    }
}
