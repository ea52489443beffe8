/*
 * Converts ids between Long, String and collection forms and tests them for emptiness, treating
 * null and 0 alike as no id. Conversions go through toLong, which turns any value it cannot parse
 * into 0L, so callers get 0 instead of an exception.
 */
package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.sdk.annotation.SdkDeprecated;

/**
 * Id Utilities
 */
public class IDUtils {
    @SdkDeprecated
    public static <T> Long toLong(T t) {
        // A Long is returned as is, null becomes 0L, and anything else is parsed from its
        // toString, so Integer 5 gives 5L.
        if (t instanceof Long) {
            return ((Long) t);
        } else if (t == null) {
            return 0L;
        } else {
            return toLong(t.toString());
        }
    }

    private static Long toLong(String id) {
        if (StringUtils.isEmpty(id)) {
            return 0L;
        } else {
            long idLong = 0L;
            try {
                // Text that is not a plain long, such as "12a" or "1.5", leaves the value at 0L.
                idLong = Long.parseLong(id);
            } catch (NumberFormatException ignored) {
            }
            return idLong;
        }
    }
    
    /**
     * Dispatches on the runtime type to the List or Set overload, keeping the collection kind; any
     * other type gives null.
     */
    public static <T> T $toLongs(T ids){
        if(ids == null){
            return null;
        }
        if(ids instanceof List){
            return (T)toLongs((List)ids);
        }else if(ids instanceof  Set){
            return (T)toLongs((Set)ids);
        }else{
            return null;
        }
    }

    public static <T> List<Long> toLongs(List<T> ids) {
        // Null and empty inputs yield the immutable empty list.
        if (ids == null || ids.isEmpty()) {
            return Collections.emptyList();
        }
        List<Long> _ids = new ArrayList<>(ids.size());
        for (T id : ids) {
            _ids.add(toLong(id));
        }
        return _ids;
    }

    public static <T> List<Long> toLongs(Collection<T> ids) {
        if (ids == null || ids.isEmpty()) {
            return Collections.emptyList();
        }
        List<Long> _ids = new ArrayList<>(ids.size());
        for (T id : ids) {
            _ids.add(toLong(id));
        }
        return _ids;
    }

    public static <T> Set<Long> toLongs(Set<T> ids) {
        if (ids == null || ids.isEmpty()) {
            return Collections.emptySet();
        }
        // Inputs that parse to the same value, or that all fail to parse, collapse into one
        // element.
        Set<Long> _ids = new HashSet<>(ids.size());
        for (T id : ids) {
            _ids.add(toLong(id));
        }
        return _ids;
    }

    public static List<Long> toLongs(Object[] ids) {
        if (ids == null || ids.length == 0) {
            return Collections.emptyList();
        }
        List<Long> _ids = new ArrayList<>(ids.length);
        for (Object id : ids) {
            _ids.add(toLong(id));
        }
        return _ids;
    }

    public static <T> String toString(T id) {
        if (id == null) {
            return null;
        }
        return id.toString();
    }

    public static List<String> toStrings(List<Long> ids) {
        if (ids == null || ids.isEmpty()) {
            return Collections.emptyList();
        }
        List<String> _ids = new ArrayList<>(ids.size());
        for (Long id : ids) {
            _ids.add(id.toString());
        }
        return _ids;
    }

    public static Set<String> toStringCollection(Collection<Long> ids) {
        if (ids == null || ids.isEmpty()) {
            return Collections.emptySet();
        }
        Set<String> _ids = new HashSet<>(ids.size());
        for (Long id : ids) {
            // Null ids are skipped rather than converted.
            if (id == null) {
                continue;
            }
            _ids.add(id.toString());
        }
        return _ids;
    }

    @SdkDeprecated
    public static boolean isEmptyLong(Long _longVal) {
        return _longVal == null || _longVal == 0L;
    }

    public static boolean isNotEmptyLong(Long _longVal) {
        return !isEmptyLong(_longVal);
    }

    public static boolean isEmptyObj(Object obj) {
        if (obj == null) {
            return true;
        }
        // Only a Long zero counts as empty; an Integer 0 does not.
        if (obj instanceof Long) {
            return obj.equals(0L);
        }
        return false;
    }
    
    public static boolean isNull(Long id){
        return id == null || id == 0L;
    }

    public static boolean isNull(long id){
        return id == 0L;
    }

    public static boolean isNotNull(Long id){
        return id != null && id != 0L;
    }

    public static boolean isNotNull(long id){
        return id != 0L;
    }
    
    @SdkDeprecated
    public static <T> boolean equals(T id1, T id2){
        // Both sides pass through toLong, so "5" equals 5L, and null equals any unparsable string
        // because both become 0.
        return toLong(id1).equals(toLong(id2));
    }
}
