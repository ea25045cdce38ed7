package nxm.sys.inc;

/**
 * An object that is one link of a chain of objects (for example a command, its window and the
 * plot in that window), so that a tool like QUERY can walk from one link to the next.
 */
public interface Chainable {

  /**
   * @return the next object in the chain, null at the end
   */
  public Object getNextLink();

  /**
   * @return the previous object in the chain, null at the start
   */
  public Object getPrevLink();
}
