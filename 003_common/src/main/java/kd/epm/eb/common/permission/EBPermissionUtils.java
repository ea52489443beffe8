/*
 * Loads the application's function permission items once and serves them from a process-wide
 * instance. getInstance builds that instance on first call with double-checked locking: load reads
 * the JSON resource through the class loader, copies it into nested insertion-ordered maps, and
 * PermItem wraps the outer map as unmodifiable.
 */
package kd.epm.eb.common.permission;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.apache.commons.io.IOUtils;

/**
 * Function permission items of the application's forms, read from eb-permitems.json on the class
 * path: form (entity) number to operation key to "entityNumber@permItemId@description".
 */
public class EBPermissionUtils {

    public static final String RESOURCE = "eb-permitems.json";

    /**
     * Volatile, so a thread that sees the instance as non-null also sees its fully built PermItem
     * under double-checked locking.
     */
    private static volatile EBPermissionUtils instance;

    private final PermItem permItem;

    private EBPermissionUtils(PermItem permItem) {
        this.permItem = permItem;
    }

    public static EBPermissionUtils getInstance() {
        if (instance == null) {
            synchronized (EBPermissionUtils.class) {
                if (instance == null) {
                    // The second null check inside the lock keeps two threads from both loading
                    // the resource; the first to enter builds it.
                    instance = new EBPermissionUtils(new PermItem(load()));
                }
            }
        }
        return instance;
    }

    public PermItem getPermItem() {
        return permItem;
    }

    /**
     * Returns an empty map when the resource is absent, so the application then has no permission
     * items rather than failing.
     */
    private static Map<String, Map<String, String>> load() {
        Map<String, Map<String, String>> items = new LinkedHashMap<>(64);
        try (InputStream in = EBPermissionUtils.class.getClassLoader().getResourceAsStream(RESOURCE)) {
            if (in == null) {
                return items;
            }
            JSONObject json = JSON.parseObject(IOUtils.toString(in, StandardCharsets.UTF_8));
            for (String entity : json.keySet()) {
                // Each top-level value is read as an object whose keys are operation keys and
                // whose values are item strings.
                JSONObject ops = json.getJSONObject(entity);
                Map<String, String> opItems = new LinkedHashMap<>(ops.size());
                for (String op : ops.keySet()) {
                    // getString turns the value into text, so a non-string value is stored as its
                    // string form.
                    opItems.put(op, ops.getString(op));
                }
                items.put(entity, opItems);
            }
        } catch (java.io.IOException e) {
            // Read failures become an unchecked exception, which leaves the instance null so a
            // later call tries again.
            throw new IllegalStateException("cannot read " + RESOURCE, e);
        }
        return items;
    }

    /**
     * The permission items by form and operation.
     */
    public static class PermItem {

        private final Map<String, Map<String, String>> permItemsMap;

        public PermItem(Map<String, Map<String, String>> permItemsMap) {
            // This is a read-only view over the given map; the inner operation maps are not
            // wrapped.
            this.permItemsMap = Collections.unmodifiableMap(permItemsMap);
        }

        public Map<String, Map<String, String>> getPermItemsMap() {
            return permItemsMap;
        }
    }
}
