/*
 * Runtime-retained, inherited marker annotation carrying one required string value, readable by
 * reflection.
 */
package nxm.sys.inc;

import java.lang.annotation.Documented;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Documented
@Inherited
@Retention(RetentionPolicy.RUNTIME)
public @interface ProvisionalUseOnly {
	String value();
}
