package nxm.sys.inc;

/**
 * An object whose properties can be read and set by name (keys), for example from a results
 * path like <code>MSG.NAME</code> or from the QUERY command.
 */
public interface Keyable {

  /**
   * @return the names of the keys this object supports
   */
  public String[] getKeys();

  /**
   * @param key the name of the key
   * @return the value of the key, or null if not known
   */
  public Object getKey(String key);

  /**
   * @param key the name of the key
   * @param value the new value
   * @return the value set, or null if the key is not known
   */
  public Object setKey(String key, Object value);
}
