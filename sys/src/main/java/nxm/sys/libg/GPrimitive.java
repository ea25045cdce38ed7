package nxm.sys.libg;

import java.awt.Container;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import nxm.sys.inc.InternalUseOnly;
import nxm.sys.lib.ReflectUtil;

/**
 * Compatibility wrapper for libg components
 */
public class GPrimitive extends GPrimitiveModSwap {

    //CHECKSTYLE:OFF
    private static Class<?> LEGACY_LIB_GPRIMITIVE_CLASS;
    private static Method LEGACY_LIB_GPRIMITIVE_GET_MWINDOW;
    private static Method LEGACY_LIB_GPRIMITIVE_GET_GRAPHICS_CONTAINER;
    //CHECKSTYLE:ON

    static {
        // Resolves the legacy class by name once; when it is absent, every handle stays null and
        // the static helpers fall back to this class directly.
        Class<?> libGPrimitiveClass;
        try {
            libGPrimitiveClass = Class.forName("nxm.sys.lib.GPrimitive");
        } catch (ClassNotFoundException e) {
            libGPrimitiveClass = null;
        }

        if (libGPrimitiveClass != null) {
            LEGACY_LIB_GPRIMITIVE_CLASS = libGPrimitiveClass;
            // Method handles are looked up once here instead of on every call.
            LEGACY_LIB_GPRIMITIVE_GET_MWINDOW = ReflectUtil.getMethodOfClass(LEGACY_LIB_GPRIMITIVE_CLASS, "getMWindow");
            LEGACY_LIB_GPRIMITIVE_GET_GRAPHICS_CONTAINER = ReflectUtil.getMethodOfClass(LEGACY_LIB_GPRIMITIVE_CLASS,
                "getGraphicsContainer");
        } else {
            LEGACY_LIB_GPRIMITIVE_CLASS = null;
            LEGACY_LIB_GPRIMITIVE_GET_MWINDOW = null;
            LEGACY_LIB_GPRIMITIVE_GET_GRAPHICS_CONTAINER = null;
        }
    }

    /**
     * Determines if object is an instance of the legacy GPrimitive class, or the mod swap class.
     * 
     * @param obj
     *            the object to check
     * @return true if the object is an instance of legacy GPrimitive, else false
     */
    @InternalUseOnly
    public static boolean isInstance(Object obj) {
        if (LEGACY_LIB_GPRIMITIVE_CLASS == null) {
            return obj instanceof GPrimitive;
        }
        // When the legacy class is present, the test is against it, so objects of the legacy type
        // also count.
        return LEGACY_LIB_GPRIMITIVE_CLASS.isInstance(obj);
    }

    /**
     * Uses reflection to get the MWindow of the provided GPrimitive object
     * 
     * @param obj
     *            the GPrimitive object
     * @return the MWindow if one could be found, or null if not
     */
    @InternalUseOnly
    public static MWindow getMWindowViaReflection(Object obj) {
        if (LEGACY_LIB_GPRIMITIVE_GET_MWINDOW != null) {
            try {
                return (MWindow) LEGACY_LIB_GPRIMITIVE_GET_MWINDOW.invoke(obj);
            } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                // Reflection failures are reported as null, the same as "not found", rather than
                // thrown.
                return null;
            }
        } else if (obj instanceof GPrimitive) {
            // Without the legacy method, only instances of this class can supply a window.
            return ((GPrimitive) obj).getMWindow();
        } else {
            return null;
        }
    }

    /**
     * Uses reflection to get the graphics container of the provided GPrimitive
     * object
     * 
     * @param obj
     *            the GPrimitive object
     * @return the graphics container if one could be found, or null if not
     */
    @InternalUseOnly
    public static Container getGraphicsContainerViaReflection(Object obj) {
        if (LEGACY_LIB_GPRIMITIVE_GET_MWINDOW != null) {
            try {
                return (Container) LEGACY_LIB_GPRIMITIVE_GET_GRAPHICS_CONTAINER.invoke(obj);
            } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                return null;
            }
        } else if (obj instanceof GPrimitive) {
            return ((GPrimitive) obj).getGraphicsContainer();
        } else {
            return null;
        }
    }
}
