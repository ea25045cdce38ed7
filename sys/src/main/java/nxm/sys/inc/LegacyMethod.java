package nxm.sys.inc;

import java.lang.annotation.Documented;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Method should not be used for new code, as another method is preferred and should be
 * called instead.
 */
@Documented @Inherited @Retention(RetentionPolicy.RUNTIME) public @interface LegacyMethod{
  /** @return Alternative description or name of method that should be used instead. */
  String value();
}
