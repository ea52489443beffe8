/*
 * Inverts the application's permission items into entity number to the distinct permission item
 * ids that entity's items name, built once on first use. Each item string
 * "entity@itemId@description" is split on "@", and its first two parts give the key and the id,
 * regardless of which form key it was listed under.
 */
package kd.epm.eb.common.permission.cache;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.permission.EBPermissionUtils;

/**
 * The function permission items of each entity, as one model grants them all (to a model's
 * owner): entity number to permission item ids, from the application's permission items.
 */
public class BcmPermSingleModel {

    /**
     * Volatile for the double-checked lazy build below.
     */
    private static volatile BcmPermSingleModel instance;

    private final Map<String, List<String>> permbyentity;

    private BcmPermSingleModel(Map<String, List<String>> permbyentity) {
        this.permbyentity = permbyentity;
    }

    public static BcmPermSingleModel getInstance() {
        if (instance == null) {
            synchronized (BcmPermSingleModel.class) {
                if (instance == null) {
                    Map<String, List<String>> byEntity = new LinkedHashMap<>(64);
                    EBPermissionUtils.getInstance().getPermItem().getPermItemsMap().values()
                            .forEach(ops -> ops.values().forEach(item -> {
                                // Example: "formA@item1@Save" splits to formA, item1 and Save,
                                // adding item1 under formA.
                                String[] parts = item.split("@");
                                // Strings with no "@" are skipped.
                                if (parts.length >= 2) {
                                    List<String> ids = byEntity.computeIfAbsent(parts[0], key -> new ArrayList<>(8));
                                    // List lookup keeps ids distinct, in first-seen order.
                                    if (!ids.contains(parts[1])) {
                                        ids.add(parts[1]);
                                    }
                                }
                            }));
                    instance = new BcmPermSingleModel(byEntity);
                }
            }
        }
        return instance;
    }

    public Map<String, List<String>> getPermbyentity() {
        return permbyentity;
    }
}
