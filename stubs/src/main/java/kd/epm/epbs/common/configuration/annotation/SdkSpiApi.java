package kd.epm.epbs.common.configuration.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in for the other application (epbs, which can't be had): marks a class as the
 * implementation of a named extension point the other application calls.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface SdkSpiApi {

	String name();
}
