package kd.epm.eb.common.utils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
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
        // endInit runs in finally, so a failing setValue does not leave the model in init mode.
        try {
            model.setValue(key, value);
        } finally {
            model.endInit();
        }
    }

    /** the field of a bill version that holds the id of the bill it was made from */
    private static final String SOURCE_BILL_ID = "sourcebillid";

    /**
     * The earlier versions of a bill (a change bill and the bill it changes): entity number to
     * the ids held in the bill's source-bill field; empty without a bill or such a field.
     */
    public static Map<String, Set<String>> getSourceIds(DynamicObject bizObj) {
        Map<String, Set<String>> sourceIds = new HashMap<>(2);
        if (bizObj == null || bizObj.getDataEntityType() == null
                || !bizObj.getDataEntityType().getProperties().containsKey(SOURCE_BILL_ID)) {
            return sourceIds;
        }
        Object sourceId = bizObj.get(SOURCE_BILL_ID);
        // The field may hold the referenced bill or a raw id. Both become the id text.
        if (sourceId instanceof DynamicObject) {
            sourceId = ((DynamicObject) sourceId).getPkValue();
        }
        // Empty text and "0" mean no source bill, and the map stays empty.
        if (sourceId != null && !"".equals(sourceId.toString()) && !"0".equals(sourceId.toString())) {
            Set<String> ids = new HashSet<>(2);
            ids.add(sourceId.toString());
            // The key is this bill's own entity name.
            sourceIds.put(bizObj.getDataEntityType().getName(), ids);
        }
        return sourceIds;
    }
}
