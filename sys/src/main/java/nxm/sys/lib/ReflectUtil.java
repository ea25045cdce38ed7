package nxm.sys.lib;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Optional;

import nxm.sys.inc.ProvisionalUseOnly;

public class ReflectUtil {

	@Deprecated
	public ReflectUtil() {}

	/**
	 * Called as a shortcut to wrap/handle ClassNotFoundExceptions.
	 *
	 * @param className A String object representing the class to be found.
	 * @return The Class object, or null if it was not found
	 */
	@ProvisionalUseOnly("Mainly intended for internal use")
	public static Class<?> getClassForName(String className) {
		// Returns null instead of throwing when the class cannot be loaded.
		Class<?> clazz = null;
		try {
			clazz = Class.forName(className);
		} catch (ClassNotFoundException e) {
			// don't care about this exception
		}
		return clazz;
	}

	/**
	 * Called as a shortcut to wrap/handle ClassNotFoundExceptions.
	 *
	 * @param classChecking The Class object used for the instance check.
	 * @param classCheckingAgainst A String object naming the class whose Class object is checked.
	 * @return A boolean value indicating whether the Class object found for classCheckingAgainst is an instance of classChecking.
	 */
	@ProvisionalUseOnly("Mainly intended for internal use")
	public static boolean isInstanceOfClass(Class<?> classChecking, String classCheckingAgainst) {
		// the variable value is just for more clarity of the operations being done
		boolean value = classChecking.isInstance(getClassForName(classCheckingAgainst));
		return value;
	}

	/**
	 * Called as a shortcut to wrap/handle some possible exceptions and return null where possible.
	 *
	 * @param className A String object representing the name of the class that can be found.
	 * @param methodName A String object representing the name of the method to find in the given class.
	 * @param parameterTypes The type of the parameters used by the method to be found.
	 * @return Method object
	 */
	@ProvisionalUseOnly("Mainly intended for internal use")
	public static Method getMethodOfClass(String className, String methodName, Class<?>... parameterTypes) {
		Method method = null;
		try {
			// Any lookup failure, including a missing class, yields null.
			method = Class.forName(className).getMethod(methodName, parameterTypes);
		} catch (NoSuchMethodException | SecurityException | ClassNotFoundException e) {
			// don't care about this exception
		}
		return method;
	}

	/**
	 * Called as a shortcut to wrap/handle one possible exception and return null where applicable.
	 *
	 * @param clazz A Class object representing the actual class that can be found.
	 * @param methodName A String object representing the name of the method to find in the given class.
	 * @param parameterTypes The type of the parameters used by the method to be found.
	 * @return Method object
	 */
	@ProvisionalUseOnly("Mainly intended for internal use")
	public static Method getMethodOfClass(Class<?> clazz, String methodName, Class<?>... parameterTypes) {
		Method method = null;
		try {
			// getMethod finds public methods only, including inherited ones.
			method = clazz.getMethod(methodName, parameterTypes);
		} catch (NoSuchMethodException | SecurityException e) {
			// don't care about this exception
		}
		return method;
	}

	/**
	 * Called as a shortcut to wrap some exceptions and return null where needed.
	 *
	 * @param className A String representing the (quoted) class for which the constructor should be found. 
	 * @param parameterTypes The type of the parameters used by the constructor to be found.
	 * @return Constructor object
	 */
	@ProvisionalUseOnly("Mainly intended for internal use")
	public static Constructor<?> getConstructorOfClass(String className, Class<?>... parameterTypes) {
		Constructor<?> theConstructor = null;
		try {
			// getConstructor finds public constructors only; failures give null.
			theConstructor = Class.forName(className).getConstructor(parameterTypes);
		} catch (NoSuchMethodException | SecurityException | ClassNotFoundException e) {
			// don't care about this exception
		}
		return theConstructor;
	}

	/**
	 * Called as a shortcut to wrap some possible exceptions and return null where needed.
	 *
	 * @param clazz A Class object representing the class for which the constructor should be found. 
	 * @param parameterTypes The type of the parameters used by the constructor to be found.
	 * @return Constructor object
	 */
	@ProvisionalUseOnly("Mainly intended for internal use")
	public static Constructor<?> getConstructorOfClass(Class<?> clazz, Class<?>... parameterTypes) {
		Constructor<?> theConstructor = null;
		try {
			theConstructor = clazz.getConstructor(parameterTypes);
		} catch (NoSuchMethodException | SecurityException e) {
			// don't care about this exception
		}
		return theConstructor;
	}

	/**
	 * Called as a shortcut to call a method of a given class.
	 *
	 * @param obj The object on which the method is called.
	 * @param className A String  representing the quoted value of the class that the method will be called from.
	 * @param methodName A String representing the quoted value of the method to be called.
	 * @param params An Object[] representing the parameters of the method to be called.
	 * @param parameterTypes The type of the parameters used by the method to be found.
	 * @return An empty Optional if nothing was found.
	 */
	@ProvisionalUseOnly("mainly for internal use - not thoroughly tested")
	public static Optional<Object> callMethodOfClass(Object obj, String className, String methodName, Object[] params, Class<?>... parameterTypes) {
		Optional<Object> callResult = Optional.empty();
		try {
			// looks up the method that matches the given parameter types
			callResult = callMethodOfClass(obj, Class.forName(className), methodName, params, parameterTypes);
		} catch (ClassNotFoundException e) {
			// do nothing because nothing to do
		}
		return callResult;
	}

	/**
	 * Called as a shortcut to call a method of a given class.
	 *
	 * @param obj The object on which the method is called.
	 * @param theClass A Class object representing the class that the method will be called from.
	 * @param methodName A String representing the quoted value of the method to be called.
	 * @param params An Object[] representing the parameters of the method to be called.
	 * @param parameterTypes The type of the parameters used by the method to be found.
	 * @return An Optional<Object> depending on the method called.
	 */
	@ProvisionalUseOnly("mainly for internal use - not thoroughly tested")
	public static Optional<Object> callMethodOfClass(Object obj, Class<?> theClass, String methodName, Object[] params, Class<?>... parameterTypes) {
		// The lookup uses the given parameterTypes.
		Method method = getMethodOfClass(theClass, methodName, parameterTypes);
		return callMethod(obj, method, params);
	}

	/**
	 * Called as a shortcut to call a given method.
	 *
	 * @param obj The object on which the method is called.
	 * @param method A Method object representing the method to be called (and is called on the given object).
	 * @param params An array of objects representing the parameters for the given method.
	 * @return The result of the call in an Optional, or an empty Optional if there is none.
	 */
	@ProvisionalUseOnly("mainly for internal use - not thoroughly tested")
	public static Optional<Object> callMethod(Object obj, Method method, Object[] params) {
		Optional<Object> returnValue = Optional.empty();
		if (method != null) {
			try {
				// A null return value and a failed invocation both give an empty Optional, so
				// callers cannot tell them apart.
				returnValue = Optional.ofNullable(method.invoke(obj, params));
			} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
				// do nothing (because nothing to do)
			} 
		}
		return returnValue;
	}

}
