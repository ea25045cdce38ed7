package nxm.sys.inc;

/**
 * An object that has an identifier (its name in the registry, or in messages).
 */
public interface IDable {

  /**
   * @return the identifier, "" if none
   */
  public String getID();
}
