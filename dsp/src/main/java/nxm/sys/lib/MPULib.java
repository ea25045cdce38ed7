package nxm.sys.lib;

import java.util.HashMap;

/**
 * Base class of the processing libraries that a primitive drives through keys: the primitive sets
 * keys by name (set), reads them back (get, getS), then calls open, process for each block and
 * close. A subclass handles the keys it knows and passes the others here, where they are kept as
 * plain values.
 * <p>
 * A library is found by name with {@link #forName}: "Demod" is looked for as a class Demod in the
 * lib package of the option tree of the calling command, then of the other trees.
 */
public class MPULib {

  /** Trees searched, after the caller's own, for a library named without a package. */
  private static final String treeList = "sys,dsp,ice";

  /** Values of the keys that the subclass leaves to this class. */
  private final HashMap<String,Data> keys = new HashMap<String,Data>();

  /**
   * Returns a new library object of the given name. A name holding a '.' is a full class name;
   * any other name is looked for as nxm.TREE.lib.NAME, first in the tree of the command whose
   * arguments are given, then in the other trees.
   */
  public static MPULib forName (String name, Args MA) {
    // A null Args or option skips the caller's tree. The option is lowercased to form the package
    // name.
    String first = (MA != null && MA.option != null)? MA.option.toLowerCase() : null;
    String cname = null;
    Class<?> c = null;
    // A name whose first '.' is its first character is searched in the trees like a short name.
    if (name.indexOf('.') > 0) {
      cname = name;
      c = find(cname);
    }
    else {
      if (first != null) c = find(cname = "nxm."+first+".lib."+name);
      String[] trees = treeList.split(",");
      // The first class found wins. The caller's tree is tried again when it is also in treeList.
      for (int i=0; c==null && i<trees.length; i++) c = find(cname = "nxm."+trees[i]+".lib."+name);
    }
    if (c == null) throw new MidasException("MPULib "+name+" not found");
    try {
      // The class needs an accessible no-argument constructor. Any failure to build it, including
      // a constructor exception or a class that is not an MPULib, ends in a MidasException naming
      // the class.
      return (MPULib)c.getDeclaredConstructor().newInstance();
    }
    catch (Exception e) {
      throw new MidasException("MPULib "+cname+" can not be made: "+e);
    }
  }

  private static Class<?> find (String cname) {
    // Only a missing class counts as not found. Errors raised while loading or initialising a
    // class pass through.
    try { return Class.forName(cname); }
    catch (ClassNotFoundException e) { return null; }
  }

  /** Sets a key to a value; the key LUT also selects the LUT choice of the key ALGORITHMS. */
  public void set (String id, Data value) {
    // The LUT value is stored before ALGORITHM is derived. Setting ALGORITHM cannot recurse, since
    // only the id LUT triggers the derivation.
    keys.put(id, value);
    // A table given by the caller (LUT) puts the library on its table algorithm and integer path.
    if (id.equals("LUT")) set("ALGORITHM", Parser.find(getS("ALGORITHMS"), "LUT", 0));
  }

  public void set (String id, int value) {
    set(id, new Data(value));
  }

  public void set (String id, double value) {
    set(id, new Data(value));
  }

  /** Returns the value of a key, or null when the key was never set. */
  public Data get (String id, byte type) {
    // The type is ignored here, and the value comes back as stored.
    return keys.get(id);
  }

  /** Returns the value of a key as a string, or null when the key was never set. */
  public String getS (String id) {
    Data d = get(id, (byte)'A');
    return (d == null)? null : d.toString();
  }

  /** Opens the library after its keys are set. */
  public int open () {
    return 0;
  }

  /**
   * Processes n input elements from a into b (that holds nb elements) and returns the number of
   * output elements; this class copies nothing and returns 0.
   */
  public int process (byte[] a, int n, byte[] b, int nb) {
    return 0;
  }

  public int close () {
    return 0;
  }
}
