/*
 * Reads dimension relation data for distribution: the relation records of a scheme, the relation
 * schemes linked to templates, and the numbers and highest sequence of a model's relation schemes.
 * Each method runs one query and shapes the rows into a list, a set or an int.
 */
package kd.epm.eb.business.erp.helper;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.erp.enums.BizEntityLoadProperty;
import kd.epm.epbs.common.util.CollectionUtils;

/**
 * 维度关系方案helper
 *
 */
public class ErpDimRelationHelper {

    /**
     * 获取方案引用的维度关系
     */
    public static List<DynamicObject> getDisSchemeRelDimRelationRecord(Long schemeId){
        // Loads records with the record entity's preset properties, filtered by scheme id and
        // sorted by dseq. A null or empty result becomes an immutable empty list; otherwise the
        // records are copied into a new list.
        DynamicObject[] data = BusinessDataServiceHelper.load(
                BizEntityLoadProperty.DIM_RELATION_RECORD.getEntityNumber(),
                BizEntityLoadProperty.DIM_RELATION_RECORD.getLoadProperties(),
                new QFilter[]{
                        new QFilter("relationid", "=", schemeId)
                }, "dseq");
        if(data != null && data.length != 0) {
            return Arrays.stream(data).collect(Collectors.toList());
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * 获取模板关联的维度关系
     */
    public static List<Long> getTemplateRelRelationSchemeIds(Collection<Long> templateIds){
        // Reads each relation scheme id through the multi-valued field's basedata id. Each
        // returned row adds one id, and duplicates are kept.
        String dimRelationSchemePropKey="dimrelationinfo2.fbasedataid_id";
        return QueryServiceHelper.query("eb_templateentity", dimRelationSchemePropKey,
                new QFilter("id", "in", templateIds).toArray()).stream()
                .map(e -> e.getLong(dimRelationSchemePropKey))
                .collect(Collectors.toList());
    }

    /**
     * 获取模型的维度关系编码
     */
    public static Set<String> getDimRelationSchemeNumberSet(Long modelId){
        // Collecting into a set drops duplicate numbers.
        return QueryServiceHelper.query("epm_dimensionrelation", "number",
                new QFilter("model", "=", modelId).toArray()).stream()
                .map(e -> e.getString("number"))
                .collect(Collectors.toSet());
    }

    /**
     * 获取模型的维度关系最大序号
     */
    public static int getDimRelationSchemeMaxSeq(Long modelId){
        // Sorting by dseq in descending order with a limit of one returns the highest sequence. A
        // model with no relation schemes gives 0.
        DynamicObjectCollection query = QueryServiceHelper.query(
                "epm_dimensionrelation",
                "dseq",
                new QFilter("model", "in", modelId).toArray(), "dseq desc", 1);
        if (CollectionUtils.isNotEmpty(query)) {
            return query.get(0).getInt("dseq");
        }
        return 0;
    }
}
