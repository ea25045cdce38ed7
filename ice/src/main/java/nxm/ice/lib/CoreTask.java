package nxm.ice.lib;

public class CoreTask  extends  CoreCommon
{
  /**
   * -1 is what callers get when a subclass does not override this.
   */
  public int process (Object first, Object second) {
//  default does nothing; subclasses override
    return -1;
  }
}
