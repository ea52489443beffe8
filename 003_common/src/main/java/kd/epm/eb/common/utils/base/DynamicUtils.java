/*
 * Builds entry-grid control metadata from a DynamicEntryEntityPojo and adjusts an entry control on
 * a live view. getEntryAp creates the entry control under the given key and uses getEntryFieldAp
 * to add one text column per header map entry. setMultiBoolean later sends a single ismul property
 * to an entry control that is already shown on a form.
 */
package kd.epm.eb.common.utils.base;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.IFormView;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.epm.eb.common.pojo.DynamicEntryEntityPojo;

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.NotNull;

/**
 * 动态实体工具类
 */
public class DynamicUtils {

    public static final String ismul = "ismul";

    public static EntryAp getEntryAp(DynamicEntryEntityPojo dynamicEntryEntityPojo, String entryentityKeyString) {
        EntryAp entryAp = new EntryAp();
        entryAp.setKey(entryentityKeyString);
        List<ControlAp<?>> controlApList = entryAp.getItems();
        // Columns are added in the header map's iteration order, so a map without a defined order
        // gives no fixed column order.
        dynamicEntryEntityPojo
                .getHeaderMap()
                .forEach(
                    (keyString, valueString) -> controlApList.add(getEntryFieldAp(dynamicEntryEntityPojo, keyString, valueString)));

        return entryAp;
    }

    @NotNull
    private static EntryFieldAp getEntryFieldAp(DynamicEntryEntityPojo dynamicEntryEntityPojo, String keyString,
                                                String valueString) {
        // The header key serves as id and key of both the column and its TextField, and the header
        // value as its display name; update events are turned off for the column.
        EntryFieldAp entryFieldAp = new EntryFieldAp();
        entryFieldAp.setId(keyString);
        entryFieldAp.setKey(keyString);
        entryFieldAp.setName(new LocaleString(valueString));
        entryFieldAp.setFireUpdEvt(false);
        // A column becomes a hyperlink only when the hyperlink set is non-empty and holds this
        // key.
        if (CollectionUtils.isNotEmpty(dynamicEntryEntityPojo.getHyperLinkHeaderStringSet())
                && dynamicEntryEntityPojo.getHyperLinkHeaderStringSet().contains(keyString)) {
            entryFieldAp.setHyperlink(true);
        }

        TextField textField = new TextField();
        textField.setId(keyString);
        textField.setKey(keyString);
        entryFieldAp.setField(textField);

        return entryFieldAp;
    }

    public static void setMultiBoolean(IFormView formView, String entryentityKeyString, boolean multiBoolean) {
        Map<String, Object> controlMetadataMap = new HashMap<>(1);
        controlMetadataMap.put(ismul, multiBoolean);
        formView.updateControlMetadata(entryentityKeyString, controlMetadataMap);
    }

}
