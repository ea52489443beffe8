package kd.epm.eb.common.utils;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * toString 辅助
 */
public class ToStringHelper {

    /**
     * The object's class and fields, read by reflection.
     */
    public static String reflectionToString(Object object) {
        // The short style gives the simple class name, then the fields, e.g. "Point[x=3,y=5]".
        return ReflectionToStringBuilder.toString(object, ToStringStyle.SHORT_PREFIX_STYLE);
    }
}
