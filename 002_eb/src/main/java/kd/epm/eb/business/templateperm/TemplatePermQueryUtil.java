package kd.epm.eb.business.templateperm;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Queries for template permissions.
 */
public class TemplatePermQueryUtil {

    private TemplatePermQueryUtil() {
    }

    /**
     * The view group of each dimension view of the model, by view id (views without a group are
     * left out).
     */
    public static Map<Long, Long> getViewToViewGroupMap(Long modelId) {
        DynamicObjectCollection views = QueryServiceHelper.query("eb_dimensionview", "id,viewgroup.id",
                new QFilter[]{new QFilter("model", "=", modelId)});
        Map<Long, Long> viewGroups = new HashMap<>(views.size());
        for (DynamicObject view : views) {
            long viewGroupId = view.getLong("viewgroup.id");
            // A group id of 0 means no group. Such views are left out, so looking one up in the
            // map gives null.
            if (viewGroupId != 0L) {
                viewGroups.put(view.getLong("id"), viewGroupId);
            }
        }
        return viewGroups;
    }
}
