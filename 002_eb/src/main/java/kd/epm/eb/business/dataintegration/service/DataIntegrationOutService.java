/*
 * Builds the OLAP query command for output integration. It selects every dimension of the dataset
 * and the money measure, then adds a member filter for each dataset dimension that has a non-empty
 * range.
 */
package kd.epm.eb.business.dataintegration.service;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.FacTabFieldDefEnum;

/**
 * 数据输出集成：按数据集和执行范围组织取数命令
 */
public class DataIntegrationOutService {

    private static class InnerClass {
        private static final DataIntegrationOutService instance = new DataIntegrationOutService();
    }

    public static DataIntegrationOutService getInstance() {
        return InnerClass.instance;
    }

    private DataIntegrationOutService() {
    }

    /**
     * 取数命令：数据集的全部维度（含映射取值的维度 sourceDimNums）、金额度量；数据集维度中有执行范围的，
     * 按范围成员过滤
     */
    public SelectCommandInfo getSciInfo(Long datasetId, Collection<String> sourceDimNums, Map<String, List<Member>> memberFilters, IModelCacheHelper modelCache) {
        SelectCommandInfo sci = new SelectCommandInfo();
        // Keeps the dataset's dimension order and drops repeated numbers before they become the
        // query's dimensions.
        Set<String> dims = new LinkedHashSet<>(16);
        for (Dimension dimension : modelCache.getDimensionList(datasetId)) {
            dims.add(dimension.getNumber());
        }
        sci.addDims(dims.toArray(new String[0]));
        // The money field is the only measure requested.
        sci.addMeasures(FacTabFieldDefEnum.FIELD_MONEY.getField());
        for (Map.Entry<String, List<Member>> entry : memberFilters.entrySet()) {
            // A range on a dimension outside the dataset is skipped. A null or empty member list
            // also adds no filter, so that dimension is left unrestricted rather than matching
            // nothing.
            if (!dims.contains(entry.getKey()) || entry.getValue() == null || entry.getValue().isEmpty()) {
                continue;
            }
            // Repeated members are removed. For example, members E01, E01, E02 become the filter
            // ["E01", "E02"].
            String[] members = entry.getValue().stream().map(Member::getNumber).distinct().toArray(String[]::new);
            sci.addFilter(entry.getKey(), members);
        }
        return sci;
    }
}
