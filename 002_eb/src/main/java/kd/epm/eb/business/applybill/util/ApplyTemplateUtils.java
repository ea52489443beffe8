package kd.epm.eb.business.applybill.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.common.applytemplatecolumn.ColumnList;
import kd.epm.eb.common.utils.StringUtils;

/**
 * Helpers on apply templates (eb_applytemplate).
 */
public class ApplyTemplateUtils {

    /**
     * The entry column configuration of the template, read from its "entrycfgjson_tag" JSON; a
     * template without one gives an empty list.
     */
    public static ColumnList getEntrycfgByApplyTemplate(DynamicObject template) {
        String json = template.getString("entrycfgjson_tag");
        // Null or empty JSON gives a new empty ColumnList, so this path never returns null and
        // needs no JSON parsing.
        if (StringUtils.isEmpty(json)) {
            return new ColumnList();
        }
        return SerializationUtils.fromJsonString(json, ColumnList.class);
    }
}
