// Part of the host platform stand-in (stubs/, see README): not the platform's own code.
package kd.sdk.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Stand-in for the host platform's SDK marker of a member kept only for older callers. */
@Documented
@Retention(RetentionPolicy.CLASS)
public @interface SdkDeprecated {
}
