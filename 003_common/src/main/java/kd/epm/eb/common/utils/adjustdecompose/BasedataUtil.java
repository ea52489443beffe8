package kd.epm.eb.common.utils.adjustdecompose;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Loads a dimension member (base data of the member entity, e.g. epm_periodmembertree) of a model by
 * its number.
 */
public class BasedataUtil {

    /** The member with the number in the model, or null when the number is empty or unknown. */
    public static DynamicObject getDynamicObjectByNumber(Long modelId, String number, String entityNumber) {
        if (modelId == null || number == null || number.isEmpty() || entityNumber == null) {
            return null;
        }
        // Both conditions must hold, so the same number in another model is not matched. The row
        // is read through the cache.
        QFilter filter = new QFilter("model", "=", modelId).and("number", "=", number);
        return BusinessDataServiceHelper.loadSingleFromCache(entityNumber, filter.toArray());
    }
}
