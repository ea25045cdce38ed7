/*
 * Declares an empty public interface with no members in package nxm.ice.
 */
package nxm.ice;

public interface Overview { }
