package kd.epm.eb.common.model;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * Checks of a model (epm_model) before it is saved.
 */
public final class ModelValidatorUtils {

    private ModelValidatorUtils() {
    }

    /**
     * The error text when another model already has the name of the given one; an empty text when
     * the name is free. The model itself (its id) is not counted.
     */
    public static String existsName(DynamicObject model) {
        String name = model.getString("name");
        // A blank name is not checked here, so an empty text comes back and no clash is reported
        // for it.
        if (StringUtils.isBlank(name)) {
            return "";
        }
        // The name is trimmed before the lookup, so "A " clashes with a stored "A".
        QFilter filter = new QFilter("name", "=", name.trim());
        Object id = model.getPkValue();
        // A model with no id or id 0 compares against every row. A saved model leaves out its own
        // row, so it does not clash with itself.
        if (id != null && !Long.valueOf(0L).equals(id)) {
            filter.and(new QFilter("id", "!=", id));
        }
        if (QueryServiceHelper.exists("epm_model", new QFilter[] {filter})) {
            return ResManager.loadKDString("存在相同的名称。", "ModelValidatorUtils_0", "epm-eb-common");
        }
        return "";
    }
}
