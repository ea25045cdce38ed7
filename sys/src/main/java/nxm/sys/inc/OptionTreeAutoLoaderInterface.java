package nxm.sys.inc;

/**
 * Interface for classes that supply the name of their option tree.
 *
 */
public interface OptionTreeAutoLoaderInterface {
    /**
     * Return the OptionTree name
     * @return optionTreeName
     */
    String getOptionTreeName();
}
