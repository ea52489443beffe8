/*
 * Runtime-retained annotation on a field whose value names the database column that field maps to,
 * readable by reflection.
 */
package kd.epm.eb.common.utils.base;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * ORM 映射：列名
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface OrmColumnAnnotation {
    String value();
}
