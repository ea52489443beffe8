/*
 * Reads templates and exclusive dimensions. queryTemplate chooses eb_templateentity_bg or
 * eb_templateentity according to isNewEb, then keys the rows by id. queryExclusiveDim returns one
 * dimension number from eb_setexclusive for a model and template.
 */
package kd.epm.eb.business.template;

import java.util.Collections;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.QFBuilder;

public class TemplateUtils {

    /**
     * 查询模版，若参数builder为null或无筛选条件，则返回空结果
     *
     * @param isNewEb 是否为新版EB，若是则查询 eb_templateentity_bg
     * @param builder 筛选条件
     * @return 模版列表
     */
    public static Map<Long, DynamicObject> queryTemplate(boolean isNewEb, QFBuilder builder) {
        // The default field list includes id, which the result map needs as its key.
        return queryTemplate(isNewEb, builder, "id,name,number,templatetype");
    }


    /**
     * 查询模版，若参数builder为null或无筛选条件，则返回空结果
     *
     * @param isNewEb 是否为新版EB，若是则查询 eb_templateentity_bg
     * @param builder 筛选条件
     * @param fields  查询字段，注意很多逻辑需要传 id
     * @return 模版列表
     */
    public static Map<Long, DynamicObject> queryTemplate(boolean isNewEb, QFBuilder builder, String fields) {
        // Refuses an unfiltered query: a null builder or one with no filters returns an empty map
        // instead of reading the whole table.
        if (builder == null || builder.getFilters().isEmpty()) {
            return Collections.emptyMap();
        }
        DynamicObjectCollection templates;
        if (isNewEb) {
            // 新的模版 isNewEb=true
            templates = QueryServiceHelper.query("eb_templateentity_bg", fields, builder.toArray());
        } else {
            // 老的模版
            templates = QueryServiceHelper.query("eb_templateentity", fields, builder.toArray());
        }
        // Collectors.toMap throws IllegalStateException if two rows share an id. The resulting map
        // keeps no query order.
        return templates.stream().collect(Collectors.toMap(template -> template.getLong("id"), template -> template));
    }

    /**
     * 查询专属维，实体eb_setexclusive
     */
    public static String queryExclusiveDim(Long modelId, Long templateId) {
        DynamicObject query = QueryServiceHelper.queryOne("eb_setexclusive",
                "dimension.number",
                new QFilter("model", "=", modelId)
                        .and("template", "=", templateId)
                        .toArray());
        // Only one matching record is read. When none exists, an empty string is returned rather
        // than null.
        if (query != null) {
            return query.getString("dimension.number");
        }
        return "";
    }

}
