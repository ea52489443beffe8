package kd.epm.eb.common.ebcommon.common.cache;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Reads of model and member data that member operations need.
 */
public final class MemberReader {

    private MemberReader() {
    }

    /**
     * The number of the model (epm_model) with the id; null when the id is null or no model has it.
     */
    public static String findModelNumberById(Long modelId) {
        // A null id makes no query.
        if (modelId == null) {
            return null;
        }
        DynamicObject model = QueryServiceHelper.queryOne("epm_model", "id,number", new QFilter[] {new QFilter("id", "=", modelId)});
        // Only number is used. null when no model has the id.
        return model == null ? null : model.getString("number");
    }
}
