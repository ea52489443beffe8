/*
 * Annotation for workbench types, fields or methods. It is retained at run time so reflection can
 * read its one required value, the show condition as text.
 */
package kd.epm.eb.common.workbench.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * When a workbench item is shown ("always" ...).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.FIELD, ElementType.METHOD})
public @interface ShowItemAnnotation {

    String value();
}
