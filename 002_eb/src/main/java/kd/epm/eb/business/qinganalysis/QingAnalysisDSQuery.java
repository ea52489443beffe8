/*
 * Turns a data source's data model into row data: each text field's chosen members are expanded by
 * their range into distinct member numbers from the model cache, and the row count is the product
 * of those counts. checkMemberIsExits throws on the first missing member, while the expansion
 * skips missing members silently. Dataset id, start and limit are only held for callers.
 */
package kd.epm.eb.business.qinganalysis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.business.qinganalysis.model.DimMemberDto;
import kd.epm.eb.business.qinganalysis.model.DimensionDto;
import kd.epm.eb.business.qinganalysis.model.DsDataModel;
import kd.epm.eb.business.qinganalysis.model.ValueFieldConfigDto;
import kd.epm.eb.business.qinganalysis.processor.DataProviderProcessor;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.utils.IDUtils;

/**
 * 轻分析数据源取数：数据行是各文本字段成员（按范围展开）的组合，start/limit 为分页（limit 为 0
 * 时不分页）
 */
public class QingAnalysisDSQuery {
    private final DsDataModel dataModel;
    private final IModelCacheHelper modelCache;
    private final Long datasetId;
    private final DataProviderProcessor processor;
    private final int start;
    private final int limit;
    /**
     * Dimension number to view id, filled once in the constructor; a dimension without an entry,
     * or every dimension when the data model has no views, is looked up with view id 0.
     */
    private final Map<String, Long> viewMap;

    public QingAnalysisDSQuery(DsDataModel dataModel, IModelCacheHelper modelCache, Long datasetId, DataProviderProcessor processor, int start, int limit) {
        this.dataModel = dataModel;
        this.modelCache = modelCache;
        this.datasetId = datasetId;
        this.processor = processor;
        this.start = start;
        this.limit = limit;
        this.viewMap = new HashMap<>(16);
        if (dataModel.getDimensionViews() != null) {
            dataModel.getDimensionViews().forEach((dimNumber, viewId) -> viewMap.put(dimNumber, IDUtils.toLong(viewId)));
        }
    }

    /**
     * 数据行总数：各文本字段展开后的成员数之积
     */
    public long getTotalCount() {
        // Starts at 1 so the loop multiplies the counts: text fields expanding to 3 and 4 members
        // give 12 rows, and any field expanding to nothing gives 0.
        long total = 1;
        for (DimensionDto textField : dataModel.getTextFields()) {
            total *= getFieldMembers(textField).size();
        }
        // No text fields means no rows, not the 1 left by the empty loop.
        return dataModel.getTextFields().isEmpty() ? 0 : total;
    }

    /**
     * 检查文本字段、隐藏字段及数值字段配置中的成员在体系中存在，不存在时报出维度和成员编码
     */
    public void checkMemberIsExits() {
        // A copy, so adding hide fields and value field dimensions leaves the data model's text
        // field list unchanged.
        List<DimensionDto> dims = new ArrayList<>(dataModel.getTextFields());
        dims.addAll(dataModel.getHideFields());
        for (ValueFieldConfigDto conf : dataModel.getValueFieldConf()) {
            dims.addAll(conf.getDims());
        }
        for (DimensionDto dim : dims) {
            Long viewId = viewMap.getOrDefault(dim.getDimNumber(), 0L);
            for (DimMemberDto memberDto : processor.getMembers(dim)) {
                if (modelCache.getMember(dim.getDimNumber(), viewId, memberDto.getNumber()) == null) {
                    // Stops at the first missing member; later members and dimensions are not
                    // checked.
                    throw new KDBizException(ResManager.loadResFormat("维度%1的成员%2不存在。", "QingAnalysisDSQuery_0", "epm-eb-business", dim.getDimNumber(), memberDto.getNumber()));
                }
            }
        }
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public int getStart() {
        return start;
    }

    public int getLimit() {
        return limit;
    }

    /**
     * 字段的成员按范围展开后的成员编码（去重，保持顺序）
     */
    private Set<String> getFieldMembers(DimensionDto field) {
        // Insertion order with no duplicates: with member A taken as ALL and its child B as ONLY,
        // B appears once, so overlapping ranges do not inflate getTotalCount.
        Set<String> numbers = new LinkedHashSet<>(16);
        Long viewId = viewMap.getOrDefault(field.getDimNumber(), 0L);
        for (DimMemberDto memberDto : processor.getMembers(field)) {
            Member member = modelCache.getMember(field.getDimNumber(), viewId, memberDto.getNumber());
            // Members the cache does not know are dropped without error; checkMemberIsExits is
            // what reports them.
            if (member == null) {
                continue;
            }
            RangeEnum range = RangeEnum.getRangeByVal(memberDto.getScope());
            // A scope that maps to no RangeEnum is treated as ONLY, adding just the member.
            expand(member, range == null ? RangeEnum.ONLY : range, numbers);
        }
        return numbers;
    }

    /**
     * ONLY and any range without its own case add just the member itself.
     */
    private void expand(Member member, RangeEnum range, Set<String> numbers) {
        switch (range) {
            case DIRECTSUB:
                numbers.add(member.getNumber());
                member.getChildren().forEach(child -> numbers.add(child.getNumber()));
                break;
            case DIRECTSUB_EXCLUDE:
                member.getChildren().forEach(child -> numbers.add(child.getNumber()));
                break;
            case ALL:
                numbers.add(member.getNumber());
                addDescendants(member, numbers, false);
                break;
            case ALL_EXCLUDE:
                addDescendants(member, numbers, false);
                break;
            // Only leaf descendants, without the member; ALL_DETAIL_INCLUDE adds the member too,
            // leaf or not.
            case ALL_DETAIL:
                addDescendants(member, numbers, true);
                break;
            case ALL_DETAIL_INCLUDE:
                numbers.add(member.getNumber());
                addDescendants(member, numbers, true);
                break;
            default:
                numbers.add(member.getNumber());
                break;
        }
    }

    /**
     * Walks the whole subtree depth first, each parent before its children; with onlyLeaf it still
     * descends through non-leaf members but adds only leaves.
     */
    private void addDescendants(Member member, Set<String> numbers, boolean onlyLeaf) {
        for (Member child : member.getChildren()) {
            if (!onlyLeaf || child.isLeaf()) {
                numbers.add(child.getNumber());
            }
            addDescendants(child, numbers, onlyLeaf);
        }
    }
}
