/*
 * Wraps the platform save and update calls so that null or empty input calls nothing. Also splits
 * collections into batches of a given size and reads an entity property and its display name.
 */
package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 数据对象工具：保存、更新、按批切分、属性与其显示名
 */
public class DynamicObjectUtils {

    public static void save(DynamicObject[] objects) {
        if (objects != null && objects.length > 0) {
            SaveServiceHelper.save(objects);
        }
    }

    public static void save(Collection<DynamicObject> objects) {
        if (objects != null && !objects.isEmpty()) {
            SaveServiceHelper.save(objects.toArray(new DynamicObject[0]));
        }
    }

    public static void update(Collection<DynamicObject> objects) {
        if (objects != null && !objects.isEmpty()) {
            SaveServiceHelper.update(objects.toArray(new DynamicObject[0]));
        }
    }

    /**
     * The elements split into batches of at most size, in order.
     */
    public static <T> List<Collection<T>> getBatchObjects(Collection<T> objects, int size) {
        List<Collection<T>> batches = new ArrayList<>();
        List<T> batch = new ArrayList<>(size);
        // A batch is closed as soon as it holds size elements, and the rest forms a shorter last
        // batch: 5 elements in batches of 2 give [2, 2, 1].
        for (T object : objects) {
            batch.add(object);
            if (batch.size() == size) {
                batches.add(batch);
                batch = new ArrayList<>(size);
            }
        }
        if (!batch.isEmpty()) {
            batches.add(batch);
        }
        return batches;
    }

    /**
     * As above, for a list, as an array of lists.
     */
    @SuppressWarnings("unchecked")
    public static <T> List<T>[] getBatchObjects(List<T> objects, int size) {
        // Ceiling division: 5 elements with size 2 give (5 + 1) / 2 = 3 batches. Size must be
        // positive, since 0 divides by zero; an empty list gives an empty array.
        int count = (objects.size() + size - 1) / size;
        List<T>[] batches = new List[count];
        for (int i = 0; i < count; i++) {
            // Each sublist view is copied, so the batches do not depend on the source list
            // afterwards.
            batches[i] = new ArrayList<>(objects.subList(i * size, Math.min(objects.size(), (i + 1) * size)));
        }
        return batches;
    }

    /**
     * The property of the object's type by name; null when there is none.
     */
    public static IDataEntityProperty getEntityProperty(DynamicObject object, String propName) {
        if (object == null || propName == null) {
            return null;
        }
        return object.getDataEntityType().getProperties().get(propName);
    }

    /**
     * The property's display name in the current language, else its name.
     */
    public static String getDisplayName(IDataEntityProperty property) {
        if (property == null) {
            return null;
        }
        // The localized name is used only when the display name and its value in the current
        // language both exist.
        if (property.getDisplayName() != null && property.getDisplayName().getLocaleValue() != null) {
            return property.getDisplayName().getLocaleValue();
        }
        return property.getName();
    }
}
