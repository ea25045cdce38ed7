/*
 * A subclass of IcePM that adds no members and so inherits its static methods unchanged.
 */
package nxm.ice.lib;

public class IceS6M extends IcePM
{
}
