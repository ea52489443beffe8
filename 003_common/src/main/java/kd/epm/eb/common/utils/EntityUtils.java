package kd.epm.eb.common.utils;

import kd.bos.entity.datamodel.IDataModel;

/**
 * Helpers for the data of a form's model.
 */
public class EntityUtils {

    /**
     * Sets a field's value without firing its property-changed event: the value is written
     * inside beginInit/endInit, as the model does while it is being filled.
     */
    public static void setDataWithOutPropertychanged(IDataModel model, String key, Object value) {
        model.beginInit();
        try {
            model.setValue(key, value);
        } finally {
            model.endInit();
        }
    }
}
