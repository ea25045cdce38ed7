package nxm.sys.inc;

import java.lang.annotation.Documented;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a class, member or constant as meant for use inside the framework only; it may change or
 * go away without notice. The value says since when or why.
 */
@Documented
@Inherited
@Retention(RetentionPolicy.RUNTIME)
public @interface InternalUseOnly {
	/**
	 * Empty by default, so the annotation may be written with no argument, as on the KeyableByType
	 * getters.
	 */
	String value() default "";
}
