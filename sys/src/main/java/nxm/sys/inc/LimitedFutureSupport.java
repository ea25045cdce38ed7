package nxm.sys.inc;

import java.lang.annotation.Documented;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Method or Class supports Futures, but must be converted from a Future before doing something important with it.
 */
@Documented @Inherited @Retention(RetentionPolicy.RUNTIME) @InternalUseOnly
public @interface LimitedFutureSupport{
  /** @return Hint about what type of Future or Completable to be expected. */
  String value() default "";
}
