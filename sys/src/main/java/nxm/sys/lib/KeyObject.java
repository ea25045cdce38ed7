package nxm.sys.lib;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import nxm.sys.inc.KeyObjectNames;
import nxm.sys.inc.Keyable;
import nxm.sys.inc.MidasReference;
import nxm.sys.inc.PlotFile;

/**
 * Reads and writes the keyed values of any object by name, the way intrinsics such as QUERY,
 * INVOKE, NEW, LAYER and HEADERMOD reach into objects.
 * <p>
 * A key of a {@link Keyable} object is read and written through its getKey/setKey. For other
 * objects a key names (case ignored) a getter <code>getKEY()</code> / <code>isKEY()</code> or a
 * setter <code>setKEY(value)</code>, a public method <code>KEY()</code>, a public field, or a member
 * marked with {@link KeyObjectNames}. A key <code>A.B</code> reads key B of the value of key A. A
 * Class as the object gives its static members. Values are converted to the parameter or field
 * type (numbers, booleans, text, tables, times, data).
 */
public class KeyObject {

  private KeyObject() { }

  /** Thrown inside when a value can not be converted to a type */
  private static final class NoConversion extends Exception {
    private static final long serialVersionUID = 1L;
  }

  //========================================================================
  //  Get
  //========================================================================

  /** @return the value of a key of an object, or null when the object has no such key */
  public static Object getKey(Object obj, String key) {
    return getKey(obj, key, null, null);
  }

  /**
   * Gets the value of a key, or calls a method when args is not null.
   * @param obj the object (a Class for static members)
   * @param key the key or method name (a path A.B when args is null; "&lt;init&gt;" calls a constructor)
   * @param args arguments of the method to call, or null to read a key
   * @param ref the calling context (used for messages), may be null
   * @return the value or the result of the call (null when not found)
   */
  public static Object getKey(Object obj, String key, Object[] args, Object ref) {
    if (obj == null || key == null) return null;
    // A non-null args means a call, even when empty: an empty array calls a no-argument method
    // instead of reading the key.
    if (args != null) return invoke(obj, key, args);
    String k = key.trim();
    // Keyable answers first. A null answer falls through to reflection, including the A.B path
    // handling.
    if (obj instanceof Keyable && !(obj instanceof Class)) {
      Object v = ((Keyable)obj).getKey(k);
      if (v != null) return v;
    }
    // A leading dot is not treated as a path. For A.B.C, A is read first and "B.C" is resolved on
    // its value. A null value on the way gives null.
    int dot = k.indexOf('.');
    if (dot > 0) {
      Object sub = getKey(obj, k.substring(0, dot), null, ref);
      return (sub == null) ? null : getKey(sub, k.substring(dot + 1), null, ref);
    }
    // Arrays have no length method, so SIZE, LENGTH and GETSIZE are answered with the array
    // length.
    if (obj.getClass().isArray() && (k.equalsIgnoreCase("SIZE") || k.equalsIgnoreCase("LENGTH") || k.equalsIgnoreCase("GETSIZE"))) {
      return Array.getLength(obj);
    }
    // For a Class object, only its static members are considered, and they are called with a null
    // receiver.
    boolean stat = obj instanceof Class;
    Class<?> c = stat ? (Class<?>)obj : obj.getClass();
    try {
      // getter, is-getter and annotated names are searched before plain names. Example: for key
      // "name", getName() wins over a method name().
      for (Method m : c.getMethods()) {
        if (m.getParameterCount() != 0 || m.getReturnType() == void.class) continue;
        if (stat && !Modifier.isStatic(m.getModifiers())) continue;
        String n = m.getName();
        if (n.equalsIgnoreCase("get" + k) || n.equalsIgnoreCase("is" + k) || hasName(m, k)) return publicMethod(c, m).invoke(stat ? null : obj);
      }
      for (Method m : c.getMethods()) {
        if (m.getParameterCount() != 0 || m.getReturnType() == void.class) continue;
        if (stat && !Modifier.isStatic(m.getModifiers())) continue;
        if (m.getName().equalsIgnoreCase(k) && !m.getName().equals("getClass")) return publicMethod(c, m).invoke(stat ? null : obj);
      }
      Field f = findField(c, k, stat);
      if (f != null) return f.get(stat ? null : obj);
    } catch (IllegalAccessException e) {
      throw new MidasException("Can not read key " + key + " of " + c.getName(), e);
    } catch (InvocationTargetException e) {
      // Any failure in the called getter is raised as a MidasException carrying the original
      // cause.
      throw new MidasException("Reading key " + key + " of " + c.getName() + " failed: " + e.getCause(), e.getCause());
    }
    // getClass() is an instance method and is skipped for a Class, so key "class" gives the Class
    // itself.
    if (stat && k.equalsIgnoreCase("class")) return c;
    return null;
  }

  /** @return true if a member is marked with the key as one of its names */
  private static boolean hasName(java.lang.reflect.AnnotatedElement m, String key) {
    KeyObjectNames kn = m.getAnnotation(KeyObjectNames.class);
    if (kn == null) return false;
    for (String n : kn.value()) if (n.equalsIgnoreCase(key)) return true;
    return false;
  }

  private static Field findField(Class<?> c, String key, boolean stat) {
    for (Field f : c.getFields()) {
      if (stat && !Modifier.isStatic(f.getModifiers())) continue;
      if (f.getName().equalsIgnoreCase(key) || hasName(f, key)) return f;
    }
    return null;
  }

  /** Calls the public method (or constructor, for key "&lt;init&gt;" or "new" on a Class) that accepts the arguments. */
  private static Object invoke(Object obj, String name, Object[] args) {
    boolean stat = obj instanceof Class;
    Class<?> c = stat ? (Class<?>)obj : obj.getClass();
    try {
      if (stat && (name.equals("<init>") || name.equalsIgnoreCase("new"))) {
        Constructor<?> best = null;
        Object[] bestArgs = null;
        // The constructor needing the fewest conversions wins. On a tie the first one found is
        // kept, and getConstructors() returns no particular order.
        int bestScore = Integer.MAX_VALUE;
        for (Constructor<?> con : c.getConstructors()) {
          if (con.getParameterCount() != args.length) continue;
          Object[] a = convertArgs(con.getParameterTypes(), args);
          if (a == null) continue;
          int score = 0;
          for (int i = 0; i < args.length; i++) if (!takesAsIs(con.getParameterTypes()[i], args[i])) score++;
          if (score < bestScore) { best = con; bestArgs = a; bestScore = score; }
        }
        if (best != null) return best.newInstance(bestArgs);
        throw new MidasException("No constructor of " + c.getName() + " takes " + args.length + " such arguments");
      }
      // exact name first, then any case; among overloads the one needing the fewest conversions
      for (int pass = 0; pass < 2; pass++) {
        Method best = null;
        Object[] bestArgs = null;
        int bestScore = Integer.MAX_VALUE;
        for (Method m : c.getMethods()) {
          // The case-insensitive pass is reached only when no exact-name overload accepts the
          // arguments.
          if (pass == 0 ? !m.getName().equals(name) : !m.getName().equalsIgnoreCase(name)) continue;
          if (m.getParameterCount() != args.length) continue;
          if (stat && !Modifier.isStatic(m.getModifiers())) continue;
          Object[] a = convertArgs(m.getParameterTypes(), args);
          if (a == null) continue;
          int score = 0;
          for (int i = 0; i < args.length; i++) if (!takesAsIs(m.getParameterTypes()[i], args[i])) score++;
          if (score < bestScore) { best = m; bestArgs = a; bestScore = score; }
        }
        // A static method found through an instance is called with a null receiver.
        if (best != null) return publicMethod(c, best).invoke(Modifier.isStatic(best.getModifiers()) ? null : obj, bestArgs);
      }
    } catch (InstantiationException | IllegalAccessException e) {
      throw new MidasException("Can not call " + name + " of " + c.getName(), e);
    } catch (InvocationTargetException e) {
      Throwable t = e.getCause();
      // Runtime exceptions from the called code are rethrown unchanged, so callers see the
      // original type.
      if (t instanceof RuntimeException) throw (RuntimeException)t;
      throw new MidasException("Call of " + name + " of " + c.getName() + " failed: " + t, t);
    }
    throw new MidasException("No method " + name + " of " + c.getName() + " takes " + args.length + " such arguments");
  }

  /** @return the method as the public class or interface of c that declares it has it (a non-public class's can not be called) */
  private static Method publicMethod(Class<?> c, Method m) {
    // Calling a public method through a non-public class can fail with IllegalAccessException. The
    // interfaces and superclasses are searched for a public type declaring it. At the top of the
    // hierarchy (c null) the method is returned as is.
    if (c == null) return m;
    if (Modifier.isPublic(c.getModifiers())) {
      try { return c.getMethod(m.getName(), m.getParameterTypes()); } catch (NoSuchMethodException e) { return m; }
    }
    for (Class<?> i : c.getInterfaces()) {
      Method p = publicMethod(i, m);
      // A result other than m means a public declaring type was found.
      if (p != m) return p;
    }
    return publicMethod(c.getSuperclass(), m);
  }

  /** @return true if a parameter type takes a value without conversion (primitives by their boxed class) */
  private static boolean takesAsIs(Class<?> t, Object v) {
    // null fits any reference parameter but no primitive.
    if (v == null) return !t.isPrimitive();
    if (t.isInstance(v)) return true;
    if (!t.isPrimitive()) return false;
    Class<?> c = v.getClass();
    // A primitive parameter takes its own wrapper class unchanged. Example: int takes an Integer,
    // but a Long still counts as a conversion.
    return (t == double.class && c == Double.class) || (t == float.class && c == Float.class)
        || (t == long.class && c == Long.class) || (t == int.class && c == Integer.class)
        || (t == short.class && c == Short.class) || (t == byte.class && c == Byte.class)
        || (t == boolean.class && c == Boolean.class) || (t == char.class && c == Character.class);
  }

  /** @return the arguments converted to the parameter types, or null when one does not convert */
  private static Object[] convertArgs(Class<?>[] types, Object[] args) {
    if (types.length != args.length) return null;
    Object[] out = new Object[args.length];
    try {
      for (int i = 0; i < args.length; i++) out[i] = convert(args[i], types[i]);
    } catch (NoConversion e) {
      return null;
    }
    return out;
  }

  /** Converts a value to a type. */
  private static Object convert(Object v, Class<?> t) throws NoConversion {
    try {
      if (v == null) {
        // null can not become a primitive value, so that overload is skipped.
        if (t.isPrimitive()) throw new NoConversion();
        return null;
      }
      // A value that already has the target type is returned unchanged, before any numeric or text
      // conversion.
      if (t.isInstance(v)) return v;
      if (t == double.class || t == Double.class) return Convert.o2d(v);
      if (t == float.class || t == Float.class) return Convert.o2f(v);
      if (t == long.class || t == Long.class) return Convert.o2x(v);
      if (t == int.class || t == Integer.class) return Convert.o2l(v);
      if (t == short.class || t == Short.class) return Convert.o2i(v);
      if (t == byte.class || t == Byte.class) return Convert.o2b(v);
      if (t == boolean.class || t == Boolean.class) return Convert.o2z(v);
      if (t == char.class || t == Character.class) {
        String s = v.toString();
        if (s.length() != 1) throw new NoConversion();
        return s.charAt(0);
      }
      if (t == String.class) return Convert.o2s(v);
      if (t == Object.class) return v;
      if (t == Table.class) {
        Table tb = Convert.o2t(v);
        if (tb == null) throw new NoConversion();
        return tb;
      }
      if (t == Time.class) return Time.toTime(v);
      if (t == Data.class) return Convert.o2data(v);
      if (t == double[].class) {
        double[] d = Convert.o2da(v);
        if (d == null) throw new NoConversion();
        return d;
      }
      if (t == float[].class || t == int[].class) {
        // The value is read as doubles first, then each element is converted to the component
        // type.
        double[] d = Convert.o2da(v);
        if (d == null) throw new NoConversion();
        Object a = Array.newInstance(t.getComponentType(), d.length);
        for (int i = 0; i < d.length; i++) Array.set(a, i, convert(d[i], t.getComponentType()));
        return a;
      }
      if (t == String[].class) return StringUtil.split(v.toString());
      // Any other type with a public String constructor is built from text. A type without one
      // gives no conversion.
      if (v instanceof String) {
        try {
          return t.getConstructor(String.class).newInstance(v);
        } catch (ReflectiveOperationException e) {
          throw new NoConversion();
        }
      }
    } catch (RuntimeException e) {
      throw new NoConversion();
    }
    throw new NoConversion();
  }

  //========================================================================
  //  Set
  //========================================================================

  /** Sets a key of an object. @throws MidasException when the object has no such key */
  public static void setKey(Object obj, String key, Object value) {
    setKey(obj, key, value, null);
  }

  /**
   * Sets a key (or path A.B) of an object through its setter, a one argument method named by the
   * key, or a public field, converting the value to the type taken.
   * @param ref the calling context, may be null
   * @throws MidasException when the object has no such key or the value does not convert
   */
  public static void setKey(Object obj, String key, Object value, Object ref) {
    if (obj == null) throw new MidasException("Can not set key " + key + " of null");
    String k = key.trim();
    // A Keyable object handles every key itself, including dotted paths and keys it does not have.
    if (obj instanceof Keyable && !(obj instanceof Class)) {
      ((Keyable)obj).setKey(k, value);
      return;
    }
    int dot = k.indexOf('.');
    // A.B.C sets "B.C" on the value of A. A missing A throws here instead of returning null.
    if (dot > 0) {
      Object sub = getKey(obj, k.substring(0, dot), null, ref);
      if (sub == null) throw new MidasException("No key " + k.substring(0, dot) + " in " + obj.getClass().getName());
      setKey(sub, k.substring(dot + 1), value, ref);
      return;
    }
    boolean stat = obj instanceof Class;
    Class<?> c = stat ? (Class<?>)obj : obj.getClass();
    try {
      // A String given with Args as ref is first tried as a file name for a PlotFile setter. This
      // takes precedence over every other setter.
      if (ref instanceof Args && value instanceof String && setFile(obj, c, k, (String)value, (Args)ref)) return;
      List<Method> cands = new ArrayList<Method>();
      for (Method m : c.getMethods()) {
        if (m.getParameterCount() != 1) continue;
        if (stat && !Modifier.isStatic(m.getModifiers())) continue;
        String n = m.getName();
        if (n.equalsIgnoreCase("set" + k) || hasName(m, k)) cands.add(m);
      }
      // a parameter that takes the value as it is wins over one needing conversion
      for (Method m : cands) {
        if (value != null && m.getParameterTypes()[0].isInstance(value)) { publicMethod(c, m).invoke(stat ? null : obj, value); return; }
      }
      // Only when no setter takes the value as is are conversions tried, in getMethods() order.
      for (Method m : cands) {
        Object[] a = convertArgs(m.getParameterTypes(), new Object[] { value });
        if (a != null) { publicMethod(c, m).invoke(stat ? null : obj, a); return; }
      }
      Field f = findField(c, k, stat);
      // Final fields are never written. Such a key ends in "No key" unless a setter candidate
      // exists.
      if (f != null && !Modifier.isFinal(f.getModifiers())) {
        Object[] a = convertArgs(new Class<?>[] { f.getType() }, new Object[] { value });
        if (a == null) throw new MidasException("Can not convert " + value + " for key " + k + " of " + c.getName());
        f.set(stat ? null : obj, a[0]);
        return;
      }
      // Setters with the key's name exist but none takes this value, so this is reported as a
      // conversion failure rather than a missing key.
      if (!cands.isEmpty()) throw new MidasException("Can not convert " + value + " for key " + k + " of " + c.getName());
    } catch (IllegalAccessException e) {
      throw new MidasException("Can not set key " + key + " of " + c.getName(), e);
    } catch (InvocationTargetException e) {
      Throwable t = e.getCause();
      if (t instanceof RuntimeException) throw (RuntimeException)t;
      throw new MidasException("Setting key " + key + " of " + c.getName() + " failed: " + t, t);
    }
    throw new MidasException("No key " + k + " in " + c.getName());
  }

  /**
   * Opens a file named for a PlotFile/DataFile setter of a key through the command's Args and gives
   * it to that setter; a setter that also takes the qualifiers of the file and the Args (a layer's
   * setFile) is preferred, so the object reads the file as a plot does.
   * @return false when the object has no such setter
   */
  private static boolean setFile(Object obj, Class<?> c, String k, String name, Args args)
      throws IllegalAccessException, InvocationTargetException {
    Method best = null;
    for (Method m : c.getMethods()) {
      Class<?>[] p = m.getParameterTypes();
      // Only setters whose first parameter is a PlotFile type are considered.
      if (!m.getName().equalsIgnoreCase("set" + k) || p.length == 0 || !PlotFile.class.isAssignableFrom(p[0])) continue;
      // && binds tighter than ||. A (PlotFile, Table, Args) setter always replaces an earlier
      // choice, while a one-argument setter is taken only when nothing is chosen yet.
      if (p.length == 3 && p[1] == Table.class && p[2] == Args.class || p.length == 1 && best == null) best = m;
    }
    if (best == null) return false;
    // The command context is preferred, and the Midas context is used only when there is no
    // command.
    MidasReference mr = (args.cmd != null) ? args.cmd : args.M;
    BaseFile bf = BaseFile.getInstanceFor(mr, name);
    // When the file type found by name does not fit the setter's parameter, a DataFile is used
    // instead.
    if (!best.getParameterTypes()[0].isInstance(bf)) bf = new DataFile(mr, name);
    // The file is opened here and passed on open. This method does not close it.
    bf.open();
    Table q = bf.getName().getQualifierTable();
    // A file name without qualifiers is passed an empty Table rather than null.
    publicMethod(c, best).invoke(obj, (best.getParameterCount() == 1) ? new Object[] { bf } : new Object[] { bf, (q == null) ? new Table() : q, args });
    return true;
  }

  /** Sets every key of a table in an object (see setKey). */
  public static void setKeys(Object obj, Table t) {
    setKeys(obj, t, null, 0);
  }

  /**
   * Sets every key of a table in an object, in table order (see setKey).
   * @param ref the calling context (Args, Command or Midas), may be null
   * @param flags 1 to skip keys the object does not have (else they throw)
   */
  public static void setKeys(Object obj, Table t, Object ref, int flags) {
    // A null object or table sets nothing and raises no error.
    if (obj == null || t == null) return;
    Table.Iterator ti = t.iterator();
    while (ti.getNext()) {
      try {
        setKey(obj, ti.key, ti.value, ref);
      } catch (MidasException e) {
        // Flag 1 skips every MidasException, including values that fail to convert, not only keys
        // the object lacks.
        if ((flags & 1) == 0) throw e;
      }
    }
  }

  //========================================================================
  //  Members
  //========================================================================

  /**
   * Finds the public members of a class by key.
   * @param c the class
   * @param key the member name (case ignored; getter/setter names match their key too), or null for all
   * @param types parameter types a method or constructor must take, or null for any
   * @param staticOnly only static members
   * @return the constructors (for key null or "new"), methods and fields found
   */
  public static Member[] findMembers(Class<?> c, String key, Class<?>[] types, boolean staticOnly) {
    List<Member> out = new ArrayList<Member>();
    // Constructors are left out when only static members are asked for, and also for any key other
    // than null or "new".
    if (!staticOnly && (key == null || key.equalsIgnoreCase("new"))) {
      for (Constructor<?> con : c.getConstructors()) {
        // Parameter types must match exactly; no conversion is considered here.
        if (types == null || java.util.Arrays.equals(types, con.getParameterTypes())) out.add(con);
      }
    }
    for (Method m : c.getMethods()) {
      if (staticOnly && !Modifier.isStatic(m.getModifiers())) continue;
      String n = m.getName();
      // A key also matches its getter, setter and is-getter names. Example: key "size" finds
      // size(), getSize() and setSize(..).
      if (key != null && !(n.equalsIgnoreCase(key) || n.equalsIgnoreCase("get" + key) || n.equalsIgnoreCase("set" + key)
          || n.equalsIgnoreCase("is" + key) || hasName(m, key))) continue;
      if (types != null && !java.util.Arrays.equals(types, m.getParameterTypes())) continue;
      out.add(m);
    }
    for (Field f : c.getFields()) {
      if (staticOnly && !Modifier.isStatic(f.getModifiers())) continue;
      if (key != null && !(f.getName().equalsIgnoreCase(key) || hasName(f, key))) continue;
      out.add(f);
    }
    return out.toArray(new Member[out.size()]);
  }
}
