// Stand-in for the host platform (kd.sdk): marks members the host's SDK keeps for internal use.
package kd.sdk.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface SdkInternal {
}
