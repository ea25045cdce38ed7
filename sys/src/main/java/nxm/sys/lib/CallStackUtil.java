package nxm.sys.lib;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Finds the caller of a method from the current call stack, for example the class that asked
 * for a log message to be written. Frames of classes marked {@link IgnoreStackElement} (such as
 * Midas, whose message methods only pass text on) are never reported as the caller.
 */
public class CallStackUtil {

  /**
   * Marks a class whose frames are skipped when looking for the caller, so that the class that
   * called into it is reported instead.
   */
  @Documented
  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.TYPE)
  public @interface IgnoreStackElement {
  }

  /** Whether the frames of a class are skipped, by class name */
  private static final Map<String,Boolean> IGNORED = new ConcurrentHashMap<String,Boolean>();

  private CallStackUtil() { }

  /**
   * Returns the frame that called into the given class: the first frame after the frames of
   * that class, skipping the frames of this class, of the JDK's stack walk and of classes marked
   * {@link IgnoreStackElement}.
   *
   * @param clazz the class whose caller is wanted
   * @return the calling frame, or null if there is none
   */
  public static StackTraceElement getCaller(Class<?> clazz) {
    StackTraceElement[] st = Thread.currentThread().getStackTrace();
    String target = clazz.getName();
    // find the last frame of the target class, then the first frame after it that counts
    int last = -1;
    for (int i = 0; i < st.length; i++) {
      if (isOfClass(st[i], target)) last = i;
    }
    for (int i = last + 1; i < st.length; i++) {
      // With no target frame, scanning starts at index 0. That is where the frames of
      // getStackTrace and of this class sit.
      if (last < 0 && !isOfClass(st[i], target)) {
        // target not on the stack: skip the frames of the stack walk itself
        String cn = st[i].getClassName();
        if (cn.equals(Thread.class.getName()) || cn.equals(CallStackUtil.class.getName())) continue;
      }
      if (!isIgnored(st[i].getClassName())) return st[i];
    }
    return null;
  }

  /**
   * Returns the first (innermost) frame of the given class on the current stack.
   *
   * @param clazz the class
   * @return its frame, or null if the class is not on the stack
   */
  public static StackTraceElement getCallerByClass(Class<?> clazz) {
    StackTraceElement[] st = Thread.currentThread().getStackTrace();
    String target = clazz.getName();
    for (StackTraceElement e : st) {
      if (isOfClass(e, target)) return e;
    }
    return null;
  }

  /** @return true if the frame belongs to the class or to one of its nested classes */
  private static boolean isOfClass(StackTraceElement e, String className) {
    String cn = e.getClassName();
    // The "$" keeps "a.B" from matching an unrelated class such as "a.Bx".
    return cn.equals(className) || cn.startsWith(className + "$");
  }

  /** @return true if the class (or the class it is nested in) is marked IgnoreStackElement */
  private static boolean isIgnored(String className) {
    // These two are always skipped, without a class lookup.
    if (className.equals(CallStackUtil.class.getName()) || className.equals(Thread.class.getName())) return true;
    Boolean b = IGNORED.get(className);
    if (b == null) {
      boolean ignore = false;
      try {
        String outer = className;
        int i = outer.indexOf('$');
        // A nested class is judged by its outermost class, so "a.B$C$D" is looked up as "a.B".
        if (i > 0) outer = outer.substring(0, i);
        // Passing false loads the class without running its static initializers.
        Class<?> c = Class.forName(outer, false, CallStackUtil.class.getClassLoader());
        ignore = c.isAnnotationPresent(IgnoreStackElement.class);
      } catch (Throwable t) {
        ignore = false;
      }
      b = Boolean.valueOf(ignore);
      // Two threads may both compute the same entry, which is harmless because they store equal
      // values.
      IGNORED.put(className, b);
    }
    return b.booleanValue();
  }
}
